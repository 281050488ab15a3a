/*
 * Reads one fixed .omm file as UTF-8 and prints a single comma-separated header line. Each field
 * line between a line holding only "{" and one holding only "}" adds a spec, either
 * colid:Type(length) or colid:Type(length.decimal). A field line has the form: type word, space,
 * column id, then a "<" part with length= and an optional decimal=, each value followed by a
 * space.
 */
package com.norrotia.code;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class OmmParser {

	public static void main(String[] args) {
		
		//openMsg 파일을 읽어서 헤더 형식으로 만든다. 
		
		BufferedReader in = null;
		
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream("c:/omm/TB_CB_CBM_ROD_M_DTO.omm"),"UTF-8"));
			
			String str = null;
			boolean start =  false;
			boolean end = false;
			String type = "";
			String order = "";
			String colid  = "";
			String length = "";
			String decimal = "";

			StringBuffer sb = new StringBuffer();
			while( (str = in.readLine()) != null ) {
				
				// end is set before the parse step, so the closing brace line is never parsed. It
				// never resets, so every later line is ignored too.
				if ( "}".equals(str.trim()) ) {
					end  = true;
				}
				
				if ( start && !end ) {
					
					str = str.trim();
					type = str.substring(0,str.indexOf(" "));
					
					// BigDecimal and Long map to Decimal and Date maps to String; any other type
					// is kept as written.
					if ("BigDecimal".equals(type)) {
						
						type = "Decimal";
						
					} else if ("Long".equals(type)) {
						
						type = "Decimal";
						
					} else if ("Date".equals(type)) {
						
						type = "String";
					}
					
					
					
					// For example, "BigDecimal amt <length=15 decimal=2 />" gives colid "amt",
					// length "15", decimal "2", and the output "amt:Decimal(15.2),".
					order = str.substring(str.indexOf(" "));
					colid = order.substring(0,order.indexOf("<")).trim();
					order = order.substring(order.indexOf("<"));
					
					length = order.substring(order.indexOf("length=")+7);
					
					length = length.substring(0, length.indexOf(" "));
					
					decimal = "";
					
					if (order.indexOf("decimal=")!=-1) {
						decimal = order.substring(order.indexOf("decimal=")+8);
						
						decimal = decimal.substring(0,decimal.indexOf(" "));
						
					}

					if (decimal.trim().equals("")) {
						sb.append(colid).append(":").append(type).append("(").append(length).append(")").append(",");
					} else {
						sb.append(colid).append(":").append(type).append("(").append(length).append(".").append(decimal).append(")").append(",");
					}
				}
				
				// This check comes after the parse step, so the opening brace line itself is not
				// parsed as a field.
				if (str.trim().equals("{")) {
					start = true;
				}
			}
			
			// Drops the trailing comma left by the last field.
			sb.setLength(sb.length()-1);
			System.out.println(sb.toString());
		} catch(IOException ex) {
			ex.printStackTrace();
			
		} finally {
			try { in.close(); } catch(Exception ex) { }
		}
			
	}

}

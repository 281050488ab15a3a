/*
 * Exports code tables to CSV files. A static block builds an iBATIS SqlMapClient from the
 * SqlMapConfig.xml classpath resource. main then runs three mapped queries in turn and writes each
 * result as CSV under a typed header row. Rows of the first query are split into one file per
 * CODE_GROUP_ID; the other two queries each fill a single fixed-name file. Each block has its own
 * try, so a failure in one still lets the next one run.
 */
package com.norrotia.code;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

public class MakeCodeFile {
	
	/**
	 * Set once by the static block. It stays null if reading the config fails, and then each query
	 * in main throws and its block only prints the stack trace.
	 */
	public static SqlMapClient db;
	
	static {

		//DB connection
		try {
			//read ibatis config xml file
		    Reader reader = Resources.getResourceAsReader("com/norrotia/code/SqlMapConfig.xml");  
		    db = SqlMapClientBuilder.buildSqlMapClient( reader );  
		    reader.close();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	
	public static void main(String[] args) {
		/*코드성 파일 만들기 */
		
		try {
			String codeGroupId = null;
			String prevCodeGroupId = null;
			
			BufferedWriter out = null;
			
			List sampleLists = db.queryForList("SAMPLE.CODE");
			
			for(int i=0; i<sampleLists.size(); i++ ){
				Map result = (Map)sampleLists.get(i);
				
				codeGroupId = (String)result.get("CODE_GROUP_ID");
				
				// The first row opens the first group's file.
				if ( prevCodeGroupId == null ) {
					
					prevCodeGroupId = (String)result.get("CODE_GROUP_ID");
					out = new BufferedWriter(new FileWriter("C:/codeList/"+codeGroupId+".csv"));
					out.write("code:string(20),codenm:string(100)");
					out.newLine();
					
				} else if ( !codeGroupId.equals( prevCodeGroupId ) ) {
					
					// The file switches only when the group id changes, so rows must arrive sorted
					// by CODE_GROUP_ID. For example, groups A,A,B give A.csv with two data lines
					// and B.csv with one. A group seen again later would be reopened and
					// truncated.
					out.close();
					
					prevCodeGroupId = (String)result.get("CODE_GROUP_ID");

					out = new BufferedWriter(new FileWriter("C:/codeList/"+codeGroupId+".csv"));
					out.write("code:string(20),codenm:string(100)");
					out.newLine();
				}
				
				// Values are joined unquoted, and a null column is written as the text "null".
				out.write(result.get("CODE_XD") +","+ result.get("CODE_NAME"));
				out.newLine();
			}
			// out is still null when the query returned no rows.
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		/*상품 코드 (상품 그룹 코드) */
		try {
			String codeGroupId = null;
			String prevCodeGroupId = null;
			
			BufferedWriter out = null;
			
			List sampleLists = db.queryForList("SAMPLE.prdctCd");
			codeGroupId = "prdctCd";
			// The file is created before the loop, so an empty result still leaves a header-only
			// file.
			out = new BufferedWriter(new FileWriter("c:/codeList/"+codeGroupId+".csv"));
			out.write("prdctCd:string(20),prdctKrlNm:string(100)");
			out.newLine();
			System.out.println(sampleLists);
			for(int i=0; i<sampleLists.size(); i++ ){
				Map result = (Map)sampleLists.get(i);
				
				out.write(result.get("PRDCTCD") +","+ result.get("PRDCTKRLNM") );
				out.newLine();
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		/* 상세상품코드 (속성 코드) */
		try {
			String codeGroupId = null;
			String prevCodeGroupId = null;
			
			BufferedWriter out = null;
			
			List sampleLists = db.queryForList("SAMPLE.detailPrdctCd");
			codeGroupId = "detailPrdctCd";
			out = new BufferedWriter(new FileWriter("c:/codeList/"+codeGroupId+".csv"));
			// Each row has four columns, in the same order as the header.
			out.write("detailPrdctCd:string(20),detailPrdctKrlNm:string(100),prdctCd:string(20),attrValue:string(100)");
			out.newLine();
			System.out.println(sampleLists);
			for(int i=0; i<sampleLists.size(); i++ ){
				Map result = (Map)sampleLists.get(i);
				
				out.write(result.get("DETAILPRDCTCD") +","+ result.get("DETAILPRDCTKRLNM") + "," + result.get("PRDCTCD") + "," + result.get("ATTRVALUE") );
				out.newLine();
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	
}

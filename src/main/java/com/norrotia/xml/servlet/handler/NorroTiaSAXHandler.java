/*
 * Parses an XML service response with SAX, filling the data sets obtained from the input stream
 * and turning the result fields into a response message or exceptions. Each element named like a
 * data-set key opens one row, and its child elements become column values by name. Inside the
 * element named by the service id plus "Out", leaf fields outside rows fill a single row of the
 * "fixData" set. Text for prcsRsltDv, messageCode, messages and traceMessage accumulates in
 * buffers across the whole parse. endDocument must run last: it adds the fixData row, flushes
 * every set and reports the result.
 */
package com.norrotia.xml.servlet.handler;

import com.norrotia.NorroTiaDataColumn;
import com.norrotia.NorroTiaDataRow;
import com.norrotia.NorroTiaDataSet;
import com.norrotia.NorroTiaException;
import com.norrotia.http.HttpNorroTiaResponse;
import com.norrotia.io.NorroTiaInputStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class NorroTiaSAXHandler extends DefaultHandler {

    /**
     * dset keeps the constructor's keys; dsetInfo maps each key to the set iis.read returned for
     * it, and its keys alone decide which element names start and end a row.
     */
    private String[] dset = null;
    private Map dsetInfo = new HashMap();

    private NorroTiaDataSet ds = null;
    private NorroTiaDataSet fixDs = null;
    private NorroTiaDataRow row = null;
    private NorroTiaDataRow fixRow = null;

    /**
     * record and dataset are always set and cleared together; both are true from a data-set
     * element's start tag to its end tag, while a row is being filled.
     */
    private boolean record = false;
    private boolean dataset = false;

    private String column = null;
    /**
     * value gathers the text of the element being read, for a data-set column or a service field;
     * startElement empties it, so only text after the latest start tag counts.
     */
    private StringBuffer value = new StringBuffer();

    /**
     * These buffers grow over the whole document and are read only in endDocument, so text from
     * several elements of the same name is appended together.
     */
    private StringBuffer prcsRsltDv = new StringBuffer();
    private StringBuffer traceMessage = new StringBuffer();
    private StringBuffer messages = new StringBuffer();
    private StringBuffer messageCode = new StringBuffer();

    private HttpNorroTiaResponse response = null;

    /**
     * tagName is the last started element outside a row, or empty inside one; characters uses it
     * to pick a buffer, and endElement compares it with the closing tag to spot a service field.
     */
    private String tagName = "";
    private String serviceId = "";

    /**
     * Once the service output tag has been seen this stays true for the rest of the document;
     * nothing resets it.
     */
    private boolean service = false;

    /**
     * Every named data set is read from iis up front, so later lookups only touch the map; the
     * output tag to watch is service plus "Out", e.g. "getUser" gives "getUserOut".
     */
    public NorroTiaSAXHandler(String[] dataSetKey, NorroTiaInputStream iis, HttpNorroTiaResponse iresponse, String service) {

        response = iresponse;
        dset = dataSetKey;
        serviceId = service + "Out";

        for( int i = 0; i < dset.length; i++) {
            dsetInfo.put(dataSetKey[i], iis.read(dataSetKey[i]));
        }

    }

    public void startDocument() {
        value.setLength(0);
    }


    public void endDocument() {

        // Flush Datasets
        Iterator it = dsetInfo.keySet().iterator();
        while(it.hasNext()) {
            NorroTiaDataSet ds = null;

            String key = (String) it.next();
            // The fixData row is built field by field during the parse and is added only here,
            // once, before its set is flushed; other sets received their rows in endElement.
            if("fixData".equals(key)) {
                ds = (NorroTiaDataSet) dsetInfo.get("fixData");
                ds.addDataRow(fixRow);
                ds.flush();
            }else {
                ds = (NorroTiaDataSet) dsetInfo.get(key);
                ds.flush();
            }
        }

        // Only exactly "0" counts as success; a document without prcsRsltDv leaves the code empty
        // and is reported as a failure.
        String code = prcsRsltDv.toString().trim();

        // Success
        if("0".equals(code)) {
            // Text after a closing messages tag, up to the next start tag, is still appended
            // because tagName still names it, so trimming removes that trailing whitespace; a
            // blank message adds nothing.
            messages.replace(0, messages.length(), messages.toString().trim());
            if (messages.length() != 0){
                response.addMessage("Success", code, messages.toString());
            }
        }
        //Failure
        else
        {
            messages.replace(0, messages.length(), messages.toString().trim());
            traceMessage.replace(0, traceMessage.length(), traceMessage.toString().trim());
            messageCode.replace(0, messageCode.length(), messageCode.toString().trim());

            // Failure always adds two exceptions sharing the trimmed message code, the first with
            // the messages text and the second with the trace text, even when both are empty.
            response.addException(new NorroTiaException("Error", messageCode.toString(), messages.toString()));
            response.addException(new NorroTiaException("Trace", messageCode.toString(), traceMessage.toString()));
        }
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
        value.setLength(0);

        // Inside a row each child is a column named by its tag; tagName is blanked so text
        // following the row is not routed into a message buffer, nor matched as a service field,
        // by a column's name.
        if(dataset && record) {
            column = qName;
            tagName = "";
        } else {
            tagName = qName;
        }

        // DataSet Tag
        if(dsetInfo.containsKey(qName)) {

            // Each occurrence of a data-set element starts one new row, so two consecutive users
            // elements yield two rows in the users set.
            ds = (NorroTiaDataSet)dsetInfo.get(qName);

            dataset = true;
            record = true;
            row = ds.newDataRow();
        }
        // Service output tag: prepares the fixData row
        else if(serviceId.equals(qName)) {
            // The fixData row is created only when "fixData" was among the constructor's keys;
            // otherwise fixDs stays null and service fields are dropped.
            service = true;

            if(dsetInfo.containsKey("fixData")) {
                fixDs = (NorroTiaDataSet)dsetInfo.get("fixData");
                fixRow = fixDs.newDataRow();
            }
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) {

        // Closing a data-set element appends the row it opened to its set.
        if(dsetInfo.containsKey(qName))
        {
            dataset = false;
            record = false;
            column = null;

            ds.addDataRow(row);
        }
        // fixData
        else if (service && !record && tagName.equals(qName) ) {
            // A service field is a leaf inside the service output but outside a row: tagName equal
            // to the closing name means no child started in between. Its text is trimmed as a
            // whole here, so "\n 12 \n" parses as 12.
            value.replace(0, value.length(), value.toString().trim());

            if(fixDs != null) {
                int columnIndex = fixDs.indexOfColumn(qName);
                NorroTiaDataColumn[] dsCols = fixDs.getDataColumns();

                if(columnIndex != -1) {
                    // Column type 1 stores text, 2 an int and 4 a double, with empty text giving
                    // 0; any other type leaves the column unset, and non-numeric text makes
                    // parseInt or parseDouble throw NumberFormatException.
                    switch (dsCols[columnIndex].getColType()) {
                        case 1: fixRow.setString(columnIndex, value.toString());
                            break;
                        case 2: if (value.toString().equals(""))
                            fixRow.setInt(columnIndex, 0);
                        else
                            fixRow.setInt(columnIndex, Integer.parseInt(value.toString()));
                            break;
                        case 4: if (value.toString().equals(""))
                            fixRow.setDouble(columnIndex, 0.0D);
                        else
                            fixRow.setDouble(columnIndex, Double.parseDouble(value.toString()));
                            break;
                    }

                }
            }
            value.setLength(0);
        }
        else
        {
            // A value of exactly one space is dropped and leaves the column unset; other values,
            // whitespace included, reach the setters untrimmed, unlike service fields.
            if(" ".equals(value.toString()))  {
                value.setLength(0);
            }
            if((value.length() != 0) && record && dataset) {

                // column names the last element started inside the row; a name the set does not
                // know gives index -1 and the text is discarded.
                int columnIndex = ds.indexOfColumn(column);
                NorroTiaDataColumn[] dsCols = ds.getDataColumns();

                if(columnIndex != -1) {
                    switch (dsCols[columnIndex].getColType()) {
                        case 1: row.setString(columnIndex, value.toString());
                            break;
                        case 2: if (value.toString().equals(""))
                            row.setInt(columnIndex, 0);
                        else
                            row.setInt(columnIndex, Integer.parseInt(value.toString()));
                            break;
                        case 4: if (value.toString().equals(""))
                            row.setDouble(columnIndex, 0.0D);
                        else
                            row.setDouble(columnIndex, Double.parseDouble(value.toString()));
                            break;
                    }

                }
                value.setLength(0);
                value.trimToSize();
            }
        }
    }

    /**
     * Which buffer receives a chunk depends on the current state: row text first, then the four
     * result fields by tagName, then service field text; chunks matching none, such as text
     * outside the service output, are dropped.
     */
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node in several chunks, so every branch appends. The parser has
        // already resolved entities; unescapeXml decodes a second level, turning "&amp;lt;" in the
        // source into "<".
        if((dataset) && (record)) {
            // Dataset text is kept with its whitespace. prcsRsltDv is trimmed chunk by chunk, a
            // service field as a whole when its element closes.
            String str = new String(ch, start, length);
            str = StringEscapeUtils.unescapeXml(str);
            value.append(str);
        }
        else if("prcsRsltDv".equals(tagName)) {
            String str = new String(ch, start, length);
            str = StringEscapeUtils.unescapeXml(str);
            prcsRsltDv.append(str.trim());
        }
        else if("messageCode".equals(tagName)) {
            String str = new String(ch, start, length);
            str = StringEscapeUtils.unescapeXml(str);
            messageCode.append(str);
        }
        else if("messages".equals(tagName)) {
            String str = new String(ch, start, length);
            str = StringEscapeUtils.unescapeXml(str);
            messages.append(str);
        }
        else if("traceMessage".equals(tagName)) {
            String str = new String(ch, start, length);
            str = StringEscapeUtils.unescapeXml(str);
            traceMessage.append(str);
        }
        else if(service && !dataset){
            String str = new String(ch, start, length);
            str = StringEscapeUtils.unescapeXml(str);
            value.append(str);
        }
    }
}

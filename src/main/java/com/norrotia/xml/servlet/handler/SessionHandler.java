/*
 * Parses an XML response with SAX, copying each column of the data-set rows into both the row and
 * the HTTP session, then reporting the result from the message code. Elements named by the
 * constructor's keys each open one row of the set obtained from the input stream, and their
 * children are stored by tag name as strings. messageCode, messages and traceMessage text is
 * collected across the document; endDocument, which must come last, flushes every set and turns
 * the code into a success message or a pair of exceptions.
 */
package com.norrotia.xml.servlet.handler;

import com.norrotia.NorroTiaDataRow;
import com.norrotia.NorroTiaDataSet;
import com.norrotia.NorroTiaException;
import com.norrotia.http.HttpNorroTiaResponse;
import com.norrotia.io.NorroTiaInputStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SessionHandler extends DefaultHandler {

    private String[] dset = null;
    private Map dsetInfo = new HashMap();

    private NorroTiaDataSet ds = null;
    private NorroTiaDataRow row = null;

    private boolean record = false;
    private boolean dataset = false;

    private String column = null;
    private StringBuffer value = new StringBuffer();

    private StringBuffer traceMessage = new StringBuffer();
    private StringBuffer messages = new StringBuffer();
    private StringBuffer messageCode = new StringBuffer();

    private HttpNorroTiaResponse response = null;
    private HttpSession session = null;

    /**
     * tagName is always the latest start tag, so text after a closing tag, up to the next start
     * tag, still lands in that element's buffer; the trims in endDocument remove such whitespace.
     */
    private String tagName = "";

    /**
     * Each key's set is read from iis once here; the session receives column values later, while
     * parsing.
     */
    public SessionHandler(String[] dataSetKey, NorroTiaInputStream iis, HttpNorroTiaResponse iresponse, HttpSession httpSession) {

        response = iresponse;
        dset = dataSetKey;

        session = httpSession;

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
        NorroTiaDataSet ds;
        while(it.hasNext()) {
            String key = (String) it.next();
            ds = (NorroTiaDataSet) dsetInfo.get(key);
            ds.flush();
        }

        String code = messageCode.toString().trim();

        // An empty or absent messageCode adds neither a message nor an exception.
        if(code.length()!=0 ) {
            // Characters 1 to 3 of the trimmed code decide the result: "S000" and "E000" both
            // succeed. A code shorter than 4 characters throws StringIndexOutOfBoundsException.
            if(code.substring(1, 4).equals("000")){
                messages.replace(0, messages.length(), messages.toString().trim());
                // Success always adds a message, even when the trimmed messages text is empty.
                response.addMessage("Success", code, messages.toString());
            } else {
                messages.replace(0, messages.length(), messages.toString().trim());
                traceMessage.replace(0, traceMessage.length(), traceMessage.toString().trim());
                messageCode.replace(0, messageCode.length(), messageCode.toString().trim());

                // Failure adds an Error and a Trace exception, both carrying the trimmed code.
                response.addException(new NorroTiaException("Error", messageCode.toString(), messages.toString()));
                response.addException(new NorroTiaException("Trace", messageCode.toString(), traceMessage.toString()));
            }
        }
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {

        tagName = qName;

        // Inside a row each child's tag names the column; the data-set element itself is not a
        // column because dataset is still false when its start tag arrives.
        if(dataset && record) {
            column = qName;
        }
        if(dsetInfo.containsKey(qName))
        {
            ds = (NorroTiaDataSet)dsetInfo.get(qName);

            dataset = true;
            record = true;
            row = ds.newDataRow();
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) {

            // Closing a data-set element appends the row and ends it; each occurrence of that
            // element adds one row.
            if(dsetInfo.containsKey(qName)) {
                dataset = false;
                record = false;
                column = null;

                ds.addDataRow(row);
            } else {

                // value is not cleared at start tags, so whitespace between a row's child elements
                // is appended too and removed by this trim; "\n  abc " is stored as "abc".
                value.replace(0, value.length(), value.toString().trim());
                if((value.length() != 0) && record) {

                    // Only a column the set knows is written; the same string goes to the row and
                    // to a session attribute named after the column, replacing any earlier one, so
                    // with several rows the session keeps the last row's values.
                    int columnIndex = ds.indexOfColumn(column);

                    if(columnIndex != -1) {
                        row.setString(ds.indexOfColumn(column), value.toString());
                        session.setAttribute(column, value.toString());
                    }
                    value.setLength(0);


                }
            }
    }

    /**
     * Row text takes precedence, so a column named messageCode inside a row fills the row, not the
     * code buffer; text in no known context is dropped.
     */
    public void characters(char[] ch, int start, int length) {
        if(dataset && record) {
            String str = new String(ch, start, length);
            str = StringEscapeUtils.unescapeXml(str);
            // The value is trimmed as a whole when its element closes.
            value.append(str);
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
    }
}

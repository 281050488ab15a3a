/*
 * Stand-in for the middleware SDK, which cannot be had: the response body, in the stand-in's own
 * wire format (see README):
 *   <response>
 *     <dataset name="out"><row c="value"/></dataset>
 *     <message type="Success" code="0">text</message>
 *     <exception type="Error" code="BXME-1">text</exception>
 *   </response>
 */
package com.norrotia.io;

import com.norrotia.NorroTiaDataSet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class NorroTiaOutputStream {

    private HttpServletResponse response;
    private StringBuffer notes;
    private StringBuffer body = new StringBuffer();

    /**
     * @param notes the messages and exceptions added to the response, written after the datasets
     */
    public NorroTiaOutputStream(HttpServletResponse response, StringBuffer notes) {
        this.response = response;
        this.notes = notes;
    }

    public void fragment(NorroTiaDataSet ds, int size) {
        ds.bind(body, size);
    }

    public void close() throws IOException {
        response.setContentType("text/xml;charset=UTF-8");
        PrintWriter writer = response.getWriter();
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        writer.write(body.toString());
        writer.write(notes.toString());
        writer.write("</response>");
        writer.flush();
    }
}

/*
 * Stand-in for the middleware SDK, which cannot be had: the container's response, wrapped by
 * NorroTiaFilter, collecting messages and exceptions until its NorroTiaOutputStream is closed.
 */
package com.norrotia.http;

import com.norrotia.NorroTiaException;
import com.norrotia.io.NorroTiaOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringEscapeUtils;

public class HttpNorroTiaResponse extends HttpServletResponseWrapper {

    private StringBuffer notes = new StringBuffer();
    private NorroTiaOutputStream out = null;

    public HttpNorroTiaResponse(HttpServletResponse response) {
        super(response);
    }

    public NorroTiaOutputStream getNorroTiaOutputStream() {
        if (out == null) {
            out = new NorroTiaOutputStream(this, notes);
        }
        return out;
    }

    public void addMessage(String type, String code, String text) {
        note("message", type, code, text);
    }

    public void addException(NorroTiaException e) {
        note("exception", e.getType(), e.getCode(), e.getMessage());
    }

    private void note(String tag, String type, String code, String text) {
        notes.append("<").append(tag)
                .append(" type=\"").append(StringEscapeUtils.escapeXml10(type))
                .append("\" code=\"").append(StringEscapeUtils.escapeXml10(code)).append("\">")
                .append(StringEscapeUtils.escapeXml10(text))
                .append("</").append(tag).append(">");
    }
}

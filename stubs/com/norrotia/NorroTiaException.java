/*
 * Stand-in for the middleware SDK, which cannot be had: an exception sent back to the client
 * with its type (Error, Trace), code and text.
 */
package com.norrotia;

public class NorroTiaException extends Exception {

    private static final long serialVersionUID = 1L;

    private String type;
    private String code;

    public NorroTiaException(String type, String code, String message) {
        super(message);
        this.type = type;
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }
}

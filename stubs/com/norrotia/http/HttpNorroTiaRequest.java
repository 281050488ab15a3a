/*
 * Stand-in for the middleware SDK, which cannot be had: the container's request, wrapped by
 * NorroTiaFilter, giving the datasets sent in its body.
 */
package com.norrotia.http;

import com.norrotia.io.NorroTiaInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpNorroTiaRequest extends HttpServletRequestWrapper {

    private NorroTiaInputStream in = null;

    public HttpNorroTiaRequest(HttpServletRequest request) {
        super(request);
    }

    public NorroTiaInputStream getNorroTiaInputStream() throws Exception {
        if (in == null) {
            in = new NorroTiaInputStream(getInputStream());
        }
        return in;
    }
}

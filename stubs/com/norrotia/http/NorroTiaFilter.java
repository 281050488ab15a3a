/*
 * Stand-in for the middleware SDK, which cannot be had: wraps each request and response for the
 * servlet's URL so that its casts to HttpNorroTiaRequest and HttpNorroTiaResponse hold.
 */
package com.norrotia.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NorroTiaFilter implements Filter {

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        chain.doFilter(new HttpNorroTiaRequest((HttpServletRequest) request),
                new HttpNorroTiaResponse((HttpServletResponse) response));
    }

    public void destroy() {
    }
}

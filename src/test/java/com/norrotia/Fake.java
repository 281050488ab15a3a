package com.norrotia;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/**
 * A servlet API object (request, response or session) backed by a map and a writer: attributes
 * and parameter values are read from and put in the map, getWriter writes to the writer.
 */
public class Fake {

    public static <T> T of(Class<T> type, final Map values, final StringWriter out) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getWriter": return new PrintWriter(out);
                case "getParameterNames": return Collections.enumeration(values.keySet());
                case "setAttribute": return values.put(args[0], args[1]);
                case "getAttribute":
                case "getParameterValues": return values.get(args[0]);
                default: return null;
            }
        }));
    }
}

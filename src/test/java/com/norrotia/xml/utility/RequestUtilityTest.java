/*
 * Checks RequestUtility.getParameter against a Fake request whose parameter names map to value
 * arrays.
 */
package com.norrotia.xml.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norrotia.Fake;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RequestUtilityTest {

    @Test
    public void getParameterDecodesOneValueAsStringAndSeveralAsListWithoutXUIClient() {
        Map values = new HashMap();
        // Both "%20" and "+" are expected to decode to spaces, giving "a b c".
        values.put("one", new String[] {"a%20b+c"});
        // Several values come back as a List; "%EB%B3%B8" is expected to decode as UTF-8 to "본".
        values.put("many", new String[] {"1", "", "%EB%B3%B8"});
        values.put("X-UIClient", new String[] {"ui"});
        // "50%" is not a valid escape and is expected back unchanged.
        values.put("rate", new String[] {"50%"});
        HttpServletRequest request = Fake.of(HttpServletRequest.class, values, null);

        Map param = RequestUtility.getParameter(request, false);
        assertEquals("a b c", param.get("one"));
        assertEquals(Arrays.asList("1", "", "본"), param.get("many"));
        assertFalse(param.containsKey("X-UIClient"));
        assertEquals("50%", param.get("rate"));

        // With true, the empty second value is expected as null instead of "".
        assertNull(((java.util.List) RequestUtility.getParameter(request, true).get("many")).get(1));
    }
}

/*
 * Offers two static request helpers: a stream copy and a conversion of servlet request parameters
 * into a map. copy moves bytes in chunks until end of stream and closes both streams however it
 * ends; getParameter URL-decodes each value and maps a name to a String or a List depending on how
 * many values it has.
 */
package com.norrotia.xml.utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestUtility {
    /**
     * InputStream --> OutputStream 으로 데이터 복사
     *
     * @param is 입력
     * @param os 출력
     */
    public static void copy(InputStream is, OutputStream os, int bufsize) throws Exception {
        try {
            // Both stream monitors are held for the whole copy, input first, so other code
            // synchronized on either stream waits until it ends.
            synchronized (is) {
                synchronized (os) {
                    // bufsize must be positive: a zero-length buffer makes read return 0, never
                    // -1, and a negative size throws NegativeArraySizeException.
                    byte[] buf = new byte[bufsize];
                    int bread;
                    while ((bread = is.read(buf)) != -1) {
                        os.write(buf, 0, bread);
                    }
                }
            }
        } finally {
            try {
                is.close();
            } finally {
                os.close();
            }
        }
    }

    /**
     * HttpServletRequest --> Map 으로 파라미터 전환
     *
     * @param p_req 요청클라이언트
     * @param nullable 빈 값을 null 로 처리할지 여부
     * @return Map 저장소
     */
    public static Map getParameter(HttpServletRequest p_req, boolean nullable){
        Map map = new HashMap();

        try{
            String key = null;
            for (Enumeration e = p_req.getParameterNames(); e.hasMoreElements();){
                key = (String) e.nextElement();

                // The X-UIClient parameter is never copied into the map.
                if (!key.equals("X-UIClient")){
                    String param[] = p_req.getParameterValues(key);

                    // A name with one value maps to a String and one with several to a List, so
                    // "?id=a&id=b" gives id -> [a, b] while "?id=a" gives id -> "a"; callers must
                    // check the type.
                    if (param.length == 1){
                        String value = param[0];
                        if(nullable){
                            // With nullable set, an empty value is stored as a null entry under
                            // its name, so containsKey still reports it; otherwise the empty
                            // string is kept.
                            if (value.equals("")) value = null;
                            if (value != null){
                                // Values are URL-decoded again as UTF-8, so "a%20b" becomes "a b"
                                // and "+" becomes a space; a value that is no such encoding, like
                                // "50%", stays as the container decoded it.
                                try { value = URLDecoder.decode(value,"utf-8"); } catch (IllegalArgumentException iae) { }
                            }
                        }else{
                            if (value == null) value = "";
                            try { value = URLDecoder.decode(value,"utf-8"); } catch (IllegalArgumentException iae) { }
                        }
                        map.put(key, value);
                    }else if (param.length > 1){
                        List paramList = new ArrayList();
                        for (int i = 0; i < param.length; i++){
                            String value = param[i];

                            if(nullable){
                                if (value.equals("")) value = null;
                                if (value != null){
                                    try { value = URLDecoder.decode(value,"utf-8"); } catch (IllegalArgumentException iae) { }
                                }
                            }else{
                                if (value == null) value = "";
                                try { value = URLDecoder.decode(value,"utf-8"); } catch (IllegalArgumentException iae) { }
                            }

                            paramList.add(value);
                        }
                        map.put(key, paramList);
                    }
                }

            }
            return map;
        }catch(Exception e){
            // Any other failure is printed and the entries collected so far are returned rather
            // than thrown.
            e.printStackTrace();
        }

        return map;
    }
}

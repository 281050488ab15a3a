package com.norrotia.xml.utility;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the current time.
 */
public class DateUtils {

    /**
     * 현재 시각을 주어진 형식으로 반환
     *
     * @param format SimpleDateFormat 형식, "HH24" 는 24시간제 시(HH). 대문자로 쓴 형식
     *        (YYYYMMDDHH24MMSS)은 연월일시분초로 읽는다: 시 뒤의 MM 은 분이다.
     * @return 현재 시각 문자열
     */
    public static String getDate(String format) {
        String pattern = format.replaceAll("HH24", "HH");
        if (pattern.equals(pattern.toUpperCase())) {
            pattern = pattern.replaceAll("Y", "y").replaceAll("D", "d").replaceAll("S", "s").replaceAll("HHMM", "HHmm");
        }
        return new SimpleDateFormat(pattern).format(new Date());
    }
}

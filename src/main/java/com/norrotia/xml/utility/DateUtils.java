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
     * @param format SimpleDateFormat 형식, "HH24" 는 24시간제 시(HH)
     * @return 현재 시각 문자열
     */
    public static String getDate(String format) {
        return new SimpleDateFormat(format.replaceAll("HH24", "HH")).format(new Date());
    }
}

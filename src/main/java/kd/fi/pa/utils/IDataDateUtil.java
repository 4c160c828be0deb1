/*
 * Converts between dates and text. Parsing takes its pattern from the caller and turns a mismatch
 * into an unchecked exception, while formatting always uses DATE_PATTERN.
 */
package kd.fi.pa.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期与文本的转换
 */
public class IDataDateUtil {

    /** 显示用的日期格式 */
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    private IDataDateUtil() {
    }

    /**
     * @param text 日期文本
     * @param pattern 格式，如 yyyyMMdd
     * @return 日期，文本为空时为null
     * @throws IllegalArgumentException 文本与格式不符时
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing: month 13 or day 32 is rejected instead of being rolled into a later
        // date.
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(String.format("date '%s' does not match '%s'", text, pattern), e);
        }
    }

    /**
     * @return yyyy-MM-dd 格式的文本，日期为空时为空串
     */
    public static String dateToString(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_PATTERN).format(date);
    }
}

/*
 * Static Calendar helpers in the JVM's default time zone. Each call builds its own Calendar, and
 * three of the helpers share the start-of-day reset.
 */
package kd.fi.pa.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * @return 该月第一天 00:00:00.000
     */
    public static Date getMinMonthDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        setStartOfDay(calendar);
        return calendar.getTime();
    }

    /**
     * @return 下月最后一天 23:59:59.999
     */
    public static Date getNextMonthLastDay() {
        Calendar calendar = Calendar.getInstance();
        // Moving to day 1 before adding months avoids clamping: from the 31st, adding a month
        // would land on the 28th to 30th. From any day in January, day 1 plus two months is 1
        // March 00:00, and minus 1 ms gives the last millisecond of February, the 29th in a leap
        // year.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 2);
        setStartOfDay(calendar);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * @return 该日期加 days 天（可为负），时刻不变
     */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Adding to DAY_OF_MONTH rolls over months and years, so adding 1 on the last day of a
        // month gives the 1st of the next.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * @return 该日 00:00:00.000
     */
    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setStartOfDay(calendar);
        return calendar.getTime();
    }

    private static void setStartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}

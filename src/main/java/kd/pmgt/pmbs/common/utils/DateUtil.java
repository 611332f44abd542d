/*
 * Calendar helpers that work in the JVM default time zone. They give the bounds of a date's year,
 * shift a date by whole years and take the difference of calendar years.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 年初：1月1日 00:00:00.000
     */
    public static Date getYearStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The date's own year is kept while month, day and time are set. Milliseconds are reset
        // separately because this set call leaves them unchanged.
        calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 年末：12月31日 23:59:59.999
     */
    public static Date getYearEndTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(calendar.get(Calendar.YEAR), Calendar.DECEMBER, 31, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * 前后若干年的日期
     *
     * @param date  基准日期
     * @param next  true 往后，false 往前
     * @param years 年数
     */
    public static Date getBeforeOrNextYearDate(Date date, Boolean next, int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // A null next counts as backwards. Calendar.add clamps the day, so shifting the last day
        // of February in a leap year by one year gives the last day of February.
        calendar.add(Calendar.YEAR, Boolean.TRUE.equals(next) ? years : -years);
        return calendar.getTime();
    }

    /**
     * 两个日期的年份差：year(a) - year(b)
     */
    public static int calculateDifferYear(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        // Only the year fields count: the last day of one year and the first day of the next
        // differ by 1.
        return ca.get(Calendar.YEAR) - cb.get(Calendar.YEAR);
    }
}

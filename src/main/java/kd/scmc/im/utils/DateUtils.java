/*
 * Date helpers built on Calendar in the JVM's default time zone.
 */
package kd.scmc.im.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当天 00:00:00.000
     */
    public static Date getDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 当天的开始时间
     */
    public static Date getDayStartTime(Date date) {
        return getDate(date);
    }

    /**
     * Adds one calendar day and keeps the time of day.
     */
    public static Date addOneDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 所在月的第一天 00:00
     */
    public static Date getFirstDayOfMonthByDate(Date date) {
        // For example 2026-10-15 13:40 becomes 2026-10-01 00:00:00.000; the time is cleared before
        // the day is set.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getDate(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}

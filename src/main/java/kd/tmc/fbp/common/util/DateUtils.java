/*
 * Date helpers built on Calendar and SimpleDateFormat in the default time zone: day start and end
 * bounds, calendar-aware shifting, month start, parsing that returns null on failure, and period
 * text in years, months and days. Each call creates its own Calendar or formatter, so no formatter
 * state is shared between calls.
 */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当天零点
     */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /**
     * 当前时间
     */
    public static Date getCurrentTime() {
        return new Date();
    }

    public static String formatString(Date date, String pattern) {
        // A null date formats to an empty string instead of throwing.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 取日期当天的开始（true，00:00:00.000）或结束（false，23:59:59.999）
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        // Keeps the year, month and day in the default time zone and replaces only the time of
        // day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, isStart ? 0 : 23);
        cal.set(Calendar.MINUTE, isStart ? 0 : 59);
        cal.set(Calendar.SECOND, isStart ? 0 : 59);
        cal.set(Calendar.MILLISECOND, isStart ? 0 : 999);
        return cal.getTime();
    }

    public static Date getNextDay(Date date, int days) {
        // Calendar.add carries over month and year boundaries, and a negative amount moves
        // backwards.
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getNextMonth(Date date, int months) {
        // Adding a month to the 31st lands on the last day of a shorter month.
        return add(date, Calendar.MONTH, months);
    }

    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * 当月第一天零点
     */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDataFormat(date, true));
        // The time is zeroed first, so the result is midnight on the first day of the month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * 文本转日期，空白或无法解析时返回 null
     */
    public static Date stringToDate(String text, String pattern) {
        if (EmptyUtil.isEmpty(text)) {
            return null;
        }
        try {
            // Parsing stops at the first character it cannot use, so text after a valid date is
            // ignored. Only ParseException maps to null; an invalid pattern still throws.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 两日期间的期限文本，格式为“年y月m日d”，如 1y2m3d、0y6m0d；任一日期为空返回空串
     */
    public static String getDiff_ymd(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        // Period.between counts whole years, then months, then days: a span of 14 months and 3
        // days gives 1y2m3d, and an end before the start gives negative parts such as -1y0m0d.
        Period p = Period.between(toLocalDate(start), toLocalDate(end));
        return p.getYears() + "y" + p.getMonths() + "m" + p.getDays() + "d";
    }

    private static LocalDate toLocalDate(Date date) {
        // Converts through the default zone, so the day matches the one getDataFormat treats as
        // that day.
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }
}

/*
 * Builds times of day and day bounds with Calendar and SimpleDateFormat in the default time zone.
 */
package com.cyrobex.tdlink.o2.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers in the device's default time zone.
 */
public class DateUtils {

    /**
     * Milliseconds from midnight to the given time of day, e.g. 6:30 gives 23400000.
     */
    public static long calculateTimeInMillis(int hour, int minute) {
        // Long arithmetic keeps large inputs from overflowing int. Inputs are not range-checked,
        // so hour 25 gives more than a day.
        return (hour * 60L + minute) * 60L * 1000L;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" text of the date.
     */
    public static String converDateString(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Today at 00:00:00.000.
     */
    public static Date getCurrentDateToDateObj() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The same day as the date at 23:59:59.999.
     */
    public static Date getDayEndToDateObj(Date date) {
        Calendar cal = Calendar.getInstance();
        // Only the time fields change, so the result stays on the input's day in the default zone.
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }
}

/*
 * Holds one HbA1c reading as an id, a demo flag, a measurement time in epoch milliseconds and a
 * value, with plain getters and setters. The static indexOf searches a list for the first reading
 * whose time falls in the same local calendar minute as a given instant. It turns both instants
 * into Calendar fields in the default time zone, so two times match by their local year, month,
 * day, hour and minute, not by a fixed millisecond window.
 */
package com.cyrobex.tdlink.o2.model;

import java.util.Calendar;
import java.util.List;

public class Hba1c {
    private int mId;
    private int mIsDemo;
    private long mMeasureDateTime;
    private double mValue;

    public int getId() {
        return mId;
    }

    public long getMeasureDateTime() {
        return mMeasureDateTime;
    }

    public double getValue() {
        return mValue;
    }

    public int getIsDemo() {
        return mIsDemo;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setMeasureDateTime(long measureDateTime) {
        mMeasureDateTime = measureDateTime;
    }

    public void setValue(double value) {
        mValue = value;
    }

    public void setIsDemo(int isDemo) {
        mIsDemo = isDemo;
    }

    /**
     * check whether an entry of the List<Hba1c> was measured in the same minute as
     * 'milliseconds' and return its index in the list.
     * if not found, return -1
     */
    public static int indexOf(List<Hba1c> list, long milliseconds) {
        // A null or empty list, or a time of zero or below, skips the search and yields -1.
        if (list != null && list.size() > 0
                && milliseconds > 0) {

            Calendar target = Calendar.getInstance();

            target.setTimeInMillis(milliseconds);

            for (int i = 0; i < list.size(); i++) {
                // Each entry gets its own Calendar from Calendar.getInstance, which uses the
                // default time zone, so both instants are compared as local fields.
                Calendar entry = Calendar.getInstance();

                entry.setTimeInMillis(list.get(i).mMeasureDateTime);

                // Fields are compared from year down to minute, and seconds and milliseconds are
                // ignored: 10:05:00 and 10:05:59 on the same day match, but 10:05:59 and 10:06:00
                // do not, although they are only one second apart.
                if (target.get(Calendar.YEAR) == entry.get(Calendar.YEAR)) {
                    if (target.get(Calendar.MONTH) == entry.get(Calendar.MONTH)) {
                        if (target.get(Calendar.DAY_OF_MONTH) == entry.get(Calendar.DAY_OF_MONTH)) {
                            if (target.get(Calendar.HOUR_OF_DAY) == entry.get(Calendar.HOUR_OF_DAY)) {
                                if (target.get(Calendar.MINUTE) == entry.get(Calendar.MINUTE)) {
                                    // The first match is returned, so later entries in the same
                                    // minute are never reported.
                                    return i;
                                }

                            }
                        }
                    }
                }
            }
        }

        return -1;
    }
}

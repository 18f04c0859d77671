/*
 * Holds a context and a timestamp taken when the object is built, alongside integer codes 0 to 4
 * for tracked sleep events. sendTrackerID reads a stored "Sleep_Start_Date" preference, and any
 * exception in it or in the constructor is swallowed.
 */
package com.cyrobex.tdlink.o2.util;

import android.content.Context;

import java.util.Calendar;

public class TraceUtils {
    public final static int Sleep_Start = 0;
	public final static int Sleep_Export = 1;
    public final static int Sleep_Connect = 2;
	public final static int Sleep_DisConnect = 3;
	public final static int Sleep_RetryConnect = 4;

    Context mContext;
    String trackerDate;

    public TraceUtils(Context mContext) {
		try{
        	this.mContext = mContext;
        	Calendar cal = Calendar.getInstance();
        	int year = cal.get(Calendar.YEAR);
        	int month = cal.get(Calendar.MONTH) + 1;
        	int day = cal.get(Calendar.DAY_OF_MONTH);
        	int hour= cal.get(Calendar.HOUR_OF_DAY);
        	int min = cal.get(Calendar.MINUTE);
        	int sec = cal.get(Calendar.SECOND);
        	// Gives 12 digits, year to minute, with no separators; seconds are not part of it.
        	trackerDate = String.format("%4d%02d%02d%02d%02d", year, month, day, hour, min);
		} catch (Exception e) { }
    }

	public void sendTrackerID(int login_status, String device_mac){
		try {
			String devIdx = SharePreferencesUtils.getValueFromSharedPreferences(mContext, "Sleep_Start_Date", "").toString();
		} catch(Exception e) { }
	}
}

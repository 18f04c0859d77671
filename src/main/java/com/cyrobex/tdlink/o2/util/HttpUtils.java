/*
 * Sends oximeter readings and account queries to a web service and logs each outcome through
 * FileUtils.BLEConnectLog. uploadO2Data turns SpO2DebugVO records into comma-separated strings,
 * smoothing RR intervals against MeterConnectionService.prev_rr, a static value that carries over
 * between records and between calls, then posts them on a new HttpThread. uploadAlarmO2,
 * accountCheck and accountCheckConsultEn build form fields from shared preferences and hand them
 * to an HttpAsyncTask whose delegate parses the JSON reply. Every request goes out only when the
 * stored serial number is longer than nine characters, and the two account checks also need a
 * network connection.
 */
package com.cyrobex.tdlink.o2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.constant.TDLinkEnum;
import com.cyrobex.tdlink.o2.http.AsyncResponse;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.http.HttpModleForPost;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackListener;
import com.cyrobex.tdlink.o2.service.MeterConnectionService;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {

	/**
	 * Each record becomes one string in a JSON array, and the array's text is sent as the o2_data
	 * field; an empty list still sends "[]" if the serial number passes the length check.
	 */
	public static void uploadO2Data(final Context ctx, final List<SpO2DebugVO> o2datas) {
		FileUtils.BLEConnectLog(ctx, "uploadO2Data API");
		// Seventeen-digit timestamp with milliseconds, used as the last field of each record
		// string.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		JSONArray jResultData = new JSONArray();
		for (SpO2DebugVO spo2data : o2datas) {
			Date savedddate = new Date(spo2data.getTime());

			String strfrom_at = df.format(savedddate);

			// Outside BHRV mode the mode field is 0; in BHRV mode it carries the current
			// TDLinkConst.training_pattern.
			int datamode = 0;
			if (TDLinkConst.selectMode == TDLinkEnum.MeasurementMode.BHRV_MODE) {
				datamode = TDLinkConst.training_pattern;
				Log.e("uploadO2Data", "training_pattern =" + datamode + " o2data.getIsrr()=" + spo2data.getIsrr()) ;
			}

			int savespo2 = 0;
			int savehr = 0;
			// isrr 0 marks an SpO2 record, sent as 0, spo2, hr, pi, mode, timestamp.
			if (spo2data.getIsrr() == 0) {
				savespo2 = spo2data.getSpo2();
				savehr = spo2data.getHr();
				jResultData.put("0," + savespo2 + "," + savehr + "," + spo2data.getPi() + "," + datamode + "," + strfrom_at);
			} else {
				// Any other isrr marks an RR record, sent as 1, rr1, rr2, weighthr, mode,
				// timestamp after the intervals are smoothed below.
				int rr1 = spo2data.getRr1();
				int rr2 = spo2data.getRr2();
				// both intervals far above the previous one: fall back to the previous interval
				if (rr1 > (MeterConnectionService.prev_rr* 1.7) && rr2 > (MeterConnectionService.prev_rr* 1.7) && MeterConnectionService.prev_rr > 60) {
					// Example: prev_rr 100 with rr1 180 and rr2 190, both above 170, sets both to
					// 100; the rule is skipped while prev_rr is 60 or less.
					rr1 = MeterConnectionService.prev_rr;
					rr2 = MeterConnectionService.prev_rr;
				}

				// && binds tighter than ||, so rr1 takes rr2's value either when rr1 is over 1.8
				// times rr2 with rr1 > 120 and rr2 > 60, or when rr1 is under 25 while rr2 is over
				// 25. Example: rr1 250, rr2 100 gives rr1 100; rr1 20, rr2 80 gives rr1 80.
				if (rr1 > (rr2 * 1.8) && rr1 > 120 && rr2 > 60 || (rr1 < 25 &&   rr2 > 25)) {
					rr1 = rr2;
				}

				// Mirror rule for rr2, tested against the already corrected rr1, so once the first
				// rule has made rr1 equal to rr2 this one cannot fire.
				if (rr2 > (rr1 * 1.8) && rr2 > 120 && rr1 > 60 || (rr2 < 25 &&  rr1 > 25)) {
					rr2 = rr1;
				}
				// The truncated mean becomes the reference for the next RR record, in this call or
				// a later one: 101 and 100 give 100.
				MeterConnectionService.prev_rr = (int) ((rr1 + rr2) / 2.0);

				jResultData.put("1," + rr1 + "," + rr2 + "," + spo2data.getWeighthr() + "," + datamode + "," + strfrom_at);
			}
		}

		// Preferences are read with empty-string defaults, so an unset serial number has length 0
		// and nothing is sent.
		String userID = SharePreferencesUtils
				.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();
		String serNumber = SharePreferencesUtils.getValueFromSharedPreferences(ctx,
				"Serial_Number", "").toString();
		String apiLoadingCheck = "UploadO2DataAES";
		if (serNumber.length() > 9) {
			String mail_account = SharePreferencesUtils.getValueFromSharedPreferences(ctx,
					"MailAccount", "").toString();

			List<NameValuePair> valuePair = new ArrayList<NameValuePair>(5);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			valuePair.add(new BasicNameValuePair("user_id", userID));
			valuePair.add(new BasicNameValuePair("user_email", mail_account));
			valuePair.add(new BasicNameValuePair("sn", serNumber));
			valuePair.add(new BasicNameValuePair("o2_data", jResultData.toString()));
			valuePair.add(new BasicNameValuePair("datetime", formatter.format(date)));

			// The post runs on its own thread, so this method returns before the server answers
			// and reports nothing back to the caller.
			new HttpThread(valuePair, ctx, apiLoadingCheck).start();
		}

	}

	/**
	 * Posts one prepared field list to the endpoint named by apiLoadingCheck and logs the
	 * ReturnCode from the JSON reply; it has no callback, so the result shows only in the log.
	 */
	public static class HttpThread extends Thread {
		private Context context;
		private String returnData = null;
		private List<NameValuePair> valuePair;
		private String apiLoadingCheck;

		public HttpThread(List<NameValuePair> valuePair, Context context, String apiLoadingCheck) {
			this.context = context;
			this.valuePair = valuePair;
			this.apiLoadingCheck = apiLoadingCheck;
			Log.e("http_apiUrl 1", this.apiLoadingCheck);
		}

		@Override
		public void run() {
			super.run();
			try {

				// URL is the api_ip_taidoc_web string resource, a slash and the endpoint name,
				// such as .../UploadO2DataAES.
				String apiUrl = this.context.getResources().getString(R.string.api_ip_taidoc_web) + "/" + this.apiLoadingCheck;

				HttpModleForPost httpByPost = new HttpModleForPost(this.context, apiUrl, this.valuePair, this.apiLoadingCheck);
				this.returnData = httpByPost.HttpClinentAESByte();
				JSONObject js = new JSONObject(this.returnData);
				int ReturnCode = js.getInt("ReturnCode");
				if(ReturnCode == 0){
					FileUtils.BLEConnectLog(context, "uploadO2Data  returnCode =" + ReturnCode);
				}else{
					FileUtils.BLEConnectLog(context, "uploadO2Data  returnCode =" + ReturnCode);
				}


			} catch (Exception localException) {
				// Any failure, including an unparsable reply or a missing ReturnCode key, ends
				// here with one log line and no retry.
				FileUtils.BLEConnectLog(this.context, "uploadO2Data  Exception ");
			}
		}
	}

	/**
	 * spo2 and hr are sent as given; the alarm threshold and duration come from preferences,
	 * defaulting to 90 and 10.
	 */
	public static void uploadAlarmO2(final Context ctx, String spo2, String hr) {
		FileUtils.BLEConnectLog(ctx, "uploadAlarmO2 API");
		String userID = SharePreferencesUtils
				.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();
		String serNumber = SharePreferencesUtils.getValueFromSharedPreferences(ctx,
				"Serial_Number", "").toString();
		if (serNumber.length() > 9) {
			String mail_account = SharePreferencesUtils.getValueFromSharedPreferences(ctx,
					"MailAccount", "").toString();

			List<NameValuePair> valuePair = new ArrayList<NameValuePair>(10);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			int alarm_spo2_value= (int) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "alarmSpo2Value", 90);
			int alarm_spo2_duration= (int) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "alarmSpo2Duration", 10);
			valuePair.add(new BasicNameValuePair("user_id", userID));
			valuePair.add(new BasicNameValuePair("user_email", mail_account));
			valuePair.add(new BasicNameValuePair("sn", serNumber));
			valuePair.add(new BasicNameValuePair("alarm_spo2_value", String.valueOf(alarm_spo2_value)));
			valuePair.add(new BasicNameValuePair("alarm_min_duration", String.valueOf(alarm_spo2_duration)));
			valuePair.add(new BasicNameValuePair("spo2", spo2));
			valuePair.add(new BasicNameValuePair("hr", hr));
			valuePair.add(new BasicNameValuePair("datetime", formatter.format(date)));

			// The delegate set before execute receives the outcome; when result is false no JSON
			// is parsed.
			HttpAsyncTask alarmO2HttpAsyncTask = new HttpAsyncTask(valuePair, ctx, "UploadAlarmO2AES");
			alarmO2HttpAsyncTask.delegate = new AsyncResponse() {
				@Override
				public void processFinish(Boolean result, String scanContent, String usbContenta) {
					try {
						if (result) {
								JSONObject js = new JSONObject(scanContent);
								int ReturnCode = js.getInt("ReturnCode");
								if(ReturnCode == 0){
									FileUtils.BLEConnectLog(ctx, "UploadAlarmO2  returnCode =" + ReturnCode);
								}else{
									FileUtils.BLEConnectLog(ctx, "UploadAlarmO2  returnCode =" + ReturnCode);
								}
						} else {
							FileUtils.BLEConnectLog(ctx, "UploadAlarmO2  result =" + result );
						}
					}catch(Exception ex1) {
						FileUtils.BLEConnectLog(ctx, "UploadAlarmO2  Exception " );
					}
				}
			};
			alarmO2HttpAsyncTask.execute("UploadAlarmO2AES");
		}
	}

	/**
	 * The member-type key depends on modeTemp: MEMBER_TYPE for sleep, hrv_member_type for HRV,
	 * bhrv_member_type for BHRV, and any other mode leaves -1. Remote_Mode counts only in sleep
	 * mode, since HRV and BHRV reset paid_member to false.
	 */
	public static void accountCheck(final Context ctx, TDLinkEnum.MeasurementMode modeTemp, final OnCallbackListener listener) {
		int chk_member_type = -1;
		final int a_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "account_type", 0);
		String serNumber = SharePreferencesUtils.getValueFromSharedPreferences(ctx,
				"Serial_Number", "").toString();
		boolean paid_member = (boolean)SharePreferencesUtils.getValueFromSharedPreferences(ctx, "Remote_Mode", false);

		if(modeTemp == TDLinkEnum.MeasurementMode.SLEEP_MODE) {
			chk_member_type = (int)SharePreferencesUtils.getValueFromSharedPreferences(ctx,
					"MEMBER_TYPE", 0);
		}else if(modeTemp == TDLinkEnum.MeasurementMode.HRV_MODE) {
			chk_member_type = (int)SharePreferencesUtils.getValueFromSharedPreferences(ctx,
					"hrv_member_type", 0);
			paid_member = false;
		}else if(modeTemp == TDLinkEnum.MeasurementMode.BHRV_MODE)
		{
			chk_member_type = (int)SharePreferencesUtils.getValueFromSharedPreferences(ctx,
					"bhrv_member_type", 0);
			paid_member = false;
		}

		FileUtils.BLEConnectLog(ctx, "SNAccountCheck chk_member_type = " + chk_member_type + "account_type = " + a_type + "remoteMode = " + paid_member);

		FileUtils.BLEConnectLog(ctx, "SNAccountCheck isOnLine = " + InternetUtils.isOnLine(ctx) + "serialNumber = " + serNumber);
		// The request goes out only when online, with a serial longer than nine characters, and
		// when the member type is 0, account_type is positive or remote mode is on; HRV mode with
		// hrv_member_type 1 and account_type 0 sends nothing.
		if (InternetUtils.isOnLine(ctx) && ((chk_member_type==0)||(a_type > 0)||paid_member) && (serNumber.length() > 9)) {
			FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES API");
			final String userID = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();
			final String account = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "MailAccount", "").toString();
			List<NameValuePair> valuePair = new ArrayList<NameValuePair>(4);
			valuePair.add(new BasicNameValuePair("user_id", userID));
			valuePair.add(new BasicNameValuePair("user_email", account));
			valuePair.add(new BasicNameValuePair("sn", serNumber));
			// action 0 goes with member type 0 and action 2 with anything else, including the -1
			// of an unlisted mode; the number is also appended to the task tag, giving
			// SNAccountCheckAES0 or SNAccountCheckAES2.
			int action = 0;
			if (chk_member_type == 0) {
				valuePair.add(new BasicNameValuePair("action", "0"));
				action = 0;
			} else {
				valuePair.add(new BasicNameValuePair("action", "2"));
				action = 2;
			}
			FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES API MODE=" + TDLinkEnum.MeasurementMode.HRV_MODE +", member_type = " +chk_member_type);
			HttpAsyncTask checkHrvHttpAsyncTask = new HttpAsyncTask(valuePair, ctx, "SNAccountCheckAES" + action);
			checkHrvHttpAsyncTask.delegate = new AsyncResponse() {
				@Override
				public void processFinish(Boolean result, String scanContent, String usbContenta) {
					// account_type is read again when the reply arrives, so a change made while
					// the request was pending is what the callback sees.
					int a_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "account_type", 0);
					JSONObject js;
					try {
						if (result) {
							js = new JSONObject(scanContent);
							int ReturnCode = js.getInt("ReturnCode");
							if (ReturnCode == 0) {
								// On success only remote_en is stored, under Remote_En; the
								// listener is not called on this path.
								int remote_en = js.getInt("remote_en");
								FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES returnCode = " + ReturnCode + " a_type = " +a_type + " remote_en = " + remote_en);
								SharePreferencesUtils.setValueToSharedPreferences(ctx, "Remote_En", remote_en);
							} else {
								// ReturnCode 1 calls the listener only for a positive account_type
								// and a non-null listener; other codes are only logged.
								if(ReturnCode ==1){
									if((a_type >0 ) && (listener != null)){
										listener.onCallback();
									}
								}
								FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES returnCode = " + ReturnCode + "a_type = " +a_type);
							}
						} else {
							FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES result = " + result +"a_type = " +a_type );
						}
					}catch(Exception ex1){
						FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES Exception a_type = " +a_type );
					}
				}
			};
			checkHrvHttpAsyncTask.execute("SNAccountCheckAES");
		}
	}


	/**
	 * Always asks with action 2 and reads consult_en, with no member-type condition.
	 */
	public static void accountCheckConsultEn(final Context ctx, final OnCallbackListener listener) {
		final int a_type = (int) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "account_type", 0);
		String serNumber = SharePreferencesUtils.getValueFromSharedPreferences(ctx,
				"Serial_Number", "").toString();
		FileUtils.BLEConnectLog(ctx, "accountCheckConsultEn isOnLine = " + InternetUtils.isOnLine(ctx) + "serialNumber = " + serNumber);
		if (InternetUtils.isOnLine(ctx) && (serNumber.length() > 9)) {
			FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES ConsultEn API");
			final String userID = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();
			final String account = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "MailAccount", "").toString();
			List<NameValuePair> valuePair = new ArrayList<NameValuePair>(4);
			valuePair.add(new BasicNameValuePair("user_id", userID));
			valuePair.add(new BasicNameValuePair("user_email", account));
			valuePair.add(new BasicNameValuePair("sn", serNumber));
			valuePair.add(new BasicNameValuePair("action", "2"));
			HttpAsyncTask checkHrvHttpAsyncTask = new HttpAsyncTask(valuePair, ctx, "SNAccountCheckAES2");
			checkHrvHttpAsyncTask.delegate = new AsyncResponse() {
				@Override
				public void processFinish(Boolean result, String scanContent, String usbContenta) {
					JSONObject js;
					// Stays 0 when the reply fails or can't be parsed, so Consult_En is then
					// overwritten with 0.
					int consultEn = 0;
					try {
						if (result) {
							js = new JSONObject(scanContent);
							consultEn = js.getInt("consult_en");
							if (consultEn == 1) {
								FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES  授權成功 consult_en = " + consultEn);
							} else {
								FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES  未授權 consult_en = " + consultEn);
							}
						} else {
							FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES  result = " + result +" 授權失敗 consult_en = 0" );
						}
					}catch(Exception ex1){
						FileUtils.BLEConnectLog(ctx, "SNAccountCheckAES Exception 連線錯誤 consult_en = " +consultEn );
					}
					// Stored and the listener called after every reply whatever its outcome, so
					// onCallback can read the new Consult_En.
					SharePreferencesUtils.setValueToSharedPreferences(ctx, "Consult_En", consultEn);
					if(listener != null) {
						listener.onCallback();
					}
				}
			};
			checkHrvHttpAsyncTask.execute("SNAccountCheckAES");
		}
	}

	/**
	 * "connectivity" is the value of Context.CONNECTIVITY_SERVICE; a connected or connecting
	 * active network counts as online, and any exception yields false.
	 */
	public static boolean isOnLine(Context ctx) {
		boolean mode = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService("connectivity");
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if ((cm != null) && (ni != null) && (ni.isConnectedOrConnecting())) {
				mode = true;
			}
		} catch (Exception e) {
		}
		return mode;
	}

}

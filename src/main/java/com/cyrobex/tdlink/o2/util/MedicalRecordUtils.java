/*
 * Static helpers for oxygen syncing, unit conversion and glucose time slots. qrySingleO2 and
 * upSingleO2 each start an HttpAsyncTask and return at once; the result arrives later in the
 * AsyncResponse callback, which fills the shared TDLinkConst.singleO2List or updates the uploaded
 * DAO records. The unit helpers read a unit choice from shared preferences, convert the stored
 * base value (mg/dL, mmHg, °C, kg) and format it through MathUtils. calGlucoseTimeRange turns a
 * measurement time and the user's daily schedule into a pair of slot codes by testing time windows
 * in a fixed order.
 */
package com.cyrobex.tdlink.o2.util;

import android.content.Context;
import android.content.res.Resources;

import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.constant.TDLinkEnum;
import com.cyrobex.tdlink.o2.dao.MedicalRecordDao;
import com.cyrobex.tdlink.o2.http.AsyncResponse;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackListener;
import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.taidoc.pclinklibrary.constant.PCLinkLibraryEnum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MedicalRecordUtils {

	/**
	 * 從雲端讀取血氧數據
	 */
	public static void qrySingleO2(final Context ctx, final OnCallbackListener listener) {
		// The query window runs from now back 60 calendar days, and both ends use the same
		// "yyyy-MM-dd HH:mm:ss" text form the server sends back.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String EndDate = dataformat.format(cal.getTime());
		cal.add(Calendar.DATE, -60);
		String StartDate = dataformat.format(cal.getTime());
		FileUtils.BLEConnectLog(ctx, "雲端讀取單點血氧");
		// User id and mail default to "" when not stored, so the request is still sent with empty
		// fields.
		final String userId = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();
		String mail = SharePreferencesUtils.getValueFromSharedPreferences(ctx,
				"MailAccount", "").toString();
		List < NameValuePair > nvps = new ArrayList < NameValuePair > (4);
		nvps.add(new BasicNameValuePair("user_id", userId));
		nvps.add(new BasicNameValuePair("user_email", mail));
		nvps.add(new BasicNameValuePair("start_date", StartDate));
		nvps.add(new BasicNameValuePair("end_date", EndDate));
		HttpAsyncTask asyncTask = new HttpAsyncTask(nvps, ctx, "QrySingleO2AES");
		// The delegate is assigned before execute so that it is in place when the task finishes.
		asyncTask.delegate = new AsyncResponse() {
			// There are three failure paths: transport failure (output false), a nonzero
			// ReturnCode, and any parse exception. Each one only writes a log line, and the
			// listener is not called.
			public void processFinish(Boolean output, String body, String api) {
				try {
					if (output) {
						JSONObject jsonObject = new JSONObject(body);
						int iReturnCode = jsonObject.getInt("ReturnCode");
						if (iReturnCode == 0) {
							// The shared list is replaced before any element is parsed. If a later
							// element throws, the list keeps the records parsed so far and the
							// listener is never called.
							TDLinkConst.singleO2List = new ArrayList<MedicalRecord>();
							JSONArray jArray = new JSONArray(jsonObject.getString("Data"));
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jsonObj = jArray.getJSONObject(i);
								String datetime = jsonObj.getString("datetime"); // yyyy-MM-dd HH:mm:ss
								// SimpleDateFormat parses in the device's default time zone, so
								// the stored epoch millis depend on that zone.
								Date date = sdf.parse(datetime); 
								MedicalRecord record = new MedicalRecord();
								// spo2 goes to value1, hr to value3 and pi to value4, the same
								// order that upSingleO2 writes in each uploaded string. value2 is
								// left unset.
								record.setValue1(jsonObj.getDouble("spo2"));
								record.setValue3(jsonObj.getDouble("hr"));
								record.setValue4(jsonObj.getDouble("pi"));
								record.setMeasureDateTime(date.getTime());
								TDLinkConst.singleO2List.add(record);
							}
							FileUtils.BLEConnectLog(ctx, "雲端讀取單點血氧成功");
							if (listener != null) {
								// The listener runs only after the whole array has been parsed
								// into the shared list.
								listener.onCallback();
							}
						} else {
							FileUtils.BLEConnectLog(ctx, "雲端讀取單點血氧1");
						}
					} else {
						FileUtils.BLEConnectLog(ctx, "雲端讀取單點血氧2");
					}
				} catch (Exception e) {
					FileUtils.BLEConnectLog(ctx, "雲端讀取單點血氧3");
				}
			}
		};
		asyncTask.execute("QrySingleO2AES");
	}
	
	/**
	 * 上傳單點血氧數據
	 */
	public static void upSingleO2(final Context ctx, final MedicalRecordDao mMedicalRecordDao) {
		FileUtils.BLEConnectLog(ctx, "upSingleO2 API 上傳");
		// With no network the method returns before touching the DAO, so the records stay in place
		// for a later call.
		if (!InternetUtils.isOnLine(ctx)) {
			FileUtils.BLEConnectLog(ctx, "upSingleO2 API 無網路");
			return;
		}
		// Records the DAO returns for measure type "7" with arguments false and 0. These are the
		// records sent and, on success, passed back to the DAO.
		final List<MedicalRecord> o2Data = mMedicalRecordDao.findMedicalRecordByMeasureType("7", false, 0);
		if (o2Data.size() == 0) {
			FileUtils.BLEConnectLog(ctx, "upSingleO2 o2Data size = 0");
			return;
		}
		JSONArray jsonArray = new JSONArray();
		// Each record becomes one string "value1,value3,value4,timestamp". Doubles concatenate
		// with a decimal point, so 98 becomes "98.0", for example "98.0,72.0,1.5," followed by 14
		// digits.
		for (MedicalRecord record : o2Data) {
			Date d = new Date(record.getMeasureDateTime());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String s = sdf.format(d);
			//SPO2,PR,PI,yyyymmddhhmmss
			jsonArray.put(record.getValue1() + "," +
					record.getValue3() + "," +
					record.getValue4() + "," + s);
		}
		final String userId = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();
		String sn = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "Serial_Number", "").toString();
		//長度小於10，無SN
		if (sn.length() > 9) {
			String mail = SharePreferencesUtils.getValueFromSharedPreferences(ctx,
					"MailAccount", "").toString();
			List < NameValuePair > nvps = new ArrayList < NameValuePair > (4);
			nvps.add(new BasicNameValuePair("user_id", userId));
			nvps.add(new BasicNameValuePair("user_email", mail));
			nvps.add(new BasicNameValuePair("sn", sn));
			nvps.add(new BasicNameValuePair("o2_data", jsonArray.toString()));
			HttpAsyncTask task = new HttpAsyncTask(nvps, ctx, "UploadSingleO2AES");
			// This callback captures the final o2Data list, so exactly the records that were
			// serialized are the ones updated.
			task.delegate = new AsyncResponse() {
				public void processFinish(Boolean result, String str, String strData) {
					try {
						if (result) {
							JSONObject jsonObject = new JSONObject(str);
							int iReturnCode = jsonObject.getInt("ReturnCode");
							// Only ReturnCode 0 passes each uploaded record to
							// updateMedicalRecordValue2. Every other outcome just logs, with no
							// retry.
							if (iReturnCode == 0) {
								//mark value2為領值
								JSONArray lastPushIdArray = new JSONArray();
								for (MedicalRecord record : o2Data) {
									mMedicalRecordDao.updateMedicalRecordValue2(record);
								}
								FileUtils.BLEConnectLog(ctx, "upSingleO2 API 上傳成功 " + o2Data.size() + "筆");
								
							} else {
								FileUtils.BLEConnectLog(ctx, "upSingleO2 API 上傳失敗");
							}
						} else {
							FileUtils.BLEConnectLog(ctx, "upSingleO2 API result = false");
						}
					} catch (Exception e) {
						FileUtils.BLEConnectLog(ctx, "upSingleO2 API Exception");
					}
				}
			};
			task.execute("UploadSingleO2AES");
		}
		
	}
	
	/**
	 * Divides by 18 and truncates to one decimal instead of rounding: 100 mg/dL gives 5.555…, then
	 * 55.55, floored to 55, so 5.5.
	 */
	public static double convertMgdlToMmol(double mgdl) {
		return Math.floor(((mgdl / 18) * 10))/ 10d;
	}
	
	/**
	 * Divides by 7.5 and rounds to one decimal: 125 mmHg gives 16.666…, then 166.67, rounded to
	 * 167, so 16.7.
	 */
	public static double convertMmhgToKpa(double mmhg) {
		return Math.round((mmhg / 7.5) * 10) / 10d;
	}
	
	/**
	 * Rounds to a whole mmHg; the long from Math.round widens to double. 16.7 kPa gives 125.25, so
	 * 125.
	 */
	public static double convertKpaToMmhg(double kpa) {
		return Math.round(kpa * 7.5);
	}
	public static double convertCelciusToFahrenheit(double celcius) {
		// The 1.8f literal is a float, but the product is done in double; 36.6 °C gives about
		// 97.88, then 978.8, rounded to 979, so 97.9.
		return Math.round(((celcius * 1.8f) + 32) * 10)/10d;
	}
	public static double convertKgToLb(double kg) {
		// Rounds to one decimal: 70 kg gives 154.32…, then 1543.2, rounded to 1543, so 154.3 lb.
		return Math.round(kg * 2.20462262 * 10) / 10d;
	}
	
	public static double convertLbToKg(double lb) {
		// Rounds to a whole kilogram, so 154.3 lb gives 69.99…, which becomes 70.
		return Math.round(lb / 2.20462262);
	}
	
	public static double calculateBmi(Context ctx, float weight) {
		double bmi = 0;
		// HEIGHT is in centimetres, defaults to 170 and is cast to Integer, so the preference must
		// be stored as an integer.
		int height = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "HEIGHT", 170);
		// A height of zero or less returns 0 instead of dividing by zero. For 70 kg at 170 cm: 70
		// / 1.7² = 24.22, then 242.2, rounded to 242, so 24.2.
		if (height > 0)
			bmi = Math.round(weight / (Math.pow((height / 100.0), 2)) * 10) / 10.0;
		return bmi;
	}
	
	public static PCLinkLibraryEnum.BloodGlucoseType getBloodGlucoseType(int slot) {
		// Slot numbers 0 to 3 map to General, AC, PC and QC; any other number returns null.
		PCLinkLibraryEnum.BloodGlucoseType value = null;
		switch (slot) {
			case 0:
				value = PCLinkLibraryEnum.BloodGlucoseType.General;
				break;
			case 1:
				value = PCLinkLibraryEnum.BloodGlucoseType.AC;
				break;
			case 2:
				value = PCLinkLibraryEnum.BloodGlucoseType.PC;
				break;
			case 3:
				value = PCLinkLibraryEnum.BloodGlucoseType.QC;
				break;
		}
		return value;
	}
	
	public static TDLinkEnum.GlucoseUnit getGlucoseUnitSetting(Context ctx) {
		// String.valueOf accepts a preference stored as any type. Only "0", which is also the
		// default, means mg/dL, and every other value means mmol/L.
		String unitType = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(ctx, "GLUCOSE_UNIT", "0"));
		return unitType.equals("0")? TDLinkEnum.GlucoseUnit.mgdL : TDLinkEnum.GlucoseUnit.mmolL;
	}
	
	public static String getGlucoseValue(double value, TDLinkEnum.GlucoseUnit unit, Resources res) {
		String str = "";
		switch (unit) {
		case mgdL:
			// Values are kept in mg/dL, so only the mmol/L branch converts. A unit matching
			// neither case returns "".
			str= MathUtils.convertValueToString(value, "###");
			break;
		case mmolL:
			str = MathUtils.convertValueToString(convertMgdlToMmol(value), "#0.0");
			break;
		}
		return str;
	}
	
	public static TDLinkEnum.PressureUnit getPressureUnitSetting(Context ctx) {
		// Only "0", the default, selects mmHg; any other stored value selects kPa.
		String unitType = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(ctx, "PRESSURE_UNIT", "0"));
		return unitType.equals("0") ? TDLinkEnum.PressureUnit.mmHg : TDLinkEnum.PressureUnit.Kpa;
	}
	
	public static String getPressureValue(double value, TDLinkEnum.PressureUnit unit, Resources res) {
		String str = "";
		switch (unit) {
		case mmHg:
			str = MathUtils.convertValueToString(value, "###");
			break;
		case Kpa:
			str = MathUtils.convertValueToString(convertMmhgToKpa(value), "#0.0");
			break;
		}
		return str;
	}
	
	public static String getTemperatureValue(double value, TDLinkEnum.TemperatureUnit unit, Resources res) {
		String str = "";
		switch(unit) {
		case Celsius:
			// Values are kept in Celsius; both branches show one decimal.
			str = MathUtils.convertValueToString(value, "#0.0");
			break;
		case Fahrenheit:
			str = MathUtils.convertValueToString(convertCelciusToFahrenheit(value), "#0.0");
			break;
		}
		return str;
	}
	
	public static TDLinkEnum.WeightUnit getWeightUnitSetting(Context ctx) {
		// Only "0", the default, selects kg; any other stored value selects lb.
		String unitType = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(ctx,
				"WEIGHT_UNIT", "0"));
		return unitType.equals("0") ? TDLinkEnum.WeightUnit.kg : TDLinkEnum.WeightUnit.lb;
	}
	
	public static String getWeightValue(double value, TDLinkEnum.WeightUnit unit, Resources res) {
		String str = "";
		switch (unit) {
			case kg:
				// The kg pattern "##0.0" and the lb pattern "#0.0" differ only in optional digits,
				// so both show one decimal.
				str = MathUtils.convertValueToString(value, "##0.0");
				break;
			case lb:
				str = MathUtils.convertValueToString(convertKgToLb(value), "#0.0");
				break;
		}
		return str;
	}
	
	/**
	 * Same as the three-argument overload, but the caller's format applies to both units.
	 */
	public static String getWeightValue(double value, TDLinkEnum.WeightUnit unit, Resources res, String format) {
		String str = "";
		switch (unit) {
			case kg:
				str = MathUtils.convertValueToString(value, format);
				break;
			case lb:
				str = MathUtils.convertValueToString(convertKgToLb(value), format);
				break;
		}
		return str;
	}
	
	public static String getBmiValue(Context ctx, float value) {
		// BMI uses the stored height, so the display changes when HEIGHT changes even if the
		// weight does not.
		return MathUtils.convertValueToString(calculateBmi(ctx, value), "#0.0");
	}
	
	public static TDLinkEnum.EatTime getEatTime(float eatTime) {
		// The starting value is always overwritten. Exactly 0.5 gives HalfHour, exactly 1.0 gives
		// OneHour, and any other number, 2.0 included, gives TwoHours.
		TDLinkEnum.EatTime value = TDLinkEnum.EatTime.OneHour;
		if (eatTime == 0.5)
			value = TDLinkEnum.EatTime.HalfHour;
		else if (eatTime == 1.0f)
			value = TDLinkEnum.EatTime.OneHour;
		else
			value = TDLinkEnum.EatTime.TwoHours;
		return value;
	}
	
	/**
	 * 依量測時間取得血糖時段
	 * @return {GlucoseTimeSlot, MeasureSlot}，QC 為 {-1, -1}
	 */
	public static int[] calGlucoseTimeRange(PCLinkLibraryEnum.BloodGlucoseType slot, long time, Map<String, String> setUpTimeList, TDLinkEnum.EatTime eatTime) {
		// Returns {GlucoseTimeSlot value, MeasureSlot value}. QC skips all schedule work.
		int[] slotFlag = null;
		if (slot == PCLinkLibraryEnum.BloodGlucoseType.QC) {
			slotFlag = new int[]{-1, -1};
			return slotFlag;
		}
		long calTime = 0;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// Only hour and minute are kept and passed through the same DateUtils call as the schedule
		// times, so seconds and the date do not affect the result.
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		calTime = DateUtils.calculateTimeInMillis(h, m);
		// All five keys must be present as "H:mm" text. A missing key makes the split in
		// getSetUpTime fail.
		long getupTime = getSetUpTime(setUpTimeList.get("GET_UP_TIME"));
		long breakfastTime = getSetUpTime(setUpTimeList.get("BREAKFAST_TIME"));
		long launchTime = getSetUpTime(setUpTimeList.get("LUNCH_TIME"));
		long dinnerTime = getSetUpTime(setUpTimeList.get("DINNER_TIME"));
		long sleepTime = getSetUpTime(setUpTimeList.get("SLEEP_TIME"));
		
		//1.activity:早晨
		if (isMorning(calTime, getupTime, sleepTime)) {
			slotFlag = new int[2];
			switch(slot) {
				case General:
					slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AM.getValue();//早晨
					slotFlag[1] = TDLinkEnum.MeasureSlot.Midnight.getValue();
					break;
				case AC:
					slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
					slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue();
					break;
				case PC:
					slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
					slotFlag[1] = TDLinkEnum.MeasureSlot.AfterBreakfast.getValue();
					break;
			}
		}
		
		//2.早餐前
		if (slotFlag == null) {
			// Example with get-up 06:00, breakfast 07:00, lunch 12:00 and an eat time worth one
			// hour: a General reading at 07:30 matches here (06:00 < 07:30 ≤ 08:00) and gives {AC,
			// BeforeBreakfast}.
			if (isBeforeBreakfast(calTime, getupTime, breakfastTime, eatTime)) {
				slotFlag = new int[2];
				switch(slot) {
					case General:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue();
						break;
					case AC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue();
						break;
					case PC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.AfterBreakfast.getValue();
						break;
				}
			}
		}
		
		//3.早餐後
		if (slotFlag == null) {
			// Continuing the example, a reading at 09:00 fails the earlier tests and matches here
			// (08:00 < 09:00 ≤ 11:00), giving {PC, AfterBreakfast}.
			if (isAfterBreakfast(calTime, breakfastTime, launchTime, eatTime)) {
				slotFlag = new int[2];
				switch(slot) {
					case General:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.AfterBreakfast.getValue();
						break;
					case AC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue();
						break;
					case PC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.AfterBreakfast.getValue();
						break;
				}
			}
		}
		//4.午餐前
		if (slotFlag == null) {
			if (isBeforeLunch(calTime, launchTime, eatTime)) {
				slotFlag = new int[2];
				switch(slot) {
					case General:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeLaunch.getValue();
						break;
					case AC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeLaunch.getValue();
						break;
					case PC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.AfterLaunch.getValue();
						break;
				}
			}
		}
		
		//5.午餐後
		if (slotFlag == null) {
			if (isAfterLunch(calTime, launchTime, dinnerTime, eatTime)) {
				slotFlag = new int[2];
				switch(slot) {
					case General:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.AfterLaunch.getValue();
						break;
					case AC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeLaunch.getValue();
						break;
					case PC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.AfterLaunch.getValue();
						break;
				}
			}
		}
		//6.晚餐前
		if (slotFlag == null) {
			if (isBeforeDinner(calTime, dinnerTime, eatTime)) {
				slotFlag = new int[2];
				switch(slot) {
					case General:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeDinner.getValue();
						break;
					case AC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeDinner.getValue();
						break;
					case PC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.AfterDinner.getValue();
						break;
				}
			}
		}
		//晚餐後
		if (slotFlag == null) {
			if (isAfterDinner(calTime, dinnerTime, sleepTime, eatTime)) {
				slotFlag = new int[2];
				switch(slot) {
					case General:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.AfterDinner.getValue();
						break;
					case AC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeDinner.getValue();
						break;
					case PC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.AfterDinner.getValue();
						break;
				}
			}
		}
		//睡前
		if (slotFlag == null) {
			if (isBeforeSleep(calTime, sleepTime)) {
				slotFlag = new int[2];
				switch(slot) {
					case General:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PM.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BedTime.getValue();
						break;
					case AC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeDinner.getValue();
						break;
					case PC:
						slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
						slotFlag[1] = TDLinkEnum.MeasureSlot.AfterDinner.getValue();
						break;
				}
			}
		}
		// This fallback catches times no window covers, such as the minute right after sleep time
		// or schedules whose times are out of order. It uses the same codes as the morning case.
		if(slotFlag == null) {
			slotFlag = new int[2];
			switch(slot) {
				case General:
					slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AM.getValue();
					slotFlag[1] = TDLinkEnum.MeasureSlot.Midnight.getValue();
					
					break;
				case AC:
					slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.AC.getValue();
					slotFlag[1] = TDLinkEnum.MeasureSlot.BeforeBreakfast.getValue();
					
					break;
				case PC:
					slotFlag[0] = TDLinkEnum.GlucoseTimeSlot.PC.getValue();
					slotFlag[1] = TDLinkEnum.MeasureSlot.AfterBreakfast.getValue();
					
					break;
			}
		}
		return slotFlag;
	}
	
	private static long getSetUpTime(String time) {
		// The schedule text is split on ':', and both parts must be integers or parseInt throws.
		String timeSet[] = time.split(":");
		return DateUtils.calculateTimeInMillis(Integer.parseInt(timeSet[0]), Integer.parseInt(timeSet[1]));
	}
	
	/**
	 * 取得量測日期 + setupTime 毫秒值
	 */
	public static long getSetUpTime2(long time, String setupTime) {
		long millis = 0;
		// Puts the given hour and minute on the measurement's own date and zeroes the seconds.
		// Milliseconds carry over from time, so 07:30:12.250 with "06:00" gives 06:00:00.250 on
		// that day.
		String timeSet[] = setupTime.split(":");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSet[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(timeSet[1]));
		cal.set(Calendar.SECOND, 0);
		millis = cal.getTimeInMillis();
		return millis;
	}
	
	/**
	 * (2)用餐後
	 */
	private static boolean isAfterBreakfast(long time, long breakfastTime, long lunchTime, TDLinkEnum.EatTime eatTime) {
		boolean isAfterBreakfast = false;
		// After-breakfast runs from breakfast plus the eat-time hours (exclusive) up to one hour
		// before lunch (inclusive), so it meets the before-lunch window without a gap.
		if (time > (long) (breakfastTime + eatTime.getValue() * 60 * 60 * 1000) && time <= lunchTime - 1 * 60 * 60 * 1000)
			isAfterBreakfast = true;
		return isAfterBreakfast;
	}
	
	/**
	 * (5)晚餐後
	 */
	private static boolean isAfterDinner(long time, long dinnerTime, long sleepTime, TDLinkEnum.EatTime eatTime) {
		boolean isAfterDinner = false;
		// After-dinner runs from dinner plus eat time up to one hour before sleep, where the
		// before-sleep window begins.
		if (time > (long) (dinnerTime + eatTime.getValue() * 60 * 60 * 1000) && time <= sleepTime - 1 * 60 * 60 * 1000)
			isAfterDinner = true;
		return isAfterDinner;
	}
	
	/**
	 * (3)午餐後
	 */
	private static boolean isAfterLunch(long time, long lunchTime, long dinnerTime, TDLinkEnum.EatTime eatTime) {
		boolean isAfterLunch = false;
		// After-lunch runs from lunch plus eat time up to one hour before dinner, where
		// before-dinner begins.
		if (time > (long) (lunchTime + eatTime.getValue() * 60 * 60 * 1000) && time <= dinnerTime - 1 * 60 * 60 * 1000)
			isAfterLunch = true;
		return isAfterLunch;
	}
	
	/**
	 * 早餐前
	 */
	private static boolean isBeforeBreakfast(long time, long getupTime, long breakfastTime, TDLinkEnum.EatTime eatTime) {
		boolean isBeforeBreakfast = false;
		// Before-breakfast also covers the eat-time wait after breakfast, so after-breakfast only
		// starts once that wait has passed.
		if (time > getupTime && time <= (long) (breakfastTime + eatTime.getValue() * 60 * 60 * 1000))
			isBeforeBreakfast = true;
		return isBeforeBreakfast;
	}
	
	/**
	 * （4）Before Dinner 晚餐前
	 */
	private static boolean isBeforeDinner(long time, long dinnerTime, TDLinkEnum.EatTime eatTime) {
		boolean isBeforeDinner = false;
		// Before-dinner runs from one hour before dinner through dinner plus the eat-time hours.
		if (time > dinnerTime - 1 * 60 * 60 * 1000 && time <= (long) (dinnerTime + eatTime.getValue() * 60 * 60 * 1000))
			isBeforeDinner = true;
		return isBeforeDinner;
	}
	
	/**
	 * (2)午餐前
	 */
	private static boolean isBeforeLunch(long time, long lunchTime, TDLinkEnum.EatTime eatTime) {
		boolean isBeforeLunch = false;
		// Before-lunch runs from one hour before lunch through lunch plus the eat-time hours.
		if (time > lunchTime - 1 * 60 * 60 * 1000 && time <= (long) (lunchTime + eatTime.getValue() * 60 * 60 * 1000))
			isBeforeLunch = true;
		return isBeforeLunch;
	}
	
	/**
	 * 早晨（設定的早晨開始與結束時間之間）
	 *
	 * @param time   量測time
	 * @return boolean
	 */
	public static boolean isInMorning(Context ctx, long time) {
		String startS = SharePreferencesUtils.getValueFromSharedPreferences(ctx,
				"MORNING_TIME_START", "06:00").toString();
		String endS = SharePreferencesUtils.getValueFromSharedPreferences(ctx,
				"MORNING_TIME_END", "08:00").toString();
		// Unlike the schedule checks, this compares full epoch millis on the measurement's own
		// date. With the default bounds a 07:00 reading is true and an 08:01 reading is false.
		long start = getSetUpTime2(time, startS);
		long end = getSetUpTime2(time, endS);
		return time > start && time <= end;
	}
	
	/**
	 * 睡前
	 */
	private static boolean isBeforeSleep(long time, long sleepTime) {
		boolean value = false;
		// Covers the last hour up to and including sleep time.
		if (time > sleepTime - 1 * 60 * 60 * 1000 && time <= sleepTime)
			value = true;
		return value;
		
	}
	
	/**
	 * 早晨
	 * @param time  量測毫秒值
	 * @param getUpTime 起床時間毫秒值
	 * @param sleepTime 睡覺時間毫秒值
	 */
	private static boolean isMorning(long time, long getUpTime, long sleepTime) {
		boolean value = false;
		// Morning is at or before get-up, or at least one minute past sleep time. A time value of
		// 0 fails the first test.
		if ((time > 0 && time <= getUpTime) || (time >= (sleepTime + 1 * 60 * 1000)))
			value = true;
		return value;
	}
}

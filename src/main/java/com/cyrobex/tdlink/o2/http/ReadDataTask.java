/*
 * Runs the start-up exchange with a Bluetooth meter behind a non-cancelable spinner.
 * doInBackground sets the meter clock from the phone, then asks for two serial number halves, the
 * project code, the firmware version and the record count. It saves the results to
 * SharedPreferences and to TDLinkConst static fields, and each request goes through getReceive.
 * onPostExecute closes the dialog and sends the configuration command whatever the result.
 */
package com.cyrobex.tdlink.o2.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyrobex.tdlink.o2.MonitorMeterConnectionService;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.util.BLEValueUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.vo.MeterCommandVO;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

import java.util.Calendar;

public class ReadDataTask extends AsyncTask<String, Integer, Boolean> {
	public static final String TAG = "ReadDataTask";
	public ProgressDialog mDialog;
	private Context ctx;

	private AndroidBluetoothConnection mMeterConnection;
	String projectNo;

	public ReadDataTask(Context ctx){

		this.ctx = ctx;
		// The connection is read from the service's static field once, here, so the service must
		// have set it before the task is built.
		mMeterConnection = MonitorMeterConnectionService.serviceMeterConnection;
	}

	/**
	 * 在背景程式執行之前
	 *
	 */
	protected void onPreExecute() {
		super.onPreExecute();

		mDialog = new ProgressDialog(ctx);
    	mDialog.setMessage(ctx.getResources().getString(R.string.loading));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setCancelable(false);
    	mDialog.show();
	}

	/**
	 * 背景程式開始執行
	 *
	 */
	protected Boolean doInBackground(String... strUrl) {

		try {
			int[] cmdSetDateTime;
			int getDateResult;
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minutes = c.get(Calendar.MINUTE);

			//發送設定時間指令
			cmdSetDateTime = MeterCommandVO.cmdSetDateTime;
			// The day goes in the low five bits and the month above them: March 15 gives 15 + 3*32
			// = 111.
			cmdSetDateTime[2] = day + month * 32;
			// Byte 3 holds the two-digit year shifted left by one, with the low bit set for months
			// above 7: March 2024 gives 24*2 = 48.
			if(month > 7){
				year -=2000;
				cmdSetDateTime[3] = 1 + year*2;

			}else{
				year -=2000;
				cmdSetDateTime[3] = 0 + year*2;
			}

			cmdSetDateTime[4] = minutes;
			cmdSetDateTime[5] = hour;
			getDateResult = cmdSetDateTime[1];
			if(getReceive(cmdSetDateTime ,getDateResult) != null){
				Log.e(TAG,"setDataTime ok");
			}
			//發送取得機器編碼指令
			int[] returnCmd;
			String SerialNumberStr = "";
			int getSerialNumberResult = MeterCommandVO.cmdRequestSerialNumber1[1];
			returnCmd = getReceive(MeterCommandVO.cmdRequestSerialNumber1,getSerialNumberResult);
			if(returnCmd != null){
				// Reply bytes 5 down to 2 are printed as hex, so 0x12, 0x34, 0x56, 0x78 at indices
				// 2 to 5 give 78563412. The two halves together make 16 hex digits.
				SerialNumberStr = String.format("%02x%02x%02x%02x", returnCmd[5], returnCmd[4], returnCmd[3], returnCmd[2]);

			}

			getSerialNumberResult = MeterCommandVO.cmdRequestSerialNumber2[1];
			returnCmd = getReceive(MeterCommandVO.cmdRequestSerialNumber2,getSerialNumberResult);
			if(returnCmd != null){
				SerialNumberStr += String.format("%02x%02x%02x%02x", returnCmd[5], returnCmd[4], returnCmd[3], returnCmd[2]);
				// The serial is saved only when the second half arrives; if the first request
				// failed, it holds just eight digits.
				SharePreferencesUtils.setValueToSharedPreferences(ctx, "Serial_Number", SerialNumberStr);
				Log.e(TAG,"SerialNumberStr-->"+SerialNumberStr);
			}


			int getProjectCodeResult = MeterCommandVO.cmdRequestProjectCode[1];
			returnCmd = getReceive(MeterCommandVO.cmdRequestProjectCode, getProjectCodeResult);
			if(returnCmd != null){
				//Project Code
				projectNo = String.format("%02x%02x", returnCmd[3],  returnCmd[2]);
				TDLinkConst.projectNo = projectNo;
				String subModel = String.format("%c",  returnCmd[4]);
				//User number
				int UserNum = returnCmd[5];
				Log.e(TAG,"projectNo-->"+projectNo+", subModel-->"+subModel+", userNumber-->"+UserNum);
				if(projectNo.equalsIgnoreCase("3261") || projectNo.equalsIgnoreCase("3280") ){
				}
				else if(projectNo.equalsIgnoreCase("3128")){
				}
			}
			int getVersionResult = MeterCommandVO.cmdgetRequestFirmwareVersionCMD[1];
			returnCmd = getReceive(MeterCommandVO.cmdgetRequestFirmwareVersionCMD, getVersionResult);
			if(returnCmd != null){
				Log.e(TAG,"returnCmd-->"+returnCmd);
				TDLinkConst.firmwareVersion = (returnCmd[5] & 0xFF);
				Log.e(TAG,"firmwareVersion-->"+TDLinkConst.firmwareVersion);
			}
			int recordNum = 0;
			int getRecoderNumResult = MeterCommandVO.cmdRequestRecordNumber[1];
			returnCmd = getReceive(MeterCommandVO.cmdRequestRecordNumber, getRecoderNumResult);
			if(returnCmd != null){
				// Builds a little-endian count from bytes 2 and 3: 0x2C and 0x01 give 300. If the
				// request fails, 0 is stored.
				recordNum = returnCmd[3] << 8 | returnCmd[2];
			}
			Log.e(TAG,"recordsNumber-->"+recordNum);
			SharePreferencesUtils.setValueToSharedPreferences(ctx, "BLE_RCODER_NUMBER", recordNum);

			return true;

		}catch(Exception e){
			return false;
		}
	}

	protected void onPostExecute(Boolean result){
		/**
		 * 待解析回傳到資料後再關閉
		 */
		mDialog.dismiss();

		BLEValueUtils.sendConfigCmd(mMeterConnection);
	}

	/**
	 * Sends the command with a one-byte checksum appended and returns the reply whose byte 1
	 * equals result. On a mismatch it resends and sleeps one second per pass. It returns null on
	 * the pass where count reaches 10, and on any exception.
	 */
	public int[] getReceive(int[] cmdArray,int result){
		try {
			int[] meterReceive = mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(cmdArray));
			int count = 0;
			while(meterReceive[1] != result){
				meterReceive = mMeterConnection.sendAndReceive(MeterCmdService.appendOneByteCheckSumToCmd(cmdArray));
				Thread.sleep(1000);
				if(count == 10){
					return null;
				}
				count++;
			}

			return meterReceive;
		} catch (Exception e) {
			return null;
		}
	}

}

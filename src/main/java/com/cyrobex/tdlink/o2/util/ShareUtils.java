/*
 * Shares app data by email through a system chooser, either a bitmap saved as a PNG or a list of
 * MedicalRecord entries written as a CSV. The image path runs on the caller's thread:
 * ConverViewToBitmap can render a view tree to a bitmap, createImageFile writes it, and
 * sendBmpToMail wraps the file in a URI and opens the chooser. The CSV path is split: ExportToCSV
 * starts CreateCSVThread, which writes the file in the background and hands it to
 * CreateCSVHandler, whose handleMessage builds and launches the send intent on the handler's
 * thread. Both paths store the last file's path in shared preferences so that the next send
 * deletes it first.
 */
package com.cyrobex.tdlink.o2.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.model.MedicalRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ShareUtils {
	/**
	 * 檢查MAIL是否可以使用, 並設定路徑
	 * @param context
	 * @param mailto
	 * @param image_bmp
	 * @return
	 */
	public static boolean sendBmpToMail(final Context context, String mailto, Bitmap image_bmp) {
		//判斷是否有網路
		if(!InternetUtils.isOnLine(context)){
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.confirm)
					.setMessage(R.string.connet_to_internet).show();
			return false;
		}

		if ( (image_bmp == null) || (context == null) )
			return false;

		// load from file and delete picture
		String idx_name = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(context, "SEND_TREND_CHART_FILE", ""));
		// An empty stored path means no earlier chart was sent, so there is nothing to delete.
		if (idx_name.length() > 0){
			File del_file = new File(idx_name);
			if(del_file.exists()) {
				del_file.delete();
			}
		}

		// A null result means the PNG could not be written, and the method then returns false
		// without opening a chooser.
		File _path = ShareUtils.createImageFile(context, image_bmp, "image1.png");

		if ( _path != null ) {
			ArrayList<Uri> uriArray = new ArrayList<Uri>();
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/png");
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);

			try{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					String authorities = context.getPackageName() +".fileprovider";
					Uri mImageUri = FileProvider.getUriForFile(context, context.getPackageName() +".fileprovider", _path);
					uriArray.add(mImageUri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}else{
					uriArray.add(Uri.fromFile(_path));
				}
			}catch(Exception e){
				// If building the URI fails, the list stays empty and the chooser still opens,
				// only without an attachment.
				e.getMessage();
			}

			intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.email_title));
			intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_title));
			intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.email_content));

			// The recipient is filled in only when one is given; otherwise the user picks it in
			// the mail app.
			if(!TextUtils.isEmpty(mailto)) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailto});
			}
			context.startActivity(Intent.createChooser(intent, "Send email..."));
		} else {
			return false;
		}
		//將路徑儲存
		SharePreferencesUtils.setValueToSharedPreferences(context, "SEND_TREND_CHART_FILE", _path.getAbsolutePath());
		return true;
	}

	public static File createImageFile(Context context, Bitmap image, String image_name ) {

		// The PNG goes to the shared public Pictures directory, which is created if it is absent.
		File imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if(!imagePath.exists()){
			imagePath.mkdirs();
		}
		File _path = new File(imagePath, image_name);//fileName

		//確認檔案存在就刪除
		if (_path.exists()) {
			_path.delete();
		}

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(_path);
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch(Exception e) {
			e.printStackTrace();
			try {
				if (fOut != null) fOut.close();
			} catch (IOException ignored) {
			}
			// Any failure while writing returns null after closing the stream, which callers treat
			// as "no file".
			return null;
		}

		return _path;
	}


	/**
	 * 將View轉換成BitMap,呼叫view.draw產生遞迴渲達到效果
	 * @param view
	 * @return
	 */
	public static Bitmap ConverViewToBitmap(View view) {
		//設定允許
		view.getRootView().setDrawingCacheEnabled(true);

		//取得暫存內容
		Bitmap bmp = Bitmap.createBitmap(view.getRootView().getDrawingCache());

		//關閉模快
		view.getRootView().setDrawingCacheEnabled(false);

		//將bitmap 新增至 view.draw
		Canvas c = new Canvas(bmp);

		// The root view is re-measured at exactly its current width and height, then laid out at
		// the origin, so the draw below matches the on-screen size.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(view.getRootView().getWidth(), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(view.getRootView().getHeight(), View.MeasureSpec.EXACTLY);
		view.getRootView().measure(widthSpec, heightSpec);
		view.getRootView().layout(0, 0, view.getRootView().getMeasuredWidth(), view.getRootView().getMeasuredHeight());
		// Drawing onto a canvas backed by the copied cache bitmap paints the full view tree over
		// that copy.
		view.getRootView().draw(c);

		return bmp;

	}

	/**
	 * 檢查EMAIL格式
	 * @param email
	 * @return
	 */
	public static boolean CheckEmailIsValid(String email){
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\." +
				"[a-zA-Z0-9_+&*-]+)*@" +
				"(?:[a-zA-Z0-9-]+\\.)+[a-z" +
				"A-Z]{2,7}$");
		// A null address is rejected before matching, which would otherwise throw.
		if(email == null){
			return false;
		} else {
			return pattern.matcher(email).matches();
		}
	}

	/**
	 * Returns true once the background thread has started, not once the CSV exists; a write
	 * failure later yields no chooser and no error to the caller.
	 */
	public static boolean ExportToCSV(Context context, FragmentManager manager, List<MedicalRecord> vosData, String mailto) {
		//判斷是否有網路
		if(!InternetUtils.isOnLine(context)){
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.confirm)
					.setMessage(R.string.connet_to_internet).show();
			return false;
		}

		CreateCSVThread mCreateCSVThread;
		CreateCSVHandler mCreateCSVHandler;
		if (context != null) {
			// The handler is built here, so it runs on this thread's Looper, and ExportToCSV must
			// be called from a thread that has one, such as the main thread.
			mCreateCSVHandler = new CreateCSVHandler(context, manager, mailto);
			mCreateCSVThread = new CreateCSVThread(context, manager, mCreateCSVHandler, vosData, mailto);
			mCreateCSVThread.start();
		}else
			return false;

		return true;
	}

	/**
	 * 非同步執行緒產生CSV
	 */
	private static class CreateCSVThread extends Thread {
		private CreateCSVHandler mCreateCSVHandler;
		private FragmentManager mManager;
		private Context mContext;
		private List<MedicalRecord> vosData;
		private String mailto;

		public CreateCSVThread(Context context, FragmentManager manager, CreateCSVHandler handler, List<MedicalRecord> inputdata, String mailto) {
			this.mContext = context;
			this.mManager = manager;
			this.mCreateCSVHandler = handler;
			this.vosData = inputdata;
			this.mailto = mailto;
		}

		@Override
		public void run() {
			// A null file from threadFunc ends the thread without any message, so the handler
			// never opens a chooser.
			File csv_file = threadFunc();
			if (csv_file != null) {
				//將csv檔放至handler,產生完檔後修改message
				mCreateCSVHandler.setCSVFile(csv_file, mailto);
				mCreateCSVHandler.sendEmptyMessage(-1);
			}
		}

		private File threadFunc() {

			//取得有無暫存檔
			String del_name = String.valueOf(SharePreferencesUtils.getValueFromSharedPreferences(mContext, "SEND_CSV_FILE", ""));
			// An empty stored path means no earlier CSV to remove.
			if (del_name.length() > 0){
				File del_file = new File(del_name);
				if(del_file.exists()) {
					del_file.delete();
				}
			}

			// The CSV holds health data, so it stays in the app's private cache; the mail app reads
			// it through the FileProvider's content URI.
			File csv_file = new File(mContext.getCacheDir(), "csv");
			if(!csv_file.exists()){
				csv_file.mkdirs();
			}

			//刪除已存在檔案
			File file = new File(csv_file, "iFora_O2.csv");
			if(file.exists()){
				file.delete();
			}

			BufferedWriter buffSysWrite = null;

			try {
				//取得標題與內容
				List<String> CSVHeader = CreateCSVThread.getCSVHeader(mContext);
				List<String> csvRows = CreateCSVThread.getCSVData(mContext, vosData);

				buffSysWrite = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8")); // UTF8 encoding
				// The leading byte order mark lets spreadsheet apps detect the file as UTF-8.
				buffSysWrite.write("\ufeff"); // BOM

				// The header is joined by commas with none after the last name, giving
				// "Time,SpO2,Heart Rate,Perfusion Index".
				for (int i=0;i<CSVHeader.size();i++) {
					buffSysWrite.write(CSVHeader.get(i) + ((i != CSVHeader.size() - 1) ? "," : ""));
				}
				buffSysWrite.newLine();

				// With no records, the file still holds the BOM and header line.
				if (csvRows.size() > 0) {

					for (String sDataStream : csvRows) {
						buffSysWrite.write(sDataStream);
						buffSysWrite.newLine();
					}
				}
				buffSysWrite.flush();
				buffSysWrite.close();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (buffSysWrite != null) buffSysWrite.close();
				} catch (IOException ignored) {
				}
				return null;
			}

			return file;
		}

		/**
		 * Column order here must match the field order built in getCSVData.
		 */
		private static java.util.List<String> getCSVHeader(Context context){
			List<String> list = new ArrayList<>();
			list.add(String.format("%s", "Time"));
			list.add(String.format("%s", "SpO2"));
			list.add(String.format("%s", "Heart Rate"));
			list.add(String.format("%s", "Perfusion Index"));
			return list;
		}
		private static java.util.List<String> getCSVData(Context context, List<MedicalRecord> vosData){

			List<String> csvRows = new ArrayList<>();
			// A null record list gives an empty row list rather than an exception.
			if (vosData != null) {

				for(MedicalRecord data : vosData) {
					Calendar cal = Calendar.getInstance();
					// The stored time is read as epoch milliseconds and split into fields in the
					// device's default time zone; Calendar.MONTH is zero-based, hence the +1.
					cal.setTime(new Date(data.getMeasureDateTime()));
					int year = cal.get(Calendar.YEAR);
					int month = cal.get(Calendar.MONTH) + 1;
					int day = cal.get(Calendar.DAY_OF_MONTH);
					int hour= cal.get(Calendar.HOUR_OF_DAY);
					int min = cal.get(Calendar.MINUTE);
					int sec = cal.get(Calendar.SECOND);

					// Each field is wrapped in double quotes, and the columns come from getValue1,
					// getValue3 and getValue4 in that order; a getValue4 of 0 is written as "--",
					// so a record with 97, 72 and 0 ends in ,"97","72","--" (as String.valueOf
					// prints those values).
					csvRows.add("\"" + String.format("%4d/%02d/%02d %02d:%02d:%02d", year, month, day, hour, min, sec) + "\"" + "," +
							"\"" +  String.valueOf(data.getValue1()) + "\"" + "," +
							"\"" +  String.valueOf(data.getValue3()) + "\"" + "," +
							"\"" +  ((data.getValue4() == 0) ? "--" : String.valueOf(data.getValue4())) + "\"");
				}
			}
			return csvRows;
		}

	}

	private static class CreateCSVHandler extends Handler {
		private FragmentManager mManager;
		private Context mContext;
		private File mCsvFile;
		private String mailto;

		public CreateCSVHandler(Context context, FragmentManager manager, String mailto) {
			this.mContext = context;
			this.mManager = manager;
			this.mailto = mailto;
		}

		@Override
		public void handleMessage(Message msg) {
			// With no file set, a message does nothing.
			if (mCsvFile != null) {

				ArrayList<Uri> uriArray = new ArrayList<Uri>();
				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				// The list is attached as the stream extra, and the CSV's URI is added to it
				// below.
				intent.setType("application/csv");
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);

				intent.putExtra(Intent.EXTRA_TITLE, mContext.getString(R.string.email_title));
				intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.email_title));
				intent.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.email_content));

				if(!TextUtils.isEmpty(mailto)) {
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {mailto});
				}

				try{
					// From Android N on, the cache file is shared through the FileProvider with a
					// read grant, since another app cannot read this app's cache directly.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
						String authorities = mContext.getPackageName() +".fileprovider";
						Uri mImageUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() +".fileprovider", mCsvFile);
						uriArray.add(mImageUri);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}else{
						uriArray.add(Uri.fromFile(mCsvFile));
					}
				}catch(Exception e){
					Log.e("MYAPP", Log.getStackTraceString(e));
				}

				mContext.startActivity(Intent.createChooser(intent, "Send email..."));

				//將路徑儲存
				SharePreferencesUtils.setValueToSharedPreferences(mContext, "SEND_CSV_FILE", mCsvFile.getAbsolutePath());
			}
		}//end of handleMessage

		/**
		 * Replaces the recipient given to the constructor as well as the file.
		 */
		public void setCSVFile(File input_file, String mailto) {
			this.mCsvFile = input_file;
			this.mailto = mailto; }
	}

    public static String getGKIIndex(double ca_value, double p_value) {
        try {
            // The ratio is floored to one decimal: 5.0 / 1.6 = 3.125 gives 31.25, then 31, then
            // 3.1; negatives round down, so -3.125 gives -3.2. A p_value of 0 throws nothing in
            // double arithmetic and gives Infinity or NaN.
            double Index = Math.floor((ca_value / p_value) * 10.0) / 10.0;
            return MathUtils.convertValueToString(Index, "#0.0");
        } catch(Exception e) {
            // Any exception from the conversion yields an empty string.
            return "";
        }

    }
}

/*
 * Downloads one named file from the server's HEFile folder into FAQFile_<category> under the app's
 * external files directory. doInBackground streams the body to disk and reports success.
 * onPostExecute posts a DownloadFileEvent with the name and category on the default EventBus, but
 * only on success. It uses the fName field saved during the background step.
 */
package com.cyrobex.tdlink.o2.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.model.DownloadFileEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.greenrobot.eventbus.EventBus;

public class DownloadFileTask extends AsyncTask<String, Integer, Boolean> {
	public static final String TAG = "DownloadFileTask";
	public int mCategory;
	public ProgressDialog mDialog;
	private Context ctx;
	private String fName;



	public DownloadFileTask(Context ctx, int category){

		this.ctx = ctx;
		this.mCategory = category;
	}

	/**
	 * 在背景程式執行之前
	 *
	 */
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * 背景程式開始執行
	 *
	 */
	protected Boolean doInBackground(String... strUrl) {

		try {
			// Only the first argument is used, and it serves as both the URL path segment and the
			// local file name.
			fName = strUrl[0];
			String strUrlPath = ctx.getResources().getString(R.string.api_ip) + "/HEFile/"+ fName;
			URL url = new URL(strUrlPath);
			URLConnection connection = url.openConnection();
			connection.connect();

			connection.getContentLength();

			// download the file
			InputStream input = new BufferedInputStream(url.openStream(), 8192);

			final File path = new File(ctx.getExternalFilesDir(null).getPath() + "/FAQFile_"+mCategory+"/");


			if (!path.exists()) {
				path.mkdirs();
			}



			File outFile = new File(path.getPath() + "/" + fName);
			// Canonical paths stop a name such as ../x.zip from writing outside the category
			// folder; in that case the task returns false.
			if (!outFile.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
				input.close();
				return false;
			}

			OutputStream output = new FileOutputStream(outFile);

			byte data[] = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			return true;

		}catch(Exception e){
			// Any failure, including a null external files directory, ends as false, so no event
			// is posted.
			return false;
		}


	}

	protected void onPostExecute(Boolean result){

		if(result){
			DownloadFileEvent evt = new DownloadFileEvent(fName);
			evt.setCategory(mCategory);

			EventBus.getDefault().post(evt);

		}

	}

}

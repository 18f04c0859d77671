/*
 * Unpacks a downloaded zip inside FAQFile_<category> and copies its text, PDF and PNG files into
 * the settings database. doInBackground extracts the archive in place and reports whether the
 * folder exists. onPostExecute, on the UI thread, reads the matching files into Setting rows and
 * writes them through SettingDao. It then records the content version for the category in
 * SharedPreferences and finally deletes the whole folder, zip included.
 */
package com.cyrobex.tdlink.o2.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.dao.SettingDao;
import com.cyrobex.tdlink.o2.model.Setting;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.util.UnzipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UnzipFileTask extends AsyncTask<String, Integer, Boolean> {
    public static final String TAG = "UnzipFileTask";
    public int mCategory;
    public ProgressDialog mDialog;
    private Context ctx;
    public SettingDao setDao;


    public UnzipFileTask(Context ctx, SettingDao setDao, int category) {

        this.ctx = ctx;
        this.mCategory = category;
        this.setDao = setDao;
    }

    /**
     * 在背景程式執行之前
     */
    protected void onPreExecute() {
        super.onPreExecute();

        Log.e(TAG, "開始解壓縮");

    }

    /**
     * 背景程式開始執行
     */
    protected Boolean doInBackground(String... strFName) {
        try {

            // Only the first argument is read, as the zip's name within the category folder.
            File path = new File(ctx.getExternalFilesDir(null).getPath() + "/FAQFile_" + mCategory + "/" + strFName[0]);

            File outFilepath = new File(ctx.getExternalFilesDir(null).getPath() + "/FAQFile_" + mCategory + "/");

            // A missing zip is not an error while the folder is there: the task returns true and
            // whatever files the folder holds are stored. Without the folder it returns false.
            if (path.exists()) {

                UnzipUtils unzip = new UnzipUtils();
                // Extraction writes into the same folder that holds the zip, so the unpacked files
                // sit beside it.
                unzip.unzip(path.getPath(), outFilepath.getPath());
            }

            return outFilepath.isDirectory();

        } catch (Exception e) {
            return false;
        }


    }

    protected void onPostExecute(Boolean result) {

        Log.e(TAG, "解壓縮 " + mCategory + " " + result);

        // A false result leaves the folder and any extracted files on disk untouched.
        if (result) {
            /**
             * 存到資料庫中
             */
            SharePreferencesUtils.setValueToSharedPreferences(ctx, "app_manual_ver", 7);


            File outFilepath = new File(ctx.getExternalFilesDir(null).getPath() + "/FAQFile_" + mCategory + "/");
            // Files are picked by case-sensitive suffix below, so a file ending .PDF is not
            // stored.
            File[] files = outFilepath.listFiles();
            List<Setting> settings = new ArrayList<Setting>();


            for (File f : files) {

                if (f.getName().endsWith(".txt") || f.getName().endsWith(".pdf") || f.getName().endsWith(".png")) {

                    try {

                        Log.e(TAG, f.getName());
                        // A file that cannot be read is skipped silently, and the rest are still
                        // stored.
                        byte[] datas = FileUtils.readBytesFromFile(ctx.getExternalFilesDir(null).getPath() + "/FAQFile_" + mCategory + "/" + f.getName());
                        Setting set = new Setting();
                        set.setConfName(f.getName());
                        set.setConfValueType(3);
                        set.setConfByteValue(datas);
                        settings.add(set);

                    } catch (Exception e) {
                    }

                }
            }

            // Categories 0 to 3 replace rows via updateSetting and store the server version from
            // TDLinkConst under that category's key. Any other category except 6 stores nothing,
            // but the folder is still deleted.
            switch (mCategory) {

                case 0:
                    setDao.updateSetting(settings);
                    SharePreferencesUtils.setValueToSharedPreferences(ctx, "hrv_note_ver", TDLinkConst.server_HRV_Note_Ver);

                    break;
                case 1:
                    setDao.updateSetting(settings);
                    SharePreferencesUtils.setValueToSharedPreferences(ctx, "hrv_faq_ver", TDLinkConst.server_HRV_FAQ_Ver);

                    break;
                case 2:
                    setDao.updateSetting(settings);
                    SharePreferencesUtils.setValueToSharedPreferences(ctx, "sleep_faq_ver", TDLinkConst.server_Sleep_FAQ_Ver);

                    break;

                case 3:
                    setDao.updateSetting(settings);
                    SharePreferencesUtils.setValueToSharedPreferences(ctx, "app_manual_ver", TDLinkConst.server_App_Manual_Ver);

                    break;
                // Category 6 writes through updateFAQSetting and sets all five version keys to 7.
                case 6: //把所有在更新到第一次安裝的版本
                    int mApp_Ver = SharePreferencesUtils.getSharedPreferencesInt(ctx, "app_manual_ver");
                    setDao.updateFAQSetting(settings);
                    SharePreferencesUtils.setValueToSharedPreferences(ctx, "hrv_note_ver", 7);
                    SharePreferencesUtils.setValueToSharedPreferences(ctx, "hrv_result_ver", 7);
                    SharePreferencesUtils.setValueToSharedPreferences(ctx, "hrv_faq_ver", 7);
                    SharePreferencesUtils.setValueToSharedPreferences(ctx, "sleep_faq_ver", 7);
                    SharePreferencesUtils.setValueToSharedPreferences(ctx, "app_manual_ver", 7);
                    break;

            }

            /**
             * 刪除解壓縮後的檔案
             */
            FileUtils.deleteFolder(outFilepath);

        }
    }
}

/*
 * Builds, names and uploads sleep-session record files, and keeps the list of record files in step
 * with the server. chkAutoUpTime checks stored times to see whether a sleep session has run long
 * enough and the meter has stayed disconnected long enough. If so, it either broadcasts so the
 * foreground can upload, or calls autoUploadSFile, which writes or renames the session file and
 * posts it Base64-encoded. The sync list is rebuilt in server rounds: getServerSyncList leads
 * through ResultAsynTask to onServerSync, which merges server, offline and local names into the
 * static TDLinkConst lists and may call getServerFileList, whose reply reaches onServerFile. These
 * steps lead to updateSyncList, which writes RLfile_local.txt and uploads it; each step reads the
 * lists the previous one left, so the call order matters.
 */
package com.cyrobex.tdlink.o2.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.http.HttpModleForPost;
import com.cyrobex.tdlink.o2.service.MeterConnectionService;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadUtil {

    /**
     * Runs only when a sleep test is flagged as started and auto upload is on. It needs at least 7
     * whole hours since the session start and at least 5 whole minutes since the recorded
     * disconnect.
     */
    public static void chkAutoUpTime(Context ctx) {
        //確認是否開啟自動上傳
        boolean autoup = (boolean) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "AUTO_UPLOAD_SW", true);
        if ((boolean) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "SLEEP_MODE_TEST_START", false)) {
            if (autoup) {
                //此時為睡眠模式
                long SMStime = (long) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "SLEEP_MODE_TEST_START_TIME", 0L);
                // A stored 0 means no start time; autoUploadSFile writes 0 here, so calls after an
                // upload stop at this point.
                if (SMStime == 0L) {
                    FileUtils.BLEConnectLog(ctx, "BLE Service: 睡眠紀錄時間為0");
                    return;
                }
                Date d1 = new Date(SMStime);//開始時間
                Date d2 = new Date(); //結束時間
                long diff = d2.getTime() - d1.getTime();//時間差
                // Integer division drops the remainder, so 6 h 59 min elapsed gives 6 and no
                // upload happens yet.
                int hour = (int) (diff / (60 * 60 * 1000));
                long minute = diff / (60 * 1000);
                if (hour >= 7) {
                    FileUtils.BLEConnectLog(ctx, "BLE Service: 睡眠紀錄已開啟7小時以上");
                    //取出斷線時間
                    long disCSMtime = (long) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "SLEEP_START_DISCONNECT_TIME", 0L);
                    if (disCSMtime == 0L) {
                        FileUtils.BLEConnectLog(ctx, "BLE Service: 斷線紀錄時間為0");
                        return;
                    }
                    Date d3 = new Date(disCSMtime);//斷線時間
                    Date d4 = new Date(); //結束時間
                    long diff2 = d4.getTime() - d3.getTime();//時間差
                    // Whole minutes since the disconnect, e.g. 299 seconds gives 4, which is still
                    // below the 5-minute limit.
                    int minute2 = (int) (diff2 / (60 * 1000));
                    if (minute2 >= 5) {
                        // If the app has not gone to the background, the upload is left to whoever
                        // receives the broadcast; otherwise it runs here directly.
                        if (!(boolean) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "ISBecameBackground", false))
                            // 沒縮到Background，發送廣播執行自動上傳
                        {
                            FileUtils.BLEConnectLog(ctx, "BLE Service:斷線時間超過5分鐘，前景自動上傳");
                            Intent intent = new Intent();
                            intent.setAction("cyrobex.autoupload");
                            ctx.sendBroadcast(intent);
                        } else {
                            //背景中直接執行自動上傳
                            FileUtils.BLEConnectLog(ctx, "BLE Service:斷線時間超過5分鐘，背景自動上傳");
                            autoUploadSFile(ctx);
                        }
                    } else {
                        FileUtils.BLEConnectLog(ctx, "BLE Service:斷線時間未超過5分鐘");
                    }

                }
            }

        }

    }

    /**
     * Ends the sleep session, puts its data in a file named after the start minute, then posts
     * that file with the user's details. IO errors while writing are logged and the upload step
     * still runs.
     */
    public static void autoUploadSFile(Context ctx) {
        //執行自動上傳SFile
        SharePreferencesUtils.setValueToSharedPreferences(ctx, "SLEEP_MODE_TEST_START_TIME", 0L);//睡眠紀錄時間為0
        SharePreferencesUtils.setValueToSharedPreferences(ctx, "MEASURE_TEST_START", false);
        SharePreferencesUtils.setValueToSharedPreferences(ctx, "SLEEP_MODE_TEST_START", false);
        SharePreferencesUtils.setValueToSharedPreferences(ctx, "SLEEP_MODE_Notify_SET", false);
        MeterConnectionService.isSavePPG = false;
        MeterConnectionService.waveReset();
        String sfileName = "";  //上傳檔名

        try {
            //睡眠紀錄開始時間
            long StartRecordTime = (long) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "START_Record_TIME", 0L);
            Date StartRecordUTime = new Date(StartRecordTime);//轉標準時間

            String path = "";//檔案路徑

            path = ctx.getExternalFilesDir(null).getPath() + "/Spo2File/";
            File destDir = new File(path);

            FileWriter fw = null;
            BufferedWriter bw = null;

            Calendar c2 = Calendar.getInstance();
            c2.setTime(StartRecordUTime);
            int year, month, day, hour, minute;
            year = c2.get(Calendar.YEAR);
            month = c2.get(Calendar.MONTH) + 1;
            day = c2.get(Calendar.DAY_OF_MONTH);
            hour = c2.get(Calendar.HOUR_OF_DAY);
            minute = c2.get(Calendar.MINUTE);

            //檔名格式 SyyyyMMddHHmm.txt
            sfileName = String.format("S%4d%02d%02d%02d%02d.txt", year, month, day, hour, minute);
            // The name may move to a later minute if it is already on the offline list, the temp
            // upload list or the phone.
            sfileName = chkUpFileName(ctx,sfileName);
            if (TDLinkConst.recordFileArray == null) {
                TDLinkConst.recordFileArray = new ArrayList<>();
            }
            // Adding the final name here lets the next sync list include this file.
            TDLinkConst.recordFileArray.add(sfileName);  //把檔名加入進去
            SharePreferencesUtils.setValueToSharedPreferences(ctx,"START_Record_TIME",0L);//測量開始時間為0

            File file = new File(ctx.getExternalFilesDir(null).getPath() + "/Spo2File/spo2_backup.txt");
            // A backup file wins: it is renamed to the new name, and sleepModeTestAry is not
            // written in that case.
            if (file.exists()) { //備份檔重新命名為上傳檔名
                FileUtils.rename_Backupfile(ctx, sfileName, "spo2_backup.txt");
            }
            else {//沒有此檔案就寫新的進去
                if (MeterConnectionService.sleepModeTestAry != null) {
                    fw = new FileWriter(destDir.getPath() + "/" + sfileName);
                    bw = new BufferedWriter(fw);
                    for(int i = 0; i < MeterConnectionService.sleepModeTestAry.size(); i++){
                        //id,ac,tilt,spo2,hr,pi,isr,r1,r2,conf,weight,time
                        SpO2DebugVO spo2 = MeterConnectionService.sleepModeTestAry.get(i);

                        // The time column is the sample's local clock time packed as HHmmss, e.g.
                        // 14:15:15 becomes 141515.
                        Date SpO2Date = new Date(spo2.getTime());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(SpO2Date);
                        //time 格式 HHmmss, 例 141515
                        int time = calendar.get(Calendar.HOUR_OF_DAY) * 10000 + calendar.get(Calendar.MINUTE) * 100
                                + calendar.get(Calendar.SECOND);

                        int conf = spo2.getConfidence();
                        int weigh = spo2.getWeighthr();
                        int ac, tilt;
                        // Rows whose isrr value is 1 write 0 for both ac and tilt instead of the
                        // gain values.
                        if (spo2.getIsrr() == 1) {
                            ac = tilt = 0;
                        } else {
                            ac = spo2.getAcgain();
                            tilt = spo2.getGain_adjust_mode();
                        }
                        //WRITE THE LINE
                        bw.write(String.format("%d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d, %d", i, ac, tilt, spo2.getSpo2(), spo2.getHr(), spo2.getPi(), spo2.getIsrr(), spo2.getRr1(), spo2.getRr2(), conf, weigh, time));
                        bw.write("\r\n");
                    }
                }
            }

            // The writers are only opened on the branch that writes sleepModeTestAry, so after a
            // rename they are still null.
            if (bw != null) {
                bw.close();
            }
            if (fw != null) {
                fw.close();
            }

        } catch (IOException e) {
            Log.e("MYAPP", Log.getStackTraceString(e));
            FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料自動上傳，IOException");
        }

        //上傳
        try {
            // The folder is created here if missing, before the file is read back by name.
            File destDir2 = new File(ctx.getExternalFilesDir(null).getPath() + "/Spo2File/");
            if (!destDir2.exists()) {
                destDir2.mkdir();
            }

            // Reads whichever file the previous block produced, under the possibly adjusted name.
            byte[] spo2Byte = FileUtils.readBytesFromFile(destDir2.getPath() + "/" + sfileName);  //byte to spo2B File
            int memType = (int) SharePreferencesUtils.getValueFromSharedPreferences(ctx, "MEMBER_TYPE", 0);
            String uID = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();

            String SN = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "Serial_Number", "").toString();

            List<NameValuePair> valuePair = new ArrayList<>(9);
            valuePair.add(new BasicNameValuePair("user_id", uID));
            // Member type 1 uploads with file_usetag 1; every other type uses 3.
            if (memType == 1)
                valuePair.add(new BasicNameValuePair("file_usetag", "1"));
            else
                valuePair.add(new BasicNameValuePair("file_usetag", "3"));

            // The serial number is sent only when one is stored.
            if(!SN.equalsIgnoreCase("")){
                valuePair.add(new BasicNameValuePair("SN",SN));
            }

            Date today = new Date();
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            //增加 GMT+0
            format2.setTimeZone(TimeZone.getTimeZone("GMT"));
            valuePair.add(new BasicNameValuePair("user_phone_time", format2.format(today)));
            valuePair.add(new BasicNameValuePair("file_name", sfileName));
            String file_userName = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "user_name", "").toString();
            // With no stored user_name, account_name is sent under the user_name key instead.
            if (file_userName.equalsIgnoreCase("")) {
                String file_accountName = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "account_name", "").toString();
                valuePair.add(new BasicNameValuePair("user_name", file_accountName));
            } else {
                valuePair.add(new BasicNameValuePair("user_name", file_userName));
            }
            String language = ctx.getResources().getString(R.string.language_type);
            // Lang is only added for the tw resource language; other languages send no Lang field.
            if (language.equalsIgnoreCase("tw"))
                valuePair.add(new BasicNameValuePair("Lang", "tw"));
            // When no bytes could be read, the request goes out without a file field.
            if (spo2Byte != null) {
                String spo2B = Base64.encodeToString(spo2Byte, Base64.DEFAULT);  //轉資料格式
                valuePair.add(new BasicNameValuePair("file", spo2B));
            }

            //執行上傳功能
            new HttpAsyncTask(valuePair, sfileName, ctx, "AutoUploadFileAES").execute("UploadFileAES");

            File uploadF = new File(ctx.getExternalFilesDir(null).getPath() + "/Spo2File/" + sfileName);
            long fileLength = uploadF.length();
            // Integer division by 1024, e.g. a 3000-byte file gives 2.
            int fs = Integer.parseInt(String.valueOf(fileLength / 1024));

            if (InternetUtils.isOnLine(ctx)) {
                FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料自動上傳，有網路");
            } else {
                FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料自動上傳，無網路");
            }
            FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料自動上傳，FileName=" + sfileName + ",FileSize=" + fs + "MB");

            // The sample list is cleared only if every step above in this block succeeded.
            MeterConnectionService.sleepModeTestAry = new ArrayList<>();

        } catch (Exception e) {
            FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料自動上傳，UpdataException");
            Log.e("MYAPP", Log.getStackTraceString(e));
        }


    }

    /**
     * Renames the PPG file for this session to the W-prefixed wave file and uploads it with
     * file_usetag 2. The sleep result is shown whether or not an upload was sent.
     */
    public static void uploadWSFile(Context ctx, String sfileName, String localtesttime) {
        String uid = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();

        //變更ppg file 為Wave File
        FileUtils.rename_PPGfile(ctx, sfileName);

        File destDir2 = new File(ctx.getExternalFilesDir(null).getPath() + "/Spo2File/");
        byte[] fileByte = null;
        fileByte = FileUtils.readBytesFromFile(destDir2.getPath() + "/W" + sfileName);

        // Without a stored user id nothing is sent, but the sleep result is still shown below.
        if (!uid.equalsIgnoreCase("")) {
            List<NameValuePair> valuePair2 = new ArrayList<>(2);
            valuePair2.add(new BasicNameValuePair("user_id", uid));
            //file_usetag 2 = Wave
            valuePair2.add(new BasicNameValuePair("file_usetag", "2"));
            valuePair2.add(new BasicNameValuePair("file_name", "W" + sfileName));
            if (fileByte != null) {
                String encodedFile = Base64.encodeToString(fileByte, Base64.DEFAULT);
                valuePair2.add(new BasicNameValuePair("file", encodedFile));
            }
            new HttpAsyncTask(valuePair2, "W" + sfileName, ctx, "UploadFile2").execute("UploadFileAES"); //執行上傳功能
        }

        FileUtils.showSleepResult(ctx, sfileName, localtesttime);
    }

    /**
     * Asks the server for the Lfile_local.txt list; SFile is the new record to merge and diffmin
     * the number of earlier minutes to add names for.
     */
    public static void getServerSyncList(Context ctx, String SFile,int diffmin){
        //取得server端的同步清單

        String uid = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();
        String mailAccount = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "MailAccount", "").toString();

        List<NameValuePair> valuePair = new ArrayList<>(4);

        valuePair.add(new BasicNameValuePair("user_id", uid));
        valuePair.add(new BasicNameValuePair("email", mailAccount));
        valuePair.add(new BasicNameValuePair("filename", "Lfile_local.txt"));
        valuePair.add(new BasicNameValuePair("mode", "2"));

        // A non-null SFile makes the task route the reply to onServerSync instead of onServerFile.
        new ResultAsynTask(valuePair, ctx, "AnalysisResultAES",SFile,diffmin).execute("AnalysisResultAES");
        FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料 getServerSyncList");
    }

    /*enter the sync list (for compare file)
     * result= fileArray*/
    public static void onServerSync(Context ctx, String result,String nFile,int minute){
        // Merges the server's list, or the offline list when the server list is empty, with the
        // record files on the phone and the new file nFile. It then starts either a server file
        // fetch or a list upload. Exceptions, such as a name too short to parse, are only logged.
        try{
            List<String> recordFileArrayTmp = new ArrayList<>();
            List<String> recordFileArrayTmp2 = new ArrayList<>();
            List<String> fileArrayTmp = new ArrayList<>();
            List<String> uploadFileArrayTmp = new ArrayList<>();

            // Each entry is a record line whose first comma-separated field is a file name.
            JSONArray fileArray = new JSONArray(result);
            int fileCount = fileArray.length();

            for (int i1 = 0; i1 < fileArray.length(); i1++) {
                fileArrayTmp.add(fileArray.getString(i1));
                uploadFileArrayTmp.add(fileArray.getString(i1));
            }

            //server端沒有資料時改用離線清單
            if(fileCount< 1){
                // Both lists start from the offline list, so they hold the same entries in the
                // same order; the blank removal below depends on that.
                fileArrayTmp = FileUtils.getOfflineSync(ctx);
                uploadFileArrayTmp = FileUtils.getOfflineSync(ctx);
            }


            TDLinkConst.recordFileArray = new ArrayList<>();
            TDLinkConst.recordFileArray = fileArrayTmp;
            TDLinkConst.uploadFileArray = new ArrayList<>();
            TDLinkConst.uploadFileArray = uploadFileArrayTmp;
            int recSize = TDLinkConst.recordFileArray.size();
            String splRec[], fileName;

            if(TDLinkConst.recordFileArray.size()>0) {
                for (int i = 0; i < recSize; i++) {
                    String recStr = TDLinkConst.recordFileArray.get(i);
                    //移除空白的紀錄
                    if (recStr.equalsIgnoreCase(""))
                    {
                        // The same index is removed from both lists, and the counters step back so
                        // the shifted entry is checked. For example, a blank at index 2 of 5
                        // leaves index 2 checked again with size 4.
                        TDLinkConst.recordFileArray.remove(i);
                        TDLinkConst.uploadFileArray.remove(i);
                        i--;recSize--;
                        continue;
                    }
                    splRec = recStr.split(",");
                    fileName = splRec[0];

                    if (fileName.endsWith(".txt") && fileName.startsWith("S")) {
                        int len = splRec.length;
                    } else if (fileName.endsWith(".txt") && fileName.startsWith("H")) {
                        int len = splRec.length;
                    }
                }
            }

            // Called before localFileArray is read below.
            FileUtils.getLocalSHB(ctx);
            int fileCount2 = TDLinkConst.localFileArray.size();

            recSize = TDLinkConst.recordFileArray.size();

            // Local names are compared with the first field of each record, ignoring case.
            // Unmatched .txt names starting with S, H or B go into recordFileArray only, not into
            // uploadFileArray.
            for(int i=0;i<fileCount2;i++){
                if(fileCount2<=0)
                    break;
                String localFile = TDLinkConst.localFileArray.get(i);

                Boolean findedFile = false;

                for(int j=0;j<recSize;j++) {
                    if(recSize==0)
                        break;
                    if (TDLinkConst.recordFileArray.get(j).split(",")[0].equalsIgnoreCase(localFile)) {
                        findedFile = true;
                        break;

                    }
                }

                //手機端有但清單沒有的檔案加入清單
                if(!findedFile){
                    if (localFile.endsWith(".txt") && localFile.startsWith("S")) {
                        TDLinkConst.recordFileArray.add(localFile);
                    } else if (localFile.endsWith(".txt") && localFile.startsWith("H")) {
                        TDLinkConst.recordFileArray.add(localFile);

                    } else if (localFile.endsWith(".txt") && localFile.startsWith("B")) {
                        TDLinkConst.recordFileArray.add(localFile);
                    }
                }
            }
            //处理新的檔案名单
            List<String> fileRec = new ArrayList<>();
            // fileRec holds the trimmed names and is used below to skip names that are already
            // listed.
            for (String fileNew:TDLinkConst.recordFileArray
            ) {
                String[] array = fileNew.split(",");
                if(array.length > 0) {
                    String setName = array[0].trim();
                    fileRec.add(setName);
                }
            }

            // minute > 0 adds nFile plus one S name for each of the previous minute minutes. For
            // example, a name ending in 0230 with minute = 3 adds names ending in 0229, 0228 and
            // 0227. Names already in fileRec are skipped.
            // nFile joins the list once: the scan above has already added it when the file is local.
            boolean listed = fileRec.contains(nFile.split(",")[0].trim());
            if(minute > 0){
                if (!listed) TDLinkConst.recordFileArray.add(nFile);
                TDLinkConst.uploadFileArray.add(nFile);

                String sName = nFile.split(",")[0];
                // Drops the leading letter and the extension, leaving 12 digits laid out as
                // yyyyMMddHHmm.
                sName = sName.substring(1,sName.indexOf("."));
                //yyyy-MM-dd HH:mm
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                sName = sName.substring(0, 4) + "-" + sName.substring(4, 6) + "-" + sName.substring(6, 8) + " " + sName.substring(8, 10) + ":" + sName.substring(10, 12);

                // Parsed in the default time zone, the same zone Calendar uses below, so each
                // generated name differs from nFile only in its minutes.
                Date date = sdf.parse(sName);

                //補上前幾分鐘的檔名
                for(int i = 1 ; i <= minute;i++){
                    Date newDate = new Date(date.getTime()-i*60*1000);
                    Calendar c = Calendar.getInstance();
                    c.setTime(newDate);
                    int year, month, day, hour, minute2;
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH) + 1;
                    day = c.get(Calendar.DAY_OF_MONTH);
                    hour = c.get(Calendar.HOUR_OF_DAY);
                    minute2 = c.get(Calendar.MINUTE);
                    String newFileName =  String.format("S%4d%02d%02d%02d%02d.txt", year, month, day, hour, minute2);
                    Log.e("diff FileName",newFileName);
                    if (!fileRec.contains(newFileName)){
                        TDLinkConst.recordFileArray.add(newFileName);
                        TDLinkConst.uploadFileArray.add(newFileName);
                    }


                }
                FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料 diff getServerFileList");
                // The server file list is fetched next; its reply reaches onServerFile, which
                // swaps in the server's versions of matching records.
                getServerFileList(ctx);
            }else {
                if (!listed) TDLinkConst.recordFileArray.add(nFile);
                TDLinkConst.uploadFileArray.add(nFile);
                FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料 no diff updateSyncList");
                // With isMerge true, updateSyncList writes uploadFileArray, not recordFileArray.
                updateSyncList(ctx,true);
            }

        } catch (Exception e) {
            Log.e("MYAPP", Log.getStackTraceString(e));
        }
    }

    /**
     * Requests the Lfile_server.txt list; the null file argument routes the reply to onServerFile.
     */
    public static void getServerFileList(Context ctx) {
        String uid = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();
        String mailAccount = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "MailAccount", "").toString();

        List<NameValuePair> valuePair = new ArrayList<>(4);
        valuePair.add(new BasicNameValuePair("user_id", uid));
        valuePair.add(new BasicNameValuePair("email", mailAccount));

        valuePair.add(new BasicNameValuePair("filename", "Lfile_server.txt"));
        valuePair.add(new BasicNameValuePair("mode", "2"));

        new ResultAsynTask(valuePair, ctx, "AnalysisResultAES",null,0).execute("AnalysisResultAES");
    }

    //record file 寫入一行一行
    public static void updateRLlocalFile(Context ctx, List<String> fileArrayLocal) {
        // Overwrites RLfile_local.txt with the given list and broadcasts MeterAccountType. An
        // empty list leaves the file untouched and sends no broadcast.
        FileUtils.BLEConnectLog(ctx, "更新APP內RLlocalFile");
        //把清單寫入 RLfile_local.txt
        if (fileArrayLocal.size() > 0) {
            File file = new File(ctx.getExternalFilesDir(null).getPath() + "/Spo2File/RLfile" + "_local.txt");
            try {

                int count = fileArrayLocal.size();
                // false opens the file in overwrite mode, so the old list is replaced rather than
                // extended.
                FileWriter fw = new FileWriter(file.getPath(),false);
                BufferedWriter bw = new BufferedWriter(fw);
                for (int i = 0; i < count; i++) {
                    String localMessage = fileArrayLocal.get(i);
                    // Only entries with more than one comma-separated field are written; bare file
                    // names are skipped.
                    if (localMessage.split(",").length > 1) {
                        bw.write(fileArrayLocal.get(i));
                        bw.write("\r\n");
                    }

                }

                bw.close();
                fw.close();
                //改Account type
                Intent intent = new Intent();
                intent.setAction("MeterAccountType");
                ctx.sendBroadcast(intent);
            }catch(Exception e){
                //未更新成功
                FileUtils.BLEConnectLog(ctx, "更新APP內RLlocalFile Exception");
            }
        }

    }

    //record file 寫入一行一行
    public static void updateSyncList(Context ctx,boolean isMerge) {
        //把 record file array 寫入 RLfile_local.txt 並上傳
        if (TDLinkConst.recordFileArray.size() > 0) {
            // Writes the list to RLfile_local.txt, broadcasts MeterAccountType and uploads the
            // file. The size check uses recordFileArray even when isMerge selects uploadFileArray.
            File file = new File(ctx.getExternalFilesDir(null).getPath() + "/Spo2File/RLfile" + "_local.txt");
            try {

                // With isMerge the upload list is written, otherwise the full record list; count
                // and get use the same list.
                int count = isMerge? TDLinkConst.uploadFileArray.size():TDLinkConst.recordFileArray.size();
                FileWriter fw = new FileWriter(file.getPath(),false);
                BufferedWriter bw = new BufferedWriter(fw);
                for (int i = 0; i < count; i++) {
                    bw.write(isMerge? TDLinkConst.uploadFileArray.get(i):TDLinkConst.recordFileArray.get(i));
                    bw.write("\r\n");
                }

                bw.close();
                fw.close();
                //改Account type
                Intent intent = new Intent();
                intent.setAction("MeterAccountType");
                ctx.sendBroadcast(intent);
                String uid = SharePreferencesUtils.getValueFromSharedPreferences(ctx, "USER_ID", "").toString();

                byte[] fileByte = null;
                fileByte = FileUtils.readBytesFromFile(file.getPath());

                // Without a user id the file is still written and the broadcast sent, but nothing
                // is uploaded.
                if (!uid.equalsIgnoreCase("")) {
                    List<NameValuePair> valuePair = new ArrayList<>(4);
                    valuePair.add(new BasicNameValuePair("user_id", uid));
                    valuePair.add(new BasicNameValuePair("file_usetag", "2"));
                    valuePair.add(new BasicNameValuePair("file_name", "RLfile" + "_local.txt"));
                    if (fileByte != null) {
                        String encodedFile = Base64.encodeToString(fileByte, Base64.DEFAULT);
                        valuePair.add(new BasicNameValuePair("file", encodedFile));
                    }

                    new HttpAsyncTask(valuePair, "RLfile" + "_local.txt", ctx, "UploadrRLocalFile").execute("UploadFileAES");

                    if (InternetUtils.isOnLine(ctx))
                        FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料，上傳更新RLfile" + "_local.txt");
                    else
                        FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料，無網路，未上傳更新RLfile" + "_local.txt");

                }

            }catch(Exception e){
                //未更新成功
                FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料，上傳更新RLfile" + "_local Exception");
            }
        }

    }

    /**
     * Returns the given name, or a later-minute S name, so that the new record does not reuse a
     * name found in the offline list, the temp upload list, the phone's files or the Spo2File
     * folder.
     */
    public static String chkUpFileName(Context ctx, String file){
        Boolean containFile = false;
        String fileNameTmp = file; //已更換成正確檔名
        List<String> fileRecTrans = new ArrayList<>();
        //利用離線表格來檢查名稱
        List<String> phoneFileArray = FileUtils.getOfflineSync(ctx);
        int recSize = phoneFileArray.size();
        for(int j=0;j<recSize;j++) {
            if(recSize<=0)
                break;
            // Only the first field is compared, and the scan stops at the first match, so offline
            // names after it are not collected.
            String chkF = phoneFileArray.get(j).split(",")[0].trim();
            fileRecTrans.add(chkF);

            if (file.equalsIgnoreCase(chkF))
            {
                containFile = true;
                break;
            }
        }
        //檢查暫存上傳清單
        if(TDLinkConst.upTempFileArray != null ){
            if(TDLinkConst.upTempFileArray.size() >0){
                for (String f:TDLinkConst.upTempFileArray
                ) {
                    fileRecTrans.add(f);
                    if(file.equalsIgnoreCase(f)){
                        Log.e("上傳 upTempFileArray",f);
                        containFile = true ;
                    }

                }
            }
        }

        //檢查手機端檔案
        List<String> localHTrans = FileUtils.getLocalSHB(ctx);
        for (String localF:localHTrans
        ) {
            fileRecTrans.add(localF);
            if(file.equalsIgnoreCase(localF))
                containFile = true ;
        }

        // The name must follow the S plus yyyyMMddHHmm plus extension layout; shorter names throw
        // here.
        String sName = file;
        sName = sName.substring(1,sName.indexOf("."));
        //yyyy-MM-dd HH:mm
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        sName = sName.substring(0, 4) + "-" + sName.substring(4, 6) + "-" + sName.substring(6, 8) + " " + sName.substring(8, 10) + ":" + sName.substring(10, 12);

        Date date = new Date();
        try {
            // If parsing fails, date keeps the current time and later candidates count from now.
            date = sdf.parse(sName);
        } catch (ParseException e) {

        }

        //檔名重複時往後找未使用的分鐘
        if(containFile && sName.length()>11) {
            // Each pass returns the current candidate if it is not listed and no file has that
            // name; otherwise the next candidate is date plus i minutes. For example, if the 0230
            // name is taken, pass 1 moves to 0231, and pass 2 returns 0231 if it is free.
            boolean chkFile = false;
            for(int i=1;i<15;i++){
                File tfile = new File(ctx.getExternalFilesDir(null).getPath() + "/Spo2File/"+fileNameTmp);
                chkFile = tfile.exists();
                if(!fileRecTrans.contains(fileNameTmp) && (!chkFile)) {
                    return fileNameTmp;
                }
                else {
                    Date newDate = new Date(date.getTime()+ i*60*1000);
                    Calendar c = Calendar.getInstance();
                    c.setTime(newDate);
                    int year, month, day, hour, minute2;
                    year = c.get(Calendar.YEAR);
                    month = c.get(Calendar.MONTH) + 1;
                    day = c.get(Calendar.DAY_OF_MONTH);
                    hour = c.get(Calendar.HOUR_OF_DAY);
                    minute2 = c.get(Calendar.MINUTE);
                    fileNameTmp =  String.format("S%4d%02d%02d%02d%02d.txt", year, month, day, hour, minute2);
                    Log.e("上傳 upChkName",fileNameTmp);
                }
            }
            // After 14 passes, the name 14 minutes after the start is returned without being
            // checked.
            return fileNameTmp;
        }
        else
            return fileNameTmp;

    }



    /**
     * Stores the server's record lines, swaps them in for record entries with the same file name,
     * and collects the swapped lines into a fresh uploadFileArray. Exceptions are dropped
     * silently.
     */
    public static void onServerFile(Context ctx, String result) {
        try {

            List<String> fileArrayTmp = new ArrayList<>();
            JSONArray fileArray = new JSONArray(result);
            int fileCount = fileArray.length();
            for (int i1 = 0; i1 < fileArray.length(); i1++) {
                fileArrayTmp.add(fileArray.getString(i1));
            }

            if (fileCount < 1) {
                fileArrayTmp = new ArrayList<>();
            }

            TDLinkConst.serverFileArray = new ArrayList<>();
            TDLinkConst.serverFileArray = fileArrayTmp;
            int fileCount2 = TDLinkConst.serverFileArray.size();

            if (fileCount2 > 0) {
                for (int i = 0; i < fileCount2; i++) {
                    String recStr = TDLinkConst.serverFileArray.get(i);

                    //檔案為空白
                    if (recStr.equalsIgnoreCase("")) {
                        // Blank entries are removed in place, and the index and count step back so
                        // the shifted entry is checked.
                        TDLinkConst.serverFileArray.remove(i);

                        i--;
                        fileCount2--;
                    }
                }

            }

            //兩個清單比較後存到uploadFileArray
            TDLinkConst.uploadFileArray = new ArrayList<>();
            // Only records that match a server name reach uploadFileArray, so the later merge
            // upload holds server lines only.
            int recSize = TDLinkConst.recordFileArray.size();
            int serSize = TDLinkConst.serverFileArray.size();
            String splRec[], splSer[];
            List<String> fileRecSup = new ArrayList<>();
            for(int i=0;i<recSize;i++){
                String recStr = TDLinkConst.recordFileArray.get(i); //record file name
                Log.e("recordstr",recStr);
                splRec = recStr.split(",");
                for(int j=0;j<serSize;j++) {

                    String serStr = TDLinkConst.serverFileArray.get(j);
                    splSer = serStr.split(",");
                    String serF = splSer[0].trim();
                    String recF = splRec[0].trim();

                    if (serF.equalsIgnoreCase(recF)) {
                        //以server端的紀錄取代

                        if(fileRecSup.contains(recF))
                        {
                            break;
                        }
                        else
                        {
                            // fileRecSup stops a file name that appears twice in recordFileArray
                            // from being replaced or queued a second time.
                            fileRecSup.add(recF);
                            TDLinkConst.recordFileArray.set(i, serStr);
                            TDLinkConst.uploadFileArray.add(serStr);
                            Log.e("UplaodUtil upload add","" +serStr);
                        }


                        break;
                    }
                }

            }

            //更新至手機端並上傳
            if(TDLinkConst.serverFileArray.size()>0) {
                // An empty server list ends the round without writing or uploading the sync list.
                FileUtils.BLEConnectLog(ctx, "Sleep 睡眠資料 onServerFile 執行updateSyncList");
                updateSyncList(ctx,true);
            }

        } catch (Exception e) {

        }
    }
    // GET SYNC @ SYNC LIST
    public static class ResultAsynTask extends AsyncTask<String, Integer, Boolean> {

        private Context ctx;
        private List<NameValuePair> valuePair;
        /**
         * Filled by doInBackground and read in onPostExecute; AsyncTask makes the value visible
         * across the two threads.
         */
        private String returnData = null;
        private String apiLoadingCheck;
        /**
         * The record line to merge; its null or non-null value decides which handler gets the
         * reply.
         */
        private String upFileData = null;
        /**
         * Number of earlier minutes for which onServerSync adds file names.
         */
        private int diff_min = 0;

        public ResultAsynTask(List<NameValuePair> valuePair, Context ctx, String apiLoadingCheck,String upFileData,int diff_min) {
            this.ctx = ctx;
            this.valuePair = valuePair;
            this.apiLoadingCheck = apiLoadingCheck;
            this.upFileData  = upFileData;
            this.diff_min = diff_min;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // The URL comes from apiLoadingCheck; the strings passed to execute are not used.
            String uriAPI = ctx.getResources().getString(R.string.api_ip_taidoc_web) + "/" + apiLoadingCheck;
            Log.e("uriAPI", uriAPI);
            HttpModleForPost hp = new HttpModleForPost(ctx, uriAPI, valuePair, apiLoadingCheck);
            returnData = hp.HttpClinentAESByte();
            if (returnData != null)
                return true;
            else
                return false;

        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (isSuccess) {

                try {
                    // A non-zero ReturnCode leaves "[]", so onServerSync falls back to the offline
                    // list and onServerFile skips the upload.
                    String result = "[]";
                    JSONObject returnDataJSON = new JSONObject(returnData);
                    int requestStatus = returnDataJSON.getInt("ReturnCode");//ReturnCode 0 = 成功
                    if (requestStatus == 0) {
                        result = returnDataJSON.getString("resultData");
                    }

                    // Sync requests carry a file line and go to onServerSync; plain file-list
                    // requests go to onServerFile.
                    if(upFileData!= null){
                        FileUtils.BLEConnectLog(ctx,"Sleep 睡眠資料 onServerSync");
                        onServerSync(ctx,result,upFileData,diff_min);
                    }
                    else {
                        FileUtils.BLEConnectLog(ctx,"Sleep 睡眠資料 onServerFile");
                        onServerFile(ctx,result);
                    }


                } catch (Exception e) {
                }

            }
        }

    }
}

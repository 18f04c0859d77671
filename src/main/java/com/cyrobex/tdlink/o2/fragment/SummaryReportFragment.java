/*
 * Builds a summary screen from the latest sleep, HRV and breathing-HRV record lines, and rates
 * each value against ranges stored in a local database. onCreateView inflates the layout, binds
 * the views through findViews and draws the background. It then calls showReport once and posts
 * summaryUpdateRun, which calls showReport again every five seconds. showReport picks one record
 * line per type from FileUtils and splits its comma-separated fields. For each value it asks
 * getRangEvent for a matching range row: the row's message fills a text view, and its colour,
 * turned into an index by getRangColorType, picks a marker from colorImageList. The chosen lines
 * stay in fields so the sleep report button can open ReportAct, and onDestroyView cancels the
 * pending refresh.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.ReportAct;
import com.cyrobex.tdlink.o2.dao.SummaryRangeDao;
import com.cyrobex.tdlink.o2.model.SummaryRangEvent;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.FAEventUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The host must be a MainActivity: onAttach and setInstance both cast to it, and the alerts,
 * resource lookups and the report launch all go through that reference.
 */
public class SummaryReportFragment extends BaseFragment {
    public static final String TAG = "RegisterWebFragment";
    public LinearLayout bhrv_layout;
    public Button btn_bhrv_play;
    public Button btn_hrv_play;
    public Button btn_sleep_play;
    public Button btn_sleep_report;
    public LinearLayout hrv_layout;
    public ImageView img_cohe_color;
    public ImageView img_ct90_color;
    public ImageView img_hf_color;
    public ImageView img_hrv_meanhr_color;
    public ImageView img_level_color;
    public ImageView img_lf_color;
    public ImageView img_lfhf_color;
    public ImageView img_odi_color;
    public ImageView img_record_color;
    public ImageView img_reso_color;
    public ImageView img_spo2_color;
    private MainActivity mActivity;
    private FAEventUtils mFAEvent;
    public LinearLayout slepp_layout;
    public TextView tv_avg_spo2;
    public TextView tv_bhrv_time;
    public TextView tv_cohe;
    public TextView tv_cohe_message;
    public TextView tv_ct90;
    public TextView tv_ct90_message;
    public TextView tv_hf;
    public TextView tv_hf_message;
    public TextView tv_hour;
    public TextView tv_hrv_meanhr;
    public TextView tv_hrv_meanhr_message;
    public TextView tv_hrv_time;
    public TextView tv_level;
    public TextView tv_level_message;
    public TextView tv_lf;
    public TextView tv_lf_message;
    public TextView tv_lfhf;
    public TextView tv_lfhf_message;
    public TextView tv_low_spo2;
    public TextView tv_min;
    public TextView tv_odi3;
    public TextView tv_odi4;
    public TextView tv_odi_message;
    public TextView tv_record_message;
    public TextView tv_reso;
    public TextView tv_reso_message;
    public TextView tv_sleep_time;
    public TextView tv_spo2_message;
    /**
     * Marker drawables indexed by getRangColorType's result: 0 is used for green and L1, 1 for
     * yellow and L2, and 2 for red, L3 and L4, as well as for unknown names.
     */
    public int[] colorImageList = {R.drawable.result_an_point1, R.drawable.result_an_point4, R.drawable.result_an_point2};
    /**
     * Each of these three fields holds the whole comma-separated record line chosen for its type.
     * showReport clears them at the start of every pass, and the sleep report click listener reads
     * sleepData only when the button is pressed.
     */
    String sleepData = null;
    String hrvData = null;
    String bhrvData = null;
    /**
     * Counts the delayed refreshes already run. onCreateView resets it to 0 so that each new view
     * gets its own series of refreshes.
     */
    int srUpdateCount = 0;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * fragment, so the refresh runnable runs on that thread.
     */
    private Handler mHandlerSummaryUpdate = new Handler();
    // Refreshes the report every 5 seconds, at most 10 times
    public Runnable summaryUpdateRun = new Runnable() {
        @Override
        public void run() {
            // Together with the direct showReport call in onCreateView, this draws the screen up
            // to 11 times: once straight away, then ten more times at 5-second steps, the last
            // about 50 seconds after the view was created.
            if (SummaryReportFragment.this.srUpdateCount < 10) {
                SummaryReportFragment.this.showReport();
                SummaryReportFragment.this.srUpdateCount++;
                SummaryReportFragment.this.mHandlerSummaryUpdate.postDelayed(SummaryReportFragment.this.summaryUpdateRun, 5000L);
            } else if (SummaryReportFragment.this.mHandlerSummaryUpdate != null) {
                SummaryReportFragment.this.mHandlerSummaryUpdate.removeCallbacks(SummaryReportFragment.this.summaryUpdateRun);
            }
        }
    };

    /**
     * Attaches an empty argument bundle; nothing in this class reads arguments, and all data comes
     * from FileUtils and the database each time showReport runs.
     */
    public static SummaryReportFragment newInstance() {
        SummaryReportFragment fragment = new SummaryReportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        this.mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets mActivity again from getActivity(), which gives the same host that onAttach already
        // stored.
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.all_result_report_dialog, container, false);
        findViews(rootView);
        this.mFAEvent = new FAEventUtils(getContext());
        ImageView img_summary_bg = (ImageView) rootView.findViewById(R.id.img_summary_bg);
        // Up to API 28 the background is loaded through Universal Image Loader with memory and
        // disk caching; on newer versions the mipmap is set directly on the ImageView.
        if (Build.VERSION.SDK_INT <= 28) {
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getContext());
            config.threadPriority(3);
            config.denyCacheImageMultipleSizesInMemory();
            config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
            // 52428800 bytes is 50 × 1024 × 1024, a 50 MiB cap on the disk cache.
            config.diskCacheSize(52428800);
            // LIFO processing serves the most recently queued image request first.
            config.tasksProcessingOrder(QueueProcessingType.LIFO);
            config.writeDebugLogs();
            ImageLoader.getInstance().init(config.build());
            ImageLoader.getInstance().init(config.build());
            // RGB_565 stores 2 bytes per pixel instead of 4. The sleep_bg drawable is shown if the
            // URI is empty or loading fails.
            DisplayImageOptions options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(R.drawable.sleep_bg).showImageOnFail(R.drawable.sleep_bg).cacheInMemory(true).cacheOnDisc(true).build();
            ImageLoader.getInstance().displayImage("drawable://" + R.mipmap.sleep_bg, img_summary_bg, options);
        } else {
            img_summary_bg.setImageResource(R.mipmap.sleep_bg);
        }
        // Resetting the count here is what gives a recreated view a fresh set of ten timed
        // refreshes; without it a second view would stop refreshing early.
        this.srUpdateCount = 0;
        showReport();
        // The first timed refresh runs 5 seconds after the direct showReport call above, and each
        // run then schedules the next one.
        this.mHandlerSummaryUpdate.postDelayed(this.summaryUpdateRun, 5000L);
        // All three play buttons only show the same no-connection alert built from string
        // resources; none of them starts anything.
        this.btn_sleep_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogUtils.showOK(SummaryReportFragment.this.getContext(), SummaryReportFragment.this.mActivity.getResources().getString(R.string.String_Alert_NoConnection), SummaryReportFragment.this.mActivity.getResources().getString(R.string.String_NoMetterConnection));
            }
        });
        this.btn_hrv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogUtils.showOK(SummaryReportFragment.this.getContext(), SummaryReportFragment.this.mActivity.getResources().getString(R.string.String_Alert_NoConnection), SummaryReportFragment.this.mActivity.getResources().getString(R.string.String_NoMetterConnection));
            }
        });
        this.btn_bhrv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogUtils.showOK(SummaryReportFragment.this.getContext(), SummaryReportFragment.this.mActivity.getResources().getString(R.string.String_Alert_NoConnection), SummaryReportFragment.this.mActivity.getResources().getString(R.string.String_NoMetterConnection));
            }
        });
        return rootView;
    }

    public void showReport() {
        // Each entry is a comma-separated line whose first field is a record file name. The letter
        // the name starts with (S, H or B) tells the loop below which record type the line belongs
        // to.
        List<String> dataList = FileUtils.getOfflineSync(getContext());
        List<String> reverseFileList = FileUtils.recordFileArraySortRe(getContext(), dataList);
        // Clearing the fields first stops a line chosen in an earlier pass from surviving when its
        // file no longer appears in the list.
        this.sleepData = null;
        this.hrvData = null;
        this.bhrvData = null;
        // The first entry for each prefix, in the order recordFileArraySortRe returns, is kept and
        // later ones are skipped. The checks are case-sensitive, so a name starting with a
        // lowercase s or ending in .TXT is ignored.
        for (String fileData : reverseFileList) {
            String[] dataArray = fileData.split(",");
            if (dataArray.length > 0) {
                String fileName = dataArray[0].trim();
                if (fileName.endsWith(".txt") && fileName.startsWith("S")) {
                    if (this.sleepData == null) {
                        this.sleepData = fileData;
                    }
                } else if (fileName.endsWith(".txt") && fileName.startsWith("H")) {
                    if (this.hrvData == null) {
                        this.hrvData = fileData;
                    }
                } else if (fileName.endsWith(".txt") && fileName.startsWith("B") && this.bhrvData == null) {
                    this.bhrvData = fileData;
                }
            }
        }
        // The listener is set again on every pass, but it reads sleepData when the button is
        // clicked, so it always uses the line from the most recent pass.
        this.btn_sleep_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SummaryReportFragment.this.sleepData == null) {
                    AlertDialogUtils.showOK(SummaryReportFragment.this.getContext(), "", SummaryReportFragment.this.mActivity.getResources().getString(R.string.String_Record_NoSleepReport));
                    return;
                }
                String[] sleepFields = SummaryReportFragment.this.sleepData.split(",");
                String recordFileName = sleepFields[0].trim();
                // Keeps the prefix letter and drops everything from the first dot, so "S" followed
                // by twelve digits and ".txt" becomes "S" plus the twelve digits. The name always
                // contains a dot because the loop only keeps names ending in ".txt".
                String SleepFileame = recordFileName.substring(0, recordFileName.indexOf("."));
                Intent intent = new Intent(SummaryReportFragment.this.getContext(), ReportAct.class);
                intent.putExtra("sleep_file_name", SleepFileame);
                // The launch goes through the activity with request code 9, so the result arrives
                // in MainActivity's onActivityResult, not in this fragment's.
                SummaryReportFragment.this.mActivity.startActivityForResult(intent, 9);
            }
        });
        if (this.sleepData != null) {
            // These defaults remain whenever the record has fewer fields than the index being
            // read, and they are what gets parsed below.
            String LowSpo2 = "0";
            String AvgSpo2 = "0.0";
            String Odi3 = "0.0";
            String Odi4 = "0.0";
            String Ct90 = "0.0";
            String SleepTolatalTime = "0";
            String[] sleepDataArray = this.sleepData.split(",");
            String recordFileName = sleepDataArray[0].trim();
            // Drops the leading letter and the extension, leaving the timestamp part of the name.
            String SleepFileTime = recordFileName.substring(1, recordFileName.indexOf("."));
            // Average SpO2, the ninth field, is read only when more than 8 fields exist. Otherwise
            // it stays "0.0", and with fewer than 8 fields the others keep their defaults too.
            if (sleepDataArray.length > 8) {
                LowSpo2 = sleepDataArray[3].trim();
                Odi3 = sleepDataArray[4].trim();
                Odi4 = sleepDataArray[5].trim();
                Ct90 = sleepDataArray[6].trim();
                SleepTolatalTime = sleepDataArray[7].trim();
                AvgSpo2 = sleepDataArray[8].trim();
            } else if (sleepDataArray.length > 7) {
                LowSpo2 = sleepDataArray[3].trim();
                Odi3 = sleepDataArray[4].trim();
                Odi4 = sleepDataArray[5].trim();
                Ct90 = sleepDataArray[6].trim();
                SleepTolatalTime = sleepDataArray[7].trim();
            }
            // A timestamp of at least 12 characters is cut 4/2/2/2/2 into year/month/day
            // hour:minute; any shorter text is shown after the label unchanged.
            if (SleepFileTime.length() > 11) {
                String year = SleepFileTime.substring(0, 4);
                String month = SleepFileTime.substring(4, 6);
                String day = SleepFileTime.substring(6, 8);
                String hour = SleepFileTime.substring(8, 10);
                String minute = SleepFileTime.substring(10, 12);
                this.tv_sleep_time.setText(getContext().getResources().getString(R.string.String_Record_Last) + year + "/" + month + "/" + day + " " + hour + ":" + minute);
            } else {
                this.tv_sleep_time.setText(getContext().getResources().getString(R.string.String_Record_Last) + SleepFileTime);
            }
            // The total time is in seconds and must be a whole number, because Integer.valueOf
            // rejects text such as "27000.0". For example, 27000 seconds gives 7 hours and 30
            // minutes.
            int time = Integer.valueOf(SleepTolatalTime).intValue();
            // Applying % 60 to the minute count drops whole hours, and leftover seconds are
            // discarded. With 27000 seconds, 27000 / 60 = 450 minutes and 450 % 60 = 30.
            int min = (time / 60) % 60;
            int hours = time / 3600;
            this.tv_hour.setText(String.valueOf(hours));
            this.tv_min.setText(String.valueOf(min));
            // When the lowest SpO2 is "--", only the raw ODI and CT90 text is shown. The messages,
            // markers and level are not touched, so they keep whatever an earlier pass or the
            // layout set.
            if (LowSpo2.equalsIgnoreCase("--")) {
                this.tv_avg_spo2.setText("--");
                this.tv_low_spo2.setText("--");
                this.tv_odi3.setText(Odi3);
                this.tv_odi4.setText(Odi4);
                this.tv_ct90.setText(Ct90);
            } else {
                // All five strings have to parse as numbers here; a value such as "--" in the ODI
                // or CT90 fields would make Double.valueOf throw.
                SummaryRangEvent avgspo2Range = getRangEvent("sleep_avg_spo2", Double.valueOf(AvgSpo2).doubleValue());
                SummaryRangEvent lowSpo2Range = getRangEvent("sleep_lowest_spo2", Double.valueOf(LowSpo2).doubleValue());
                SummaryRangEvent odi3Range = getRangEvent("sleep_odi3", Double.valueOf(Odi3).doubleValue());
                SummaryRangEvent odi4Range = getRangEvent("sleep_odi4", Double.valueOf(Odi4).doubleValue());
                SummaryRangEvent ct90Range = getRangEvent("sleep_ct90", Double.valueOf(Ct90).doubleValue());
                // This returns from the whole of showReport, not just the sleep block, so the HRV
                // and breathing sections are not updated on this pass; the next timed refresh
                // tries again.
                if (avgspo2Range == null) {
                    return;
                }
                // The lowest SpO2 is rated against "sleep_lowest_spo2". A value of 0 or less
                // leaves the level at "--".
                double LowSpo2val = Double.valueOf(LowSpo2).doubleValue();
                double Odi3val = Double.valueOf(Odi3).doubleValue();
                double Odi4val = Double.valueOf(Odi4).doubleValue();
                double Ct90val = Double.valueOf(Ct90).doubleValue();
                // Sleep level is only rated for recordings of at least 4 hours
                String SleepLevel = "--";
                // The checks run in order and the first match wins. Example: 25200 s, lowest 88,
                // CT90 0.5, ODI3 7, ODI4 3 gives L2. An ODI3 of exactly 5.0 fails both "< 5" and
                // "> 5" and so falls through to L3, as does ODI3 7 with ODI4 6.
                if (!(LowSpo2val > 0.0d) || time < 14400) {
                    SleepLevel = "--";
                } else if (Ct90val > 1.0d) {
                    SleepLevel = "L4";
                } else if (Odi3val < 5.0d) {
                    SleepLevel = "L1";
                } else if (Odi3val > 5.0d && Odi3val < 10.0d && Odi4val < 5.0d) {
                    SleepLevel = "L2";
                } else {
                    SleepLevel = "L3";
                }
                this.tv_avg_spo2.setText(AvgSpo2);
                // "%.0f" rounds to a whole number, so 88.6 is shown as "89", while the average is
                // shown as the raw field text.
                this.tv_low_spo2.setText(String.format("%.0f", LowSpo2val));
                // The language_type string resource chooses the message column: "jp" uses the
                // Japanese text, "tw" uses getmRangeMessage, and any other value uses English. The
                // same choice is repeated for every rated value below.
                String languageType = getContext().getString(R.string.language_type);
                if (languageType.equalsIgnoreCase("jp")) {
                    this.tv_spo2_message.setText(avgspo2Range.getmRangeJPMessage());
                } else if (languageType.equalsIgnoreCase("tw")) {
                    this.tv_spo2_message.setText(avgspo2Range.getmRangeMessage());
                } else {
                    this.tv_spo2_message.setText(avgspo2Range.getmRangeENMessage());
                }
                int AvgSPO2ColorType = getRangColorType(avgspo2Range.getmRangeColor().trim());
                // A missing lowest-SpO2 range gives index 0, the green marker, which cannot
                // outrank the average's colour in the comparison below.
                int LowSpo2ColorType = lowSpo2Range == null ? 0 : getRangColorType(lowSpo2Range.getmRangeColor().trim());
                // The marker shows the worse of the two colours, where a higher index is worse.
                // Equal colours use the average-SpO2 one, and a missing lowest-SpO2 range counts
                // as green.
                if (AvgSPO2ColorType > LowSpo2ColorType) {
                    this.img_spo2_color.setBackgroundResource(this.colorImageList[AvgSPO2ColorType]);
                } else if (AvgSPO2ColorType < LowSpo2ColorType) {
                    this.img_spo2_color.setBackgroundResource(this.colorImageList[LowSpo2ColorType]);
                } else {
                    this.img_spo2_color.setBackgroundResource(this.colorImageList[AvgSPO2ColorType]);
                }
                this.tv_odi3.setText(Odi3);
                this.tv_odi4.setText(Odi4);
                if (odi3Range == null) {
                    this.tv_odi_message.setText("");
                } else if (languageType.equalsIgnoreCase("jp")) {
                    this.tv_odi_message.setText(odi3Range.getmRangeJPMessage());
                } else if (languageType.equalsIgnoreCase("tw")) {
                    this.tv_odi_message.setText(odi3Range.getmRangeMessage());
                } else {
                    this.tv_odi_message.setText(odi3Range.getmRangeENMessage());
                }
                // Both indexes start at 0. If odi3Range is null, the exception is caught before
                // either is set, so both stay 0; if only odi4Range is null, ODI3's colour is kept
                // and ODI4's stays 0.
                int odi3ColorType = 0;
                int odi4ColorType = 0;
                try {
                    odi3ColorType = getRangColorType(odi3Range.getmRangeColor().trim());
                    odi4ColorType = getRangColorType(odi4Range.getmRangeColor().trim());
                } catch (Exception e) {
                }
                // The marker takes the worse (higher) of the two indexes, and on a tie it uses the
                // ODI3 index, the same rule as the SpO2 marker.
                if (odi3ColorType > odi4ColorType) {
                    this.img_odi_color.setBackgroundResource(this.colorImageList[odi3ColorType]);
                } else if (odi3ColorType < odi4ColorType) {
                    this.img_odi_color.setBackgroundResource(this.colorImageList[odi4ColorType]);
                } else {
                    this.img_odi_color.setBackgroundResource(this.colorImageList[odi3ColorType]);
                }
                this.tv_ct90.setText(Ct90);
                if (ct90Range == null) {
                    this.tv_ct90_message.setText("");
                } else if (languageType.equalsIgnoreCase("jp")) {
                    this.tv_ct90_message.setText(ct90Range.getmRangeJPMessage());
                } else if (languageType.equalsIgnoreCase("tw")) {
                    this.tv_ct90_message.setText(ct90Range.getmRangeMessage());
                } else {
                    this.tv_ct90_message.setText(ct90Range.getmRangeENMessage());
                }
                // A missing CT90 range shows an empty message and the green marker.
                int ct90ColorType = ct90Range == null ? 0 : getRangColorType(ct90Range.getmRangeColor().trim());
                this.img_ct90_color.setBackgroundResource(this.colorImageList[ct90ColorType]);
                if (SleepLevel.equalsIgnoreCase("--")) {
                    this.tv_level.setText(SleepLevel);
                    // INVISIBLE keeps the layout space of the marker and message while hidden.
                    this.img_level_color.setVisibility(View.INVISIBLE);
                    this.tv_level_message.setVisibility(View.INVISIBLE);
                } else {
                    // The level is looked up by text rather than by number, in rows whose stored
                    // colour field holds the level name. tv_level therefore shows that stored
                    // field, which matches the level ignoring case and surrounding spaces.
                    SummaryRangEvent levelRange = getRangEvent("sleep_level", SleepLevel);
                    this.tv_level.setText(levelRange.getmRangeColor());
                    // getRangColorType maps L1 to index 0, L2 to 1, and L3 or L4 to 2. Its match
                    // is case-sensitive, so a stored "l2" would get index 0.
                    int levelColor = getRangColorType(levelRange.getmRangeColor().trim());
                    this.img_level_color.setVisibility(View.VISIBLE);
                    this.img_level_color.setBackgroundResource(this.colorImageList[levelColor]);
                    this.tv_level_message.setVisibility(View.VISIBLE);
                    if (languageType.equalsIgnoreCase("jp")) {
                        this.tv_level_message.setText(levelRange.getmRangeJPMessage());
                    } else if (languageType.equalsIgnoreCase("tw")) {
                        this.tv_level_message.setText(levelRange.getmRangeMessage());
                    } else {
                        this.tv_level_message.setText(levelRange.getmRangeENMessage());
                    }
                }
            }
        }
        if (this.hrvData != null) {
            // HRV line layout as read here: field 1 is mean HR, 2 is LF, 3 is HF and 5 is the
            // LF/HF ratio; field 4 is not read. Lines with fewer fields keep the "0.0" defaults.
            String MeanHR = "0.0";
            String LF = "0.0";
            String HF = "0.0";
            String DBSchrRatio = "0.0";
            String[] hrvDataArray = this.hrvData.split(",");
            String hrvFileName = hrvDataArray[0].trim();
            String HrvFileTime = hrvFileName.substring(1, hrvFileName.indexOf("."));
            if (hrvDataArray.length > 3) {
                MeanHR = hrvDataArray[1].trim();
                LF = hrvDataArray[2].trim();
                HF = hrvDataArray[3].trim();
            }
            double Lfval = Double.valueOf(LF).doubleValue();
            double Hfval = Double.valueOf(HF).doubleValue();
            double MeanHRval = Double.valueOf(MeanHR).doubleValue();
            if (hrvDataArray.length > 5) {
                DBSchrRatio = hrvDataArray[5].trim();
            } else {
                // Older records keep the LF/HF ratio in the companion file "<name>2"
                File file = null;
                List<String> listFile = new ArrayList<>();
                try {
                    // The companion file sits in the app's external files directory under
                    // Spo2File, named as the record file with "2" appended, so "<name>.txt"
                    // becomes "<name>.txt2".
                    file = new File(getContext().getExternalFilesDir(null).getPath() + "/Spo2File/" + hrvFileName + "2");
                } catch (Exception e) {
                }
                try {
                    // If building the path failed, file is still null and this call throws into
                    // the catch below, so the ratio stays "0.0" just as it does when the file is
                    // missing or unreadable.
                    if (file.exists()) {
                        BufferedReader reader = new BufferedReader(new FileReader(file));
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            listFile.add(line);
                        }
                        reader.close();
                    }
                } catch (Exception e) {
                }
                // At least two lines must have been read, and only the first is used: its tenth
                // comma-separated field (index 9) becomes the ratio.
                if (listFile.size() > 1) {
                    String AFileData = listFile.get(0);
                    DBSchrRatio = AFileData.split(",")[9];
                }
            }
            double DBSchr_Ratio = Double.valueOf(DBSchrRatio).doubleValue();
            if (HrvFileTime.length() > 11) {
                String year = HrvFileTime.substring(0, 4);
                String month = HrvFileTime.substring(4, 6);
                String day = HrvFileTime.substring(6, 8);
                String hour = HrvFileTime.substring(8, 10);
                String minute = HrvFileTime.substring(10, 12);
                this.tv_hrv_time.setText(getContext().getResources().getString(R.string.String_Record_Last) + year + "/" + month + "/" + day + " " + hour + ":" + minute);
            } else {
                this.tv_hrv_time.setText(getContext().getResources().getString(R.string.String_Record_Last) + HrvFileTime);
            }
            // Each value is shown with one decimal place, so a mean HR of 72.46 appears as "72.5",
            // while the range lookups below use the unrounded values.
            this.tv_hrv_meanhr.setText(String.format("%.1f", MeanHRval));
            this.tv_lf.setText(String.format("%.1f", Lfval));
            this.tv_hf.setText(String.format("%.1f", Hfval));
            this.tv_lfhf.setText(String.format("%.1f", DBSchr_Ratio));
            SummaryRangEvent hrvMeanHrRange = getRangEvent("hrv_meanhr", MeanHRval);
            // Returning here ends showReport, so when mean HR has no matching range the LF, HF and
            // LF/HF rows and the whole breathing section are left unchanged on this pass.
            if (hrvMeanHrRange == null) {
                return;
            }
            String languageType = getContext().getString(R.string.language_type);
            if (languageType.equalsIgnoreCase("jp")) {
                this.tv_hrv_meanhr_message.setText(hrvMeanHrRange.getmRangeJPMessage());
            } else if (languageType.equalsIgnoreCase("tw")) {
                this.tv_hrv_meanhr_message.setText(hrvMeanHrRange.getmRangeMessage());
            } else {
                this.tv_hrv_meanhr_message.setText(hrvMeanHrRange.getmRangeENMessage());
            }
            int meanhrColorType = getRangColorType(hrvMeanHrRange.getmRangeColor().trim());
            this.img_hrv_meanhr_color.setBackgroundResource(this.colorImageList[meanhrColorType]);
            SummaryRangEvent hrv_lfRange = getRangEvent("hrv_lf", Lfval);
            if (hrv_lfRange == null) {
                this.tv_lf_message.setText("");
            } else if (languageType.equalsIgnoreCase("jp")) {
                this.tv_lf_message.setText(hrv_lfRange.getmRangeJPMessage());
            } else if (languageType.equalsIgnoreCase("tw")) {
                this.tv_lf_message.setText(hrv_lfRange.getmRangeMessage());
            } else {
                this.tv_lf_message.setText(hrv_lfRange.getmRangeENMessage());
            }
            // As with the other optional ranges, no match gives an empty message and the green
            // marker at index 0.
            int lfColorType = hrv_lfRange == null ? 0 : getRangColorType(hrv_lfRange.getmRangeColor().trim());
            this.img_lf_color.setBackgroundResource(this.colorImageList[lfColorType]);
            SummaryRangEvent hrv_hfRange = getRangEvent("hrv_hf", Hfval);
            if (hrv_hfRange == null) {
                this.tv_hf_message.setText("");
            } else if (languageType.equalsIgnoreCase("jp")) {
                this.tv_hf_message.setText(hrv_hfRange.getmRangeJPMessage());
            } else if (languageType.equalsIgnoreCase("tw")) {
                this.tv_hf_message.setText(hrv_hfRange.getmRangeMessage());
            } else {
                this.tv_hf_message.setText(hrv_hfRange.getmRangeENMessage());
            }
            int hfColorType = hrv_hfRange == null ? 0 : getRangColorType(hrv_hfRange.getmRangeColor().trim());
            this.img_hf_color.setBackgroundResource(this.colorImageList[hfColorType]);
            SummaryRangEvent hrv_lfhfRange = getRangEvent("hrv_lfhf", DBSchr_Ratio);
            if (hrv_lfhfRange == null) {
                this.tv_lfhf_message.setText("");
            } else if (languageType.equalsIgnoreCase("jp")) {
                this.tv_lfhf_message.setText(hrv_lfhfRange.getmRangeJPMessage());
            } else if (languageType.equalsIgnoreCase("tw")) {
                this.tv_lfhf_message.setText(hrv_lfhfRange.getmRangeMessage());
            } else {
                this.tv_lfhf_message.setText(hrv_lfhfRange.getmRangeENMessage());
            }
            int LFHFColorType = hrv_lfhfRange == null ? 0 : getRangColorType(hrv_lfhfRange.getmRangeColor().trim());
            this.img_lfhf_color.setBackgroundResource(this.colorImageList[LFHFColorType]);
        }
        if (this.bhrvData != null) {
            // Breathing-HRV line layout as read here: field 2 is coherence and field 3 is
            // resonance, both as fractions. Field 1 is not read, and lines with four or fewer
            // fields keep the "0.0" defaults.
            String Coherence = "0.0";
            String resonance = "0.0";
            String[] bhrvDataArray = this.bhrvData.split(",");
            String bhrvFileName = bhrvDataArray[0].trim();
            String BhrvFileTime = bhrvFileName.substring(1, bhrvFileName.indexOf("."));
            if (bhrvDataArray.length > 3) {
                Coherence = bhrvDataArray[2].trim();
                resonance = bhrvDataArray[3].trim();
            }
            if (BhrvFileTime.length() > 11) {
                String year = BhrvFileTime.substring(0, 4);
                String month = BhrvFileTime.substring(4, 6);
                String day = BhrvFileTime.substring(6, 8);
                String hour = BhrvFileTime.substring(8, 10);
                String minute = BhrvFileTime.substring(10, 12);
                this.tv_bhrv_time.setText(getContext().getResources().getString(R.string.String_Record_Last) + year + "/" + month + "/" + day + " " + hour + ":" + minute);
            } else {
                this.tv_bhrv_time.setText(getContext().getResources().getString(R.string.String_Record_Last) + BhrvFileTime);
            }
            double Coheval = Double.valueOf(Coherence).doubleValue();
            double resonanceval = Double.valueOf(resonance).doubleValue();
            // The stored fractions are turned into percentages for display, so 0.4567 is shown as
            // "45.7".
            double coherencePercent = Coheval * 100.0d;
            this.tv_cohe.setText(String.format("%.1f", coherencePercent));
            double resonancePercent = resonanceval * 100.0d;
            this.tv_reso.setText(String.format("%.1f", resonancePercent));
            // The percentage is rounded to one decimal before the lookup, so the range tested is
            // the one for the number on screen: 45.67 becomes "45.7", which parses back as 45.7.
            // Locale.US keeps the decimal point a dot, which Double.valueOf needs to parse.
            SummaryRangEvent coheRange = getRangEvent("bhrv_coherence", Double.valueOf(String.format(Locale.US, "%.1f", coherencePercent)).doubleValue());
            if (coheRange != null) {
                String languageType = getContext().getString(R.string.language_type);
                if (coheRange != null) {
                    if (languageType.equalsIgnoreCase("jp")) {
                        this.tv_cohe_message.setText(coheRange.getmRangeJPMessage());
                    } else if (languageType.equalsIgnoreCase("tw")) {
                        this.tv_cohe_message.setText(coheRange.getmRangeMessage());
                    } else {
                        this.tv_cohe_message.setText(coheRange.getmRangeENMessage());
                    }
                    int cheroanceColorType = getRangColorType(coheRange.getmRangeColor().trim());
                    this.img_cohe_color.setBackgroundResource(this.colorImageList[cheroanceColorType]);
                } else {
                    this.tv_cohe_message.setText("");
                    this.img_cohe_color.setBackgroundResource(this.colorImageList[0]);
                }
                SummaryRangEvent reSonanceRange = getRangEvent("bhrv_resonance", Double.valueOf(String.format(Locale.US, "%.1f", resonancePercent)).doubleValue());
                if (reSonanceRange != null) {
                    if (languageType.equalsIgnoreCase("jp")) {
                        this.tv_reso_message.setText(reSonanceRange.getmRangeJPMessage());
                    } else if (languageType.equalsIgnoreCase("tw")) {
                        this.tv_reso_message.setText(reSonanceRange.getmRangeMessage());
                    } else {
                        this.tv_reso_message.setText(reSonanceRange.getmRangeENMessage());
                    }
                    int resonanceColorType = getRangColorType(reSonanceRange.getmRangeColor().trim());
                    this.img_reso_color.setBackgroundResource(this.colorImageList[resonanceColorType]);
                    // This return only ends the method early; nothing else would run after this
                    // block anyway.
                    return;
                }
                // With no resonance range, the message is emptied and the marker is set to green.
                this.tv_reso_message.setText("");
                this.img_reso_color.setBackgroundResource(this.colorImageList[0]);
            }
        }
    }

    // Maps a range color or sleep level to an index in colorImageList
    private int getRangColorType(String colorName) {
        char c;
        switch (colorName.hashCode()) {
            case -734239628:
                if (colorName.equals("yellow")) {
                    c = 1;
                    break;
                }
                c = 65535;
                break;
            case 98619139:
                if (colorName.equals("green")) {
                    c = 0;
                    break;
                }
                c = 65535;
                break;
            case 112785:
                if (colorName.equals("red")) {
                    c = 2;
                    break;
                }
                c = 65535;
                break;
            case 2405:
                if (colorName.equals("L1")) {
                    c = 3;
                    break;
                }
                c = 65535;
                break;
            case 2406:
                if (colorName.equals("L2")) {
                    c = 4;
                    break;
                }
                c = 65535;
                break;
            case 2407:
                if (colorName.equals("L3")) {
                    c = 5;
                    break;
                }
                c = 65535;
                break;
            case 2408:
                if (colorName.equals("L4")) {
                    c = 6;
                    break;
                }
                c = 65535;
                break;
            default:
                c = 65535;
                break;
        }
        switch (c) {
            case 0:
            case 3:
                return 0;
            case 1:
            case 4:
                return 1;
            case 2:
            case 5:
            case 6:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Finds the first row for the name whose stored colour field, trimmed, equals the given text
     * ignoring case, and returns null if none does. The argument itself is not trimmed, so " L2"
     * would not match.
     */
    private SummaryRangEvent getRangEvent(String RangeName, String RangeColor) {
        DbHelper dbHelper = DbHelper.getDbHelper(getContext());
        SQLiteDatabase dbConnection = dbHelper.openDb();
        SummaryRangeDao summaryRangeDao = new SummaryRangeDao(dbConnection);
        List<SummaryRangEvent> dbList = summaryRangeDao.getRangeForName(RangeName);
        Iterator<SummaryRangEvent> it = dbList.iterator();
        while (true) {
            if (!it.hasNext()) {
                return null;
            }
            SummaryRangEvent DbRangEvent = it.next();
            if (RangeColor.equalsIgnoreCase(DbRangEvent.getmRangeColor().trim())) {
                return DbRangEvent;
            }
        }
    }

    // Range values are stored as "> n", "a ~ b" or "< n"
    private SummaryRangEvent getRangEvent(String RangeName, double RangeValue) {
        try {
            DbHelper dbHelper = DbHelper.getDbHelper(getContext());
            SQLiteDatabase dbConnection = dbHelper.openDb();
            SummaryRangeDao summaryRangeDao = new SummaryRangeDao(dbConnection);
            List<SummaryRangEvent> dbList = summaryRangeDao.getRangeForName(RangeName);
            for (SummaryRangEvent DbRangEvent : dbList) {
                boolean DbStringValid = false;
                String DbString = DbRangEvent.getmRangeValue();
                double DbCompareNum = 0.0d;
                // The ">" form is checked first. Splitting "> 15" on ">" gives an empty string and
                // " 15", which is why the number is read from index 1.
                if (DbString.contains(">")) {
                    String[] DbStringArray = DbString.split(">");
                    if (DbStringArray.length > 0) {
                        DbCompareNum = Double.valueOf(DbStringArray[1].trim()).doubleValue();
                        if (RangeValue > DbCompareNum) {
                            DbStringValid = true;
                        }
                    }
                } else if (DbString.contains("~")) {
                    String[] DbStringArray = DbString.split("~");
                    if (DbStringArray.length > 0) {
                        double DbNum1 = Double.valueOf(DbStringArray[0].trim()).doubleValue();
                        double DbNum2 = Double.valueOf(DbStringArray[1].trim()).doubleValue();
                        // Both ends are inclusive, so with "5 ~ 15" both 5.0 and 15.0 match; a
                        // boundary shared with a "> n" or "< n" row goes to whichever matching row
                        // comes first.
                        if (RangeValue >= DbNum1 && RangeValue <= DbNum2) {
                            DbStringValid = true;
                        }
                    }
                } else if (DbString.contains("<")) {
                    String[] DbStringArray = DbString.split("<");
                    if (DbStringArray.length > 0) {
                        DbCompareNum = Double.valueOf(DbStringArray[1].trim()).doubleValue();
                        // The "<" test is strict: with "< 5", a value of exactly 5.0 does not
                        // match and falls through to later rows.
                        if (RangeValue < DbCompareNum) {
                            DbStringValid = true;
                        }
                    }
                }
                if (DbStringValid) {
                    return DbRangEvent;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private void setInstance() {
        this.mActivity = (MainActivity) getActivity();
    }

    /**
     * Every id must exist in all_result_report_dialog; a view missing from that layout leaves its
     * field null, and showReport dereferences most of these fields without checking for null.
     */
    private void findViews(View v) {
        this.btn_sleep_report = (Button) v.findViewById(R.id.btn_sleep_report);
        this.btn_sleep_play = (Button) v.findViewById(R.id.btn_sleep_play);
        this.btn_hrv_play = (Button) v.findViewById(R.id.btn_hrv_play);
        this.btn_bhrv_play = (Button) v.findViewById(R.id.btn_bhrv_play);
        this.tv_sleep_time = (TextView) v.findViewById(R.id.tv_sleep_time);
        this.tv_hour = (TextView) v.findViewById(R.id.tv_hour);
        this.tv_min = (TextView) v.findViewById(R.id.tv_min);
        this.img_record_color = (ImageView) v.findViewById(R.id.img_record_color);
        this.tv_record_message = (TextView) v.findViewById(R.id.tv_record_message);
        this.tv_avg_spo2 = (TextView) v.findViewById(R.id.tv_avg_spo2);
        this.tv_low_spo2 = (TextView) v.findViewById(R.id.tv_low_spo2);
        this.tv_spo2_message = (TextView) v.findViewById(R.id.tv_spo2_message);
        this.img_spo2_color = (ImageView) v.findViewById(R.id.img_spo2_color);
        this.tv_odi3 = (TextView) v.findViewById(R.id.tv_odi3);
        this.tv_odi4 = (TextView) v.findViewById(R.id.tv_odi4);
        this.tv_odi_message = (TextView) v.findViewById(R.id.tv_odi_message);
        this.img_odi_color = (ImageView) v.findViewById(R.id.img_odi_color);
        this.tv_ct90 = (TextView) v.findViewById(R.id.tv_ct90);
        this.tv_ct90_message = (TextView) v.findViewById(R.id.tv_ct90_message);
        this.img_ct90_color = (ImageView) v.findViewById(R.id.img_ct90_color);
        this.tv_level = (TextView) v.findViewById(R.id.tv_level);
        this.tv_level_message = (TextView) v.findViewById(R.id.tv_level_message);
        this.img_level_color = (ImageView) v.findViewById(R.id.img_level_color);
        this.tv_hrv_time = (TextView) v.findViewById(R.id.tv_hrv_time);
        this.tv_hrv_meanhr = (TextView) v.findViewById(R.id.tv_hrv_meanhr);
        this.tv_hrv_meanhr_message = (TextView) v.findViewById(R.id.tv_hrv_meanhr_message);
        this.img_hrv_meanhr_color = (ImageView) v.findViewById(R.id.img_hrv_meanhr_color);
        this.tv_lf = (TextView) v.findViewById(R.id.tv_lf);
        this.tv_lf_message = (TextView) v.findViewById(R.id.tv_lf_message);
        this.img_lf_color = (ImageView) v.findViewById(R.id.img_lf_color);
        this.tv_hf = (TextView) v.findViewById(R.id.tv_hf);
        this.tv_hf_message = (TextView) v.findViewById(R.id.tv_hf_message);
        this.img_hf_color = (ImageView) v.findViewById(R.id.img_hf_color);
        this.tv_lfhf = (TextView) v.findViewById(R.id.tv_lfhf);
        this.tv_lfhf_message = (TextView) v.findViewById(R.id.tv_lfhf_message);
        this.img_lfhf_color = (ImageView) v.findViewById(R.id.img_lfhf_color);
        this.tv_bhrv_time = (TextView) v.findViewById(R.id.tv_bhrv_time);
        this.tv_cohe = (TextView) v.findViewById(R.id.tv_cohe);
        this.tv_cohe_message = (TextView) v.findViewById(R.id.tv_cohe_message);
        this.img_cohe_color = (ImageView) v.findViewById(R.id.img_cohe_color);
        this.tv_reso = (TextView) v.findViewById(R.id.tv_reso);
        this.tv_reso_message = (TextView) v.findViewById(R.id.tv_reso_message);
        this.img_reso_color = (ImageView) v.findViewById(R.id.img_reso_color);
        this.slepp_layout = (LinearLayout) v.findViewById(R.id.slepp_layout);
        this.bhrv_layout = (LinearLayout) v.findViewById(R.id.bhrv_layout);
        this.hrv_layout = (LinearLayout) v.findViewById(R.id.hrv_layout);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // onCreateView posts the refresh again for a new view.
        this.mHandlerSummaryUpdate.removeCallbacks(this.summaryUpdateRun);
        super.onDestroyView();
    }
}

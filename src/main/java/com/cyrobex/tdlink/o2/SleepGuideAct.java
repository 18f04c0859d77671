/*
 * Shows a guide or questionnaire page chosen by the "contType" extra. Type 1 picks a
 * language-specific guide PDF, and type 30 builds a questionnaire web address that carries the
 * encrypted mail account and the record name. If the settings table already holds the guide PDF,
 * the PDFView renders it from those bytes. Otherwise the WebView loads the computed address and
 * exposes a JavaScript bridge that can open a consultation dialog.
 */
package com.cyrobex.tdlink.o2;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.dao.SettingDao;
import com.cyrobex.tdlink.o2.fragment.OnlineDrWebFragment;
import com.cyrobex.tdlink.o2.model.Setting;
import com.cyrobex.tdlink.o2.util.AES128Utils;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SleepGuideAct extends AppCompatActivity {
    public static final String TAG = "SleepGuideAct";
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private SettingDao settingDao;
    public ImageButton btn_back;
    public WebView webDisplayView;
    public PDFView pdfView;
    private MainActivity mActivity;
    /**
     * Both fields are static, so a launch without extras reuses the previous launch's values. If
     * neither was ever set, contentType is 0, neither branch runs, and the WebView loads an empty
     * address.
     */
    public static String filename;
    public static int contentType;
    public String language_type;
    /**
     * Despite its name, this holds whichever address was computed, and for type 30 that is a web
     * page rather than a PDF.
     */
    public String myPdfUrl = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_faq_displayview);
        // The three views are bound here, and every later step in onCreate dereferences them.
        findViews();

        mDbHelper = DbHelper.getDbHelper(this);
        mDb = mDbHelper.openDb();

        settingDao = new SettingDao(mDb);
        language_type = getResources().getString(R.string.language_type);
        Bundle bundle = getIntent().getExtras();
        Setting seting_data = null;
        String web_url = "";

        // 接收Bundle中的資料
        if (bundle != null) {
            contentType = bundle.getInt("contType");
            filename = bundle.getString("filename");
        }

        // For example, with language_type "tw" the address is api_ip + "/HEFile/info_tw.pdf" and
        // the stored setting "report_guide_tw.pdf" is looked up. Every other language uses the
        // "_en" pair. When the setting exists, its bytes are shown and the address goes unused.
        if (contentType == 1) {
            if (language_type.equalsIgnoreCase("tw")) {
                myPdfUrl = getResources().getString(R.string.api_ip) + "/HEFile/info_tw.pdf";
                seting_data = settingDao.getSettingForName("report_guide_tw.pdf");
            } else {
                myPdfUrl = getResources().getString(R.string.api_ip) + "/HEFile/info_en.pdf";
                seting_data = settingDao.getSettingForName("report_guide_en.pdf");
            }
            web_url = myPdfUrl;
        } else if (contentType == 30) {
            String user_id = SharePreferencesUtils.getValueFromSharedPreferences(SleepGuideAct.this, "USER_ID", "").toString();
            String mFileName = getExternalFilesDir(null).getPath() + "/Spo2File/EXN" + user_id + ".txt";
            File QAFile = new File(mFileName);
            // With no answers file yet, SleepNoteAct is opened on top so the user can answer
            // first. This activity still continues and loads the questionnaire behind it.
            if (!QAFile.exists()) {
                Intent intent = new Intent(SleepGuideAct.this, SleepNoteAct.class);
                intent.putExtra("sleep_file_name", filename + ".txt");
                startActivity(intent);
            }
            String myuem = "";
            String myMailAccount = SharePreferencesUtils.getValueFromSharedPreferences(SleepGuideAct.this, "MailAccount", "").toString();
            // If encryption throws, myuem stays empty and the address carries an empty uem value.
            try {
                myuem = AES128Utils.Encrypt(myMailAccount, TDLinkConst.AESUserIDKey);
            } catch (Exception e) {

            }

            if (language_type.equalsIgnoreCase("tw")) {
                myPdfUrl = getResources().getString(R.string.api_ip) + "/webQuest/index.html?uem=" + myuem + "&rec=" + filename + "&lang=tw";
            } else {
                myPdfUrl = getResources().getString(R.string.api_ip) + "/webQuest/index.html?uem=" + myuem + "&rec=" + filename + "&lang=en";
            }

            web_url = myPdfUrl;
        }

        // seting_data can only be non-null for type 1 with a stored guide, so type 30 always takes
        // the web branch.
        if (seting_data != null) {
            pdfView.setVisibility(View.VISIBLE);
            webDisplayView.setVisibility(View.GONE);
            try {
                // Any failure while reading or loading the PDF is swallowed, and the page does not
                // fall back to the web view.
                ByteArrayInputStream is = new ByteArrayInputStream(seting_data.getConfByteValue());
                pdfView.fromStream(is)
                        .defaultPage(0)
                        .enableDoubletap(true)
                        .onDraw(null)
                        .onPageChange(null)
                        .enableAnnotationRendering(false)
                        .onLoad(null)
                        .load();
            } catch (Exception e) {
            }
        } else {
            pdfView.setVisibility(View.GONE);
            webDisplayView.setVisibility(View.VISIBLE);
            webDisplayView.getSettings().setJavaScriptEnabled(true);
            webDisplayView.getSettings().setSupportZoom(true);
            webDisplayView.getSettings().setBuiltInZoomControls(true);
            webDisplayView.getSettings().setDisplayZoomControls(false);
            webDisplayView.getSettings().setUseWideViewPort(true); //網頁要最佳化來符合螢幕大小
            webDisplayView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webDisplayView.getSettings().setLoadWithOverviewMode(true);
            // Registered before the first load, so page scripts can call consultPage on the object
            // named "weibo" from the start.
            webDisplayView.addJavascriptInterface(new WeiboJsInterface(), "weibo");
            webDisplayView.loadUrl(web_url);
            webDisplayView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Below API 26 the link is loaded into this same view by hand and handled.
                    // From API 26, returning false lets the WebView load it itself. Either way,
                    // navigation stays inside this view.
                    if (Build.VERSION.SDK_INT < 26) {//Android 8.0
                        webView.loadUrl(url);
                        return true;
                    } else {
                        return false;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // Only a challenge from the app's own server (the api_ip host these pages are
                    // loaded from) is answered with the fixed user name and password. Any other
                    // host gets the default handling, which cancels.
                    String apiHost = Uri.parse(getString(R.string.api_ip)).getHost();
                    if (apiHost != null && apiHost.equalsIgnoreCase(host)) {
                        handler.proceed("admin", "YOUR_HTTP_AUTH_PASSWORD"); // 提供身份驗證憑證
                    } else {
                        super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }
            });
        }

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SleepGuideAct.this.finish();
            }
        });

    }

    private void findViews() {
        webDisplayView = (WebView) findViewById(R.id.webDisplayView);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        btn_back = (ImageButton) findViewById(R.id.btn_back);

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
    public void onDestroy() {
        super.onDestroy();
        if (webDisplayView != null) {
            // Passing true also removes the cache files on disk, not only the in-memory cache.
            webDisplayView.clearCache(true);
        }
    }

    public class WeiboJsInterface {
        @JavascriptInterface
        public void consultPage(String dataSet) {
            try {
                JSONObject object = new JSONObject(dataSet);
                // Expects a JSON string such as {"state":"show"}. A missing "state" key or
                // malformed JSON throws a JSONException, which is printed. Any state other than
                // "show" (compared ignoring case) is only logged.
                Log.e("consultPage", object.getString("state"));
                if (object.getString("state").equalsIgnoreCase("show")) {
                    // The dialog is shown from the UI thread, not this bridge thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            OnlineDrWebFragment.newInstance().show(getSupportFragmentManager(), "FRAGMENT_SETTING_METER");
                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}

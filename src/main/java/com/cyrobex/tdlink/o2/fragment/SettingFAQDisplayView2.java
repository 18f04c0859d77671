/*
 * Shows one help document, chosen by the static contentType and reportName that newInstance sets,
 * inside a full-screen dialog. onCreateView opens the settings database, builds the document
 * address from the type and the language_type string resource, then either renders a PDF from
 * bytes stored in a Setting row with PDFView or loads the address into the WebView. Most PDFs go
 * through the Google Docs viewer, type 9 loads an image directly, and the WebViewClient keeps
 * navigation inside the view and answers HTTP auth only for the api_ip host. The back key and the
 * back button both dismiss the dialog.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.dao.SettingDao;
import com.cyrobex.tdlink.o2.model.Setting;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * 顯示PDF檔
 *
 */

public class SettingFAQDisplayView2 extends FullScreenDialogFragmentBase {

    final public static String TAG = SettingFAQDisplayView.class.getSimpleName();

    private MainActivity mActivity;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private SettingDao settingDao;

    public WebView webDisplayView;
    public PDFView pdfView;

    /**
     * These are static, so they are shared by every instance: the values from the latest
     * newInstance call are the ones read when any instance next builds its view.
     */
    public static int contentType;//0：睡眠血氧濃度報告書1：APP使用說明2:睡眠呼吸中止症3：自律神經報告4：共振呼吸報告
    public static String reportName;//報告檔名

    public String language_type;
    public String myPdfUrl = "";
    public File pdfFile;
    public ImageButton btn_back;

    /**
     * The arguments Bundle stays empty; kind and name go into the static fields, so this must be
     * called right before the fragment is shown.
     */
    public static SettingFAQDisplayView2 newInstance(int kind,String name) {
        SettingFAQDisplayView2 fragment = new SettingFAQDisplayView2();
        fragment.setArguments(new Bundle());
        contentType = kind;
        reportName = name;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.setting_faq_displayview, container, false);
        findViews(rootView);

        // The DAO is built on the database opened here, and it is needed further down for types
        // whose PDF exists on external storage.
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        settingDao = new SettingDao(mDb);

        // Returning true consumes the back key, so the dialog is dismissed here rather than by the
        // default dialog back handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();

                    return true;
                }
                return false;
            }
        });

        // The check ignores case, so "tw" or "TW" picks the Chinese file and any other value picks
        // the English one.
        language_type = getActivity().getResources().getString(R.string.language_type);
        String myUrl="";
        // Each PDF type forms api_ip plus "/HEFile/" plus a file name and wraps it in the Google
        // Docs viewer with embedded=true; for example type 0 with "tw" gives api_ip +
        // "/HEFile/info_tw.pdf" inside that viewer address. A type outside these branches leaves
        // myUrl empty.
        if (contentType == 0){
            if(language_type.equalsIgnoreCase("tw")) {
                myPdfUrl = getResources().getString(R.string.api_ip) + "/HEFile/info_tw.pdf";
            }else{
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/info_en.pdf";
            }
            myUrl = "http://docs.google.com/gview?embedded=true&url="+myPdfUrl;
        }else if (contentType == 1){
            if(language_type.equalsIgnoreCase("tw")) {
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/app_qsg_fora_tw.pdf";
            }else{
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/app_qsg_fora_en.pdf";
            }
            myUrl = "http://docs.google.com/gview?embedded=true&url="+myPdfUrl;
        }else if (contentType == 2){
            // Only types 2 and 3 set pdfFile, and always to the _tw file name, whatever the
            // language, so the local lookup below uses the same key for both languages.
            pdfFile = new File(getActivity().getExternalFilesDir(null).getPath()+"/FAQFile/osa_info_tw.pdf");
            if(language_type.equalsIgnoreCase("tw")) {
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/osa_info_tw.pdf";
            }else{
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/osa_info_en.pdf";
            }
            myUrl = "http://docs.google.com/gview?embedded=true&url="+myPdfUrl;
        }else if (contentType == 3){
            pdfFile = new File(getActivity().getExternalFilesDir(null).getPath()+"/FAQFile/hrv_info_tw.pdf");
            if(language_type.equalsIgnoreCase("tw")) {
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/hrv_info_tw.pdf";
            }else{
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/hrv_info_en.pdf";
            }
            myUrl = "http://docs.google.com/gview?embedded=true&url="+myPdfUrl;
        }else if (contentType == 4){
            if(language_type.equalsIgnoreCase("tw")) {
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/bhrv_info_tw.pdf";
            }else{
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/bhrv_info_en.pdf";
            }
            myUrl = "http://docs.google.com/gview?embedded=true&url="+myPdfUrl;
        }else if (contentType == 9){
            if(language_type.equalsIgnoreCase("tw")) {
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/"+reportName+"_tw_more.png";
            }else{
                myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/"+reportName+"_en_more.png";
            }
            myUrl = myPdfUrl;
        }else if (contentType == 22){
            if(language_type.equalsIgnoreCase("tw")) {
                myPdfUrl = "http://device-maker.example/app/content2/app_feature_tw.pdf";
            }else{
                myPdfUrl = "http://device-maker.example/app/content2/app_feature_en.pdf";
            }
            myUrl = "http://docs.google.com/gview?embedded=true&url="+myPdfUrl;
        }

        //顯示圖檔或網址工具
        webDisplayView.getSettings().setJavaScriptEnabled(true);
        // Zoom is turned on with the on-screen controls hidden, so only pinch-zoom is available.
        // The wide-viewport and overview settings make a wide page or image start scaled to fit
        // the screen width.
        webDisplayView.getSettings().setSupportZoom(true);
        webDisplayView.getSettings().setBuiltInZoomControls(true);
        webDisplayView.getSettings().setDisplayZoomControls(false);
        webDisplayView.getSettings().setUseWideViewPort(true);    ////自適應螢幕
        webDisplayView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN); //自動縮放檔案適應手機螢幕
        webDisplayView.getSettings().setLoadWithOverviewMode(true); //縮放至螢幕的大小

        // The WebView is used when the type has no local file or the local file is missing.
        if (pdfFile!=null){
            if(pdfFile.exists()){
                try {
                    // The file is used only to test for existence. The PDF bytes come from the
                    // Setting row whose name equals the file's name, so if that row is missing or
                    // loading throws, neither view gets content.
                    Setting appContent = settingDao.getSettingForName(pdfFile.getName());
                    if(appContent!=null) {
                        // Renders from page 0 with double-tap zoom and annotations on. The null
                        // callbacks mean no draw, page or load hooks are attached.
                        pdfView.fromBytes(appContent.getConfByteValue()).defaultPage(0).enableDoubletap(true)
                                .onDraw(null).onPageChange(null).enableAnnotationRendering(true).onLoad(null).enableDoubletap(true).load();
                    }
                }catch (Exception e){}
            }else{
                webDisplayView.loadUrl(myUrl);
            }
        }else{
            webDisplayView.loadUrl(myUrl);
        }

        // This is the host part of api_ip, used to decide which HTTP auth requests get
        // credentials. If api_ip has no host this is null, and every auth request is cancelled.
        final String apiHost = Uri.parse(getResources().getString(R.string.api_ip)).getHost();

        // The client is set after loadUrl has been called, but it still applies to redirects and
        // links of that load, because the load runs asynchronously after this method returns.
        webDisplayView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Below Android O the link is reloaded into the same view and marked handled. On O
                // and later, returning false lets the WebView load it itself, so in both cases
                // links stay inside the view and no browser opens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    view.loadUrl(url);
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler, String host, String realm) {
                // The fixed credentials are sent only when the requesting host equals the api_ip
                // host, ignoring case. Any other host gets a cancel.
                if (host != null && apiHost != null && host.equalsIgnoreCase(apiHost)) {
                    handler.proceed("admin","YOUR_PASSWORD");
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        // Closes the dialog, just like the back key.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    private void setInstance() {
    }

    /**
     * The layout must contain all three ids, because the fields are used without null checks in
     * onCreateView.
     */
    private void findViews(View view) {
        webDisplayView = view.findViewById(R.id.webDisplayView);
        pdfView = view.findViewById(R.id.pdfView);
        btn_back = view.findViewById(R.id.btn_back);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}

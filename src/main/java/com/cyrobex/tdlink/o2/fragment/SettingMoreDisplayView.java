/*
 * Shows an image chosen by a report name in a full-screen dialog. The image comes from bytes
 * stored in the local settings table or, when none are stored, from a URL loaded into a WebView.
 * newInstance writes the kind and name into static fields, and onCreateView reads them. Only kind
 * 9 builds a URL and performs the database lookup. The back key and the back button both just
 * dismiss, and onDestroy clears the WebView cache.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.dao.SettingDao;
import com.cyrobex.tdlink.o2.model.Setting;
import com.cyrobex.tdlink.o2.util.DbHelper;

public class SettingMoreDisplayView extends FullScreenDialogFragmentBase {
    public static final String TAG = "SettingMoreDisplayView";

    public WebView webDisplayView;
    /**
     * This is set only in the contentType 9 branch; otherwise it keeps its initial value when
     * handed to the WebView.
     */
    public String myPdfUrl="";
    private MainActivity mActivity;
    /**
     * These are static, so every instance shares the name and kind from the latest newInstance
     * call.
     */
    public static String reportName;
    public static int contentType;
    public static SettingMoreDisplayView newInstance(int kind, String name) {
        SettingMoreDisplayView fragment = new SettingMoreDisplayView();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        // The kind and name go into the static fields, not into the arguments Bundle. onCreateView
        // reads them from there.
        contentType=kind;
        reportName=name;
        return fragment;
    }

    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    private SettingDao settingDao;
    public ImageButton btn_back;
    public ImageView imgWarningView;
    public String language_type;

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
        View mainView = inflater.inflate(R.layout.setting_more_displayview, container, false);

        findViews(mainView);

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

        Setting setting=null;
        mDbHelper = DbHelper.getDbHelper(getActivity());
        mDb = mDbHelper.openDb();
        settingDao=new SettingDao(mDb);

        language_type=getActivity().getResources().getString(R.string.language_type);
        String imgName="";

        // For kind 9 the file name is reportName plus "_tw_more.png" when the language is "tw" and
        // "_en_more.png" otherwise. The URL is the api_ip resource plus "/HEFile/" plus that name.
        // For example, report "A" under "tw" gives imgName "A_tw_more.png". The same imgName is
        // the key for the local lookup.
        if (contentType==9) {
            if (language_type.equalsIgnoreCase("tw")) {
                myPdfUrl = getResources().getString(R.string.api_ip) + "/HEFile/" + reportName + "_tw_more.png";
                imgName=reportName+"_tw_more.png";
            } else {
                myPdfUrl = getResources().getString(R.string.api_ip) + "/HEFile/" + reportName + "_en_more.png";
                imgName=reportName+"_en_more.png";
            }
            setting = settingDao.getSettingForName(imgName);
        }

        //local has this image
        if(setting!=null){
            byte[] image = setting.getConfByteValue();
            // decodeByteArray returns null for bytes it cannot decode, and passing null to
            // setImageBitmap just leaves the ImageView without an image.
            Bitmap bitmap = BitmapFactory.decodeByteArray(image,0,image.length);
            imgWarningView.setImageBitmap(bitmap);
        }else {
            // The WebView is set up with JavaScript on and pinch zoom with hidden zoom buttons.
            // Wide viewport plus overview mode lets a large image fit the screen width at first.
            webDisplayView.getSettings().setJavaScriptEnabled(true);
            webDisplayView.getSettings().setSupportZoom(true);
            webDisplayView.getSettings().setBuiltInZoomControls(true);
            webDisplayView.getSettings().setDisplayZoomControls(false);
            webDisplayView.getSettings().setUseWideViewPort(true);
            webDisplayView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webDisplayView.getSettings().setLoadWithOverviewMode(true);


            webDisplayView.loadUrl(myPdfUrl);
            webDisplayView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Below API 26 each navigation is loaded manually in this same WebView and
                    // marked handled. From API 26 on, returning false lets the WebView load it
                    // itself. Either way, links stay inside the view rather than opening a
                    // browser.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        view.loadUrl(url);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    // This answers any HTTP authentication challenge, from any host or realm, with
                    // one fixed user name and password.
                    handler.proceed("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD"); // 帳號密碼。
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                }
            });
        }

        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the settings menu, this dialog hides no activity layout, so dismissing is
                // all the back button needs to do.
                dismiss();
            }
        });


        return mainView;
    }

    private void setInstance() {

    }

    private void findViews(View mainView) {
        webDisplayView = (WebView)mainView.findViewById(R.id.webDisplayView);
        imgWarningView=(ImageView)mainView.findViewById(R.id.imgWarningView);
        btn_back = (ImageButton) mainView.findViewById(R.id.btn_back);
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
        // clear the WebView cache
        if (webDisplayView != null) {
            // clearCache(true) also deletes the WebView's disk cache, so the next showing fetches
            // the image again unless it is stored locally.
            webDisplayView.clearCache(true);
        }
    }


}

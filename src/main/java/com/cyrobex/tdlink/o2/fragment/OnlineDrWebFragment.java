/*
 * Shows a full-screen dialog with a WebView that loads an online doctor consultation page, whose
 * URL is built from the configured web base, the stored user id, a one-time order number, the
 * language and the app version. The page's scripts call the WeiboJsInterface methods, exposed as
 * "weibo", to show or hide the back controls, open the license dialog or open an external link.
 * Each bridge call is ignored unless mPageUrl, which the WebViewClient keeps current, has the web
 * base's scheme, host and port. Bridge calls that touch views post their work to the main looper,
 * because WebView runs JavascriptInterface methods on its own thread. Destroying the fragment
 * writes false to the "isFrOnlineDrExist" preference.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackListener;
import com.cyrobex.tdlink.o2.util.FAEventUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDrWebFragment extends FullScreenDialogFragmentBase {

    /**
     * Set from the attached context in onAttach, then replaced by getActivity() in onCreate. Used
     * for preferences, resources and the package manager.
     */
    private Context mActivity;
    public static final String TAG = OnlineDrWebFragment.class.getSimpleName();

    public String orderNum="";

    private FAEventUtils mFAEvent;

    private LicenseFragmentNew LicenseFm;

    public ImageView imgBack;
    public WebView webDisplayView;

    public ImageButton btnBack;

    /**
     * Stays null until onCreateView parses it, so isWebHostPage returns false for any bridge call
     * made before then.
     */
    private Uri mWebBase;
    /**
     * Volatile because the WebViewClient callbacks write it on the UI thread while the bridge
     * methods read it on WebView's JavaScript thread.
     */
    private volatile String mPageUrl;

    public OnlineDrWebFragment() {

    }

    /**
     * The arguments bundle is always empty; everything the page needs is read from preferences in
     * onCreateView.
     */
    public static OnlineDrWebFragment newInstance(){
        OnlineDrWebFragment frOnlineDr=new OnlineDrWebFragment();
        final Bundle args=new Bundle();
        frOnlineDr.setArguments(args);

        return frOnlineDr;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity=context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fm_online_dr, container, false);
        findViews(root);
        mFAEvent=new FAEventUtils(getContext());

        FileUtils.BLEConnectLog(getContext(),"醫生線上預約");

        // With no stored id, the empty default still produces "u=" with an empty value.
        String uid=SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                "en_user_id", "").toString();

        String webBase=mActivity.getResources().getString(R.string.api_ip_fora_web);
        mWebBase=Uri.parse(webBase);
        String webUrl=webBase+"/consult/?u="+uid;
        String order=SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "order_num", "").toString();

        // The order number is used once: it is cleared right after being appended, so the next
        // opening of the page sends no "o" parameter.
        if (!order.equalsIgnoreCase("")) {
            webUrl+="&o="+order;
            SharePreferencesUtils.setValueToSharedPreferences(mActivity, "order_num", "");
        }

        //根據語系調用對應的網頁
        if(getContext().getResources().getString(R.string.language_type).equalsIgnoreCase("tw")) {
            webUrl+="&lang=tw";
        }
        else {
            webUrl+="&lang=en";
        }

        PackageManager pm = mActivity.getPackageManager();
        try {

            // If the package lookup throws or versionName is empty, the URL is loaded without a
            // "v" parameter.
            PackageInfo info = pm.getPackageInfo(mActivity.getPackageName(), 0);

            if(info.versionName.length() > 0)
                 webUrl += "&v="+info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        webDisplayView.getSettings().setJavaScriptEnabled(true);
        webDisplayView.loadUrl(webUrl);


        // Page scripts reach the methods of WeiboJsInterface as weibo.back, weibo.vip and
        // weibo.productLink.
        webDisplayView.addJavascriptInterface(new WeiboJsInterface(), "weibo");

        webDisplayView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Below Android O the URL is loaded into this same view and true is returned; from
                // O on, false lets WebView load it itself. In both cases the navigation stays
                // inside this WebView.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    view.loadUrl(url);
                    return true;
                }else {
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records each page start so that the bridge guard checks the page currently
                // shown.
                mPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Also records URLs reported on history updates, so mPageUrl follows navigations
                // that do not start a new page load.
                mPageUrl = url;
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only the configured web base's host gets the credentials; others get the default
                // handling, which cancels.
                if (mWebBase.getHost() != null && mWebBase.getHost().equalsIgnoreCase(host)) {
                    handler.proceed("admin","YOUR_PASSWORD");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        return root;
    }

    private void setInstance(){
        mActivity=getActivity();
    }

    private boolean isWebHostPage() {
        String pageUrl = mPageUrl;
        Uri base = mWebBase;
        if (pageUrl == null || base == null || base.getScheme() == null || base.getHost() == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        return base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost().equalsIgnoreCase(page.getHost())
                && base.getPort() == page.getPort();
    }

    /**
     * Posted to the main looper because it is called from bridge methods, which do not run on the
     * UI thread. Hiding makes both controls INVISIBLE, so they keep their layout space, and
     * disables the button.
     */
    private void showBack(boolean active){

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (active){
                    imgBack.setVisibility(View.VISIBLE);
                    btnBack.setVisibility(View.VISIBLE);
                    btnBack.setEnabled(true);
                }
                else{
                    imgBack.setVisibility(View.INVISIBLE);
                    btnBack.setVisibility(View.INVISIBLE);
                    btnBack.setEnabled(false);
                }
            }
        });
    }

    //跳出會員頁面
    private void showLicensePage() {
        // Runs on the main looper for the same reason as showBack. The dialog's callback decides
        // whether the web page is sent back to its index.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override

            public void run() {

                LicenseFm = LicenseFragmentNew.newInstance(new OnCallbackListener() {
                    @Override
                    public void onCallback() {

                        // Only a stored status of 1 acts: the status is reset to 0 first, so a
                        // second callback does nothing, and then the page's toPage('index')
                        // function is called.
                        int orderStatus = (Integer)SharePreferencesUtils.getValueFromSharedPreferences(mActivity,
                                "order_status", 0);
                        if (orderStatus==1){
                            SharePreferencesUtils.setValueToSharedPreferences(mActivity,"order_status" ,0);
                            webDisplayView.loadUrl("javascript:toPage('index')");
                        }
                    }
                 });

                // Shown through the child fragment manager, so the dialog is tied to this
                // fragment.
                LicenseFm.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
            }
        });
    }

    public class WeiboJsInterface {

        @JavascriptInterface  //Android App與Web頁面連接互通
        public void back(String jsonStr) {
            // Drops calls from pages outside the web base. For example, a page on another host
            // can't toggle the controls.
            if (!isWebHostPage()) {
                return;
            }
            try {
                JSONObject obj = new JSONObject(jsonStr);
                // A missing "state" key or malformed JSON throws JSONException, which is caught
                // and leaves the controls unchanged. Any value other than "show" hides them.
                String visible = obj.getString("state");
                if (visible.equalsIgnoreCase("show")) {
                    showBack(true);
                }
                else {
                    showBack(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface  //Android App與Web頁面連接互通
        public void vip(String jsonStr) {

            if (!isWebHostPage()) {
                return;
            }
            try {
                JSONObject obj = new JSONObject(jsonStr);
                // Values other than "show" are ignored. Unlike back, nothing here ever closes the
                // dialog.
                String visible = obj.getString("state");
                if (visible.equalsIgnoreCase("show")) {
                    showLicensePage();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void productLink(String jsonStr){

            if (!isWebHostPage()) {
                return;
            }
            try {
                JSONObject obj = new JSONObject(jsonStr);
                String visible = obj.getString("state");
                if (visible.equalsIgnoreCase("show")) {
                    // Without a "link" key nothing happens. Otherwise the link is logged and
                    // handed to whatever app handles ACTION_VIEW for that URI.
                    if (obj.has("link")) {
                        String link = obj.getString("link");
                        FileUtils.BLEConnectLog(getContext(),"點擊連結:"+link);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));
                        startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both back controls start visible until the page calls back with another state. The button
     * closes the whole dialog rather than stepping back in web history.
     */
    private void findViews(View root){
        imgBack=(ImageView)root.findViewById(R.id.img_back_online_dr);
        imgBack.setVisibility(View.VISIBLE);

        btnBack=(ImageButton)root.findViewById(R.id.btn_back_online_dr);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        webDisplayView=(WebView)root.findViewById(R.id.webview_online_dr);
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
        // Written as false when the fragment is destroyed.
        SharePreferencesUtils.setValueToSharedPreferences(mActivity, "isFrOnlineDrExist", false);
    }
}

/*
 * Shows the web page at the api_ip resource plus "/index.jsp" in a WebView and lets that page hand
 * a user id back to the app. Link loading and JavaScript alerts go through the same kind of
 * clients as the registration screen, and the page reaches WeiboJsInterface as window.weibo.
 * onPageStarted records the current URL in mLoadedUrl, and the bridge's userid method checks it
 * against mWebBase before storing the id and popping the back stack. Any FragmentActivity can host
 * it.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportFragment extends BaseFragment {
    private FragmentActivity mActivity;
    public static final String TAG = "RegisterWebFragment";
    public WebView webDisplayView;
    private String mWebBase;
    /**
     * Set on the UI thread in onPageStarted and read by bridge calls on a WebView thread; volatile
     * keeps the latest URL visible there.
     */
    private volatile String mLoadedUrl;

    public static ReportFragment newInstance() {
        ReportFragment fragment = new ReportFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fm_regweb, container, false);
        findViews(view);

        // The origin reference is the api_ip resource, the same base the page URL below is built
        // from, so only pages on its scheme, host and port can use the bridge.
        mWebBase = mActivity.getResources().getString(R.string.api_ip);
        webDisplayView.getSettings().setJavaScriptEnabled(true);
        webDisplayView.loadUrl(mActivity.getResources().getString(R.string.api_ip) + "/index.jsp");
        webDisplayView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                mLoadedUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Below API 26 links are handled here: a URL containing "pdf" anywhere opens
                // through an ACTION_VIEW intent and others load in this WebView, with true
                // blocking the default load. From API 26 on, false lets the WebView load every
                // link itself.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (url.contains("pdf")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    } else {
                        view.loadUrl(url);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        webDisplayView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
            {
                android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(getActivity());
                builder.setTitle(message).setMessage("")
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener()
                                {

                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1)
                                    {
                                    }
                                });
                android.app.AlertDialog dialog=builder.create();
                dialog.show();
                // Confirming straight after show() lets the page's alert() return without waiting
                // for the OK button, which only closes the dialog.
                result.confirm();
                return true;
            }
        });

        webDisplayView.addJavascriptInterface(new WeiboJsInterface(), "weibo");

        return view;
    }

    /**
     * 取得view
     *
     * @param view
     */
    private void findViews(View view) {
        this.webDisplayView = view.findViewById(R.id.webDisplayView);
    }

    /**
     * True only when the last started URL shares host and scheme (case ignored) and port with
     * mWebBase. An explicit port such as ":8080" never matches a base that names none, since
     * Uri.getPort returns -1 for the latter.
     */
    private boolean isPageFromWebBase() {
        String page = mLoadedUrl;
        if (page == null || mWebBase == null) {
            return false;
        }
        Uri pageUri = Uri.parse(page);
        Uri baseUri = Uri.parse(mWebBase);
        return pageUri.getHost() != null
                && pageUri.getHost().equalsIgnoreCase(baseUri.getHost())
                && pageUri.getScheme() != null
                && pageUri.getScheme().equalsIgnoreCase(baseUri.getScheme())
                && pageUri.getPort() == baseUri.getPort();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public class WeiboJsInterface {
        @JavascriptInterface
        public void userid(String body) {
            // Calls from other origins, or before any page has started, are ignored.
            if (!isPageFromWebBase()) {
                return;
            }
            try
            {
                JSONObject json = new JSONObject(body);
                // A missing "body" field throws here, so nothing is stored and the back stack is
                // left as it is; the exception is only printed.
                Log.e("userid", json.getString("body"));

                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "USER_ID", json.getString("body")); // 設定UserID

                // Storing the id ends this screen; unlike the registration flow no other fields
                // are read and no requests are started.
                getFragmentManager().popBackStack();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A back key with web history steps back in the page; every other case, including other key
     * codes, pops this fragment.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webDisplayView.canGoBack()) {
            webDisplayView.goBack();//返回上一頁面
        } else {
            getFragmentManager().popBackStack();
        }
    }

}

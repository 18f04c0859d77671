/*
 * Hosts the login and registration web page in a WebView and turns the page's sign-in result into
 * app state. onCreateView picks the page URL from the language resource, routes link loads and
 * JavaScript alerts through its own clients, and exposes WeiboJsInterface to the page as "weibo".
 * The WebViewClient records each page URL as it starts in mLoadedUrl, and the bridge's userid
 * method reads that field to accept calls only from pages on the web base. An accepted call stores
 * the user id and mail details in shared preferences, starts the profile and summary requests,
 * posts RegisterFinishEvent and leaves the screen.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.constant.PreferenceKey;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.model.RegisterFinishEvent;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.DevicesInfo;
import com.cyrobex.tdlink.o2.util.FAEventUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWebFragment extends BaseFragment{
	private MainActivity mActivity;
	private FAEventUtils mFAEvent;
	public static final String TAG = "RegisterWebFragment";
	public WebView webDisplayView;
	private String mWebBase;
	/**
	 * Written on the UI thread by onPageStarted and read by bridge calls, which WebView runs on
	 * another thread; volatile makes the latest write visible to that reader.
	 */
	private volatile String mLoadedUrl;

	public static RegisterWebFragment newInstance() {
		RegisterWebFragment fragment = new RegisterWebFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The cast throws ClassCastException unless the host activity is a MainActivity;
		// setInstance assigns the same field again in onCreate.
		mActivity = (MainActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fm_regweb, container, false);
		findViews(view);

		mFAEvent = new FAEventUtils(getContext());

		FileUtils.BLEConnectLog(getContext(), "登入註冊頁面顯示");

		String languagecountry = getContext().getResources().getString(R.string.language_type);
		// Kept as the reference for isPageFromWebBase, so bridge calls are accepted only from
		// pages on the same scheme, host and port as this resource.
		mWebBase = this.mActivity.getResources().getString(R.string.api_ip_taidoc_web);
		String CyroBexWeb = this.mActivity.getResources().getString(R.string.api_ip_taidoc_web) + "/index_fora.jsp";
		// Only "tw" and "jp" (case ignored) add a lang parameter; for example "JP" yields base +
		// "/index_fora.jsp?lang=jp", while any other value loads base + "/index_fora.jsp" with no
		// parameter.
		if (languagecountry.equalsIgnoreCase("tw")) {
			CyroBexWeb = this.mActivity.getResources().getString(R.string.api_ip_taidoc_web) + "/index_fora.jsp?lang=tw";
		} else if (languagecountry.equalsIgnoreCase("jp")) {
			CyroBexWeb = this.mActivity.getResources().getString(R.string.api_ip_taidoc_web) + "/index_fora.jsp?lang=jp";
		}
		webDisplayView.getSettings().setJavaScriptEnabled(true);
		webDisplayView.loadUrl(CyroBexWeb);
		webDisplayView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// The only place mLoadedUrl is set, so it holds the URL of the most recently
				// started page, including links loaded in this WebView.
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
				// Below API 26 every link is handled here and returning true stops the WebView's
				// own load: a URL containing "pdf" anywhere, such as ".../guide.pdf", goes to an
				// ACTION_VIEW intent for another app, and anything else is loaded again in this
				// WebView. From API 26 on, returning false lets the WebView load every link
				// itself, pdf ones included.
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
				// confirm() runs right after show(), so the page's alert() returns at once instead
				// of waiting; the OK button only closes the dialog.
				result.confirm();
				return true;
			}
		});

		// Every page loaded in this WebView can reach this object as window.weibo, which is why
		// userid first checks the page origin.
		webDisplayView.addJavascriptInterface(new WeiboJsInterface(), "weibo");

		// Shown each time the view is created, on top of the web page.
		AlertDialogUtils.showOK(mActivity, mActivity.getResources().getString(R.string.String_Register_AlertInfo), mActivity.getResources().getString(R.string.String_Register_Info));

		return view;
	}

	/**
	 * 實體化
	 */
	private void setInstance() {
		mActivity = (MainActivity) getActivity();
	}

	/**
	 * 取得view
	 *
	 * @param view
	 */
	private void findViews(View view) {
		this.webDisplayView = view.findViewById(R.id.webDisplayView);
	}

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

	/**
	 * Methods here are called from page JavaScript, on a WebView thread rather than the UI thread.
	 */
	public class WeiboJsInterface {
		@JavascriptInterface
		public void userid(String body) {
			// Calls from any other origin, or before any page has started, are dropped with no
			// effect.
			if (!isPageFromWebBase()) {
				return;
			}
			try
			{
				// The body must be a JSON object with fields "body" (the user id), "MailState" and
				// "MailAccount"; a missing field throws JSONException, caught below, after any
				// earlier preference writes have already been made.
				JSONObject json = new JSONObject(body);
				Log.e("userid", json.getString("body"));

				SharePreferencesUtils.setValueToSharedPreferences(RegisterWebFragment.this.getActivity(), "USER_ID", json.getString("body")); // 設定UserID

				String MailState = json.getString("MailState");
				// MailState is stored as an Integer, so it must be a numeric string such as "0" or
				// "1".
				SharePreferencesUtils.setValueToSharedPreferences(RegisterWebFragment.this.getActivity(), "MailState", Integer.valueOf(MailState)); // 設定Mail註冊狀態

				String MailAccount = json.getString("MailAccount");
				Log.e("mailAccount", MailAccount);
				SharePreferencesUtils.setValueToSharedPreferences(RegisterWebFragment.this.getActivity(), "MailAccount", MailAccount); // 設定Mail帳號

				//取得UserID
				String User_ID = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();
				String User_mail = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "MailAccount", "").toString();

				// The id and mail account are read back from preferences, so they equal the values
				// just written; an empty id skips both request blocks here and below, while the
				// mail alert, event and navigation still run.
				if (!User_ID.equalsIgnoreCase(""))
				{
					// 取得用戶個資
					List<NameValuePair> params = new ArrayList<NameValuePair>(1);
					params.add(new BasicNameValuePair("user_id", User_ID));
					// Each HttpAsyncTask gets its parameters, the activity and an action name, and
					// is executed with that same name; the profile and summary requests are
					// started one after the other without waiting for each other.
					HttpAsyncTask UProfile = new HttpAsyncTask(params, mActivity, "UserProfileAES");
					UProfile.execute("UserProfileAES");

					// 取得年、月、日匯總資料
					List<NameValuePair> params_Sum = new ArrayList<NameValuePair>(2);
					params_Sum.add(new BasicNameValuePair("user_id", User_ID));
					params_Sum.add(new BasicNameValuePair("user_email", User_mail));
					HttpAsyncTask Sum = new HttpAsyncTask(params_Sum, mActivity, "SummaryRangeDataAES");
					Sum.execute("SummaryRangeDataAES");
				}

				if (!User_ID.equalsIgnoreCase("")) {
					String country = "";
					String lang = "";
					Locale locale;
					// API 24 and later read the first entry of the locale list; older versions use
					// the single configuration locale. A null locale leaves country and lang as
					// empty strings.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						locale = getResources().getConfiguration().getLocales().get(0);
					} else {
						locale = getResources().getConfiguration().locale;
					}

					if (locale != null) {
						country = locale.getCountry();
						lang = locale.getLanguage();
					}

					String app_os = "Andorid " + DevicesInfo.getInstance(mActivity).getSystemVersion(); // 手機作業系統
					String app_type  = "iFORA O2"; //APP型號
					String app_version = DevicesInfo.getInstance(mActivity).getVersionName(); //APP版本
					String phone_model = DevicesInfo.getInstance(mActivity).getDevicesName(); //Mobile型號

					// Seven pairs describe the user, locale, OS, app and phone for the
					// UpdateUserProfileAES request.
					List<NameValuePair> params = new ArrayList<NameValuePair>(7);
					params.add(new BasicNameValuePair("user_id", User_ID));
					params.add(new BasicNameValuePair("country", country));
					params.add(new BasicNameValuePair("lang", lang));
					params.add(new BasicNameValuePair("app_os", app_os));
					params.add(new BasicNameValuePair("app_type", app_type));
					params.add(new BasicNameValuePair("app_version", app_version));
					params.add(new BasicNameValuePair("phone_model", phone_model));
					HttpAsyncTask APIAction = new HttpAsyncTask(params, mActivity, "UpdateUserProfileAES");
					APIAction.execute("UpdateUserProfileAES");
				}

				// A MailState of "0" schedules the check-email alert 3000 ms later on the main
				// looper; the runnable is never removed, so it still runs after this fragment has
				// been replaced.
				if (MailState.equalsIgnoreCase("0")) {
					Handler handler = new Handler(Looper.getMainLooper());
					Runnable runnable = new Runnable() {
						public void run() {
							AlertDialogUtils.showOK(mActivity, mActivity.getResources().getString(R.string.String_Home_AlertCheckEmail), mActivity.getResources().getString(R.string.String_Home_CheckEmail));
						}
					};
					handler.postDelayed(runnable, 3000); // 3秒後執行runnable

				}

				FileUtils.BLEConnectLog(getContext(), "登入或註冊成功");
				// The event is posted before the navigation runnable is queued, so subscribers
				// hear of the finished registration while this screen may still be showing.
				EventBus.getDefault().post(new RegisterFinishEvent("Register Finish"));
				// With more than one back-stack entry, return to the previous screen. Otherwise
				// replace the content with DataFragment. This runs on the UI thread, not the
				// bridge thread this method is called on.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (RegisterWebFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
							getFragmentManager().popBackStack();
						} else {
							DataFragment dataFragment = DataFragment.newInstance();
							if (dataFragment != null) {
								FragmentManager fm = getActivity().getSupportFragmentManager();
								FragmentTransaction fragmentTransaction = fm.beginTransaction();
								fragmentTransaction.replace(R.id.fragment_content, dataFragment, "DataFragment");
								fragmentTransaction.commit();
							}
						}
					}
				});

				// These resets run on the bridge thread right after the navigation is queued, so
				// they may finish before or after the fragment change.
				PreferenceKey.BLE_ShowHelp_Type = 0;
				SharePreferencesUtils.setValueToSharedPreferences(RegisterWebFragment.this.getActivity(), "Sleep_Show3HourHelp_Type", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a back key with web history steps back inside the page; any other key code, or back
	 * with no history, leaves the screen the same way userid does: pop when more than one
	 * back-stack entry exists, otherwise replace the content with DataFragment.
	 */
	public void onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webDisplayView.canGoBack()) {
			webDisplayView.goBack();//返回上一頁面
		} else  if (RegisterWebFragment.this.getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
			getFragmentManager().popBackStack();
		} else {
			DataFragment dataFragment = DataFragment.newInstance();
			if (dataFragment != null) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_content, dataFragment, "DataFragment");
				fragmentTransaction.commit();
			}
		}
	}

}

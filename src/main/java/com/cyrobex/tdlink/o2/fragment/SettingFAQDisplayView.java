/*
 * Shows one help document in a full-screen dialog, chosen by the static contentType and by the
 * language resource. If the settings table has PDF bytes stored under the matching file name, they
 * are drawn in PDFView. Otherwise a WebView loads a URL: PDFs are wrapped in an online document
 * viewer, and the "tw" variants of types 2 and 3 open a web page directly. newInstance writes
 * static fields, so the latest call decides the content for every instance.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.annotation.SuppressLint;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class SettingFAQDisplayView extends FullScreenDialogFragmentBase {

	public static final String TAG = "SettingFAQDisplayView";

	//0: 使用說明書，1: QSG 快速指南，2: OSA，3: HRV，4: BHRV，22: APP 功能
	public static int contentType;
	public static String reportName;

	//View
	public WebView webDisplayView;
	public PDFView pdfView;
	public String language_type ;

	public ImageButton btn_back;
	public String myPdfUrl = "";

	public File pdfFile;
	private MainActivity mActivity;
	private DbHelper mDbHelper;
	private SQLiteDatabase mDb;
	private SettingDao settingDao;
	private Setting settingData;


	public SettingFAQDisplayView() {

	}

	public static SettingFAQDisplayView newInstance(int contentType_input, String reportName_input) {
		SettingFAQDisplayView fragment = new SettingFAQDisplayView();
		Bundle args = new Bundle();
		fragment.setArguments(args);

		// These values go into static fields, not into the arguments Bundle, so a recreated
		// fragment reads whatever they hold at that time.
		contentType = contentType_input;
		reportName = reportName_input;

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

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.setting_faq_displayview, container, false);
		findViews(view);

		mDbHelper = DbHelper.getDbHelper(getActivity());
		mDb = mDbHelper.openDb();
		settingDao = new SettingDao(mDb);

		// The back key closes the dialog directly and the event is consumed.
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					return true;
				}else{
					return false;
				}
			}

		});

		//抓取 res > values-XX 資源文件中 language_type
		language_type = getActivity().getResources().getString(R.string.language_type);

		String url = "";

		// Only "tw" (ignoring case) selects the Chinese file; every other language gets the
		// English one.
		if(contentType == 0){

			if( language_type.equalsIgnoreCase("tw")){
				myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/info_tw.pdf";
				settingData = settingDao.getSettingForName("info_tw.pdf");
			}else{
				myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/info_en.pdf";
				settingData = settingDao.getSettingForName("info_en.pdf");
			}
			// The PDF address is appended without encoding as the viewer's url parameter.
			url = "http://docs.google.com/gview?embedded=true&url="+ myPdfUrl;

		}else if(contentType == 1){

			if(language_type.equalsIgnoreCase("tw")){
				myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/app_qsg_fora_tw.pdf";
				settingData = settingDao.getSettingForName("app_qsg_fora_tw.pdf");
			}else{
				myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/app_qsg_fora_en.pdf";
				settingData = settingDao.getSettingForName("app_qsg_fora_en.pdf");
			}
			url = "http://docs.google.com/gview?embedded=true&url="+ myPdfUrl;


		}else if ( contentType == 2) {

			if (language_type.equalsIgnoreCase("tw")) {
				myPdfUrl = "http://www.vendor.example/o2-osa/";
				// A null here forces the WebView path further down.
				settingData = null;
			} else {
				myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/osa_info_en.pdf";
				settingData = settingDao.getSettingForName("osa_info_en.pdf");
			}
			url = myPdfUrl;

		}else if ( contentType == 3) {

			if (language_type.equalsIgnoreCase("tw")) {
				myPdfUrl = "http://www.vendor.example/o2-hrv/";
				settingData = null;
			} else {
				myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/hrv_info_en.pdf";
				settingData = settingDao.getSettingForName("hrv_info_en.pdf");
			}
			url = myPdfUrl;

		}else if(contentType == 4){

			if( language_type.equalsIgnoreCase("tw")){
				settingData = settingDao.getSettingForName("bhrv_info_tw.pdf");
				myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/bhrv_info_tw.pdf";
			}else{
				settingData = settingDao.getSettingForName("bhrv_info_en.pdf");
				myPdfUrl = getResources().getString(R.string.api_ip)+"/HEFile/bhrv_info_en.pdf";
			}
			url = "http://docs.google.com/gview?embedded=true&url="+ myPdfUrl;

		}else if(contentType == 22){

			if( language_type.equalsIgnoreCase("tw")){
				myPdfUrl = "http://www.vendor.example/app/content2/app_feature_tw.pdf";
				settingData = settingDao.getSettingForName("app_feature_tw.pdf");
			}else{
				myPdfUrl = "http://www.vendor.example/app/content2/app_feature_en.pdf";
				settingData = settingDao.getSettingForName("app_feature_en.pdf");
			}
			url = "http://docs.google.com/gview?embedded=true&url="+ myPdfUrl;
		}


		// A stored copy takes priority over the network. If reading or loading the bytes throws,
		// the exception is swallowed and the PDF view stays visible but empty.
		if (settingData != null) {
			pdfView.setVisibility(View.VISIBLE);
			webDisplayView.setVisibility(View.GONE);

			InputStream in;
			try {
				byte[] pdfBytes = settingData.getConfByteValue();
				in = new ByteArrayInputStream(pdfBytes);

				// Opens on the first page with no draw, page-change or load callbacks.
				pdfView.fromStream(in).defaultPage(0).enableDoubletap(true).onDraw(null)
						.onPageChange(null)
						.enableAnnotationRendering(false).onLoad(null).load();

			} catch (Exception ex) {
			}
		} else {
			webDisplayView.setVisibility(View.VISIBLE);
			pdfView.setVisibility(View.GONE);
			webDisplayView.getSettings().setJavaScriptEnabled(true);//启用JS脚本
			webDisplayView.getSettings().setSupportZoom(true);// 支持缩放
			webDisplayView.getSettings().setBuiltInZoomControls(true);// 支持手势缩放
			webDisplayView.getSettings().setDisplayZoomControls(false);// 不显示缩放控件

			// 自适应屏幕大小的关键设置
			webDisplayView.getSettings().setUseWideViewPort(true);
			webDisplayView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webDisplayView.getSettings().setLoadWithOverviewMode(true);
			webDisplayView.loadUrl(url);
			// Final copies are needed for the anonymous client; contentUrl is fixed at the value
			// it has now.
			final String apiUrl = getResources().getString(R.string.api_ip);
			final String contentUrl = myPdfUrl;
			webDisplayView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// Below API 26 the link is loaded by hand in this view. From API 26 on,
					// returning false lets the WebView load it. In both cases navigation stays
					// inside this view.
					if (Build.VERSION.SDK_INT < 26) {
						view.loadUrl(url);
						return true;
					} else {
						return false;
					}

				}

				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
					// Fixed credentials are sent only when the challenging host matches the host
					// of api_ip or of myPdfUrl. The wrapping viewer's host is not matched, because
					// contentUrl is myPdfUrl, not url.
					if (isHostOf(host, apiUrl) || isHostOf(host, contentUrl)) {
						handler.proceed("admin", "HTTP_AUTH_PASSWORD_PLACEHOLDER");
					} else {
						super.onReceivedHttpAuthRequest(view, handler, host, realm);
					}
				}

				// Load errors and finished pages cause no change to the screen.
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				}
				@Override
				public void onPageFinished(WebView view, String url) {
				}

			});
		}

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	private void setInstance(){
	}

	/**
	 * Compares hosts ignoring case. A null argument, or a URL with no host such as a bare path,
	 * gives false.
	 */
	private static boolean isHostOf(String host, String url) {
		if (host == null || url == null) {
			return false;
		}
		String urlHost = Uri.parse(url).getHost();
		return urlHost != null && host.equalsIgnoreCase(urlHost);
	}

	private void findViews(View view){
		webDisplayView = (WebView) view.findViewById(R.id.webDisplayView);
		pdfView = (PDFView) view.findViewById(R.id.pdfView);
		btn_back = (ImageButton) view.findViewById(R.id.btn_back);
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

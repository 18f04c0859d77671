/*
 * Shows a full-screen settings menu over MainActivity and opens one child dialog, alert or browser
 * page for each button. onAttach hides the activity's maintop_layout, and both the back key and
 * the back button make it visible again before dismissing, so those two exit paths must stay in
 * step. onCreateView binds the views through findViews and then wires the listeners. Each listener
 * first logs a fixed message through FileUtils.BLEConnectLog and then acts. The care-group and
 * advance entries open only when a USER_ID is stored, and the product link picks its URL from the
 * language_type resource.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.MeterPreferenceDialog;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.FAEventUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

public class SettingMainFragment extends FullScreenDialogFragmentBase {
    public static final String TAG = "SettingMainFragment";
    private MainActivity mActivity;
    private FAEventUtils mFAEvent;
    public Button btn_pair_meter,btn_export,btn_faq,btn_about,btn_plink,btn_care,btn_advance;
    public ImageButton btn_back;
    /**
     * No values are passed in; the Bundle is left empty, so everything the menu shows comes from
     * resources and shared preferences at view creation.
     */
    public static SettingMainFragment newInstance() {
        SettingMainFragment fragment = new SettingMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a MainActivity, because any other Context makes this cast throw before
        // the null checks run.
        mActivity = (MainActivity) context;
        if (mActivity != null) {
            // The top layout is hidden so the full-screen menu covers it. Every path that
            // dismisses this fragment has to make it VISIBLE again.
            if (mActivity.maintop_layout != null) {
                mActivity.maintop_layout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reassigns mActivity from getActivity(). onCreate runs after onAttach, so the host
        // is already attached at this point.
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.fm_setting, container, false);

        findViews(mainView);

        mFAEvent= new FAEventUtils(getContext());

        // The back key is caught on the dialog itself so the activity's top layout is restored
        // before dismiss(). Returning true consumes the key, while any other key returns false and
        // keeps its normal handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mActivity.maintop_layout.setVisibility(View.VISIBLE);
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        btn_pair_meter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileUtils.BLEConnectLog(getContext(),"點擊藍芽配對");
                // The meter dialog receives the activity directly. It is shown through the child
                // fragment manager, so it belongs to this menu dialog.
                MeterPreferenceDialog dialogFragment = MeterPreferenceDialog.newInstance(mActivity);
                dialogFragment.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
            }
        });

        btn_export.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileUtils.BLEConnectLog(getContext(),"點擊匯出資料");
                SettingExportFragment dialogFragment = SettingExportFragment.newInstance();
                // Every child dialog in this menu is shown with the same tag,
                // "FRAGMENT_SETTING_METER", so a lookup by tag cannot tell them apart.
                dialogFragment.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
            }
        });

        btn_faq.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileUtils.BLEConnectLog(getContext(),"點擊常見問題");
                SettingFAQFragment dialogFragment = SettingFAQFragment.newInstance();
                dialogFragment.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
            }
        });

        btn_about.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileUtils.BLEConnectLog(getContext(),"點擊關於");
                SettingAboutFragment dialogFragment = SettingAboutFragment.newInstance();
                dialogFragment.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
            }
        });

        btn_care.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileUtils.BLEConnectLog(getContext(),"點擊照護群組");
                // USER_ID is read with an empty default. An empty value means no registered user,
                // and the case-insensitive compare with "" only tests for emptiness. For example,
                // a missing key yields "", so the not-registered alert shows instead of the care
                // group.
                String UserID= SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"USER_ID", "").toString();
                if(!UserID.equalsIgnoreCase("")) {
                    SettingCareFragment dialogFragment = SettingCareFragment.newInstance();
                    dialogFragment.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                }else{
                    AlertDialogUtils.showOK(mActivity,mActivity.getResources().getString(R.string.String_FAQ_AlertNotRegistered),mActivity.getResources().getString(R.string.String_FAQ_NotRegistered));
                }
            }
        });

        btn_advance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileUtils.BLEConnectLog(getContext(),"血氧警示設定");
                // This uses the same registration gate as the care group: a stored USER_ID opens
                // the advance settings, and an empty one shows the same alert.
                String UserID= SharePreferencesUtils.getValueFromSharedPreferences(mActivity,"USER_ID", "").toString();
                if(!UserID.equalsIgnoreCase("")) {
                    SettingaAdvanceFragment dialogFragment = SettingaAdvanceFragment.newInstance();
                    dialogFragment.show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                }else{
                    AlertDialogUtils.showOK(mActivity,mActivity.getResources().getString(R.string.String_FAQ_AlertNotRegistered),mActivity.getResources().getString(R.string.String_FAQ_NotRegistered));
                }
            }
        });

        btn_plink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileUtils.BLEConnectLog(getContext(),"點擊產品連結");

                // This is the default page. If language_type is "jp" or "jp2" (case-insensitive),
                // the Japanese page is used instead, and "tw" selects the Taiwan page. For
                // example, "JP2" picks the Japanese page, while "en" keeps the default.
                String url = "https://shop.example/products/spo2-pulse-oximeter";
                String language_type=getResources().getString(R.string.language_type);
                if(language_type.equalsIgnoreCase("jp")||language_type.equalsIgnoreCase("jp2")){
                    url="https://jp.example/product_oximeter.html";
                }else
                if(language_type.equalsIgnoreCase("tw")){
                    url="http://tw.example/oximeter/oximeter-overview/";
                }
                // ACTION_VIEW hands the URL to whichever installed app handles it. If no app can
                // handle it, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });


        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // This mirrors the back-key handler: the top layout is restored first, and only
                // then is the dialog dismissed.
                mActivity.maintop_layout.setVisibility(View.VISIBLE);
                dismiss();
            }
        });


        return mainView;
    }

    private void setInstance() {
        // getActivity() returns null when the fragment is not attached. This method is only called
        // from onCreate, where it is attached.
        mActivity = (MainActivity) getActivity();
    }

    private void findViews(View mainView) {
        btn_pair_meter = (Button) mainView.findViewById(R.id.btn_pair_meter);
        btn_export=(Button) mainView.findViewById(R.id.btn_export);
        btn_faq=(Button) mainView.findViewById(R.id.btn_faq);
        btn_about = (Button) mainView.findViewById(R.id.btn_about);
        btn_plink = (Button) mainView.findViewById(R.id.btn_plink);
        btn_care= (Button)mainView.findViewById(R.id.btn_care);
        btn_advance= (Button)mainView.findViewById(R.id.btn_advance);

        // For "jp" and "jp2" language builds, both the care-group and advance buttons are removed
        // from the layout. Their USER_ID checks are then never reached.
        String language_type=getContext().getResources().getString(R.string.language_type);

        if(language_type.equalsIgnoreCase("jp")||language_type.equalsIgnoreCase("jp2")){
            btn_care.setVisibility(View.GONE);
            btn_advance.setVisibility(View.GONE);
        }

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
}

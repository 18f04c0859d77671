/*
 * Shows the FAQ menu as a full-screen dialog: it hides the host activity's top bar while open and
 * opens SettingFAQDisplayView with a numeric type for each topic. The user id and the email
 * verification flag are read from shared preferences once, when the view is built. Four of the
 * topics first require a non-empty user id and then a non-zero mail state, and show an alert for
 * whichever check fails. The app guide opens without these checks. Every path that opens a
 * document logs the click through FileUtils.BLEConnectLog.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.util.AlertDialogUtils;
import com.cyrobex.tdlink.o2.util.FAEventUtils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

public class SettingFAQFragment extends FullScreenDialogFragmentBase {

    final public static String TAG = SettingFAQFragment.class.getSimpleName();

    private MainActivity mActivity;
    private FAEventUtils mFAEvent;

    public Button btn_report;
    public Button btn_app_desc;
    public Button btn_osa;
    public Button btn_hrv;
    public Button btn_bhrv;
    public ImageButton btn_back;

    /**
     * The empty arguments Bundle carries no options; the menu needs nothing passed in.
     */
    public static SettingFAQFragment newInstance() {
        SettingFAQFragment fragment = new SettingFAQFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here. The top bar is hidden for as long as the menu is shown, and is made visible again
        // only by the back key and back button handlers below.
        mActivity = (MainActivity) context;
        try{
            if (mActivity.maintop_layout != null) { mActivity.maintop_layout.setVisibility(View.INVISIBLE); }
        }catch(Exception e){}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This sets mActivity again from getActivity(), which is the same MainActivity that
        // onAttach already stored.
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.setting_faq, container, false);
        findViews(rootView);
        mFAEvent =  new FAEventUtils(getContext());

        // The top bar must be made visible before dismissing, because onAttach hid it. Returning
        // true consumes the back key.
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

        // Both values are read once and captured as final locals. If the user registers or
        // verifies their email while this menu is open, the buttons still use the old values until
        // the view is rebuilt.
        final String user_id = SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "USER_ID", "").toString();
        //信箱是否認證
        final int mail_state = (int)SharePreferencesUtils.getValueFromSharedPreferences(
                getActivity(), "MailState", 0);

        // Same restore-then-dismiss order as the back key.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.maintop_layout.setVisibility(View.VISIBLE);
                dismiss();
            }
        });

        // The gate checks in order: an empty user id shows the not-registered alert, a mail state
        // of 0 shows the unverified-email alert, and only otherwise is the click logged and type 2
        // opened. For example, a registered user with mail state 0 sees only the email alert.
        btn_osa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user_id.equalsIgnoreCase("")) {
                    //未註冊時要告知先登入或註冊否則無法功能
                    AlertDialogUtils.showOK(mActivity,
                            mActivity.getResources().getString(R.string.String_FAQ_AlertNotRegistered),
                            mActivity.getResources().getString(R.string.String_FAQ_NotRegistered));
                }else if(mail_state == 0) {
                    AlertDialogUtils.showOK(mActivity,
                            mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert),
                            mActivity.getResources().getString(R.string.String_Home_EmailUnCert));
                }else{
                    FileUtils.BLEConnectLog(getContext(), "點擊FAQ睡眠呼吸中止症");
                    SettingFAQDisplayView.newInstance(2,"")
                            .show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                }
            }
        });

        // Same registration and email gate, then opens type 0.
        btn_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user_id.equalsIgnoreCase("")) {
                    //未註冊時要告知先登入或註冊否則無法功能
                    AlertDialogUtils.showOK(mActivity,
                            mActivity.getResources().getString(R.string.String_FAQ_AlertNotRegistered),
                            mActivity.getResources().getString(R.string.String_FAQ_NotRegistered));
                }else if(mail_state == 0) {
                    AlertDialogUtils.showOK(mActivity,
                            mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert),
                            mActivity.getResources().getString(R.string.String_Home_EmailUnCert));
                }else {
                    FileUtils.BLEConnectLog(getContext(), "點擊FAQ睡眠血氧濃度報告");
                    SettingFAQDisplayView.newInstance(0, "")
                            .show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                }
            }
        });

        // Same gate, then opens type 3.
        btn_hrv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user_id.equalsIgnoreCase("")) {
                    //未註冊時要告知先登入或註冊否則無法功能
                    AlertDialogUtils.showOK(mActivity,
                            mActivity.getResources().getString(R.string.String_FAQ_AlertNotRegistered),
                            mActivity.getResources().getString(R.string.String_FAQ_NotRegistered));
                }else if(mail_state == 0) {
                    AlertDialogUtils.showOK(mActivity,
                            mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert),
                            mActivity.getResources().getString(R.string.String_Home_EmailUnCert));
                }else {
                    FileUtils.BLEConnectLog(getContext(), "點擊FAQ自律神經分析");
                    SettingFAQDisplayView.newInstance(3, "")
                            .show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                }
            }
        });

        // Same gate, then opens type 4.
        btn_bhrv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user_id.equalsIgnoreCase("")) {
                    //未註冊時要告知先登入或註冊否則無法功能
                    AlertDialogUtils.showOK(mActivity,
                            mActivity.getResources().getString(R.string.String_FAQ_AlertNotRegistered),
                            mActivity.getResources().getString(R.string.String_FAQ_NotRegistered));
                }else if(mail_state == 0) {
                    AlertDialogUtils.showOK(mActivity,
                            mActivity.getResources().getString(R.string.String_Home_AlertEmailUnCert),
                            mActivity.getResources().getString(R.string.String_Home_EmailUnCert));
                }else{
                    FileUtils.BLEConnectLog(getContext(), "點擊FAQ共振呼吸");
                    SettingFAQDisplayView.newInstance(4, "")
                            .show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
                }
            }
        });

        // This is the only topic with no registration or email check, so unregistered users can
        // still open type 1.
        btn_app_desc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.BLEConnectLog(getContext(), "點擊FAQ APP使用說明");
                // All topics reuse one fragment tag and are shown through the child fragment
                // manager, so the document dialogs belong to this menu's fragment.
                SettingFAQDisplayView.newInstance(1, "")
                        .show(getChildFragmentManager(), "FRAGMENT_SETTING_METER");
            }
        });

        return rootView;
    }

    private void setInstance() {
        mActivity = (MainActivity) getActivity();
    }

    /**
     * The layout must provide all six ids, because the click listeners are set without null
     * checks.
     */
    private void findViews(View view) {
        btn_report = view.findViewById(R.id.btn_report);
        btn_app_desc = view.findViewById(R.id.btn_app_desc);
        btn_osa = view.findViewById(R.id.btn_osa);
        btn_hrv = view.findViewById(R.id.btn_hrv);
        btn_bhrv = view.findViewById(R.id.btn_bhrv);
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

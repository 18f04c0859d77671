package com.cyrobex.tdlink.o2.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrobex.tdlink.o2.MainActivity;
import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.util.DevicesInfo;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingAboutFragment extends FullScreenDialogFragmentBase {
    /**
     * These view fields are null until findViews runs inside onCreateView.
     */
    public TextView tv_version;
    public TextView tv_contact;
    public Button btn_logout;
    public ImageButton btn_back;
    public TextView tv_mail;
    /**
     * The host is cast to MainActivity in both onAttach and onCreate, so any other host activity
     * throws ClassCastException.
     */
    private MainActivity mActivity;
    public static final String TAG = "SettingAboutFragment";

    public static SettingAboutFragment newInstance() {
        SettingAboutFragment f = new SettingAboutFragment();
        Bundle args = new Bundle();

        f.setArguments(args);
        return f;
    }

    /**
     * The top layout is hidden so it does not show through this full-screen dialog, and any
     * exception from that step is swallowed.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity) context;
        try {
            if (mActivity.maintop_layout != null)
                mActivity.maintop_layout.setVisibility(View.INVISIBLE);
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the view is returned to the dialog fragment, which
        // attaches it itself.
        View llView = inflater.inflate(R.layout.setting_about, container, false);
        findViews(llView);

        // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod is what lets
        // that span receive touches.
        tv_contact.setText(Html.fromHtml(getContext().getString(R.string.String_About_Contact) + ": " +
                "<a href=\"contact@vendor.example\">contact@vendor.example</a>"));
        tv_contact.setMovementMethod(LinkMovementMethod.getInstance());
        tv_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.setAction(Intent.ACTION_SENDTO);
                // SENDTO with a mailto URI offers only mail apps. With none installed the tap does
                // nothing; the address stays shown in the text.
                data.setData(Uri.parse("mailto:contact@vendor.example"));
                try {
                    startActivity(data);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        // The back key is consumed here so the top layout is made visible again before the dialog
        // closes.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // onKey is called for both key down and key up, and the first call already
                // dismisses the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mActivity.maintop_layout.setVisibility(View.VISIBLE);
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        // The year is read from the device clock each time the view is created.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        PackageManager pm = mActivity.getPackageManager();
        PackageInfo pi = null;
        String version = "";
        // If the package lookup throws, tv_version keeps whatever text the layout gave it.
        try {
            pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
            version = pi.versionName;
            tv_version.setText("Copyright " + year + " Example Corp.\nAll Rights Reserved." + version);
        } catch (Exception e) {
        }
        // With no stored mail account the default "" is used, so the field shows empty.
        String mail = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "MailAccount", "").toString();
        tv_mail.setText(mail);
        String uid = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();
        // With no stored user id there is nothing to log out, so the button is disabled and shown
        // at half opacity.
        if (uid.equalsIgnoreCase("")) {
            btn_logout.setEnabled(false);
            btn_logout.setAlpha(0.5f);
        }
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout runs only from the positive button, so cancelling leaves all stored data
                // untouched.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(mActivity.getResources().getString(R.string.String_Alert_Confirm))
                        .setMessage(mActivity.getResources().getString(R.string.String_SettingController_LogOut))
                        .setPositiveButton(R.string.String_Alert_Yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //登出時清除伺服器端的推播設定,並清空本機的使用者資料
                                updateProfile();
                                // Each key is reset to the empty value of its own type, which is
                                // "" for strings, 0 for counters and types, and false for flags.
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "USER_ID", "");
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MEMBER_TYPE", 0);
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "member_use_num", 0);
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "member_end_date", "");
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "hrv_member_type", 0);
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "hrv_member_end_date", "");
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "bhrv_member_type", 0);
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "bhrv_member_end_date", "");
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "MailAccount", "");
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "account_name", "");
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "user_name", "");
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "push_token", "");
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "en_user_id", "");
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "order_status", 0);
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "has_notify", false);
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "unread_notify", 0);
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "order_num", "");

                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "isFrOnlineDrExist", false);
                                SharePreferencesUtils.setValueToSharedPreferences(getActivity(), "Consult_En", 0);
                                // These activity views are hidden directly because the activity
                                // gets no other signal from this dialog about the logout.
                                mActivity.img_notify.setVisibility(View.GONE);
                                mActivity.btn_online_dr.setVisibility(View.GONE);

                                // The broadcast has no extras, so receivers get only the action
                                // name.
                                Intent data = new Intent();
                                data.setAction("MeterAccountType");
                                getContext().sendBroadcast(data);
                                //清空上傳的記錄檔物件
                                TDLinkConst.recordFileArray = new ArrayList<>();
                                // Fresh lists replace the shared static ones, so any code that
                                // still holds the old references keeps its old contents.
                                TDLinkConst.uploadFileArray = new ArrayList<>();

                                // The button ends up in the same disabled, dimmed state that
                                // onCreateView gives it when no user id is stored.
                                btn_logout.setEnabled(false);
                                btn_logout.setAlpha(0.5f);
                            }
                        });
                // "No" only closes the confirmation and leaves this screen open.
                builder.setNegativeButton(R.string.String_Alert_No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        // Unlike the back-key path, this one checks maintop_layout for null before making it
        // visible.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity.maintop_layout != null)
                    mActivity.maintop_layout.setVisibility(View.VISIBLE);
                dismiss();
            }
        });

        return llView;
    }

    /**
     * getActivity is non-null here because onCreate runs after attach.
     */
    private void setInstance() {
        mActivity = (MainActivity) getActivity();
    }

    /**
     * Every id must exist in setting_about, otherwise the field stays null and onCreateView throws
     * when it uses it.
     */
    private void findViews(View view) {
        tv_version = (TextView) view.findViewById(R.id.tv_version);
        tv_contact = (TextView) view.findViewById(R.id.tv_contact);
        btn_logout = (Button) view.findViewById(R.id.btn_logout);
        btn_back = (ImageButton) view.findViewById(R.id.btn_back);
        tv_mail = (TextView) view.findViewById(R.id.tv_mail);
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
     * Sends the current device and locale details along with an empty push_token for the stored
     * user, and does nothing when no user id is stored.
     */
    private void updateProfile() {
        String user_id = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID", "").toString();
        if (!user_id.equalsIgnoreCase("")) {
            String country = "";
            String lang = "";
            Locale locale = null;
            // On API 24 and above the first entry of the locale list is the primary locale.
            if (Build.VERSION.SDK_INT >= 24) {
                locale = getResources().getConfiguration().getLocales().get(0);
            } else {
                // use the deprecated locale field for Android versions less than 24
                locale = getResources().getConfiguration().locale;
            }
            // For example, a locale of en_US gives country "US" and lang "en", while an unset
            // country gives "".
            if (locale != null) {
                country = locale.getCountry();
                lang = locale.getLanguage();
            }
            String app_os = DevicesInfo.getInstance(mActivity).getSystemVersion();
            String app_version = DevicesInfo.getInstance(mActivity).getVersionName();
            String phone_model = DevicesInfo.getInstance(mActivity).getDevicesName();
            // The capacity of 8 matches the eight pairs added below.
            List<NameValuePair> nvps = new ArrayList<>(8);
            nvps.add(new BasicNameValuePair("user_id", user_id));
            nvps.add(new BasicNameValuePair("country", country));
            nvps.add(new BasicNameValuePair("lang", lang));
            nvps.add(new BasicNameValuePair("app_os", "Andorid " + app_os));
            nvps.add(new BasicNameValuePair("app_type", "iFORA O2"));
            nvps.add(new BasicNameValuePair("app_version", app_version));
            nvps.add(new BasicNameValuePair("phone_model", phone_model));
            nvps.add(new BasicNameValuePair("push_token", ""));
            // The task runs asynchronously and nothing waits for its result, so the logout handler
            // goes on to clear the local keys straight away.
            new HttpAsyncTask(nvps, mActivity, "UpdateUserProfileAES").execute("UpdateUserProfileAES");
        }
    }
}

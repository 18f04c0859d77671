/*
 * Offers four purchases; for each one it configures GooglePay and then launches Google Play
 * billing from a background thread. When its view is built, the page reads the member types from
 * shared preferences and disables each monthly button already owned. The back button and the
 * dialog's back key both lead to close(), and so does a finished purchase, posted to the UI
 * thread. The completion callback sits in a static field, so it is shared by every instance and
 * set by the latest newInstance call; close() runs it whether the page is a dialog or embedded.
 */
package com.cyrobex.tdlink.o2.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.cyrobex.tdlink.o2.R;
import com.cyrobex.tdlink.o2.interfaces.OnCallbackListener;
import com.cyrobex.tdlink.o2.interfaces.OnUploadListener;
import com.cyrobex.tdlink.o2.util.GooglePay;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

/**
 * Purchase page (layout fm_license), shown as a full-screen dialog or embedded as the static
 * fragment of LicensActNew. Each price button starts a Google Play purchase of one SKU through
 * GooglePay, as LicensAct does; a monthly button is disabled when its member type is already 1.
 * The page closes on back or when a purchase has finished, and then runs the callback given to
 * newInstance(OnCallbackListener).
 */
public class LicenseFragmentNew extends FullScreenDialogFragmentBase {
    public static final String TAG = "LicenseFragmentNew";

    /**
     * Static so that LicensActNew, which creates the page from its layout, can attach its callback
     * by calling newInstance(callback) afterwards. newInstance() without a callback clears it.
     */
    private static OnCallbackListener licenseCallback;

    public Button bnt_sleep_price_month;
    public Button bnt_hrv_price_month;
    public Button bnt_bhrv_price_month;
    public Button bnt_sleep_price_1t;
    public ImageButton btn_back;

    public static LicenseFragmentNew newInstance() {
        // Clearing the field means a page created without a callback never runs one left over from
        // an earlier page.
        licenseCallback = null;
        LicenseFragmentNew fragment = new LicenseFragmentNew();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public static LicenseFragmentNew newInstance(OnCallbackListener callback) {
        LicenseFragmentNew fragment = newInstance();
        // Set after newInstance(), which clears the field; the reverse order would leave it null.
        licenseCallback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fm_license, container, false);

        btn_back = (ImageButton) view.findViewById(R.id.btn_back);
        bnt_sleep_price_month = (Button) view.findViewById(R.id.bnt_sleep_price_month);
        bnt_hrv_price_month = (Button) view.findViewById(R.id.bnt_hrv_price_month);
        bnt_bhrv_price_month = (Button) view.findViewById(R.id.bnt_bhrv_price_month);
        bnt_sleep_price_1t = (Button) view.findViewById(R.id.bnt_sleep_price_1t);

        // Embedded in LicensActNew there is no dialog; the activity gets the back key then.
        if (getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        close();
                        return true;
                    }
                    return false;
                }
            });
        }

        // Example: MEMBER_TYPE 1 disables the sleep monthly button, while 0 (also the default when
        // nothing is stored) or any other value leaves it enabled; the one-time sleep licence
        // button is never disabled.
        int userType = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "MEMBER_TYPE", 0);
        int userhrvType = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "hrv_member_type", 0);
        int userbhrvType = (Integer) SharePreferencesUtils.getValueFromSharedPreferences(getActivity(), "bhrv_member_type", 0);
        if (userType == 1) {
            bnt_sleep_price_month.setEnabled(false);
        }
        if (userhrvType == 1) {
            bnt_hrv_price_month.setEnabled(false);
        }
        if (userbhrvType == 1) {
            bnt_bhrv_price_month.setEnabled(false);
        }

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        bnt_sleep_price_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Monthly SKUs use the subscription flow (true); the amount and product name reach
                // GooglePay through the bundle.
                purchase("sleep_analysis_monthly", "180", "睡眠分析月費", true);
            }
        });
        bnt_hrv_price_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase("hrv_analysis_monthly", "180", "自律分析月費", true);
            }
        });
        bnt_bhrv_price_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase("bhrv_analysis_monthly", "180", "共振呼吸月費", true);
            }
        });
        bnt_sleep_price_1t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one-time licence uses the single-purchase flow.
                purchase("sleep_1_license", "60", "睡眠1次授權", false);
            }
        });
        return view;
    }

    /**
     * Sets GooglePay up for the SKU, then about 2000 ms later, on a worker thread, starts the
     * purchase (subscription flow for the monthly SKUs). The purchase activity is started from
     * the host activity with request code 10001, whose onActivityResult hands the result to
     * GooglePay's helper.
     */
    private void purchase(String sku, String amount, String productName, final boolean subscription) {
        final Activity activity = getActivity();
        // A page already detached from its activity starts no purchase.
        if (activity == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("PO_AMOUNT", amount);
        bundle.putBoolean("PO_DEBUG_MODE", false);
        bundle.putString("PO_GOOGLE_SKUID", sku);
        bundle.putString("PO_PRODUCT_NAME", productName);
        bundle.putString("PO_PAY_EXTINFO", "擴展訊息");
        // Set up on the calling thread first; the worker below starts the purchase only after the
        // delay.
        GooglePay.getInStance().googlePlayInit(activity, bundle);

        new Thread() {
            @Override
            public void run() {
                try {
                    // The 2000 ms wait runs on its own thread, off the main thread; an interrupt
                    // during the wait cancels the purchase.
                    sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                // The page may have been closed (and the helper disposed of) meanwhile.
                if (GooglePay.getInStance().mHelper == null) {
                    return;
                }
                // Only onUploadFinished acts; the start and alert notices are ignored.
                OnUploadListener listener = new OnUploadListener() {
                    @Override
                    public void onUploadStarted() {
                    }

                    @Override
                    public void onUploadFinished(String resultMessage) {
                        // close() works on the fragment and its dialog, so it is posted to the
                        // activity's UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                close();
                            }
                        });
                    }

                    @Override
                    public void onShowAlertDialog() {
                    }
                };
                if (subscription) {
                    GooglePay.getInStance().googlePayMonth(listener);
                } else {
                    GooglePay.getInStance().googlePay(listener);
                }
            }
        }.start();
    }

    /** Dismisses the dialog (when shown as one), then runs the callback. */
    private void close() {
        // A purchase that finishes after the page was removed neither dismisses anything nor calls
        // back.
        if (!isAdded()) {
            return;
        }
        // Embedded in LicensActNew, getShowsDialog is false and there is nothing to dismiss; the
        // callback below still runs.
        if (getShowsDialog() && getDialog() != null) {
            dismiss();
        }
        if (licenseCallback != null) {
            licenseCallback.onCallback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases GooglePay's helper, as LicensAct does when it closes.
        GooglePay.getInStance().onDestroy();
    }
}

/*
 * Shows purchase buttons for three monthly plans and a one-time sleep license, and starts Google
 * Play billing for the chosen one. onCreate binds to the Play billing service and disables each
 * monthly button whose stored member type is 1. Each purchase button hands a Bundle of amount, SKU
 * and product name to the GooglePay singleton. After 2000 ms it pays on a new thread and closes
 * the screen when payment reports finished. An IabHelper is set up after the same delay to query
 * one SKU. onActivityResult passes purchase results to GooglePay's helper, and onDestroy releases
 * GooglePay and the binding.
 */
package com.cyrobex.tdlink.o2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.IInAppBillingService;
import com.cyrobex.tdlink.o2.googleplay.IabHelper;
import com.cyrobex.tdlink.o2.googleplay.IabResult;
import com.cyrobex.tdlink.o2.googleplay.Inventory;
import com.cyrobex.tdlink.o2.interfaces.OnUploadListener;
import com.cyrobex.tdlink.o2.util.GooglePay;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;

import java.util.ArrayList;

public class LicensAct extends FragmentActivity {


    public Button bnt_sleep_price_month;

    public Button bnt_hrv_price_month;

    public Button bnt_bhrv_price_month;

    public Button bnt_sleep_price_1t;


    public Button btn_summary;

    public ImageButton btn_back;

    /**
     * Remote billing interface. It is null until onServiceConnected and again after
     * onServiceDisconnected, and it is read by the setup callback and by onDestroy.
     */
    private IInAppBillingService mService;
    /**
     * Set in onCreate and used only for setup and the inventory query. onActivityResult works with
     * GooglePay's own mHelper, not this one.
     */
    public IabHelper mHelper;


    private ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            Log.e("IAP","CONN");
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, since they look up views
        // inside fm_license.
        setContentView(R.layout.fm_license);
        // Binding is asynchronous, so mService stays null until mServiceConn.onServiceConnected
        // runs, and that can happen after the IabHelper setup below has finished.
        bindService(new Intent(IabHelper.BILLING_SERVICE_ACTION).setPackage(IabHelper.BILLING_SERVICE_PACKAGE), mServiceConn, BIND_AUTO_CREATE);

        // Each id must exist in fm_license; a missing id returns null, and the later
        // setOnClickListener call on it throws.
        btn_back = (ImageButton) findViewById(R.id.btn_back);
        //睡眠分析月費-180
        bnt_sleep_price_month = (Button) findViewById(R.id.bnt_sleep_price_month);

        //心率自律月費-180
        bnt_hrv_price_month = (Button) findViewById(R.id.bnt_hrv_price_month);

        //共振呼吸月費-180
        bnt_bhrv_price_month = (Button) findViewById(R.id.bnt_bhrv_price_month);

        //睡眠分析1次60
        bnt_sleep_price_1t = (Button) findViewById(R.id.bnt_sleep_price_1t);

        btn_summary = (Button) findViewById(R.id.btn_summary);

        // Each of the three types defaults to 0 when nothing is stored under its key.
        final int userType = (int)SharePreferencesUtils.getValueFromSharedPreferences(this, "MEMBER_TYPE",0);
        final int userhrvType = (int)SharePreferencesUtils.getValueFromSharedPreferences(this, "hrv_member_type",0);
        final int userbhrvType = (int)SharePreferencesUtils.getValueFromSharedPreferences(this, "bhrv_member_type",0);

        // A type of exactly 1 disables the matching monthly button, and 0 or any other value
        // leaves it clickable. The one-time license button is never disabled.
        if (userType ==1){
            bnt_sleep_price_month.setEnabled(false);
        }
        if (userhrvType ==1){
            bnt_hrv_price_month.setEnabled(false);
        }

        if (userbhrvType == 1){
            bnt_bhrv_price_month.setEnabled(false);
        }
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  finish();
            }
        });

        bnt_sleep_price_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle =  new Bundle();
                bundle.putString("PO_AMOUNT", "180");
                bundle.putBoolean("PO_DEBUG_MODE",false);
                bundle.putString("PO_GOOGLE_SKUID","sleep_12_monthly");
                bundle.putString("PO_PRODUCT_NAME","睡眠分析月費");
                bundle.putString("PO_PAY_EXTINFO","擴展訊息");
                GooglePay.getInStance().googlePlayInit(LicensAct.this,bundle);

                LicensAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                            try {

                                sleep(2000);
                                Log.d("CH_log", "4.3_start googlePlay");

                                GooglePay.getInStance().googlePay(new OnUploadListener() {
                                    @Override
                                    public void onUploadStarted() {}

                                    @Override
                                    public void onUploadFinished(String resultMessage) {
                                        finish();
                                    }

                                    @Override
                                    public void onShowAlertDialog(){

                                    };

                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            }
                        }.start();
                    }
                });

            }
        });

        bnt_sleep_price_1t.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every purchase button uses the same Bundle keys: PO_AMOUNT as a string,
                // PO_DEBUG_MODE set to false, the SKU, a product name and an extra-info string.
                // Only the amount, SKU and name change between buttons, for example 60 and
                // sleep_1_license here against 180 for each monthly plan.
                Bundle bundle =  new Bundle();
                bundle.putString("PO_AMOUNT", "60");
                bundle.putBoolean("PO_DEBUG_MODE",false);
                bundle.putString("PO_GOOGLE_SKUID","sleep_1_license");
                bundle.putString("PO_PRODUCT_NAME","睡眠1次授權");
                bundle.putString("PO_PAY_EXTINFO","擴展訊息");
                // The singleton receives the Bundle on the UI thread, 2000 ms before the payment
                // call made on the background thread.
                GooglePay.getInStance().googlePlayInit(LicensAct.this,bundle);

                // A click handler already runs on the UI thread, so runOnUiThread runs this
                // runnable at once. Its only job is to start the background thread that waits and
                // then pays.
                LicensAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                try {

                                    // The wait happens off the UI thread, so the screen stays
                                    // responsive. If the thread is interrupted during the wait,
                                    // the payment call is skipped and only the stack trace is
                                    // printed.
                                    sleep(2000);
                                    Log.d("CH_log", "4.3_start googlePlay");

                                    // The one-time license goes through googlePay, while the
                                    // monthly buttons below use googlePayMonth.
                                    GooglePay.getInStance().googlePay(new OnUploadListener() {
                                        @Override
                                        public void onUploadStarted() {}

                                        @Override
                                        public void onUploadFinished(String resultMessage) {
                                            // Closes the screen whatever resultMessage holds;
                                            // success and failure are treated the same here.
                                            finish();
                                        }

                                        @Override
                                        public void onShowAlertDialog(){

                                        };

                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }.start();
                    }
                });
            }
        });


        // setOnClickListener replaces any listener set earlier on the same button, so a tap on the
        // sleep monthly button runs this handler, with SKU sleep_analysis_monthly and
        // googlePayMonth.
        bnt_sleep_price_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle =  new Bundle();
                bundle.putString("PO_AMOUNT", "180");
                bundle.putBoolean("PO_DEBUG_MODE",false);
                bundle.putString("PO_GOOGLE_SKUID","sleep_analysis_monthly");
                bundle.putString("PO_PRODUCT_NAME","睡眠分析月費");
                bundle.putString("PO_PAY_EXTINFO","擴展訊息");
                GooglePay.getInStance().googlePlayInit(LicensAct.this,bundle);

                LicensAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                try {

                                    sleep(2000);
                                    Log.d("CH_log", "4.3_start googlePlay");

                                    GooglePay.getInStance().googlePayMonth(new OnUploadListener() {
                                        @Override
                                        public void onUploadStarted() {}

                                        @Override
                                        public void onUploadFinished(String resultMessage) {
                                            // Like the one-time license, each monthly handler
                                            // finishes the activity as soon as payment reports
                                            // finished, without checking resultMessage.
                                            finish();
                                        }

                                        @Override
                                        public void onShowAlertDialog(){

                                        };

                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }.start();
                    }
                });

            }
        });

        // Same flow as the sleep monthly handler, with the HRV product name and SKU
        // hrv_analysis_monthly, also through googlePayMonth.
        bnt_hrv_price_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle =  new Bundle();
                bundle.putString("PO_AMOUNT", "180");
                bundle.putBoolean("PO_DEBUG_MODE",false);
                bundle.putString("PO_GOOGLE_SKUID","hrv_analysis_monthly");
                bundle.putString("PO_PRODUCT_NAME","自律分析月費");
                bundle.putString("PO_PAY_EXTINFO","擴展訊息");
                GooglePay.getInStance().googlePlayInit(LicensAct.this,bundle);

                LicensAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                try {

                                    sleep(2000);
                                    Log.d("CH_log", "4.3_start googlePlay");

                                    GooglePay.getInStance().googlePayMonth(new OnUploadListener() {
                                        @Override
                                        public void onUploadStarted() {}

                                        @Override
                                        public void onUploadFinished(String resultMessage) {
                                            finish();
                                        }

                                        @Override
                                        public void onShowAlertDialog(){

                                        };

                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }.start();
                    }
                });
            }
        });

        // Same flow again, with SKU bhrv_analysis_monthly and its own product name.
        bnt_bhrv_price_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle =  new Bundle();
                bundle.putString("PO_AMOUNT", "180");
                bundle.putBoolean("PO_DEBUG_MODE",false);
                bundle.putString("PO_GOOGLE_SKUID","bhrv_analysis_monthly");
                bundle.putString("PO_PRODUCT_NAME","共振呼吸月費");
                bundle.putString("PO_PAY_EXTINFO","擴展訊息");
                GooglePay.getInStance().googlePlayInit(LicensAct.this,bundle);

                LicensAct.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Thread() {
                            @Override
                            public void run() {
                                try {

                                    sleep(2000);
                                    Log.d("CH_log", "4.3_start googlePlay");

                                    GooglePay.getInStance().googlePayMonth(new OnUploadListener() {
                                        @Override
                                        public void onUploadStarted() {}

                                        @Override
                                        public void onUploadFinished(String resultMessage) {
                                            finish();
                                        }

                                        @Override
                                        public void onShowAlertDialog(){

                                        };

                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            }
                        }.start();
                    }
                });
            }
        });

        btn_summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        //Google play實現秘鑰
        mHelper = new IabHelper(LicensAct.this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // Setup follows the same pattern as the buttons: the UI-thread runnable only starts a
        // thread, which waits 2000 ms before calling startSetup.
        LicensAct.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Thread() {
                    @Override
                    public void run() {
                        try {

                            sleep(2000);
                            Log.d("CH_log", "4.3_start googlePlay");
                            mHelper.startSetup(new
                                                       IabHelper.OnIabSetupFinishedListener() {
                                                           public void onIabSetupFinished(IabResult result)
                                                           {
                                                               // A failed setup is only logged, and the SKU query
                                                               // and inventory query are skipped.
                                                               if (!result.isSuccess()) {
                                                                   Log.d("TEST", "In-app Billing setup failed: " +
                                                                           result);
                                                               } else {
                                                                   Log.d("TEST", "In-app Billing is set up OK");//付款初始化OK
                                                                   try {
                                                                       // Only sleep_analysis_monthly is queried, both
                                                                       // through mService and through the helper's
                                                                       // inventory query.
                                                                       ArrayList<String> skuList = new ArrayList<> ();
                                                                       skuList.add("sleep_analysis_monthly");
                                                                       Bundle querySkus = new Bundle();
                                                                       querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                                                                       // mService is set only once the binding from
                                                                       // onCreate connects. If it is still null here, the
                                                                       // NullPointerException is caught by the general
                                                                       // catch below and queryInventoryAsync is never
                                                                       // reached.
                                                                       mService.getSkuDetails(3, LicensAct.this.getPackageName(), "inapp", querySkus);
                                                                       // On success the listener only logs what getPurchase
                                                                       // returns for sleep_analysis_monthly; a failed query
                                                                       // does nothing.
                                                                       mHelper.queryInventoryAsync(true, skuList, null, new IabHelper.QueryInventoryFinishedListener() {
                                                                           @Override
                                                                           public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                                                               if (result.isFailure()) {
                                                                               } else {
                                                                                   Log.e("purchase",""+inv.getPurchase("sleep_analysis_monthly"));
                                                                               }
                                                                           }
                                                                       });
                                                                   } catch (IabHelper.IabAsyncInProgressException e) {
                                                                       e.printStackTrace();
                                                                   } catch (Exception e) {
                                                                       e.printStackTrace();
                                                                   } }
                                                           }
                                                       });

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation, so each time the activity becomes visible it
        // is put back in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("verify", "requestCode========" + requestCode);

        //------Gooogle Pay begin-------//
        Log.d("Pay", "onActivityResult handled by IABUtil.1");
        // Results go to the helper held by the GooglePay singleton, not to this activity's
        // mHelper, so the singleton must still have one for anything to happen.
        if (GooglePay.getInStance().mHelper != null) {
            // Only request code 10001 is processed. With any other code, or when GooglePay's
            // helper is null, super.onActivityResult is never called.
            if (requestCode == 10001) {
                // INAPP_PURCHASE_DATA is read only so it can be logged when present; the helper
                // call below receives the whole Intent.
                String dataString = data.getStringExtra("INAPP_PURCHASE_DATA");
                if (dataString != null) {
                    Log.d("Pay", "onActivityResult handled by IABUtil.2");
                    Log.d("Pay purchaseData", dataString);
                }
                // A false return means the helper did not take this result, so it falls back to
                // the default activity handling.
                if (!GooglePay.getInStance().mHelper.handleActivityResult(requestCode,
                        resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
        else {
            // Reached only when GooglePay's helper is null; the result is logged and otherwise
            // dropped.
            Log.d("Pay", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // GooglePay's onDestroy runs on every destroy, whether or not a purchase was started from
        // this screen.
        GooglePay.getInStance().onDestroy();

        // mService is non-null only between onServiceConnected and onServiceDisconnected, so
        // unbinding happens only while that connection is up.
        if (mService != null) {
            unbindService(mServiceConn);
        }

    }


}

/*
 * Runs an in-app billing flow through IabHelper for the single SKU held by this shared instance.
 * googlePlayInit stores the activity and SKU from the bundle, builds the helper and shows a
 * blocking progress dialog. A background thread then posts to a Handler, which runs helper setup
 * and an inventory query on the UI thread. The inventory listener reports an owned purchase of the
 * SKU to the server and consumes it. googlePay and googlePayMonth start one-time or subscription
 * flows, whose listener records the purchase, consumes it, hands the token to licenseCallback and
 * sends follow-up server requests. googlePlayInit must run before any other call, and onDestroy
 * nulls mHelper, which every listener checks first.
 */
package com.cyrobex.tdlink.o2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.cyrobex.tdlink.o2.googleplay.IabHelper;
import com.cyrobex.tdlink.o2.googleplay.IabResult;
import com.cyrobex.tdlink.o2.googleplay.Inventory;
import com.cyrobex.tdlink.o2.googleplay.Purchase;
import com.cyrobex.tdlink.o2.http.HttpAsyncTask;
import com.cyrobex.tdlink.o2.interfaces.OnUploadListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GooglePay {
	public IabHelper mHelper;
	public static GooglePay googlePay = null;
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static GooglePay getInStance(){
		if(null==googlePay )
			googlePay = new GooglePay();
		return googlePay;
	}
	private Activity mActivity;
	
	// SKU of the product to buy, passed in through the bundle
	private String SKU_PROId;
	private String amount;
 
	
	/**
	 * Request code passed to both purchase flows to tag their activity result.
	 */
	static final int RC_REQUEST = 10001; // 付款回傳值
	
	/**
	 * This field and the three purchase fields after it are filled as strings by
	 * verifyDeveloperPayload and stay empty until a purchase completes.
	 */
	public String google_orderId = "";
	public String purchaseTime = "";
	public String purchaseState = "";
	public String purchaseToken = "";
	private String cp_orderId="";
	private String extInfo="";
	private ProgressDialog progressDialog;
	/**
	 * Each entry point that takes a listener overwrites this field; only verifyDeveloperPayload
	 * invokes it.
	 */
	public OnUploadListener licenseCallback;
	
	/**
	 * Both bundle keys must be present, because a missing key makes get() return null and
	 * toString() then throws.
	 */
	public void googlePlayInit(Activity activity, Bundle extras){
		mActivity = activity;
		SKU_PROId = extras.get("PO_GOOGLE_SKUID").toString();
		amount = extras.get("PO_AMOUNT").toString();
		
		// Throws rather than continuing when the app's package name starts with "com.example".
		if (mActivity.getPackageName().startsWith("com.example")) {
            throw new RuntimeException("Please change the sample's package name! See README.");
        }
		// base64-encoded public key of the app's billing licence
		mHelper = new IabHelper(mActivity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		
		mHelper.enableDebugLogging(true);
		
        // The dialog cannot be cancelled, so it stays up until a setup, inventory, consume or
        // purchase path dismisses it.
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Log.d("CH_log", "4.3_finish googlePlayInit");
		 // The thread only posts an empty message, and handleMessage hops to the UI thread, so
		 // checkPurchase always starts on the main thread.
		 new Thread() {
			 @Override
			 public void run() {
				 Log.d("CH_log", "4.3_start handler.sendEmptyMessage");
	                 handler.sendEmptyMessage(0);
	         }
		 }.start();

	}
    /**
     * Uses the looper of the thread that constructs this object, and any message it receives
     * triggers checkPurchase.
     */
    private Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                    mActivity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                            	  Log.d("CH_log", "4.3_start checkPurchase");
                            	  checkPurchase();	
                              }
                    });
            }     
    };
    
    /**
     * Starts helper setup, and on success queries inventory into mGotInventoryListener; a setup
     * failure dismisses the dialog and shows an alert instead.
     */
    private void checkPurchase(){
    	mHelper.startSetup(new
                IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                	if(progressDialog!=null) progressDialog.dismiss();
                    alert("Problem setting up in-app billing: " + result);
                    return;
                }
                
                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null){
                	if(progressDialog!=null) progressDialog.dismiss();
                	return;
                }
                
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                try {
                	 List<String> additionalSkuList = new ArrayList<String>();
                	 additionalSkuList.add(SKU_PROId);
					mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {                	
                    Log.e("GooglePay","Error querying inventory. Another async operation in progress.");
                }
            }
    	});
    }
    
    /**
     * If another helper operation is running, the query is logged and skipped, but the listener is
     * still stored.
     */
    public void googlePayGetSkuData(OnUploadListener Listener) {
    	try{
    		licenseCallback = Listener;
    		mHelper.queryInventoryAsync(mGotInventoryListener);
    	}
        catch (IabHelper.IabAsyncInProgressException e) {                	
            Log.e("GooglePay","Error querying inventory. Another async operation in progress.");
        }
    }
    
    /**
     * The empty string is the developer payload, and the result arrives in
     * mPurchaseFinishedListener.
     */
    public void googlePay(OnUploadListener Listener) {
    	try{
    		licenseCallback = Listener;
    		mHelper.launchPurchaseFlow(mActivity, SKU_PROId, RC_REQUEST,
                mPurchaseFinishedListener, "");
    	}
        catch (IabHelper.IabAsyncInProgressException e) {                	
            Log.e("GooglePlay","Error launching purchase flow. Another async operation in progress.");
        }
    }
    
    public void googlePayMonth(OnUploadListener Listener) {
    	try{
    		licenseCallback = Listener;
    		mHelper.launchSubscriptionPurchaseFlow(mActivity, SKU_PROId, RC_REQUEST,
                    mPurchaseFinishedListener, "");
    	}
        catch (IabHelper.IabAsyncInProgressException e) {                	
            Log.e("GooglePlay","Error launching purchase flow. Another async operation in progress.");
        }
    }
    
    /**
     * Handles every inventory query result. A failure alerts and dismisses the dialog, and any
     * purchase of the SKU is consumed.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				if(progressDialog!=null) progressDialog.dismiss();
				alert("Failed to query inventory: " + result);
				return;
			}
			
			inventory.hasDetails(SKU_PROId);
			Log.e("details", ""+ inventory.getSkuDetails(SKU_PROId));
			Purchase purchase = inventory.getPurchase(SKU_PROId);
			System.out.println("purchase----->" +purchase);
			if(inventory.hasPurchase(SKU_PROId)){
				Log.e("GooglePay","buy");
				String userId = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID","").toString();
				String subscriptionId = purchase.getSku();
				// If no user id is stored, or the SKU is "sleep_1_license", no verification
				// request is sent, though the purchase is still consumed below.
				if (!userId.equalsIgnoreCase("") && !subscriptionId.equalsIgnoreCase("sleep_1_license")) {
					List<NameValuePair> paramsList = new ArrayList<NameValuePair>(4);
					paramsList.add(new BasicNameValuePair("user_id", userId));
					paramsList.add(new BasicNameValuePair("packageName", purchase.getPackageName()));
					paramsList.add(new BasicNameValuePair("subscriptionId", purchase.getSku()));
					paramsList.add(new BasicNameValuePair("token", purchase.getToken()));
					new HttpAsyncTask(paramsList, mActivity, "VerifyReceiptAndroidForaAES").execute("VerifyReceiptAndroidForaAES");
				}
			}
			
			if (purchase != null) {
				try {
					// The dialog is dismissed when consumption finishes, whatever its result.
					mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase,IabResult result) {
							if (progressDialog!=null&&progressDialog.isShowing()) progressDialog.dismiss();
						}
					    
					});
				} catch (IabHelper.IabAsyncInProgressException e1) {
					Log.e("GooglePay", "Error consuming gas. Another async operation in progress.");
				}
			}
			else {
				// With nothing to consume, the dialog is dismissed here.
				if (progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}

		}
	};

		/**
		 * Used for purchases consumed by verifyDeveloperPayload; it dismisses the dialog but does
		 * not act on the result.
		 */
		private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(final Purchase purchase, IabResult result) {
				System.out.print("Consume  purchase-->"+purchase+",result"+result);
				if (mHelper == null) return;
				if (progressDialog!=null) progressDialog.dismiss();
				result.isSuccess();
			}
		};
	
		/**
		 * A failed purchase dismisses the dialog and returns, and a result for any other SKU is
		 * ignored.
		 */
		private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new
		IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				Log.e("GooglePay","callback---"+purchase+",result"+result);
				if (mHelper == null) return;
				
				if (result.isFailure()) {
					if (progressDialog!=null) progressDialog.dismiss();
					return;
				}      
		 
		        if (purchase.getSku().equals(SKU_PROId)) {					
					Toast.makeText(mActivity, "授權完成", Toast.LENGTH_LONG).show();
					FileUtils.BLEConnectLog(mActivity, "授權 : 授權完成，" + SKU_PROId);
					// The dialog is shown again here and dismissed within verifyDeveloperPayload.
					progressDialog.show();
		        	verifyDeveloperPayload(purchase);

					String userId = SharePreferencesUtils.getValueFromSharedPreferences(mActivity, "USER_ID","").toString();
					String subscriptionId = purchase.getSku();
					// With user id "u1" and SKU "sleep_1_license", only UpdateMemberUseDataAES is
					// sent (member_type 0, use type 1, count 1). Any other SKU sends
					// VerifyReceiptAndroidForaAES and then UserProfileAES. An empty user id sends
					// nothing.
					if (!userId.equalsIgnoreCase("") && !subscriptionId.equalsIgnoreCase("sleep_1_license")) {
						List<NameValuePair> paramsList = new ArrayList<NameValuePair>(4);
			        	paramsList.add(new BasicNameValuePair("user_id", userId));
			        	paramsList.add(new BasicNameValuePair("packageName", purchase.getPackageName()));
			        	paramsList.add(new BasicNameValuePair("subscriptionId", purchase.getSku()));
			        	paramsList.add(new BasicNameValuePair("token", purchase.getToken()));
						new HttpAsyncTask(paramsList, mActivity, "VerifyReceiptAndroidForaAES").execute("VerifyReceiptAndroidForaAES");
						FileUtils.BLEConnectLog(mActivity, "授權 : 發送 VerifyReceiptAndroidForaAES 收據驗證");
					}

					if (subscriptionId.equalsIgnoreCase("sleep_1_license")) {
						if (!userId.equalsIgnoreCase("")) {
							List<NameValuePair> paramsList = new ArrayList<NameValuePair>(4);
							paramsList.add(new BasicNameValuePair("user_id", userId));
							paramsList.add(new BasicNameValuePair("member_type", "0"));
							paramsList.add(new BasicNameValuePair("member_use_type", "1"));
							paramsList.add(new BasicNameValuePair("member_use_num", "1"));
							new HttpAsyncTask(paramsList, mActivity, "UpdateMemberUseDataAES").execute("UpdateMemberUseDataAES");
						}
					}else if (!userId.equalsIgnoreCase("")) {
						List<NameValuePair> paramsList = new ArrayList<NameValuePair>(1);
						paramsList.add(new BasicNameValuePair("user_id", userId));
						new HttpAsyncTask(paramsList, mActivity, "UserProfileAES").execute("UserProfileAES");
					}
		        }
			}
		};
		
	    
		/**
		 * Copies order id, time, state and token into the public fields, then starts an
		 * asynchronous consume. licenseCallback receives the token before the consumption
		 * finishes.
		 */
		private void verifyDeveloperPayload(Purchase purchase) {
	        google_orderId = purchase.getOrderId();
	        purchaseTime = ""+purchase.getPurchaseTime();
	        purchaseState = ""+purchase.getPurchaseState();
	        purchaseToken = purchase.getToken();
			try {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				Log.e("GooglePlay","Error consuming gas. Another async operation in progress.");
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			licenseCallback.onUploadFinished(purchaseToken);
		}
		
		/**
		 * Shows a modal message whose OK button only closes it.
		 */
		private void alert(String message) {
		    AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
		    bld.setMessage(message);
		    bld.setNeutralButton("OK", null);
		    bld.create().show();
		}
		
		/**
		 * Disposal waits for pending helper operations, and the null field makes any listener
		 * still pending return early.
		 */
		public void onDestroy() {
			if(mHelper != null) mHelper.disposeWhenFinished();
    		mHelper = null;
    	}
}

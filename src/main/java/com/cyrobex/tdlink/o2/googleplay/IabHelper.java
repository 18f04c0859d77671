/*
 * Wraps the Play Store in-app billing service, version 3, for one app. startSetup binds the
 * service and records whether subscriptions are supported; after that, purchases, inventory
 * queries and consumption can run. Only one asynchronous operation may run at a time:
 * flagStartAsync and flagEndAsync guard a shared busy flag, and a dispose requested meanwhile
 * waits until flagEndAsync. Inventory queries and consumption call the service on new worker
 * threads and post their results to the main thread. A purchase starts a buy intent on the main
 * thread and ends when the caller passes the activity result to handleActivityResult. Every
 * purchase, whether from a buy flow or from the owned list, is checked against the constructor's
 * public key before it is reported.
 */
package com.cyrobex.tdlink.o2.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store in-app billing service (API version 3) through a bound service.
 * Setup binds the service; queries and consumption run on a worker thread; every listener is
 * called on the main thread. Only one asynchronous operation may run at a time. A purchase is
 * accepted only when its signature verifies against the public key given to the constructor.
 */
public class IabHelper {
    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The helper also reports this code itself when the bind fails or the binder yields no
     * interface, so callers see one code for a missing service.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Helper error codes
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
    /**
     * Thrown by service() whenever setup has not succeeded, or after dispose.
     */
    public static final int IABHELPER_NOT_SET_UP = -1011;

    // Keys of the billing service's bundles and intents
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * queryPurchases keeps requesting pages while this key holds a non-empty value.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Passed as the item type to every service call; consume accepts only ITEM_TYPE_INAPP.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** The billing service is bound with this action, in the Play Store's package. */
    public static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BILLING_SERVICE_PACKAGE = "com.android.vending";

    /**
     * Sent with every service call; setup fails unless the service supports this version for inapp
     * items.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    /**
     * Affects only logDebug; logError always writes.
     */
    boolean mDebugLog = false;

    /**
     * True only after the inapp support check succeeded; dispose clears it, and service() refuses
     * to run without it.
     */
    boolean mSetupDone = false;
    boolean mDisposeAfterAsync = false;
    /**
     * Filled during setup; while false, queryInventory skips subscriptions and subscription
     * purchases fail before any service call.
     */
    boolean mSubscriptionsSupported = false;
    /**
     * Read and written only in synchronized methods, so checking and setting it cannot interleave
     * between threads.
     */
    boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in log text and in the busy exception message.
     */
    String mAsyncOperation = "";

    Context mContext;
    /**
     * Null until onServiceConnected, and again after a disconnect or dispose; service() turns null
     * into a RemoteException.
     */
    IInAppBillingService mService;
    // Set while the service is bound: from startSetup (unless the bind fails) until dispose
    ServiceConnection mServiceConn;

    // The purchase waiting for handleActivityResult; a purchase is pending while mPurchasingItemType is set
    int mRequestCode;
    String mPurchasingItemType;
    /**
     * handleActivityResult takes and clears this, so the listener of one purchase is called at
     * most once.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * verifyPurchase returns false for a null or empty key, so with no key every purchase is
     * rejected.
     */
    String mSignatureBase64;

    /**
     * Bound to the main looper: all listener calls and the purchase flow run on the main thread,
     * whatever thread the caller uses.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Does not bind; startSetup must come next before any other operation.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any activity, and bindService and unbindService then go
        // through the same context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        /**
         * inv is null when the query failed.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        /**
         * info is null unless result is a success.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        /**
         * The purchase passed to consumeAsync comes back here on success and on failure alike.
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation is started while another one is running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Binds the billing service and checks that API version 3 is supported. The listener gets a
     * failure when the service cannot be bound or does not answer.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // A fresh connection per call; onServiceConnected compares it with mServiceConn to ignore
        // callbacks for a connection that dispose has dropped.
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // mSetupDone stays true here, so later operations reach service(), which throws
                // RemoteException; callers report IABHELPER_REMOTE_EXCEPTION.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mServiceConn != this) return;   // disposed of meanwhile
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // The inapp check must pass; otherwise the service's code goes to the listener
                    // and mSetupDone stays false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        notifySetup(listener, new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // A failed subscription check is not a setup failure; it only leaves
                    // mSubscriptionsSupported false.
                    response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
                    mSubscriptionsSupported = (response == BILLING_RESPONSE_RESULT_OK);
                    // Set before the success notice is posted, so the listener already sees a
                    // set-up helper.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    // Setup fails with mSetupDone still false, but the service stays bound until
                    // dispose unbinds it.
                    notifySetup(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        Intent serviceIntent = new Intent(BILLING_SERVICE_ACTION);
        // The explicit package limits the bind to the Play Store's own service.
        serviceIntent.setPackage(BILLING_SERVICE_PACKAGE);
        // Assigned before binding so the identity check in onServiceConnected finds this
        // connection.
        mServiceConn = conn;
        if (!mContext.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE)) {
            // Cleared because nothing was bound, so dispose will not call unbindService for it.
            mServiceConn = null;
            notifySetup(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private void notifySetup(final OnIabSetupFinishedListener listener, final IabResult result) {
        logDebug("Setup finished: " + result);
        // A null listener is allowed; the result is then only logged.
        if (listener == null) return;
        // Posted even when called from within startSetup after a failed bind, so the listener runs
        // on the main thread after startSetup has returned.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Disposes of the helper once the running asynchronous operation (if any) has finished:
     * unbinds the service. The helper is then no longer set up.
     */
    public synchronized void disposeWhenFinished() {
        // Synchronized with flagEndAsync, so an operation cannot end between this check and the
        // deferred flag being set.
        if (mAsyncInProgress) {
            logDebug("Will dispose after async operation finishes.");
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Clearing the pending purchase makes a later handleActivityResult return false instead of
     * calling a listener of a disposed helper.
     */
    private synchronized void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
        mPurchasingItemType = null;
    }

    /** The connected service of a set-up helper. */
    private IInAppBillingService service() throws IabException, RemoteException {
        // The set-up check comes first, so a helper that was never set up gets
        // IABHELPER_NOT_SET_UP rather than a remote error.
        if (!mSetupDone) throw new IabException(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
        // Read once into a local, because onServiceDisconnected can null the field on the main
        // thread while a worker thread is running.
        IInAppBillingService service = mService;
        if (service == null) throw new RemoteException("Billing service not connected");
        return service;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // One-time products use ITEM_TYPE_INAPP.
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the billing service for a buy intent and starts it with act.startIntentSenderForResult;
     * the result must be handed to handleActivityResult. A refused buy intent goes straight to the
     * listener as a failure. May be called from any thread; the work runs on the main thread.
     */
    private void launchPurchaseFlow(final Activity act, final String sku, final String itemType,
                                    final int requestCode, final OnIabPurchaseFinishedListener listener,
                                    final String extraData) throws IabAsyncInProgressException {
        // Throws to the caller before anything is posted; once set, the busy flag stays set until
        // handleActivityResult or one of the failure paths below clears it.
        flagStartAsync("launchPurchaseFlow");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                IabResult failure;
                try {
                    // This runs on the main thread, so getBuyIntent is a blocking binder call on
                    // that thread.
                    IInAppBillingService service = service();
                    if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
                        throw new IabException(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
                    }
                    logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
                    Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
                    int response = getResponseCodeFromBundle(buyIntentBundle);
                    if (response != BILLING_RESPONSE_RESULT_OK) throw new IabException(response, "Unable to buy item");
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                    if (pendingIntent == null) throw new IabException(IABHELPER_BAD_RESPONSE, "No buy intent in the response");
                    // The pending purchase is recorded before the activity starts, so its result
                    // can be matched by request code.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    mPurchasingItemType = itemType;
                    // The result comes back through the activity's onActivityResult, which must
                    // forward it to handleActivityResult.
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    // On success the busy flag stays set; handleActivityResult ends the operation.
                    return;
                } catch (IabException e) {
                    failure = e.getResult();
                } catch (IntentSender.SendIntentException e) {
                    // Only a send failure happens after the pending fields were set, so only this
                    // path must clear them; the other exceptions come earlier.
                    mPurchasingItemType = null;
                    mPurchaseListener = null;
                    failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
                } catch (RemoteException e) {
                    failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
                }
                // The operation ends before the listener runs, so the listener may start another
                // operation at once.
                flagEndAsync();
                logDebug("Purchase flow failed: " + failure);
                if (listener != null) listener.onIabPurchaseFinished(failure, null);
            }
        });
    }

    /**
     * Hands over the result of the purchase activity started by launchPurchaseFlow. Returns false
     * when the request code does not belong to a pending purchase of this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: with request code 10001 pending, a result for 10002 returns false and leaves
        // the pending purchase untouched; the same happens after dispose.
        if (mPurchasingItemType == null || requestCode != mRequestCode) return false;
        String itemType = mPurchasingItemType;
        // Pending state is taken and cleared before the listener runs, so the listener may launch
        // a new purchase.
        mPurchasingItemType = null;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // This may also run a dispose that was requested during the purchase.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // A missing RESPONSE_CODE extra counts as OK.
            int responseCode = getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Success needs both the activity result and the service code to be OK.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                } else {
                    try {
                        // Parsed before verification so the failure message can name the SKU;
                        // malformed JSON gives IABHELPER_BAD_RESPONSE.
                        purchase = new Purchase(itemType, purchaseData);
                        if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                            result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                                    "Signature verification failed for sku " + purchase.getSku());
                        } else {
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                        }
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // The service's own code is reported; for example, 7 reads as "7:Item Already
                // Owned" in getResponseDesc.
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        logDebug("Purchase result: " + result);
        // The parsed purchase is passed only on success; after a failed verification the listener
        // gets null.
        if (listener != null) listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Queries owned purchases only, without SKU details or extra SKUs.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Lists the owned (verified) purchases of both item types and, when querySkuDetails is true,
     * the details of the owned and the given products.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The busy flag is cleared only on the main thread, in the runnable posted below.
        flagStartAsync("refresh inventory");
        // A new thread per query, because the binder calls block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays OK unless queryInventory throws an IabException, whose result replaces it.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ending first lets the listener start the next operation; a deferred
                        // dispose happens here.
                        flagEndAsync();
                        if (listener != null) listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus,
                                     List<String> moreSubsSkus) throws IabException {
        try {
            IInAppBillingService service = service();
            Inventory inv = new Inventory();
            // Order: owned inapp items, their details, then owned subscriptions and their details
            // only when supported. The first failing step throws, and the partly filled inventory
            // is dropped.
            int r = queryPurchases(service, inv, ITEM_TYPE_INAPP);
            if (r != BILLING_RESPONSE_RESULT_OK) throw new IabException(r, "Error refreshing inventory (querying owned items).");
            if (querySkuDetails) {
                r = querySkuDetails(service, ITEM_TYPE_INAPP, inv, moreItemSkus);
                if (r != BILLING_RESPONSE_RESULT_OK) throw new IabException(r, "Error refreshing inventory (querying prices of items).");
            }
            if (mSubscriptionsSupported) {
                r = queryPurchases(service, inv, ITEM_TYPE_SUBS);
                if (r != BILLING_RESPONSE_RESULT_OK) throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
                if (querySkuDetails) {
                    r = querySkuDetails(service, ITEM_TYPE_SUBS, inv, moreSubsSkus);
                    if (r != BILLING_RESPONSE_RESULT_OK) throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
                }
            }
            return inv;
        } catch (RemoteException e) {
            // This also covers the not-connected case raised by service().
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    private int queryPurchases(IInAppBillingService service, Inventory inv, String itemType)
            throws RemoteException, JSONException {
        // Null asks for the first page.
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCodeFromBundle(ownedItems);
            // Purchases from earlier pages stay in inv, but queryInventory throws and discards the
            // inventory.
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            // All three lists must be present, or the page counts as a bad response.
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return IABHELPER_BAD_RESPONSE;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                // A missing signature gives null, which fails verification. Example: 3 data
                // entries and 2 signatures drop the third purchase.
                String signature = i < signatureList.size() ? signatureList.get(i) : null;
                // Unverified purchases are logged and left out; they do not fail the query.
                if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                    inv.addPurchase(new Purchase(itemType, purchaseData));
                } else {
                    logError("Purchase signature verification FAILED; the purchase is ignored.");
                }
            }
            // A missing or empty token ends the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (continueToken != null && continueToken.length() > 0);
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(IInAppBillingService service, String itemType, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        // SKUs of owned purchases of this type come first, then the extra SKUs, without
        // duplicates. Example: owned [a] plus moreSkus [a, b] gives [a, b].
        ArrayList<String> skuList = new ArrayList<String>();
        // The inventory may already hold purchases of both types, so only those of itemType are
        // taken.
        for (Purchase p : inv.mPurchaseMap.values()) {
            if (itemType.equals(p.getItemType()) && !skuList.contains(p.getSku())) skuList.add(p.getSku());
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) skuList.add(sku);
            }
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
        // With no details list, a service error code is passed on; an OK code without the list
        // still counts as a bad response.
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCodeFromBundle(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            // Each JSON entry becomes one SkuDetails; a malformed entry throws JSONException,
            // which queryInventory reports as a bad response.
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Consumes a one-time (inapp) purchase so it can be bought again. Subscriptions cannot be
     * consumed; the listener then gets a failure.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        // As with queries, the busy flag is cleared on the main thread after the worker finishes.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Any failure inside consume arrives as an IabException, which becomes the
                    // result below.
                    consume(purchase);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException ex) {
                    result = ex.getResult();
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the operation before the listener runs, and performs a deferred
                        // dispose if one was requested.
                        flagEndAsync();
                        if (listener != null) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    private void consume(Purchase itemInfo) throws IabException {
        try {
            IInAppBillingService service = service();
            // The type is checked before the token, so a subscription fails with
            // IABHELPER_INVALID_CONSUMPTION even when it has a token.
            if (!ITEM_TYPE_INAPP.equals(itemInfo.getItemType())) {
                throw new IabException(IABHELPER_INVALID_CONSUMPTION,
                        "Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
            }
            String token = itemInfo.getToken();
            // An empty token fails without calling the service.
            if (token.equals("")) {
                throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.getSku());
            }
            // Any code other than OK is thrown with that code, so the caller sees the service's
            // own response.
            int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + itemInfo, e);
        }
    }

    /** Text for a response code, service or helper. */
    public static String getResponseDesc(int code) {
        // Entries read "code:text" and are indexed by the code itself.
        String[] serviceMsgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        // Entry i describes code -1000 - i; entry 0 is reached only for -1000.
        String[] helperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt/-1011:Helper not set up").split("/");
        // Example: -1007 gives index 7, "-1007:Missing token"; -1050 gives index 50, out of range,
        // so "-1050:Unknown IAB Helper Error".
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < helperMsgs.length) return helperMsgs[index];
            return code + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= serviceMsgs.length) {
            return code + ":Unknown";
        }
        return serviceMsgs[code];
    }

    /** Reads RESPONSE_CODE; a missing code counts as OK (the service leaves it out then). */
    int getResponseCodeFromBundle(Bundle b) {
        // A null bundle is treated like a bundle without the key.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) return BILLING_RESPONSE_RESULT_OK;
        // Any Number, such as Integer or Long, is accepted; a value of another type gives
        // IABHELPER_BAD_RESPONSE.
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the given
     * X.509, Base64-encoded RSA public key. Any missing or malformed part gives false.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty or null inputs are rejected before any decoding.
        if (base64PublicKey == null || base64PublicKey.length() == 0
                || signedData == null || signedData.length() == 0
                || signature == null || signature.length() == 0) {
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo for an RSA key; any other
            // input throws and is caught below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the purchase JSON exactly as received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Synchronized so checking and setting the busy flag are one step even when called from
     * several threads.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        // Set before any work is posted or started, so a second call fails at once.
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
        // dispose is synchronized too, and this thread already holds the lock, so the deferred
        // dispose runs here.
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    void logDebug(String msg) {
        // Writes only when enableDebugLogging(true) was called.
        if (mDebugLog) Log.d(TAG, msg);
    }

    void logError(String msg) {
        // Written whatever the debug setting.
        Log.e(TAG, "In-app billing error: " + msg);
    }
}

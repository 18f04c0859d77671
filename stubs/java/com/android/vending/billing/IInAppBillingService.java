// Stand-in for the Play Store in-app billing service interface (AIDL, API version 3), which no registry
// serves: the interface, its Stub and a stand-in service that always answers "not paid", written from the
// app's callers. It has no marshalling proxy: a binder from another process is not understood and
// Stub.asInterface returns null for it (the app then reports billing as unavailable).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    /** 0 when billing of that item type ("inapp" or "subs") is supported for the API version. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds "ITEM_ID_LIST"; the answer holds "RESPONSE_CODE" and "DETAILS_LIST" (JSON texts). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** The answer holds "RESPONSE_CODE" and, when 0, a "BUY_INTENT" PendingIntent. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /**
     * The answer holds "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST" and optionally "INAPP_CONTINUATION_TOKEN".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** 0 when the one-time purchase with that token was consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The in-process implementation behind obj, or null (null binder, or one from another process). */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) {
                return (IInAppBillingService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Stand-in billing service: billing is supported, no product details are listed, nothing is
     * owned and every buy intent is refused with code 3 (billing unavailable). Only a test's own
     * call to setOwnedForTest makes it report an item as owned; such purchases carry no signature.
     */
    class StandIn extends Stub {
        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        /** sku -> item type, set only by tests */
        private static final Map<String, String> sOwnedForTest = new LinkedHashMap<String, String>();

        public static void setOwnedForTest(String itemType, String sku) {
            synchronized (sOwnedForTest) {
                sOwnedForTest.put(sku, itemType);
            }
        }

        public static void clearForTest() {
            synchronized (sOwnedForTest) {
                sOwnedForTest.clear();
            }
        }

        private static String tokenOf(String sku) {
            return "standin." + sku;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            if (apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))) {
                return RESULT_OK;
            }
            return RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle answer = new Bundle();
            boolean owned;
            synchronized (sOwnedForTest) {
                owned = sOwnedForTest.containsKey(sku);
            }
            answer.putInt("RESPONSE_CODE", owned ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (sOwnedForTest) {
                for (Map.Entry<String, String> owned : sOwnedForTest.entrySet()) {
                    if (!owned.getValue().equals(type)) {
                        continue;
                    }
                    try {
                        JSONObject purchase = new JSONObject();
                        purchase.put("packageName", packageName);
                        purchase.put("productId", owned.getKey());
                        purchase.put("purchaseTime", 0L);
                        purchase.put("purchaseState", 0);
                        purchase.put("purchaseToken", tokenOf(owned.getKey()));
                        items.add(owned.getKey());
                        data.add(purchase.toString());
                        signatures.add("");
                    } catch (JSONException e) {
                        // not reached: only plain values are put
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (sOwnedForTest) {
                for (Map.Entry<String, String> owned : sOwnedForTest.entrySet()) {
                    if ("inapp".equals(owned.getValue()) && tokenOf(owned.getKey()).equals(purchaseToken)) {
                        sOwnedForTest.remove(owned.getKey());
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }

    /** Bound service that hands out a StandIn. */
    class StandInService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return new StandIn();
        }
    }
}

/*
 * Answers billing calls from an in-memory map of owned products, ignoring the API version, package
 * and type.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the store's billing service, which is not rebuilt here. Nothing is paid: a buy
 * request is answered as cancelled, and nothing is owned unless a test sets it with
 * {@link #setOwned}.
 */
public final class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    /** The action the app binds to. */
    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Purchase data and signature by product id. */
    private final Map<String, String[]> owned = new TreeMap<>();

    /** Marks a product owned, for a test. */
    public void setOwned(String sku, String purchaseData, String signature) {
        owned.put(sku, new String[] { purchaseData, signature });
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        String[] purchase = owned.get(sku);
        // No BUY_INTENT is returned, unlike the store, which hands back an intent to start the
        // purchase.
        if (purchase == null) {
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        bundle.putString("INAPP_PURCHASE_DATA", purchase[0]);
        bundle.putString("INAPP_DATA_SIGNATURE", purchase[1]);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // Everything owned comes back in one reply; the continuation token is ignored.
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            items.add(entry.getKey());
            data.add(entry.getValue()[0]);
            signatures.add(entry.getValue()[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            if (entry.getValue()[0].contains("\"" + purchaseToken + "\"")) {
                owned.remove(entry.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}

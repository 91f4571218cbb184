package com.elravik.lib;

import android.os.AsyncTask;
import android.os.RemoteException;

class BillingLib$2 extends AsyncTask<Void, Void, Void> {
    String sku;
    BillingLib billingLib;

    @Override
    protected Void doInBackground(Void... unused) {
        if (billingLib.billingService == null) {
            LogX.warn(BillingLib.TAG, "consume: service not available");
            return null;
        }
        int result;
        try {
            result = billingLib.billingService.consumePurchase(3, billingLib.context.getPackageName(), sku);
        }
        catch (RemoteException remoteException) {
            LogX.error(BillingLib.TAG, "consume: ".concat(remoteException.toString()), remoteException);
            return null;
        }
        LogX.debug(BillingLib.TAG, "consume: result = ".concat(String.valueOf(result)));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        billingLib.activity.invalidateOptionsMenu();
    }
}

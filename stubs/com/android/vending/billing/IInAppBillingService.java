/*
 * asInterface gives null for any binder that does not implement the interface, where generated
 * AIDL code wraps a remote binder in a proxy.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for the store's billing service interface: the calls the app makes. */
public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** A service binder that is also its own interface. */
    abstract class Stub extends Binder implements IInAppBillingService {

        /** The binder's interface, or null when it is not a billing service. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return (binder instanceof IInAppBillingService) ? (IInAppBillingService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

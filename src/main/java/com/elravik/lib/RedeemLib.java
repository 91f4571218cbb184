package com.elravik.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.WindowManager;

import java.security.SecureRandom;

/**
 * Handles the results of redeeming purchases with a server.
 */
public final class RedeemLib {

    /** Callback interface for redeem results. */
    public interface RedeemListener {
        /**
         * Called when a redeem request succeeds or fails.
         * @param orderID identifies the redeemed purchase
         * @param status one of {@link REDEEM_STATUS}, or a status reported by the server
         */
        void onRedeem(int orderID, int status);
    }

    /**
     * Collects the required context and an optional listener. A null context fails at once with
     * IllegalArgumentException. The listener may stay null.
     */
    public static final class Builder {

        /** Creates a new builder. */
        public Builder(Context context) {
            if (context == null)
                throw new IllegalArgumentException();
            mContext = context;
        }

        /** Set the redeem request listener, optional. */
        public Builder setRedeemListener(RedeemListener listener) {
            mListener = listener;
            return this;
        }

        /** Set the URL of the redeem server. */
        public Builder setServerUrl(String serverUrl) {
            mServerUrl = serverUrl;
            return this;
        }

        /** Creates an instance. */
        public RedeemLib build() {
            return new RedeemLib(this);
        }

        private final Context mContext;

        private RedeemListener mListener;

        private String mServerUrl;
    }

    /** The request status of a server-side redeem call. */
    public static final class REDEEM_STATUS {
        /** The redeem request succeeded. */
        public static final int SUCCESS = 1;
        /** The redeem request failed. */
        public static final int FAILED = -2;
    }

    static String getTag() { return RedeemLib.class.getSimpleName(); }

    private RedeemLib(Builder build) {
        mContext = build.mContext;
        mListener = build.mListener;
        mServerUrl = build.mServerUrl;
    }

    /**
     * Sends a redeem request for an order to the server, with a fresh salt that the server must
     * echo back. The result reaches the listener through {@link #handleResponse}.
     * @param orderID identifies the purchase to redeem
     */
    public void redeem(int orderID) {
        String salt = Long.toHexString(new SecureRandom().nextLong());
        LogX.debug(getTag(), "redeem: " + orderID);
        HttpClientLib.get(mServerUrl + "?o=" + orderID + "&c=" + salt, new RedeemResponseListener(this, orderID, salt));
    }

    /**
     * Handles a redeem response or error. Called by {@link RedeemResponseListener}.
     * @param orderID identifies the redeemed purchase
     * @param status one of {@link REDEEM_STATUS}, or a status reported by the server
     */
    final void handleResponse(int orderID, int status) {
        LogX.debug(getTag(), "handleResponse: status=" + status);
        // Only SUCCESS marks the order as consumed. FAILED and any other server status leave the
        // preference untouched, but every status still reaches the listener.
        if (status == REDEEM_STATUS.SUCCESS) {
            SharedPreferences prefs = mContext.getSharedPreferences(RedeemLib.class.getSimpleName(), 0);
            // Keyed per order: order 42 stores "consumed:42" = true in the preferences file named
            // after this class. apply() writes asynchronously.
            prefs.edit().putBoolean("consumed:" + orderID, true).apply();
        }
        if (mListener != null) {
            // A BadTokenException from the listener is logged and not propagated. This happens,
            // for example, when a dialog is shown for a window that is gone. Other exceptions
            // still propagate.
            try {
                mListener.onRedeem(orderID, status);
            } catch (WindowManager.BadTokenException e) {
                LogX.error(getTag(), "handleRedeemResponse.listener.onRedeem: " + e.toString(), e);
            }
        }
    }

    private final Context mContext;

    private final RedeemListener mListener;

    private final String mServerUrl;
}

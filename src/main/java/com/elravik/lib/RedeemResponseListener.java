/*
 * Turns the HTTP reply to one redeem request into a status for RedeemLib.handleResponse. A
 * successful response must hold JSON with the sent salt under "c" and a status under "s". A failed
 * or null response, a JSON error, or a null or mismatched salt each report FAILED instead.
 */
package com.elravik.lib;

import org.json.JSONException;
import org.json.JSONObject;

/** Simple listener to handle a redeem server response, and call back {@link RedeemLib}. */
class RedeemResponseListener implements HttpClientLib.ResponseListener {

    /**
     * Keeps the order and the salt sent with it, so the reply can be matched to that request.
     */
    RedeemResponseListener(RedeemLib owner, int orderID, String salt) {
        this.owner = owner;
        this.orderID = orderID;
        this.salt = salt;
    }

    // HttpClientLib.ResponseListener
    @Override
    public void onResponse(HttpClientLib.Response resp) {
        int status;
        if ((resp != null) && resp.isSuccess()) {
            try {
                JSONObject json = resp.getJson();
                String responseSalt = json.getString("c");
                // The status is read before the salt is checked, but it is only forwarded once the
                // salt matches.
                status = json.getInt("s");
                if (responseSalt == null) {
                    LogX.error(RedeemLib.getTag(), "redeem: null salted challenge from server");
                    owner.handleResponse(orderID, RedeemLib.REDEEM_STATUS.FAILED);
                    return;
                }
                // Comparing case-insensitively lets a server that echoes the hex salt in upper
                // case still match.
                if (!responseSalt.equalsIgnoreCase(salt)) {
                    LogX.error(RedeemLib.getTag(), "redeem: salted challenge mismatch");
                    owner.handleResponse(orderID, RedeemLib.REDEEM_STATUS.FAILED);
                    return;
                }
            } catch (JSONException e) {
                LogX.error(RedeemLib.getTag(), "redeem: " + e.toString(), e);
                owner.handleResponse(orderID, RedeemLib.REDEEM_STATUS.FAILED);
                return;
            }
        } else {
            LogX.error(RedeemLib.getTag(), "redeem: response error " + ((resp != null) ? resp.getStatusCode() : "null"));
            owner.handleResponse(orderID, RedeemLib.REDEEM_STATUS.FAILED);
            return;
        }
        // The server's status is passed through unchanged, so values other than SUCCESS and FAILED
        // can reach the listener.
        owner.handleResponse(orderID, status);
    }

    final RedeemLib owner;

    final int orderID;

    final String salt;
}

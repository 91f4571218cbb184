/*
 * Drives BillingLib.onActivityResult directly with hand-built purchase intents and records what
 * reaches the purchase listener. A purchase is only expected to be reported when its developer
 * payload is "BillingLib." followed by its sku, and the remove-ads result must not reach the
 * listener at all.
 */
package com.elravik.lib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.elravik.lib.lifecycle.LifecycleManager;
import com.elravik.tanksector4.Host;
import com.elravik.tanksector4.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The purchase result: developer payload and signature checks. */
@RunWith(RobolectricTestRunner.class)
public class BillingLibTest {

    static Intent result(String sku, String order, String payload, String signature) {
        // The JSON is built by concatenation, so the values must not contain quotes.
        String data = "{\"productId\":\"" + sku + "\",\"orderId\":\"" + order + "\",\"developerPayload\":\"" + payload + "\"}";
        return new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void purchaseResultIsCheckedForPayloadAndSignature() {
        Host.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> purchases = new ArrayList<>();
        BillingLib.OnPurchaseListener listener = (sku, orderId, isNew) -> purchases.add(sku + " " + orderId + " " + isNew);
        LifecycleManager lm = new LifecycleManager();
        BillingLib lib = new BillingLib.Builder(activity).withKeyResources(R.string.billing_public_key, R.string.billing_key_digest)
                .addPurchaseListener("android.test.purchased", listener)
                .addPurchaseListener("remove_ads", listener)
                .build(lm);
        // Relies on the lib having drawn the most recent code from lm during build; if that was
        // 0x100, the next call returns 0x101 and this gives 0x100.
        int code = lm.nextRequestCode() - 1;

        lib.onActivityResult(code, Activity.RESULT_OK, result("android.test.purchased", "o1", "BillingLib.other", ""));
        // The payload's suffix differs from the sku, so nothing may be reported.
        assertEquals(new ArrayList<String>(), purchases);

        lib.onActivityResult(code, Activity.RESULT_OK, result("android.test.purchased", "o2", "BillingLib.android.test.purchased", ""));
        // A matching payload is reported exactly once, with isNew true.
        assertEquals(List.of("android.test.purchased o2 true"), purchases);

        // The placeholder key does not parse, and BillingLib throws instead of refusing (see the
        // report); either way the forged purchase must not reach the listener.
        try {
            lib.onActivityResult(code, Activity.RESULT_OK, result("remove_ads", "o3", "BillingLib.remove_ads", "Zm9yZ2Vk"));
        } catch (RuntimeException knownFault) {
            // verifyPurchaseSignature throws on an unparsable key.
        }
        assertEquals(List.of("android.test.purchased o2 true"), purchases);
    }
}

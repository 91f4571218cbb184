/*
 * Robolectric test that feeds RedeemResponseListener five responses for one RedeemLib and records
 * each status its listener reports. Only the reply whose JSON "c" value matches the salt, even in
 * another case ("AB12" against "ab12"), passes the server's status through. Every other case
 * reports -2: a different salt, a body that is not JSON, a 503 status or a null response. Only the
 * accepted order leaves a record in the "RedeemLib" preferences.
 */
package com.elravik.lib;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RedeemResponseListenerTest {

    @Test
    public void onlyAnEchoedSaltLetsTheServersStatusThrough() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Integer> statuses = new ArrayList<>();
        // The lambda appends each status in call order, so the list lines up with order IDs 7 to
        // 11.
        RedeemLib lib = new RedeemLib.Builder(context).setRedeemListener((orderID, status) -> statuses.add(status)).build();

        new RedeemResponseListener(lib, 7, "ab12").onResponse(new HttpClientLib.Response(200, "{\"c\":\"AB12\",\"s\":1}"));
        new RedeemResponseListener(lib, 8, "ab12").onResponse(new HttpClientLib.Response(200, "{\"c\":\"ff00\",\"s\":1}"));
        new RedeemResponseListener(lib, 9, "ab12").onResponse(new HttpClientLib.Response(200, "refused"));
        new RedeemResponseListener(lib, 10, "ab12").onResponse(new HttpClientLib.Response(503, "{\"c\":\"ab12\",\"s\":1}"));
        new RedeemResponseListener(lib, 11, "ab12").onResponse(null);

        assertEquals(Arrays.asList(RedeemLib.REDEEM_STATUS.SUCCESS, -2, -2, -2, -2), statuses);
        SharedPreferences prefs = context.getSharedPreferences("RedeemLib", 0);
        assertTrue(prefs.getBoolean("consumed:7", false));
        // The single stored key shows that the four rejected orders write nothing.
        assertEquals(1, prefs.getAll().size());
    }
}

package com.elravik.tanksector4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the host does for the app before it starts: install-time permissions, media that plays and
 * the store's billing service (the stand-in).
 */
public final class Host {
    private Host() {
    }

    public static InAppBillingServiceStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "com.android.vending.BILLING");
        // Every data source gets a MediaInfo with a duration of 1000 ms and a preparation delay of
        // 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        InAppBillingServiceStandIn billing = new InAppBillingServiceStandIn();
        Intent bind = new Intent(InAppBillingServiceStandIn.ACTION_BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), billing);
        return billing;
    }
}

package com.elravik.lib;

import static org.junit.Assert.*;

import android.app.Activity;

import com.elravik.lib.lifecycle.LifecycleManager;
import com.elravik.tanksector4.Host;
import com.elravik.tanksector4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdLibTest {

    @Test
    public void onlyEveryThirdCallFetches() {
        Host.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdLib ads = new AdLib.Builder(activity).setInterstitialAdUnitId(R.string.ad_unit_interstitial)
                .setInterstitialsPerFetch(3).build(new LifecycleManager());
        StringBuilder fetched = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            fetched.append(ads.maybeFetchInterstitialAd(null) ? 'F' : '-');
        }
        assertEquals("--F--F", fetched.toString());
    }
}

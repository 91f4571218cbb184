/*
 * Robolectric tests of AdLib built on a bare activity. They check how often
 * maybeFetchInterstitialAd actually fetches, where the banner lands in its container, and whether
 * a failed interstitial load is retried. The third test replaces InterstitialAd with a shadow
 * whose loads always fail, and counts those loads. Each test passes a fresh LifecycleManager, so
 * no activity callbacks reach the lib beyond the build.
 */
package com.elravik.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.elravik.lib.lifecycle.LifecycleManager;
import com.elravik.tanksector4.Host;
import com.elravik.tanksector4.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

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
            // Records F when the call reports a fetch; with setInterstitialsPerFetch(3), only
            // every third call, the third and the sixth, should do so.
            fetched.append(ads.maybeFetchInterstitialAd(null) ? 'F' : '-');
        }
        assertEquals("--F--F", fetched.toString());
    }

    @Test
    public void bannerAttachedAtTopIsTheFirstChild() {
        Host.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        container.setId(0x7f0f0002);
        // A placeholder child is added first, so finding the AdView at index 0 shows it was
        // inserted ahead of existing content rather than appended.
        container.addView(new View(activity));
        activity.setContentView(container);
        new AdLib.Builder(activity).setContainerId(0x7f0f0002).setBannerAdUnitId(R.string.ad_unit_banner)
                .setAttachAtTop(true).build(new LifecycleManager());
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    /** An interstitial whose every load fails, as without a network. */
    @Implements(InterstitialAd.class)
    public static class OfflineInterstitialAd {
        /**
         * Static so the test can reset and read it, because Robolectric creates the shadow
         * instances.
         */
        static int loads;
        private AdListener listener;

        @Implementation
        public void setAdListener(AdListener listener) {
            this.listener = listener;
        }

        @Implementation
        public void loadAd(AdRequest request) {
            loads++;
            // The failure is posted to the main looper instead of being delivered inline, so it
            // arrives as an asynchronous callback after loadAd returns.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) {
                    listener.onAdFailedToLoad(2);
                }
            });
        }
    }

    @Test
    @Config(shadows = OfflineInterstitialAd.class, instrumentedPackages = "com.google.android.gms.ads")
    public void failedInterstitialLoadsAgainOnTheNextFetch() {
        Host.install();
        OfflineInterstitialAd.loads = 0;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdLib ads = new AdLib.Builder(activity).setInterstitialAdUnitId(R.string.ad_unit_interstitial)
                .build(new LifecycleManager());
        // The interstitial is prepared 10 ms after the build.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        ads.fetchInterstitialAd(null);
        shadowOf(Looper.getMainLooper()).idle();
        ads.fetchInterstitialAd(null);
        // One load happens when the interstitial is prepared, and its failure is delivered during
        // the 10 ms idle. Each fetch then loads once more because the previous load failed, giving
        // 1 + 1 + 1 = 3.
        assertEquals(3, OfflineInterstitialAd.loads);
    }
}

/*
 * Shows AdMob banner and interstitial ads for one activity and ties them into a LifecycleManager.
 * The Builder collects ad unit IDs, an optional container and test device IDs. The constructor
 * checks permissions, initializes MobileAds, restores the enabled flag and targeting values from
 * the "AdLib" SharedPreferences, attaches a banner and schedules the first loads 10 ms later.
 * Lifecycle callbacks pause, resume and destroy the banner, and keep a paused flag that holds back
 * interstitial display. Interstitials are prepared ahead of time, shown as soon as a fetch sees
 * them loaded, and can be rationed by a persisted call counter.
 */
package com.elravik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AdLib extends BaseLifecycleListener {
    private static final String TAG = "AdLib";
    private final Activity activity;
    private final AdView bannerView;
    private final String bannerAdUnitId;
    private final boolean attachAtTop;
    /**
     * Read from the "target_b" preference; 0 means no birthday is added to requests.
     */
    private long birthdayMillis;
    private final ViewGroup container;
    private final Context context;
    private boolean enabled;
    /**
     * Read from the "target_gr" preference; 0 means no gender is added to requests.
     */
    private int gender;
    /**
     * Null whenever no interstitial is pending. It is cleared after a failed load, after it is
     * shown, and when loadAd throws, so the next prepare builds a fresh one.
     */
    private InterstitialAd interstitialAd = null;
    private final String interstitialAdUnitId;
    /**
     * Divisor for maybeFetchInterstitialAd's counter; the default of 1 fetches on every call. A
     * value of 0 makes that modulo throw ArithmeticException.
     */
    private final int interstitialsPerFetch;
    /**
     * While true, a loaded interstitial is kept but not shown; it is shown by a later fetch after
     * resume.
     */
    private boolean paused = false;
    /**
     * When true, a new interstitial is prepared right after one is shown.
     */
    private final boolean reloadAfterClose;
    /**
     * Every ID in this list is added to each banner and interstitial request.
     */
    private final List<String> testDeviceIds;

    /**
     * onInterstitialLoaded fires before the ad is shown, even when display is then held back by a
     * pause; onAdClosed is forwarded from the ad's own close event.
     */
    public interface InterstitialAdListener {
        void onAdClosed();

        void onInterstitialLoaded();
    }

    public static final class Builder {
        private final Activity activity;
        private String bannerAdUnitId = null;
        private String interstitialAdUnitId = null;
        private final List<String> testDeviceIds = new ArrayList();
        private ViewGroup container = null;
        private boolean attachAtTop = false;
        private int interstitialsPerFetch = 1;
        private boolean reloadAfterClose = false;

        public Builder(Activity activity) {
            if (activity == null) {
                throw new IllegalArgumentException();
            }
            this.activity = activity;
        }

        /**
         * The view must already be in the activity's layout when this runs; a missing view throws
         * IllegalArgumentException.
         */
        public final Builder setContainerId(int containerId) {
            this.container = (ViewGroup) this.activity.findViewById(containerId);
            if (this.container != null) {
                return this;
            }
            throw new IllegalArgumentException();
        }

        public final Builder setBannerAdUnitId(int resId) {
            this.bannerAdUnitId = this.activity.getString(resId);
            if (this.bannerAdUnitId != null) {
                return this;
            }
            throw new IllegalArgumentException();
        }

        public final Builder setInterstitialAdUnitId(int resId) {
            this.interstitialAdUnitId = this.activity.getString(resId);
            if (this.interstitialAdUnitId != null) {
                return this;
            }
            throw new IllegalArgumentException();
        }

        /**
         * Each call adds the emulator ID before the array's entries, so two calls list the
         * emulator twice.
         */
        public final Builder addTestDevices(int resId) {
            String[] stringArray = this.activity.getResources().getStringArray(resId);
            if (stringArray != null) {
                this.testDeviceIds.add(AdRequest.DEVICE_ID_EMULATOR);
                Collections.addAll(this.testDeviceIds, stringArray);
                return this;
            }
            throw new IllegalArgumentException();
        }

        /**
         * The value is not checked here; see the field for what 0 does.
         */
        public final Builder setInterstitialsPerFetch(int interstitialsPerFetch) {
            this.interstitialsPerFetch = interstitialsPerFetch;
            return this;
        }

        public final Builder setAttachAtTop(boolean attachAtTop) {
            this.attachAtTop = attachAtTop;
            return this;
        }

        /**
         * Registering with the manager is what delivers onPause, onResume and onDestroy to the
         * banner.
         */
        public final AdLib build(LifecycleManager lifecycleManager) {
            if (lifecycleManager == null) {
                throw new IllegalArgumentException();
            }
            AdLib adLib = new AdLib(this);
            lifecycleManager.addListener(adLib);
            return adLib;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // An AdView is a ViewGroup, so its children are removed before it is destroyed. The AdView
        // itself stays attached to the container.
        ViewGroup viewGroup = this.bannerView;
        if (viewGroup != null) {
            viewGroup.removeAllViews();
            this.bannerView.destroy();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        AdView adView = this.bannerView;
        if (adView != null) {
            adView.pause();
        }
        this.paused = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
        AdView adView = this.bannerView;
        if (adView != null) {
            adView.resume();
        }
        this.paused = false;
    }

    private AdLib(Builder builder) {
        this.activity = builder.activity;
        this.context = builder.activity.getApplicationContext();
        // Both permissions are required. If ACCESS_NETWORK_STATE is missing, the constructor
        // reaches the throw at the end; if INTERNET is missing, it throws here. In both cases
        // nothing is initialized.
        if (this.context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            if (this.context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
                throw new IllegalStateException("missing permission");
            }
            MobileAds.initialize(this.context);
            this.bannerAdUnitId = builder.bannerAdUnitId;
            this.interstitialAdUnitId = builder.interstitialAdUnitId;
            this.testDeviceIds = Collections.unmodifiableList(builder.testDeviceIds);
            this.container = builder.container;
            this.attachAtTop = builder.attachAtTop;
            this.interstitialsPerFetch = builder.interstitialsPerFetch;
            this.reloadAfterClose = builder.reloadAfterClose;
            // These values persist across launches; setEnabled writes "is_enabled", while the
            // targeting keys are only read here.
            SharedPreferences sharedPreferences = this.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            this.enabled = sharedPreferences.getBoolean("is_enabled", true);
            this.gender = sharedPreferences.getInt("target_gr", 0);
            this.birthdayMillis = sharedPreferences.getLong("target_b", 0);
            // A container without a banner unit ID throws. A banner ID without a container creates
            // no banner, which leaves bannerView null. So a non-null container always means a
            // non-null bannerView.
            if (this.container != null) {
                if (this.bannerAdUnitId != null) {
                    this.bannerView = new AdView(this.context);
                    this.bannerView.setAdUnitId(this.bannerAdUnitId);
                    this.bannerView.setAdSize(AdSize.SMART_BANNER);
                    // When true the banner is inserted as the first child; when false it is
                    // appended after the container's children.
                    if (this.attachAtTop) {
                        this.container.addView(this.bannerView, 0);
                    } else {
                        this.container.addView(this.bannerView);
                    }
                } else {
                    throw new IllegalStateException("missing ad unit id");
                }
            } else {
                this.bannerView = null;
            }
            ViewGroup viewGroup = this.container;
            if (viewGroup != null) {
                if (!this.enabled) {
                    // A disabled container takes no space, and the banner is not loaded until
                    // setEnabled(true).
                    viewGroup.setVisibility(View.GONE);
                } else {
                    // Posting on the banner delays the first load until after construction
                    // returns. Any Exception or Error from loadAd is caught and logged, so it
                    // never reaches the message loop.
                    this.bannerView.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            LogX.debug(AdLib.TAG, "AdLib.postDelayed: banner");
                            try {
                                AdLib.this.bannerView.loadAd(AdLib.this.buildAdRequest());
                            } catch (Exception | Error e) {
                                LogX.error(AdLib.TAG, e.toString(), new RuntimeException(e));
                            }
                        }
                    }, 10);
                }
            }
            if (this.interstitialAdUnitId != null) {
                // new Handler() binds to the current thread's Looper, so the constructor must run
                // on a thread that has one, such as the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogX.debug(AdLib.TAG, "AdLib.postDelayed: interstitial");
                        AdLib.this.prepareInterstitialAd();
                    }
                }, 10);
                return;
            }
            return;
        }
        throw new IllegalStateException("missing permission");
    }

    /**
     * Example: with gender 0 and birthday 0, the request carries only the test devices; a nonzero
     * birthday of 86400000 becomes a Date one day after the epoch.
     */
    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        for (String deviceId : this.testDeviceIds) {
            builder.addTestDevice(deviceId);
        }
        int gender = this.gender;
        if (gender != 0) {
            builder.setGender(gender);
        }
        long millis = this.birthdayMillis;
        if (millis != 0) {
            builder.setBirthday(new Date(millis));
        }
        return builder.build();
    }

    /**
     * Returns true if an ad already exists or its load was started, and false if loadAd threw, in
     * which case the field is cleared. A true result does not mean the ad has loaded.
     */
    private boolean prepareInterstitialAd() {
        LogX.debug(TAG, "prepareInterstitialAd " + this.interstitialAdUnitId);
        if (this.interstitialAd != null) {
            LogX.debug(TAG, "prepareInterstitialAd: already prepared, aborting");
            return true;
        }
        this.interstitialAd = new InterstitialAd(this.activity);
        this.interstitialAd.setAdUnitId(this.interstitialAdUnitId);
        // Until a fetch sets its own listener, a load that fails drops the ad, so the fetch
        // prepares a new one.
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                LogX.debug(AdLib.TAG, "prepareInterstitialAd.onAdFailedToLoad: " + errorCode);
                AdLib.this.interstitialAd = null;
            }
        });
        try {
            this.interstitialAd.loadAd(buildAdRequest());
            return true;
        } catch (IllegalStateException e) {
            LogX.error(TAG, e.toString(), e);
        } catch (AssertionError e) {
            LogX.error(TAG, e.toString(), new Throwable(e));
        }
        this.interstitialAd = null;
        return false;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * The flag is written with apply, so it persists asynchronously. Disabling hides the container
     * but leaves any pending interstitial alone.
     */
    public final AdLib setEnabled(boolean enabled) {
        LogX.debug(TAG, "setEnabled: " + enabled);
        this.enabled = enabled;
        this.context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putBoolean("is_enabled", this.enabled).apply();
        if (!this.enabled) {
            ViewGroup viewGroup = this.container;
            if (viewGroup != null) {
                viewGroup.setVisibility(View.GONE);
            }
        } else if (this.container != null && this.container.getVisibility() == View.GONE) {
            // A container hidden while disabled is shown again and its banner loaded.
            this.container.setVisibility(View.VISIBLE);
            // bannerView is non-null here because a non-null container guarantees the constructor
            // created it.
            this.bannerView.loadAd(buildAdRequest());
        }
        return this;
    }

    /**
     * Shows an interstitial as soon as it is loaded, now or later, by installing a listener that
     * shows it on load. A disabled instance returns without doing anything.
     */
    public final void fetchInterstitialAd(final InterstitialAdListener interstitialAdListener) {
        LogX.debug(TAG, "fetchInterstitialAd");
        if (!this.enabled) {
            LogX.debug(TAG, "fetchInterstitialAd: disabled, aborting");
            return;
        }
        // The || means an existing ad is reused and a new one is prepared only when none exists.
        // If preparing fails, control falls through to the warning.
        if (this.interstitialAd != null || prepareInterstitialAd()) {
            if (!this.interstitialAd.isLoaded()) {
                LogX.debug(TAG, "fetchInterstitialAd: not yet loaded");
            }
            // This listener replaces the one set in prepareInterstitialAd, so a failed load still
            // clears the field and the next fetch prepares again.
            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    LogX.debug(AdLib.TAG, "fetchInterstitialAd.onAdFailedToLoad: " + errorCode);
                    super.onAdFailedToLoad(errorCode);
                    // The failed ad is dropped so the next fetch prepares a new one.
                    AdLib.this.interstitialAd = null;
                }

                @Override
                public void onAdLeftApplication() {
                    LogX.debug(AdLib.TAG, "fetchInterstitialAd.onAdLeftApplication");
                    super.onAdLeftApplication();
                }

                @Override
                public final void onAdClosed() {
                    LogX.debug(AdLib.TAG, "fetchInterstitialAd.onAdClosed");
                    super.onAdClosed();
                    if (interstitialAdListener != null) {
                        interstitialAdListener.onAdClosed();
                    }
                }

                @Override
                public void onAdOpened() {
                    LogX.debug(AdLib.TAG, "fetchInterstitialAd.onAdOpened");
                    super.onAdOpened();
                }

                @Override
                public final void onAdLoaded() {
                    LogX.debug(AdLib.TAG, "fetchInterstitialAd.onAdLoaded");
                    super.onAdLoaded();
                    if (interstitialAdListener != null) {
                        interstitialAdListener.onInterstitialLoaded();
                    }
                    // When paused, the loaded ad stays in the field without being shown. A later
                    // fetch finds it loaded and calls onAdLoaded directly, so it is shown then.
                    if (!AdLib.this.paused) {
                        if (AdLib.this.interstitialAd != null) {
                            AdLib.this.interstitialAd.show();
                        }
                        // The field is cleared after show, so the next fetch starts a new load
                        // unless reloadAfterClose has already prepared one.
                        AdLib.this.interstitialAd = null;
                        if (AdLib.this.reloadAfterClose) {
                            AdLib.this.prepareInterstitialAd();
                            return;
                        }
                        return;
                    }
                    LogX.debug(AdLib.TAG, "fetchInterstitialAd.onAdLoaded: paused, aborting");
                }
            };
            this.interstitialAd.setAdListener(adListener);
            // An ad that finished loading before this listener was set gets no further load
            // callback, so the callback is invoked by hand.
            if (this.interstitialAd.isLoaded()) {
                LogX.debug(TAG, "fetchInterstitialAd: already loaded, triggering onAdLoaded");
                adListener.onAdLoaded();
                return;
            }
            return;
        }
        LogX.warn(TAG, "fetchInterstitialAd: unable to prepare ad");
    }

    /**
     * The counter grows only while enabled and is kept in preferences across launches. Example:
     * with interstitialsPerFetch 3, calls 1 and 2 return false, call 3 fetches and returns true,
     * then 6, 9 and so on.
     */
    public final boolean maybeFetchInterstitialAd(InterstitialAdListener interstitialAdListener) {
        if (!this.enabled) {
            LogX.debug(TAG, "maybeFetchInterstitialAd: disabled, aborting");
            return false;
        }
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        long count = sharedPreferences.getLong("interstitial_n", 0) + 1;
        sharedPreferences.edit().putLong("interstitial_n", count).apply();
        LogX.debug(TAG, "maybeFetchInterstitialAd: " + count + " of " + this.interstitialsPerFetch);
        // The counter is a long and is stored before this check, so skipped calls still count
        // toward the next fetch.
        if (count % this.interstitialsPerFetch != 0) {
            return false;
        }
        fetchInterstitialAd(interstitialAdListener);
        return true;
    }
}

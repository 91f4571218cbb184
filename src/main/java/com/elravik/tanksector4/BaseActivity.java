/*
 * Gives each game screen the same libs, namely sound, ads, billing, sign-in, achievements and
 * leaderboards, all registered on the activity's LifecycleManager so they receive its callbacks.
 * Subclasses call setupContentView after setting their layout, because the ad setup depends on
 * whether a banner container exists. The activity itself is the purchase listener for the
 * remove-ads product, and it keeps a running kill count in private preferences.
 */
package com.elravik.tanksector4;

import com.elravik.lib.AchievementLib;
import com.elravik.lib.AdLib;
import com.elravik.lib.BillingLib;
import com.elravik.lib.GoogleApiLib;
import com.elravik.lib.LeaderboardLib;
import com.elravik.lib.LogX;
import com.elravik.lib.SoundLib;
import com.elravik.lib.lifecycle.BaseLifecycleActivity;
import com.elravik.lib.lifecycle.LifecycleManager;

/**
 * Builds the libs of an activity once, after its content view is set, and keeps the total kills
 * across games. A purchase of the remove-ads item turns the ads off.
 */
public abstract class BaseActivity extends BaseLifecycleActivity implements BillingLib.OnPurchaseListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /** Told when a popup menu closes. */
    public interface OnPopupDismissListener {
        void onDismissed();
    }

    protected SoundLib sound;
    protected AdLib ads;
    protected BillingLib billing;
    protected AchievementLib achievements;
    protected LeaderboardLib leaderboards;

    /**
     * A popup menu bypasses the activity's options menu, so the menu state is refreshed when it
     * closes.
     */
    protected final OnPopupDismissListener popupDismissListener = new OnPopupDismissListener() {
        @Override
        public void onDismissed() {
            // invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, and that
            // call also reaches the libs' listeners.
            invalidateOptionsMenu();
        }
    };

    /**
     * Builds the libs. The banner goes into adContainer where the layout has one, so this runs
     * after setContentView.
     */
    protected void setupContentView() {
        LifecycleManager lm = getLifecycleHelper();
        SoundLib.Builder soundBuilder = new SoundLib.Builder(this);
        // The phone screen has a sound button. On TV the sound menu items stand in for it.
        if (this instanceof TvActivity) {
            soundBuilder.setMenuItemIds(R.id.menuEnableSound, R.id.menuDisableSound);
        }
        sound = soundBuilder.build(lm);

        AdLib.Builder adBuilder = new AdLib.Builder(this)
                .setBannerAdUnitId(R.string.ad_unit_banner)
                .setInterstitialAdUnitId(R.string.ad_unit_interstitial);
        if (findViewById(R.id.adContainer) != null) {
            adBuilder.setContainerId(R.id.adContainer);
        }
        ads = adBuilder.build(lm);

        String sku = getString(R.string.sku_remove_ads);
        billing = new BillingLib.Builder(this)
                .withKeyResources(R.string.billing_public_key, R.string.billing_key_digest)
                .addMenuItemSku(R.id.menuRemoveAds, sku)
                .addPurchaseListener(sku, this)
                .build(lm);

        // This instance is not kept in a field; the manager's listener list keeps it reachable and
        // receiving callbacks.
        new GoogleApiLib.Builder(this)
                .addScopes(AchievementLib.getScopes())
                .setMenuItemIds(R.id.menuSignIn, R.id.menuSignOut)
                .build(lm);
        achievements = new AchievementLib.Builder(this).setMenuItemId(R.id.menuAchievements).build(lm);
        leaderboards = new LeaderboardLib.Builder(this).build(lm);
    }

    @Override
    public void onPurchase(String sku, String orderId, boolean isNewPurchase) {
        LogX.log(TAG, "onPurchase: '" + sku + "' new=" + isNewPurchase);
        ads.setEnabled(false);
    }

    protected int getTotalKills() {
        // The preferences file is named by BaseActivity's simple name, not the subclass's, so all
        // screens share one count; a missing value reads as 0.
        return getSharedPreferences(TAG, MODE_PRIVATE).getInt("total_kills", 0);
    }

    protected void setTotalKills(int totalKills) {
        // apply writes to disk in the background, but getTotalKills sees the new value at once.
        getSharedPreferences(TAG, MODE_PRIVATE).edit().putInt("total_kills", totalKills).apply();
    }
}

package com.elravik.tanksector4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.elravik.lib.BillingLib;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.games.AchievementsClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The title screen's menu: remove ads, invite, sign in and out, achievements. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private InAppBillingServiceStandIn standIn;

    @Before
    public void setUp() {
        // Sign-in state outlives a single test, so each test starts signed out; otherwise the
        // automatic sign-in checks would depend on test order.
        GoogleSignIn.getClient((Activity) null, new GoogleSignInOptions.Builder().build()).signOut();
        standIn = Host.install();
    }

    /** Opens the overflow popup and returns its menu. */
    static Menu popup(SplashActivity a) {
        a.findViewById(R.id.buttonMenu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /**
     * Returns the first sign-in request still queued and discards any other started activities
     * ahead of it; returns null when the queue runs out.
     */
    static ShadowActivity.IntentForResult nextSignIn(Activity a) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(a).getNextStartedActivityForResult()) != null) {
            if (GoogleSignInClient.ACTION_SIGN_IN.equals(started.intent.getAction())) return started;
        }
        return null;
    }

    static void idleUntil(java.util.function.BooleanSupplier done) {
        // At most 200 rounds of main-looper idle plus a 5 ms sleep, about a second of waiting,
        // then the condition must hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void removeAds() {
        // Only created: billing is not connected yet, so the remove-ads item stays hidden.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).create();
        SplashActivity a = c.get();
        assertFalse(popup(a).findItem(R.id.menuRemoveAds).isVisible());

        c.start().resume().visible();
        // start and resume connect the billing service, after which the item is shown.
        assertTrue(a.billing.isServiceConnected());
        Menu menu = popup(a);
        assertTrue(menu.findItem(R.id.menuRemoveAds).isVisible());

        // The unpaid stand-in cancels the purchase: nothing starts and the ads stay.
        nextSignIn(a);
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.menuRemoveAds)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertTrue(popup(a).findItem(R.id.menuRemoveAds).isVisible());
        View container = a.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(a.ads.isEnabled());

        // An owned item (the test product) restored through the purchase listener turns ads off.
        standIn.setOwned("android.test.purchased", "{\"purchaseToken\":\"t\",\"orderId\":\"o\"}", "");
        // A second BillingLib, with the activity as the product's purchase listener, finds the
        // owned item once it connects and reports it to the activity.
        new BillingLib.Builder(a).withKeyResources(R.string.billing_public_key, R.string.billing_key_digest)
                .addPurchaseListener("android.test.purchased", a).build(a.getLifecycleHelper());
        // The purchase arrives asynchronously, so the test waits for the ad container to be
        // hidden.
        idleUntil(() -> container.getVisibility() == View.GONE);
        assertFalse(a.ads.isEnabled());
    }

    @Test
    public void invite() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Menu menu = popup(a);
        // With no app registered for text/plain ACTION_SEND, the invite shows the error toast.
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.menuAppInvite)));
        assertEquals(a.getString(R.string.appInviteError), ShadowToast.getTextOfLatestToast());

        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.chat";
        target.activityInfo.name = "com.example.chat.Send";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        // Drains earlier starts so the next started activity is the invite chooser.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.menuAppInvite)));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.appInviteMessage), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void signInAchievementsAndSignOut() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The title screen starts a sign-in request by itself at startup.
        ShadowActivity.IntentForResult signIn = nextSignIn(a);
        assertNotNull("automatic first sign-in", signIn);
        assertNull(GoogleSignIn.getLastSignedInAccount(a));
        // Signed out, the achievements item opens nothing.
        a.onOptionsItemSelected(popup(a).findItem(R.id.menuAchievements));
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // A RESULT_OK answer to that request signs an account in, and the menu swaps Sign in for
        // Sign out.
        shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        assertNotNull(GoogleSignIn.getLastSignedInAccount(a));
        Menu menu = popup(a);
        assertFalse(menu.findItem(R.id.menuSignIn).isVisible());
        assertTrue(menu.findItem(R.id.menuSignOut).isVisible());

        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.menuAchievements)));
        shadowOf(Looper.getMainLooper()).idle();
        // Signed in, the achievements item starts the achievements screen, which runs once the
        // main looper is idled.
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.menuSignOut)));
        assertNull(GoogleSignIn.getLastSignedInAccount(a));
    }

    @Test
    public void cancelledSignInTurnsAutomaticSignInOff() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(a).receiveResult(nextSignIn(a).intent, Activity.RESULT_CANCELED, null);
        assertNull(GoogleSignIn.getLastSignedInAccount(a));

        // A new title screen makes no automatic sign-in after the cancel, so that choice outlives
        // the activity.
        SplashActivity b = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(nextSignIn(b));
    }
}

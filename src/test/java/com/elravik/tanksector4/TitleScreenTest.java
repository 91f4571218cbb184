/*
 * Tests the title screen and its TV subclass by building real activities under Robolectric. Sound
 * is read from SoundLib's shared preferences, the dialog and popup shadows, and the button icon's
 * resource id. Some steps post work to the main looper, such as cancelling a dialog or getting a
 * reply from the redeem server. Tests must idle the looper before they check the results of those
 * steps.
 */
package com.elravik.tanksector4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elravik.lib.SoundLib;
import com.elravik.tanksector4.combined.Tank;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import redeemserver.RedeemServer;

/** Sound, help, redeem and the overflow menu of the title screen, and the TV screen. */
@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {

    @Before
    public void setUp() {
        // This runs before every test, ahead of any activity that is built.
        Host.install();
    }

    private static int icon(SplashActivity splash) {
        // This returns the resource id the sound button's drawable was made from, so tests can
        // tell volume_up from volume_off.
        return shadowOf(((ImageView) splash.findViewById(R.id.buttonSound)).getDrawable()).getCreatedFromResId();
    }

    private static boolean storedSound(Context context) {
        // This reads "is_enabled" from the preferences file named after SoundLib. The default is
        // true, so a fresh install counts as sound on.
        return context.getSharedPreferences(SoundLib.class.getSimpleName(), 0).getBoolean("is_enabled", true);
    }

    private static void idle() {
        // Dialog cancel and dismiss callbacks and background results come back through the main
        // looper. They only run once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void soundButtonFlipsTheSettingTheIconAndTheDemoTanks() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(R.drawable.ic_av_volume_up, icon(splash));
        splash.findViewById(R.id.buttonSound).performClick();
        assertFalse(storedSound(splash));
        assertEquals(R.drawable.ic_av_volume_off, icon(splash));
        // The demo tanks' SoundLib instances are read by reflection. Each one must follow the
        // button, not just the stored setting.
        List<SoundLib> demoTanks = ReflectionHelpers.getField(splash, "soundLibs");
        for (SoundLib tankSound : demoTanks) {
            assertFalse(tankSound.isEnabled());
        }
        splash.findViewById(R.id.buttonSound).performClick();
        assertTrue(storedSound(splash));
        assertEquals(R.drawable.ic_av_volume_up, icon(splash));
        // Only index 3 is checked after sound is turned back on, so at least four demo tanks must
        // exist.
        assertTrue(demoTanks.get(3).isEnabled());
    }

    /** Plays a match's first seconds and tells whether any enemy's firing sound is playing. */
    private static boolean enemiesSoundFiring() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // start sends the launch from the splash. Start.startedFor gets that launch back so its
        // intent can build the GameActivity. Window focus is then given, as the game needs it.
        GameActivity.start(splash, 1, 1, 1);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, Start.startedFor(splash, GameActivity.class).intent).setup().windowFocusChanged(true).get();
        Match match = new Match(game);
        Tank[] enemies = ReflectionHelpers.getField(game, "tanks");
        boolean firing = false;
        // This runs at most 300 frames of FRAME_MILLIS each and stops at the first frame where any
        // enemy is playing shoot10d.
        for (int i = 0; i < 300 && !firing; i++) {
            match.play(game, Match.FRAME_MILLIS);
            for (Tank enemy : enemies) {
                firing |= enemy.getSound().isPlaying(R.raw.shoot10d);
            }
        }
        return firing;
    }

    @Test
    public void tankSoundsPlayOnlyWhileSoundIsOn() {
        assertTrue(enemiesSoundFiring());
        // This click on a new splash stores sound as off. The second match is built from scratch
        // and reads that setting, so its enemies must stay silent.
        Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.buttonSound).performClick();
        assertFalse(enemiesSoundFiring());
    }

    private static View showHelp(SplashActivity splash) {
        splash.findViewById(R.id.buttonHelp).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        // This asserts the dialog opened, then returns its content view for tests that look inside
        // it.
        return shadowOf(help).getView();
    }

    @Test
    public void helpMutesSoundWhileShownAndRestoresItOnlyIfItWasOn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String text = ((TextView) showHelp(splash).findViewById(R.id.help)).getText().toString();
        assertTrue(text, text.startsWith(splash.getString(R.string.app_name)));
        assertFalse(text.contains("$APP_NAME"));
        // While help is showing, the stored setting is already off. Cancelling and idling bring it
        // back only because it was on before.
        assertFalse(storedSound(splash));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertTrue(storedSound(splash));

        // This turns sound off before help opens, so closing help must leave both the setting and
        // the icon off.
        splash.findViewById(R.id.buttonSound).performClick();
        showHelp(splash);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertFalse(storedSound(splash));
        assertEquals(R.drawable.ic_av_volume_off, icon(splash));
    }

    private static String redeem(SplashActivity splash, String code) {
        showHelp(splash).findViewById(R.id.buttonRedeem).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(code);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This waits for a new dialog to replace the code dialog. It tries up to 250 times, 20 ms
        // apart, which is about 5 s of real time. The sleep gives the request real time to finish,
        // and the idle delivers its result.
        for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == ask; i++) {
            idle();
            ShadowAlertDialog.getLatestAlertDialog();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void redeemRefusesBadCodesAndShowsTheServersRefusal() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // An empty code and one with a letter are rejected as redeemInvalid before any request is
        // made.
        assertEquals(splash.getString(R.string.redeemInvalid), redeem(splash, ""));
        assertEquals(splash.getString(R.string.redeemInvalid), redeem(splash, "12a"));
        // The test server listens on the port taken from redeem_url, so the app's request reaches
        // it. Its answer for 42 must show as redeemFailed.
        int port = android.net.Uri.parse(splash.getString(R.string.redeem_url)).getPort();
        HttpServer server = RedeemServer.start(port);
        try {
            assertEquals(splash.getString(R.string.redeemFailed), redeem(splash, "42"));
        } finally {
            server.stop(0);
        }
        // After a refusal, no consumed marker for the code may be stored.
        assertFalse(splash.getSharedPreferences("RedeemLib", 0).contains("consumed:42"));
    }

    private static Menu showMenu(SplashActivity splash) {
        // The TV screen opens the menu with the menu key, because its menu button is hidden there.
        // Other screens use the button.
        if (splash instanceof TvActivity) {
            splash.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        } else {
            splash.findViewById(R.id.buttonMenu).performClick();
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        return popup.getMenu();
    }

    @Test
    public void overflowMenuShowsTheMenuWithHelpAndSoundLeftToTheButtons() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Menu menu = showMenu(splash);
        // The phone menu has 8 items. Help and the sound toggles are hidden because the screen has
        // buttons for them. Before sign-in, only Sign in is shown.
        assertEquals(8, menu.size());
        assertFalse(menu.findItem(R.id.menuHelp).isVisible());
        assertFalse(menu.findItem(R.id.menuEnableSound).isVisible());
        assertFalse(menu.findItem(R.id.menuDisableSound).isVisible());
        assertTrue(menu.findItem(R.id.menuSignIn).isVisible());
        assertFalse(menu.findItem(R.id.menuSignOut).isVisible());
    }

    @Test
    public void tvScreenHidesTouchWidgetsAndRunsTheMenuFromKeys() {
        TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
        assertEquals(View.GONE, tv.findViewById(R.id.buttonSound).getVisibility());
        assertEquals(View.GONE, tv.findViewById(R.id.buttonHelp).getVisibility());
        assertEquals(View.GONE, tv.findViewById(R.id.adContainer).getVisibility());
        // The menu button is INVISIBLE, not GONE, unlike the other touch widgets. The hint view
        // has to actually be shown.
        assertEquals(View.INVISIBLE, tv.findViewById(R.id.buttonMenu).getVisibility());
        assertTrue(tv.findViewById(R.id.tvMenuHint).isShown());
        for (int key : new int[] { KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT }) {
            // Clearing the latest popup first proves that this key opened a new popup.
            ShadowPopupMenu.setLatestPopupMenu(null);
            assertTrue(tv.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        }

        Menu menu = showMenu(tv);
        assertTrue(menu.findItem(R.id.menuHelp).isVisible());
        assertFalse(menu.findItem(R.id.menuEnableSound).isVisible());
        assertTrue(menu.findItem(R.id.menuDisableSound).isVisible());
        // This calls the popup's click listener directly with the Disable item. That must update
        // the stored setting and the hidden button's icon, and the next menu then offers Enable
        // instead.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.menuDisableSound));
        assertFalse(storedSound(tv));
        assertEquals(R.drawable.ic_av_volume_off, icon(tv));
        menu = showMenu(tv);
        assertTrue(menu.findItem(R.id.menuEnableSound).isVisible());
        assertFalse(menu.findItem(R.id.menuDisableSound).isVisible());

        // Choosing Help from the TV menu must open a dialog.
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.menuHelp));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}

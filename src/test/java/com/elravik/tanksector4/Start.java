/*
 * Runs the whole game in Robolectric as a console walk-through, not as a check of results. It
 * prints the title screen's visible named views, then clicks one player and plays the match with
 * Match until it ends. It sends the match result back to the title screen, builds the
 * StatsActivity that this starts and prints its table row by row. startedFor and printViews are
 * shared helpers; MatchTest also uses startedFor.
 */
package com.elravik.tanksector4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the game with Robolectric as its host: the title screen, a one-player match played to
 * its end, and the stats screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.install();
        // windowFocusChanged(true) gives the window focus as on a device, so code that waits for
        // focus runs too.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
        System.out.println("== Title screen");
        printViews(splash.getWindow().getDecorView(), "");

        System.out.println("== 1 Player");
        splash.findViewById(R.id.button1Player).performClick();
        ShadowActivity.IntentForResult game = startedFor(splash, GameActivity.class);
        GameActivity match = Robolectric.buildActivity(GameActivity.class, game.intent).setup().windowFocusChanged(true).get();
        int frames = new Match(match).play(match, 200000L);
        ShadowActivity result = shadowOf(match);
        // Seconds are whole frames times 40 ms, divided down: 2400 frames prints 96 s.
        System.out.println("match over after " + frames + " frames (" + (frames * Match.FRAME_MILLIS / 1000) + " s), result "
                + (result.getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED"));

        // Returning the result to the title screen is what leads it to start StatsActivity.
        shadowOf(splash).receiveResult(game.intent, result.getResultCode(), result.getResultIntent());
        ShadowActivity.IntentForResult statsIntent = startedFor(splash, StatsActivity.class);
        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, statsIntent.intent).setup().windowFocusChanged(true).get();
        System.out.println("== Stats");
        LinearLayout table = stats.findViewById(R.id.table);
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                TextView cell = (TextView) row.getChildAt(j);
                // A cell counts as bold only when its typeface exists and has the BOLD style; the
                // stats screen uses this to mark the best value.
                boolean bold = cell.getTypeface() != null && cell.getTypeface().getStyle() == android.graphics.Typeface.BOLD;
                // Each cell is padded to 12 characters, with a trailing * when bold, so columns
                // line up.
                line.append(String.format("%-12s", cell.getText() + (bold ? "*" : "")));
            }
            System.out.println(line.toString().trim() + (row.getVisibility() != View.VISIBLE ? "  (hidden: no activity)" : ""));
        }
        System.out.println("(* best in its column)");
    }

    /**
     * Drains the for-result queue until an intent names the target class and discards the entries
     * before it. A second call cannot see what a first call skipped. It throws AssertionError when
     * none match.
     */
    static ShadowActivity.IntentForResult startedFor(Activity activity, Class<?> target) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(target.getName())) {
                return started;
            }
        }
        throw new AssertionError("not started: " + target.getSimpleName());
    }

    private static void printViews(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views with no id print nothing and add no indent; only named views start a deeper level.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (!name.isEmpty()) {
            String text = (view instanceof TextView) ? " \"" + ((TextView) view).getText() + "\"" : "";
            if (view instanceof ImageView) {
                // For an ImageView, the text is replaced by the resource name of the drawable it
                // was created from.
                text = " [" + view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()) + "]";
            }
            int children = (view instanceof ViewGroup) ? ((ViewGroup) view).getChildCount() : 0;
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + text + (children > 0 ? " (" + children + " views)" : ""));
        }
        // GLSurfaceView children are not walked.
        if (view instanceof ViewGroup && !(view instanceof android.opengl.GLSurfaceView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i), name.isEmpty() ? indent : indent + "  ");
        }
    }
}

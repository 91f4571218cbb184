/*
 * Runs one match: onCreate sets up a GL renderer over a 16 by 16 area and adds its view to the
 * layout, then startGame builds a HUD, a board from a randomly chosen bitmap, the local tank and
 * three more tanks. It links all four tanks as peers, places them on spawn points and plays an
 * intro zoom before enabling controls and movement. A back press ends the match at once with
 * RESULT_CANCELED. The HUD countdown instead stops input, pauses shooting sounds and zooms out
 * before returning RESULT_OK with stats. Both exit paths share the exiting flag, and the result
 * intent echoes the launch intent's mode and roomSize.
 */
package com.elravik.tanksector4;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elravik.lib.FullScreenLib;
import com.elravik.lib.LogX;
import com.elravik.tanksector4.combined.Board;
import com.elravik.tanksector4.combined.Hud;
import com.elravik.tanksector4.combined.Tank;
import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.ZoomCamera;
import com.elravik.tanksector4.gl.geometry2d.Controls;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends BaseActivity implements View.OnTouchListener {
    private static final String TAG = GameActivity.class.getSimpleName();

    private Renderer renderer;
    /**
     * The three non-local tanks. startGame fills every slot, and exitWithStats reads each one
     * without a null check.
     */
    private final Tank[] tanks = new Tank[3];
    private Tank localTank;
    private Controls controls;
    /**
     * Set by the first exit method to run so that a second exit request returns early.
     * delayedExitWithStats clears it again just before it hands over to exitWithStats.
     */
    private boolean exiting = false;

    @Override
    public void onBackPressed() {
        LogX.log(TAG, "onBackPressed");
        // No stats bundle is attached for RESULT_CANCELED, so the caller's getStatsExtra returns
        // null. If an exit is already running, this call is ignored.
        exitWithStats(Activity.RESULT_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        setupContentView();
        FrameLayout glContainer = (FrameLayout)(findViewById(R.id.gl_container));

        // Both extras default to -1 when absent. Here they are only logged; startGame and
        // exitWithStats read them from the intent again.
        int mode = getIntent().getIntExtra("mode", -1);
        int n = getIntent().getIntExtra("roomSize", -1);
        LogX.log(TAG, "onCreate: mode="+mode+" n="+n);

        renderer = new Renderer(this, getLifecycleHelper())
                .setClearColor(getResources().getColor(R.color.waiting))
                .setDiffuseColor(getResources().getColor(R.color.diffuse_light))
                .setAmbientColor(getResources().getColor(R.color.ambient_light))
                .setBounds(0.0F, 0.0F, 16.0F, 16.0F);
        glContainer.addView(renderer.getView());

        new FullScreenLib.Builder(this).build(getLifecycleHelper());

        // localGame is true here, so the three other tanks become AI enemies rather than peers.
        startGame(true, Board.chooseRandomBoard(this));
    }

    /**
     * Read lazily on the first touch; 0 means it has not been read yet.
     */
    private float density = 0;

    private float touchX, touchY;
    /**
     * Totals kept across drags. Each move adds to them and the renderer is given the new totals,
     * not the deltas.
     */
    private float yaw = 0, pitch = 0;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (density == 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            density = displayMetrics.density;
        }

        switch (motionEvent.getActionMasked()) {
        // Records the anchor so the first move is measured from where the finger went down, not
        // from where the last gesture ended.
        case MotionEvent.ACTION_DOWN:
            touchX = motionEvent.getX();
            touchY = motionEvent.getY();
            break;

        case MotionEvent.ACTION_MOVE:
            float currentX = motionEvent.getX();
            float currentY = motionEvent.getY();
            float dx = currentX - touchX;
            float dy = currentY - touchY;
            // The pixel delta is converted to density-independent units and halved. For example, a
            // 60 px horizontal drag on a density-3 screen gives 60/3 = 20, halved to 10, which is
            // added to yaw.
            dx /= density;
            dy /= density;
            dx /= 2;
            dy /= 2;
            yaw += dx;
            pitch += dy;
            touchX = currentX;
            touchY = currentY;
            // A vertical drag (pitch) drives rotation about X, and a horizontal drag (yaw) drives
            // rotation about Y.
            renderer.setRotationX(pitch);
            renderer.setRotationY(yaw);
            break;

        default:
            break;
        }

        // Returns true for every action, including ACTION_DOWN, so the view keeps receiving the
        // MOVE events of the gesture.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus and asks for focus on the renderer view each time.
        renderer.getView().requestFocus();
    }

    public static final class MODE {
    }

    /**
     * Returns null for a null intent and for cancelled exits, which never add the bundle.
     */
    public static Bundle getStatsExtra(Intent data) {
        return data == null ? null : data.getBundleExtra("activity_stats");
    }

    /**
     * A null intent gives 0, while an intent without the extra gives -1. getMode below follows the
     * same rule.
     */
    public static int getRoomSize(Intent data) {
        return data == null ? 0 : data.getIntExtra("roomSize", -1);
    }

    public static int getMode(Intent data) {
        return data == null ? 0 : data.getIntExtra("mode", -1);
    }

    /**
     * Synchronized on the activity, like delayedExitWithStats, so the check and set of exiting is
     * atomic. Only the first caller builds the result and finishes.
     */
    private synchronized void exitWithStats(int resultCode) {
        LogX.log(TAG, "exitWithStats: ok=" + (resultCode == Activity.RESULT_OK));
        if (exiting) {
            LogX.log(TAG, "exitWithStats: exit already in progress, aborting");
            return;
        }
        exiting = true;

        Intent data = new Intent();
        data.putExtra("mode", getIntent().getIntExtra("mode", -1));
        data.putExtra("roomSize", getIntent().getIntExtra("roomSize", -1));

        if (resultCode == Activity.RESULT_OK) {
            List<TankStats> stats = new ArrayList<TankStats>();
            // The local tank goes first, so entry 0 of the packed stats is the local player.
            // StatsActivity relies on this.
            stats.add(localTank.getStats());
            for (int i = 0; i < tanks.length; i++) {
                LogX.log(TAG, "exitWithStats: stats[" + i + "] = " + tanks[i].getStats().toString());
                stats.add(tanks[i].getStats());
            }
            data.putExtra("activity_stats", TankStats.packAll(stats));
        }

        // The result must be set before finish() so the caller receives it in onActivityResult.
        setResult(resultCode, data);
        finish();
    }

    @SuppressWarnings("SameParameterValue")
    public static void start(Activity activity, int requestCode, int mode, int roomSize) {
        LogX.log(TAG, "start: n=" + roomSize);
        Intent intent = new Intent(activity, GameActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("roomSize", roomSize);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Clearing draw listeners and disabling controls freezes play right away. The sound pause is
     * posted 100 ms later through a Handler on the calling thread's looper. The actual exit waits
     * for a 3000 ms ZoomCamera run to end.
     */
    private synchronized void delayedExitWithStats(final int resultCode) {
        LogX.log(TAG, "delayedExitWithStats: ok=" + (resultCode == Activity.RESULT_OK));
        if (exiting) {
            LogX.log(TAG, "delayedExitWithStats: exit already in progress, aborting");
            return;
        }
        exiting = true;

        renderer.clearDrawListeners();
        if (controls != null) {
            controls.setEnabled(false); // stop moving
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any IllegalStateException from pausing is logged, so the posted runnable
                    // does not crash the activity.
                    if (localTank != null) localTank.getSound().pauseSound(R.raw.shoot10d); // stop shooting
                    for (int i = 0; i < tanks.length; i++) {
                         if (tanks[i] != null) tanks[i].getSound().pauseSound(R.raw.shoot10d);
                    }
                }
                catch (IllegalStateException ex) {
                    LogX.logException(TAG, ex.toString(), ex);
                }
            }
        }, 100L);
        new ZoomCamera(renderer, false, 0L, 3000L).setEndAction(new Runnable() {
            @Override public void run() {
                // exiting was set above, so it must be cleared first; otherwise exitWithStats
                // would see it and abort without setting a result.
                exiting = false;
                exitWithStats(resultCode);
            }
        });
    }

    /**
     * The order matters. Tanks are created, linked as peers, registered with the respawn location
     * and then positioned. Only after that are they given their roles. Controls and enemy movement
     * stay off until the intro zoom ends.
     */
    private void startGame(boolean localGame, Bitmap bitmap) {
        LogX.log(TAG, "startGame: local=" + localGame);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.busy).setVisibility(View.GONE);
        // Replaces the "waiting" clear color set in onCreate once the busy indicator is hidden.
        renderer.setClearColor(getResources().getColor(R.color.clear));

        Hud hud = new Hud(this, renderer);
        Board board = new Board(this, renderer, bitmap);

        controls = hud.getControls();
        // The countdown's end is the normal way a match finishes; it triggers the delayed
        // RESULT_OK exit.
        hud.getCountdown().addCallback(new Runnable() {
            @Override public void run() {
                LogX.log(TAG, "CountdownDoneCallback.run");
                delayedExitWithStats(Activity.RESULT_OK);
            }
        });

        localTank = new Tank(this, board.getWallGeometry(), board.getFloorGeometry(), renderer)
                .setRespawnLocation(board.getRespawnLocation())
                .ping();

        int mode = getIntent().getIntExtra("mode", -1);
        // In mode 3 the local tank is also AI-driven (its third argument is null) and the view
        // zooms out to 3.0. In every other mode it follows the HUD controls.
        if (mode == 3) { // spectator
            LogX.log(TAG, "startGame: spectator");
            localTank.makeAiControlledPlayer(board.getPathFinder(), board.getLineOfSight(), null);
            renderer.setZoom(3.0F); // zoom out a bit
        }
        else {
            localTank.makePlayer(controls);
        }

        for (int i = 0; i < tanks.length; i++) {
            tanks[i] = new Tank(this, board.getWallGeometry(), board.getFloorGeometry(), renderer)
                    .setRespawnLocation(board.getRespawnLocation())
                    .ping();
        }

        // Links the local tank with each other tank, and each pair i<j in both directions. With
        // three tanks, every tank ends up with three peers.
        for (int i = 0; i < tanks.length; i++) {
            localTank.addPeer(tanks[i]);
            tanks[i].addPeer(localTank);
            for (int j = i+1; j < tanks.length; j++) {
                LogX.log(TAG, "enemy " + i + " vs " + j);
                tanks[i].addPeer(tanks[j]);
                tanks[j].addPeer(tanks[i]);
            }
        }

        board.getRespawnLocation().addTank(localTank.getTankGeometry());
        for (int i = 0; i < tanks.length; i++) {
            board.getRespawnLocation().addTank(tanks[i].getTankGeometry());
        }

        PointF p = new PointF();
        // The same PointF is passed to every pick. Each result's coordinates are copied into the
        // geometry before the next call, so reusing it is harmless.
        PointF spawn = board.getRespawnLocation().pickFarthestSpawn(p);
        localTank.getTankGeometry().setX(spawn.x).setY(spawn.y);
        for (int i = 0; i < tanks.length; i++) {
            spawn = board.getRespawnLocation().pickFarthestSpawn(p);
            tanks[i].getTankGeometry().setX(spawn.x).setY(spawn.y);
        }

        // Only a local game gets pathfinding AI; otherwise the tanks are made peers.
        for (int i = 0; i < tanks.length; i++) {
            if (localGame) {
                tanks[i].makeEnemy(board.getPathFinder(), board.getLineOfSight());
            }
            else {
                tanks[i].makePeer();
            }
        }

        localTank.draw();

        // During the intro zoom (1000 ms delay, 3000 ms duration) the controls and the three other
        // tanks are held still; the end action releases them.
        controls.setEnabled(false);

        for (int i = 0; i < tanks.length; i++) {
            tanks[i].getTankGeometry().setMoving(false);
        }
        new ZoomCamera(renderer, true, 1000L, 3000L).setEndAction(new Runnable() {
            @Override
            public void run() {
                controls.setEnabled(true);

                for (int i = 0; i < tanks.length; i++) {
                    tanks[i].getTankGeometry().setMoving(true);
                }
            }
        });
    }
}

/*
 * Title screen: onCreate gets two request codes, wires the buttons and runs a demo of four AI
 * tanks fighting behind the menu. It also builds the redeem and app-invite helpers. The one-player
 * button starts GameActivity with gameRequestCode. When that returns RESULT_OK outside mode 3,
 * onActivityResult passes the stats bundle on to StatsActivity. updateSoundIcon copies the shared
 * sound setting onto every demo tank's SoundLib, and the sound button, help dialog and popup menu
 * all call it.
 */
package com.elravik.tanksector4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elravik.lib.AppInviteLib;
import com.elravik.lib.LogX;
import com.elravik.lib.RedeemLib;
import com.elravik.lib.SoundLib;
import com.elravik.tanksector4.combined.Board;
import com.elravik.tanksector4.combined.Tank;
import com.elravik.tanksector4.gl.Renderer;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Both codes are taken from the lifecycle helper in onCreate. Only gameRequestCode is checked
     * in onActivityResult, so results for statsRequestCode go to the else branch and are ignored.
     */
    private int gameRequestCode;
    private int statsRequestCode;
    /**
     * The demo tanks' sound objects, kept so updateSoundIcon can enable or disable them all
     * together.
     */
    private final List<SoundLib> soundLibs = new ArrayList<SoundLib>();
    private RedeemLib redeem;

    /**
     * There is no player in the demo: four tanks start at random path-finder points, all are AI
     * enemies, and every pair is linked both ways so they all fight one another.
     */
    private void startDemo() {
        Renderer renderer = new Renderer(this, getLifecycleHelper())
                .setClearColor(getResources().getColor(R.color.clear))
                .setDiffuseColor(getResources().getColor(R.color.diffuse_light))
                .setAmbientColor(getResources().getColor(R.color.ambient_light))
                .setBounds(0.0F, 0.0F, 16.0F, 16.0F);

        Board board = new Board(this, renderer, Board.chooseRandomBoard(this));
        Tank[] tanks = new Tank[4];
        for (int i = 0; i < tanks.length; i++) {
            tanks[i] = new Tank(this, board.getWallGeometry(), board.getFloorGeometry(), renderer);
            PointF start = board.getPathFinder().randomPoint(new PointF());
            tanks[i].getTankGeometry().setX(start.x).setY(start.y);
            tanks[i].setRespawnLocation(board.getRespawnLocation());
            tanks[i].makeEnemy(board.getPathFinder(), board.getLineOfSight());
            soundLibs.add(tanks[i].getSound());
        }
        for (int i = 0; i < tanks.length; i++) {
            for (int j = i+1; j < tanks.length; j++) {
                LogX.log(TAG, "enemy "+i+" vs "+j);
                tanks[i].addPeer(tanks[j]);
                tanks[j].addPeer(tanks[i]);
            }
        }

        FrameLayout glContainer = (FrameLayout)(findViewById(R.id.glContainer));
        glContainer.addView(renderer.getView());
    }

    private void showOverflowMenu() {
        LogX.log(TAG, "showMenu");
        View anchor = findViewById(R.id.buttonMenu);

        PopupMenu popupMenu = new PopupMenu(this, anchor);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                LogX.log(TAG, "onMenuItemClick: (" + item.getItemId() + ") '" + item.getTitle() + "'");
                // Routes popup items through onOptionsItemSelected so they act like the activity's
                // options menu, then refreshes the sound icon.
                boolean result = onOptionsItemSelected(item);
                updateSoundIcon(); // one of the menu options might have affected sound.isEnabled()
                return result;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                popupDismissListener.onDismissed();
            }
        });

        // Inflate the menu you need in the layout
        popupMenu.getMenuInflater().inflate(R.menu.menu, popupMenu.getMenu());
        // A PopupMenu does not go through the activity's menu preparation, so it is called here by
        // hand; this is what hides the billing item.
        onPrepareOptionsMenu(popupMenu.getMenu());
        popupMenu.show();
    }

    private void toggleSound() {
        LogX.log(TAG, "toggleSound");
        sound.setEnabled(!sound.isEnabled());
        updateSoundIcon();
    }

    protected void showHelp() {
        LogX.log(TAG, "showHelp");
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_help, null);

        ((TextView)view.findViewById(R.id.help)).setText( // not using setText(int) because we need to format
                Html.fromHtml(getString(R.string.help).replace("$APP_NAME", getString(R.string.app_name)))
        );
        // The redeem button inside the help dialog goes to onClick, which opens showRedeem.
        view.findViewById(R.id.buttonRedeem).setOnClickListener(this);

        // Sound is muted while help is shown, and its earlier state is remembered. It is turned
        // back on from the cancel listener only if it was on before.
        final boolean enabled = sound.isEnabled();
        if (enabled) {
            sound.setEnabled(false);
            updateSoundIcon();
        }
        new AlertDialog.Builder(this).setView(view).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (enabled) {
                    sound.setEnabled(true);
                    updateSoundIcon();
                }
            }
        }).show();
    }

    /**
     * Asks for a redeem code, a number, and sends it to the redeem server. RedeemLib's listener
     * shows the outcome.
     */
    private void showRedeem() {
        LogX.log(TAG, "showRedeem");
        final EditText code = new EditText(this);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this).setTitle(R.string.redeemTitle).setView(code)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int orderID;
                try {
                    // Empty, non-numeric or out-of-range text throws NumberFormatException. That
                    // shows the invalid-code message and nothing is sent.
                    orderID = Integer.parseInt(code.getText().toString().trim());
                } catch (NumberFormatException e) {
                    new AlertDialog.Builder(SplashActivity.this).setMessage(R.string.redeemInvalid).show();
                    return;
                }
                redeem.redeem(orderID);
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean shouldHandleResult;
        // Only GameActivity results are handled; every other request code is ignored.
        if (requestCode == gameRequestCode) {
            LogX.log(TAG, "onActivityResult: GameActivity, ok=" + (resultCode == Activity.RESULT_OK));
            shouldHandleResult = true;
        }
        else {
            shouldHandleResult = false;
        }
        if (shouldHandleResult) {
            Bundle statsBundle = GameActivity.getStatsExtra(data);
            int mode = GameActivity.getMode(data);
            int roomSize = GameActivity.getRoomSize(data);
            // Mode 1 counts as single player, and a roomSize of -1 counts as playing with friends.
            // For example, the one-player button sends mode 1 and roomSize 1, giving
            // multiplayer=false and playFriends=false.
            boolean multiplayer = mode != 1;
            boolean playFriends = roomSize == -1;
            // mode 3 is spectating
            if (mode != 3 && resultCode == Activity.RESULT_OK) {
                // StatsActivity.start throws on a null bundle. It is reached only for RESULT_OK,
                // and exitWithStats always attaches stats in that case.
                StatsActivity.start(this, statsRequestCode, statsBundle, multiplayer, playFriends);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonSound:
            toggleSound();
            break;

        case R.id.buttonHelp:
            showHelp();
            break;

        case R.id.buttonMenu:
            showOverflowMenu();
            break;

        case R.id.buttonRedeem:
            showRedeem();
            break;

        case R.id.button1Player:
            GameActivity.start(this, gameRequestCode, 1, 1);
            break;

        default:
            // Any view id this screen does not register throws.
            throw new IllegalArgumentException("id " + v.getId());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogX.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setupContentView();
        // Two request codes are drawn in a fixed order before any button can start an activity.
        gameRequestCode = getLifecycleHelper().nextRequestCode();
        statsRequestCode = getLifecycleHelper().nextRequestCode();
        findViewById(R.id.buttonSound).setOnClickListener(this);
        findViewById(R.id.buttonHelp).setOnClickListener(this);
        findViewById(R.id.buttonMenu).setOnClickListener(this);
        findViewById(R.id.button1Player).setOnClickListener(this);
        updateSoundIcon();

        startDemo();

        redeem = new RedeemLib.Builder(this).setServerUrl(getString(R.string.redeem_url)).setRedeemListener(new RedeemLib.RedeemListener() {
            @Override
            public void onRedeem(int orderID, int status) {
                // Every status other than SUCCESS shows the failure message.
                int message = (status == RedeemLib.REDEEM_STATUS.SUCCESS) ? R.string.redeemSuccess : R.string.redeemFailed;
                new AlertDialog.Builder(SplashActivity.this).setMessage(message).show();
            }
        }).build();

        new AppInviteLib.Builder(this).setInvitation(R.string.appInviteTitle, R.string.appInviteMessage).setErrorMessage(R.string.appInviteError).setMenuItem(R.id.menuAppInvite).build(getLifecycleHelper());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        MenuItem iapMenuItem = menu.findItem(R.id.menuRemoveAds);
        // When billing is not connected, the remove-ads item is hidden. The visibility check means
        // the log line appears only when the item is actually being hidden.
        if (!billing.isServiceConnected()) {
            if (iapMenuItem != null && iapMenuItem.isVisible()) {
                LogX.log(TAG, "onPrepareOptionsMenu: suppressing billing item");
                iapMenuItem.setVisible(false);
            }
        }

        return handled;
    }

    protected void updateSoundIcon() {
        // Both the icon and every demo SoundLib follow sound.isEnabled().
        int id = sound.isEnabled() ? R.drawable.ic_av_volume_up : R.drawable.ic_av_volume_off;
        ((ImageView)findViewById(R.id.buttonSound)).setImageResource(id);

        for (SoundLib soundLib : soundLibs) {
            soundLib.setEnabled(sound.isEnabled());
        }
    }
}

/*
 * Adapts the splash screen for TV remotes and game controllers: onCreate hides the ad container
 * and the sound and help buttons, shows an HTML-formatted hint, and leaves the menu button
 * invisible. The Menu, Y, Start and Select keys open a popup built from the options menu resource,
 * and its clicks reuse onOptionsItemSelected.
 */
package com.elravik.tanksector4;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elravik.lib.LogX;

public class TvActivity
	extends SplashActivity
{

// private constants

	private static final String TAG = TvActivity.class.getSimpleName();

// private functions

	private void showTvMenu() {
		LogX.log(TAG, "showTvMenu");
		// Anchors on the menu button, which onCreate left INVISIBLE rather than GONE, so it still
		// has a laid-out position.
		View anchor = findViewById(R.id.buttonMenu);
		PopupMenu menu;
		// The constructor that takes a gravity exists only from API 19 (KitKat); older devices get
		// the default placement.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			menu = new PopupMenu(this, anchor, Gravity.CENTER);
		} else {
			menu = new PopupMenu(this, anchor);
		}
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				LogX.log(TAG, "onMenuItemClick: (" + item.getItemId() + ") '" + item.getTitle() + "'");
				return onOptionsItemSelected(item);
			}
		});
		menu.getMenuInflater().inflate(R.menu.menu, menu.getMenu());
		// Applies the options-menu visibility rules to the popup before it is shown.
		onPrepareOptionsMenu(menu.getMenu());
		menu.show();
	}

// public functions

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogX.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		findViewById(R.id.adContainer).setVisibility(View.GONE);
		findViewById(R.id.buttonSound).setVisibility(View.GONE);
		findViewById(R.id.buttonHelp).setVisibility(View.GONE);
		findViewById(R.id.buttonMenu).setVisibility(View.INVISIBLE);
		findViewById(R.id.tvMenuHint).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvMenuHint)).setText(Html.fromHtml(getString(R.string.tvMenuHint)));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_START:
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			LogX.log(TAG, "onKeyDown: showing menu");
			showTvMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns the superclass result unchanged; the switch only adds the help screen or a
		// sound-icon refresh after the superclass acts.
		boolean handled = super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.menuHelp:
				showHelp();
				break;
			case R.id.menuEnableSound:
			case R.id.menuDisableSound:
				updateSoundIcon();
				break;
			default:
				break;
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Forcing the items visible before calling super lets the superclass still hide any of
		// them.
		menu.findItem(R.id.menuEnableSound).setVisible(true);
		menu.findItem(R.id.menuDisableSound).setVisible(true);
		menu.findItem(R.id.menuHelp).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

}

/*
 * Builds a Board from a 3 x 2 white bitmap and checks that a wide map is not squared. The floor
 * and wall geometry both stay 2 high, and the path finder treats positions inside the bitmap's
 * rows as walkable and those past them as not.
 */
package com.elravik.tanksector4.combined;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elravik.tanksector4.Host;
import com.elravik.tanksector4.SplashActivity;
import com.elravik.tanksector4.gl.Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
	@Test
	public void aWideBoardKeepsItsHeight() {
		Host.install();
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		Board board = new Board(activity, new Renderer(activity, activity.getLifecycleHelper()), bitmap);
		assertEquals(2, board.getFloorGeometry().getHeight());
		assertEquals(board.getWallGeometry().getHeight(), board.getFloorGeometry().getHeight());
		// (2.5, 1.5) is the centre of the last column in the second row. (2.5, 2.5) is one row
		// past the bitmap's two rows.
		assertTrue(board.getPathFinder().isWalkable(2.5f, 1.5f));
		assertFalse(board.getPathFinder().isWalkable(2.5f, 2.5f));
	}
}

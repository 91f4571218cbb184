/*
 * Checks RectOverlap's rotated-rectangle tests. containsPoint takes a size, an angle in radians
 * and a centre. TankGeometry's hit box turns with its direction in degrees. overlaps is tested
 * between a tank and an axis-aligned rect.
 */
package pathfinding;

import static org.junit.Assert.*;

import android.graphics.RectF;

import com.elravik.tanksector4.gl.geometry3d.TankGeometry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RectOverlapTest {
	@Test
	public void containsPointFollowsTheRotation() {
		// 2 long, 1 wide, centred at (3, 2).
		assertTrue(RectOverlap.containsPoint(2, 1, 0, 3, 2, 3.9, 2.1));
		assertFalse(RectOverlap.containsPoint(2, 1, 0, 3, 2, 3, 2.6));
		// Half the length is 1, so x = 4 lies exactly on the edge and counts as outside.
		assertFalse(RectOverlap.containsPoint(2, 1, 0, 3, 2, 4, 2));  // on the edge
		assertTrue(RectOverlap.containsPoint(2, 1, Math.PI / 2, 3, 2, 3.1, 2.9));
		// Turned by a quarter, the 1-wide side lies along x, so an x offset of 0.9 exceeds the
		// half-width of 0.5.
		assertFalse(RectOverlap.containsPoint(2, 1, Math.PI / 2, 3, 2, 3.9, 2));
	}

	@Test
	public void aTurnedTanksHitBoxTurnsWithIt() {
		// The body is 0.4 along x and 0.3 along y; the direction is in degrees.
		TankGeometry tank = new TankGeometry(RuntimeEnvironment.getApplication()).setX(5).setY(5).setDirection(0);
		assertFalse(tank.containsPoint(5.14f, 5.19f));
		// The offsets are 0.14 and 0.19. At 0 the half along y is 0.15, too small; at 90 the
		// halves swap to 0.2 along y and 0.15 along x.
		assertTrue(tank.setDirection(90).containsPoint(5.14f, 5.19f));
	}

	@Test
	public void overlapsDependsOnDistanceRotationAndTheRectsSize() {
		TankGeometry tank = new TankGeometry(RuntimeEnvironment.getApplication()).setX(5).setY(5).setDirection(0);
		RectF box = tank.getBounds(new RectF());
		float w = Math.max(box.width(), box.height());
		float h = Math.min(box.width(), box.height());
		assertTrue(w > h);
		// A unit square whose near edge lies between the tank's half-width and half-length.
		float edge = 5 + (w + h) / 4;
		RectF other = new RectF(edge, 4.5f, edge + 1, 5.5f);
		float along = box.width() > box.height() ? 0 : 90;
		float across = along + 90;

		assertTrue(RectOverlap.overlaps(tank.setDirection(along), other, along));
		assertFalse(RectOverlap.overlaps(tank.setDirection(across), other, along));
		// A smaller square with the same centre stays clear.
		other.inset(0.45f, 0.45f);
		assertFalse(RectOverlap.overlaps(tank.setDirection(along), other, along));
	}
}

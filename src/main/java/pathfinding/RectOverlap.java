/*
 * Overlap tests between rectangles that may be rotated. containsPoint checks a point against a
 * rectangle rotated by an angle in radians. overlaps builds two oriented rectangles, one from a
 * TankGeometry and one from a RectF plus a rotation in degrees, and passes them to intersects.
 * intersects works in a frame aligned with the second rectangle and uses static scratch points
 * that every call shares.
 */
package pathfinding;

import android.graphics.PointF;
import android.graphics.RectF;

import com.elravik.tanksector4.gl.geometry3d.TankGeometry;

public class RectOverlap {
	public static boolean containsPoint(double tankLength, double tankWidth, double tank2Angle, double centerx, double centery, double x, double y){
		boolean result;

		// Rotating the point and the center by the same angle rotates their offset, which is then
		// compared with half the length and half the width. The strict < leaves edge points
		// outside. Example: angle 0, length 4, width 2, center (0,0): the point (1.5,0.5) is
		// inside, and (2,0) is not.
		if (tank2Angle != 0) {
			double rotatedx1 = x * Math.cos(tank2Angle) - y * Math.sin(tank2Angle);
			double rotatedy1 = x * Math.sin(tank2Angle) + y * Math.cos(tank2Angle);

			double rotatedx2 = centerx * Math.cos(tank2Angle) - centery * Math.sin(tank2Angle);
			double rotatedy2 = centerx * Math.sin(tank2Angle) + centery * Math.cos(tank2Angle);

			result =
					Math.abs(rotatedx1 - rotatedx2) < tankLength/2 &&
					Math.abs(rotatedy1 - rotatedy2) < tankWidth/2;
		}

		else {
			result =
					Math.abs(x - centerx) < tankLength/2 &&
					Math.abs(y - centery) < tankWidth/2;
		}

		return result;
	}

	/**
	 * These scratch objects are overwritten by every call, so calls must not run at the same time.
	 */
	private static final RectF tmpRect = new RectF();
	private static final PointF tmpPoint1 = new PointF();
	private static final PointF tmpPoint2 = new PointF();
	private static final PointF tmpPoint3 = new PointF();
	private static final PointF tmpPoint4 = new PointF();
	private static final PointF tmpPoint5 = new PointF();

	public static class OrientedRect {
		public final PointF center = new PointF();
		public final PointF halfSize = new PointF();
		public float rotation;
	}

	private static void subtract(PointF a, PointF b) {
		a.x -= b.x;
		a.y -= b.y;
	}

	private static void add(PointF a, PointF b) {
		a.x += b.x;
		a.y += b.y;
	}

	/**
	 * Converts degrees to radians and applies the matrix [cos sin; -sin cos], which turns a by
	 * minus degrees: (1,0) at 90 becomes (0,-1).
	 */
	private static void rotate(PointF a, float degrees) {
		double radians = Math.PI * degrees / 180;
		float cos = (float) Math.cos(radians);
		float sin = (float) Math.sin(radians);
		float x = a.x;
		float y = a.y;
		a.x = x * cos + y * sin;
		a.y = -x * sin + y * cos;
	}

	public static boolean overlaps(TankGeometry a, RectF b, float bR) {
		// From the returned rect only the width and height are used, as half-sizes; a's center
		// comes from getX and getY.
		RectF aRect = a.getBounds(tmpRect);

		OrientedRect obbA = new OrientedRect();
		obbA.center.set(a.getX(), a.getY());
		obbA.halfSize.set(aRect.width() / 2, aRect.height() / 2);
		obbA.rotation = a.getDirection();

		OrientedRect obbB = new OrientedRect();
		obbB.center.set(b.centerX(), b.centerY());
		obbB.halfSize.set(b.width() / 2, b.height() / 2);
		obbB.rotation = bR;

		return intersects(obbA, obbB);
	}

	private static boolean intersects(OrientedRect a, OrientedRect b) {
		PointF aAxisX = tmpPoint1;
		PointF aAxisY = tmpPoint2;
		PointF bAxisOrigin = tmpPoint3;
		PointF b1Rot = tmpPoint4;
		PointF b2Rot = tmpPoint5;

		// The frame is aligned with b, so only the difference between the two rotations sets a's
		// orientation.
		double rotation = a.rotation - b.rotation;
		float aCos = (float) Math.cos(Math.PI * rotation / 180);
		float aSin = (float) Math.sin(Math.PI * rotation / 180);

		// This gives b's center relative to a's center, expressed in b's axes. b1Rot and b2Rot
		// then hold b's minimum and maximum corners in that frame.
		bAxisOrigin.set(b.center.x, b.center.y);
		subtract(bAxisOrigin, a.center);
		rotate(bAxisOrigin, b.rotation);

		b1Rot.set(bAxisOrigin.x, bAxisOrigin.y);
		b2Rot.set(bAxisOrigin.x, bAxisOrigin.y);
		subtract(b1Rot, b.halfSize);
		add(b2Rot, b.halfSize);

		// Since we're checking if a intersects b, consider b as
		// axis-aligned rect and a as oriented rect.
		aAxisX.x = -a.halfSize.y * aSin;
		// aAxisX becomes a's corner (hx, hy) rotated by the relative angle, and aAxisY becomes the
		// corner (-hx, hy). At rotation 0 they are exactly (hx, hy) and (-hx, hy).
		aAxisY.x = aAxisX.x;
		aAxisX.x += a.halfSize.x * aCos;
		aAxisY.x -= a.halfSize.x * aCos;

		aAxisX.y = a.halfSize.y * aCos;
		aAxisY.y = aAxisX.y;
		aAxisX.y += a.halfSize.x * aSin;
		aAxisY.y -= a.halfSize.x * aSin;

		// After a flip this holds the previous aAxisX.y and is tested against zero below.
		float axisProduct = aCos * aSin;

		// Separating axis test along x.
		{
			// A negative cos times sin swaps the x parts and the y parts of the two corners.
			if (axisProduct < 0) {
				// Flip.
				float tmp;
				tmp = aAxisX.x;
				aAxisX.x = aAxisY.x;
				aAxisY.x = tmp;
				axisProduct = aAxisX.y;
				aAxisX.y = aAxisY.y;
				aAxisY.y = axisProduct;
			}

			// A negative sine negates the second corner.
			if (aSin < 0) {
				// Flip.
				aAxisY.x = -aAxisY.x;
				aAxisY.y = -aAxisY.y;
			}

			// If either comparison holds, the method returns false, meaning the rectangles do not
			// overlap.
			boolean check =
					aAxisY.x > b2Rot.x || aAxisY.x > -b1Rot.x;
			if (check) {
				return false;
			}
		}

		// Separating axis test along y.
		{
			float maxA;
			float minA;

			// A zero product means a is aligned with b's axes, so a's y range is plus or minus
			// aAxisX.y.
			if (axisProduct == 0) {
				maxA = aAxisX.y;
				minA = -maxA;
			}
			else {
				// t1 and t2 are b's x limits measured from the corner aAxisX. When both have the
				// same sign, that corner lies outside b's x range. The top of a is then moved
				// along the adjacent edge to the nearer limit by similar triangles, dy * t / dx.
				float t1 = b1Rot.x - aAxisX.x;
				float t2 = b2Rot.x - aAxisX.x;
				maxA = aAxisX.y;
				if (t2 * t1 > 0) {
					float dx;
					float dy;
					if (t1 < 0) {
						dx = aAxisX.x - aAxisY.x;
						dy = aAxisX.y - aAxisY.y;
					}
					else {
						dx = aAxisX.x + aAxisY.x;
						dy = aAxisX.y + aAxisY.y;
						t2 = t1;
					}
					maxA = dy * t2 / dx + aAxisX.y;
				}

				// The same clipping applied to the opposite corner, -aAxisX, gives a's lowest y
				// within b's x range.
				t1 = b1Rot.x + aAxisX.x;
				t2 = b2Rot.x + aAxisX.x;
				minA = -aAxisX.y;
				if (t2 * t1 > 0) {
					float dx;
					float dy;
					if (t1 < 0) {
						dx = -aAxisX.x - aAxisY.x;
						dy = minA - aAxisY.y;
						t1 = t2;
					}
					else {
						dx = -aAxisX.x + aAxisY.x;
						dy = minA + aAxisY.y;
					}
					minA = dy * t1 / dx - aAxisX.y;
				}
			}

			float maxB = b2Rot.y;
			float minB = b1Rot.y;

			// If a's y range lies wholly below minB or wholly above maxB, the rectangles do not
			// overlap. Otherwise both axis tests have passed and true is returned.
			boolean check =
					(maxA < minB && minA < minB) ||
					(maxA > maxB && minA > maxB);
			if (check) {
				return false;
			}
		}
		return true;
	}
}

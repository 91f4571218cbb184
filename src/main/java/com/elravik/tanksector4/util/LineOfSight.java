/*
 * Precomputes which map cells are blocked, sampling each at its center. It then answers whether
 * two points within range see each other by walking every grid cell the segment crosses and
 * failing on the first blocked or off-map cell.
 */
package com.elravik.tanksector4.util;

import com.elravik.tanksector4.gl.geometry3d.MapGeometry;

public final class LineOfSight {
    private final int width;
    private final int height;
    private final boolean[] blocked;
    /**
     * Maximum sight distance in map units; pairs farther apart never see each other.
     */
    private float range = 5;

    public LineOfSight(MapGeometry map) {
        this.width = map.getWidth();
        this.height = map.getHeight();
        this.blocked = new boolean[width*height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int index = y*width+x;
                if (map.isCollision(x+0.5f, y+0.5f)) {
                    blocked[index] = true;
                }
            }
        }
    }

    public boolean hasLineOfSight(float x1, float y1, float x2, float y2) {
        // too far away?
        float dx = Math.abs(x2-x1);
        float dy = Math.abs(y2-y1);
        if ((float) Math.sqrt(dx*dx + dy*dy) > range) {
            return false;
        }

        // grid traversal: visit every cell the line passes through
        int x = (int) x1;
        int y = (int) y1;
        int step_x; /* -1, 0 or 1 */
        int step_y; /* -1, 0 or 1 */
        // Cells to visit: the start cell plus one per column and row boundary crossed, e.g. (0.5,
        // 0.5) to (2.5, 0.5) visits 3 cells.
        int n = 1;
        float t_max_x;
        float t_max_y;
        if (dx == 0) {
            step_x = 0;
            t_max_x = Float.MAX_VALUE;
        } else if (x2 > x1) {
            step_x = 1;
            n += ((int)x2) - x;
            // Distance to the next column boundary, scaled by dy so it can be compared with the
            // row term scaled by dx.
            t_max_x = (x + 1 - x1)*dy;
        } else {
            step_x = -1;
            n += x - ((int)x2);
            t_max_x = (x1 - x)*dy;
        }
        // t_max_y holds the difference between the next x and y crossing distances
        if (dy == 0) {
            step_y = 0;
            t_max_y = t_max_x - Float.MAX_VALUE;
        } else if (y2 > y1) {
            step_y = 1;
            n += ((int)y2) - y;
            t_max_y = t_max_x - (y + 1 - y1)*dx;
        } else {
            step_y = -1;
            n += y - ((int)y2);
            t_max_y = t_max_x - (y1 - y)*dx;
        }
        // Start and end cells are checked too, so a point inside a blocked cell sees nothing.
        for (; n > 0; --n) {
            if (x < 0 || x >= width || y < 0 || y >= height) { // outside map bounds?
                return false;
            }
            if (blocked[y*width+x]) { // encountered blocked cell?
                return false;
            }
            // A positive difference means the next row boundary comes first, so step in y; each
            // step pushes that boundary dx further off.
            if (t_max_y > 0) {
                y += step_y;
                t_max_y -= dx;
            } else {
                x += step_x;
                t_max_y += dy;
            }
        }
        return true;
    }

}

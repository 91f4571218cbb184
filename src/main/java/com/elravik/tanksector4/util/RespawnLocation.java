/*
 * Collects spawn points at the centers of cells that are free on the solid map and marked on the
 * walkable map, and picks respawn spots that keep away from registered tanks. pickFarthestSpawn
 * tries 10 random spawn points, possibly repeating, and keeps the one with the largest sum of
 * straight-line distances to all tanks.
 */
package com.elravik.tanksector4.util;

import android.graphics.PointF;

import com.elravik.tanksector4.gl.geometry3d.MapGeometry;
import com.elravik.tanksector4.gl.geometry3d.TankGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class RespawnLocation {
    private final List<PointF> spawnPoints = new ArrayList<>();
    private final Random random = new Random();
    private final List<TankGeometry> tanks = new ArrayList<>();

    public RespawnLocation(MapGeometry solidMap, MapGeometry walkableMap) {
        int width = solidMap.getWidth();
        int height = solidMap.getHeight();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (solidMap.isCollision(x+0.5f, y+0.5f)) { continue; }
                if (!walkableMap.isCollision(x+0.5f, y+0.5f)) { continue; }
                this.spawnPoints.add(new PointF(x+0.5f, y+0.5f));
            }
        }
    }

    public void addTank(TankGeometry tank) {
        // Registering the same tank twice throws, so no tank is counted twice in the distance sum.
        if (this.tanks.contains(tank)) {
            throw new IllegalStateException();
        }
        this.tanks.add(tank);
    }

    public PointF pickFarthestSpawn(PointF point) {
        int index = 0;
        // Below every sum, so with no tanks the first sample is kept.
        float maxDistance = -1;

        int tries = 10;
        for (int i = 0; i < tries; i++) {
            // Throws IllegalArgumentException when the map has no spawn points.
            int randomIndex = random.nextInt(spawnPoints.size());
            PointF randomSpawn = spawnPoints.get(randomIndex);

            float distance = 0;
            for (int j = 0; j < tanks.size(); j++) {
                TankGeometry tank = tanks.get(j);
                float dx = tank.getX()-randomSpawn.x;
                float dy = tank.getY()-randomSpawn.y;
                distance += (float) Math.sqrt(dx*dx+dy*dy);
            }

            // Strict comparison keeps the earlier sample on ties; e.g. with tanks at (0, 0) and
            // (4, 0), (0, 3) scores 3 + 5 = 8 and beats (2, 0) at 4.
            if (distance > maxDistance) {
                maxDistance = distance;
                index = randomIndex;
            }
        }

        point.set(spawnPoints.get(index));
        return point;
    }

}

/*
 * Derives a whole-degree move angle each frame from how far the tank moved, and a whole-degree
 * fire angle from bullet aim events, with -1 meaning no movement or no aim. Any change posts this
 * object to the handler, and run hands the latest pair to every listener.
 */
package com.elravik.tanksector4.util;

import android.graphics.PointF;
import android.os.Handler;

import com.elravik.tanksector4.controller.BulletController;
import com.elravik.tanksector4.gl.Renderer;
import com.elravik.tanksector4.gl.geometry2d.Controls;
import com.elravik.tanksector4.gl.geometry3d.TankGeometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns tank movement and bullet events into (move angle, fire angle) updates for listeners,
 * delivered on the Looper thread this object was constructed on.
 */
public class ExtractControlValues implements BulletController.BulletListener, Renderer.OnDrawListener, Runnable {
    private final Handler handler = new Handler();
    private final TankGeometry tank;
    private final PointF lastPosition = new PointF();
    private float moveAngle = -1;
    private float fireAngle = -1;
    private final List<Controls.OnControlsChangedListener> listeners = new ArrayList<>();

    public ExtractControlValues(TankGeometry tank, BulletController bulletController, Renderer renderer) {
        this.tank = tank;
        bulletController.addListener(this);
        renderer.addOnDrawListener(this);
    }

    public synchronized ExtractControlValues addListener(Controls.OnControlsChangedListener listener) {
        if (listeners.contains(listener)) {
            throw new IllegalStateException();
        }
        listeners.add(listener);
        return this;
    }

    @Override
    public void onReset() {
        if (fireAngle != -1) {
            fireAngle = -1;
            scheduleUpdate();
        }
    }

    @Override
    public void run() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onControlsChanged(moveAngle, fireAngle);
        }
    }

    @Override
    public void onTankHit(float x, float y, TankGeometry target) {}

    @Override
    public void onMapHit(float x, float y) {}

    @Override
    public void onAngleChanged(float angle) {
        // Flooring means sub-degree changes, e.g. 45.2 to 45.8, send no update.
        angle = (float) Math.floor(angle);
        if (this.fireAngle != angle) {
            this.fireAngle = angle;
            scheduleUpdate();
        }
    }

    @Override
    public void update() {
        // Vector from the new position back to the old one: moving +1 in y gives dx 0, dy -1,
        // atan2 -90, minus 90 is -180, wrapped to 180; moving +x gives 90.
        float dx = lastPosition.x-tank.getX();
        float dy = lastPosition.y-tank.getY();
        float angle = -1;
        if (dx != 0f || dy != 0f) {
            angle = (float) (Math.atan2(dy, dx)*180/Math.PI)-90;
            while (angle < 0) {
                angle += 360;
            }
            while (angle >= 360) {
                angle -= 360;
            }
        }
        // floor(-1) stays -1, so a frame without motion reports -1.
        angle = (float) Math.floor(angle);
        if (this.moveAngle != angle) {
            this.moveAngle = angle;
            scheduleUpdate();
        }

        // lastPosition starts at (0, 0), so the first frame measures movement from the origin.
        lastPosition.set(tank.getX(), tank.getY());
    }

    private synchronized void scheduleUpdate() {
        // Removing the pending post first merges several changes into one run with the newest
        // values.
        handler.removeCallbacks(this);
        handler.post(this);
    }

}

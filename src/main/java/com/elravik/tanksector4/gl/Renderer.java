/*
 * Owns a GLSurfaceView and draws each frame in two passes. The first draws the 3D geometries under
 * a perspective frustum with lighting, depth test and face culling; the second draws the 2D
 * geometries in a pixel-space orthographic projection with those states turned off.
 * onSurfaceChanged derives the frustum, clip planes, camera distance and light position from the
 * bounds of the 3D geometries, so those bounds must be non-empty before the surface is sized. Draw
 * listeners run at the start of every frame and may move the camera through the setters, as
 * ZoomCamera does. All three GL callbacks and most mutators share the instance lock, so they see
 * consistent state across threads.
 */
package com.elravik.tanksector4.gl;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.view.View;

import com.elravik.lib.LogX;
import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class Renderer extends BaseLifecycleListener implements GLSurfaceView.Renderer {
    private final static String logTag = Renderer.class.getSimpleName();
    /**
     * Static, so one clear color is shared by every Renderer instance, and setClearColor
     * overwrites it in place.
     */
    private final static float[] clearColor = new float[] {1, 1, 1, 1};
    private final static float[] defaultLightColor = new float[] {1, 1, 1, 1};

    //=============================
    // Members - basics
    //=============================
    private final GLSurfaceView surfaceView;
    /**
     * Drawn after the 3D pass, in list order, in screen pixels with y growing downward.
     */
    private final List<IGeometry> geometries2d = new ArrayList<IGeometry>();
    /**
     * Drawn in list order under the camera transform; each geometry's bounds are merged into
     * bounds when it is added.
     */
    private final List<IGeometry> geometries3d = new ArrayList<IGeometry>();
    /**
     * Notified with the viewport size at the end of every onSurfaceChanged, and once on
     * registration if a size is already known.
     */
    private final List<OnSurfaceChangedListener> surfaceChangedListeners = new ArrayList<OnSurfaceChangedListener>();
    /**
     * Each listener's update runs once per frame, in registration order, before anything is
     * cleared or drawn.
     */
    private final List<OnDrawListener> drawListeners = new ArrayList<OnDrawListener>();

    //=============================
    // Members - camera and view
    //=============================
    private final RectF bounds = new RectF(); // bounding rectangle of the 3d geometries
    private final Rect viewport = new Rect(); // glViewport dimensions
    private final RectF frustum = new RectF(); // glFrustum dimensions
    private final PointF lookAt = new PointF(); // point the camera is looking at
    /**
     * Z of the camera target; onSurfaceChanged resets it to 0.
     */
    private float lookAtZ = 0;
    private final PointF eye = new PointF(); // camera position
    /**
     * Base eye distance along z, computed in onSurfaceChanged; each frame uses zoom times this
     * value.
     */
    private float eyeZ = 0;
    private float zoom = 1; // multiplier for the eye's z distance
    private float zNear, zFar; // glFrustum clip plane distances

    //=============================
    // Members - fps calculation
    //=============================
    private long lastFpsTime = 0;
    /**
     * Frames drawn since lastFpsTime; reset each time the rate is logged.
     */
    private int frameCount = 0;

    //=============================
    // Members - lighting
    //=============================
    private final FloatBuffer lightPositionBuffer;
    /**
     * Four native-order floats (16 bytes) holding RGBA for the diffuse term of GL_LIGHT0, rewound
     * to position 0 so glLightfv reads from the start.
     */
    private final FloatBuffer diffuseBuffer;
    /**
     * Same layout as diffuseBuffer but for the ambient term; both start as opaque white.
     */
    private final FloatBuffer ambientBuffer;

    //=============================
    // Members - view rotation
    //=============================
    private float rotationX = 0;
    /**
     * Degrees of rotation about the y axis, applied around lookAt each frame; rotationX works the
     * same way about the x axis.
     */
    private float rotationY = 0;

    //=============================
    // Constructors
    //=============================
    public Renderer(Activity activity, LifecycleManager lm) {
        LogX.log(logTag, "Constructor");

        // The surface view calls back into this object on its own GL thread, which is why the
        // callbacks and most mutators are synchronized.
        surfaceView = new GLSurfaceView(activity);
        surfaceView.setRenderer(this);

        // 16 bytes hold x, y, z and w; the values are written only in onSurfaceChanged, so until
        // then the direct buffer stays zero-filled.
        lightPositionBuffer = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asFloatBuffer();

        diffuseBuffer = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asFloatBuffer();
        diffuseBuffer.put(defaultLightColor).position(0);

        ambientBuffer = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ambientBuffer.put(defaultLightColor).position(0);

        // Registration with the lifecycle manager is what routes onPause and onResume to the
        // surface view below.
        lm.addListener(this);
    }

    //=============================
    // Accessors
    //=============================
    public float getEyeX() {
        return eye.x;
    }

    public float getEyeY() {
        return eye.y;
    }

    public float getLookAtX() {
        return lookAt.x;
    }

    public float getLookAtY() {
        return lookAt.y;
    }

    public float getZoom() {
        return zoom;
    }

    public View getView() {
        return surfaceView;
    }

    /**
     * Copies into the caller's RectF, so the internal bounds cannot be changed through the result.
     */
    public RectF getBounds(RectF dst) {
        dst.set(bounds);
        return dst;
    }

    //=============================
    // Mutators
    //=============================
    public synchronized Renderer setBounds(float l, float t, float r, float b) {
        // Replaces bounds entirely, including what add3dGeometry has accumulated; onSurfaceChanged
        // derives the projection from bounds only when it runs, so call this before the surface is
        // sized.
        bounds.set(l, t, r, b);
        return this;
    }

    public void setEyePosition(float x, float y) {
        eye.set(x, y);
    }

    public void setLookAt(float x, float y) {
        lookAt.set(x, y);
    }

    /**
     * Scales eyeZ in gluLookAt each frame: 1 keeps the computed distance, and 4 puts the eye four
     * times as far along z.
     */
    public Renderer setZoom(float zoom) {
        this.zoom = zoom;
        return this;
    }

    //=============================
    // rotation
    //=============================
    public void setRotationX(float x) {
        rotationX = x;
    }

    public void setRotationY(float y) {
        rotationY = y;
    }

    //=============================
    // eye and lookat
    //=============================
    public Renderer updateEyePosition() {
        // Eye x is pushed 1.5 times as far from the bounds center as lookAt is, and eye y sits 8
        // below lookAt. Example: with a bounds center x of 10 and lookAt at (14, 20), the eye goes
        // to (16, 12).
        eye.x = bounds.centerX() + (lookAt.x - bounds.centerX()) * 1.50f;
        eye.y = lookAt.y - 8;
        return this;
    }

    //=============================
    // colors
    //=============================
    public synchronized Renderer setClearColor(int clearColor) {
        LogX.log(logTag, "setClearColor: " + Integer.toHexString(clearColor));
        // Color components are ints from 0 to 255, so dividing by 255f maps them to the 0..1
        // floats that glClearColor expects; 0xFF808080 gives about (0.5, 0.5, 0.5, 1).
        Renderer.clearColor[0] = Color.red(clearColor) / 255f;
        Renderer.clearColor[1] = Color.green(clearColor) / 255f;
        Renderer.clearColor[2] = Color.blue(clearColor) / 255f;
        Renderer.clearColor[3] = Color.alpha(clearColor) / 255f;
        return this;
    }

    public synchronized Renderer setAmbientColor(int color) {
        float[] colorArray = new float[] {
            Color.red(color) / 255f,
            Color.green(color) / 255f,
            Color.blue(color) / 255f,
            Color.alpha(color) / 255f
        };

        // Overwrites the four floats and rewinds the buffer; GL reads this buffer only in
        // onSurfaceCreated, so the change takes effect when the surface is next created.
        ambientBuffer.put(colorArray).position(0);
        return this;
    }

    public synchronized Renderer setDiffuseColor(int color) {
        float[] colorArray = new float[] {
            Color.red(color) / 255f,
            Color.green(color) / 255f,
            Color.blue(color) / 255f,
            Color.alpha(color) / 255f
        };

        // As with the ambient color, GL reads this buffer only in onSurfaceCreated.
        diffuseBuffer.put(colorArray).position(0);
        return this;
    }

    //=============================
    // addGeometry
    //=============================
    public synchronized Renderer add3dGeometry(IGeometry g) {
        // Adding an instance already in the list (by equals) throws rather than drawing it twice.
        if (geometries3d.contains(g)) {
            throw new IllegalStateException("already added");
        }

        LogX.log(logTag, "add3dGeometry: " + g.getClass().getSimpleName());
        geometries3d.add(g);

        // Bounds grow to enclose each added geometry; while bounds is still empty, RectF.union
        // takes the geometry's rectangle as is.
        bounds.union(g.getBounds(new RectF()));
        return this;
    }

    public synchronized Renderer add2dGeometry(IGeometry g) {
        if (geometries2d.contains(g)) {
            throw new IllegalStateException("already added");
        }

        LogX.log(logTag, "add2dGeometry: " + g.getClass().getSimpleName());
        geometries2d.add(g);
        return this;
    }

    //=============================
    // Interfaces
    //=============================
    public interface IGeometry {
        /**
         * Called on the GL thread inside onDrawFrame, with the projection and modelview matrices
         * already set for its pass.
         */
        public abstract void draw(GL10 gl10);
        /**
         * Writes the geometry's extent into dst and returns it; the renderer reads it only for 3D
         * geometries.
         */
        public abstract RectF getBounds(RectF dst);
    }

    public interface OnDrawListener {
        /**
         * Runs on the GL thread while the renderer's lock is held, before the frame is cleared.
         */
        public abstract void update();
    }

    public interface OnSurfaceChangedListener {
        /**
         * Receives the surface size in pixels.
         */
        public abstract void onSizeChanged(int width, int height);
    }

    //=============================
    // Listeners - draw
    //=============================
    public synchronized Renderer addOnDrawListener(OnDrawListener listener) {
        if (drawListeners.contains(listener)) {
            // Registering a listener twice throws, and removeOnDrawListener likewise throws for a
            // listener that was never registered.
            throw new IllegalStateException();
        }

        drawListeners.add(listener);
        return this;
    }

    public synchronized Renderer removeOnDrawListener(OnDrawListener listener) {
        if (!drawListeners.contains(listener)) {
            throw new IllegalStateException();
        }

        drawListeners.remove(listener);
        return this;
    }

    public synchronized void clearDrawListeners() {
        drawListeners.clear();
    }

    //=============================
    // Listeners - surface
    //=============================
    public synchronized Renderer addOnSurfaceChangedListener(OnSurfaceChangedListener listener) {
        if (surfaceChangedListeners.contains(listener)) {
            throw new IllegalStateException("already added");
        }

        LogX.log(logTag, "addOnSurfaceChangedListener: " + listener.getClass().getSimpleName());
        surfaceChangedListeners.add(listener);

        // A listener added after the surface is sized gets the current size at once, so it does
        // not miss the earlier onSurfaceChanged.
        if (viewport.width() > 0 && viewport.height() > 0) {
            listener.onSizeChanged(viewport.width(), viewport.height());
        }

        return this;
    }

    //=============================
    // Renderer
    //=============================
    @Override
    public void onPause() {
        super.onPause();
        // GLSurfaceView has to be paused and resumed along with the activity; this forwards the
        // lifecycle events to it.
        surfaceView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        surfaceView.onResume();
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // Frame rate calculation
        long now = SystemClock.elapsedRealtime();
        long timeElapsed = now - lastFpsTime;
        // Logs the average rate once at least 10 seconds have passed; for example, 600 frames over
        // 10000 ms gives 60 fps.
        if (timeElapsed >= 10000) {
            float fps = frameCount * 1000f / timeElapsed;
            LogX.log(logTag, "onDrawFrame: " + fps + " fps");
            frameCount = 0;
            lastFpsTime = now;
        }
        frameCount++;

        // Update
        for (int i = 0; i < drawListeners.size(); i++) {
            // Listeners run before the camera fields are read below, so any changes they make
            // appear in this same frame.
            drawListeners.get(i).update();
        }

        // OpenGL rendering
        gl.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        // Depth must be cleared along with color because the 3D pass depth-tests on every frame.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // 3D stuff

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // RectF top holds the negative half size, so it is passed as GL's bottom argument and
        // bottom is passed as top.
        gl.glFrustumf(frustum.left, frustum.right, frustum.top, frustum.bottom, zNear, zFar);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // These states are re-enabled every frame because the 2D pass at the end of the previous
        // frame turned them off.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_CULL_FACE);

        // Eye z is zoom times eyeZ, so zoom 4 puts the camera four times as far along z; +y is the
        // up direction.
        GLU.gluLookAt(
            gl,
            eye.x,
            eye.y,
            zoom * eyeZ,
            lookAt.x,
            lookAt.y,
            lookAtZ,
            0.0f,
            1.0f,
            0.0f
        );

        // rotation
        if (rotationX != 0 || rotationY != 0) {
            // Translating to lookAt, rotating, and translating back rotates the scene about the
            // lookAt point at z 0 instead of about the origin.
            gl.glTranslatef(lookAt.x, lookAt.y, 0);
            gl.glRotatef(rotationX, 1, 0, 0);
            gl.glRotatef(rotationY, 0, 1, 0);
            gl.glTranslatef(-lookAt.x, -lookAt.y, 0);
        }

        // lighting
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPositionBuffer);

        // The light position was set after the camera and rotation transforms, so GL stored it
        // under the same modelview that the geometries now draw with.
        for (int i = 0; i < geometries3d.size(); i++) {
            geometries3d.get(i).draw(gl);
        }

        // 2D stuff

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Passing the height as bottom and 0 as top puts the origin at the top-left, with y
        // growing downward and one unit per pixel.
        gl.glOrthof(0, viewport.width(), viewport.height(), 0, 1, -1);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // With depth testing off, 2D items are drawn over the 3D scene in list order.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_CULL_FACE);

        for (int i = 0; i < geometries2d.size(); i++) {
            geometries2d.get(i).draw(gl);
        }
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
        LogX.log(logTag, "onSurfaceChanged: " + width + "x" + height);
        // The viewport is also read later by the 2D projection and by listeners that register
        // late.
        viewport.set(0, 0, width, height);
        gl.glViewport(0, 0, width, height); checkGlError("glViewport", gl);

        // The longer side of the 3D bounds sets the far plane and the eye distance; a value of
        // zero means no 3D geometry or bounds were supplied, so the method throws instead.
        float max = Math.max(bounds.width(), bounds.height());
        if (max == 0) {
            throw new IllegalStateException("missing bounding box");
        }

        zNear = 1;
        // The far plane sits ten times the longer side beyond the near plane; for bounds 40 wide,
        // zFar is 401.
        zFar = zNear + 10 * max;

        float aspectRatio = viewport.width() / (float) viewport.height();
        float halfAngleOfView = (float) Math.tan(0.26178011298179626);
        float frustumHalfSize = zNear * halfAngleOfView;

        frustum.set(
            -frustumHalfSize,
            -frustumHalfSize,
             frustumHalfSize,
             frustumHalfSize
        );

        // The shorter screen axis keeps the base half size and the longer axis is stretched. For
        // example, a 480x800 portrait screen has a ratio of 0.6, so top and bottom are divided by
        // 0.6.
        if (aspectRatio < 1) {
            frustum.top /= aspectRatio;
            frustum.bottom /= aspectRatio;
        } else {
            frustum.left *= aspectRatio;
            frustum.right *= aspectRatio;
        }

        LogX.log(logTag, "onSurfaceChanged: frustum={l=" + frustum.left + ", t=" + frustum.top + ", r=" + frustum.right + ", b=" + frustum.bottom + "}");
        LogX.log(logTag, "onSurfaceChanged: zNear=" + zNear + " zFar=" + zFar);

        float halfPerimeterLongSide = max / 2 * 1.1f;
        // This is always the unscaled half size, because the aspect step only ever enlarges one
        // axis.
        float halfFovLongSide = 0.5f * Math.min(frustum.width(), frustum.height());

        // eye distance derived from the bounds size and the frustum's smaller extent
        eyeZ = halfPerimeterLongSide / (float) Math.sin(halfFovLongSide);
        // The distance is quartered, so a zoom of 4 restores the full computed distance.
        eyeZ = eyeZ / 4;
        LogX.log(logTag, "onSurfaceChanged: lookFromZ=" + eyeZ);

        // The camera targets the center of the bounds at z 0; updateEyePosition then places the
        // eye at that center x and 8 below the center y.
        lookAt.set(bounds.centerX(), bounds.centerY());
        lookAtZ = 0;

        updateEyePosition();

        // With w set to 1 this is a positional light at (width/2, height/2, eyeZ).
        float[] lightPositionArray = new float[] {bounds.width() / 2, bounds.height() / 2, eyeZ, 1};
        lightPositionBuffer.put(lightPositionArray).position(0);

        // Listeners are told last, after the viewport, frustum and camera have been recomputed.
        for (int i = 0; i < surfaceChangedListeners.size(); i++) {
            surfaceChangedListeners.get(i).onSizeChanged(width, height);
        }
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogX.log(logTag, "onSurfaceCreated");

        // These states persist in the GL context, so they are set once each time the surface is
        // created rather than every frame.
        gl.glDisable(GL10.GL_DITHER);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glCullFace(GL10.GL_BACK);

        gl.glEnable(GL10.GL_BLEND);
        // Standard alpha blending: each output pixel is src times alpha plus dst times (1 -
        // alpha).
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // The position buffer still holds zeros here on first creation; onDrawFrame sets the light
        // position again on every frame.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPositionBuffer);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, diffuseBuffer);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientBuffer);
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);

        // debug
        checkGlError("onSurfaceCreated", gl);
    }

    //=============================
    // Misc
    //=============================
    private void checkGlError(String op, GL10 gl) {
        // glGetError returns one queued flag per call, so this loops until it returns GL_NO_ERROR.
        for (int error = 0; (error = gl.glGetError()) != GL10.GL_NO_ERROR;) {
            LogX.log(logTag, "checkGlError: '" + op + "' error " + error + " = " + GLUtils.getEGLErrorString(error));
        }
    }

}

/*
 * Loads a triangulated OBJ model from the app's assets and draws it as one colored, lit mesh. The
 * constructor feeds the stream to ObjParser through an adapter. The adapter's callbacks shift and
 * scale each vertex, track the x/y bounds and the z range, and record vertex and normal indices
 * for each corner. Those indices are then unrolled into flat position and normal buffers with one
 * entry per triangle corner. draw can then pass both arrays and a sequential index list straight
 * to OpenGL. getBounds and getCenterZ report the extents gathered during parsing.
 */
package com.elravik.tanksector4.gl.geometry3d;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import obj.parser.ObjBuilderAdapter;
import obj.parser.ObjParser;

import com.elravik.lib.LogX;
import com.elravik.tanksector4.gl.Renderer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class ObjGeometry implements Renderer.IGeometry {
    private final static String TAG = ObjGeometry.class.getSimpleName();

    /**
     * Mutable holder for one parsed position or normal, kept in the lists until the buffers are
     * filled.
     */
    private static final class XYZ {
        public float x;
        public float y;
        public float z;

        public XYZ(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public final String toString() {
            return "[x=" + x + ", y=" + y + ", z=" + z + "]";
        }
    }

    private final RectF bounds = new RectF();
    /**
     * minZ and maxZ start at opposite extremes so the first vertex sets both. If the model has no
     * vertices they stay unchanged, and getCenterZ returns (MAX + -MAX)/2 = 0.
     */
    private float minZ = Float.MAX_VALUE;
    private float maxZ = -Float.MAX_VALUE;
    private final float[] color = new float[] { 1, 1, 1, 1 };

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer normalBuffer;
    private final ShortBuffer indexBuffer;

    public ObjGeometry(Context context, String assetPathAndName, final float scale) {
        final List<XYZ> vertices = new ArrayList<XYZ>();
        final List<XYZ> normals = new ArrayList<XYZ>();
        final List<Integer> triangles = new ArrayList<Integer>();
        final List<Integer> triangleNormals = new ArrayList<Integer>();
        try (InputStream inputStream = context.getAssets().open(assetPathAndName)) {
            new ObjParser(new ObjBuilderAdapter() {
                // The first vertex sets the bounds rectangle directly, because calling union on
                // the initial 0,0,0,0 rectangle would stretch it to include the origin.
                private boolean boundsInitialized = false;
                @Override
                public void addVertex(float x, float y, float z) {
                    // x and y are shifted by 0.5 before scaling, so a model spanning 0..1 ends up
                    // centred on the origin, while z is only scaled. With scale 2, x = 0.75
                    // becomes 0.5.
                    x = (x - 0.5f) * scale;
                    y = (y - 0.5f) * scale;
                    z = z * scale;
                    super.addVertex(x, y, z);
                    vertices.add(new XYZ(x, y, z));
                    if (!boundsInitialized) {
                        bounds.set(x, y, x, y);
                        boundsInitialized = true;
                    } else {
                        bounds.union(x, y);
                    }
                    if (z < minZ) {
                        minZ = z;
                    }
                    if (z > maxZ) {
                        maxZ = z;
                    }
                }
                @Override
                public void addNormal(float x, float y, float z) {
                    super.addNormal(x, y, z);
                    normals.add(new XYZ(x, y, z));
                }
                @Override
                public void addFace(int[] v) {
                    super.addFace(v);
                    // Each face must pass exactly nine ints, read as one triple per triangle
                    // corner. Any other count, such as four corners, aborts the load.
                    if (v.length != 9) {
                        throw new IllegalArgumentException("|v|=" + v.length);
                    }
                    for (int i = 0; i < v.length; i += 3) {
                        // The first int of each triple is taken as the vertex index and the third
                        // as the normal index, and both are converted from 1-based to 0-based. The
                        // middle int is not used.
                        triangles.add(v[i] - 1);
                    }
                    for (int i = 2; i < v.length; i += 3) {
                        triangleNormals.add(v[i] - 1);
                    }
                }
            }, inputStream);
        } catch (IOException e) {
            // A failure to open or read the asset surfaces as an unchecked exception from the
            // constructor.
            throw new RuntimeException(e);
        }

        LogX.log(TAG, "ObjGeometry: |v|=" + vertices.size() + " |n|=" + normals.size() + " |t|=" + triangles.size());
        // Sizes are per corner, at three floats of four bytes each. A mesh of 100 triangles (300
        // corners) needs 3600 bytes per buffer. Both lists get three entries per face, so their
        // sizes always match.
        vertexBuffer = ByteBuffer.allocateDirect(triangles.size() * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        normalBuffer = ByteBuffer.allocateDirect(triangleNormals.size() * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Indices are just 0, 1, 2, ... over the unrolled corners. As unsigned shorts they address
        // up to 65536 corners.
        indexBuffer = ByteBuffer.allocateDirect(triangles.size() * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        // Copies a shared vertex once for every face that uses it, so entry k of the position and
        // normal buffers both describe corner k.
        for (int i : triangles) {
            XYZ v = vertices.get(i);
            vertexBuffer.put(v.x).put(v.y).put(v.z);
        }
        // Rewinds after filling so OpenGL reads from the start.
        vertexBuffer.position(0);
        for (int i : triangleNormals) {
            XYZ n = normals.get(i);
            normalBuffer.put(n.x).put(n.y).put(n.z);
        }
        normalBuffer.position(0);
        for (int i = 0; i < triangles.size(); i++) {
            indexBuffer.put((short) i);
        }
        indexBuffer.position(0);
    }

    public final ObjGeometry setColor(int argbColor) {
        color[0] = Color.red(argbColor) / 255f;
        color[1] = Color.green(argbColor) / 255f;
        color[2] = Color.blue(argbColor) / 255f;
        color[3] = Color.alpha(argbColor) / 255f;
        return this;
    }

    public final float getCenterZ() {
        return (minZ + maxZ) / 2f;
    }

    // ----- Renderer.IGeometry -----

    @Override
    public final RectF getBounds(RectF outBounds) {
        outBounds.set(bounds);
        return outBounds;
    }

    @Override
    public final void draw(GL10 gl) {
        // Color material makes the current color drive the lit material, which is how setColor
        // tints the mesh.
        gl.glColor4f(color[0], color[1], color[2], color[3]);

        gl.glEnable(GL10.GL_COLOR_MATERIAL);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);

        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        // Draws every unrolled corner once; the index count equals the corner count.
        gl.glDrawElements(GL10.GL_TRIANGLES, indexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, indexBuffer);

        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glDisable(GL10.GL_COLOR_MATERIAL);
    }
}

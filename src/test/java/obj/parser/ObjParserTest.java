/*
 * Tests the OBJ loading path. ObjGeometry is drawn on a proxy GL10 that records call arguments, so
 * its vertex, normal and index buffers can be inspected. ObjParser is driven with a recording
 * builder to check which callback each kind of line produces. One test packs a generated model
 * into a temporary zip and reads it through an AssetManager built on that zip, to check that
 * indices still reach corners past 255.
 */
package obj.parser;

import static org.junit.Assert.*;

import com.elravik.tanksector4.gl.geometry3d.ObjGeometry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.opengles.GL10;

import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjParserTest {

    /** Draws the geometry on a GL10 that records the arguments of each call by method name. */
    private static Map<String, Object[]> draw(ObjGeometry geometry) {
        // Keeps only the last call of each method name, since a later call overwrites the entry.
        Map<String, Object[]> calls = new HashMap<>();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> { calls.put(method.getName(), args); return null; });
        geometry.draw(gl);
        return calls;
    }

    private static void assertBounds(ObjGeometry g, float l, float t, float r, float b) {
        RectF bounds = g.getBounds(new RectF());
        assertArrayEquals(new float[] { l, t, r, b },
                new float[] { bounds.left, bounds.top, bounds.right, bounds.bottom }, 1e-6f);
    }

    @Test
    public void tankModelsBuildBoxMeshes() {
        ObjGeometry body = new ObjGeometry(RuntimeEnvironment.getApplication(), "tank_body.obj", 0.5f);
        assertBounds(body, -0.2f, -0.15f, 0.2f, 0.15f);
        assertEquals(0.1f, body.getCenterZ(), 1e-6f);
        // Arguments follow GL10: glVertexPointer(size, type, stride, pointer),
        // glNormalPointer(type, stride, pointer) and glDrawElements(mode, count, type, indices).
        Map<String, Object[]> calls = draw(body);
        // 12 triangles of 3 corners; the first corner is vertex 1 with normal 1.
        assertEquals(36, calls.get("glDrawElements")[1]);
        FloatBuffer v = (FloatBuffer) calls.get("glVertexPointer")[3];
        FloatBuffer n = (FloatBuffer) calls.get("glNormalPointer")[2];
        // 36 corners times 3 floats: each corner gets its own vertex rather than sharing one.
        assertEquals(36 * 3, v.capacity());
        assertEquals(-0.2f, v.get(0), 1e-6f);
        assertEquals(-0.15f, v.get(1), 1e-6f);
        assertEquals(0f, v.get(2), 1e-6f);
        assertEquals(-1f, n.get(2), 0f);
        // The last corner is vertex 6 (0.9 0.2 0.4) with normal 6 (1 0 0).
        assertEquals(0.2f, v.get(107), 1e-6f);
        assertEquals(1f, n.get(105), 0f);
        // Index 35 holding 35 shows that corners are drawn in the order they were read.
        assertEquals(35, ((ShortBuffer) calls.get("glDrawElements")[3]).get(35));

        ObjGeometry turret = new ObjGeometry(RuntimeEnvironment.getApplication(), "tank_turret.obj", 0.5f);
        assertBounds(turret, -0.1f, -0.1f, 0.1f, 0.1f);
        assertEquals(0.275f, turret.getCenterZ(), 1e-6f);
        assertEquals(36, draw(turret).get("glDrawElements")[1]);
    }

    @Test
    public void modelsOfMoreThan256CornersIndexEveryCorner() throws Exception {
        // 100 triangles, each with its own three vertices: 300 corners.
        StringBuilder obj = new StringBuilder("vn 0 0 1\n");
        // Vertices get x = 0 to 299, so no two of them coincide.
        for (int i = 0; i < 300; i++) obj.append("v ").append(i).append(" 0 0\n");
        // Faces use the vertex//normal form with no texture index, and each face takes the next
        // three vertices.
        for (int i = 1; i <= 300; i += 3) obj.append("f " + i + "//1 " + (i + 1) + "//1 " + (i + 2) + "//1\n");
        File apk = File.createTempFile("model", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/many.obj"));
            zip.write(obj.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An AssetManager that holds only the zip; its assets/ entry makes many.obj readable by
        // name.
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        Map<String, Object[]> calls = draw(new ObjGeometry(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public AssetManager getAssets() { return assets; }
        }, "many.obj", 1f));
        Object[] drawn = calls.get("glDrawElements");
        assertEquals(300, drawn[1]);
        // Corner i is drawn from vertex i, read in the index type that the draw names.
        for (int i = 0; i < 300; i++) {
            // The masks read indices as unsigned. A byte index holds at most 255, so corner 299
            // would come back as 43 and fail.
            assertEquals(i, (int) drawn[2] == GL10.GL_UNSIGNED_SHORT
                    ? ((ShortBuffer) drawn[3]).get(i) & 0xFFFF : ((ByteBuffer) drawn[3]).get(i) & 0xFF);
        }
    }

    @Test
    public void parserReportsEachLineKindAndSkipsUnknownLines() throws Exception {
        String obj = "# comment\n\n  v 1 2 3\nvt 0.5 0.25\nvn 0 0 1\ns off\nf 1/2/3 4//6 7\nusemap stone\nbogus line\n";
        List<String> events = new ArrayList<>();
        ObjBuilder recorder = new ObjBuilderAdapter() {
            @Override public void addVertex(float a, float b, float c) { events.add("v " + a + " " + b + " " + c); }
            @Override public void addTexCoord(float a, float b) { events.add("vt " + a + " " + b); }
            @Override public void addNormal(float a, float b, float c) { events.add("vn " + a + " " + b + " " + c); }
            @Override public void setSmoothing(int n) { events.add("s " + n); }
            @Override public void addFace(int[] indices) { events.add("f " + Arrays.toString(indices)); }
            @Override public void setMapName(String name) { events.add("usemap " + name); }
            @Override public void finish() { events.add("finish"); }
        };
        PrintStream err = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Captures stderr to check the parser's warning; the finally block restores it even if
        // parsing throws.
        System.setErr(new PrintStream(errors, true));
        try {
            // The parse runs inside the constructor, calling the builder for each line in order
            // and calling finish at the end.
            new ObjParser(recorder, new ByteArrayInputStream(obj.getBytes(StandardCharsets.UTF_8)));
        } finally {
            System.setErr(err);
        }
        // Blank and comment lines give no event, and leading spaces are skipped. "s off" gives 0,
        // and each face corner becomes three ints (vertex, texture, normal) with 0 for a missing
        // one.
        assertEquals(Arrays.asList("v 1.0 2.0 3.0", "vt 0.5 0.25", "vn 0.0 0.0 1.0", "s 0",
                "f [1, 2, 3, 4, 0, 6, 7, 0, 0]", "usemap stone", "finish"), events);
        assertTrue(errors.toString(), errors.toString().contains("line 6 unknown line |bogus line|"));
    }
}

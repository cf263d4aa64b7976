/*
 * Round-trip tests for native model bytes. A wall mesh with a hole is placed in a model, written
 * by the mobile model writer into memory and read back, and its name, layer, vertices, normals and
 * triangle indices are checked against the input. A second test sends one CSG triangle through the
 * curve byte converters. A third sets up the model aggregator with reflective proxies as its
 * session services and checks that writing and reading an aggregate use the same name.
 */
package selveria.c3d.graphics.nativefile.writer.geometry.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

import selveria.c3d.core.kernel.admin.base.IImportHelper;
import selveria.c3d.core.session.CSessionManager;
import selveria.c3d.graphics.core.cad.csg.common.CSGTriangle;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.CHyperMeshCache;
import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.HMS.IMeshFaceType;
import selveria.c3d.graphics.core.hyper.common.C3DNormal;
import selveria.c3d.graphics.core.hyper.utils.CVertexNormalGenerator;
import selveria.c3d.graphics.core.hyper.utils.tess.C3DTriangulation;
import selveria.c3d.graphics.export.c3dx.data.geometry.common.converter.CByteCSGCurveConverter;
import selveria.c3d.graphics.imports.writers.database.geometry.common.converter.CCSGCurveByteConverter;
import selveria.c3d.graphics.nativefile.aggregate.CC3DAggregateModels;
import selveria.c3d.graphics.nativefile.base.CByteBufferMemCopy;
import selveria.c3d.graphics.nativefile.reader.geometry.model.C3DNativeMobileModelReader;

import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.graphics.nativefile.INativeFileReader;
import com.selveria.c3d.graphics.nativefile.INativeFileWriter;

public class C3DNativeMobileModelWriterTest {

    /** A 10 x 10 wall at z = 2 with a 4 x 4 window: outer corners 0-3, window corners 4-7. */
    private static final float[][] CORNERS = {
            {0, 0, 2}, {10, 0, 2}, {10, 10, 2}, {0, 10, 2},
            {3, 3, 2}, {3, 7, 2}, {7, 7, 2}, {7, 3, 2}};

    @Test
    public void mobileModelReadsBackWithTheSameGeometry() throws Exception {
        CHyperMesh wall = new CHyperMesh(0, 0, 1, CORNERS.length);
        for (int i = 0; i < CORNERS.length; i++) {
            // Vertex i gets id i, so each id is its CORNERS row, which lets the read-back face
            // indices be looked up in CORNERS.
            wall.addVertex(new CHMVertex(i, CORNERS[i][0], CORNERS[i][1], CORNERS[i][2]));
        }
        CHMFace face = new CHMFace(0, IMeshFaceType.POLYGON, 4);
        CHMFace window = new CHMFace(1, IMeshFaceType.POLYGON, 4);
        for (int i = 0; i < 4; i++) {
            face.addVertex(i);
            window.addVertex(4 + i);
        }
        // The window goes in as a hole of the outer face, not as a face of its own, so
        // triangulation must leave the window's square uncovered.
        face.addHole(window);
        wall.addFace(face);
        wall.setLayerID("Walls");
        wall.setFnormals(new C3DNormal[]{new C3DNormal(0, 0, 0, 0, 1)});

        C3DHyperComponent component = new C3DHyperComponent(7, 1);
        component.addElement(wall);
        component.setLayer("Walls");
        component.setBoundingBox(0, 0, 2, 10, 10, 2);
        C3DHyperModel model = new C3DHyperModel("Wall", 1);
        // Triangulation happens during placement, so the wall's cache is read only after this
        // call; its triangles give the count the read-back indices are checked against.
        model.placeComponent(component, C3DTriangulation.create(), new CVertexNormalGenerator(), 0, 0);
        ArrayList<CHMTriangle> triangles = wall.getCache();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reader below parses these very bytes from memory, so no file is involved.
        new C3DNativeMobileModelWriter(null).writeHyperModel(model, null, out);
        C3DHyperModel read = new C3DNativeMobileModelReader()
                .readModel(new CByteBufferMemCopy(new ByteArrayInputStream(out.toByteArray())));

        assertEquals("Wall", read.getModelName());
        C3DHyperComponent readComponent = read.getComponents().get(7);
        assertEquals("Walls", readComponent.getLayer());
        // The element written as a CHyperMesh comes back as a CHyperMeshCache, which holds flat
        // buffers instead of vertex and face objects.
        CHyperMeshCache cache = (CHyperMeshCache) readComponent.getElements()[0];
        FloatBuffer vertices = cache.getVertices();
        for (float[] corner : CORNERS) {
            // Coordinates must come back in CORNERS order, x, y, z per corner, and exactly, with
            // no tolerance.
            for (float c : corner) assertEquals(c, vertices.get(), 0f);
        }
        // the triangles keep the outline's turn, so every vertex normal faces +z
        FloatBuffer normals = cache.getNormals();
        for (int i = 0; i < CORNERS.length; i++) {
            assertEquals(0f, normals.get(), 1e-6f);
            assertEquals(0f, normals.get(), 1e-6f);
            assertEquals(1f, normals.get(), 1e-6f);
        }
        ShortBuffer faces = (ShortBuffer) cache.getFaces();
        // Three indices per triangle, stored as shorts.
        assertEquals(triangles.size() * 3, faces.limit());
        // the wall less its window: 100 - 16
        double area = 0;
        for (CHMTriangle triangle : triangles) {
            // Each index names a CORNERS row, which holds because the vertex buffer was just shown
            // to keep the corners in that order.
            float[] a = CORNERS[faces.get()], b = CORNERS[faces.get()], c = CORNERS[faces.get()];
            for (CHMVertex v : triangle.getVertices()) assertEquals(v.getZ(), 2f, 0f);
            // Half the absolute 2D cross product is the triangle's area; for (0,0), (10,0), (3,3)
            // it is |10*3 - 0*3| / 2 = 15.
            area += Math.abs((b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])) / 2;
        }
        assertEquals(84, area, 1e-4);
    }

    @Test
    public void triangleCurveReadsBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The generic converter must rebuild the same CSGTriangle subtype from the bytes, hence
        // the cast.
        CCSGCurveByteConverter.writeCSGCurve(
                new CSGTriangle(new CSGVertex(0, 0, 2), new CSGVertex(4, 0, 2), new CSGVertex(0, 3, 2)), out);
        CSGTriangle read = (CSGTriangle) CByteCSGCurveConverter.convertBytesToCSGCurve(
                new CByteBufferMemCopy(new ByteArrayInputStream(out.toByteArray())));
        // Checking the second vertex also shows that vertex order survives.
        assertArrayEquals(new float[]{4, 0, 2}, read.getVertices().get(1).getCoord(), 0f);
    }

    @Test
    public void aggregatedModelIsReadFromTheFileAggregateModelWrote() throws Exception {
        // Records the first argument of each call by method name; a later call of the same method
        // overwrites the earlier value.
        final HashMap<String, Object> calls = new HashMap<String, Object>();
        InvocationHandler files = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.put(method.getName(), args == null ? null : args[0]);
                // The aggregator sees one related model, Wall; any other call answers false for
                // boolean methods and null otherwise.
                if (method.getName().equals("getRelatedModels")) {
                    HashMap<String, ArrayList<String>> related = new HashMap<String, ArrayList<String>>();
                    related.put("Wall", null);
                    return related;
                }
                return method.getReturnType() == boolean.class ? false : null;
            }
        };
        CSessionManager session = new CSessionManager();
        Class<?>[] roles = {IImportHelper.class, INativeFileReader.class, INativeFileWriter.class, ILog.class};
        String[] ids = {"IMPORT_HELPER", "C3D_NATIVE_FILE_READER", "C3D_NATIVE_FILE_WRITER", "LOG"};
        for (int i = 0; i < ids.length; i++) {
            // All four proxies share one handler, so calls made through any service role land in
            // the same map.
            session.setObject(ids[i], Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{roles[i]}, files));
        }
        CC3DAggregateModels aggregates = new CC3DAggregateModels();
        aggregates.preInit(session);
        aggregates.init();

        aggregates.aggregateModel("P1", "Agg", null, null);
        // Project and model name come in the opposite order to aggregateModel.
        aggregates.deserializeAggregateModel("Agg", "P1");

        // Both sides name the file model, underscore, project: Agg and P1 give Agg_P1, so reading
        // opens what writing produced.
        assertEquals("Agg_P1", calls.get("startWriter"));
        assertEquals("Agg_P1", calls.get("startReader"));
    }
}

package selveria.c3d.graphics.core.engine.utils;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class C3DOcclusionTest {

	public static int NO_SHOW = 10;

	// The six faces of a box as indexes into CBoundingBox.getCorners(), counter-clockwise seen
	// from outside.
	private static final int[][] BOX_FACES = { { 0, 3, 2, 1 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 },
			{ 2, 3, 7, 6 }, { 1, 2, 6, 5 }, { 3, 0, 4, 7 } };

	/**
	 * Draws the box's faces, so that a query around it counts the samples the box would cover.
	 */
	private static void drawBox(GL2 gl, CBoundingBox box) {
		CVector3f[] corners = box.getCorners();
		gl.glBegin(GL2.GL_QUADS);
		for (int[] face : BOX_FACES)
			for (int corner : face)
				gl.glVertex3f(corners[corner].x, corners[corner].y, corners[corner].z);
		gl.glEnd();
	}

	/**
	 * Returns null when samples-passed queries are unsupported. Otherwise returns a buffer of
	 * components.size() query names, of which only the first queryCount are begun, in HashMap
	 * iteration order.
	 */
	public static IntBuffer renderOcclusion(GLAutoDrawable drawable,
			C3DEngineState engineState,
			HashMap<Integer, C3DHyperComponent> components, CFrustum frustum) {

		GL2 gl = drawable.getGL().getGL2();

		IntBuffer queryArray;

		int numQueries = components.size();
		// check for occlusion query support
		IntBuffer params = IntBuffer.allocate(1);
		// A counter width of zero bits means the implementation has no samples-passed counter.
		gl.glGetQueryiv(GL2.GL_SAMPLES_PASSED, GL2.GL_QUERY_COUNTER_BITS,
				params);
		if (params.get(0) == 0) // no occlusion query support -> cannot render
								// occlusion -> return null buffer
			return null;

		// One name is generated per component, including ones later skipped, so deleteQueries must
		// be given the same count.
		queryArray = IntBuffer.allocate(numQueries);
		gl.glGenQueries(numQueries, queryArray);
		// Color and depth writes are off while queries run, so the pass leaves the framebuffer
		// unchanged; both are switched back on after the loop.
		gl.glColorMask(false, false, false, false);
		gl.glDepthMask(false);

		C3DHyperComponent component;
		int queryCount = 0;

		// Issue an occlusion query for each visible component
		for (Iterator<C3DHyperComponent> iterator = components.values()
				.iterator(); iterator.hasNext();) {
			component = iterator.next();
			if (!component.isVisible())
				continue;

			// only components inside the view frustum get a query
			if (frustum.boundsInFrustum(component.getBox())) {
				gl.glBeginQuery(GL2.GL_SAMPLES_PASSED,
						queryArray.get(queryCount));
				drawBox(gl, component.getBox());
				gl.glEndQuery(GL2.GL_SAMPLES_PASSED);
				queryCount++;
			}
		}

		gl.glColorMask(true, true, true, true);
		gl.glDepthMask(true);

		return queryArray;
	}

	/**
	 * Same contract as renderOcclusion, but keyed on models. A box test result of 0 skips the
	 * model.
	 */
	public static IntBuffer renderModelOcclusion(GLAutoDrawable drawable,
			C3DEngineState engineState,
			HashMap<Integer, C3DHyperModel> models, float frustum[][]) {

		GL2 gl = drawable.getGL().getGL2();

		IntBuffer queryArray;

		int numQueries = models.size();
		// check for occlusion query support
		IntBuffer params = IntBuffer.allocate(1);
		gl.glGetQueryiv(GL2.GL_SAMPLES_PASSED, GL2.GL_QUERY_COUNTER_BITS,
				params);
		if (params.get(0) == 0) // no occlusion query support -> cannot render
								// occlusion -> return null buffer
			return null;

		queryArray = IntBuffer.allocate(numQueries);
		gl.glGenQueries(numQueries, queryArray);
		gl.glColorMask(false, false, false, false);
		gl.glDepthMask(false);

		C3DHyperModel model;
		int queryCount = 0;

		// Issue an occlusion query for each model
		for (Iterator<C3DHyperModel> iterator = models.values().iterator(); iterator
				.hasNext();) {
			model = iterator.next();

			// skip models whose bounding box is outside the view frustum
			if (CAlgebra.boxInFrustum(frustum, model.getModelBBox().getLow(),
					model.getModelBBox().getHigh()) == 0)
				continue;
			gl.glBeginQuery(GL2.GL_SAMPLES_PASSED,
					queryArray.get(queryCount));
			drawBox(gl, model.getModelBBox());
			gl.glEndQuery(GL2.GL_SAMPLES_PASSED);
			queryCount++;
		}
		gl.glColorMask(true, true, true, true);
		gl.glDepthMask(true);

		return queryArray;
	}

	/**
	 * numQueries should match the count given to glGenQueries for this buffer.
	 */
	public static void deleteQueries(GLAutoDrawable drawable, int numQueries,
			IntBuffer queryArray) {
		GL2 gl = drawable.getGL().getGL2();

		gl.glDeleteQueries(numQueries, queryArray);
	}

	public static int getOcclusionResult(GLAutoDrawable drawable,
			int queryCount, IntBuffer queryArray) {

		GL2 gl = drawable.getGL().getGL2();

		IntBuffer params = IntBuffer.allocate(1);

		// GL_QUERY_RESULT waits until the result is available. queryCount is an index into
		// queryArray.
		gl.glGetQueryObjectuiv(queryArray.get(queryCount),
				GL2.GL_QUERY_RESULT, params);
		return params.get(0);
	}
}

/*
 * Draws a filled rectangle given by two corner points in window pixels, using a small GLSL
 * program. renderWindow is the entry point: when enabled it rebuilds the corner polyline, compiles
 * and links the shaders on first use, writes the corners converted to normalized device
 * coordinates into a fresh vertex buffer, and draws two triangles. The polyline, the last vertex
 * buffer and the shader state are shared between calls. dispose only clears the initialized flag,
 * so the next enabled render builds the program again.
 */
package selveria.c3d.graphics.common.opengl.es;

import selveria.c3d.graphics.core.annotation.base.CPolyLine;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;

import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class C3DScreenWindowRendererES {
	private static final String FRAG_SHADER_NAME = "screenwindow_frag_shader";
	private static final String VERTEX_SHADER_NAME = "screenwindow_vertex_shader";

	/**
	 * Set after the first program build in renderWindow and cleared by dispose.
	 */
	private volatile boolean shaderInitizalized = false;
	
	int error = 0;
	
	/**
	 * Replaced on every enabled renderWindow call; initRectangle returns early while it is null.
	 */
	CPolyLine points = null;

	private GLArrayDataServer lastVertexArrayServer = null;

	private ShaderState shaderState = new ShaderState();

	private boolean initWindowSelectionShaderProgram(GL2ES2 gl2es2) {
		ShaderCode vp = ShaderCode.create(gl2es2, GL2ES2.GL_VERTEX_SHADER, C3DScreenWindowRendererES.class, "shader",
				"shader/bin", VERTEX_SHADER_NAME, true);

		ShaderCode fp = ShaderCode.create(gl2es2, GL2ES2.GL_FRAGMENT_SHADER, C3DScreenWindowRendererES.class, "shader",
				"shader/bin", FRAG_SHADER_NAME, true);

		vp.addGLSLVersion(gl2es2);
		fp.addGLSLVersion(gl2es2);

		ShaderProgram sp = new ShaderProgram();
		sp.add(vp);
		sp.add(fp);
		sp.init(gl2es2);
		shaderState.attachShaderProgram(gl2es2, sp, false);
		
		// Location 0 is bound before linking, because attribute bindings take effect only when the
		// program is linked.
		shaderState.bindAttribLocation(gl2es2, 0, "_vertices");

		// Link errors are printed to System.err.
		if(!sp.link(gl2es2, System.err))
			return false;
		
		shaderState.useProgram(gl2es2, false);

		return true;
	}
	
	private void initRectangle(GL2ES2 gl) {
		if (points == null)
			return;

		IntBuffer vp = IntBuffer.allocate(4);
		gl.glGetIntegerv(GL2ES2.GL_VIEWPORT, vp);

		int screenWidth = vp.get(2);
		int screenHeight = vp.get(3);

		// The previous call's buffer is detached and destroyed first, so one vertex buffer is held
		// at a time.
		if (lastVertexArrayServer != null) {
			shaderState.ownAttribute(lastVertexArrayServer, false);
			lastVertexArrayServer.destroy(gl);
		}

		// Capacity is three floats per vertex; setRectangle adds five vertices, giving 15 floats.
		GLArrayDataServer vertexArrayServer = GLArrayDataServer.createGLSL("_vertices", 3, GL2ES2.GL_FLOAT, false,
				points.getVertexCount() * 3, GL2ES2.GL_STATIC_DRAW);
		shaderState.ownAttribute(vertexArrayServer, true);
		lastVertexArrayServer = vertexArrayServer;

		FloatBuffer vX = (FloatBuffer) vertexArrayServer.getBuffer();
		vertexArrayServer.setVBOEnabled(true);

		// window coordinates to normalized device coordinates
		for (CVector3f vt : points.getVertices()) {
			// Example on an 800x600 viewport: pixel (0,0) maps to (-1,1) and (800,600) to (1,-1);
			// y is negated because window y grows downward while device y grows upward, and z is
			// fixed at -1.
			float x = (float) ((2.0 * vt.x) / ((double) screenWidth) - 1.0);
			float y = (float) ((-2.0 * vt.y) / ((double) screenHeight) + 1.0);
			vX.put(x);
			vX.put(y);
			vX.put(-1f);
		}

		// Sealing ends the writes and uploads the data; the buffer then stays disabled until the
		// draw enables it.
		vertexArrayServer.seal(gl, true);
		vertexArrayServer.enableBuffer(gl, false);

		C3DElementBuffers buffer = new C3DElementBuffers(vertexArrayServer, null, null);
		points.setBuffer(buffer);
	}

	public boolean renderWindow(GLAutoDrawable drawable, float[] rect_topLeft, float[] point_bottomRight,
			boolean windowEnabled) {
		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();

		if (windowEnabled) {
			setRectangle(rect_topLeft, point_bottomRight);

			if (!shaderInitizalized) {
				initWindowSelectionShaderProgram(gl2es2);
				shaderInitizalized = true;
			}

			// Stores the shader state on the GL context under a fixed key.
			gl2es2.getContext().attachObject("selveria.c3d.ShaderState", shaderState);

			shaderState.useProgram(gl2es2, true);

			initRectangle(gl2es2);

			C3DElementBuffers buffer = points.getBuffer();
			buffer.getVerticesVBO().enableBuffer(gl2es2, true);

			// The five vertices run first corner, mixed corner, opposite corner, other mixed
			// corner, first corner again; drawing vertices 0–2 and 2–4 gives two triangles that
			// share the diagonal and together fill the rectangle.
			gl2es2.glDrawArrays(GL2ES2.GL_TRIANGLE_STRIP, 0, 3);
			gl2es2.glDrawArrays(GL2ES2.GL_TRIANGLE_STRIP, 2, 3);

			buffer.getVerticesVBO().enableBuffer(gl2es2, false);

			shaderState.useProgram(gl2es2, false);
		}

		return true;
	}
	
	private void setRectangle(float[] p1, float[] p2) {
		// The two mixed corners take x from one point and y from the other, so with p1 and p2 as
		// opposite corners the four points form an axis-aligned rectangle; z is set to 0 here but
		// initRectangle writes its own.
		float[] topRight = new float[] {p1[0], p2[1], 0};
		float[] bottomLeft = new float[] {p2[0], p1[1], 0};

		points = new CPolyLine();
		points.addVertex(new CVector3f(p1));
		points.addVertex(new CVector3f(topRight));
		points.addVertex(new CVector3f(p2));
		points.addVertex(new CVector3f(bottomLeft));
		// Repeating the first corner gives the second triangle its third vertex.
		points.addVertex(new CVector3f(p1));
	}

	/**
	 * Only the flag is reset; the next enabled render compiles and links the shader program again.
	 */
	public void dispose(GLAutoDrawable drawable) {
		shaderInitizalized = false;
	}

}

/*
 * Draws a flat textured quad under the scene, sized from the scene bounding box.
 * initGridShaderProgram must run first to build the shader state and the uniform holders;
 * renderGrid then draws the quad on each frame. renderGrid calls initRenderGrid2D, which creates
 * all the buffers on its first call and later rewrites only positions and texture coordinates,
 * through updateGridVertices, when the box changes.
 */
package selveria.c3d.graphics.core.engine.opengl.es2;

import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.engine.base.C3DShaderObjNames;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundManager;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class C3DSceneGridRendererES {
	private static final String GRID_VERTEX_SHADER_NAME = "grid_vertex_shader";
	private static final String GRID_FRAG_SHADER_NAME = "grid_frag_shader";

	private IContextObject camera;
	private I3DSceneBoundManager sceneBoundManager;

	private ShaderState gridShaderState = null;
	private CBoundingBox gidBoundingBox = null;
	private GLUniformData gridUniformViewMatrix = null;
	private GLUniformData gridUniformPrjMatrix = null;
	/**
	 * Null until the first render builds the GPU buffers; afterwards only its position and
	 * texture-coordinate arrays are rewritten.
	 */
	private C3DElementBuffers gridBuffers = null;
	


	public C3DSceneGridRendererES(IContextObject cam,
			I3DSceneBoundManager boundManager) {
		this.camera = cam;
		this.sceneBoundManager = boundManager;
	}

	public boolean initGridShaderProgram(final GL2ES2 gl) {

		gridShaderState = new ShaderState();
		ShaderCode vp = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER,
				C3DSceneGridRendererES.class, "shader", "shader/bin",
				GRID_VERTEX_SHADER_NAME, true);
		ShaderCode fp = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER,
				C3DSceneGridRendererES.class, "shader", "shader/bin",
				GRID_FRAG_SHADER_NAME, true);
		vp.addGLSLVersion(gl);
		fp.addGLSLVersion(gl);
		// create shader program
		ShaderProgram shaderProgram = new ShaderProgram();
		shaderProgram.add(vp);
		shaderProgram.add(fp);
		shaderProgram.init(gl);
		// Attached without being enabled; linking comes after the attribute locations below are
		// bound, because bindings take effect at link time.
		gridShaderState.attachShaderProgram(gl, shaderProgram, false);
		// bind attributes
		gridShaderState.bindAttribLocation(gl,
				C3DShaderObjNames.VERTEX_ATTRIBUTE_INDEX,
				C3DShaderObjNames.VERTEX_ATTRIBUTE_NAME);
		gridShaderState.bindAttribLocation(gl,
				C3DShaderObjNames.NORMAL_ATTRIBUTE_INDEX,
				C3DShaderObjNames.NORMAL_ATTRIBUTE_NAME);
		gridShaderState.bindAttribLocation(gl,
				C3DShaderObjNames.TEXCOORD_ATTRIBUTE_INDEX,
				C3DShaderObjNames.TEXCOORD_ATTRIBUTE_NAME);
		
		FloatBuffer u_MatrixView = new CMat4().createFloatBuffer();
		gridUniformViewMatrix = new GLUniformData(
				C3DShaderObjNames.UNIFORM_VIEW_NAME, 4, 4, u_MatrixView);
		gridUniformPrjMatrix = new GLUniformData(
				C3DShaderObjNames.UNIFORM_PROJECTION_NAME, 4, 4, u_MatrixView);
		
		// link shader program
		if (!shaderProgram.link(gl, System.err)) {
			System.err.println("C3D Grid Renderer: cannot link program");
			return false;
		}
		return true;
	}
	

	public void renderGrid(GLAutoDrawable drawable) {
		final GL2ES2 gl = drawable.getGL().getGL2ES2();
		
		// The camera fills the grid's own uniform holders; a null from either call skips the whole
		// draw for this frame.
		GLUniformData uniformPrjMatrix = ((I3DCamera) camera.getObject())
				.getUniformPrjMatrix(gridUniformPrjMatrix);
		GLUniformData uniformViewMatrix = ((I3DCamera) camera.getObject())
				.getUniformViewMatrix(gridUniformViewMatrix);
		
		if (uniformPrjMatrix != null && uniformViewMatrix != null) {
			// Publishes the grid shader state on the context under the shared key, so code that
			// looks it up there during this pass finds the grid program.
			gl.getContext().attachObject(C3DShaderObjNames.SHADER_KEY,
					gridShaderState);
			
			gridShaderState.useProgram(gl, true);
			
			initRenderGrid2D(gl);
			
			gridShaderState.uniform(gl, uniformPrjMatrix);
			gridShaderState.uniform(gl, uniformViewMatrix);
			
			// render grid
			gridBuffers.getVerticesVBO().enableBuffer(gl, true);
			gridBuffers.getNormalsVBO().enableBuffer(gl, true);
			gridBuffers.getTexCoordsVBO().enableBuffer(gl, true);
			gridBuffers.getFaces().bindBuffer(gl, true);
			// Two triangles give 2 × 3 = 6 indices, read as unsigned shorts from offset 0 of the
			// bound element buffer.
			gl.glDrawElements(GL2ES2.GL_TRIANGLES,
					gridBuffers.getFaceCount() * 3, GL2ES2.GL_UNSIGNED_SHORT, 0L);
			gridBuffers.getFaces().bindBuffer(gl, false);
			gridBuffers.getVerticesVBO().enableBuffer(gl, false);
			gridBuffers.getNormalsVBO().enableBuffer(gl, false);
			gridBuffers.getTexCoordsVBO().enableBuffer(gl, false);

			gridShaderState.useProgram(gl, false);
		}
	}

	private void initRenderGrid2D(GL2ES2 gl) {

		float[] gridWC = new float[2];
		float[] localBox = null;
		float[] globalCenterBox = null;

		// The first call only stores the box; later calls return at once when the box is
		// unchanged, so the buffers are rebuilt or rewritten only for a new box.
		if (gidBoundingBox == null) {
			gidBoundingBox = sceneBoundManager.getBox();
		} else {
			CBoundingBox box = sceneBoundManager.getBox();
			if (gidBoundingBox.isEqual(box)) {
				return;
			} else {
				gidBoundingBox = box;
			}
		}
		float[] low = gidBoundingBox.getLow();
		float[] high = gidBoundingBox.getHigh();

		// An invalid box falls back to a fixed 60 by 60 square from (-30,-30) to (30,30) at z 0.
		if (gidBoundingBox.isNAN()) {

			localBox = new float[] { -30, -30, 0 };
			globalCenterBox = new float[] { 30, 30, 0 };
		} else {

			float[] cntr = gidBoundingBox.getCenter();

			// dw and dh are half the box's half-extents, so the quad reaches a quarter of the box
			// size past each side. Example: low (0,0,0), high (10,4,2) and center (5,2,1) give dw
			// 2.5 and dh 1, so the corners are (-2.5,-1) and (12.5,5): a 15 by 6 quad at z 0.
			float dw = 0.5f * (cntr[0] - low[0]);
			float dh = 0.5f * (cntr[1] - low[1]);

			localBox = new float[] { low[0] - dw, low[1] - dh, low[2] };
			globalCenterBox = new float[] { high[0] + dw, high[1] + dh,
					high[2] };
		}
		
		// Compute grid width and length
		float gridW = globalCenterBox[0] - localBox[0];
		float gridH = globalCenterBox[1] - localBox[1];

		gridWC[0] = gridW;
		gridWC[1] = gridH;


		// Once the buffers exist, only positions and texture coordinates change; the normal is
		// (0,0,1) for every vertex.
		if (gridBuffers != null) {
			updateGridVertices(localBox, globalCenterBox);
			return;
		}

		// Strides are in bytes: 4 * 3 = 12 for three floats and 4 * 2 = 8 for two; each array is
		// handed to the grid shader state to own.
		GLArrayDataServer array = GLArrayDataServer.createGLSL(
				C3DShaderObjNames.VERTEX_ATTRIBUTE_NAME, 3, GL2ES2.GL_FLOAT,
				false, 4 * 3, GL2ES2.GL_STATIC_DRAW);
		gridShaderState.ownAttribute(array, true);

		GLArrayDataServer arrayNormals = GLArrayDataServer.createGLSL(
				C3DShaderObjNames.NORMAL_ATTRIBUTE_NAME, 3, GL2ES2.GL_FLOAT,
				false, 4 * 3, GL2ES2.GL_STATIC_DRAW);
		gridShaderState.ownAttribute(arrayNormals, true);

		GLArrayDataServer texCoords = GLArrayDataServer.createGLSL(
				C3DShaderObjNames.TEXCOORD_ATTRIBUTE_NAME, 2, GL2ES2.GL_FLOAT,
				false, 4 * 2, GL2ES2.GL_STATIC_DRAW);
		gridShaderState.ownAttribute(texCoords, true);

		FloatBuffer verts = (FloatBuffer) array.getBuffer();
		array.setVBOEnabled(true);

		FloatBuffer norms = (FloatBuffer) arrayNormals.getBuffer();
		arrayNormals.setVBOEnabled(true);

		FloatBuffer textures = (FloatBuffer) texCoords.getBuffer();
		texCoords.setVBOEnabled(true);

		// Corners go counter-clockwise seen from +z, from low x and low y round to low x and high
		// y. Each texture coordinate equals the quad extent on its axis, so the texture spans one
		// unit per world unit.
		verts.put(localBox[0]);
		verts.put(localBox[1]);
		verts.put(localBox[2]);
		norms.put(0f);
		norms.put(0f);
		norms.put(1f);
		textures.put(0f);
		textures.put(0f);

		verts.put(globalCenterBox[0]);
		verts.put(localBox[1]);
		verts.put(localBox[2]);
		norms.put(0f);
		norms.put(0f);
		norms.put(1f);
		textures.put(gridWC[0]);
		textures.put(0f);

		verts.put(globalCenterBox[0]);
		verts.put(globalCenterBox[1]);
		verts.put(localBox[2]);
		norms.put(0f);
		norms.put(0f);
		norms.put(1f);
		textures.put(gridWC[0]);
		textures.put(gridWC[1]);

		verts.put(localBox[0]);
		verts.put(globalCenterBox[1]);
		verts.put(localBox[2]);
		norms.put(0f);
		norms.put(0f);
		norms.put(1f);
		textures.put(0f);
		textures.put(gridWC[1]);

		// Set indices buffer.
		GLArrayDataServer elements = GLArrayDataServer.createData(3,
				GL2ES2.GL_SHORT, 3 * 2, GL2ES2.GL_STATIC_DRAW,
				GL2ES2.GL_ELEMENT_ARRAY_BUFFER);

		// Triangles (0,1,2) and (0,2,3) split the quad along one diagonal.
		elements.puts((short) 0);
		elements.puts((short) 1);
		elements.puts((short) 2);
		elements.puts((short) 0);
		elements.puts((short) 2);
		elements.puts((short) 3);

		// Send data to GPU.
		array.seal(gl, true);
		arrayNormals.seal(gl, true);
		texCoords.seal(gl, true);
		elements.seal(gl, true);
		elements.rewind();
		gridBuffers = new C3DElementBuffers(array, arrayNormals, elements);
		gridBuffers.setTexCoordsVBO(texCoords);
		gridBuffers.setFaceCount(2);
	}

	/**
	 * Unseals the existing position and texture arrays, clears them and writes the four corners
	 * again in the order initRenderGrid2D uses, so the shared index buffer still matches. Sealing
	 * at the end closes the rewrite.
	 */
	private void updateGridVertices(float[] localBox, float[] globalCenterBox) {
		float[] gridWC = new float[2];
		gridBuffers.getVerticesVBO().seal(false);
		gridBuffers.getTexCoordsVBO().seal(false);
		
		FloatBuffer verts = (FloatBuffer) gridBuffers.getVerticesVBO()
				.getBuffer();
		FloatBuffer textures = (FloatBuffer) gridBuffers.getTexCoordsVBO()
				.getBuffer();
		gridBuffers.getVerticesVBO().setVBOEnabled(true);
		gridBuffers.getTexCoordsVBO().setVBOEnabled(true);
		((Buffer) verts).clear();
		((Buffer) textures).clear();
		((Buffer) verts).rewind();
		((Buffer) textures).rewind();

		// Compute grid width and length
		float gridW = globalCenterBox[0] - localBox[0];
		float gridH = globalCenterBox[1] - localBox[1];

		// Set grid width and height.
		gridWC[0] = gridW;
		gridWC[1] = gridH;

		verts.put(localBox[0]);
		verts.put(localBox[1]);
		verts.put(localBox[2]);
		textures.put(0f);
		textures.put(0f);

		verts.put(globalCenterBox[0]);
		verts.put(localBox[1]);
		verts.put(localBox[2]);
		textures.put(gridWC[0]);
		textures.put(0f);

		verts.put(globalCenterBox[0]);
		verts.put(globalCenterBox[1]);
		verts.put(localBox[2]);
		textures.put(gridWC[0]);
		textures.put(gridWC[1]);

		verts.put(localBox[0]);
		verts.put(globalCenterBox[1]);
		verts.put(localBox[2]);
		textures.put(0f);
		textures.put(gridWC[1]);

		gridBuffers.getVerticesVBO().seal(true);
		gridBuffers.getTexCoordsVBO().seal(true);

	}
}

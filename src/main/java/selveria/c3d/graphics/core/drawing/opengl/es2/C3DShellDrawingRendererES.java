/*
 * Draws spatial drawing shells as indexed line sets through JOGL's OpenGL ES2 shader pipeline.
 * Each public pass (shaded, shaded overlap, selection, depth) attaches a program to one shared
 * ShaderState, refreshes the projection and view uniforms from the camera, walks the shell tree
 * recursively, and then turns the program off. Shells marked edited are rebuilt during the shaded
 * pass, and buffer building fills vertex, color, object-ID and line-index buffers for every shape
 * in a shell. Shader programs are built lazily by the first shaded or overlap pass, and the
 * selection and depth passes expect that to have happened. On mobile architectures it uses
 * medium-precision shaders, explicitly allocated direct buffers, short line indices and an extra
 * depth program.
 */
package selveria.c3d.graphics.core.drawing.opengl.es2;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.opengl.C3DShape2DBuffers;
import selveria.c3d.graphics.core.drawing.shell.C3DSpatialDrawingShell;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.opengl.common.C3DObjectEncoder;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Line renderer for drawing shells. The shape buffers it builds are attached to each shell, while
 * the shader objects and the sheet quad are kept as state of the renderer.
 */
public class C3DShellDrawingRendererES extends C3DAbstractShellDrawingRenderer {

	/**
	 * Single ShaderState shared by the drawing and depth programs, which are attached to it in
	 * turn. It owns the attribute buffers created here, dispose sets it to null, and the next
	 * program build recreates it.
	 */
	private ShaderState drawingShaderState = null;
	private ShaderProgram shaderProgram;
	/**
	 * Depth-pass program. It is created only on mobile architectures and otherwise remains null.
	 */
	private ShaderProgram spDepth; 
	/**
	 * prj and view hold 4x4 matrices refreshed from the camera on every pass. selection is 0 for
	 * shaded passes and 1 for the selection pass, and globalAlfa carries alfa.
	 */
	private GLUniformData prj, view, selection, globalAlfa;
	/**
	 * Number of vertices written so far into the shared vertex buffer during a build. It offsets
	 * each shape's local line indices and is reset to 0 after a build and after a color update.
	 */
	protected int currentVertexCount = 0;

	private static final String DRAWING_VERTEX_SHADER_NAME = "drawing_vertex_shader";
	private static final String DRAWING_FRAG_SHADER_NAME = "drawing_frag_shader";

	private static final String DRAWING_VERTEX_SHADER_MEDIUM_NAME = "drawing_vertex_medium_shader";
	private static final String DRAWING_FRAG_SHADER_MEDIUM_NAME = "drawing_frag_medium_shader";

	private static final String DRAWING_DEPTH_VERTEX_SHADER_MEDIUM_NAME = "drawing_depth_vertex_medium_shader";
	private static final String DRAWING_DEPTH_FRAG_SHADER_MEDIUM_NAME = "drawing_depth_frag_medium_shader";

	/**
	 * Set after the first program build, even if linking failed. dispose clears it so that the
	 * next shaded pass builds the programs again.
	 */
	private boolean shaderInitizalized = false;
	/**
	 * Tells renderSheet whether sheetBuffer exists for the current box.
	 */
	private boolean sheetInitialized = false;
	/**
	 * While true, renderSheet draws nothing and reports success.
	 */
	private boolean is2DMapLoaded = false;
	/**
	 * Alpha sent as u_globala on every pass. makeTransparent and makeOpaque change it, and the
	 * change takes effect on the next pass.
	 */
	private float alfa = 1.0f;
	boolean counted = false;

	/**
	 * Fixed at construction. Selects the shader variants, how buffers are allocated, the width of
	 * line indices and whether a depth program exists.
	 */
	private boolean mobileArch = false;

	/**
	 * Quad drawn under the overlap pass. It is rebuilt whenever the shell box differs from
	 * previousBox.
	 */
	private C3DElementBuffers sheetBuffer = null;
	
	/**
	 * Shell box from the last pass, compared by renderSheet. Both renderShaded and
	 * renderShadedOverlap overwrite it after drawing.
	 */
	CBoundingBox previousBox = new CBoundingBox();

	/**
	 * Creates the shared ShaderState up front and reads the architecture flag once. The GL objects
	 * wait until a GL context is available in the first render pass.
	 */
	public C3DShellDrawingRendererES() {
		super();
		drawingShaderState = new ShaderState();

		mobileArch = CSystemChecker.isMobileArch();
		 
	}

	/**
	 * Builds the drawing program from the "shader" source directory and the "shader/bin" binary
	 * directory, picking the medium-precision pair on mobile. Attribute locations 0 and 1 are
	 * bound before linking so that they take effect at link time. A link failure is only printed,
	 * and the method still returns true. The uniforms are created and loaded from the camera, and
	 * the depth program is built last, so on mobile that program is the one attached when this
	 * returns.
	 */
	public boolean initDrawingShaderProgram(GL2ES2 gl, IContextObject camera) {
		if (drawingShaderState == null)
			drawingShaderState = new ShaderState();

		ShaderCode vertshader = null;
		ShaderCode fragshader = null;

		String vertShaderName = DRAWING_VERTEX_SHADER_NAME;
		String fragShaderName = DRAWING_FRAG_SHADER_NAME;
		if (mobileArch) {
			vertShaderName = DRAWING_VERTEX_SHADER_MEDIUM_NAME;
			fragShaderName = DRAWING_FRAG_SHADER_MEDIUM_NAME;			
		}

		vertshader = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DShellDrawingRendererES.class, "shader",
				"shader/bin", vertShaderName, true);
		fragshader = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DShellDrawingRendererES.class, "shader",
				"shader/bin", fragShaderName, true);

		vertshader.addGLSLVersion(gl);
		fragshader.addGLSLVersion(gl);
		shaderProgram = new ShaderProgram();
		shaderProgram.add(vertshader);
		shaderProgram.add(fragshader);
		shaderProgram.init(gl);
		// Registers the shared state on the GL context under a fixed key. Each render pass repeats
		// this registration.
		gl.getContext().attachObject("selveria.c3d.ShaderState", drawingShaderState);
		drawingShaderState.attachShaderProgram(gl, shaderProgram, false);
		drawingShaderState.bindAttribLocation(gl, 0, "_vertices");
		drawingShaderState.bindAttribLocation(gl, 1, "_colors");

		// uniform variables
		selection = new GLUniformData("u_cselection", 0);
		globalAlfa = new GLUniformData("u_globala", alfa);

		// linking
		boolean b = shaderProgram.link(gl, System.err);
		if (!b)
			System.err.println("C3D Drawing Renderer: cannot link program");

		// Storage for two 4x4 matrices. The camera overwrites their contents on the next lines and
		// on every pass.
		prj = new GLUniformData("u_matrixProj", 4, 4, new CMat4().createFloatBuffer());
		view = new GLUniformData("u_matrixView", 4, 4, new CMat4().createFloatBuffer());

		prj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
		view = ((I3DCamera) camera.getObject()).getUniformViewMatrix(view);

		drawingShaderState.useProgram(gl, true);
		drawingShaderState.uniform(gl, prj);
		drawingShaderState.uniform(gl, view);
		drawingShaderState.uniform(gl, selection);
		drawingShaderState.uniform(gl, globalAlfa);
		
		// On mobile this leaves spDepth attached and in use. Every render pass re-attaches the
		// program it needs, so this order does no harm.
		initDepthShaderProgram(gl, camera);

		return true;

	}
	
	/**
	 * Builds the depth program, on mobile only; elsewhere it returns false and spDepth stays null.
	 * It reuses the prj and view uniform objects, so it must run after initDrawingShaderProgram
	 * has created them.
	 */
	private boolean initDepthShaderProgram(GL2ES2 gl, IContextObject camera) {
		
		if(!mobileArch) {
			return false;
		}
		
		if (drawingShaderState == null)
			drawingShaderState = new ShaderState();

		ShaderCode vertshader = null;
		ShaderCode fragshader = null;

		vertshader = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DShellDrawingRendererES.class, "shader",
				"shader/bin", DRAWING_DEPTH_VERTEX_SHADER_MEDIUM_NAME, true);
		fragshader = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DShellDrawingRendererES.class, "shader",
				"shader/bin", DRAWING_DEPTH_FRAG_SHADER_MEDIUM_NAME, true);

		vertshader.addGLSLVersion(gl);
		fragshader.addGLSLVersion(gl);
		spDepth = new ShaderProgram();
		spDepth.add(vertshader);
		spDepth.add(fragshader);
		spDepth.init(gl);
		gl.getContext().attachObject("selveria.c3d.ShaderState", drawingShaderState);
		drawingShaderState.attachShaderProgram(gl, spDepth, false);

		// linking
		boolean b = spDepth.link(gl, System.err);
		if (!b)
			System.err.println("C3D Drawing Rendering shader: cannot link program");

		// Refreshes the existing uniforms in place. If prj were still null here, the camera would
		// receive null.
		prj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
		view = ((I3DCamera) camera.getObject()).getUniformViewMatrix(view);

		drawingShaderState.useProgram(gl, true);
		drawingShaderState.uniform(gl, prj);
		drawingShaderState.uniform(gl, view);
		
		return true;
	}

	/**
	 * After the inherited color update, the rebuilt color VBO is sealed with the GL, which uploads
	 * it, and then unbound. The vertex counter is reset so that a later buffer build starts at
	 * offset 0.
	 */
	@Override
	protected C3DShape2DBuffers updateColorBuffers(C3DSpatialDrawingShell shell, GLAutoDrawable drawable,
			ArrayList<CHyperShape2D> list, int vc, int lc, C3DEngineState state, boolean transparent) {
		C3DShape2DBuffers result = super.updateColorBuffers(shell, drawable, list, vc, lc, state, transparent);
		if (result != null) {
			GLArrayDataServer colors = result.getColorsVBO();
			GL2ES2 gl = drawable.getGL().getGL2ES2();
			colors.seal(gl, true);
			colors.enableBuffer(gl, false);
			result.setColorsVBO(colors);
			currentVertexCount = 0;
		}

		return result;
	}

	/**
	 * Opaque drawing pass. It builds the programs on first use, selects shading mode (selection 0)
	 * with the current alpha, and draws the shell tree. It returns false when some shell was
	 * rebuilt or initializing was pending, so the caller can tell the frame was incomplete.
	 */
	@Override
	public boolean renderShaded(C3DSpatialDrawingShell shell, GLAutoDrawable drawable, C3DEngineState state, CFrustum frustum) {

		GL2ES2 gl2x = drawable.getGL().getGL2ES2();

		if (!shaderInitizalized) {
			initDrawingShaderProgram(gl2x, camera);
			shaderInitizalized = true;
		}

		// Needed on every pass because the depth pass or the program build may have left spDepth
		// attached.
		drawingShaderState.attachShaderProgram(gl2x, shaderProgram, false);
		prj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
		view = ((I3DCamera) camera.getObject()).getUniformViewMatrix(view);
		selection.setData(0);
		globalAlfa.setData(alfa);

		gl2x.getContext().attachObject("selveria.c3d.ShaderState", drawingShaderState);
		drawingShaderState.useProgram(gl2x, true);

		drawingShaderState.uniform(gl2x, prj);
		drawingShaderState.uniform(gl2x, view);
		drawingShaderState.uniform(gl2x, selection);
		drawingShaderState.uniform(gl2x, globalAlfa);

		// previousBox is updated only after the tree has been drawn.
		boolean result = renderShell(shell, drawable, state, frustum);
		previousBox = shell.getBox();

		drawingShaderState.useProgram(gl2x, false);
		
		return result; 
	}

	/**
	 * Recursive opaque walk. A drawable shell marked edited has its old buffers destroyed and is
	 * initialized again. A shell with only color edits is initialized without destroying. In both
	 * cases the result is false. Its opaque buffers are then drawn as lines. A grouping shell
	 * recurses into its children and stops at the first false.
	 */
	private boolean renderShell(C3DSpatialDrawingShell shell, GLAutoDrawable drawable, C3DEngineState state,
			CFrustum frustum) {
		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();

		boolean result = true;

		if (shell.isDrawable()) {
			if (shell.isEdited()) {
				if (shell.getShapeBuffers() != null || shell.getTransparentShapeBuffers() != null)
					destroyShell(drawable, shell);

				initialize(drawable, shell, state);
				result = false;
			} else {

				if (!shell.isColorEdited()) {
					result = true;
				} else {
					initialize(drawable, shell, state);
					result = false;
				}
			}

			// Drawing happens in the same pass as a rebuild, using whatever buffers the shell
			// holds at this point.
			C3DShape2DBuffers buffers = shell.getShapeBuffers();

			if (buffers != null) {
				buffers.getVerticesVBO().seal(true);
				buffers.getVerticesVBO().enableBuffer(gl2es2, true);

				buffers.getColorsVBO().seal(true);
				buffers.getColorsVBO().enableBuffer(gl2es2, true);

				buffers.getLines().seal(true);
				buffers.getLines().bindBuffer(gl2es2, true);
				// Width 2 for normal drawing. It is reset to 1 after the draw so that later GL
				// drawing is not affected.
				gl2es2.glLineWidth(2.0f);
				
				// The index type follows the actual buffer class: short on mobile, int elsewhere,
				// matching initializeBuffers. Each line has two indices, so 5 lines draw 10
				// indices.
				if(buffers.getLines().getBuffer() instanceof ShortBuffer) 
					gl2es2.glDrawElements(GL2ES2.GL_LINES, buffers.getLineCount() * 2, GL2ES2.GL_UNSIGNED_SHORT, 0);
				else
					gl2es2.glDrawElements(GL2ES2.GL_LINES, buffers.getLineCount() * 2, GL2ES2.GL_UNSIGNED_INT, 0);
				buffers.getLines().bindBuffer(gl2es2, false);

				buffers.getColorsVBO().enableBuffer(gl2es2, false);
				buffers.getVerticesVBO().enableBuffer(gl2es2, false);
				gl2es2.glLineWidth(1.0f);
			}
			
			
			// The inherited initializing flag is consumed once. The shell has been drawn, but the
			// walk reports false and stops sibling traversal.
			if (initializing) {
				initializing = false;
				return false;
			}

		} else if (shell.isGroupingShell()) {
			// An edited grouping shell drops any buffers it holds before its children are visited.
			if (shell.isEdited() && shell.getShapeBuffers() != null) {
				destroyShell(drawable, shell);
			}
			
			for (C3DSpatialDrawingShell ds : shell.getChildren()) {
				// Once result is false, the && skips the call and the loop breaks, so later
				// siblings are not drawn in this pass.
				result = result && renderShell(ds, drawable, state, frustum);
				if (!result) {
					break;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Draws the background sheet unless a 2D map is loaded. On first use, or when the box differs
	 * from previousBox, it only rebuilds the quad and returns false, so the sheet appears from the
	 * next call onward.
	 */
	private boolean renderSheet(GL2ES2 gl2es2, CBoundingBox box) {
		if(is2DMapLoaded)
			return true;
		
		if (!sheetInitialized || !previousBox.isEqual(box)) {
			initializeDrawingSheetBuffers(gl2es2, box);
			sheetInitialized = true;
			previousBox = box;
			return false;
		}
		
		sheetBuffer.getVerticesVBO().enableBuffer(gl2es2, true);
		sheetBuffer.getNormalsVBO().enableBuffer(gl2es2, true);
		sheetBuffer.getColorsVBO().enableBuffer(gl2es2, true);
		// A positive polygon offset pushes the sheet's depth away from the viewer, so drawing
		// lines in the same plane win the depth test.
		gl2es2.glEnable(GL2ES2.GL_POLYGON_OFFSET_FILL);
		gl2es2.glPolygonOffset(1.0f, 1.0f);
		
		sheetBuffer.getFaces().bindBuffer(gl2es2, true);
		// Two faces of three short indices each, so 6 indices.
		gl2es2.glDrawElements(GL2ES2.GL_TRIANGLES, sheetBuffer.getFaceCount() * 3, GL2ES2.GL_UNSIGNED_SHORT, 0);
		sheetBuffer.getFaces().bindBuffer(gl2es2, false);
		
		gl2es2.glDisable(GL2ES2.GL_POLYGON_OFFSET_FILL);
		
		sheetBuffer.getColorsVBO().enableBuffer(gl2es2, false);
		sheetBuffer.getNormalsVBO().enableBuffer(gl2es2, false);
		sheetBuffer.getVerticesVBO().enableBuffer(gl2es2, false);
		
		return true;
	}
	
	
	/**
	 * Transparent pass. It uses the same uniform setup as renderShaded, draws each visible shell's
	 * transparent buffers, then draws the sheet. The result of renderSheet is ignored, and only
	 * the shell walk's result is returned.
	 */
	@Override
	public boolean renderShadedOverlap(C3DSpatialDrawingShell shell, GLAutoDrawable drawable, C3DEngineState state, CFrustum frustum) {

		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();

		if (!shaderInitizalized) {
			initDrawingShaderProgram(gl2es2, camera);
			shaderInitizalized = true;
		}

		drawingShaderState.attachShaderProgram(gl2es2, shaderProgram, false);
		prj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
		view = ((I3DCamera) camera.getObject()).getUniformViewMatrix(view);
		selection.setData(0);
		globalAlfa.setData(alfa);

		gl2es2.getContext().attachObject("selveria.c3d.ShaderState", drawingShaderState);
		drawingShaderState.useProgram(gl2es2, true);

		drawingShaderState.uniform(gl2es2, prj);
		drawingShaderState.uniform(gl2es2, view);
		drawingShaderState.uniform(gl2es2, selection);
		drawingShaderState.uniform(gl2es2, globalAlfa);

		boolean result =  renderShellOverlaps(shell, drawable, state, frustum);

		renderSheet(gl2es2, shell.getBox());
		previousBox = shell.getBox();		
		
		drawingShaderState.useProgram(gl2es2, false);
		return result; 
	}
	
	/**
	 * Recursive transparent walk. Unlike renderShell, it culls drawable shells by frustum and
	 * never rebuilds edited ones. A culled shell returns true without consuming the initializing
	 * flag.
	 */
	protected boolean renderShellOverlaps(C3DSpatialDrawingShell shell, GLAutoDrawable drawable, C3DEngineState state,
			CFrustum frustum) {
		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();

		boolean result = true;

		if (shell.isDrawable()) {
			
			if (!frustum.boundsInFrustum(shell.getBox())) {
				return result;
			}
	
			// Only buffers built with the transparent flag are drawn here. Their alpha per vertex
			// came from the engine state at build time.
			C3DShape2DBuffers buffers = shell.getTransparentShapeBuffers();
			if (buffers != null) {
				buffers.getVerticesVBO().enableBuffer(gl2es2, true);
				buffers.getColorsVBO().enableBuffer(gl2es2, true);
				buffers.getLines().bindBuffer(gl2es2, true);
				gl2es2.glLineWidth(2.0f);
				
				if(buffers.getLines().getBuffer() instanceof ShortBuffer) 
					gl2es2.glDrawElements(GL2ES2.GL_LINES, buffers.getLineCount() * 2, GL2ES2.GL_UNSIGNED_SHORT, 0);
				else
					gl2es2.glDrawElements(GL2ES2.GL_LINES, buffers.getLineCount() * 2, GL2ES2.GL_UNSIGNED_INT, 0);
				
				buffers.getLines().bindBuffer(gl2es2, false);
				buffers.getColorsVBO().enableBuffer(gl2es2, false);
				buffers.getVerticesVBO().enableBuffer(gl2es2, false);
				gl2es2.glLineWidth(1.0f);
			}
			
			if (initializing) {
				initializing = false;
				return false;
			}

		} else if (shell.isGroupingShell()) {
			// destroyShell frees both buffer sets, but it is triggered only when opaque buffers
			// exist.
			if (shell.isEdited() && shell.getShapeBuffers() != null) {
				destroyShell(drawable, shell);
			}
			for (C3DSpatialDrawingShell ds : shell.getChildren()) {
				result = result && renderShellOverlaps(ds, drawable, state, frustum);
				if (!result) {
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Selection pass. selection is set to 1 and the line width to 10, and the opaque buffers of
	 * visible shells are redrawn. It does not build the programs, so a shaded pass must have run
	 * first.
	 */
	@Override
	public void renderSelection(C3DSpatialDrawingShell shell, GLAutoDrawable drawable, C3DEngineState state, CFrustum frustum) {

		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();

		drawingShaderState.attachShaderProgram(gl2es2, shaderProgram, false);
		prj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
		view = ((I3DCamera) camera.getObject()).getUniformViewMatrix(view);
		selection.setData(1);
		globalAlfa.setData(alfa);
		gl2es2.glLineWidth(10.0f);

		gl2es2.getContext().attachObject("selveria.c3d.ShaderState", drawingShaderState);
		drawingShaderState.useProgram(gl2es2, true);

		drawingShaderState.uniform(gl2es2, prj);
		drawingShaderState.uniform(gl2es2, view);
		drawingShaderState.uniform(gl2es2, selection);
		drawingShaderState.uniform(gl2es2, globalAlfa);

		renderDrawingShellSelection(shell, drawable, state, frustum);

		drawingShaderState.useProgram(gl2es2, false);
		gl2es2.glLineWidth(1.0f);
	}

	/**
	 * Recursive walk shared by the selection and depth passes. It binds vertices and, when
	 * present, the object-ID buffer, but not the color buffer. It visits every child with no early
	 * stop and returns nothing.
	 */
	private void renderDrawingShellSelection(C3DSpatialDrawingShell shell, GLAutoDrawable drawable, C3DEngineState state,
			CFrustum frustum) {
		
		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();

		if (shell.isDrawable()) {
			if (!frustum.boundsInFrustum(shell.getBox())) {
				return;
			}
			C3DShape2DBuffers buffers = shell.getShapeBuffers();
			if (buffers != null) {
				buffers.getVerticesVBO().enableBuffer(gl2es2, true);
				
				// The object buffer was created under the attribute name "_colors", so it feeds
				// each shape's encoded ID into the color input in place of the real color.
				if(buffers.getObjectVBO() != null )
					buffers.getObjectVBO().enableBuffer(gl2es2, true);
				
				buffers.getLines().bindBuffer(gl2es2, true);
				if(buffers.getLines().getBuffer() instanceof ShortBuffer) 
					gl2es2.glDrawElements(GL2ES2.GL_LINES, buffers.getLineCount() * 2, GL2ES2.GL_UNSIGNED_SHORT, 0);
				else
					gl2es2.glDrawElements(GL2ES2.GL_LINES, buffers.getLineCount() * 2, GL2ES2.GL_UNSIGNED_INT, 0);
				
				buffers.getLines().bindBuffer(gl2es2, false);
				
				if(buffers.getObjectVBO() != null )
					buffers.getObjectVBO().enableBuffer(gl2es2, false);
				
				buffers.getVerticesVBO().enableBuffer(gl2es2, false);
			}
		} else if (shell.isGroupingShell()) {
			if (shell.isEdited() && shell.getShapeBuffers() != null) {
				destroyShell(drawable, shell);
			}
			for (C3DSpatialDrawingShell ds : shell.getChildren()) {
				renderDrawingShellSelection(ds, drawable, state, frustum);
			}
		}
	}

	/**
	 * Depth pass using spDepth, with only the view and projection uniforms. It reuses the
	 * selection walk, so it draws the same opaque, frustum-culled lines. spDepth exists only on
	 * mobile after the programs are built.
	 */
	@Override
	public void renderDepth(C3DSpatialDrawingShell shell, GLAutoDrawable drawable, C3DEngineState state,
			CFrustum frustum) {
		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();

		drawingShaderState.attachShaderProgram(gl2es2, spDepth, false);
		prj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
		view = ((I3DCamera) camera.getObject()).getUniformViewMatrix(view);

		gl2es2.getContext().attachObject("selveria.c3d.ShaderState", drawingShaderState);
		drawingShaderState.useProgram(gl2es2, true);

		drawingShaderState.uniform(gl2es2, prj);
		drawingShaderState.uniform(gl2es2, view);

		renderDrawingShellSelection(shell, drawable, state, frustum);

		drawingShaderState.useProgram(gl2es2, false);
	}

	/**
	 * Releases the GL objects of both the opaque and transparent buffer sets, then detaches them
	 * from the shell. Transparent sets have no object buffer, hence the null checks.
	 */
	@Override
	public void destroyShell(GLAutoDrawable drawable, C3DSpatialDrawingShell shell) {

		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();
		C3DShape2DBuffers buffers = shell.getShapeBuffers();

		if (buffers != null) {

			buffers.getVerticesVBO().destroy(gl2es2);
			buffers.getColorsVBO().destroy(gl2es2);
			
			if(buffers.getObjectVBO() != null)
				buffers.getObjectVBO().destroy(gl2es2);
			
			buffers.getLines().destroy(gl2es2);
			buffers.setLines(null);
			buffers.setLineCount(0);
			shell.setShapeBuffers(null);
		}

		buffers = shell.getTransparentShapeBuffers();
		if(buffers != null) {
			
			buffers.getVerticesVBO().destroy(gl2es2);
			buffers.getColorsVBO().destroy(gl2es2);
			
			if(buffers.getObjectVBO() != null)
				buffers.getObjectVBO().destroy(gl2es2);
			
			buffers.getLines().destroy(gl2es2);
			buffers.setLines(null);
			buffers.setLineCount(0);
			shell.setTransparentShapeBuffers(null);
		}
	}

	/**
	 * Builds one buffer set for a shell from its shapes. vc is the total vertex count and lc the
	 * total line count. With lc of 0 it returns at once and leaves the shell's buffers unchanged.
	 * Vertices take 3 floats and colors 4, and the opaque set also gets a 4-float object-ID
	 * buffer. The finished set is stored as the shell's transparent or opaque buffers.
	 */
	@Override
	protected void initializeBuffers(C3DSpatialDrawingShell shell, GLAutoDrawable drawable, ArrayList<CHyperShape2D> list,
			int vc, int lc, C3DEngineState state, boolean bTransparentBuffer) {

		if (lc == 0)
			return;

		Buffer vboLines = null;

		GLArrayDataServer vertsLocal = null;
		GLArrayDataServer colorsLocal = null;
		GLArrayDataServer objectsLocal = null;
		GLArrayDataServer linesLocal = null;

		GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();

		// On mobile the direct buffers are allocated here so that running out of memory can be
		// caught. For vc = 100 that is 1200 bytes (300 floats) for vertices and 1600 bytes for
		// colors. On failure the shell is cleared and the method returns with nothing attached.
		if (mobileArch) {
			try {				
				vertsLocal = GLArrayDataServer.createGLSL("_vertices", 3, GL2ES2.GL_FLOAT, false, 0,
						ByteBuffer.allocateDirect(vc * 4 * 3).order(ByteOrder.nativeOrder()).asFloatBuffer(),
						GL2ES2.GL_STATIC_DRAW);
				colorsLocal = GLArrayDataServer.createGLSL("_colors", 4, GL2ES2.GL_FLOAT, false, 0,
						ByteBuffer.allocateDirect(vc * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer(),
						GL2ES2.GL_STATIC_DRAW);
				
			} catch (OutOfMemoryError e) {
				
				if(vertsLocal != null) {
					vertsLocal.destroy(gl2es2);
				}
				
				shell.clear();
				System.gc();

				return;
			}

		} else {
			vertsLocal = GLArrayDataServer.createGLSL("_vertices", 3, GL2ES2.GL_FLOAT, false, vc,
					GL2ES2.GL_STATIC_DRAW);
			colorsLocal = GLArrayDataServer.createGLSL("_colors", 4, GL2ES2.GL_FLOAT, false, vc, GL2ES2.GL_STATIC_DRAW);
		}

		// Ties each attribute's lifecycle to the shared ShaderState, which also resolves its
		// location by name.
		drawingShaderState.ownAttribute(vertsLocal, true);
		drawingShaderState.ownAttribute(colorsLocal, true);

		// Transparent sets get no object-ID buffer, since the selection and depth passes draw only
		// opaque buffers.
		if (bTransparentBuffer) {
			objectsLocal = null;
		}
		else {
			if(this.mobileArch) {
				try {
					objectsLocal = GLArrayDataServer.createGLSL("_colors", 4, GL2ES2.GL_FLOAT, false, 0,
							ByteBuffer.allocateDirect(vc * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer(),
							GL2ES2.GL_STATIC_DRAW);
				} catch (OutOfMemoryError e) {
					
					// Both buffers already created are freed before the shell is cleared.
					vertsLocal.destroy(gl2es2);
					colorsLocal.destroy(gl2es2);
					
					shell.clear();
					System.gc();

					return;
				}
			}
			else
				objectsLocal = GLArrayDataServer.createGLSL("_colors", 4, GL2ES2.GL_FLOAT, false, vc * 4, GL2ES2.GL_STATIC_DRAW);

			drawingShaderState.ownAttribute(objectsLocal, true);
		}

		FloatBuffer verts = (FloatBuffer) vertsLocal.getBuffer();
		vertsLocal.setVBOEnabled(true);

		FloatBuffer colors = (FloatBuffer) colorsLocal.getBuffer();
		colorsLocal.setVBOEnabled(true);

		FloatBuffer objects = null;

		if (objectsLocal != null) {
			objects = (FloatBuffer) objectsLocal.getBuffer();
			objectsLocal.setVBOEnabled(true);
		}

		// short line indices on mobile, int indices otherwise
		if(this.mobileArch) {
			
			// Each element holds two components, one line, so lc elements hold all indices.
			linesLocal = GLArrayDataServer.createData(2, GL2ES2.GL_SHORT, lc, GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_ELEMENT_ARRAY_BUFFER);
			vboLines = (ShortBuffer) linesLocal.getBuffer();
			linesLocal.setVBOEnabled(true);
		}
		else {
			linesLocal = GLArrayDataServer.createData(2, GL2ES2.GL_INT, lc, GL2ES2.GL_STATIC_DRAW,
					GL2ES2.GL_ELEMENT_ARRAY_BUFFER);
			
			vboLines = (IntBuffer) linesLocal.getBuffer();
			linesLocal.setVBOEnabled(true);
		}
		

		// Temporary reference to the current shape's line buffer, so it can be rewound after its
		// indices are copied.
		Buffer buffer = null;

		for (CHyperShape2D shape : list) {
			
			// The shape ID is encoded as an RGBA color and written once per vertex into the object
			// buffer.
			int id = shape.getShapeID();
			float[] colorID = C3DObjectEncoder.encodeRGBA(id);
			
			verts.put(shape.getVertexBuffer());

			CColor3f color = shape.getColor();
			// Every vertex of a shape gets the shape's single color. Alpha comes from the engine
			// state for transparent sets and is 1 for opaque ones.
			for (int k = 0; k < shape.getVertexCount(); k++) {
				colors.put(color.getRed());
				colors.put(color.getGreen());
				colors.put(color.getBlue());

				if (bTransparentBuffer) {
					colors.put(state.transperancy);
				} else
					colors.put(1);

				if (objects != null) {
					objects.put(colorID[0]);
					objects.put(colorID[1]);
					objects.put(colorID[2]);
					objects.put(colorID[3]);
				}
			}

			buffer = shape.getLineBuffer();
			// Records where this shape's indices start in the shared index buffer, counted in
			// single indices rather than lines.
			shape.setPosition(vboLines.position());

			// shift the shape's line indices by the vertices already written
			if (buffer instanceof IntBuffer) {
				
				// Shape line indices are local to the shape, so adding currentVertexCount points
				// them at its vertices in the shared buffer. With shapes of 4 and 3 vertices, the
				// second shape's index 0 becomes 4.
				for (int k = 0; k < shape.getLineCount(); k++) {
					((IntBuffer) vboLines).put(((IntBuffer) buffer).get(2 * k) + currentVertexCount);
					((IntBuffer) vboLines).put(((IntBuffer) buffer).get(2 * k + 1) + currentVertexCount);
				}
			} else if (buffer instanceof ShortBuffer) {
				
				// The cast keeps the low 16 bits. Because these indices are drawn as
				// GL_UNSIGNED_SHORT, vertex positions up to 65535 are addressed.
				for (int k = 0; k < shape.getLineCount(); k++) {
					((ShortBuffer) vboLines).put((short)(((ShortBuffer) buffer).get(2 * k) + currentVertexCount));
					((ShortBuffer) vboLines).put((short)(((ShortBuffer) buffer).get(2 * k + 1) + currentVertexCount));
				}
			}

			((Buffer) shape.getVertexBuffer()).rewind();
			// The vertex buffer was consumed by the relative put, so both source buffers are
			// rewound so that a later rebuild can read them again.
			buffer.rewind();

			currentVertexCount += shape.getVertexCount();
		}

		// Sealing with the GL uploads the filled data to its VBO, so all puts must come before it.
		// The buffers are then unbound.
		vertsLocal.seal(gl2es2, true);
		linesLocal.seal(gl2es2, true);
		colorsLocal.seal(gl2es2, true);

		vertsLocal.rewind();
		linesLocal.rewind();
		colorsLocal.rewind();

		vertsLocal.enableBuffer(gl2es2, false);
		linesLocal.enableBuffer(gl2es2, false);
		colorsLocal.enableBuffer(gl2es2, false);

		if (objectsLocal != null) {
			objectsLocal.seal(gl2es2, true);
			objectsLocal.enableBuffer(gl2es2, false);
		}

		C3DShape2DBuffers buffers = new C3DShape2DBuffers(vertsLocal, linesLocal);

		buffers.setColorsVBO(colorsLocal);
		buffers.setLineCount(lc);
		buffers.setObjectVBO(objectsLocal);

		if (bTransparentBuffer)
			shell.setTransparentShapeBuffers(buffers);
		else
			shell.setShapeBuffers(buffers);

		// Resets the offset so that the next build starts its indices at vertex 0.
		currentVertexCount = 0;
	}
	
	/**
	 * Replaces the sheet with a quad in the z = 0 plane covering the box in x and y, widened on
	 * every side by 5% of box.getMaxDistance(). If that returns 20, delta is 1, so a box from
	 * (0,0) to (10,5) gives corners (-1,-1) and (11,6). The four vertices carry +Z normals and
	 * white at alpha 0.25, and indices 0-1-2 and 0-2-3 form its two triangles.
	 */
	private void initializeDrawingSheetBuffers(GL2ES2 gl2es2, CBoundingBox box) {
		
		// The previous sheet's GL objects are freed before new ones are created.
		if(sheetBuffer != null) {
			sheetBuffer.getVerticesVBO().destroy(gl2es2);
			sheetBuffer.getColorsVBO().destroy(gl2es2);
			sheetBuffer.getNormalsVBO().destroy(gl2es2);
			sheetBuffer.getFaces().destroy(gl2es2);			
		}
		
		GLArrayDataServer vertsLocal = GLArrayDataServer.createGLSL("_vertices", 3, GL2ES2.GL_FLOAT, false, 3 * 4, GL2ES2.GL_STATIC_DRAW);
		drawingShaderState.ownAttribute(vertsLocal, true);

		GLArrayDataServer faceLocal = GLArrayDataServer.createGLSL("_normals", 3, GL2ES2.GL_FLOAT, false, 3 * 4, GL2ES2.GL_STATIC_DRAW);
		drawingShaderState.ownAttribute(faceLocal, true);
		
		GLArrayDataServer colorsLocal = GLArrayDataServer.createGLSL("_colors", 4, GL2ES2.GL_FLOAT, false, 4 * 4, GL2ES2.GL_STATIC_DRAW);
		drawingShaderState.ownAttribute(colorsLocal, true);
		
		float distance = box.getMaxDistance();
		float delta = 0.05f * distance;
		
		float[] low = new float[] {box.getLow()[0] - delta, box.getLow()[1] - delta, box.getLow()[2]} ;
		float[] high = new float[] {box.getHigh()[0] + delta, box.getHigh()[1] + delta, box.getHigh()[2]};
		
		FloatBuffer verts = (FloatBuffer) vertsLocal.getBuffer();
		vertsLocal.setVBOEnabled(true);
		
		FloatBuffer faces = (FloatBuffer) faceLocal.getBuffer();
		faceLocal.setVBOEnabled(true);
		
		FloatBuffer colors = (FloatBuffer) colorsLocal.getBuffer();
		colorsLocal.setVBOEnabled(true);
		
		verts.put(low[0]); verts.put(low[1]); verts.put(0f);
		faces.put(0f); faces.put(0f); faces.put(1f);
		colors.put(1.0f); colors.put(1.0f); colors.put(1.0f); colors.put(0.25f);
		
		verts.put(high[0]); verts.put(low[1]); verts.put(0f);
		faces.put(0f); faces.put(0f); faces.put(1f);
		colors.put(1.0f); colors.put(1.0f); colors.put(1.0f); colors.put(0.25f);
		
		verts.put(high[0]); verts.put(high[1]); verts.put(0f);
		faces.put(0f); faces.put(0f); faces.put(1f);
		colors.put(1.0f); colors.put(1.0f); colors.put(1.0f); colors.put(0.25f);
		
		verts.put(low[0]); verts.put(high[1]); verts.put(0f);
		faces.put(0f); faces.put(0f); faces.put(1f);
		colors.put(1.0f); colors.put(1.0f); colors.put(1.0f); colors.put(0.25f);
		
		GLArrayDataServer faceIndicesServer = GLArrayDataServer.createData(3, GL2ES2.GL_SHORT, 6,
				GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_ELEMENT_ARRAY_BUFFER);
		
		faceIndicesServer.puts((short)0); faceIndicesServer.puts((short)1);	faceIndicesServer.puts((short)2);
		faceIndicesServer.puts((short)0); faceIndicesServer.puts((short)2);	faceIndicesServer.puts((short)3);
				
		vertsLocal.seal(gl2es2, true);
		faceLocal.seal(gl2es2, true);
		colorsLocal.seal(gl2es2, true);
		faceIndicesServer.seal(gl2es2, true);
		faceIndicesServer.rewind();
		
		sheetBuffer = new C3DElementBuffers(vertsLocal, faceLocal, faceIndicesServer);
		sheetBuffer.setColorsVBO(colorsLocal);
		sheetBuffer.setFaceCount(2);
	}

	/**
	 * Setting this to true suppresses the sheet in the overlap pass.
	 */
	@Override
	public void is2DMapLoaded(boolean bLoaded) {
		is2DMapLoaded = bLoaded;	
	}

	/**
	 * Returns the shared state, which becomes null after dispose until the programs are built
	 * again.
	 */
	@Override
	public ShaderState getAttachedShaderObject() {
		return drawingShaderState;
	}

	@Override
	public void makeTransparent(float a) {
		alfa = a;
	}

	@Override
	public void makeOpaque() {
		alfa = 1.0f;
	}

	/**
	 * Releases the shader state and programs only if they were built. Clearing both flags makes
	 * the next shaded or overlap pass rebuild the programs and the sheet.
	 */
	@Override
	public void dispose(GLAutoDrawable drawable) {
		if(shaderInitizalized) {
			GL2ES2 gl2es2 = drawable.getGL().getGL2ES2();
			drawingShaderState.destroy(gl2es2);
			shaderProgram.destroy(gl2es2);
			if(spDepth != null) spDepth.destroy(gl2es2);
			drawingShaderState = null;
			shaderInitizalized = false;
			sheetInitialized = false;
		}
	}
	
}

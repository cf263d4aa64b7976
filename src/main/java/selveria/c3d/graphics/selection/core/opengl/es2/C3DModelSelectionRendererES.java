/*
 * Draws the selected mesh components of a spatial-shell tree as filled triangles in one color,
 * optionally cut by the active clipping plane. The first renderShaded call builds the shader and
 * its uniforms for projection, view, normal matrix, color, plane, plane factor and flat mix, using
 * the camera passed to setContextObjects. Each later call refreshes the three matrices from that
 * camera and writes the optional color. It also loads the active plane from the clipping-plane
 * manager and copies the engine state's flatmix, then walks the tree with renderShell. dispose
 * destroys the program and clears the flag, so the next render rebuilds it.
 */
package selveria.c3d.graphics.selection.core.opengl.es2;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.drawing.shell.C3DSpatialDrawingShell;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.shell.C3DSpatialShell;
import selveria.c3d.graphics.planes.base.I3DClippingPlanesManager;
import selveria.c3d.graphics.planes.common.CClippingPlane;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL2GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
* OpenGL Shaded renderer
*/
public class C3DModelSelectionRendererES extends C3DSelectionRendererES {
	
	private static final String FRAG_SHADER_MEDIUM_NAME = "sel_frag_medium_shader";
	private static final String FRAG_SHADER_NAME = "sel_frag_shader";
	private static final String VERTEX_SHADER_MEDIUM_NAME = "sel_vertex_medium_shader";
	private static final String VERTEX_SHADER_NAME = "sel_vertex_shader";
	
	private ShaderState shaderState;
	private ShaderProgram shaderProgram;
	private GLUniformData prj;
	private GLUniformData view;
	/**
	 * A 3x3 normal matrix that the camera refreshes each frame together with projection and view.
	 */
	private GLUniformData norm;
	private GLUniformData selectionColor;
	/**
	 * Four floats written from the reused plane object; they matter only while planeFactor is 1.
	 */
	private GLUniformData planeUniform;
	/**
	 * 1 when an active clipping plane was found this frame, 0 when the manager reports none.
	 */
	private GLUniformData planeFactor;

	/**
	 * Copied from the engine state's flatmix on every render.
	 */
	private GLUniformData globalFlatmix;

	private IContextObject camera;
	protected IContextObject clippingPlaneManager;

	// Initialized?
	private boolean shaderInitizalized = false;

	// Plane
	private CPlane plane = new CPlane(new CVector3f(0.0f, 0.0f, 1.0f), 10.0f);

	
	/**
	 * Must be called before the first renderShaded, because the camera is dereferenced during
	 * initialization. A null plane manager turns off plane clipping.
	 */
	public void setContextObjects(IContextObject _camera, IContextObject _clippingPlaneManager) {
		camera = _camera;
		clippingPlaneManager = _clippingPlaneManager;
	}
	
	/**
	 * Always returns true; a link failure is only printed to System.err.
	 */
	private boolean initShaderProgram(GL2ES2 gl, IContextObject camera, ShaderState cullingManagerShaderState) {
		
		// set shader program
		shaderState = new ShaderState();
		String vShaderName, fShaderName;
		if(CSystemChecker.isMobileArch()) {
			vShaderName = VERTEX_SHADER_MEDIUM_NAME;
			fShaderName = FRAG_SHADER_MEDIUM_NAME;
		} else {
			vShaderName = VERTEX_SHADER_NAME;
			fShaderName = FRAG_SHADER_NAME;			
		}
		// The final true requests a mutable source buffer, which addGLSLVersion needs so it can
		// prepend the version line.
		ShaderCode vs = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DModelSelectionRendererES.class, "shader", "shader/bin", vShaderName, true);
		ShaderCode fs = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DModelSelectionRendererES.class, "shader", "shader/bin", fShaderName, true);

		vs.addGLSLVersion(gl);
		fs.addGLSLVersion(gl);

		shaderProgram = new ShaderProgram();
		shaderProgram.add(vs);
		shaderProgram.add(fs);
		shaderProgram.init(gl);
		shaderState.attachShaderProgram(gl, shaderProgram, false);
		if(!shaderProgram.link(gl, System.err)) {
			System.err.println("C3D Rendering sel shader: cannot link program");
		}
		
		CMat4 m = new CMat4();
		FloatBuffer fb = m.createFloatBuffer();
		prj = new GLUniformData("u_matrixProj", 4, 4, fb);
		prj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
		view = new GLUniformData("u_matrixView", 4, 4, fb);
		view = ((I3DCamera) camera.getObject()).getUniformViewMatrix(view);

		FloatBuffer nb = new CMat4().createFloatBuffer3x3();
		norm = new GLUniformData("u_normalMatrix", 3, 3, nb);
		norm = ((I3DCamera) camera.getObject()).getUniformNormalMatrix(norm);

		// The flat mix starts at 0 and is replaced by the engine state's value before each draw.
		globalFlatmix = new GLUniformData("u_flatmix", 0.0f);

		CVector3f col = new CVector3f(1.0f, 0.0f, 0.0f);
		selectionColor = new GLUniformData("u_staticColor", 3, col.createFloatBuffer());

		// Plane
		planeUniform = new GLUniformData("u_plane0", 4, plane.createFloatBuffer());
		// A factor of 0 keeps clipping off until an active plane is found.
		planeFactor = new GLUniformData("u_planeFactor", 0.0f);

		shaderState.useProgram(gl, true);
		shaderState.uniform(gl, prj);
		shaderState.uniform(gl, view);

		shaderState.uniform(gl, norm);

		shaderState.uniform(gl, selectionColor);
		shaderState.uniform(gl, planeUniform);
		shaderState.uniform(gl, planeFactor);

		shaderState.uniform(gl, globalFlatmix);
		
		return true;
	}

	

	/**
	 * Ignores the drawing shell and renders only the spatial shell.
	 */
	@Override
	public boolean renderShaded(C3DSpatialShell shell, C3DSpatialDrawingShell drawingShell, GLAutoDrawable glDrawable, 
                                    C3DEngineState cullingManager, CFrustum clippingFrustum, CColor3f selectionColor) {
		return renderShaded(shell, glDrawable, cullingManager, clippingFrustum, selectionColor);
	}

	public boolean renderShaded(C3DSpatialShell shell, GLAutoDrawable glDrawable, C3DEngineState cullingManager, CFrustum clippingFrustum, CColor3f selectionColor) {

		// A shell that is neither drawable nor grouping returns true before any initialization or
		// GL state change.
		if(!shell.isDrawable() && !shell.isGroupingShell())
			return true;
	
		GL2ES2 gl = glDrawable.getGL().getGL2ES2();

		boolean clipping = false;

		ShaderState cullingManagerShaderState = cullingManager.shaderState;

		if(!shaderInitizalized) {
			initShaderProgram(gl, camera, cullingManagerShaderState);
			shaderInitizalized = true;
		}
		// Update Matrices
		prj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
		this.view = ((I3DCamera) camera.getObject()).getUniformViewMatrix(this.view);
		this.norm = ((I3DCamera) camera.getObject()).getUniformNormalMatrix(this.norm);
		
		// Set the selection color
		if(selectionColor != null) {
			// Writes into the uniform's own buffer, with rewinds so the puts start at 0 and the
			// upload reads all three values. A null color keeps the previous one, initially red.
			FloatBuffer fb = (FloatBuffer) this.selectionColor.getBuffer();
			fb.rewind();
			fb.put(selectionColor.getRed());
			fb.put(selectionColor.getGreen());
			fb.put(selectionColor.getBlue());
			fb.rewind();
		}

		// Begin
		shaderState.attachShaderProgram(gl,	shaderProgram, true);
		gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);

		shaderState.useProgram(gl, true);

		shaderState.uniform(gl, prj);
		shaderState.uniform(gl, view);
		shaderState.uniform(gl, norm);
		shaderState.uniform(gl, this.selectionColor);

		// Set clipping
		if(clippingPlaneManager != null) {
			// The plane is rebuilt from the active plane's center and normal, written into
			// planeUniform's buffer, and GL_CLIP_DISTANCE0 is enabled. The clipping flag records
			// this so the distance can be disabled after drawing.
			CClippingPlane currPlane = ((I3DClippingPlanesManager) clippingPlaneManager.getObject()).getActive();
			if(currPlane != null) {
				plane.set(currPlane.getCenter(), currPlane.normal);

				FloatBuffer planeData = (FloatBuffer) planeUniform.getBuffer();
				plane.updateFloatBuffer(planeData);

				planeFactor.setData(1f);

				gl.glEnable(GL2GL3.GL_CLIP_DISTANCE0);
				clipping = true;
			} else {
				planeFactor.setData(0f);
				clipping = false;
			}
		} else {
			clipping = false;
		}

		// Uploaded after the branch, so the plane buffer and factor chosen above reach the shader.
		shaderState.uniform(gl, planeUniform);
		shaderState.uniform(gl, planeFactor);

		globalFlatmix.setData(cullingManager.flatmix);
		shaderState.uniform(gl, globalFlatmix);

		gl.glDepthFunc(gl.GL_LEQUAL); // Also pass fragments at equal depth

		// Render
		boolean bResult = renderShell(shell, glDrawable, clippingFrustum);
			
		gl.glDepthFunc(gl.GL_LESS);

		// Disables only what this call enabled.
		if(clipping) {
			gl.glDisable(GL2GL3.GL_CLIP_DISTANCE0);
		}

		shaderState.useProgram(gl, false);
		
		return bResult;
	}


	/**
	 * Drawable shells always yield true; only a grouping shell can return false, and only by
	 * passing up a child's false.
	 */
	private boolean renderShell(C3DSpatialShell shell, GLAutoDrawable drawable, CFrustum clippingFrustum) {
		boolean result = true;

		GL2ES2 gl = drawable.getGL().getGL2ES2();

		if(shell.isDrawable()) {
			if(shell.isEdited())
				return result;


			// The whole shell is culled against the frustum first; each component is then tested
			// against its own bounding box.
			if(!clippingFrustum.boundsInFrustum(shell.getBox())) {
				return result;
			}



			// Else render
			C3DElementBuffers elementBuffers = shell.getElementBuffers();

			if(elementBuffers != null && shell.hasSelectionSet()) {

				// Normals are enabled together with vertices because the shader receives a normal
				// matrix. Both stay enabled for the whole selection loop.
				elementBuffers.getVerticesVBO().enableBuffer(gl, true);
				elementBuffers.getNormalsVBO().enableBuffer(gl, true);

				GLArrayDataServer faces = elementBuffers.getFaces();
				faces.bindBuffer(gl, true);

				ArrayList<C3DHyperComponent> selection = shell.getSelectionSet();
				for(int s = 0; s < selection.size(); s++) {
					C3DHyperComponent comp = selection.get(s);

					if(comp == null)
						continue;

					if(!comp.isVisible() || comp.isTransparent() || !clippingFrustum.boundsInFrustum(comp.getBoundingBox())) {
						continue;
					}
						
					// Position is an index offset into the shared faces buffer; position 30 gives
					// byte offset 60 with short indices or 120 with int indices.
					int position = comp.getPosition();

					// A ShortBuffer means GL_UNSIGNED_SHORT indices; any other buffer is drawn as
					// GL_UNSIGNED_INT.
					if(faces.getBuffer() instanceof ShortBuffer) {
						// Three indices per cached triangle, so a count of 4 draws 12 indices.
						gl.glDrawElements(gl.GL_TRIANGLES, comp.getCacheCount() * 3, gl.GL_UNSIGNED_SHORT, position * faces.getComponentSizeInBytes());

					} else {
						gl.glDrawElements(gl.GL_TRIANGLES, comp.getCacheCount() * 3, gl.GL_UNSIGNED_INT, position * faces.getComponentSizeInBytes());
					}
				}

				// Unbinds in the reverse order of setup.
				faces.bindBuffer(gl, false);

				elementBuffers.getNormalsVBO().enableBuffer(gl, false);
				elementBuffers.getVerticesVBO().enableBuffer(gl, false);
			}

				
		} else if(shell.isGroupingShell()) {
			// Children render in order, and the loop stops at the first child that returns false.
			// An empty group yields true.
			boolean childResult = true;
			for(C3DSpatialShell child: shell.getChildren()) {
				if(childResult == true) {
					childResult = renderShell(child, drawable, clippingFrustum);
				} else {
					childResult = false;
				}
				if(childResult == false)
					break;
			}
				
			result = childResult;
		} 
		return result;
	}
	
	
	@Override
	public void dispose(GLAutoDrawable drawable) {
		if(drawable != null) {
			GL2ES2 gl = drawable.getGL().getGL2ES2();
            if(shaderInitizalized) {
                shaderProgram.destroy(gl);
            }
		}
		shaderInitizalized = false;
	}
}

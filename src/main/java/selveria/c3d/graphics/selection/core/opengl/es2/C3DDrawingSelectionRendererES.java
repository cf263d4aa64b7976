/*
 * Draws the selected 2D shapes of a drawing-shell tree as thick lines in one flat color. The first
 * renderShaded call builds the shader program and its projection, view and color uniforms from the
 * camera given to setContextObjects, so that setter must run first. Each later call refreshes the
 * matrices, writes the optional color into the uniform, binds the program and walks the tree with
 * renderShell. renderShell recurses through grouping shells and issues one indexed GL_LINES draw
 * per visible, opaque selected shape. dispose destroys the program and clears the flag, so the
 * next render rebuilds it.
 */
package selveria.c3d.graphics.selection.core.opengl.es2;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.opengl.C3DShape2DBuffers;
import selveria.c3d.graphics.core.drawing.shell.C3DSpatialDrawingShell;
import selveria.c3d.graphics.core.hyper.shell.C3DSpatialShell;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextObject;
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
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * OpenGL Shaded renderer
 */
public class C3DDrawingSelectionRendererES extends C3DSelectionRendererES {

    /**
     * Shader resource base names; the medium pair is chosen when CSystemChecker reports a mobile
     * architecture, the other pair otherwise.
     */
    private static final String DRAWING_FRAG_SHADER_MEDIUM_NAME = "sel_drawing_frag_medium_shader";
    private static final String DRAWING_FRAG_SHADER_NAME = "sel_drawing_frag_shader";
    private static final String DRAWING_VERTEX_SHADER_MEDIUM_NAME = "sel_drawing_vertex_medium_shader";
    private static final String DRAWING_VERTEX_SHADER_NAME = "sel_drawing_vertex_shader";

    /**
     * Created once in initShaderProgram, rebound on every render and also stored on the GL context
     * under a fixed key.
     */
    private ShaderState shaderState;
    private ShaderProgram shaderProgram;
    /**
     * prj and view are first built over the same FloatBuffer, then replaced by whatever uniform
     * data the camera returns.
     */
    private GLUniformData prj;
    private GLUniformData view;
    /**
     * Holds three floats, red (1, 0, 0) at creation, overwritten in place whenever a non-null
     * color is passed to renderShaded.
     */
    private GLUniformData selectionColor;

    private IContextObject camera;
    protected IContextObject clippingPlaneManager;

    // Initialized?
    private boolean shaderInitizalized = false;


    /**
     * Must be called before the first renderShaded, because initialization and every frame call
     * camera.getObject() and cast it to I3DCamera.
     */
    public void setContextObjects(IContextObject _camera) {
        camera = _camera;
    }

    /**
     * Always returns true; a link failure is only printed to System.err, and the caller sets the
     * initialized flag regardless.
     */
    private boolean initShaderProgram(GL2ES2 gl, IContextObject camera) {

        // set shader program
        shaderState = new ShaderState();
        String vShaderName, fShaderName;
        if (CSystemChecker.isMobileArch()) {
            vShaderName = DRAWING_VERTEX_SHADER_MEDIUM_NAME;
            fShaderName = DRAWING_FRAG_SHADER_MEDIUM_NAME;
        } else {
            vShaderName = DRAWING_VERTEX_SHADER_NAME;
            fShaderName = DRAWING_FRAG_SHADER_NAME;
        }
        // The final true requests a mutable source buffer, which addGLSLVersion needs so it can
        // prepend the version line for the current GL profile.
        ShaderCode vs = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DDrawingSelectionRendererES.class, "shader", "shader/bin", vShaderName, true);
        ShaderCode fs = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DDrawingSelectionRendererES.class, "shader", "shader/bin", fShaderName, true);

        vs.addGLSLVersion(gl);
        fs.addGLSLVersion(gl);

        shaderProgram = new ShaderProgram();
        shaderProgram.add(vs);
        shaderProgram.add(fs);
        shaderProgram.init(gl);
        // Attached without enabling; linking follows, and the program is first made current a few
        // lines below.
        shaderState.attachShaderProgram(gl, shaderProgram, false);
        if (!shaderProgram.link(gl, System.err)) {
            System.err.println("C3D Rendering sel shader: cannot link program");
        }

        CMat4 m = new CMat4();
        FloatBuffer fb = m.createFloatBuffer();
        prj = new GLUniformData("u_matrixProj", 4, 4, fb);
        view = new GLUniformData("u_matrixView", 4, 4, fb);

        prj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
        view = ((I3DCamera) camera.getObject()).getUniformViewMatrix(view);

        CVector3f col = new CVector3f(1.0f, 0.0f, 0.0f);
        selectionColor = new GLUniformData("u_staticColor", 3, col.createFloatBuffer());

        // Uploads the initial values once; renderShaded uploads them again on every frame.
        shaderState.useProgram(gl, true);
        shaderState.uniform(gl, prj);
        shaderState.uniform(gl, view);
        shaderState.uniform(gl, selectionColor);

        return true;
    }


    /**
     * Ignores the spatial shell and renders only the drawing shell.
     */
    @Override
    public boolean renderShaded(C3DSpatialShell shell, C3DSpatialDrawingShell drawingShell, GLAutoDrawable glDrawable, C3DEngineState cullingManager, CFrustum clippingFrustum, CColor3f selectionColor) {
        return renderShaded(drawingShell, glDrawable, cullingManager, clippingFrustum, selectionColor);
    }

    public boolean renderShaded(C3DSpatialDrawingShell shell, GLAutoDrawable glDrawable, C3DEngineState cullingManager, CFrustum clippingFrustum, CColor3f selectionColor) {

        // A shell that is neither drawable nor grouping returns true before any initialization or
        // GL state change.
        if (!shell.isDrawable() && !shell.isGroupingShell())
            return true;

        GL2ES2 gl = glDrawable.getGL().getGL2ES2();

        // Lazy setup runs here because a current GL context is needed to compile and link the
        // shaders.
        if (!shaderInitizalized) {
            initShaderProgram(gl, camera);
            shaderInitizalized = true;
        }


        // Update Matrices
        prj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(prj);
        this.view = ((I3DCamera) camera.getObject()).getUniformViewMatrix(this.view);


        // Set the selection color
        if (selectionColor != null) {
            // Writes into the uniform's own buffer; rewinding before writing makes the puts start
            // at index 0, and rewinding after lets the upload read all three values. With a null
            // color the last written color, initially red, stays in use.
            FloatBuffer fb = (FloatBuffer) this.selectionColor.getBuffer();
            fb.rewind();
            fb.put(selectionColor.getRed());
            fb.put(selectionColor.getGreen());
            fb.put(selectionColor.getBlue());
            fb.rewind();
        }

        // Begin
        shaderState.attachShaderProgram(gl, shaderProgram, true);
        gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);
        shaderState.useProgram(gl, true);

        shaderState.uniform(gl, prj);
        shaderState.uniform(gl, view);
        shaderState.uniform(gl, this.selectionColor);

        gl.glDepthFunc(gl.GL_LEQUAL); // Also pass fragments at equal depth

        // Render
        boolean bResult = renderShell(shell, glDrawable, clippingFrustum);

        // Sets GL_LESS after drawing, whatever depth function was active before this call.
        gl.glDepthFunc(gl.GL_LESS);

        shaderState.useProgram(gl, false);

        return bResult;
    }

    /**
     * Drawable shells always yield true; only a grouping shell can return false, and only by
     * passing up a child's false.
     */
    private boolean renderShell(C3DSpatialDrawingShell shell, GLAutoDrawable drawable, CFrustum clippingFrustum) {
        boolean result = true;

        GL2ES2 gl = drawable.getGL().getGL2ES2();

        if (shell.isDrawable()) {
            if (shell.isEdited())
                return result;

            // The whole shell is culled against the frustum first; each shape is then tested
            // against its own bounding box.
            if (!clippingFrustum.boundsInFrustum(shell.getBox())) {
                return result;
            }

            // The width of 2 applies only to this shell's lines and is set back to 1 at the end of
            // the branch.
            gl.glLineWidth(2);
            C3DShape2DBuffers shapeBuffers = shell.getShapeBuffers();
            if (shapeBuffers != null && shell.hasSelectionSet()) {
                GLArrayDataServer lines = shapeBuffers.getLines();
                Buffer linesBuffer = lines.getBuffer();

                // The vertex VBO and the lines index buffer stay bound for the whole loop, and
                // each shape draws only its own slice of the shared index buffer.
                shapeBuffers.getVerticesVBO().enableBuffer(gl, true);
                ArrayList<CHyperShape2D> selection = shell.getSelectionSet();

                shapeBuffers.getLines().bindBuffer(gl, true);
                for (int s = 0; s < selection.size(); s++) {
                    CHyperShape2D comp = selection.get(s);

                    if (comp == null)
                        continue;

                    if (!comp.isVisible() || comp.isTransparent() || !clippingFrustum.boundsInFrustum(comp.getBoundingBox())) {
                        continue;
                    }

                    // Position counts indices, not bytes; for example, position 100 gives a byte
                    // offset of 200 with 2-byte short indices or 400 with 4-byte int indices.
                    int position = (int) comp.getPosition();

                    // The index type comes from the buffer's class: a ShortBuffer means
                    // GL_UNSIGNED_SHORT, and any other buffer is drawn as GL_UNSIGNED_INT.
                    if (linesBuffer instanceof ShortBuffer) {
                        // Each line uses two indices, so a shape with 5 lines draws 10.
                        int vertcount = comp.getLineCount() * 2;
                        gl.glDrawElements(GL2ES2.GL_LINES, vertcount, GL2ES2.GL_UNSIGNED_SHORT, position * lines.getComponentSizeInBytes());

                    } else {
                        int vertcount = comp.getLineCount() * 2;
                        gl.glDrawElements(GL2ES2.GL_LINES, vertcount, GL2ES2.GL_UNSIGNED_INT, position * lines.getComponentSizeInBytes());
                    }
                }

                // Unbinds in the reverse order of setup so later renderers see no leftover
                // bindings.
                lines.bindBuffer(gl, false);
                shapeBuffers.getVerticesVBO().enableBuffer(gl, false);
            }
            gl.glLineWidth(1);
        } else if (shell.isGroupingShell()) {
            // Children render in order, and the loop stops at the first child that returns false.
            // An empty group yields true.
            boolean childResult = true;
            for (C3DSpatialDrawingShell child : shell.getChildren()) {
                if (childResult == true) {
                    childResult = renderShell(child, drawable, clippingFrustum);
                } else {
                    childResult = false;
                }
                if (childResult == false)
                    break;
            }
            result = childResult;
        }
        return result;
    }


    @Override
    public void dispose(GLAutoDrawable drawable) {
        if (drawable != null) {
            GL2ES2 gl = drawable.getGL().getGL2ES2();
            if (shaderInitizalized) {
                shaderProgram.destroy(gl);
            }
        }
        shaderInitizalized = false;
    }
}

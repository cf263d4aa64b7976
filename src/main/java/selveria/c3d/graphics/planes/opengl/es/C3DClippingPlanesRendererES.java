/*
 * Draws a clipping plane as a flat-coloured square, rotated so its face points along the plane's
 * normal, moved to the plane's center and scaled to keep a steady on-screen size, using JOGL's
 * ShaderState. The camera and scene-bound context objects are looked up once, when the object is
 * built. The shaders, uniforms and the two-triangle mesh are created lazily, on the GL thread,
 * during the first `renderPlane` call. `dispose` frees them and resets the flags so that the next
 * render builds them again.
 */
package selveria.c3d.graphics.planes.opengl.es;

import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;
import selveria.c3d.graphics.planes.common.CClippingPlane;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class C3DClippingPlanesRendererES
{
    /**
     * Base names that `ShaderCode.create` looks up under the "shader" and "shader/bin" directories
     * next to this class.
     */
    private final static String FRAG_SHADER_NAME = "planes_frag_shader";
    private final static String VERTEX_SHADER_NAME = "planes_vertex_shader";
    private C3DElementBuffers gridBuffer = null;
    /**
     * Red; written into the colour uniform again on every frame, so changing it affects the next
     * draw.
     */
    private CVector3f color = new CVector3f(1f, 0f, 0f);
    private boolean shaderInit = false;
    boolean modified = false;
    /**
     * Reused scratch matrix so each frame does not allocate a new one for the rotation.
     */
    private CMat4 tmpMat = new CMat4();
    private CMat4 transform = new CMat4();
    private GLUniformData dimUniformViewMatrix;
    private GLUniformData dimUniformPrjMatrix;
    private GLUniformData dimUniformTransformMatrix;
    private CVector3f high = new CVector3f();
    /**
     * Holds one corner of the square in world space, used to measure the square's projected size.
     */
    private CVector3f low = new CVector3f();
    CQuaternion quat = new CQuaternion();
    ShaderState shaderState = new ShaderState();
    private GLUniformData staticColor;
    private IContextObject camera;
    private IContextObject sceneBoundManager;

    public C3DClippingPlanesRendererES(IContextManager cm)
    {
        // Both lookups may be null; `renderPlane` uses the camera without checking.
        camera = cm.getContextObject("3D_CAMERA");
        sceneBoundManager = cm.getContextObject("3D_SCENE_BOUND_MANAGER");
    }

    private boolean initShaders(GLAutoDrawable drawable) {

        // Shaders
        GL2ES2 gl = drawable.getGL().getGL2ES2();
        // The final `true` keeps the source editable, which `addGLSLVersion` below needs so it can
        // prepend the version line.
        ShaderCode vp0 = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DClippingPlanesRendererES.class, "shader",
                "shader/bin", VERTEX_SHADER_NAME, true);
        ShaderCode fp0 = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DClippingPlanesRendererES.class, "shader",
                "shader/bin", FRAG_SHADER_NAME, true);
        vp0.addGLSLVersion(gl);
        fp0.addGLSLVersion(gl);
        ShaderProgram sp0 = new ShaderProgram();
        sp0.add(vp0);
        sp0.add(fp0);
        sp0.init(gl);

        // Shader State
        shaderState.attachShaderProgram(gl, sp0, false);
        // The attribute location is bound before linking, because bindings only take effect at
        // link time.
        shaderState.bindAttribLocation(gl, 0, "_vertices");
        // On link failure it returns before creating uniforms; `renderPlane` then sees `linked()`
        // false and returns false.
        if (!sp0.link(gl, System.err)) return false;

        // Matrices
        FloatBuffer matrixData = new CMat4().createFloatBuffer();
        //   View
        dimUniformViewMatrix = new GLUniformData("u_matrixView", 4, 4, matrixData);
        //   Projection
        dimUniformPrjMatrix = new GLUniformData("u_matrixProj", 4, 4, matrixData);
        //   Local
        dimUniformTransformMatrix = new GLUniformData("u_TransMatrix", 4, 4, matrixData);

        // Static Color Uniform
        staticColor = new GLUniformData("u_staticColor", 3, color.createFloatBuffer());

        // Add Uniforms
        shaderState.useProgram(gl, true);
        // Uniforms are sent while the program is bound, and the program is unbound again
        // afterwards.
        shaderState.uniform(gl, dimUniformViewMatrix);
        shaderState.uniform(gl, dimUniformPrjMatrix);
        shaderState.uniform(gl, dimUniformTransformMatrix);
        shaderState.uniform(gl, staticColor);
        shaderState.useProgram(gl, false);

        return true;
    }

    private void initRenderGrid2D(GL2ES2 gl) {
        // 2D Grid
        float[] min = {-0.5f, -0.5f,0f};
        float[] max = {0.5f, 0.5f,0f};
        // When rebuilding, the previous mesh's GPU buffers are destroyed first so they are not
        // leaked.
        if(gridBuffer!=null) {

            gridBuffer.getVerticesVBO().destroy(gl);
            gridBuffer.getColorsVBO().destroy(gl);
            gridBuffer.getNormalsVBO().destroy(gl);
            gridBuffer.getFaces().destroy(gl);
        }
        // Three floats per vertex, giving a 12-byte stride, with static-draw usage.
        GLArrayDataServer vertices = GLArrayDataServer.createGLSL("_vertices", 3, GL2ES2.GL_FLOAT,
                false, 3 * 4, GL2ES2.GL_STATIC_DRAW);
        // Ownership lets `shaderState.destroy` in `dispose` release these arrays together with the
        // program.
        shaderState.ownAttribute(vertices, true);
        GLArrayDataServer normal = GLArrayDataServer.createGLSL("_normals", 3, GL2ES2.GL_FLOAT,
                false, 3 * 4, GL2ES2.GL_STATIC_DRAW);
        shaderState.ownAttribute(normal, true);
        // Four corners of a unit square from -0.5 to 0.5 in X and Y at z = 0, each with normal +Z,
        // listed counter-clockwise.
        FloatBuffer verticesBuff = (FloatBuffer) vertices.getBuffer();
        vertices.setVBOEnabled(true);
        FloatBuffer normalBuff = (FloatBuffer) normal.getBuffer();
        normal.setVBOEnabled(true);

        //Vertex 0
        verticesBuff.put(/* position: */ min[0]);
        verticesBuff.put(/* position: */ min[1]);
        verticesBuff.put(/* position: */ 0f);
        
        normalBuff.put(/* normal: */ 0f);
        normalBuff.put(/* normal: */ 0f);
        normalBuff.put(/* normal: */ 1f);
        
        //Vertex 1
        verticesBuff.put(/* position: */ max[0]);
        verticesBuff.put(/* position: */ min[1]);
        verticesBuff.put(/* position: */ 0f);
        
        normalBuff.put(/* normal: */ 0f);
        normalBuff.put(/* normal: */ 0f);
        normalBuff.put(/* normal: */ 1f);
        
        //Vertex 2
        verticesBuff.put(/* position: */ max[0]);
        verticesBuff.put(/* position: */ max[1]);
        verticesBuff.put(/* position: */ 0f);
        
        normalBuff.put(/* normal: */ 0f);
        normalBuff.put(/* normal: */ 0f);
        normalBuff.put(/* normal: */ 1f);
        
        //Vertex 3
        verticesBuff.put(/* position: */ min[0]);
        verticesBuff.put(/* position: */ max[1]);
        verticesBuff.put(/* position: */ 0f);
        
        normalBuff.put(/* normal: */ 0f);
        normalBuff.put(/* normal: */ 0f);
        normalBuff.put(/* normal: */ 1f);

        
        // Short indices with three per triangle and room for six, so the draw below takes the
        // GL_UNSIGNED_SHORT branch.
        GLArrayDataServer faces = GLArrayDataServer.createData(3, GL2ES2.GL_SHORT, 6,
                GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_ELEMENT_ARRAY_BUFFER);

        //Indices of the two triangles forming the square.
        faces.puts((short) 0);
        faces.puts((short) 1);
        faces.puts((short) 2);
        faces.puts((short) 0);
        faces.puts((short) 2);
        faces.puts((short) 3);

        // Move to native
        vertices.seal(gl, true);
        normal.seal(gl, true);
        faces.seal(gl, true);
        faces.rewind();

        gridBuffer = new C3DElementBuffers(vertices, normal, faces);
        // Two faces means `glDrawElements` draws 2 × 3 = 6 indices.
        gridBuffer.setFaceCount(2);
    }

    public void updateLines() {
        modified = true;
    }

    public boolean renderPlane(GLAutoDrawable drawable, CClippingPlane plane)
    {
        // Nothing is drawn for a null plane, yet the call reports success.
        if (plane == null) return true;

        CVector3f center = plane.getCenter();

        // Rotation that turns the mesh's +Z normal onto the plane's normal.
        quat.set(new float[]{0f,0f,1f}, plane.normal.normalize().getCoord());

        float[] mat = quat.toMatrix();
        // Builds translate(center) × rotation, so the square is rotated around its own origin and
        // then moved to the center.
        transform.idt();
        transform.translate(center.x, center.y, center.z);
        transform.mul(tmpMat.set(mat));

        high.set(0.5f, 0.5f, 0f);
        low.set(-0.5f, -0.5f, 0f);

        high.mul(transform);
        low.mul(transform);

        // Scale the plane mesh relative to its projected size on screen
        CVector3f ss = ((I3DCamera)camera.getObject()).getScreenSizes();
        // Size is taken from the projected distance between the plane center and one transformed
        // corner. For example, on an 800×600 screen with the corner 50 units away, MM = 700 × 0.25
        // / 50 = 3.5. This keeps the half-diagonal at about a quarter of the mean screen size. If
        // the corner projects onto the center, the distance is 0 and the scale becomes infinite.
        CVector3d lw = ((I3DCamera)camera.getObject()).project(new CVector3d(low.x,low.y,low.z));
        CVector3d ct = ((I3DCamera)camera.getObject()).project(new CVector3d(center.x,center.y,center.z));
        double Mddm = ct.distance(lw);
        float MM = (float)((ss.x+ss.y)/2.f*0.25/Mddm);
        // Only X and Y are scaled, because the mesh lies flat at z = 0.
        transform.scale(MM,MM,1f);


        GL2ES2 gl = drawable.getGL().getGL2ES2();

        // The result of `initShaders` is ignored and the flag is set even after a failed link, so
        // a failed build is not retried until `dispose`.
        if (!shaderInit)
        {
            // Matrices To Matrix Buffers
            initShaders(drawable);
            initRenderGrid2D(gl);
            shaderInit = true;
        }
        // Every frame returns false while the program is unlinked.
        if (!shaderState.linked()) return false;

        // Inject Buffer Data
        GLUniformData dimUniformPrjMatrix = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(this.dimUniformPrjMatrix);
        GLUniformData dimUniformViewMatrix =
                ((I3DCamera) camera.getObject()).getUniformViewMatrix(this.dimUniformViewMatrix);
        // Map Buffers
        gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);
        // Writes this frame's transform into the transform uniform's buffer before it is sent.
        FloatBuffer buff = (FloatBuffer)this.dimUniformTransformMatrix.getBuffer();
        transform.updateFloatBuffer(buff);

        // Add Uniforms
        shaderState.useProgram(gl, true);
        shaderState.uniform(gl, dimUniformPrjMatrix);
        shaderState.uniform(gl, dimUniformViewMatrix);
        shaderState.uniform(gl, this.dimUniformTransformMatrix);

        // Color Uniform
        FloatBuffer colorBuf = (FloatBuffer)staticColor.getBuffer();
        // Rewound before and after writing, so the uniform upload reads all three components from
        // the start.
        colorBuf.rewind();
        colorBuf.put(color.x);
        colorBuf.put(color.y);
        colorBuf.put(color.z);
        colorBuf.rewind();
        shaderState.uniform(gl, staticColor);

        // Attributes are enabled and the index buffer is bound before drawing; afterwards they are
        // undone in reverse order.
        gridBuffer.getVerticesVBO().enableBuffer(gl,true);
        gridBuffer.getNormalsVBO().enableBuffer(gl,true);
        gridBuffer.getFaces().bindBuffer(gl,true);

        // The GL index type follows the buffer's Java type; the mesh built here uses shorts.
        if(gridBuffer.getFaces().getBuffer() instanceof ShortBuffer) {

            gl.glDrawElements(GL2ES2.GL_TRIANGLES, gridBuffer.getFaceCount() * 3, GL2ES2.GL_UNSIGNED_SHORT, 0L);
        } else {

            gl.glDrawElements(GL2ES2.GL_TRIANGLES, gridBuffer.getFaceCount() * 3, GL2ES2.GL_UNSIGNED_INT, 0L);
        }

        gridBuffer.getFaces().bindBuffer(gl,false);
        gridBuffer.getNormalsVBO().enableBuffer(gl,false);
        gridBuffer.getVerticesVBO().enableBuffer(gl,false);

        shaderState.useProgram(gl, false);

        return true;
    }

    public void dispose(GLAutoDrawable drawable)
    {
        // Without prior initialization it does nothing. A null drawable skips releasing GL
        // resources but still drops the references, so the next render rebuilds everything.
        if (shaderInit)
        {
            if (drawable != null)
            {
                GL2ES2 gl = drawable.getGL().getGL2ES2();
                // The index buffer is destroyed here directly, since it was never handed to the
                // shader state.
                gridBuffer.getFaces().destroy(gl);
                // Also releases the program and the owned vertex and normal attributes.
                shaderState.destroy(gl);
            }
            gridBuffer = null;
            shaderState = new ShaderState();
            shaderInit = false;
        }
    }
}

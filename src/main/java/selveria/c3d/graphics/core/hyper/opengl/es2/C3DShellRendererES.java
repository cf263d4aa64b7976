/*
 * Draws spatial shells with JOGL GLSL programs: a shaded program (full or medium variant, picked
 * by CSystemChecker.isMobileArch), a depth program built only on mobile, and an edge program built
 * only elsewhere, all attached through one shared ShaderState. initializeBuffers packs each
 * component's meshes into position, normal, colour, object-ID and index arrays and stores them on
 * the shell as opaque or transparent element buffers. Each render entry point attaches a program,
 * uploads camera, selection, alpha, flat-mix and clipping-plane uniforms, then walks the shell
 * tree recursively and draws with glDrawElements. renderShaded or renderShadedOverlap must run
 * before selection or depth passes, since they lazily build the programs and uniform objects those
 * passes reuse.
 */
package selveria.c3d.graphics.core.hyper.opengl.es2;

import selveria.c3d.graphics.core.camera.common.ddouble.primative.CMat4d;
import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.CHyperMeshCache;
import selveria.c3d.graphics.core.hyper.CHyperObject;
import selveria.c3d.graphics.core.hyper.CHyperSolidReuse;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.common.C3DNormal;
import selveria.c3d.graphics.core.hyper.opengl.C3DAbstractShellRenderer;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.opengl.common.C3DObjectEncoder;
import selveria.c3d.graphics.core.hyper.shell.C3DSpatialShell;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.planes.base.I3DClippingPlanesManager;
import selveria.c3d.graphics.planes.common.CClippingPlane;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GL4bc;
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
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * Renders spatial shells with GLSL (ES2) shader programs.
 */
public class C3DShellRendererES extends C3DAbstractShellRenderer {

    /**
     * Shader resource names loaded from the shader and shader/bin folders beside this class; the
     * MEDIUM pair replaces the default shaded pair on mobile architectures, and the depth pair
     * exists only in a medium form.
     */
    private static final String VERTEX_SHADER_NAME = "shell_vertex_shader";
    private static final String FRAG_SHADER_NAME = "shell_frag_shader";
    private static final String EDGE_VERTEX_SHADER_NAME = "edge_vertex_shader";
    private static final String EDGE_FRAG_SHADER_NAME = "edge_fragment_shader";
    private static final String DEPTH_VERTEX_SHADER_MEDIUM_NAME = "depth_vertex_medium_shader";
    private static final String DEPTH_FRAG_SHADER_MEDIUM_NAME = "depth_frag_medium_shader";
    private static final String VERTEX_SHADER_MEDIUM_NAME = "shell_vertex_medium_shader";
    private static final String FRAG_SHADER_MEDIUM_NAME = "shell_frag_medium_shader";
    /**
     * Shaded program, used by renderShaded, renderShadedOverlap and renderSelection; created
     * lazily by the first shaded call.
     */
    private ShaderProgram sp;
    /**
     * Depth program, built only when mobileArch is true, so renderDepth relies on that path having
     * run.
     */
    private ShaderProgram spDepth;
    /**
     * Edge program, built only when mobileArch is false, on the first renderEdge call.
     */
    private ShaderProgram spEdge;
    /**
     * One ShaderState shared by all three programs; each render call re-attaches the program it
     * needs before uploading uniforms. dispose sets it to null and every init method recreates it
     * when null.
     */
    private ShaderState shaderState = new ShaderState();
    /**
     * Guards the lazy initShaderProgram call in both shaded entry points; cleared by dispose so
     * the next shaded call rebuilds.
     */
    private boolean shaderInitizalized = false;
    /**
     * Shaded-program uniform objects created in initShaderProgram and refreshed before every
     * shaded or selection draw; they stay null until that method runs.
     */
    private GLUniformData selection;
    private GLUniformData globalAlfa;
    private GLUniformData globalFlatmix;
    /**
     * planeUniform and planeFactor are uploaded to both the shaded and the depth program, so
     * renderShaded and renderDepth reset their locations against the target program before
     * uploading.
     */
    private GLUniformData planeUniform;
    private GLUniformData planeFactor;
    /**
     * Global alpha copied into u_globala on each shaded, overlap or selection draw; set by
     * makeTransparent and reset to 1 by makeOpaque.
     */
    private float alfa = 1.0f;    //прозрачность
    boolean counted = false;
    /**
     * Edge-program uniforms, kept apart from the shaded ones because they are bound to spEdge.
     */
    private GLUniformData edgePrj;
    private GLUniformData edgeView;
    private GLUniformData edgeNorm;
    private GLUniformData edgePlaneUniform;
    private GLUniformData edgePlaneFactor;
    /**
     * Selects the medium shaders, direct-buffer allocation with out-of-memory recovery, 16-bit
     * indices and the depth program, and keeps renderShaded from running the edge pass.
     */
    private boolean mobileArch = false;
    /**
     * Reusable plane whose float form feeds both plane uniforms; starts with normal (0, 0, 1) and
     * the value 10, and is overwritten with the active clipping plane whenever one exists.
     */
    private CPlane plane = new CPlane(new CVector3f(0, 0, 1), 10);
    
    public C3DShellRendererES() {
        // The architecture is read once, so the shaders and buffer layout chosen later stay the
        // same for this renderer instance.
        mobileArch = CSystemChecker.isMobileArch();
    }


    /**
     * Builds and links the shaded program, registers the shared ShaderState on the context, binds
     * the three vertex attributes, creates the shaded uniforms and uploads their first values,
     * then chains to the depth program build. Always returns true; a link failure is only printed.
     */
    private boolean initShaderProgram(GL2ES2 gl, IContextObject camera) {
        if (shaderState == null) {
            shaderState = new ShaderState();
        }
        String vert = VERTEX_SHADER_NAME;
        String frag = FRAG_SHADER_NAME;
        // Mobile architectures swap in the medium vertex and fragment shaders; the rest of the
        // program setup is the same.
        if (mobileArch) {
            vert = VERTEX_SHADER_MEDIUM_NAME;
            frag = FRAG_SHADER_MEDIUM_NAME;
        }

        // Loads each shader from the shader source folder with shader/bin as the binary folder;
        // the final true keeps the source editable so addGLSLVersion can change it.
        ShaderCode rsVp = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DShellRendererES.class, "shader",
                "shader/bin", vert, true);
        ShaderCode rsFp = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DShellRendererES.class, "shader",
                "shader/bin", frag, true);
        // Prepends the GLSL version directive matching the current context to both sources before
        // compiling.
        rsVp.addGLSLVersion(gl);
        rsFp.addGLSLVersion(gl);

        sp = new ShaderProgram();
        sp.add(rsVp);
        sp.add(rsFp);
        sp.init(gl);

        GL2ES2 glc = gl;
        // Stores the ShaderState on the GL context under a fixed key, where
        // GLContext.getAttachedObject with the same key returns it; the render methods repeat this
        // each frame.
        glc.getContext().attachObject("selveria.c3d.ShaderState", shaderState);
        shaderState.attachShaderProgram(gl, sp, false);
        // Indices 0, 1 and 2 must be bound before linking, because GLSL applies bound attribute
        // locations only at link time; initializeBuffers names its arrays _vertices, _colors and
        // _normals to match. If binding throws, the method returns early, leaving the program
        // unlinked and the uniforms null.
        try {
            shaderState.bindAttribLocation(gl, 0, "_vertices");
            shaderState.bindAttribLocation(gl, 1, "_colors");
            shaderState.bindAttribLocation(gl, 2, "_normals");
        } catch (Exception e) {
            return true;
        }
        // A failed link is only reported on standard error; setup continues either way.
        if (!sp.link(gl, System.err)) {
            System.err.println("C3D Rendering shader: cannot link program");
        }


        // The camera context object is cast to I3DCamera, so it must hold one; the three calls
        // return the current projection, view and normal matrix uniforms.
        GLUniformData prjData = ((I3DCamera) camera.getObject()).updateUniformPrjMatrix();
        GLUniformData viewData = ((I3DCamera) camera.getObject()).updateUniformViewMatrix();
        GLUniformData norm = ((I3DCamera) camera.getObject()).updateUniformNormalMatrix();

        // u_cselection starts at 0 (shaded mode), u_globala at the current alfa, and u_flatmix and
        // u_planeFactor at 0, so clipping starts switched off.
        selection = new GLUniformData("u_cselection", 0);
        globalAlfa = new GLUniformData("u_globala", alfa);
        globalFlatmix = new GLUniformData("u_flatmix", 0.0f);
        planeUniform = new GLUniformData("u_plane0", 4, plane.createFloatBuffer());
        planeFactor = new GLUniformData("u_planeFactor", 0.0f);

        // Uniforms can only be set on the program in use, so it is activated before the uploads
        // and left active afterwards.
        shaderState.useProgram(gl, true);

        shaderState.uniform(gl, prjData);
        shaderState.uniform(gl, viewData);
        shaderState.uniform(gl, norm);
        shaderState.uniform(gl, selection);
        shaderState.uniform(gl, globalAlfa);
        shaderState.uniform(gl, planeUniform);
        shaderState.uniform(gl, planeFactor);
        shaderState.uniform(gl, globalFlatmix);

        // On non-mobile architectures this call returns false at once, so spDepth stays null
        // there.
        initDepthShaderProgram(gl, camera);
        return true;
    }

    private boolean edgeShaderInit = false;

    /**
     * Builds the edge program like the shaded one but without binding attribute locations, then
     * creates its five uniforms with initial buffers from freshly built matrix objects, which
     * renderEdge replaces from the camera on each call. Unlike the other builders it deactivates
     * the program before returning.
     */
    private boolean initEdgeShaderProgram(GL2ES2 gl, IContextObject camera) {
        if (shaderState == null) {
            shaderState = new ShaderState();
        }
        String vert = EDGE_VERTEX_SHADER_NAME;
        String frag = EDGE_FRAG_SHADER_NAME;

        ShaderCode rsVp = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DShellRendererES.class, "shader",
                "shader/bin", vert, true);
        ShaderCode rsFp = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DShellRendererES.class, "shader",
                "shader/bin", frag, true);
        rsVp.addGLSLVersion(gl);
        rsFp.addGLSLVersion(gl);

        spEdge = new ShaderProgram();
        spEdge.add(rsVp);
        spEdge.add(rsFp);
        spEdge.init(gl);

        // With no bound locations, the edge program uses whatever locations the linker assigns,
        // and ShaderState resolves owned attributes by name.
        shaderState.attachShaderProgram(gl, spEdge, false);

        if (!spEdge.link(gl, System.err)) {
            System.err.println("C3D Rendering shader: cannot link edge shader program");
        }

        // Projection and view are 4x4 and the normal matrix 3x3, matching the column and row
        // counts given to GLUniformData.
        edgePrj = new GLUniformData("u_matrixProj", 4, 4, new CMat4().createFloatBuffer());
        edgeView = new GLUniformData("u_matrixView", 4, 4, new CMat4().createFloatBuffer());
        edgeNorm = new GLUniformData("u_normalMatrix", 3, 3, new CMat4d().createFloatBuffer3x3());
        edgePlaneUniform = new GLUniformData("u_plane0", 4, plane.createFloatBuffer());
        edgePlaneFactor = new GLUniformData("u_planeFactor", 0.0f);

        shaderState.useProgram(gl, true);
        shaderState.uniform(gl, edgePrj);
        shaderState.uniform(gl, edgeView);
        shaderState.uniform(gl, edgeNorm);
        shaderState.uniform(gl, edgePlaneUniform);
        shaderState.uniform(gl, edgePlaneFactor);
        shaderState.useProgram(gl, false);
        return true;
    }


    /**
     * Builds the depth program from the medium depth shaders and uploads only the projection and
     * view matrices; it has no normal, selection or alpha uniforms. Returns false without doing
     * anything unless mobileArch is set.
     */
    private boolean initDepthShaderProgram(GL2ES2 gl, IContextObject camera) {
        if (!mobileArch) {
            return false;
        }

        if (shaderState == null) {
            shaderState = new ShaderState();
        }
        String vert = DEPTH_VERTEX_SHADER_MEDIUM_NAME;
        String frag = DEPTH_FRAG_SHADER_MEDIUM_NAME;

        ShaderCode rsVp = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DShellRendererES.class, "shader",
                "shader/bin", vert, true);
        ShaderCode rsFp = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DShellRendererES.class, "shader",
                "shader/bin", frag, true);
        rsVp.addGLSLVersion(gl);
        rsFp.addGLSLVersion(gl);

        spDepth = new ShaderProgram();
        spDepth.add(rsVp);
        spDepth.add(rsFp);
        spDepth.init(gl);

        GL2ES2 glc = gl;
        glc.getContext().attachObject("selveria.c3d.ShaderState", shaderState);
        shaderState.attachShaderProgram(gl, spDepth, false);

        if (!spDepth.link(gl, System.err)) {
            System.err.println("C3D Rendering shader: cannot link program");
        }

        GLUniformData prjData = ((I3DCamera) camera.getObject()).updateUniformPrjMatrix();
        GLUniformData viewData = ((I3DCamera) camera.getObject()).updateUniformViewMatrix();

        // Left in use on return, so initShaderProgram finishes with the depth program active on
        // mobile.
        shaderState.useProgram(gl, true);
        shaderState.uniform(gl, prjData);
        shaderState.uniform(gl, viewData);
        return true;
    }


    @Override
    public void dispose(GLAutoDrawable drawable) {
        if (shaderInitizalized) {
            GL2ES2 gl = drawable.getGL().getGL2ES2();
            shaderState.destroy(gl);
            sp.destroy(gl);
            // The edge and depth programs each exist on only one architecture, hence the null
            // checks.
            if (spEdge != null) {
                spEdge.destroy(gl);
            }
            if (spDepth != null) {
                spDepth.destroy(gl);
            }
            shaderState = null;
            shaderInitizalized = false;
            edgeShaderInit = false;
        }
    }


    @Override
    protected C3DElementBuffers updateColorBuffers(C3DSpatialShell shell, GLAutoDrawable drawable, ArrayList<C3DHyperComponent> measurements, int vertsCount, int facesCount, C3DEngineState renderState, boolean transparent) {
        C3DElementBuffers elementBuffers = super.updateColorBuffers(shell, drawable, measurements, vertsCount, facesCount,
                renderState, transparent);
        if (elementBuffers != null) {
            GLArrayDataServer verticesColorsVBO = elementBuffers.getColorsVBO();
            GL2ES2 gl = drawable.getGL().getGL2ES2();
            verticesColorsVBO.seal(gl, true);
            verticesColorsVBO.enableBuffer(gl, false);
            elementBuffers.setColorsVBO(verticesColorsVBO);
            // Returns currentVertexCount to zero for the next buffer build, as initializeBuffers
            // also does at its end.
            currentVertexCount = 0;
        }
        return elementBuffers;
    }

    @Override
    protected void initializeBuffers(C3DSpatialShell shell, GLAutoDrawable drawable, ArrayList<C3DHyperComponent> components,
                                     int vertsCount, int facesCount, C3DEngineState renderState, boolean transparent) {
        // Fewer than three faces builds nothing and leaves the shell's buffer slots as they were.
        if (facesCount < 3) {
            return;
        }
        GLArrayDataServer verticesVBO;
        GLArrayDataServer verticesColorsVBO;
        GLArrayDataServer objectsVBO = null;
        GLArrayDataServer verticesNormalsVBO = null;
        FloatBuffer verticesBuffer;
        FloatBuffer colorsBuffer;
        FloatBuffer objectsBuffer = null;
        FloatBuffer normalsBuffer;
        GLArrayDataServer facesVBO = null;
        GL2ES2 gl = drawable.getGL().getGL2ES2();

        // On mobile the client buffers are allocated directly so an OutOfMemoryError can be
        // caught; each byte size is count times floats per vertex times 4 bytes, e.g. 100 vertices
        // give 1200 bytes for positions and 1600 for colours.
        if (mobileArch) {

            FloatBuffer positions = null;
            verticesVBO = null;

            try {

                positions = ByteBuffer.allocateDirect(vertsCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                verticesVBO = GLArrayDataServer.createGLSL("_vertices", 3, GL.GL_FLOAT, false, 0, positions, GL.GL_STATIC_DRAW);

                positions = ByteBuffer.allocateDirect(vertsCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                verticesNormalsVBO = GLArrayDataServer.createGLSL("_normals", 3, GL.GL_FLOAT, false, 0, positions, GL.GL_STATIC_DRAW);


                positions = ByteBuffer.allocateDirect(4 * vertsCount * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                verticesColorsVBO = GLArrayDataServer.createGLSL("_colors", 4, GL.GL_FLOAT, false, 0, positions, GL.GL_STATIC_DRAW);
            } catch (OutOfMemoryError ex) {
                if (verticesVBO != null) {
                    verticesVBO.destroy(gl);
                }
                if (verticesNormalsVBO != null) {
                    verticesNormalsVBO.destroy(gl);
                }
                shell.clear();
                System.gc();
                return;
            }
        } else {
            // Elsewhere GLArrayDataServer allocates its own buffer sized by the given element
            // count.
            verticesVBO = GLArrayDataServer.createGLSL("_vertices", 3, gl.GL_FLOAT, false, vertsCount * 3, GL.GL_STATIC_DRAW);
            verticesNormalsVBO = GLArrayDataServer.createGLSL("_normals", 3, gl.GL_FLOAT, false, vertsCount * 3, GL.GL_STATIC_DRAW);
            verticesColorsVBO = GLArrayDataServer.createGLSL("_colors", 4, gl.GL_FLOAT, false, vertsCount * 4, GL.GL_STATIC_DRAW);
        }

        // Hands these arrays to the shared ShaderState, which resolves their attribute locations
        // by name in the active program.
        shaderState.ownAttribute(verticesVBO, true);
        shaderState.ownAttribute(verticesNormalsVBO, true);
        shaderState.ownAttribute(verticesColorsVBO, true);

        // Only opaque shells get an object-ID array; it is named _colors so it binds to the same
        // attribute as the colour array, and renderShellSelection enables it in place of the
        // colour one.
        if (!transparent) {
            if (mobileArch) {
                try {
                    FloatBuffer positions = null;


                    positions = ByteBuffer.allocateDirect(vertsCount * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    objectsVBO = GLArrayDataServer.createGLSL("_colors", 4, GL.GL_FLOAT, false, 0, positions, GL.GL_STATIC_DRAW);
                } catch (OutOfMemoryError ex) {
                    verticesVBO.destroy(gl);
                    verticesColorsVBO.destroy(gl);
                    verticesNormalsVBO.destroy(gl);

                    shell.clear();
                    System.gc();
                    return;
                }
            } else {
                objectsVBO = GLArrayDataServer.createGLSL("_colors", 4, gl.GL_FLOAT, false, vertsCount * 4, GL.GL_STATIC_DRAW);
            }
            shaderState.ownAttribute(objectsVBO, true);
        }
        // The fill targets are the arrays' own client buffers, which the init helpers write into
        // sequentially.
        verticesBuffer = (FloatBuffer) verticesVBO.getBuffer();
        verticesVBO.setVBOEnabled(true);

        colorsBuffer = (FloatBuffer) verticesColorsVBO.getBuffer();
        verticesColorsVBO.setVBOEnabled(true);

        if (objectsVBO != null) {
            objectsBuffer = (FloatBuffer) objectsVBO.getBuffer();
            objectsVBO.setVBOEnabled(true);
        }

        normalsBuffer = (FloatBuffer) verticesNormalsVBO.getBuffer();
        verticesNormalsVBO.setVBOEnabled(true);

        // Mobile uses 16-bit indices and other architectures 32-bit; the draw routines choose
        // GL_UNSIGNED_SHORT or GL_UNSIGNED_INT by testing whether the index buffer is a
        // ShortBuffer. Read as unsigned 16-bit values, short indices address at most 65536
        // vertices.
        if (mobileArch) {

            try {
                facesVBO = GLArrayDataServer.createData(3, gl.GL_SHORT, facesCount * 3, GL.GL_STATIC_DRAW, GL.GL_ELEMENT_ARRAY_BUFFER);
            } catch (OutOfMemoryError ex) {
                verticesVBO.destroy(gl);
                verticesColorsVBO.destroy(gl);
                verticesNormalsVBO.destroy(gl);
                if (objectsVBO != null) {
                    objectsVBO.destroy(gl);
                }

                shell.clear();
                System.gc();
                return;
            }
        } else {
            facesVBO = GLArrayDataServer.createData(3, gl.GL_INT, facesCount * 3, GL.GL_STATIC_DRAW, GL.GL_ELEMENT_ARRAY_BUFFER);
        }

        // Each component supplies its display colour and an RGBA value encoded from its ID, and
        // setPosition records the index position where its triangles begin, e.g. 0 for the first
        // component and 90 after one with 30 triangles.
        for (C3DHyperComponent component : components) {
            float[] rgba = C3DObjectEncoder.encodeRGBA(component.getComponentID());
            CColor3f color = component.getColor();
            CHyperObject[] surfaces = component.getElements();
            component.setPosition(facesVBO.getBuffer().position());

            if (surfaces != null) {
                // Each element is dispatched by its concrete type; elements matching none of the
                // three types add nothing to the buffers.
                for (CHyperObject element : surfaces) {
                    if (element instanceof CHyperMeshCache) {
                        initMeshCache((CHyperMeshCache) element, color, rgba, verticesBuffer, colorsBuffer,
                                objectsBuffer, normalsBuffer, facesVBO.getBuffer(), renderState, transparent);
                    } else if (element instanceof CHyperMesh) {
                        initMeshes((CHyperMesh) element, color, rgba, verticesBuffer, colorsBuffer, objectsBuffer, normalsBuffer,
                                facesVBO.getBuffer(), renderState, transparent);
                    } else if (element instanceof CHyperSolidReuse) {
                        initReuse((CHyperSolidReuse) element, color, rgba, verticesBuffer, colorsBuffer, objectsBuffer, normalsBuffer, facesVBO.getBuffer(), renderState, transparent);
                    }

                }
            }
        }

        // Sealing uploads the filled data; the index buffer is then rewound so later reads start
        // from its first index.
        verticesVBO.seal(gl, true);
        verticesColorsVBO.seal(gl, true);
        verticesNormalsVBO.seal(gl, true);

        facesVBO.seal(gl, true);
        facesVBO.rewind();

        // Arrays are left disabled after upload; each render pass enables only the arrays it needs
        // around its draw.
        verticesVBO.enableBuffer(gl, false);
        verticesColorsVBO.enableBuffer(gl, false);
        verticesNormalsVBO.enableBuffer(gl, false);

        if (objectsVBO != null) {
            objectsVBO.seal(gl, true);
            objectsVBO.enableBuffer(gl, false);
        }

        // The face count is stored with the buffers because the draw calls issue faceCount times 3
        // indices.
        C3DElementBuffers elementBuffers = new C3DElementBuffers(verticesVBO, verticesNormalsVBO, facesVBO);
        elementBuffers.setColorsVBO(verticesColorsVBO);
        elementBuffers.setObjectVBO(objectsVBO);
        elementBuffers.setFaceCount(facesCount);

        // Transparent and opaque geometry go to separate slots; renderShell and
        // renderShellSelection read the opaque slot and renderShellOverlaps the transparent one.
        if (transparent) {
            shell.setTransparentElementBuffers(elementBuffers);
        } else {
            shell.setElementBuffers(elementBuffers);
        }
        currentVertexCount = 0;
    }

    @Override
    public void destroyShell(GLAutoDrawable drawable, C3DSpatialShell shell) {
        GL2ES2 gl = drawable.getGL().getGL2ES2();

        C3DElementBuffers elementBuffers = shell.getElementBuffers();
        if (elementBuffers != null) {
            elementBuffers.getVerticesVBO().destroy(gl);
            elementBuffers.getNormalsVBO().destroy(gl);
            elementBuffers.getColorsVBO().destroy(gl);
            elementBuffers.getObjectVBO().destroy(gl);
            elementBuffers.getFaces().destroy(gl);
            elementBuffers.setFaces(null);
            shell.setElementBuffers(null);
        }

        elementBuffers = shell.getTransparentElementBuffers();
        if (elementBuffers != null) {
            elementBuffers.getVerticesVBO().destroy(gl);
            elementBuffers.getNormalsVBO().destroy(gl);
            elementBuffers.getColorsVBO().destroy(gl);
            elementBuffers.getFaces().destroy(gl);
            elementBuffers.setFaces(null);
            shell.setTransparentElementBuffers(null);
        }
    }

    @Override
    public void renderSelection(C3DSpatialShell shell, GLAutoDrawable drawable,
                                C3DEngineState renderState, CFrustum frustum) {

        GL2ES2 gl = drawable.getGL().getGL2ES2();
        // Re-attaches sp because a previous pass may have left the edge or depth program attached.
        shaderState.attachShaderProgram(gl, sp, false);

        GLUniformData prjData = ((I3DCamera) camera.getObject()).updateUniformPrjMatrix();
        GLUniformData viewData = ((I3DCamera) camera.getObject()).updateUniformViewMatrix();
        GLUniformData norm = ((I3DCamera) camera.getObject()).updateUniformNormalMatrix();

        boolean isPlaneActive = false;
        selection.setData(1);
        globalAlfa.setData(alfa);
        globalFlatmix.setData(renderState.flatmix);

        gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);

        shaderState.useProgram(gl, true);
        shaderState.uniform(gl, prjData);
        shaderState.uniform(gl, viewData);
        shaderState.uniform(gl, norm);

        shaderState.uniform(gl, selection);
        shaderState.uniform(gl, globalAlfa);
        shaderState.uniform(gl, globalFlatmix);

        // With an active clipping plane, its centre and normal are written into the plane
        // uniform's buffer, GL_CLIP_PLANE0 is enabled and the factor set to 1; without one the
        // factor is 0. When no manager exists the factor keeps the value the previous pass left.
        if (clippingPlaneManager != null) {
            CClippingPlane activePlane = ((I3DClippingPlanesManager) clippingPlaneManager.getObject()).getActive();
            if (activePlane != null) {
                plane.set(activePlane.getCenter(), activePlane.normal);
                FloatBuffer buf = (FloatBuffer) planeUniform.getBuffer();
                plane.updateFloatBuffer(buf);
                gl.glEnable(GL4bc.GL_CLIP_PLANE0);

                planeFactor.setData(1.0f);
                isPlaneActive = true;
            } else {
                planeFactor.setData(0.0f);
            }
        }

        shaderState.uniform(gl, planeUniform);
        shaderState.uniform(gl, planeFactor);

        renderShellSelection(shell, drawable, renderState, frustum);

        // Clip-plane state is undone only when this call enabled it.
        if (isPlaneActive) {
            gl.glDisable(GL4bc.GL_CLIP_PLANE0);
        }
        shaderState.useProgram(gl, false);

    }

    @Override
    public void renderDepth(C3DSpatialShell shell, GLAutoDrawable drawable,
                            C3DEngineState renderState, CFrustum frustum) {

        GL2ES2 gl = drawable.getGL().getGL2ES2();
        shaderState.attachShaderProgram(gl, spDepth, false);

        GLUniformData prjData = ((I3DCamera) camera.getObject()).updateUniformPrjMatrix();
        GLUniformData viewData = ((I3DCamera) camera.getObject()).updateUniformViewMatrix();

        gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);
        prjData.setLocation(gl, spDepth.program());
        viewData.setLocation(gl, spDepth.program());
        shaderState.useProgram(gl, true);
        shaderState.uniform(gl, prjData);
        shaderState.uniform(gl, viewData);

        boolean isPlaneActive = false;
        if (clippingPlaneManager != null) {
            CClippingPlane activePlane = ((I3DClippingPlanesManager) clippingPlaneManager.getObject()).getActive();
            if (activePlane != null) {
                plane.set(activePlane.getCenter(), activePlane.normal);
                FloatBuffer buf = (FloatBuffer) planeUniform.getBuffer();
                plane.updateFloatBuffer(buf);
                gl.glEnable(GL4bc.GL_CLIP_PLANE0);
                planeFactor.setData(1.0f);
                isPlaneActive = true;
            } else {
                planeFactor.setData(0.0f);
            }
        }

        planeUniform.setLocation(gl, spDepth.program());
        shaderState.uniform(gl, planeUniform);
        planeFactor.setLocation(gl, spDepth.program());
        shaderState.uniform(gl, planeFactor);

        // The selection traversal binds the object-ID array as the colour attribute, so depth is
        // drawn from the opaque buffers only.
        renderShellSelection(shell, drawable, renderState, frustum);

        if (isPlaneActive) {
            gl.glDisable(GL4bc.GL_CLIP_PLANE0);
        }
        shaderState.useProgram(gl, false);

    }

    /**
     * Draws the shell again with the edge program, culling front faces so only back faces render.
     * The first non-mobile call builds the edge program; it returns renderShell's result, which is
     * false when a shell was rebuilt.
     */
    public boolean renderEdge(C3DSpatialShell shell, GLAutoDrawable drawable,
                              C3DEngineState renderState, CFrustum frustum) {
        GL2ES2 gl = drawable.getGL().getGL2ES2();
        if (!mobileArch && !edgeShaderInit) {
            initEdgeShaderProgram(gl, camera);
            edgeShaderInit = true;
        }
        boolean isPlaneActive = false;
        shaderState.attachShaderProgram(gl, spEdge, false);
        shaderState.useProgram(gl, true);

        // The camera fills the given uniform objects and returns them, and the returned references
        // replace the fields.
        edgePrj = ((I3DCamera) camera.getObject()).getUniformPrjMatrix(edgePrj);
        edgeView = ((I3DCamera) camera.getObject()).getUniformViewMatrix(edgeView);
        edgeNorm = ((I3DCamera) camera.getObject()).getUniformNormalMatrix(edgeNorm);

        shaderState.uniform(gl, edgePrj);
        shaderState.uniform(gl, edgeView);
        shaderState.uniform(gl, edgeNorm);

        // Pending GL errors are printed, not thrown; reading the error also clears the GL error
        // flag before drawing.
        int error = gl.glGetError();
        if (error != GL.GL_NO_ERROR) {
            System.err.println("error edge: " + error);
        }
        if (clippingPlaneManager != null) {
            CClippingPlane activePlane = ((I3DClippingPlanesManager) clippingPlaneManager.getObject()).getActive();
            if (activePlane != null) {
                plane.set(activePlane.getCenter(), activePlane.normal);
                FloatBuffer buf = (FloatBuffer) edgePlaneUniform.getBuffer();
                plane.updateFloatBuffer(buf);
                gl.glEnable(GL4bc.GL_CLIP_PLANE0);
                edgePlaneFactor.setData(1.0f);
                isPlaneActive = true;
            } else {
                edgePlaneFactor.setData(0.0f);
            }
        }

        shaderState.uniform(gl, edgePlaneUniform);
        shaderState.uniform(gl, edgePlaneFactor);

        boolean result;

        // Culling is disabled right after the draw, while the cull mode stays GL_FRONT.
        gl.glEnable(GL.GL_CULL_FACE);
        gl.glCullFace(GL.GL_FRONT);
        result = renderShell(shell, drawable, renderState, frustum);
        gl.glDisable(GL.GL_CULL_FACE);

        if (isPlaneActive) {
            gl.glDisable(GL4bc.GL_CLIP_PLANE0);
        }

        shaderState.useProgram(gl, false);
        return result;
    }


    @Override
    public boolean renderShaded(C3DSpatialShell shell, GLAutoDrawable drawable,
                                C3DEngineState renderState, CFrustum frustum, float polygonoffset) {

        GL2ES2 gl = drawable.getGL().getGL2ES2();
        // The build runs inside the first draw because compiling and linking need a current GL
        // context; the same flag guards renderShadedOverlap.
        if (!shaderInitizalized) {
            initShaderProgram(gl, camera);
            shaderInitizalized = true;
        }

        gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);
        shaderState.attachShaderProgram(gl, sp, false);

        GLUniformData prjData = ((I3DCamera) camera.getObject()).updateUniformPrjMatrix();
        GLUniformData viewData = ((I3DCamera) camera.getObject()).updateUniformViewMatrix();

        boolean isPlaneActive = false;
        GLUniformData norm = ((I3DCamera) camera.getObject()).updateUniformNormalMatrix();
        // Locations are resolved against sp because renderDepth may have bound the shared camera
        // and plane uniforms to spDepth.
        prjData.setLocation(gl, sp.program());
        viewData.setLocation(gl, sp.program());
        norm.setLocation(gl, sp.program());

        selection.setData(0);
        globalAlfa.setData(alfa);
        globalFlatmix.setData(renderState.flatmix);
        shaderState.useProgram(gl, true);

        if (clippingPlaneManager != null) {
            CClippingPlane activePlane = ((I3DClippingPlanesManager) clippingPlaneManager.getObject()).getActive();
            if (activePlane != null) {
                plane.set(activePlane.getCenter(), activePlane.normal);
                FloatBuffer buf = (FloatBuffer) planeUniform.getBuffer();
                plane.updateFloatBuffer(buf);
                gl.glEnable(GL4bc.GL_CLIP_PLANE0);
                planeFactor.setData(1.0f);
                isPlaneActive = true;
            } else {
                planeFactor.setData(0.0f);
            }
        }

        shaderState.uniform(gl, prjData);
        shaderState.uniform(gl, viewData);
        shaderState.uniform(gl, norm);
        shaderState.uniform(gl, selection);
        shaderState.uniform(gl, globalAlfa);
        planeUniform.setLocation(gl, sp.program());
        shaderState.uniform(gl, planeUniform);
        planeFactor.setLocation(gl, sp.program());
        shaderState.uniform(gl, planeFactor);
        shaderState.uniform(gl, globalFlatmix);

        // Draws the shell tree first; this result, not the edge pass's, is returned.
        boolean result = renderShell(shell, drawable, renderState, frustum);

        // Offset in depth buffer in case of drawing wireframe
        gl.glPolygonOffset(polygonoffset, 2);
        // The edge pass runs only when drawEdge is set and not on mobile, where no edge program is
        // built; its return value is discarded.
        if (drawEdge && !mobileArch) {
            renderEdge(shell, drawable, renderState, frustum);

            int error = gl.glGetError();
            if (error != GL.GL_NO_ERROR) {
                System.err.println("error map: " + error);
            }
        }


        // Sets the offset units back to 1, keeping the same factor, after the edge pass drew with
        // 2.
        gl.glPolygonOffset(polygonoffset, 1);
        if (isPlaneActive) {
            gl.glDisable(GL4bc.GL_CLIP_PLANE0);
        }
        shaderState.useProgram(gl, false);

        return result;
    }

    @Override
    public boolean renderShadedOverlap(C3DSpatialShell shell, GLAutoDrawable drawable,
                                       C3DEngineState renderState, CFrustum frustum, float polygonoffset) {
        GL2ES2 gl = drawable.getGL().getGL2ES2();

        if (!shaderInitizalized) {
            initShaderProgram(gl, camera);
            shaderInitizalized = true;
        }

        shaderState.attachShaderProgram(gl, sp, false);
        GLUniformData prjData = ((I3DCamera) camera.getObject()).updateUniformPrjMatrix();
        GLUniformData viewData = ((I3DCamera) camera.getObject()).updateUniformViewMatrix();
        GLUniformData norm = ((I3DCamera) camera.getObject()).updateUniformNormalMatrix();

        selection.setData(0);
        globalAlfa.setData(alfa);
        gl.getContext().attachObject("selveria.c3d.ShaderState", shaderState);
        shaderState.useProgram(gl, true);


        shaderState.uniform(gl, prjData);
        shaderState.uniform(gl, viewData);
        shaderState.uniform(gl, norm);
        shaderState.uniform(gl, selection);
        shaderState.uniform(gl, globalAlfa);
        shaderState.uniform(gl, globalFlatmix);

        boolean isPlaneActive = false;
        if (clippingPlaneManager != null) {
            CClippingPlane activePlane = ((I3DClippingPlanesManager) clippingPlaneManager.getObject()).getActive();
            if (activePlane != null) {
                plane.set(activePlane.getCenter(), activePlane.normal);
                FloatBuffer buf = (FloatBuffer) planeUniform.getBuffer();
                plane.updateFloatBuffer(buf);
                gl.glEnable(GL4bc.GL_CLIP_PLANE0);
                planeFactor.setData(1.0f);
                isPlaneActive = true;
            } else {
                planeFactor.setData(0.0f);
            }
        }

        shaderState.uniform(gl, planeUniform);
        shaderState.uniform(gl, planeFactor);

        boolean result = renderShellOverlaps(shell, drawable, renderState, frustum);
        if (isPlaneActive) {
            gl.glDisable(GL4bc.GL_CLIP_PLANE0);
        }
        shaderState.useProgram(gl, false);

        return result;
    }

    /**
     * Recursive draw of opaque buffers for the selection and depth passes, binding positions,
     * normals and the object-ID array. It never initializes buffers, and a drawable shell outside
     * the frustum is skipped.
     */
    private void renderShellSelection(C3DSpatialShell shell, GLAutoDrawable drawable,
                                      C3DEngineState renderState, CFrustum frustum) {
        // check to see of the shell is within the viewing frustum
        GL2ES2 gl = drawable.getGL().getGL2ES2();
        // Shells that are neither drawable nor grouping draw nothing.
        if (shell.isDrawable()) {
            if (!frustum.boundsInFrustum(shell.getBox())) {
                return;
            }
            C3DElementBuffers elementBuffers = shell.getElementBuffers();
            if (elementBuffers != null) {
                elementBuffers.getVerticesVBO().enableBuffer(gl, true);
                elementBuffers.getNormalsVBO().enableBuffer(gl, true);
                elementBuffers.getObjectVBO().enableBuffer(gl, true);
                elementBuffers.getFaces().bindBuffer(gl, true);
                // The index type follows the buffer type chosen in initializeBuffers; the count is
                // faces times 3, e.g. 40 faces draw 120 indices.
                if (elementBuffers.getFaces().getBuffer() instanceof ShortBuffer) {
                    gl.glDrawElements(gl.GL_TRIANGLES, elementBuffers.getFaceCount() * 3, GL.GL_UNSIGNED_SHORT, 0);
                } else {
                    gl.glDrawElements(gl.GL_TRIANGLES, elementBuffers.getFaceCount() * 3, GL.GL_UNSIGNED_INT, 0);
                }
                elementBuffers.getFaces().bindBuffer(gl, false);
                elementBuffers.getObjectVBO().enableBuffer(gl, false);
                elementBuffers.getNormalsVBO().enableBuffer(gl, false);
                elementBuffers.getVerticesVBO().enableBuffer(gl, false);
            }


        } else if (shell.isGroupingShell()) {


            // An edited grouping shell loses its own buffers, then every child is visited whatever
            // the outcome.
            if (shell.isEdited()) { //rebuild shell
                if (shell.getElementBuffers() != null) {
                    destroyShell(drawable, shell);
                }
            }

            for (C3DSpatialShell shl : shell.getChildren()) {
                renderShellSelection(shl, drawable, renderState, frustum);
            }
        }
    }

    /**
     * Renders the actual shell geometry
     *
     * @param shell       C3DSpatialShell
     * @param drawable    GLAutoDrawable
     * @param renderState C3DEngineState
     * @param frustum     CFrustum
     */
    private boolean renderShell(C3DSpatialShell shell, GLAutoDrawable drawable,
                                C3DEngineState renderState, CFrustum frustum) {

        // Returns true when nothing was rebuilt. A drawable shell that is edited is destroyed and
        // reinitialized, one with changed colours is reinitialized, and both give false; an edited
        // shell is processed even outside the frustum, while an unedited one outside it returns
        // true without drawing.
        GL2ES2 gl = drawable.getGL().getGL2ES2();
        boolean result = true;
        // check to see of the shell is within the viewing frustum
        if (shell.isDrawable()) {
            if (!frustum.boundsInFrustum(shell.getBox()) && !shell.isEdited()) {
                return true;
            }

            C3DElementBuffers elementBuffers;
            if (shell.isEdited()) {
                if (shell.getElementBuffers() != null || shell.getTransparentElementBuffers() != null) {
                    destroyShell(drawable, shell);
                }
                initialize(drawable, shell, renderState);
                result = false;
            } else if (shell.isColorEdited()) {
                initialize(drawable, shell, renderState);
                result = false;
            } else {
                result = true;
                //normal draw
            }
            // The freshly built opaque buffers are drawn in the same call; positions, normals and
            // colours are enabled around the draw and disabled in reverse order.
            elementBuffers = shell.getElementBuffers();
            if (elementBuffers != null) {
                elementBuffers.getVerticesVBO().enableBuffer(gl, true);
                elementBuffers.getNormalsVBO().enableBuffer(gl, true);
                elementBuffers.getColorsVBO().enableBuffer(gl, true);
                elementBuffers.getFaces().bindBuffer(gl, true);
                if (elementBuffers.getFaces().getBuffer() instanceof ShortBuffer) {
                    gl.glDrawElements(gl.GL_TRIANGLES, elementBuffers.getFaceCount() * 3, GL.GL_UNSIGNED_SHORT, 0);
                } else {
                    gl.glDrawElements(gl.GL_TRIANGLES, elementBuffers.getFaceCount() * 3, GL.GL_UNSIGNED_INT, 0);
                }
                elementBuffers.getFaces().bindBuffer(gl, false);
                elementBuffers.getColorsVBO().enableBuffer(gl, false);
                elementBuffers.getNormalsVBO().enableBuffer(gl, false);
                elementBuffers.getVerticesVBO().enableBuffer(gl, false);
            }

            // A set initializing flag forces a false result once and is cleared here, so the next
            // call reports normally.
            if (!initializing) {
                return result;
            } else {
                initializing = false;
                return false;
            }
        } else if (shell.isGroupingShell()) {
            if (shell.isEdited()) { //rebuild shell
                if (shell.getElementBuffers() != null) {
                    destroyShell(drawable, shell);
                }
            }

            // Children are drawn in order until one returns false; the && short-circuit then skips
            // the rest. For children returning true, false, true, only the first two are drawn and
            // the result is false; with no children the result stays true.
            boolean canRecurse = true;
            for (C3DSpatialShell shl : shell.getChildren()) {
                if (canRecurse && renderShell(shl, drawable, renderState, frustum)) {
                    canRecurse = true;
                } else {
                    canRecurse = false;
                }

                result = canRecurse;
            }
        }
        return result;
    }

    private void drawVisibleNormalsforDebug(GL2ES2 gl) {

    }

    /**
     * Emits one line per vertex of the shared unit cylinder placed by a reused solid: the vertex
     * position and that position plus the rotated normal scaled to length 0.1, both coloured
     * opaque red. Each vertex adds 6 floats to verticesBuffer and 8 to colorsBuffer.
     */
    private void fillVisibleNormals(CHyperSolidReuse solid, FloatBuffer verticesBuffer, FloatBuffer colorsBuffer) {
        if (solid == null) {
            return;
        }
        if (verticesBuffer == null || colorsBuffer == null) {
            return;
        }
        // Geometry comes from unitCylinder; the solid supplies only translation, scale and
        // rotation.
        CHMVertex[] verticesCoords = unitCylinder.getVertices();
        C3DNormal[] verticesNormals = unitCylinder.getVerticesNormals();
        float[] trans = solid.getTranslate();
        float[] scale = solid.getScale();

        // The rotation matrix is built from the solid's quaternion once and cached on the solid
        // for later calls.
        if (verticesBuffer != null && solid.getMatrix() == null) {
            float[] m0 = solid.getQuat().toMatrix();
            solid.setMatrix(m0);
        }

        for (int i = 0; i < verticesCoords.length; i++) {
            if (verticesBuffer != null) {
                CHMVertex v = verticesCoords[i];
                float[] normal0 = verticesNormals[i].getCoord();


                // Normals are rotated, renormalized and shortened to normalScale, so each drawn
                // line is 0.1 long.
                float[] normal = CAlgebra.normalize(CAlgebra.matrixVectorMult(solid.getMatrix(), normal0));
                normal = CAlgebra.mult(normal, normalScale);
                float[] position0 = v.getCoords();

                // The cylinder is thinned in x and y by thickness: with scale (2, 2, 3), a vertex
                // (1, 0, 1) becomes (0.1, 0, 3) before rotation and translation.
                position0[0] = position0[0] * (scale[0] * thickness);
                position0[1] = position0[1] * (scale[1] * thickness);
                position0[2] = position0[2] * scale[2];

                float[] position = CAlgebra.matrixVectorMult(solid.getMatrix(), position0);

                position[0] = position[0] + trans[0];
                position[1] = position[1] + trans[1];
                position[2] = position[2] + trans[2];
                float[] end;
                end = new float[]{position[0] + normal[0], position[1] + normal[1], position[2] + normal[2]};


                verticesBuffer.put(position[0]);
                verticesBuffer.put(position[1]);
                verticesBuffer.put(position[2]);


                verticesBuffer.put(end[0]);
                verticesBuffer.put(end[1]);
                verticesBuffer.put(end[2]);

                colorsBuffer.put(1.0f);
                colorsBuffer.put(0.0f);
                colorsBuffer.put(0.0f);
                colorsBuffer.put(1.0f);

                colorsBuffer.put(1.0f);
                colorsBuffer.put(0.0f);
                colorsBuffer.put(0.0f);
                colorsBuffer.put(1.0f);
            }
        }
    }


    /**
     * Emits normal lines from a cached mesh's flat buffers, reading three floats at a time from
     * the positions and the matching normals; the normal buffer must be at least as long as the
     * vertex buffer.
     */
    private void fillVisibleNormals(CHyperMeshCache cache, FloatBuffer verticesBuffer, FloatBuffer colorsBuffer) {
        FloatBuffer norm = cache.getNormals();
        FloatBuffer vertices = cache.getVertices();

        // Copies the whole source buffers into arrays; get advances their positions, hence the
        // rewinds back to zero.
        float[] nData = new float[norm.limit()];
        norm.get(nData);
        ((Buffer) norm).rewind();

        float[] vData = new float[vertices.limit()];
        vertices.get(vData);
        ((Buffer) vertices).rewind();
        for (int i = 0; i < vData.length; i += 3) {
            if (verticesBuffer != null) {
                float[] data = new float[]{nData[i], nData[i + 1], nData[i + 2]};

                float[] normal = CAlgebra.normalize(data);
                normal = CAlgebra.mult(normal, normalScale);

                float[] position = new float[]{vData[i], vData[i + 1], vData[i + 2]};


                verticesBuffer.put(position);

                verticesBuffer.put(new float[]{position[0] + normal[0], position[1] + normal[1], position[2] + normal[2]});
            }

            // Colours are written even when verticesBuffer is null, two red RGBA entries per
            // vertex.
            if (colorsBuffer != null) {
                colorsBuffer.put(1.0f);
                colorsBuffer.put(0.0f);
                colorsBuffer.put(0.0f);
                colorsBuffer.put(1.0f);

                colorsBuffer.put(1.0f);
                colorsBuffer.put(0.0f);
                colorsBuffer.put(0.0f);
                colorsBuffer.put(1.0f);
            }
        }
    }

    /**
     * Emits the same lines for a plain mesh; vertices beyond the normals array, or with a null
     * normal, use a fallback normal built here.
     */
    private void fillVisibleNormals(CHyperMesh model, FloatBuffer verticesBuffer, FloatBuffer colorsBuffer) {

        C3DNormal[] verticesNormals = model.getVerticesNormals();

        CHMVertex[] verticesCoords = model.getVertices();
        for (int i = 0; i < verticesCoords.length; i++) {
            CHMVertex v = verticesCoords[i];
            if (verticesBuffer != null) {
                C3DNormal normal0 = null;
                if (i < verticesNormals.length) {
                    normal0 = verticesNormals[i];
                }

                if (normal0 == null) normal0 = new C3DNormal(0, 0, 0.0f, 0.0f, 1.0f);
                float[] normal = CAlgebra.normalize(normal0.getCoord());
                normal = CAlgebra.mult(normal, normalScale);

                float[] position = v.getCoords();


                if (verticesBuffer != null) {
                    verticesBuffer.put(position);
                    verticesBuffer.put(new float[]{position[0] + normal[0], position[1] + normal[1], position[2] + normal[2]});
                }

                if (colorsBuffer != null) {
                    colorsBuffer.put(new float[]{1.0f, 0.0f, 0.0f, 1.0f});
                    colorsBuffer.put(new float[]{1.0f, 0.0f, 0.0f, 1.0f});
                }
            }
        }
    }

    /**
     * thickness scales the cylinder cross-section in the normal lines, and normalScale sets the
     * length of each normal line.
     */
    private static final float thickness = 0.05f;
    private final static float normalScale = 0.1f;


    /**
     * Renders only shell face overlaps
     *
     * @param shell       C3DSpatialShell
     * @param drawable    GLAutoDrawable
     * @param renderState C3DEngineState
     * @param frustum     CFrustum
     * @return false when rendering was interrupted by a shell initialization
     */
    protected boolean renderShellOverlaps(C3DSpatialShell shell, GLAutoDrawable drawable,
                                          C3DEngineState renderState, CFrustum frustum) {
        // Draws transparent buffers only and never initializes buffers itself. A drawable shell
        // outside the frustum returns true at once without drawing.
        GL2ES2 gl = drawable.getGL().getGL2ES2();

        // check to see of the shell is within the viewing frustum

        if (shell.isDrawable()) {
            if (!frustum.boundsInFrustum(shell.getBox())) {
                return true;
            }

            C3DElementBuffers elementBuffers = shell.getTransparentElementBuffers();
            if (elementBuffers != null) {

                elementBuffers.getVerticesVBO().enableBuffer(gl, true);
                elementBuffers.getNormalsVBO().enableBuffer(gl, true);
                elementBuffers.getColorsVBO().enableBuffer(gl, true);
                elementBuffers.getFaces().bindBuffer(gl, true);

                if (elementBuffers.getFaces().getBuffer() instanceof ShortBuffer) {
                    gl.glDrawElements(gl.GL_TRIANGLES, elementBuffers.getFaceCount() * 3, GL.GL_UNSIGNED_SHORT, 0);
                } else {
                    gl.glDrawElements(gl.GL_TRIANGLES, elementBuffers.getFaceCount() * 3, GL.GL_UNSIGNED_INT, 0);
                }
                elementBuffers.getFaces().bindBuffer(gl, false);
                elementBuffers.getColorsVBO().enableBuffer(gl, false);
                elementBuffers.getNormalsVBO().enableBuffer(gl, false);
                elementBuffers.getVerticesVBO().enableBuffer(gl, false);
            }

            // As in renderShell, a set initializing flag is cleared and reported once as false.
            if (initializing) {
                initializing = false;
                return false;
            }
        } else if (shell.isGroupingShell()) {
            boolean result = true;

            if (shell.isEdited()) { //rebuild shell
                if (shell.getElementBuffers() != null) {
                    destroyShell(drawable, shell);
                }
            }

            // Same short-circuit as renderShell: after the first child returning false the
            // remaining children are not visited, and an empty child list yields true.
            boolean canRecurse = true;
            for (C3DSpatialShell shl : shell.getChildren()) {
                if (canRecurse && renderShellOverlaps(shl, drawable, renderState, frustum)) {
                    canRecurse = true;
                } else {
                    canRecurse = false;
                }

                result = canRecurse;
            }

            return result;
        }
        return true;
    }

    /**
     * Returns the shared ShaderState, which is null between dispose and the next shaded call.
     */
    @Override
    public ShaderState getAttachedShaderObject() {
        return shaderState;
    }

    @Override
    public void makeTransparent(float value) {
        alfa = value;
    }

    @Override
    public void makeOpaque() {
        alfa = 1.0f;
    }


}

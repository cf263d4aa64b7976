/*
 * Base for renderers that turn a spatial shell's visible components into OpenGL vertex, color,
 * parameter, normal and index buffers. initialize checks the shell's edit counters and calls
 * initializeComponents. That method splits visible components into opaque and transparent groups
 * and totals their vertex and cache counts. It then passes each group either to the subclass's
 * initializeBuffers for a full rebuild or to updateColorBuffers for a color-only refresh. The fill
 * helpers initReuse, initMeshes and initMeshCache each append one element to whichever buffers are
 * non-null and advance currentVertexCount, so index values for later elements land past earlier
 * ones; this class never resets that counter. The triangulator and normal generator are static, so
 * every renderer instance shares them.
 */
package selveria.c3d.graphics.core.hyper.opengl;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.CHyperMeshCache;
import selveria.c3d.graphics.core.hyper.CHyperObject;
import selveria.c3d.graphics.core.hyper.CHyperSolidReuse;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.common.C3DNormal;
import selveria.c3d.graphics.core.hyper.common.C3DUnitReuseGenerator;
import selveria.c3d.graphics.core.hyper.shell.C3DSpatialShell;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CVertexNormalGenerator;
import selveria.c3d.graphics.core.hyper.utils.tess.C3DTriangulation;
import selveria.c3d.graphics.core.hyper.utils.tess.I3DTriangulator;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public abstract class C3DAbstractShellRenderer {

    /**
     * Shared by every renderer instance; initialize sets it true after each rebuild attempt,
     * including one abandoned because the shell was divided, and nothing in this class sets it
     * back to false.
     */
    protected static boolean initializing;
    /**
     * Created by the first renderer constructed and reused by all later instances, together with
     * generator.
     */
    protected static I3DTriangulator triangulator;
    protected static CVertexNormalGenerator generator;
    protected IContextObject camera;
    protected IContextObject clippingPlaneManager;
    /**
     * Running vertex base for index values: each fill helper adds it to an element's local vertex
     * IDs and then advances it by that element's vertex count, e.g. starting from 0, after a
     * 50-vertex mesh the next element's vertex 0 is written as index 50.
     */
    protected int currentVertexCount = 0;
    /**
     * Template geometry for reuse solids; stays null on mobile architectures, where the
     * constructor skips building it.
     */
    protected CHyperMesh unitCylinder = null;
    protected boolean drawEdge = false;

    protected C3DAbstractShellRenderer() {
        // Only the first instance finds these null and builds them; later instances reuse the
        // shared objects.
        if (triangulator == null) {
            triangulator = C3DTriangulation.create();
            generator = new CVertexNormalGenerator();
        }
        if (!CSystemChecker.isMobileArch()) {
            // Builds a 12-segment unit cylinder, stores its triangulation as the mesh cache and
            // generates its vertex normals, so initReuse has positions, normals and triangles
            // ready.
            unitCylinder = C3DUnitReuseGenerator.generateUnitCylinder(12);
            unitCylinder.setCache(triangulator.generateMesh(unitCylinder));
            generator.generateMeshVertexNormalsTri(unitCylinder);
        }
    }

    public abstract boolean renderShaded(final C3DSpatialShell shell, GLAutoDrawable drawable, C3DEngineState state, CFrustum frustum, float elapsedTime);

    public abstract boolean renderShadedOverlap(final C3DSpatialShell shell, GLAutoDrawable drawable, C3DEngineState state, CFrustum frustum, float elapsedTime);

    public abstract void renderSelection(final C3DSpatialShell shell, GLAutoDrawable drawable, C3DEngineState state, CFrustum frustum);

    /**
     * The depth pass is a no-op unless a subclass overrides it.
     */
    public void renderDepth(final C3DSpatialShell shell, GLAutoDrawable drawable, C3DEngineState state, CFrustum frustum) {
    }

    public void setContextObjects(IContextObject camera, IContextObject clippingPlaneManager) {
        this.camera = camera;
        this.clippingPlaneManager = clippingPlaneManager;
    }

    /**
     * Does nothing unless the shell reports edits; geometry edits take precedence, and that branch
     * also clears the pending color edits, so a color-only refresh runs only when the geometry is
     * unchanged.
     */
    protected void initialize(GLAutoDrawable drawable, C3DSpatialShell shell, C3DEngineState state) {
        if (shell.isEdited()) {
            // Counts are captured before rebuilding and subtracted afterwards rather than reset,
            // so edits that arrive during the rebuild stay counted, trigger the warning below and
            // keep the shell marked as edited.
            int editCount = shell.getEditCount();
            int clrEditCount = shell.getColorEditCount();
            // A false result means the shell was divided on a mobile device; the edit counts are
            // left untouched so the shell remains marked as edited.
            if (!this.initializeComponents(drawable, shell, state)) {
                initializing = true;
                return;
            }
            shell.updateEditCount(editCount * -1);
            shell.updateColorEditCount(clrEditCount * -1);
            if (shell.isEdited()) {
                System.err.println("Regenerating: missed some edits!");
            }
            initializing = true;
            if (CSystemChecker.isDesktopArch()) {
                // Requests a garbage collection after the rebuild on desktop architectures only.
                System.gc();
            }
            // Bounds are recomputed only after geometry edits; a color-only change leaves them as
            // they were.
            shell.computeVisibleBox();
        } else if (shell.isColorEdited()) {
            int clrEditCount = shell.getColorEditCount();
            if (!this.initializeComponents(drawable, shell, state)) {
                initializing = true;
                return;
            }
            shell.updateColorEditCount(clrEditCount * -1);
            initializing = true;
            if (shell.isColorEdited()) {
                System.err.println("Regenerating: missed some colors!");
            }
            if (CSystemChecker.isDesktopArch()) {
                System.gc();
            }
        }
    }

    /**
     * Invisible components are skipped entirely, so they add nothing to the vertex or cache totals
     * and get no buffer space; visible ones keep their shell order within each group.
     */
    private boolean initializeComponents(GLAutoDrawable drawable, C3DSpatialShell shell, C3DEngineState state) {
        ArrayList<C3DHyperComponent> opaqueComponents = new ArrayList<C3DHyperComponent>();
        ArrayList<C3DHyperComponent> transparentComponents = new ArrayList<C3DHyperComponent>();
        ArrayList<C3DHyperComponent> components = shell.getComponents();
        int opaqueVertexCount = 0;
        int transparentVertexCount = 0;
        int opaqueComponentCount = 0;
        int transparentComponentCount = 0;
        int opaqueCacheCount = 0;
        int transparentCacheCount = 0;
        for (int a = 0; a < components.size(); a++) {
            C3DHyperComponent comp = components.get(a);
            if (comp.isVisible()) {
                if (!comp.isTransparent()) {
                    opaqueComponentCount++;
                    opaqueVertexCount += comp.getVertexCount();
                    opaqueCacheCount += comp.getCacheCount();
                    opaqueComponents.add(comp);
                } else {
                    transparentComponentCount++;
                    transparentVertexCount += comp.getVertexCount();
                    transparentCacheCount += comp.getCacheCount();
                    transparentComponents.add(comp);
                }
            }
        }
        // The totals are stored on the shell even when the shell is divided below and no buffers
        // are built.
        shell.setVertexCount(opaqueVertexCount, transparentVertexCount);
        shell.setComponentCount(opaqueComponentCount, transparentComponentCount);
        if (shell.isEdited()) {
            // Only the opaque total is tested against Short.MAX_VALUE (32767) on mobile; e.g.
            // 40000 opaque vertices make the shell divide and return false, so neither group gets
            // buffers this round.
            if (CSystemChecker.isMobileArch()
                    && (opaqueVertexCount > Short.MAX_VALUE)) {
                shell.divide();
                return false;
            }
            initializeBuffers(shell, drawable, opaqueComponents, opaqueVertexCount, opaqueCacheCount, state, false);
            initializeBuffers(shell, drawable, transparentComponents, transparentVertexCount, transparentCacheCount, state, true);
        } else if (shell.isColorEdited()) {
            this.updateColorBuffers(shell, drawable, opaqueComponents, opaqueVertexCount, opaqueCacheCount, state, false);
            this.updateColorBuffers(shell, drawable, transparentComponents, transparentVertexCount, transparentCacheCount, state, true);
        }
        return true;
    }

    protected abstract void initializeBuffers(C3DSpatialShell shell, GLAutoDrawable drawable, ArrayList<C3DHyperComponent> components, int vertexCount, int hyperCacheCount, C3DEngineState eState, boolean isTransparent);

    /**
     * Places one instance of the shared unit cylinder: vertices are scaled, rotated by the
     * instance matrix and translated, while normals get only the rotation and are renormalized.
     * Any buffer passed as null is skipped, which lets updateColorBuffers rewrite colors alone.
     */
    protected void initReuse(CHyperSolidReuse hyperReuse, CColor3f color, float[] params, FloatBuffer vertexVBO, FloatBuffer colorVBO, FloatBuffer paramsVBO, FloatBuffer normalVBO, Buffer indexVBO, C3DEngineState eState, boolean isTransparent) {
        C3DNormal[] normals = this.unitCylinder.getVerticesNormals();
        CHMVertex[] vertexes = this.unitCylinder.getVertices();
        float[] trans = hyperReuse.getTranslate();
        float[] scale = hyperReuse.getScale();
        // The rotation matrix is built from the quaternion on the first geometry fill and cached
        // on the reuse object; a call without a vertex buffer never creates it.
        if ((vertexVBO != null) && (hyperReuse.getMatrix() == null)) {
            hyperReuse.setMatrix(hyperReuse.getQuat().toMatrix());
        }
        for (int v = 0; v < vertexes.length; v++) {
            if (vertexVBO != null) {
                float[] pos = vertexes[v].getCoords();
                // x and y take 0.05 of the instance scale while z takes the full scale; e.g. scale
                // (2, 2, 10) multiplies x and y by 0.1 and z by 10 before rotation.
                pos[0] *= scale[0] * 0.05f;
                pos[1] *= scale[1] * 0.05f;
                pos[2] *= scale[2];
                float[] coords = CAlgebra.matrixVectorMult(hyperReuse.getMatrix(), pos);
                coords[0] += trans[0];
                coords[1] += trans[1];
                coords[2] += trans[2];
                vertexVBO.put(coords[0]);
                vertexVBO.put(coords[1]);
                vertexVBO.put(coords[2]);
            }
            if (colorVBO != null) {//putting vertex colors, RGBA format
                colorVBO.put(color.getRed());
                colorVBO.put(color.getGreen());
                colorVBO.put(color.getBlue());
                // Alpha is the engine's global transparency value for the transparent group and 1
                // for the opaque group.
                if (isTransparent) {
                    colorVBO.put(eState.transperancy);
                } else {
                    colorVBO.put(1.0f);
                }
            }
            if (paramsVBO != null) {//putting four vertex parameters
                paramsVBO.put(params[0]);
                paramsVBO.put(params[1]);
                paramsVBO.put(params[2]);
                paramsVBO.put(params[3]);
            }
            if (normalVBO != null) {
                C3DNormal normal = normals[v];
                float[] ar = CAlgebra.matrixVectorMult(hyperReuse.getMatrix(), normal.getCoord());
                ar = CAlgebra.normalize(ar);
                normalVBO.put(ar);
            }
        }
        // Indices come from the cylinder's cached triangles plus currentVertexCount; e.g. base 100
        // with triangle IDs 0, 1, 2 writes 100, 101, 102, narrowed to 16 bits when the target is a
        // ShortBuffer.
        if (indexVBO != null) {
            ArrayList<CHMTriangle> trias = this.unitCylinder.getCache();
            for (int a = 0; a < trias.size(); a++) {    //index
                CHMVertex[] ver = trias.get(a).getVertices();
                if (indexVBO instanceof ShortBuffer) {//use GL_UNSIGNED_SHORT
                    ShortBuffer indices = (ShortBuffer) indexVBO;
                    indices.put((short) (ver[0].getVertexID() + currentVertexCount));
                    indices.put((short) (ver[1].getVertexID() + currentVertexCount));
                    indices.put((short) (ver[2].getVertexID() + currentVertexCount));
                } else if (indexVBO instanceof IntBuffer) {//use GL_UNSIGNED_INT
                    IntBuffer indices = (IntBuffer) indexVBO;
                    indices.put(ver[0].getVertexID() + currentVertexCount);
                    indices.put(ver[1].getVertexID() + currentVertexCount);
                    indices.put(ver[2].getVertexID() + currentVertexCount);
                }
            }
        }
        // Advanced whatever buffers were passed, so the base always tracks the number of vertices
        // laid out so far.
        currentVertexCount += vertexes.length;
    }

    /**
     * Copies a mesh's own vertex coordinates without any transform and turns its cached triangles
     * into offset indices.
     */
    protected void initMeshes(CHyperMesh mesh, CColor3f color, float[] params, FloatBuffer vertexVBO, FloatBuffer colorVBO, FloatBuffer paramsVBO, FloatBuffer normalVBO, Buffer indexVBO, C3DEngineState eState, boolean isTransparent) {
        C3DNormal[] normals = mesh.getVerticesNormals();
        CHMVertex[] vertexes = mesh.getVertices();
        for (int v = 0; v < vertexes.length; v++) {
            CHMVertex vertex = vertexes[v];
            if (vertexVBO != null) {
                vertexVBO.put(vertex.getX());
                vertexVBO.put(vertex.getY());
                vertexVBO.put(vertex.getZ());
            }
            if (colorVBO != null) {//putting vertex colors, RGBA format
                colorVBO.put(color.getRed());
                colorVBO.put(color.getGreen());
                colorVBO.put(color.getBlue());
                if (isTransparent) {
                    colorVBO.put(eState.transperancy);
                } else {
                    colorVBO.put(1.0f);
                }
            }
            if (paramsVBO != null) {//putting four vertex parameters
                paramsVBO.put(params[0]);
                paramsVBO.put(params[1]);
                paramsVBO.put(params[2]);
                paramsVBO.put(params[3]);
            }
            if (normalVBO != null) {
                C3DNormal normal = null;
                // A normals array shorter than the vertex array, or a null entry, gets a default
                // normal instead of failing, so the normal buffer still receives one entry per
                // vertex.
                if (v < normals.length) {
                    normal = normals[v];
                }
                if (normal == null) {
                    normal = new C3DNormal(0, 0, 0f, 0f, 1f);
                }
                normalVBO.put(normal.getCoord());
            }
        }
        if (indexVBO != null) {
            ArrayList<CHMTriangle> trias = mesh.getCache();
            // A mesh without cached triangles contributes vertices but no indices; the base still
            // advances past its vertices below.
            if (trias != null) {
                for (int a = 0; a < trias.size(); a++) {
                    CHMVertex[] ver = trias.get(a).getVertices();
                    if (indexVBO instanceof ShortBuffer) {//use GL_UNSIGNED_SHORT
                        ShortBuffer indices = (ShortBuffer) indexVBO;
                        indices.put((short) (ver[0].getVertexID() + currentVertexCount));
                        indices.put((short) (ver[1].getVertexID() + currentVertexCount));
                        indices.put((short) (ver[2].getVertexID() + currentVertexCount));
                    } else if (indexVBO instanceof IntBuffer) {//use GL_UNSIGNED_INT
                        IntBuffer indices = (IntBuffer) indexVBO;
                        indices.put(ver[0].getVertexID() + currentVertexCount);
                        indices.put(ver[1].getVertexID() + currentVertexCount);
                        indices.put(ver[2].getVertexID() + currentVertexCount);
                    }
                }
            }
        }
        currentVertexCount += vertexes.length;
    }

    /**
     * Copies precomputed vertex and normal buffers in bulk, then repeats the color and parameter
     * entries once per declared vertex and copies faces with the base offset added.
     */
    protected void initMeshCache(CHyperMeshCache hyperMeshCache, CColor3f color, float[] params, FloatBuffer vertexVBO, FloatBuffer colorVBO, FloatBuffer paramsVBO, FloatBuffer normalVBO, Buffer indexVBO, C3DEngineState eState, boolean isTransparent) {
        FloatBuffer normals = hyperMeshCache.getNormals();
        FloatBuffer vertexes = hyperMeshCache.getVertices();
        if (vertexVBO != null) {
            // The bulk put consumes the source from its current position, so rewinding it
            // afterwards lets the same cache be copied again on a later rebuild.
            vertexVBO.put(vertexes);
            ((Buffer) vertexes).rewind();
        }
        if (normalVBO != null) {
            normalVBO.put(normals);
            ((Buffer) normals).rewind();
        }
        int vertexCount = hyperMeshCache.getNumVertices();
        int trigCount = hyperMeshCache.getNumFaces();
        for (int a = 0; a < vertexCount; a++) {
            if (colorVBO != null) {
                colorVBO.put(color.getRed());
                colorVBO.put(color.getGreen());
                colorVBO.put(color.getBlue());
                if (isTransparent) {
                    colorVBO.put(eState.transperancy);
                } else {
                    colorVBO.put(1.0f);
                }
            }
            if (paramsVBO != null) {
                paramsVBO.put(params[0]);
                paramsVBO.put(params[1]);
                paramsVBO.put(params[2]);
                paramsVBO.put(params[3]);
            }
        }
        if (indexVBO != null) {
            Buffer trigs = hyperMeshCache.getFaces();
            if (trigs != null) {
                if (trigs instanceof IntBuffer) {
                    IntBuffer trigs2 = (IntBuffer) trigs;
                    for (int t = 0; t < trigCount; t++) {
                        int t0 = trigs2.get();
                        int t1 = trigs2.get();
                        int t2 = trigs2.get();
                        if (indexVBO instanceof IntBuffer) {
                            IntBuffer indices = (IntBuffer) indexVBO;
                            indices.put(t0 + currentVertexCount);
                            indices.put(t1 + currentVertexCount);
                            indices.put(t2 + currentVertexCount);
                        }
                    }
                } else if (trigs instanceof ShortBuffer) {
                    ShortBuffer trigs2 = (ShortBuffer) trigs;
                    for (int t = 0; t < trigCount; t++) {
                        // Masking with 0xFFFF reads the stored shorts as unsigned, e.g. a stored
                        // (short) -1 becomes 65535 instead of -1 before the base offset is added.
                        int t0 = trigs2.get() & 0xFFFF;
                        int t1 = trigs2.get() & 0xFFFF;
                        int t2 = trigs2.get() & 0xFFFF;
                        if (indexVBO instanceof IntBuffer) {
                            IntBuffer indices = (IntBuffer) indexVBO;
                            indices.put(t0 + currentVertexCount);
                            indices.put(t1 + currentVertexCount);
                            indices.put(t2 + currentVertexCount);
                        } else if (indexVBO instanceof ShortBuffer) {
                            ShortBuffer indices = (ShortBuffer) indexVBO;
                            indices.put((short) (t0 + currentVertexCount));
                            indices.put((short) (t1 + currentVertexCount));
                            indices.put((short) (t2 + currentVertexCount));
                        }
                    }
                }
                // Faces are read with relative gets, so the buffer is rewound for the next reader.
                trigs.rewind();
            }
        }
        // The base advances by the cache's declared vertex count, not by the sizes of the copied
        // buffers.
        currentVertexCount += vertexCount;
    }


    /**
     * Rewrites only the RGBA entries of components whose color changed, walking the color buffer
     * in the same component and vertex order the rebuild used; a component's first stored RGB
     * decides whether it changed. Returns null, touching nothing, when the group has no vertices.
     */
    protected C3DElementBuffers updateColorBuffers(final C3DSpatialShell shell, GLAutoDrawable drawable, ArrayList<C3DHyperComponent> components, int vertexCount, int hyperCacheCount, C3DEngineState eState, boolean isTransparent) {
        if (vertexCount == 0) {
            return null;
        }
        C3DElementBuffers eb;
        if (isTransparent) {
            eb = shell.getTransparentElementBuffers();
        } else {
            eb = shell.getElementBuffers();
        }
        GLArrayDataServer shellColorVBO = eb.getColorsVBO();
        // The buffer is unsealed so its client-side floats can be written in place.
        shellColorVBO.seal(false);
        FloatBuffer shellColorBuffer = (FloatBuffer) (shellColorVBO.getBuffer());
        shellColorVBO.setVBOEnabled(true);
        C3DHyperComponent comp;
        ((Buffer) shellColorBuffer).rewind();
        // The walk starts at the buffer start, so components must appear in the same order, with
        // the same vertex counts, as when the buffer was built.
        for (int a = 0; a < components.size(); a++) {
            comp = components.get(a);
            CColor3f color = comp.getColor();
            // Reading the first vertex's RGB moves the position forward by 3; alpha is not
            // compared, so a change in the engine's transparency alone does not trigger a rewrite.
            float[] bufferColor = new float[]{shellColorBuffer.get(), shellColorBuffer.get(), shellColorBuffer.get()};
            // E.g. for a 10-vertex component with an unchanged color, 3 floats were read and the
            // skip below moves 37 more, landing at float 40, the next component's first entry.
            if ((color.getColor()[0] != bufferColor[0]) || (color.getColor()[1] != bufferColor[1]) || (color.getColor()[2] != bufferColor[2])) {
                ((Buffer) shellColorBuffer).position(shellColorBuffer.position() - 3);
                // After stepping back 3 floats, each element refills its colors from the
                // component's start, with every other buffer passed as null.
                Iterator<CHyperObject> elements = Arrays.asList(comp.getElements()).iterator();
                CHyperObject hObj;
                while (elements.hasNext()) {
                    hObj = elements.next();
                    if (hObj instanceof CHyperMeshCache) {
                        this.initMeshCache((CHyperMeshCache) hObj, color, null, null, shellColorBuffer, null, null, null, eState, isTransparent);
                    } else if (hObj instanceof CHyperMesh) {
                        this.initMeshes((CHyperMesh) hObj, color, null, null, shellColorBuffer, null, null, null, eState, isTransparent);
                    } else if (hObj instanceof CHyperSolidReuse) {
                        this.initReuse((CHyperSolidReuse) hObj, color, null, null, shellColorBuffer, null, null, null, eState, isTransparent);
                    }
                }
            } else {
                // color unchanged: skip the rest of this component's RGBA entries
                ((Buffer) shellColorBuffer).position(shellColorBuffer.position() + (comp.getVertexCount() * 4 - 3));
            }
        }
        return eb;
    }

    /**
     * Nothing to release at this level unless a subclass overrides it.
     */
    public void dispose(GLAutoDrawable drawable) {
    }

    public abstract void destroyShell(GLAutoDrawable drawable, C3DSpatialShell shell);

    public abstract void makeTransparent(float alpha);

    public abstract void makeOpaque();

    public void setDrawEdge(boolean drawEdge) {
        this.drawEdge = drawEdge;
    }

    public boolean isDrawEdge() {
        return drawEdge;
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public ShaderState getAttachedShaderObject() {
        return null;
    }
}

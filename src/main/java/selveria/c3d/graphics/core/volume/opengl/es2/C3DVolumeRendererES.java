/*
 * Keeps a list of box and extruded-outline volumes and draws them through JOGL with its own GLSL
 * program. Any change to the list, or a color change flagged from outside, makes the next
 * renderVolumes call rebuild one shared set of buffers: positions, colors, encoded pick codes,
 * triangle indices and line indices. initVolume and initComplexVolume each append one volume's
 * geometry and return the next free vertex index. renderVolumes draws edge lines and then filled
 * faces, while renderVolumesSelection draws the same triangles with per-face pick codes in place
 * of colors. The shader program is built lazily on the first renderVolumes call, so the selection
 * pass relies on a normal render having built the buffers first.
 */
package selveria.c3d.graphics.core.volume.opengl.es2;

import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.utils.tess.sweep.C3DSweepTriangulator;
import selveria.c3d.graphics.core.volume.C3DComplexVolume;
import selveria.c3d.graphics.core.volume.C3DVolume;
import selveria.c3d.graphics.core.volume.C3DVolumeEncoder;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CVolume;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLUniformData;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class C3DVolumeRendererES {
    /**
     * Projection matrix uniform, refilled from the camera before every draw.
     */
    private GLUniformData prj;
    private GLUniformData view;
    /**
     * Global factor sent as u_globala: 0.8 while edges are drawn, 1.0 for faces and the selection
     * pass.
     */
    private GLUniformData colorFactor;
    private ArrayList<CVolume> volumes = new ArrayList();
    /**
     * Set by any change to the volume list; together with colorModified it tells initVolumes to
     * rebuild every buffer.
     */
    private boolean modified = false;
    /**
     * Raised from outside through setColorModified so that color changes also force a full
     * rebuild, because colors are baked into the vertex data.
     */
    private boolean colorModified = false;
    private boolean shaderInitizalized = false;
    /**
     * Line index buffer for the edges, replaced on every rebuild; renderVolumes skips the edge
     * pass while it is null.
     */
    GLArrayDataServer lines = null;
    /**
     * Total vertices written by the last rebuild; when it is 0, both render methods draw nothing.
     */
    private int vertexCount = 0;
    /**
     * Buffer set from the last rebuild that had vertices; null until then, which keeps
     * renderVolumesSelection from drawing.
     */
    private C3DElementBuffers buffers;
    private static final String VERTEX_SHADER_NAME = "volume_vertex_shader";
    private static final String FRAG_SHADER_NAME = "volume_frag_shader";
    /**
     * Whole-volume color for selected volumes; its alpha is overwritten with the volume's
     * transparency when it is used.
     */
    private CColor3f selectionColor = new CColor3f(1.0F, 0.0F, 0.0F, 0.8F);
    /**
     * Context object whose getObject() is cast to I3DCamera to read the projection and view
     * matrices.
     */
    private IContextObject camera;
    private C3DSweepTriangulator triangulator;
    /**
     * Holds the program and the attribute ownership for this renderer; every program switch and
     * uniform upload here goes through it.
     */
    private ShaderState shaderState;

    public C3DVolumeRendererES(IContextObject camera) {
        this.camera = camera;
        this.triangulator = new C3DSweepTriangulator(false);
        this.shaderState = new ShaderState();
    }

    /**
     * A volume is rejected when one already in the list has the same name, ignoring case, and a
     * volume class of the same name. A volume with a null name skips that test and is always
     * added, so several unnamed volumes of one class can coexist. Only an accepted volume gets
     * this renderer set and raises the rebuild flag.
     */
    public void addVolume(CVolume volume) {
        boolean canAdd = true;

        for(int i = 0; i < this.volumes.size(); ++i) {
            CVolume v = this.volumes.get(i);
            if (volume.getName() != null && volume.getName().equalsIgnoreCase(v.getName()) && volume.getVolumeClass().getName().equalsIgnoreCase(v.getVolumeClass().getName())) {
                canAdd = false;
                break;
            }
        }

        if (canAdd) {
            this.volumes.add(volume);
            volume.setRenderer(this);
            this.modified = true;
        }

    }

    /**
     * Detaches the renderer and raises the rebuild flag even when the volume was not in the list.
     */
    public void removeVolume(CVolume vol) {
        vol.setRenderer((C3DVolumeRendererES)null);

        // remove every occurrence of the volume
        while(this.volumes.remove(vol)) {
        }

        this.modified = true;
    }

    /**
     * Each volume has its renderer cleared before the list is emptied, and the rebuild flag is
     * raised even for an empty list.
     */
    public void removeAllVolumes() {
        Iterator iterator = this.volumes.iterator();

        while(iterator.hasNext()) {
            CVolume vol = (CVolume)iterator.next();
            vol.setRenderer((C3DVolumeRendererES)null);
        }

        this.volumes.clear();
        this.modified = true;
    }

    public boolean isModified() {
        return this.modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isColorModified() {
        return this.colorModified;
    }

    public void setColorModified(boolean colorModified) {
        this.colorModified = colorModified;
    }

    /**
     * Loads the vertex and fragment shaders from the "shader" resource folder, with "shader/bin"
     * as the binary folder, and links them. A link failure is only printed to System.err, and the
     * method returns true in every case. The projection, view and u_globala uniforms are created
     * here, so this must run before any draw that uploads them.
     */
    private boolean initShaderProgram(GL2ES2 gl, IContextObject camera) {
        // The last argument keeps the source mutable so addGLSLVersion can prepend the version line.
        ShaderCode vp0 = ShaderCode.create(gl, GL2ES2.GL_VERTEX_SHADER, C3DVolumeRendererES.class, "shader", "shader/bin", "volume_vertex_shader", true);
        ShaderCode fp0 = ShaderCode.create(gl, GL2ES2.GL_FRAGMENT_SHADER, C3DVolumeRendererES.class, "shader", "shader/bin", "volume_frag_shader", true);
        vp0.addGLSLVersion(gl);
        fp0.addGLSLVersion(gl);
        ShaderProgram sp0 = new ShaderProgram();
        sp0.add(vp0);
        sp0.add(fp0);
        sp0.init(gl);
        this.shaderState.attachShaderProgram(gl, sp0, false);
        // Attribute locations are bound before linking because bindings take effect only at link
        // time: positions go to 0, colors (or pick codes) to 1, normals to 2.
        this.shaderState.bindAttribLocation(gl, 0, "_vertices");
        this.shaderState.bindAttribLocation(gl, 1, "_colors");
        this.shaderState.bindAttribLocation(gl, 2, "_normals");
        if (!sp0.link(gl, System.err)) {
            System.err.println("C3D Volume shader: cannot link program");
        }

        // Each uniform gets a 4x4 float buffer from a fresh CMat4, which the camera then fills
        // with its current matrix.
        this.prj = new GLUniformData("u_matrixProj", 4, 4, (new CMat4()).createFloatBuffer());
        this.view = new GLUniformData("u_matrixView", 4, 4, (new CMat4()).createFloatBuffer());
        this.prj = ((I3DCamera)camera.getObject()).getUniformPrjMatrix(this.prj);
        this.view = ((I3DCamera)camera.getObject()).getUniformViewMatrix(this.view);
        this.colorFactor = new GLUniformData("u_globala", 1.0F);
        // The uniforms can only be uploaded while the program is in use, so it is switched on and
        // off around the upload.
        this.shaderState.useProgram(gl, true);
        this.shaderState.uniform(gl, this.prj);
        this.shaderState.uniform(gl, this.view);
        this.shaderState.uniform(gl, this.colorFactor);
        this.shaderState.useProgram(gl, false);
        return true;
    }

    /**
     * Does nothing when no volumes are registered. It builds the shader once, calls initVolumes to
     * rebuild the buffers if anything changed, and draws only when the last rebuild produced
     * vertices. The position and color arrays stay enabled for both the line pass and the face
     * pass.
     */
    public void renderVolumes(GLAutoDrawable drawable, ShaderState shaderState) {
        if (this.volumes.size() != 0) {
            GL2ES2 gl = drawable.getGL().getGL2ES2();
            if (!this.shaderInitizalized) {
                this.initShaderProgram(gl, this.camera);
                this.shaderInitizalized = true;
            }

            // initVolumes always returns true, so this test never skips drawing.
            if (this.initVolumes(drawable)) {
                if (this.vertexCount != 0) {
                    // The camera matrices are read again on every frame, so camera movement needs
                    // no rebuild.
                    this.prj = ((I3DCamera)this.camera.getObject()).getUniformPrjMatrix(this.prj);
                    this.view = ((I3DCamera)this.camera.getObject()).getUniformViewMatrix(this.view);
                    this.shaderState.useProgram(gl, true);
                    this.shaderState.uniform(gl, this.prj);
                    this.shaderState.uniform(gl, this.view);
                    this.buffers.getVerticesVBO().enableBuffer(gl, true);
                    this.buffers.getColorsVBO().enableBuffer(gl, true);
                    if (this.lines != null) {
                        this.colorFactor.setData(0.8F);
                        this.shaderState.uniform(gl, this.colorFactor);
                        gl.glLineWidth(3.0F);
                        this.lines.bindBuffer(gl, true);
                        // Indices start at offset 0 of the bound element buffer.
                        gl.glDrawElements(GL2ES2.GL_LINES, this.lines.getBuffer().limit(), GL2ES2.GL_UNSIGNED_INT, 0L);
                        this.lines.bindBuffer(gl, false);
                        gl.glLineWidth(1.0F);
                    }

                    this.colorFactor.setData(1.0F);
                    this.shaderState.uniform(gl, this.colorFactor);
                    // Pushing the filled faces slightly back lets the edges drawn just before stay
                    // visible where they share depth with a face.
                    gl.glEnable(GL2ES2.GL_POLYGON_OFFSET_FILL);
                    gl.glPolygonOffset(1.0F, 1.0F);
                    this.buffers.getFaces().bindBuffer(gl, true);
                    // 3 indices per triangle.
                    gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.buffers.getFaceCount() * 3, GL2ES2.GL_UNSIGNED_INT, 0L);
                    gl.glDisable(GL2ES2.GL_POLYGON_OFFSET_FILL);
                    this.buffers.getFaces().bindBuffer(gl, false);
                    this.buffers.getColorsVBO().enableBuffer(gl, false);
                    this.buffers.getVerticesVBO().enableBuffer(gl, false);
                    this.shaderState.useProgram(gl, false);
                }
            }
        }
    }

    /**
     * Draws the filled triangles for picking, with the pick-code array enabled in place of the
     * colors. It never calls initVolumes, so it draws whatever the last renderVolumes built. Edges
     * and polygon offset are left out of this pass.
     */
    public void renderVolumesSelection(GLAutoDrawable drawable, ShaderState shaderState) {
        if (this.volumes.size() != 0) {
            if (this.buffers != null) {
                if (this.vertexCount != 0) {
                    GL2ES2 gl = drawable.getGL().getGL2ES2();
                    this.prj = ((I3DCamera)this.camera.getObject()).getUniformPrjMatrix(this.prj);
                    this.view = ((I3DCamera)this.camera.getObject()).getUniformViewMatrix(this.view);
                    this.colorFactor.setData(1.0F);
                    this.shaderState.useProgram(gl, true);
                    this.shaderState.uniform(gl, this.prj);
                    this.shaderState.uniform(gl, this.view);
                    this.shaderState.uniform(gl, this.colorFactor);
                    this.buffers.getVerticesVBO().enableBuffer(gl, true);
                    // The pick-code array was created under the attribute name "_colors", so
                    // enabling it feeds encoded volume and face codes through the color input of
                    // the same shader.
                    this.buffers.getObjectVBO().enableBuffer(gl, true);
                    this.buffers.getFaces().bindBuffer(gl, true);
                    gl.glDrawElements(GL2ES2.GL_TRIANGLES, this.buffers.getFaceCount() * 3, GL2ES2.GL_UNSIGNED_INT, 0L);
                    this.buffers.getFaces().bindBuffer(gl, false);
                    this.buffers.getObjectVBO().enableBuffer(gl, false);
                    this.buffers.getVerticesVBO().enableBuffer(gl, false);
                    this.shaderState.useProgram(gl, false);
                }
            }
        }
    }

    /**
     * Triangulates the volume's outline with the sweep triangulator and stores the triangles on
     * the volume. initVolumes reads them as the cap faces, and they are made only when the volume
     * has no cache yet.
     */
    private void geenrateComplexVolumeCache(C3DComplexVolume volume) {
        CSGLoops loop = new CSGLoops(10, volume.getVertices());
        volume.setCache(this.triangulator.generateLoop(loop));
    }

    /**
     * Rebuilds every GPU buffer when either change flag is set; otherwise it keeps the current
     * buffers. The first loop counts vertices and triangles, and these sizes must match what
     * initVolume and initComplexVolume write, or their puts overflow the buffers. It returns true
     * in every case.
     */
    private boolean initVolumes(GLAutoDrawable drawable) {
        GL2ES2 gl = drawable.getGL().getGL2ES2();
        if (!this.modified && !this.colorModified) {
            return true;
        } else {
            // The flags are cleared before the rebuild starts, so a change flagged during the
            // rebuild is only seen on a later frame.
            this.modified = false;
            this.colorModified = false;
            this.vertexCount = 0;
            int triangleCount = 0;

            for(int i = 0; i < this.volumes.size(); ++i) {
                CVolume vol = this.volumes.get(i);
                if (vol.isValid()) {
                    if (vol instanceof C3DVolume) {
                        if (vol.isShowing() && vol.isValid()) {
                            // A box has 6 faces with 4 vertices each, giving 24 vertices, and each
                            // face is split into 2 triangles, giving 12. Faces do not share
                            // vertices, so each face can carry its own color and pick code.
                            this.vertexCount += 24;
                            triangleCount += 12;
                        }
                    } else if (vol instanceof C3DComplexVolume && vol.isShowing() && vol.isValid()) {
                        C3DComplexVolume cVol = (C3DComplexVolume)vol;
                        // An outline of n points gives 2n cap vertices, bottom and top, and the
                        // same 2n again as separate side-wall copies, 4n in all. The triangle
                        // count is two caps of cached triangles plus 2 per side quad. For a square
                        // with n = 4 and 2 cached triangles: 16 vertices and 2*2 + 8 = 12
                        // triangles.
                        int nbUnique = cVol.getVertexCount() * 2;
                        this.vertexCount += nbUnique * 2;
                        if (cVol.getCache() == null) {
                            this.geenrateComplexVolumeCache(cVol);
                        }

                        triangleCount += cVol.getCache().size() * 2 + nbUnique;
                    }
                }
            }

            // With nothing visible, the old buffers are left in place but no longer drawn, since
            // both render methods test vertexCount.
            if (this.vertexCount == 0) {
                return true;
            } else {
                // The previous buffer set is released before a new one is built.
                if (this.buffers != null) {
                    // The old arrays are detached from the shader state before their GL objects
                    // are destroyed.
                    this.shaderState.ownAttribute(this.buffers.getVerticesVBO(), false);
                    this.shaderState.ownAttribute(this.buffers.getColorsVBO(), false);
                    this.shaderState.ownAttribute(this.buffers.getObjectVBO(), false);
                    this.buffers.getVerticesVBO().destroy(gl);
                    this.buffers.getColorsVBO().destroy(gl);
                    this.buffers.getObjectVBO().destroy(gl);
                    this.buffers.getFaces().destroy(gl);
                }

                if (this.lines != null) {
                    this.lines.destroy(gl);
                }

                // Positions take 3 floats per vertex, and colors and pick IDs take 4.
                GLArrayDataServer vertices = GLArrayDataServer.createGLSL("_vertices", 3, GL2ES2.GL_FLOAT, false, this.vertexCount * 3, GL2ES2.GL_STATIC_DRAW);
                this.shaderState.ownAttribute(vertices, true);
                GLArrayDataServer colors = GLArrayDataServer.createGLSL("_colors", 4, GL2ES2.GL_FLOAT, false, this.vertexCount * 4, GL2ES2.GL_STATIC_DRAW);
                this.shaderState.ownAttribute(colors, true);
                // Created under the same attribute name as the colors, so the selection pass can
                // swap this array in for the colors.
                GLArrayDataServer objectIDs = GLArrayDataServer.createGLSL("_colors", 4, GL2ES2.GL_FLOAT, false, this.vertexCount * 4, GL2ES2.GL_STATIC_DRAW);
                this.shaderState.ownAttribute(objectIDs, true);
                FloatBuffer vertBuffer = (FloatBuffer)vertices.getBuffer();
                vertices.setVBOEnabled(true);
                FloatBuffer colorBuffer = (FloatBuffer)colors.getBuffer();
                colors.setVBOEnabled(true);
                FloatBuffer objectBuffer = (FloatBuffer)objectIDs.getBuffer();
                objectIDs.setVBOEnabled(true);
                // The face buffer holds 3 indices per counted triangle.
                GLArrayDataServer faces = GLArrayDataServer.createData(3, GL2ES2.GL_INT, triangleCount * 3, GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_ELEMENT_ARRAY_BUFFER);
                this.lines = GLArrayDataServer.createData(2, GL2ES2.GL_INT, this.vertexCount * 3, GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_ELEMENT_ARRAY_BUFFER);
                // Running vertex index threaded through the volumes: each fill method writes
                // indices starting at id and returns the first index after its own vertices.
                int id = 0;

                for(int i = 0; i < this.volumes.size(); ++i) {
                    CVolume vo = this.volumes.get(i);
                    if (vo.isShowing() && vo.isValid()) {
                        if (vo instanceof C3DVolume) {
                            id = this.initVolume((C3DVolume)vo, vertBuffer, null, colorBuffer, objectBuffer, (IntBuffer)faces.getBuffer(), (IntBuffer)this.lines.getBuffer(), id);
                        } else if (vo instanceof C3DComplexVolume) {
                            id = this.initComplexVolume((C3DComplexVolume)vo, vertBuffer, null, colorBuffer, objectBuffer, (IntBuffer)faces.getBuffer(), (IntBuffer)this.lines.getBuffer(), id);
                        }
                    }
                }

                // Sealing uploads the filled client buffers to the GPU. The index buffers are
                // rewound so that later draws read them from the start.
                vertices.seal(gl, true);
                colors.seal(gl, true);
                faces.seal(gl, true);
                faces.rewind();
                this.lines.seal(gl, true);
                this.lines.rewind();
                vertices.enableBuffer(gl, false);
                colors.enableBuffer(gl, false);
                if (objectIDs != null) {
                    objectIDs.seal(gl, true);
                    objectIDs.enableBuffer(gl, false);
                }

                // The finished arrays and the triangle count are stored together so that both
                // render methods draw from this single set.
                this.buffers = new C3DElementBuffers(vertices, null, faces);
                this.buffers.setColorsVBO(colors);
                this.buffers.setObjectVBO(objectIDs);
                this.buffers.setFaceCount(triangleCount);
                return true;
            }
        }
    }

    /**
     * Writes one box as six quads of four vertices, each quad getting its own face color and pick
     * code from encodeRGBA(volumeId, face). The selected face number, 1 to 6, chooses which quad
     * gets the face-selection color. The corners come from the low and high bounds: "t"/"b" is
     * high/low z, "l"/"r" is high/low y, and "Back"/"Front" is high/low x. It returns id + 24.
     */
    private int initVolume(C3DVolume vol, FloatBuffer pointBuffer, FloatBuffer normalsBuffer, FloatBuffer colorBuffer, FloatBuffer objectBuffer, IntBuffer faceBuffer, IntBuffer lines, int id) {
        float[] trBack = new float[]{vol.getHigh()[0], vol.getLow()[1], vol.getHigh()[2]};
        float[] trFront = new float[]{vol.getLow()[0], vol.getLow()[1], vol.getHigh()[2]};
        float[] tlFront = new float[]{vol.getLow()[0], vol.getHigh()[1], vol.getHigh()[2]};
        float[] tlBack = new float[]{vol.getHigh()[0], vol.getHigh()[1], vol.getHigh()[2]};
        float[] brBack = new float[]{vol.getHigh()[0], vol.getLow()[1], vol.getLow()[2]};
        float[] brFront = new float[]{vol.getLow()[0], vol.getLow()[1], vol.getLow()[2]};
        float[] blFront = new float[]{vol.getLow()[0], vol.getHigh()[1], vol.getLow()[2]};
        float[] blBack = new float[]{vol.getHigh()[0], vol.getHigh()[1], vol.getLow()[2]};
        float angle = vol.getAngle();
        CVector3f c;
        // With angle 0 the corners stay axis-aligned and the matrix work is skipped.
        if ((double)angle != 0.0D) {
            // rotate the box corners around the Z axis through its center
            float[] center = vol.getBoundingBox().getCenter();
            CMat4 orientation = (new CMat4()).setToTranslation(center[0], center[1], center[2]);
            orientation.mul((new CMat4()).setToRotation(0.0F, 0.0F, 1.0F, angle));
            orientation.mul((new CMat4()).setToTranslation(-center[0], -center[1], -center[2]));
            c = new CVector3f();
            trBack = c.set(trBack).mul(orientation).getCoord();
            trFront = c.set(trFront).mul(orientation).getCoord();
            tlFront = c.set(tlFront).mul(orientation).getCoord();
            tlBack = c.set(tlBack).mul(orientation).getCoord();
            brBack = c.set(brBack).mul(orientation).getCoord();
            brFront = c.set(brFront).mul(orientation).getCoord();
            blFront = c.set(blFront).mul(orientation).getCoord();
            blBack = c.set(blBack).mul(orientation).getCoord();
        }

        int selectedFace = vol.getSelectedFace();
        float[] selectedColor = vol.getFaceSelectionColor().getColor();
        // Face-selection highlights always use alpha 0.6, while the body color takes its alpha
        // from the volume's transparency.
        selectedColor[3] = 0.6F;
        float[] color = vol.getColor().getColor();
        if (vol.isSelected()) {
            color = this.selectionColor.getColor();
        }

        color[3] = vol.getTransparencyValue();
        float[] trBackVID = C3DVolumeEncoder.encodeRGBA(vol.getVolumeId(), 1);
        float[] faceColor;
        // Face 1 is the quad at high z.
        if (selectedFace == 1) {
            faceColor = selectedColor;
        } else {
            faceColor = color;
        }

        pointBuffer.put(trBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(trBackVID);
        pointBuffer.put(trFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(trBackVID);
        pointBuffer.put(tlFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(trBackVID);
        pointBuffer.put(tlBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(trBackVID);
        // Each quad is split into triangles (id, id+1, id+2) and (id, id+2, id+3), which share the
        // diagonal from id to id+2.
        faceBuffer.put(id);
        faceBuffer.put(id + 1);
        faceBuffer.put(id + 2);
        faceBuffer.put(id);
        faceBuffer.put(id + 2);
        faceBuffer.put(id + 3);
        // The high-z and low-z quads each add a closed loop of four edges.
        lines.put(id);
        lines.put(id + 1);
        lines.put(id + 1);
        lines.put(id + 2);
        lines.put(id + 2);
        lines.put(id + 3);
        lines.put(id + 3);
        lines.put(id);
        id += 4;
        float[] blFrontVID = C3DVolumeEncoder.encodeRGBA(vol.getVolumeId(), 2);
        // Face 2 is the quad at low z.
        if (selectedFace == 2) {
            faceColor = selectedColor;
        } else {
            faceColor = color;
        }

        pointBuffer.put(brFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(blFrontVID);
        pointBuffer.put(brBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(blFrontVID);
        pointBuffer.put(blBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(blFrontVID);
        pointBuffer.put(blFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(blFrontVID);
        faceBuffer.put(id);
        faceBuffer.put(id + 1);
        faceBuffer.put(id + 2);
        faceBuffer.put(id);
        faceBuffer.put(id + 2);
        faceBuffer.put(id + 3);
        lines.put(id);
        lines.put(id + 1);
        lines.put(id + 1);
        lines.put(id + 2);
        lines.put(id + 2);
        lines.put(id + 3);
        lines.put(id + 3);
        lines.put(id);
        id += 4;
        float[] tlBackVID = C3DVolumeEncoder.encodeRGBA(vol.getVolumeId(), 4);
        // Face 4 is the quad at high y.
        if (selectedFace == 4) {
            faceColor = selectedColor;
        } else {
            faceColor = color;
        }

        pointBuffer.put(tlBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(tlBackVID);
        pointBuffer.put(tlFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(tlBackVID);
        pointBuffer.put(blFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(tlBackVID);
        pointBuffer.put(blBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(tlBackVID);
        faceBuffer.put(id);
        faceBuffer.put(id + 1);
        faceBuffer.put(id + 2);
        faceBuffer.put(id);
        faceBuffer.put(id + 2);
        faceBuffer.put(id + 3);
        // Each side quad adds only two segments, (id+1, id+2) and (id+3, id), which are two of the
        // four vertical edges; the horizontal edges are already in the two loops.
        lines.put(id + 1);
        lines.put(id + 2);
        lines.put(id + 3);
        lines.put(id);
        id += 4;
        float[] trFrontVID = C3DVolumeEncoder.encodeRGBA(vol.getVolumeId(), 3);
        // Face 3 is the quad at low y.
        if (selectedFace == 3) {
            faceColor = selectedColor;
        } else {
            faceColor = color;
        }

        pointBuffer.put(brBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(trFrontVID);
        pointBuffer.put(brFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(trFrontVID);
        pointBuffer.put(trFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(trFrontVID);
        pointBuffer.put(trBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(trFrontVID);
        faceBuffer.put(id);
        faceBuffer.put(id + 1);
        faceBuffer.put(id + 2);
        faceBuffer.put(id);
        faceBuffer.put(id + 2);
        faceBuffer.put(id + 3);
        lines.put(id + 1);
        lines.put(id + 2);
        lines.put(id + 3);
        lines.put(id);
        id += 4;
        float[] blBackVID = C3DVolumeEncoder.encodeRGBA(vol.getVolumeId(), 6);
        // Face 6 is the quad at low x.
        if (selectedFace == 6) {
            faceColor = selectedColor;
        } else {
            faceColor = color;
        }

        pointBuffer.put(brFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(blBackVID);
        pointBuffer.put(blFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(blBackVID);
        pointBuffer.put(tlFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(blBackVID);
        pointBuffer.put(trFront);
        colorBuffer.put(faceColor);
        objectBuffer.put(blBackVID);
        faceBuffer.put(id);
        faceBuffer.put(id + 1);
        faceBuffer.put(id + 2);
        faceBuffer.put(id);
        faceBuffer.put(id + 2);
        faceBuffer.put(id + 3);
        lines.put(id + 1);
        lines.put(id + 2);
        lines.put(id + 3);
        lines.put(id);
        id += 4;
        float[] trTopVID = C3DVolumeEncoder.encodeRGBA(vol.getVolumeId(), 5);
        // Face 5 is the quad at high x.
        if (selectedFace == 5) {
            faceColor = selectedColor;
        } else {
            faceColor = color;
        }

        pointBuffer.put(tlBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(trTopVID);
        pointBuffer.put(blBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(trTopVID);
        pointBuffer.put(brBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(trTopVID);
        pointBuffer.put(trBack);
        colorBuffer.put(faceColor);
        objectBuffer.put(trTopVID);
        faceBuffer.put(id);
        faceBuffer.put(id + 1);
        faceBuffer.put(id + 2);
        faceBuffer.put(id);
        faceBuffer.put(id + 2);
        faceBuffer.put(id + 3);
        lines.put(id);
        lines.put(id + 1);
        lines.put(id + 2);
        lines.put(id + 3);
        return id + 4;
    }

    /**
     * Extrudes the outline from minZ to maxZ. Vertices are laid out from id as four runs of n: the
     * bottom ring, the top ring, a bottom copy for the walls and a top copy for the walls. The
     * bottom cap uses pick code 2, the top cap code 1 and the walls code 0, and the selected face
     * number picks which of these gets the face-selection color. It returns id + 4n; for n = 4 and
     * id = 0 that is 16.
     */
    private int initComplexVolume(C3DComplexVolume vol, FloatBuffer pointBuffer, FloatBuffer normalsBuffer, FloatBuffer colorBuffer, FloatBuffer objectBuffer, IntBuffer faceBuffer, IntBuffer lines, int id) {
        ArrayList<CSGVertex> sVertices = vol.getVertices();
        ArrayList<CHMTriangle> cache = vol.getCache();
        float minz = vol.getMinZ();
        float maxz = vol.getMaxZ();
        float[] selectionColor = vol.getFaceSelectionColor().getColor();
        selectionColor[3] = 0.6F;
        int selectedFace = vol.getSelectedFace();
        float[] color = vol.getColor().getColor();
        if (vol.isSelected()) {
            color = this.selectionColor.getColor();
        }

        color[3] = vol.getTransparencyValue();
        float[] bottomID = C3DVolumeEncoder.encodeRGBA(vol.getVolumeId(), 2);
        float[] bottomColor;
        if (selectedFace == 2) {
            bottomColor = selectionColor;
        } else {
            bottomColor = color;
        }

        // index of the first bottom vertex, used by the cap triangles
        int baseID = id;
        int firstID = id;
        int size = sVertices.size();

        CSGVertex v;
        // bottom outline
        for(int i = 0; i < size; ++i) {
            v = sVertices.get(i);
            pointBuffer.put(v.getCoord()[0]);
            pointBuffer.put(v.getCoord()[1]);
            pointBuffer.put(minz);
            colorBuffer.put(bottomColor);
            objectBuffer.put(bottomID);
            // The last bottom point links back to firstID, which closes the outline loop.
            if (i == size - 1) {
                lines.put(id);
                lines.put(firstID);
            } else {
                lines.put(id);
                lines.put(id + 1);
            }

            ++id;
        }

        float[] topID = C3DVolumeEncoder.encodeRGBA(vol.getVolumeId(), 1);
        float[] topColor;
        if (selectedFace == 1) {
            topColor = selectionColor;
        } else {
            topColor = color;
        }

        // id is no longer advanced, so it stays at the first top vertex and the last segment can
        // close back to it, while firstID walks the top ring.
        firstID = id;

        // top outline plus vertical edges down to the bottom outline
        for(int i = 0; i < size; ++i) {
            v = sVertices.get(i);
            pointBuffer.put(v.getCoord()[0]);
            pointBuffer.put(v.getCoord()[1]);
            pointBuffer.put(maxz);
            colorBuffer.put(topColor);
            objectBuffer.put(topID);
            if (i == size - 1) {
                lines.put(firstID);
                lines.put(id);
            } else {
                lines.put(firstID);
                lines.put(firstID + 1);
            }

            // Each top point also gets a vertical segment to the bottom point n indices earlier,
            // the same outline position one ring down.
            lines.put(firstID);
            lines.put(firstID - size);
            ++firstID;
        }

        // bottom and top caps from the triangulated outline
        Iterator iterator = cache.iterator();

        while(iterator.hasNext()) {
            CHMTriangle tri = (CHMTriangle)iterator.next();
            faceBuffer.put(tri.getVertices()[0].getVertexID() + baseID);
            faceBuffer.put(tri.getVertices()[1].getVertexID() + baseID);
            faceBuffer.put(tri.getVertices()[2].getVertexID() + baseID);
            faceBuffer.put(tri.getVertices()[0].getVertexID() + size + baseID);
            faceBuffer.put(tri.getVertices()[1].getVertexID() + size + baseID);
            faceBuffer.put(tri.getVertices()[2].getVertexID() + size + baseID);
        }

        // Walls use the body color, or the face-selection color when face 0 is selected, and their
        // pick code comes from encodeRGBA(volumeId, 0).
        float[] sideID = new float[]{color[0] * 1.0F, color[1] * 1.0F, color[2] * 1.0F, color[3]};
        float[] sideValues = C3DVolumeEncoder.encodeRGBA(vol.getVolumeId(), 0);
        if (selectedFace == 0) {
            sideID = selectionColor;
        }

        // firstIndex counts past the 2n wall vertices, so the return value is the next free index
        // after this volume.
        int firstIndex = firstID;
        iterator = sVertices.iterator();

        // side walls get their own copies of the bottom and top vertices
        while(iterator.hasNext()) {
            v = (CSGVertex)iterator.next();
            pointBuffer.put(v.getCoord()[0]);
            pointBuffer.put(v.getCoord()[1]);
            pointBuffer.put(minz);
            colorBuffer.put(sideID);
            objectBuffer.put(sideValues);
            ++firstIndex;
        }

        iterator = sVertices.iterator();

        while(iterator.hasNext()) {
            v = (CSGVertex)iterator.next();
            pointBuffer.put(v.getCoord()[0]);
            pointBuffer.put(v.getCoord()[1]);
            pointBuffer.put(maxz);
            colorBuffer.put(sideID);
            objectBuffer.put(sideValues);
            ++firstIndex;
        }

        for(int i = 0; i < size; ++i) {
            // The modulo wraps the last wall to the first point. With n = 4 and firstID = 8, i = 3
            // gives triangles (12, 15, 11) and (8, 12, 11).
            int nextI = (i + 1) % size;
            faceBuffer.put(nextI + size + firstID);
            faceBuffer.put(i + size + firstID);
            faceBuffer.put(i + firstID);
            faceBuffer.put(nextI + firstID);
            faceBuffer.put(nextI + size + firstID);
            faceBuffer.put(i + firstID);
        }

        return firstIndex;
    }

    /**
     * Only the shader flag is cleared, so the next renderVolumes builds and links the program
     * again.
     */
    public void dispose(GLAutoDrawable drawable) {
        this.shaderInitizalized = false;
    }
}

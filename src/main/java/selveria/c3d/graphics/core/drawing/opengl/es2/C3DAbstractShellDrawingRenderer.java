/*
 * Base for renderers that draw a C3DSpatialDrawingShell. initialize looks at the shell's edit
 * flags and either rebuilds all buffers through the subclass's initializeBuffers or only rewrites
 * colours in the existing colour buffers. It then clears the edit counts it read before the
 * rebuild. Opaque and transparent shapes are gathered and buffered separately, and each path
 * handles the opaque set first. Subclasses provide the selection, shaded and overlap passes,
 * disposal and transparency switching.
 */
package selveria.c3d.graphics.core.drawing.opengl.es2;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.opengl.C3DShape2DBuffers;
import selveria.c3d.graphics.core.drawing.shell.C3DSpatialDrawingShell;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public abstract class C3DAbstractShellDrawingRenderer {

    /**
     * Static, so it is shared by every renderer instance. It is set true after each initialize
     * that rebuilds, updates colours or divides, and it is never reset in this class.
     */
    protected static boolean initializing;
    protected IContextObject camera;

    protected C3DAbstractShellDrawingRenderer() {
    }

    public void setCamera(IContextObject camera) {
        this.camera = camera;
    }

    /**
     * A full edit takes priority over a colour-only edit, and the colour path runs only when the
     * shell is not edited.
     */
    protected void initialize(GLAutoDrawable gl, C3DSpatialDrawingShell shell, C3DEngineState state) {
        if (shell.isEdited()) {
            // The counts are read before rebuilding, so edits that arrive during the rebuild
            // survive the subtraction. For example, 3 edits before and 5 after leaves 2, which
            // keeps the shell edited.
            int prevEditCount = shell.getEditCount();
            int prevColorEditCount = shell.getColorEditCount();
            // the shell was divided because it held too many vertices;
            // keep the edit counts and skip the buffer initialization
            if (!initializeShapes(gl, shell, state)) {
                initializing = true;
                return;
            }
            shell.updateEditCount(-1 * prevEditCount);
            shell.updateColorEditCount(-1 * prevColorEditCount);

            // A non-zero remainder leaves the shell edited, so a later initialize rebuilds it
            // again.
            if (shell.isEdited()) {
                System.err.println("Regenerating: missed some edits!");
            }
            initializing = true;
            if (CSystemChecker.isDesktopArch()) {
                System.gc();
            }
            // The visible box is recomputed only after a full rebuild, since a colour update does
            // not move geometry.
            shell.computeVisibleBox();
        } else {
            if (shell.isColorEdited()) {
                int prevColorEditCount = shell.getColorEditCount();
                // the shell was divided because it held too many vertices;
                // keep the edit counts and skip the buffer initialization
                if (!initializeShapes(gl, shell, state)) {
                    initializing = true;
                    return;
                }
                shell.updateColorEditCount(-1 * prevColorEditCount);
                initializing = true;
                if (shell.isColorEdited()) {
                    System.err.println("Regenerating: missed some colors!");
                }

                if (CSystemChecker.isDesktopArch()) {
                    System.gc();
                }
            }
        }

    }

    /**
     * Returns false only when the shell was divided on mobile. In that case no buffers are touched
     * and the caller keeps the edit counts.
     */
    private boolean initializeShapes(GLAutoDrawable gl, C3DSpatialDrawingShell shell, C3DEngineState state) {

        int shapeCount = 0;
        int vertexCount = 0;
        int transparentShapeCount = 0;
        int lineCount = 0;
        int tVertexCount = 0;
        int tLineCount = 0;
        
        // collect the visible shapes, split into opaque and transparent ones
        ArrayList<CHyperShape2D> visibleShapes = new ArrayList<CHyperShape2D>();
        ArrayList<CHyperShape2D> visibleShapesTrans = new ArrayList<CHyperShape2D>();

        for (CHyperShape2D s : shell.getShapes()) {
            if (s.isVisible()) {
                if (!s.isTransparent()) {
                    shapeCount++;
                    vertexCount += s.getVertexCount();
                    lineCount += s.getLineCount();
                    visibleShapes.add(s);
                } else { // handle transparency
                    transparentShapeCount++;
                    tVertexCount += s.getVertexCount();
                    tLineCount += s.getLineCount();
                    visibleShapesTrans.add(s);
                }
            }
        }

        // The counts are stored before the division check, so the shell holds them even when it
        // divides.
        shell.setVertexCount(vertexCount, tVertexCount);
        shell.setShapeCount(shapeCount, transparentShapeCount);

        if (shell.isEdited()) {
            // on mobile, divide the shell when its vertex count exceeds the short range
            if (CSystemChecker.isMobileArch() && vertexCount > Short.MAX_VALUE) {
                shell.divide();
                return false;
            }
            // Each call receives only its own group's shape list and totals.
            initializeBuffers(shell, gl, visibleShapes, vertexCount, lineCount, state, false);
            // same for transparencies
            initializeBuffers(shell, gl, visibleShapesTrans, tVertexCount, tLineCount, state, true);

        } else {
            if (shell.isColorEdited()) {
                // handle colors update
                updateColorBuffers(shell, gl, visibleShapes, vertexCount, lineCount, state, false);
                // same for transparencies
                updateColorBuffers(shell, gl, visibleShapesTrans, tVertexCount, tLineCount, state, true);

            }
        }
        return true;
    }

    /**
     * Returns null when there are no vertices; otherwise returns the shell's existing buffer set
     * for the chosen group. The colour buffer must already hold the shapes in the same order as
     * visibleShapes, at four floats per vertex, because only each shape's first vertex is compared
     * with its current colour.
     */
    protected C3DShape2DBuffers updateColorBuffers(C3DSpatialDrawingShell shell, GLAutoDrawable gl, ArrayList<CHyperShape2D> visibleShapes, int vertexCount, int lineCount, C3DEngineState state, boolean transparency) {
        if (vertexCount == 0) {
            return null;
        }
        C3DShape2DBuffers set = transparency ? shell.getTransparentShapeBuffers() : shell.getShapeBuffers();

        GLArrayDataServer colors = set.getColorsVBO();

        // Unsealing lets the buffer be rewritten. Resealing and upload are left to later code.
        colors.seal(false);

        FloatBuffer buffer = (FloatBuffer) colors.getBuffer();
        colors.setVBOEnabled(true);

        ((Buffer) buffer).rewind();
        for (CHyperShape2D shape : visibleShapes) {
            CColor3f shapeColor = shape.getColor();
            float[] color = new float[3];

            // Reading 3 floats advances the position by 3, which the skip and rewrite branches
            // undo or complete.
            color[0] = buffer.get();
            color[1] = buffer.get();
            color[2] = buffer.get();

            if (shapeColor.getColor()[0] != color[0] || shapeColor.getColor()[1] != color[1] || shapeColor.getColor()[2] != color[2]) {

                ((Buffer) buffer).position(buffer.position() - 3);
                // Writes 4 floats per vertex. A 10-vertex shape gets 40 floats, which leaves the
                // position at the next shape; the skip branch reaches the same place with 10*4-3 =
                // 37.
                for (int j = 0; j < shape.getVertexCount(); j++) {
                    if (buffer != null) {
                        buffer.put(shapeColor.getRed());
                        buffer.put(shapeColor.getGreen());
                        buffer.put(shapeColor.getBlue());

                        // The alpha comes from the engine state's transparency for the transparent
                        // set and is always 1 for the opaque set.
                        if (transparency) {
                            buffer.put(state.transperancy);
                        } else {
                            buffer.put(1f);
                        }
                    }
                }
            } else {
                // color unchanged: skip the remaining RGBA values of this shape
                ((Buffer) buffer).position(buffer.position() + shape.getVertexCount() * 4 - 3);
            }

        }

        return set;

    }

    public abstract void dispose(GLAutoDrawable gl);

    /**
     * Does nothing by default; subclasses may override it to draw depth.
     */
    public void renderDepth(C3DSpatialDrawingShell shell, GLAutoDrawable gl, C3DEngineState state, CFrustum frustum) {
    }

    public abstract void renderSelection(C3DSpatialDrawingShell shell, GLAutoDrawable gl, C3DEngineState state, CFrustum frustum);

    /**
     * Returns whether the shell was drawn completely; C3DHyperDrawingsShell keeps this result as
     * its completeRender flag.
     */
    public abstract boolean renderShaded(C3DSpatialDrawingShell shell, GLAutoDrawable gl, C3DEngineState state, CFrustum frustum);

    /**
     * Called only after a complete previous pass, and its result replaces the completeRender flag.
     */
    public abstract boolean renderShadedOverlap(C3DSpatialDrawingShell shell, GLAutoDrawable gl, C3DEngineState state, CFrustum frustum);

    protected abstract void initializeBuffers(C3DSpatialDrawingShell shell, GLAutoDrawable gl, ArrayList<CHyperShape2D> visibleShapes, int vertexCount, int lineCount, C3DEngineState state, boolean transparency);

    public abstract void is2DMapLoaded(boolean truth);
    
    public abstract void destroyShell(GLAutoDrawable gl, C3DSpatialDrawingShell shell);

    public abstract void makeTransparent(float transperancy);

    public abstract void makeOpaque();

    /**
     * Returns null unless a subclass attaches a shader.
     */
    public ShaderState getAttachedShaderObject() {
        return null;
    }
}

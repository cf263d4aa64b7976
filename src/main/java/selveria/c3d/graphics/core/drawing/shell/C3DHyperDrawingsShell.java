/*
 * Holds one root spatial shell and one ES renderer. It feeds the shapes of added drawings into the
 * shell, flags shells as edited or colour-edited when shapes change, and forwards depth, selection
 * and shaded passes to the renderer. The available flag gates every pass, and completeRender
 * carries the result of one shaded pass into the next. Adding and removing drawings are
 * synchronized with each other, while clear and the render methods are not.
 */
package selveria.c3d.graphics.core.drawing.shell;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.opengl.es2.C3DAbstractShellDrawingRenderer;
import selveria.c3d.graphics.core.drawing.opengl.es2.C3DShellDrawingRendererES;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.util.HashMap;

public class C3DHyperDrawingsShell {

    /**
     * Replaced by a fresh shell in clear, so references obtained from getShell go stale after a
     * clear.
     */
    private C3DSpatialDrawingShell shell = new C3DSpatialDrawingShell();
    private C3DAbstractShellDrawingRenderer renderer = new C3DShellDrawingRendererES();
    private CFrustum frustum = null;
    private boolean available = true;
    private boolean is2DMapLoaded = false;
    /**
     * The first addDrawing on a desktop raises the static MAX_SHAPE_COUNT to 55000. Being static,
     * the new limit applies to every spatial shell.
     */
    private boolean sizeSet = false;
    /**
     * Starts true; colour changes set it false until a shaded pass reports completion.
     */
    private boolean completeRender = true;
    private IContextObject camera;

    public C3DHyperDrawingsShell(IContextObject cam, IContextObject context) {
        this.camera = cam;
        this.renderer.setCamera(cam);
    }

    public synchronized void addDrawing(CHyperDrawing drw) {
        if (!this.sizeSet) {
            this.sizeSet = true;
            if (CSystemChecker.isDesktopArch()) {
                C3DSpatialDrawingShell.MAX_SHAPE_COUNT = 55000;
            }
        }

        // A drawing with no shapes adds nothing, but the divide check still runs.
        HashMap<Integer, CHyperShape2D> shapes = drw.getShapes();
        if (shapes != null) {
            for (CHyperShape2D shp : shapes.values()) {
                shell.addShape(shp);
            }
        }
        if (shell.isDividable()) {            
                shell.divide();            
        }
        
    }

    /**
     * Unlike addDrawing, this does not check for null shapes and does not divide.
     */
    public synchronized void removeDrawing(CHyperDrawing drw) {
        for (CHyperShape2D s : drw.getShapes().values()) {
            shell.removeShape(s);
        }
    }

    public void is2DMapLoaded(boolean truth) {
        this.renderer.is2DMapLoaded(truth);
    }

    /**
     * Leaves available false, so every pass returns early and renderShaded disposes the renderer
     * until setAvailable(true) is called.
     */
    public void clear() {
        available = false;
        shell.clear();
        shell = new C3DSpatialDrawingShell();
    }

    public void componentUpdated(CHyperShape2D shape) {
        // A null shape marks the whole root shell as edited; otherwise only the sub-shell that
        // contains the shape is marked.
        if (shape == null) {
            shell.setEdited(true);
        } else {
            C3DSpatialDrawingShell holder = shell.contains(shape);
            if (holder != null) {
                holder.setEdited(true);
            }
        }
    }

    public void componentColorsUpdated(CHyperShape2D shape) {
        if (shape != null) {
            // Finds the shell through the shape's holder rather than by searching. Clearing
            // completeRender makes isFullyRendered report false until the next shaded pass.
            C3DSpatialDrawingShell holder = shape.getHolder();
            if (holder != null) {
                holder.setColorEdited(true);
                completeRender = false;
            }
        }
    }

    public boolean renderShaded(GLAutoDrawable gl, C3DEngineState state, int pass) {
        // While unavailable, the renderer is disposed on every call and completeRender is left as
        // it was.
        if (!isAvailable()) {
            renderer.dispose(gl);
        }
        if (!available) {
            return false;
        }

        // Pass 1 always draws. Any other pass draws overlap only after a complete previous pass;
        // otherwise it returns false without drawing.
        if (pass == 1) {
            completeRender = renderer.renderShaded(shell, gl, state, frustum);
        } else {
            // the overlap pass only runs when the previous pass was complete
            if (completeRender) {
                completeRender = renderer.renderShadedOverlap(shell, gl, state, frustum);
            }
        }
        return completeRender;
    }

    public void renderSelection(GLAutoDrawable gl, C3DEngineState state) {
        if (!available) {
            return;
        }
        renderer.renderSelection(shell, gl, state, frustum);
    }

    public void renderDepth(GLAutoDrawable gl, C3DEngineState state) {
        if (!available) {
            return;
        }
        renderer.renderDepth(shell, gl, state, frustum);
    }

    public void setFrustum(CFrustum frustum) {
        this.frustum = frustum;
    }

    public CBoundingBox getVisibleBox(boolean visibleOnly) {
        // A new box is filled on each call.
        CBoundingBox box = new CBoundingBox();
        shell.getVisibleBox(box, visibleOnly);
        return box;
    }

    public CBoundingBox getBoundingBox() {
        return shell.getBox();
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isFullyRendered() {
        return completeRender;
    }

    public ShaderState getAttachedShaderObject() {
        return renderer.getAttachedShaderObject();
    }

    /**
     * Marks the root shell edited and swaps in a new renderer that gets the stored camera.
     */
    public void inValidate() {
        shell.setEdited(true);
        renderer = new C3DShellDrawingRendererES();
        renderer.setCamera(camera);        
    }

    public int getCurrentVertexCount() {
        return shell.countVertices();
    }

    public int getCurrentLineCount() {
        return shell.countLines();
    }

    public C3DSpatialDrawingShell getShell() {
        return this.shell;
    }

    public void dispose(GLAutoDrawable gl) {
        // Reads the field once so the null check and the call use the same renderer.
        C3DAbstractShellDrawingRenderer renderer = this.renderer;
        if (renderer != null) {
            renderer.dispose(gl);
        }
    }

    public void makeTransparent(float transperancy) {
        C3DAbstractShellDrawingRenderer renderer = this.renderer;
        if (renderer != null) {
            renderer.makeTransparent(transperancy);
        }
    }

    public void makeOpaque() {
        C3DAbstractShellDrawingRenderer renderer = this.renderer;
        if(renderer != null) {
            renderer.makeOpaque();
        }
    }
}

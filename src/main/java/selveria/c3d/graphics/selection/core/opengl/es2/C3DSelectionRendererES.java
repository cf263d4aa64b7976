/*
 * Base type for selection renderers: callers pass both a spatial shell and a drawing shell, each
 * subclass renders the one it handles, and dispose releases its GL program.
 */
package selveria.c3d.graphics.selection.core.opengl.es2;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.drawing.shell.C3DSpatialDrawingShell;
import selveria.c3d.graphics.core.hyper.shell.C3DSpatialShell;

import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;

public abstract class C3DSelectionRendererES {

    public abstract boolean renderShaded(C3DSpatialShell shell, C3DSpatialDrawingShell drawingShell, GLAutoDrawable drawable, C3DEngineState cullingManager, CFrustum clippingFrustum, CColor3f selectionColor);
    public abstract void dispose(GLAutoDrawable drawable);
}

/*
 * Contract for highlight renderers: draw one component or an array of components within a frustum,
 * with an optional highlight color and a boolean result. dispose releases the renderer's GL
 * resources.
 */
package selveria.c3d.graphics.selection.highlight.opengl;

import selveria.c3d.graphics.core.common.CFrustum;

import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;

public abstract class C3DHighlightRendererES {

    public abstract boolean renderShaded(CComponent component,GLAutoDrawable drawable, C3DEngineState state, CFrustum frustum, CColor3f color);
    public abstract boolean renderShaded(CComponent[] components,GLAutoDrawable drawable, C3DEngineState state,CFrustum frustum, CColor3f color);
    public abstract void dispose(GLAutoDrawable drawable);
    
    
}

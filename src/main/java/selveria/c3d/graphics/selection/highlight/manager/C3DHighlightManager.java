/*
 * Tracks which components are highlighted in the 3D view and draws them in a render pass
 * registered with the rendering engine. preInit publishes the default color and listens for color
 * changes, init resolves required and optional context objects, and start builds the two renderers
 * and hooks load, layer and visibility events. highlight and highlightObjects store either one
 * component or an array, never both, and ask the scene animator to refresh. The inner
 * HighlightRenderer reads that shared state every frame and draws it with whichever renderer the
 * last load event picked.
 */
package selveria.c3d.graphics.selection.highlight.manager;

import selveria.c3d.graphics.core.annotation.base.CAnnotationContainer;
import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.selection.highlight.base.I3DHighlightManager;
import selveria.c3d.graphics.selection.highlight.opengl.C3DDrawingHighlightRendererES;
import selveria.c3d.graphics.selection.highlight.opengl.C3DHighlightRendererES;
import selveria.c3d.graphics.selection.highlight.opengl.C3DModelHighlightRendererES;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.IComponentPropertyListener;
import com.selveria.c3d.core.kernel.IComponentPropertyManager;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.load.ILoadManagerListener;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.project.property.CPropertyEvent;
import com.selveria.c3d.core.project.property.IPropertyListener;
import com.selveria.c3d.core.project.property.IPropertyManager;
import com.selveria.c3d.graphics.common.layer.CLayerListManagerEvent;
import com.selveria.c3d.graphics.common.layer.ILayerListManager;
import com.selveria.c3d.graphics.common.layer.ILayerListManagerListener;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngineHandler;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;

import java.util.Enumeration;

public class C3DHighlightManager extends CAppObject implements I3DHighlightManager
{
    /**
     * Limit on drawable leaves under a container for a single highlight; highlight drops a
     * container holding more, e.g. 301 leaves.
     */
    private static int MAX_COUNT = 300;

    private IContextObject renderingEngine = null;

    private I3DSceneAnimator animator = null;

    private IContextObject camera = null;

    private IContextObject clippingPlaneManager = null;

    private IContextObject loadManager = null;

    private IContextObject drawingLoadManager = null;

    private IContextObject componentPropertiesManager = null;

    private IContextObject layerListManager = null;

    private IContextObject propertyManager = null;

    private IContextObject drawingManager = null;

    /**
     * Single highlighted component; highlight and highlightObjects keep at most one of this and
     * highlightedObjects non-null.
     */
    private CComponent highlightedObject = null;

    private CComponent[] highlightedObjects = null;

    private C3DDrawingHighlightRendererES drawingRenderer = null;

    private C3DModelHighlightRendererES modelRenderer = null;

    /**
     * Active renderer, set to modelRenderer in start and switched between the two by load events.
     */
    private C3DHighlightRendererES renderer = null;
    
    /**
     * Default highlight color, RGB (1,1,0), also published as HIGHLIGHT_COLOR in preInit.
     */
    private CColor3f DEFAULT_COLOR = new CColor3f(1.0f,1.0f,0.0f);

    /**
     * Latest color from the property listener, handed to the renderer once through
     * shouldUpdateColor.
     */
    private CColor3f currentColor = null;
    
    /**
     * Raised on a color change and cleared by the first frame that passes currentColor on, so
     * later frames pass null.
     */
    private boolean shouldUpdateColor = false;

    public void preInit(IContextManager contextManager) throws Exception
    {
        super.preInit(contextManager);
        currentColor = DEFAULT_COLOR;
        // Without a property manager no listener is added, so the color stays the default.
        IContextObject pmc = contextManager.getContextObject("PROPERTY_MANAGER");
        if(pmc!=null)
        {
            ((IPropertyManager) pmc.getObject()).setProperty("HIGHLIGHT_COLOR", DEFAULT_COLOR);
            ((IPropertyManager) pmc.getObject()).addPropertyChangeListener(new IPropertyListener()
            {
                public void propertyChange(CPropertyEvent pce)
                {
                    // Only CColor3f values of HIGHLIGHT_COLOR are taken; the next frame that draws
                    // a highlight picks the change up.
                    if(pce.getPropertyName().equals("HIGHLIGHT_COLOR")&&(pce.getNewValue() instanceof CColor3f))
                    {
                        currentColor = (CColor3f)pce.getNewValue();
                        shouldUpdateColor = true;
                    }
                }
            });
        }
    }

    public void init() throws Exception
    {
        // Rendering engine, scene manager, camera and component property manager are required; a
        // missing one throws CObjectMissingException naming its key.
        this.renderingEngine = getContextObject("3D_RENDERING_ENGINE");
        if (this.renderingEngine == null)
        {
            CObjectMissingException compNF = new CObjectMissingException();
            compNF.setObjectName("3D_RENDERING_ENGINE");
            throw compNF;
        }
        IContextObject sceneManager = getContextObject("3D_SCENE_MANAGER");
        if (sceneManager == null)
        {
            CObjectMissingException compNF = new CObjectMissingException();
            compNF.setObjectName("3D_SCENE_MANAGER");
            throw compNF;
        }
        animator = ((I3DSceneManager) sceneManager.getObject()).getSceneAnimator();
        camera = getContextObject("3D_CAMERA");
        if (camera == null)
        {
            CObjectMissingException compNF = new CObjectMissingException();
            compNF.setObjectName("3D_CAMERA");
            throw compNF;
        }
        // These are optional and may stay null; start checks the load, drawing-load and layer
        // managers, and the listeners check drawingManager, before use.
        this.clippingPlaneManager = getContextObject("CLIPPING_PLANES_MANAGER");
        this.loadManager = getContextObject("LOAD_MANAGER");
        this.drawingLoadManager = getContextObject("DRAWING_LOAD_MANAGER");
        this.propertyManager = getContextObject("COMPONENT_PROPERTY_MANAGER");
        if (propertyManager == null)
        {
            CObjectMissingException objectNotFoundException = new CObjectMissingException();
            objectNotFoundException.setObjectName("COMPONENT_PROPERTY_MANAGER");
            throw objectNotFoundException;
        }
        this.componentPropertiesManager = getContextObject("COMPONENT_PROPERTY_MANAGER");
        if (componentPropertiesManager == null)
        {
            CObjectMissingException objectNotFoundException = new CObjectMissingException();
            objectNotFoundException.setObjectName("COMPONENT_PROPERTY_MANAGER");
            throw objectNotFoundException;
        }
        layerListManager = getContextObject("LAYER_LIST_MANAGER");
        drawingManager = getContextObject("HYPER_DRAWING_MANAGER");
    }

    public void start() throws Exception
    {
        // Uses the camera and clipping planes resolved by init, so start must follow init.
        modelRenderer = new C3DModelHighlightRendererES();
        modelRenderer.setContextObjects(camera, clippingPlaneManager);
        drawingRenderer = new C3DDrawingHighlightRendererES();
        drawingRenderer.setContextObjects(camera);
        // The model renderer stays in use until a load event finds drawings.
        renderer = modelRenderer;
        HighlightRenderer rhandler = new HighlightRenderer();
        ((I3DRenderingEngine) renderingEngine.getObject()).addRenderingEngineHandler(rhandler, 0);
        
        if(loadManager!=null)
        {
            ((ILoadManager)loadManager.getObject()).addLoadManagerListener(new ILoadManagerListener()
            {
                public void loadEventFired(CLoadManagerEvent lme)
                {
                    if((lme.getType()==CLoadManagerEvent.POST_LOAD)||(lme.getType()==CLoadManagerEvent.POST_UNLOAD))
                    {
                        // After a load or unload, drawings in the hyper drawing manager select the
                        // drawing renderer; with none, or with no drawing manager, the model
                        // renderer is used.
                        if(drawingManager!=null
                                && ((I3DHyperDrawingManager)drawingManager.getObject()).getDrawingCount()>0)
                            renderer = drawingRenderer;
                        else
                            renderer = modelRenderer;
                    }
                    else if(lme.getType()==CLoadManagerEvent.UNLOAD)
                    {
                        // Unloading, and the steps before a load or unload, clear both highlight
                        // fields so components from the previous content are dropped.
                        clearHighlight();
                    }
                    else if((lme.getType()==CLoadManagerEvent.PRE_LOAD)||(lme.getType()==CLoadManagerEvent.PRE_UNLOAD))
                    {
                        clearHighlight();
                    }
                }
            });
        }
        if(drawingLoadManager!=null)
        {
            ((IDrawingLoadManager)drawingLoadManager.getObject()).addLoadManagerListener(new ILoadManagerListener()
            {
                // Same renderer choice as the main load listener, but here only UNLOAD clears the
                // highlight.
                public void loadEventFired(CLoadManagerEvent lme)
                {
                    if((lme.getType()==CLoadManagerEvent.POST_LOAD)||(lme.getType()==CLoadManagerEvent.POST_UNLOAD))
                    {
                        if(drawingManager!=null
                                && ((I3DHyperDrawingManager)drawingManager.getObject()).getDrawingCount()>0)
                            renderer = drawingRenderer;
                        else
                            renderer = modelRenderer;
                    }
                    else if((lme.getType()==CLoadManagerEvent.UNLOAD))
                    {
                        clearHighlight();
                    }
                }
            });
        }
        if (layerListManager != null)
        {
            ((ILayerListManager) layerListManager.getObject())
                    .addLayerListManagerListener(new ILayerListManagerListener()
                    {
                        public void layerListEventChanged(CLayerListManagerEvent event)
                        {
                            // highlight(null) clears only a single-object highlight; an array set
                            // by highlightObjects stays.
                            if (event.getType() == CLayerListManagerEvent.LAYER_VISIBILITY_CHANGED)
                                highlight(null);
                        }
                    });
        }
        if (componentPropertiesManager != null)
        {
            ((IComponentPropertyManager) propertyManager.getObject())
                    .addComponentPropertyListener(new IComponentPropertyListener()
                    {
                        public void componentPropertyChanged(CComponent comp, String property,
                                Object value)
                        {
                            // The property name is matched ignoring case, and a VISIBLE value of
                            // false or null drops the single highlight.
                            if (property
                                    .equalsIgnoreCase("VISIBLE")
                                    && (value == null || value.equals(Boolean.valueOf(false))))
                                highlight(null);
                        }
                    });
        }
    }

    public void highlight(CComponent object)
    {
        // A null request with no single highlight returns at once, with no refresh, leaving any
        // array highlight.
        if (object == null && (highlightedObject == null))
            return;
        // Annotation containers are never highlighted and leave the current state untouched.
        if (object instanceof CAnnotationContainer)
            return;
        // Transparent or invisible components become a null request, which clears the single
        // highlight; this needs init to have set propertyManager.
        if (object != null
                && (((IComponentPropertyManager) (propertyManager.getObject()))
                        .isTransparent(object) || !((IComponentPropertyManager) propertyManager
                        .getObject()).isVisible(object)))
            object = null;
        highlightedObject = object;
        // A real target replaces any array highlight.
        if (highlightedObject != null)
            highlightedObjects = null;
        // An oversized container is dropped after the array was already cleared, so nothing stays
        // highlighted.
        if (object instanceof CContainer
                && getComponentCount((CContainer)object)  > MAX_COUNT)
            highlightedObject = null;
        // Requests a redraw so HighlightRenderer picks up the new state.
        animator.refresh();
    }

    /**
     * Replaces the array highlight without the visibility, transparency or size checks of
     * highlight; null clears only the array and keeps a single highlight.
     */
    public void highlightObjects(CComponent[] objects)
    {
        highlightedObjects = objects;
        if (highlightedObjects != null)
            highlightedObject = null;
        animator.refresh();
    }

    public void clearHighlight()
    {
        highlightedObjects = null;
        highlightedObject = null;
        animator.refresh();
    }

    /**
     * Counts C3DHyperComponent and CHyperShape2D leaves, recursing into nested containers, which
     * add only their contents; other leaves add nothing. E.g. two hyper components plus a
     * sub-container with three shapes give 5.
     */
    private int getComponentCount(CContainer object)
    {
        Enumeration elements = object.getElements();
        int count = 0;
        while (elements.hasMoreElements())
        {
            CComponent comp = (CComponent) elements.nextElement();
            if (comp instanceof CContainer)
                count += getComponentCount((CContainer) comp);
            else if (comp instanceof C3DHyperComponent || comp instanceof CHyperShape2D)
                count++;
        }
        return count;
    }

    public boolean isHighlighting()
    {
        return (highlightedObject != null)||(highlightedObjects!=null);
    }

    /**
     * Prefers the array, returned as stored; a single highlight is wrapped in a new one-element
     * array, and null means nothing is highlighted.
     */
    public CComponent[] getHighlightedObjects()
    {
        if(highlightedObjects!=null)
            return highlightedObjects;
        else if (highlightedObject != null)
            return new CComponent[] {highlightedObject};
        else
            return null;
    }

    /**
     * Render-pass handler that draws the current highlight each frame, depth-tested against the
     * scene already rendered.
     */
    class HighlightRenderer implements I3DRenderingEngineHandler
    {
        public int getType()
        {
            return PASS_ONE;
        }

        /**
         * Frees the resources of both renderers on the drawable, not just the active one.
         */
        public void dispose(GLAutoDrawable drawable)
        {
            if (modelRenderer != null)
                modelRenderer.dispose(drawable);
            if (drawingRenderer != null)
                drawingRenderer.dispose(drawable);
        }

        public boolean frameChanged(GLAutoDrawable drawable, C3DEngineState engineState, boolean renderd)
        {
            GL2ES2 gl = drawable.getGL().getGL2ES2();
            // draw the highlight only where it matches the already rendered depth
            gl.glDepthFunc(GL2ES2.GL_EQUAL);
            // Stays true unless a renderShaded call returns false; since the two fields are never
            // both set, at most one branch normally draws.
            boolean flag = true;
            if (highlightedObject != null)
            {
                CColor3f color = null;
                // The new color goes out only on the first frame after a change; other frames pass
                // null.
                if(shouldUpdateColor)
                {
                    color = currentColor;
                    shouldUpdateColor = false;
                }
                // The frustum is read from the camera every frame rather than cached.
                CFrustum frustum = ((I3DCamera) camera.getObject()).getFrustum();
                flag = renderer.renderShaded(highlightedObject, drawable, engineState, frustum,
                        color);
            }
            if (highlightedObjects != null)
            {
                CColor3f color = null;
                if(shouldUpdateColor)
                {
                    color = currentColor;
                    shouldUpdateColor = false;
                }
                CFrustum frustum = ((I3DCamera) camera.getObject()).getFrustum();
                flag = flag
                        && renderer.renderShaded(highlightedObjects, drawable, engineState, frustum,
                                color);
            }
            // Restores GL_LESS so passes after this one are not limited to equal-depth fragments.
            gl.glDepthFunc(GL2ES2.GL_LESS);
            return flag;
        }
    }
}

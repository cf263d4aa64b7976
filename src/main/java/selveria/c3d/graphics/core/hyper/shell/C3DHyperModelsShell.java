package selveria.c3d.graphics.core.hyper.shell;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.opengl.C3DAbstractShellRenderer;
import selveria.c3d.graphics.core.hyper.opengl.es2.C3DShellRendererES;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Groups components into one C3DSpatialShell per lower-cased layer name. All rendering and queries
 * iterate over these shells.
 */
public class C3DHyperModelsShell
{
	/**
	 * add and remove are synchronized, but the render and query methods are not. The concurrent
	 * map lets those iterate while shells are added or removed.
	 */
	private ConcurrentHashMap<String, C3DSpatialShell> shells = new ConcurrentHashMap<String, C3DSpatialShell> ();
	private C3DAbstractShellRenderer renderer = new C3DShellRendererES();
	private CFrustum frustum = null;
	private boolean available = true;
	private boolean sizeSet = false;
	private CBoundingBox visibleBox = new CBoundingBox();
	private CBoundingBox box = new CBoundingBox();
	private boolean completeRender = true;
	
	private IContextObject camera;
	private IContextObject renderingEngine;
	private IContextObject clippingPlaneManager;
	
	public C3DHyperModelsShell (IContextManager contextManager)
	{
		
		camera = contextManager.getContextObject("3D_CAMERA");
		renderingEngine = contextManager.getContextObject("3D_RENDERING_ENGINE");
		clippingPlaneManager = contextManager.getContextObject("CLIPPING_PLANES_MANAGER");
		renderer.setContextObjects(camera, clippingPlaneManager);
	}

	/**
	 * addModel description : Add a complete model to a matching set of shell
	 * model holders.
	 */
	public synchronized void addModel (C3DHyperModel model)
	{
		// Runs once, on the first addModel. The static limit applies to every shell. On desktop it
		// becomes half the maximum texture size, so 8192 gives 4096. Elsewhere the default is
		// kept.
		if (!sizeSet)
		{
			if (CSystemChecker.isDesktopArch())
			{
				C3DSpatialShell.MAX_COMPONENT_COUNT = ((I3DRenderingEngine)renderingEngine.getObject()).getMaxTextureSize() / 2;
			}
			sizeSet = true;
		}
		
		HashMap<Integer, C3DHyperComponent> components = model.getComponents();
		if (components != null)
		{
			for (C3DHyperComponent cc : components.values())
			{
				// Lower-casing makes layers that differ only in case share one shell.
				// updateElementVisibility lower-cases too, so its lookups match.
				String layerName = cc.getLayer().toLowerCase();
				C3DSpatialShell shellHolder = shells.get(layerName);
				if (shellHolder == null)
				{
					shellHolder = new C3DSpatialShell();
					shells.put(layerName, shellHolder);
				}

				shellHolder.addComponent(cc);
			}
		}

		// Every shell is marked edited, not only the ones this model touched.
		for (C3DSpatialShell shellHolder : shells.values())
		{
			shellHolder.setEdited(true);
		}

	}

	/**
	 * removeModel description : remove model elements from holders
	 */
	public synchronized void removeModel (C3DHyperModel model)
	{
		// Expects a non-null component map.
		for (C3DHyperComponent component : model.getComponents().values())
		{
			String layerName = component.getLayer().toLowerCase();
			C3DSpatialShell holder = shells.get(layerName);
			if (holder != null)
			{
				holder.removeComponent(component);
			}
		}

		for (C3DSpatialShell shellHolder : shells.values())
		{
			shellHolder.setEdited(true);
		}

	}

	/**
	 * clear description : Just clear all managed shell model holders.
	 *
	 */
	public void clear ()
	{
		// Rendering stays off until setAvailable(true). Until then renderShaded disposes the
		// renderer on each call.
		available = false;
		shells.clear();
	}

	/**
	 * component updated description : Signal that a component has been edited
	 *
	 */
	public void componentUpdated (C3DHyperComponent cc)
	{

		// A null component marks every shell edited.
		if (cc == null)
		{
			for (C3DSpatialShell shell : shells.values())
			{
				shell.setEdited(true);
			}
		}
		else
		{
			C3DSpatialShell parent = cc.getHolder();
			if (parent != null)
			{
				parent.setEdited(true);
			}
		}

	}

	/**
	 * component colors updated description : Signal that the colors of a
	 * component have been edited
	 *
	 */
	public void componentColorsUpdated (C3DHyperComponent cc)
	{

		if (cc != null)
		{

			C3DSpatialShell parent = cc.getHolder();
			if (parent != null)
			{
				parent.setColorEdited(true);
				// Forces isFullyRendered to report false until a pass-1 render completes again.
				completeRender = false;
			}

		}

	}

	/**
	 * 
	 * description : Render models
	 */
	public boolean renderShaded (GLAutoDrawable canvas, C3DEngineState engineState, int pass)
	{

		if (!isAvailable())
		{
			renderer.dispose(canvas);
		}

		if (!available)
			return false;

		GL2ES2 gl = canvas.getGL().getGL2ES2();

		// Each visible shell gets a polygon-offset factor 0.01 higher than the previous one: 0,
		// 0.01, 0.02. This separates coplanar faces of different layers. The order follows map
		// iteration.
		gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
		// Pass 1 starts from true and ANDs in each shell's result. Later passes AND into it, so one
		// incomplete shell keeps it false.
		if (pass == 1)
		{

			completeRender = true;
			float offset = 0;
			for (C3DSpatialShell shell : shells.values())
			{
				if (shell.isLayerHidden())
					continue;

				gl.glPolygonOffset(offset, 1);
				completeRender = renderer.renderShaded(shell, canvas, engineState, frustum, offset) && completeRender;
				offset += 0.01f;
			}

		}
		else
		{

			float offset = 0;
			for (C3DSpatialShell shell : shells.values())
			{
				if (shell.isLayerHidden())
					continue;

				gl.glPolygonOffset(offset, 1);
				// Because of short-circuit evaluation, once completeRender is false,
				// renderShadedOverlap is skipped for the remaining shells.
				completeRender = completeRender && renderer.renderShadedOverlap(shell, canvas, engineState, frustum, offset);
				offset += 0.01f;
			}

		}
		gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);

		return completeRender;

	}

	public void renderSelection (GLAutoDrawable canvas, C3DEngineState engineState)
	{

		if (!available)
			return;

		GL2ES2 gl = canvas.getGL().getGL2ES2();

		gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
		float offset = 0;
		for (C3DSpatialShell shell : shells.values())
		{
			if (shell.isLayerHidden())
				continue;

			gl.glPolygonOffset(offset, 1);
			renderer.renderSelection(shell, canvas, engineState, frustum);
			offset += 0.01f;
		}
		gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);

	}

	public void renderDepth (GLAutoDrawable canvas, C3DEngineState engineState)
	{

		if (!available)
			return;

		for (C3DSpatialShell shell : shells.values())
		{
			if (shell.isLayerHidden())
				continue;

			renderer.renderDepth(shell, canvas, engineState, frustum);
		}

	}

	/**
	 * setFrustum description : Connect the frustum filter if available
	 */
	public void setFrustum (CFrustum frustum)
	{
		this.frustum = frustum;
	}

	/**
	 * Returns the same shared box on every call, overwritten each time. Hidden layers are left
	 * out.
	 */
	public CBoundingBox getVisibleBox (boolean frustumOnly)
	{
		visibleBox.reset();

		for (C3DSpatialShell shell : shells.values())
		{
			if (shell.isLayerHidden())
				continue;

			shell.getVisibleBox(visibleBox, frustumOnly);
		}

		return visibleBox;

	}

	/**
	 * getBoundingBox description : Return the crude bounding box for
	 * everything
	 */
	public CBoundingBox getBoundingBox ()
	{
		// Also a shared instance that is reset on each call. Hidden layers are excluded.
		box.reset();

		for (C3DSpatialShell shell : shells.values())
		{
			if (shell.isLayerHidden())
				continue;

			box.checkBounding(shell.getBox());
		}

		return box;
	}

	/**
	 * @param available the available to set
	 */
	public void setAvailable (boolean available)
	{
		this.available = available;
	}

	/**
	 * @return the available
	 */
	public boolean isAvailable ()
	{
		return available;
	}

	/**
	 * @return the completeRender
	 */
	public boolean isFullyRendered ()
	{
		return completeRender;
	}

	public ShaderState getAttachedShaderObject ()
	{
		return renderer.getAttachedShaderObject();
	}

	/**
	 * 
	 * description : Invalidate all shells and recreate the renderer so that
	 * everything is rendered from scratch.
	 *
	 */
	public void inValidate ()
	{
		for (C3DSpatialShell shell : shells.values())
		{
			shell.setEdited(true);
		}

		// The new renderer needs the context objects again, as in the constructor.
		renderer = new C3DShellRendererES();
		renderer.setContextObjects(camera, clippingPlaneManager);
	}

	/**
	 * 
	 * description : Returns the total vertex count over all shells.
	 */
	public int getCurrentVertexCount ()
	{
		// Counts every shell, hidden layers included.
		int total = 0;

		for (C3DSpatialShell shell : shells.values())
		{
			total += shell.countVertices();
		}

		return total;

	}

	/**
	 * 
	 * description : Returns the total triangle count over all shells.
	 */
	public int getCurrentTriCount ()
	{
		int total = 0;

		for (C3DSpatialShell shell : shells.values())
		{
			total += shell.countTriangles();
		}

		return total;

	}

	/**
	 * description : Provide total number of visible components to the rendering
	 * engine.
	 */
	public int getVisibleComponentCount ()
	{
		int total = 0;

		for (C3DSpatialShell shell : shells.values())
		{
			total += shell.getVisibleComponentCount();
		}

		return total;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public ConcurrentHashMap<String, C3DSpatialShell> getShell ()
	{
		return shells;
	}

	/**
	 * 
	 * description : Release the graphics resources held by the renderer.
	 *
	 */
	public void dispose (GLAutoDrawable canvas)
	{
		if (renderer != null)
			renderer.dispose(canvas);
	}

	/**
	 * 
	 * description : Make the shell transparent
	 *
	 */
	public void makeTransparent (float alpha)
	{

		if (renderer != null)
			renderer.makeTransparent(alpha);

	}

	/**
	 * 
	 * description : Remove partial transparency
	 *
	 */
	public void makeOpaque ()
	{

		if (renderer != null)
			renderer.makeOpaque();

	}

	/**
	 * 
	 * description : Clear all selection sets and restore initial conditions
	 *
	 */
	public void clearSelectionSets ()
	{
		for (C3DSpatialShell shell : shells.values())
		{
			shell.clearSelectionSets();
		}
	}

	public void destroyAnimation (GL2ES2 gl)
	{
		for (C3DSpatialShell shell : shells.values())
		{
			shell.destroyAnimation(gl);
		}
	}

	public void createAnimationShellBuffers (int animationCount)
	{
		for (C3DSpatialShell shell : shells.values())
		{
			shell.createAnimationShellBuffers(animationCount);
		}
	}


	public void setDrawEdge (boolean drawEdge) {
		if (renderer != null)
			renderer.setDrawEdge(drawEdge);
	}

	public void updateElementVisibility (String elementName, boolean visibility)
	{
		// An unknown layer name is ignored.
		C3DSpatialShell shell = shells.get(elementName.toLowerCase());

		if (shell != null)
		{
			shell.setLayerHidden(!visibility);
		}
	}

}

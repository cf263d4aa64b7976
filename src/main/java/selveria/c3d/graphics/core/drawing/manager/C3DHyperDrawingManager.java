/*
 * Keeps the set of loaded 2D drawings in a map keyed by ids it assigns. It tracks their count,
 * combined bounding box and transparency, and pushes these to the camera, rendering engine, scene
 * bound, sampling and layer managers, and to one C3DHyperDrawingsShell that does the real
 * rendering. preInit hooks the transparency property, init looks up collaborators in the context,
 * and start registers listeners and creates the shell. Load events turn shell availability on and
 * off and switch the camera to orthogonal view while drawings exist and to perspective view when
 * none remain. The draw and pick methods only delegate to the shell and pick helper once drawings
 * are present.
 */
package selveria.c3d.graphics.core.drawing.manager;

import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.drawing.shell.C3DHyperDrawingsShell;
import selveria.c3d.graphics.core.pick.C3DScenePickHelper;
import selveria.c3d.graphics.selection.core.base.I3DSelectionManager;

import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.geometry.CObject;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.ILoadManagerListener;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.project.property.CPropertyEvent;
import com.selveria.c3d.core.project.property.IPropertyListener;
import com.selveria.c3d.core.project.property.IPropertyManager;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.graphics.common.layer.CLayer;
import com.selveria.c3d.graphics.common.layer.CLayerListManagerEvent;
import com.selveria.c3d.graphics.common.layer.ILayerListManager;
import com.selveria.c3d.graphics.common.layer.ILayerListManagerListener;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.map.C3DHyperMapEvent;
import com.selveria.c3d.graphics.core.map.I3DHyperMapListener;
import com.selveria.c3d.graphics.core.map.I3DHyperMapManager;
import com.selveria.c3d.graphics.core.sampling.I3DSamplingManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.selveria.c3d.graphics.nativefile.drawing.I3DDrawingStreamer;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class C3DHyperDrawingManager extends CAppObject implements I3DHyperDrawingManager
{
	/**
	 * Class name registered with the class manager, together with "Shape2d", when a scenario is
	 * about to open.
	 */
	private static final String DRAWING_CLASS = "Drawing";

	private IContextObject samplingManager;
	private IContextObject 			camera;
	private C3DHyperDrawingsShell drawingShells;
	private IContextObject 			renderingEngine;
	private IContextObject			loadManager;
	private IContextObject			mapManager;
	private IContextObject			drawingStreamer;
	private IContextObject			selectionManager;
	private I3DSceneAnimator 		sceneAnimator;
	private IContextObject 			sceneBoundManager;
	private IScenarioManager		scenarioManager;
	private IClassManager			classManager;
	private IContextObject			layerListManager;
	private IExceptionManager		exceptionManager;

	/**
	 * Default for the TRANSPARENCY_VALUE property, as a percentage; 90 gives transparencyValue = 1
	 * - 0.9 = 0.1.
	 */
	private final int DEFAULT_TRANSPARENCY_VALUE_FACTOR   = 90;

	private final float MIN_TRANSPARENCY_VALUE	 = 0.0f;
	private final float MAX_TRANSPARENCY_VALUE	 = 1.0f;
	/**
	 * Applied to each drawing in addDrawing and copied into the engine state by the selection and
	 * shaded passes; preInit overwrites the 0.2 start value.
	 */
	private float transparencyValue 			 = 0.2f;

	private C3DScenePickHelper pickHelper        	= null;
	/**
	 * The three draw methods check this and return early when it is false.
	 */
	private boolean availableForDrawing    			= true;
	/**
	 * Start at opposite extremes so the first addDrawing replaces both; later drawings only widen
	 * the range.
	 */
	private float maxDistance 		= -Float.MAX_VALUE;
	private float minDistance 		=  Float.MAX_VALUE;

	/**
	 * Set only after both classes register without error, so later PRE_OPENED events skip
	 * registration; after a failure it stays false and the next event tries again.
	 */
	private boolean doRegisterClass	= false;

	private HashMap<Integer, CHyperDrawing> drawings;
	/**
	 * Union of the stored drawings' boxes: addDrawing grows it, removeDrawing rebuilds it, and the
	 * clear methods replace it with an empty box.
	 */
	private CBoundingBox bounding			= new CBoundingBox();
	/**
	 * Counts every drawing passed to addDrawing, including drawings without a bounding box, which
	 * are never put in the map.
	 */
	private int drawingCount		= 0;
	/**
	 * Next id to hand out; both clear methods reset it to 0, so ids start again from 0 after a
	 * clear.
	 */
	private int idCount 			= 0;


	public C3DHyperDrawingManager()
	{
		drawings = new HashMap<Integer, CHyperDrawing>();
	}

	@Override
	public void preInit(IContextManager manager) throws Exception
	{
		super.preInit(manager);
		// The property manager is optional; without it the transparency stays at the default set
		// at the end of this method.
		IContextObject contextObject = getContextObject("PROPERTY_MANAGER");
		if(contextObject!=null)
		{
			IPropertyManager propertyManager =(IPropertyManager) contextObject.getObject();

			propertyManager.setProperty("TRANSPARENCY_VALUE", new Integer(DEFAULT_TRANSPARENCY_VALUE_FACTOR));
			propertyManager.addPropertyChangeListener(new IPropertyListener()
			{
				@Override
				public void propertyChange(CPropertyEvent event)
				{
					if(event.getPropertyName().equals("TRANSPARENCY_VALUE"))
					{
						int propertyIntValue = (((Integer)event.getNewValue()).intValue());
						// Converts the percentage to transparency, e.g. 75 gives 1 - 0.75 * 1.0 =
						// 0.25; the factor of 1.0 leaves the scale unchanged.
						transparencyValue = 1.0f- (((float)propertyIntValue)/100)*MAX_TRANSPARENCY_VALUE;
						// Pushes the new value to every drawing already stored; drawings added
						// later get it in addDrawing.
						Iterator<CHyperDrawing> it =  drawings.values().iterator();
						while(it.hasNext())
						{
							CHyperDrawing drawing = it.next();
							drawing.setTransparency(transparencyValue);
						}
					}
				}
			});
		}
		// Runs whether or not a property manager exists: 1 - 90/100 = 0.1.
		transparencyValue = 1.0f - ((float)DEFAULT_TRANSPARENCY_VALUE_FACTOR )/100f;
	}

	@Override
	public void init() throws Exception
	{
		super.init();

		// Any lookup may yield null. start and the draw methods call getObject on camera,
		// selectionManager and drawingStreamer directly, so those must be present in the context.
		loadManager      = getContextObject("DRAWING_LOAD_MANAGER");
		camera			 = getContextObject("3D_CAMERA");
		samplingManager  = getContextObject("3D_SAMPLING_MANAGER");
		renderingEngine  = getContextObject("3D_RENDERING_ENGINE");
		drawingStreamer  = getContextObject("3D_DRAWING_STREAMER");
		layerListManager = getContextObject("LAYER_LIST_MANAGER");
		selectionManager = getContextObject("GRAPHIC_SELECT_MANAGER");
		mapManager		 = getContextObject("3D_HYPER_MAP_MANAGER");

		// sceneAnimator is set only when a scene manager exists; the load and layer listeners and
		// removeDrawing call refresh on it.
		IContextObject sceneManagerObject = getContextObject("3D_SCENE_MANAGER");
		if(sceneManagerObject!=null)
		{
			I3DSceneManager sceneManager = (I3DSceneManager) sceneManagerObject.getObject();
			sceneAnimator = sceneManager.getSceneAnimator();
		}

		sceneBoundManager = getContextObject("3D_SCENE_BOUND_MANAGER");
		// Only the scene bound manager is required here; if it is missing, init fails with an
		// exception naming it.
		if(sceneBoundManager==null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("3D_SCENE_BOUND_MANAGER");
			throw ex;
		}
		// These may be null; the scenario listener is registered only when both the scenario and
		// class managers exist.
		scenarioManager = getObjectNoError(IScenarioManager.class);
		classManager	= 	 getObjectNoError(IClassManager.class);
		exceptionManager = getObjectNoError(IExceptionManager.class);
		// Used by selectFromWindow for window picking.
		pickHelper = new C3DScenePickHelper(context);
	}

	@Override
	public void start() throws Exception
	{
		super.start();
		// Both are required because the listener leads to registerDrawingClasses, which calls
		// classManager.
		if(scenarioManager!=null && classManager!=null)
		{
			scenarioManager.addScenarioListener(new IScenarioListener()
			{
				@Override
				public void scenarioUpdate(CScenarioEvent event)
				{
					scenarioUpdated(event);
				}
			}, 8);
		}
		if(loadManager!=null)
		{
			((IDrawingLoadManager) loadManager.getObject()).addLoadManagerListener(new ILoadManagerListener()
			{
				@Override
				public void loadEventFired(CLoadManagerEvent event)
				{
					// Before a load or unload the shell stops being drawn, and the animator
					// refresh makes that visible.
					if(event.getType() == CLoadManagerEvent.PRE_LOAD ||  event.getType() == CLoadManagerEvent.PRE_UNLOAD)
					{
						drawingShells.setAvailable(false);
						sceneAnimator.refresh();
					}
					else if(event.getType() == CLoadManagerEvent.START_GENERATE_SCENE)
					{
						((I3DSamplingManager) samplingManager.getObject()).setLoadingScene(true);
						drawingShells.setAvailable(true);
						sceneAnimator.refresh();
					}
					else if (event.getType() == CLoadManagerEvent.POST_LOAD)
					{
						// POST_LOAD picks the camera mode from the count: with drawings,
						// orthogonal view and near offset 0; with none, perspective view and near
						// offset 1. The mode changes only when it differs from the current one.
						if ( drawingCount >0 )
						{
							if( !((I3DCamera) camera.getObject()).getOrthoFlag())
								((I3DCamera) camera.getObject()).setOrthogonalView();
							((I3DCamera) camera.getObject()).setNearOffset(0);
						}
						else
						{
							if( ((I3DCamera) camera.getObject()).getOrthoFlag())
								((I3DCamera) camera.getObject()).setPerspectiveView();
							((I3DCamera) camera.getObject()).setNearOffset(1);
						}
					}
					else if(event.getType() == CLoadManagerEvent.POST_UNLOAD)
					{
						// POST_UNLOAD applies the same camera rule as POST_LOAD after making the
						// shell drawable again.
						drawingShells.setAvailable(true);
					
						if ( drawingCount >0 )
						{
							if( !((I3DCamera) camera.getObject()).getOrthoFlag())
								((I3DCamera) camera.getObject()).setOrthogonalView();
							((I3DCamera) camera.getObject()).setNearOffset(0);
						}
						else
						{
							if( ((I3DCamera) camera.getObject()).getOrthoFlag())
								((I3DCamera) camera.getObject()).setPerspectiveView();
							((I3DCamera) camera.getObject()).setNearOffset(1);
						}
						
						sceneAnimator.refresh();

					}
					else if(event.getType() == CLoadManagerEvent.END_GENERATE_SCENE)
					{
						// Re-enables the shell and refreshes only if an earlier event left it
						// unavailable, so no extra refresh happens otherwise.
						if ( !drawingShells.isAvailable())
						{
							drawingShells.setAvailable(true);
							sceneAnimator.refresh();
						}
						
					}
					else if(event.getType() == CLoadManagerEvent.UNLOAD)
					{
						// A partial unload removes the drawings matched by name; a full unload
						// empties everything through removeAllModels.
						if(!event.isDeleteAll())
						{
							CLoadableObject[] objs = event.getObjects();
							if ( objs != null && objs.length > 0)
							{
								// Delete the elements and update the drawings list
								if ( drawingCount> 0 )
								{
									ArrayList<CHyperDrawing> deletedDraw = new ArrayList<CHyperDrawing>();
									int i=0, nc= objs.length;
									// Scans every drawing for each unloaded object, so the cost is
									// objects × drawings.
									while (  i<nc)
									{
										CLoadableObject ob = objs[i];
										Iterator<CHyperDrawing> it = drawings.values().iterator();
										while ( it.hasNext())
										{
											CHyperDrawing draw = it.next();
											// Case-insensitive match on className + "_" +
											// componentID, e.g. class "Drawing" with id 12 gives
											// "Drawing_12", which also matches "drawing_12".
											if ( draw.getDrawingName().equalsIgnoreCase( ob.getClassName()+"_"+ob.getComponentID()))
												deletedDraw.add(draw);
										}
										i++;
									}
									
									// The streamer unloads each drawing before removeDrawing frees
									// its shapes.
									Iterator<CHyperDrawing> it= deletedDraw.iterator();
									while ( it.hasNext())
									{
										CHyperDrawing dr = it.next();
										((I3DDrawingStreamer) drawingStreamer.getObject()).unloadDrawing(dr);
									}
									
									removeDrawing(deletedDraw);
								}
							}

							// Camera mode is updated from the count left after removal; the near
							// offset is not touched on this path.
							if ( drawingCount >0 )
							{
								if( !((I3DCamera) camera.getObject()).getOrthoFlag())
									((I3DCamera) camera.getObject()).setOrthogonalView();
							}
							else
							{
								if( ((I3DCamera) camera.getObject()).getOrthoFlag())
									((I3DCamera) camera.getObject()).setPerspectiveView();
							}
						}
						else
						{
							((I3DDrawingStreamer) drawingStreamer.getObject()).unloadAllDrawings();
							removeAllModels();
						}
					}
				}	
			});
		}
		if(layerListManager!=null)
		{
			((ILayerListManager) layerListManager.getObject()).addLayerListManagerListener(new ILayerListManagerListener() 
			{
				@Override
				public void layerListEventChanged(CLayerListManagerEvent event) 
				{
					// Only visibility changes are handled; the layer id is passed as the value
					// matched against drawing elements.
					if(event.getType() == CLayerListManagerEvent.LAYER_VISIBILITY_CHANGED)
					{
						CLayer layer = event.getLayer();
						updateElementVisibility(layer.getLayerId(), layer.isVisible());
					}
				}
			});
		}
		if(mapManager!=null)
		{
			((I3DHyperMapManager) mapManager.getObject()).addHyperMapListener(new I3DHyperMapListener()
			{
				@Override
				public void hyperMapDataChanged(C3DHyperMapEvent event)
				{
					if(event.getType() == C3DHyperMapEvent.MAP_LOADED )
					{
						// A map event may come before start creates the shell, which happens after
						// this listener is registered, hence the null check.
						if(drawingShells!=null)
							drawingShells.is2DMapLoaded(true);
					}
					else if(event.getType() == C3DHyperMapEvent.MAP_UNLOADED )
					{
						if(drawingShells!=null)
							drawingShells.is2DMapLoaded(false);
					}

				}
			});
		}
		// The shell is created after every listener and also becomes the selection manager's root
		// spatial shell. addDrawing, removeDrawing and the draw methods all use it, so start must
		// run before them.
		drawingShells = new C3DHyperDrawingsShell(camera, renderingEngine);
		((I3DSelectionManager) selectionManager.getObject()).setRootSpatialDrawingShell(drawingShells);
	}

	/**
	 * Registers the two system classes at most once; an error goes to the exception manager when
	 * one exists and is otherwise dropped.
	 */
	private void registerDrawingClasses()
	{
		if(!doRegisterClass)
		{
			try
			{
				classManager.registerSystemClass("Shape2d", null, null);
				classManager.registerSystemClass(DRAWING_CLASS, null, null);
				doRegisterClass = true;
			}
			catch (Exception e)
			{
				if(exceptionManager!=null)
					exceptionManager.throwException(e);
			}
		}
	}

	/**
	 * Only PRE_OPENED has an effect, making sure the classes exist before a scenario opens.
	 */
	protected void scenarioUpdated(CScenarioEvent event)
	{
		if(event.getType() == CScenarioEvent.PRE_OPENED)
		{
			registerDrawingClasses();
		}
	}


	@Override
	public CHyperDrawing getDrawing(int id) {
		// Direct lookup by assigned id; null when no drawing has that id.
		return drawings.get(id);
	}
	@Override
	public CHyperDrawing getDrawing(String drawingName) {
		Iterator<CHyperDrawing> it = drawings.values().iterator();
		while(it.hasNext()){
			CHyperDrawing dr = it.next();
			if(dr.getDrawingName().equalsIgnoreCase(drawingName))
				return dr;
		}
		return null;

	}
	@Override
	public void addDrawing(CHyperDrawing drawing) {

		drawing.setTransparency(transparencyValue);
		drawing.setDrawingID(idCount);
		idCount++;
		if(  drawing.getMaxDistance() > maxDistance )
			maxDistance = drawing.getMaxDistance();

		if(  drawing.getMinDistance() < minDistance )
			minDistance = drawing.getMinDistance();

		drawingCount ++;
		if(layerListManager!=null)
		{
			ILayerListManager layerList = (ILayerListManager) layerListManager.getObject();
			ArrayList<String> layers = drawing.getLayers();
			if(layers!=null)
			{
				Iterator<String> it = layers.iterator();
				while(it.hasNext())
				{
					String layerName = it.next();
					// addLayer returns false for a layer that already exists; this drawing's
					// elements on that layer then start hidden.
					boolean flag = layerList.addLayer(layerName);
					if(!flag)
					{
						//layer already added
						drawing.updateElementVisibility(layerName, false);
					}
				}
			}
		}
		if(drawing.getDrawingBBox() != null)
		{
			// Grows the union box, then places the camera above the whole union and resets the
			// clipping planes to it.
			bounding.checkBounding(drawing.getDrawingBBox());
			if(camera != null)
			{
				if(drawingCount > 0)
					((I3DCamera) camera.getObject()).positionTop( bounding.getLow(), bounding.getHigh() );
			}
			if(renderingEngine != null)
			{
				((I3DRenderingEngine) renderingEngine.getObject()).resetClippingPlanes(bounding);
			}
			drawings.put(new Integer(drawing.getDrawingID()), drawing);
			if ( drawing.getDrawingBBox()!= null )
				((I3DSceneBoundManager) sceneBoundManager.getObject()).updateSceneBound();

			if(samplingManager!=null)
			{
				((I3DSamplingManager) samplingManager.getObject()).componentsLoaded(drawing.getNumShapes());
			}
			drawingShells.addDrawing(drawing);
		}
	}

	@Override
	public void removeDrawing(ArrayList<CHyperDrawing> drawings) {
		drawingShells.setAvailable(false);
		Iterator<CHyperDrawing> it= drawings.iterator();
		while ( it.hasNext())
		{
			CHyperDrawing draw = it.next();
			// Removed by id; sampling counts, shape freeing and the count decrement apply only
			// when the id was still in the map.
			CHyperDrawing oldDraw = this.drawings.remove(new Integer(draw.getDrawingID()));
			drawingShells.removeDrawing(oldDraw);
			if ( oldDraw != null)
			{
				if(samplingManager!=null)
				{                                                   
					((I3DSamplingManager) samplingManager.getObject()).componentsUnloaded(draw.getNumShapes());
				}			
				oldDraw.freeShapes();
				drawingCount--;
			}
		}

		// Rebuilt from the remaining drawings, because a union box cannot shrink in place.
		bounding = new CBoundingBox();
		it= this.drawings.values().iterator();
		while ( it.hasNext())
		{
			CHyperDrawing draw = it.next();
			bounding.checkBounding( draw.getDrawingBBox());
		}
		
		if(camera != null)
		{
			// The camera is repositioned only while drawings remain; with none it keeps its
			// current view.
			if(drawingCount > 0)
				((I3DCamera) camera.getObject()).positionTop( bounding.getLow(), bounding.getHigh() );
		}
		((I3DSceneBoundManager) sceneBoundManager.getObject()).updateSceneBound();	

		// Layers are dropped only when the last drawing goes.
		if ( drawingCount == 0)
		{
			if(layerListManager!=null)
				((ILayerListManager) layerListManager.getObject()).removeAllLayers();
		}
		drawingShells.setAvailable(true);
		sceneAnimator.refresh();
	}

	@Override
	public void clearDrawingsThreadUnSafe() 
	{
		drawingCount = 0;
		idCount = 0;

		drawings.clear();

		// A new map replaces the cleared one, so a map obtained earlier from getAllDrawings
		// remains as an empty, detached map.
		drawings= new HashMap<Integer, CHyperDrawing>();

		if(samplingManager!=null)
		{
			((I3DSamplingManager) samplingManager.getObject()).resetComponentsCount();
		}
		drawingShells.clear();
		bounding		= new CBoundingBox();

		((I3DCamera) camera.getObject()).cameraHome();

		if(layerListManager!=null)
			((ILayerListManager) layerListManager.getObject()).removeAllLayers();
	}

	@Override
	public CBoundingBox getDrawingsBoundingBox() {
		return bounding;
	}

	@Override
	public int getDrawingCount() {
		return drawingCount;
	}

	@Override
	public HashMap<Integer, CColor3f> getCurrentSceneColors()
	{
		HashMap<Integer, CColor3f> currenColors		= new HashMap<Integer, CColor3f>();
		Iterator<CHyperDrawing> it					=	drawings.values().iterator();
		while(it.hasNext())
		{
			CHyperDrawing dr = it.next();
			Iterator<CHyperShape2D> shapeIT =dr.getShapes().values().iterator();
			while(shapeIT.hasNext())
			{
				CHyperShape2D shape =shapeIT.next();
				currenColors.put(shape.getColor().getColorId(), shape.getColor());
			}
		}
		return currenColors;
	}


	@Override
	public HashMap<Integer, CHyperDrawing> getAllDrawings()
	{
		// Returns the internal map itself, so callers see later additions and removals.
		return (drawings);
	}

	@Override
	public boolean isFullyRendered()
	{
		// Reports fully rendered before start has created the shell.
		if(drawingShells==null)
			return true;
		return (drawingShells.isFullyRendered());
	}

	@Override
	public ShaderState getAttachedShaderObject() {
		return (drawingShells.getAttachedShaderObject());
	}

	@Override
	public void removeAllModels()
	{
		// Stop rendering the shells while the models are cleared
		drawingShells.setAvailable(false);

		drawingCount = 0;
		idCount = 0;

		drawings.clear();

		drawings= new HashMap<Integer, CHyperDrawing>();

		if(samplingManager!=null)
		{
			((I3DSamplingManager) samplingManager.getObject()).resetComponentsCount();
		}
		drawingShells.clear();

		((I3DSceneBoundManager) sceneBoundManager.getObject()).updateSceneBound();
		bounding		= new CBoundingBox();

		((I3DCamera) camera.getObject()).cameraHome();

		if(layerListManager!=null)
			((ILayerListManager) layerListManager.getObject()).removeAllLayers();
	}

	@Override
	public int getVertexCount()
	{
		// Both counts read 0 until the shell exists.
		if ( drawingShells != null)
			return (drawingShells.getCurrentVertexCount());

		return 0;
	}

	@Override
	public int getLinesCount()
	{
		if ( drawingShells != null)
			return (drawingShells.getCurrentLineCount());

		return 0;
	}

	@Override
	public void dispose(GLAutoDrawable drawable)
	{
		// Releases the shell's GL resources; does nothing before start.
		if(drawingShells!=null)
			drawingShells.dispose(drawable);
	}

	@Override
	public C3DHyperDrawingsShell getDrawingShells()
	{
		return drawingShells;
	}

	private void updateElementVisibility(String classNameLevelValue, boolean isVisible)
	{
		Iterator<CHyperDrawing> it = drawings.values().iterator();
		while (it.hasNext())
		{
			CHyperDrawing draw = it.next();
			draw.updateElementVisibility(classNameLevelValue, isVisible);
		}
		sceneAnimator.refresh();
	}

	@Override
	public void drawLoadedDrawingsSelection(GLAutoDrawable drawable, C3DEngineState engineState)
	{
		// Skipped with no drawings; the whole shell box is culled against the frustum before the
		// selection render.
		if(drawingCount == 0)
			return;

		if(!availableForDrawing )
			return;

		if(!availableForDrawing )
			return;

		engineState.transperancy = transparencyValue;

		if(!((I3DCamera) camera.getObject()).boxInFrustum(drawingShells.getBoundingBox()))
			return;
		drawingShells.setFrustum(((I3DCamera) camera.getObject()).getFrustum());
		drawingShells.renderSelection(drawable, engineState );
	}

	@Override
	public void drawLoadedDrawingsDepth(GLAutoDrawable drawable, C3DEngineState engineState )
	{
		if(drawingCount == 0)
			return;

		if(!availableForDrawing )
			return;

		if(!availableForDrawing )
			return;

		// Same culling as the selection pass, but the depth pass leaves the engine state
		// transparency unchanged.
		if(!((I3DCamera) camera.getObject()).boxInFrustum(drawingShells.getBoundingBox()))
			return;

		drawingShells.setFrustum(((I3DCamera) camera.getObject()).getFrustum());
		drawingShells.renderDepth( drawable, engineState );
	}

	@Override
	public void drawShadedDrawings(GLAutoDrawable drawable, C3DEngineState engineState, int origin)
	{
		// No whole-box culling here; the shell's full-render result goes to the sampling manager.
		if(drawingCount == 0)
			return;

		if(!availableForDrawing )
			return;

		engineState.transperancy = transparencyValue;
		drawingShells.setFrustum(((I3DCamera) camera.getObject()).getFrustum());
		boolean fullRendered = drawingShells.renderShaded( drawable, engineState, origin );
		((I3DSamplingManager) samplingManager.getObject()).setFullRender(fullRendered);

	}

	@Override
	public void componentsDataUpdated(CHyperShape2D shape)
	{
		// Passes shape data changes to the shell so its render data follows the shape.
		drawingShells.componentUpdated(shape);
	}

	@Override
	public void componentsColorsUpdated(CHyperShape2D shape)
	{
		// Passes color-only changes to the shell.
		drawingShells.componentColorsUpdated(shape);
	}

	@Override
	public CHyperShape2D getShape( int shapeId)
	{
		CHyperShape2D shape = null;
		Iterator<CHyperDrawing> it = drawings.values().iterator();
		while ( it.hasNext())
		{
			CHyperDrawing draw = it.next();
			shape = draw.getShape(shapeId);
			if ( shape != null)
				break;
		}
		return shape;
	}

	@Override
	public CHyperShape2D getShape( int layerID, int shapeID)
	{
		Iterator<CHyperDrawing> it = drawings.values().iterator();
		while ( it.hasNext())
		{
			CHyperDrawing draw = it.next();
			// layerID is compared with the drawing id, so it selects a drawing, not a layer.
			if ( draw.getDrawingID() == layerID )
			{
				return draw.getShape(shapeID);
			}
		}
		return null;
	}

	@Override
	public ArrayList<CComponent> selectFromWindow(int w1, int w2, int w3,int w4)
	{
		ArrayList<CComponent> fullSelection = new ArrayList<CComponent>();
		ArrayList<CObject> selection =  pickHelper.selectWindowDrawingObjects(w1, w2, w3, w4);
		for(int i=0; i<selection.size(); i++)
		{
			CObject object = selection.get(i);
			if ( object instanceof CHyperShape2D)
				fullSelection.add((CHyperShape2D) object);
			else if ( object instanceof CContainer)
				fullSelection.add((CContainer) object);
		}

		return fullSelection;
	}
}

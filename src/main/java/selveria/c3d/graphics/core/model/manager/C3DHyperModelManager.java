/*
 * Keeps the loaded hyper models in a map keyed by an integer id and mirrors each one into a single
 * C3DHyperModelsShell, which buffers and draws them. The lifecycle calls must run in order.
 * preInit registers the transparency and layer properties, init resolves collaborators from the
 * context, and start registers the load and layer listeners and creates the shell. Each add or
 * remove keeps the combined bounding box, the scene bound manager, the sampling manager's
 * component count and the layer list in step with the map. The draw passes skip all work when no
 * models are counted or the shell's box is outside the camera frustum.
 */
package selveria.c3d.graphics.core.model.manager;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.shell.C3DHyperModelsShell;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;
import selveria.c3d.graphics.core.pick.C3DScenePickHelper;
import selveria.c3d.graphics.selection.core.base.I3DSelectionManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CObject;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.load.ILoadManagerListener;
import com.selveria.c3d.core.project.property.CPropertyEvent;
import com.selveria.c3d.core.project.property.IPropertyListener;
import com.selveria.c3d.core.project.property.IPropertyManager;
import com.selveria.c3d.graphics.common.layer.CLayer;
import com.selveria.c3d.graphics.common.layer.CLayerListManagerEvent;
import com.selveria.c3d.graphics.common.layer.ILayerListManager;
import com.selveria.c3d.graphics.common.layer.ILayerListManagerListener;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.sampling.I3DSamplingManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.selveria.c3d.graphics.nativefile.streamer.I3DGeometryStreamer;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.glsl.ShaderState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class C3DHyperModelManager extends CAppObject implements
		I3DHyperModelManager {

	/**
	 * Context objects resolved in init; any of them may be null except sceneBoundManager, which
	 * init insists on.
	 */
	private IContextObject loadManager, camera, samplingManager,
			renderingEngine, geometryStreamer, selectionManager,
			layerListManager, sceneBoundManager;
	/**
	 * Refreshed after shell availability, visibility or transparency changes; set only when a
	 * 3D_SCENE_MANAGER context object exists.
	 */
	private I3DSceneAnimator sceneAnimator;
	/**
	 * Created in start, not init, so methods that use it without a null check need start to have
	 * run.
	 */
	private C3DHyperModelsShell modelShells;
	/**
	 * Transparency derived from the TRANSPARENCY_VALUE percentage; applied to each model in
	 * addModel and copied into the engine state by the selection and shaded passes.
	 */
	private float transparencyValue;
	/**
	 * Alpha handed to the shell by makeAllTransparent, independent of transparencyValue.
	 */
	private static float ALFA = .2f;
	/**
	 * Default TRANSPARENCY_VALUE percentage registered in preInit.
	 */
	private final int DEFAULT_TRANSPARENCY_VALUE_FACTOR = 90;
	private final float MIN_TRANSPARENCY_VALUE = 0.0f;
	private final float MAX_TRANSPARENCY_VALUE = 1.0f;
	private final boolean DEFAULT_LOAD_LAYERS = true;
	/**
	 * Read only by shouldHideLayer; while false, only a layer named "space" is hidden on load.
	 */
	private boolean HIDE_AUX_LAYERS = false;

	private boolean drawEdges = false;
	private boolean availableForDrawing = true;
	private C3DScenePickHelper pickHelper = null;

	/**
	 * Start at the opposite extremes so the first added model's distances replace both; only
	 * addModel changes them.
	 */
	private float maxDistance = -Float.MAX_VALUE;
	private float minDistance = Float.MAX_VALUE;
	/**
	 * Keyed by the id that addModel takes from idCount.
	 */
	private HashMap<Integer, C3DHyperModel> myModels = new HashMap<Integer, C3DHyperModel>();
	private CBoundingBox bounding = new CBoundingBox();
	/**
	 * Gates the draw passes and the first-model camera placement; removeModel decrements it and
	 * the clear methods zero it.
	 */
	private int modelCount = 0;
	/**
	 * Next model id, post-incremented in addModel; reset to zero by the clear methods, so ids
	 * restart from 0.
	 */
	private int idCount = 0;

	@Override
	public void preInit(IContextManager context) throws Exception {
		super.preInit(context);

		// The property manager is optional; without it no defaults are registered and transparency
		// changes are never observed.
		IContextObject propertyManager = this
				.getContextObject("PROPERTY_MANAGER");
		if (propertyManager != null) {
			IPropertyManager properties = (IPropertyManager) propertyManager
					.getObject();
			properties.setProperty("TRANSPARENCY_VALUE", new Integer(
					DEFAULT_TRANSPARENCY_VALUE_FACTOR));
			properties.setProperty("LOAD_LAYERS", new Boolean(
					DEFAULT_LOAD_LAYERS));

			properties.addPropertyChangeListener(new IPropertyListener() {

				public void propertyChange(CPropertyEvent evt) {
					// Percent maps inversely to transparencyValue: 90 gives 1 - 90/100 * 1 = 0.1,
					// 0 gives 1.0 and 100 gives 0.0.
					if (evt.getPropertyName().equals("TRANSPARENCY_VALUE")) {
						int value = (Integer) evt.getNewValue();
						transparencyValue = MAX_TRANSPARENCY_VALUE
								- (float) value / 100
								* (MAX_TRANSPARENCY_VALUE - MIN_TRANSPARENCY_VALUE);
						// Pushes the new value to every stored model; models added later pick it
						// up in addModel.
						Iterator<C3DHyperModel> p = myModels.values()
								.iterator();
						while (p.hasNext()) {
							C3DHyperModel model = p.next();
							model.setTransparency(transparencyValue);
						}
					}

				}
			});

		}
		// 1 - 0.9f, matching the default transparency factor
		transparencyValue = 0.100000024f;

	}

	@Override
	public void init() throws Exception {

		super.init();

		// Each lookup may return null; later code null-checks some of these fields and not others.
		camera = getContextObject("3D_CAMERA");
		samplingManager = getContextObject("3D_SAMPLING_MANAGER");
		renderingEngine = getContextObject("3D_RENDERING_ENGINE");
		loadManager = this.getContextObject("LOAD_MANAGER");
		geometryStreamer = getContextObject("3D_STREAMER_LOADER");
		selectionManager = getContextObject("GRAPHIC_SELECT_MANAGER");
		layerListManager = this.getContextObject("LAYER_LIST_MANAGER");

		IContextObject sceneMgrObj = getContextObject("3D_SCENE_MANAGER");
		if (sceneMgrObj != null) {
			I3DSceneManager scnMgr = (I3DSceneManager) sceneMgrObj.getObject();
			sceneAnimator = scnMgr.getSceneAnimator();
		}

		// addModel, removeModel and removeAllModels call the scene bound manager without a null
		// check, so its absence is reported here as CObjectMissingException naming the key.
		sceneBoundManager = this.getContextObject("3D_SCENE_BOUND_MANAGER");
		if (sceneBoundManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("3D_SCENE_BOUND_MANAGER");
			throw ex;
		}

		// Used only by selectFromWindow.
		pickHelper = new C3DScenePickHelper(context);
	}

	@Override
	public void start() throws Exception {
		super.start();

		if (loadManager != null) {
			ILoadManager mgr = (ILoadManager) loadManager.getObject();
			ILoadManagerListener l = new ILoadManagerListener() {

				public void loadEventFired(CLoadManagerEvent event) {

					// Before a load or unload the shell is marked unavailable, and the animator is
					// refreshed so the change is picked up.
					if ((event.getType() == CLoadManagerEvent.PRE_LOAD)
							|| (event.getType() == CLoadManagerEvent.PRE_UNLOAD)) {

						modelShells.setAvailable(false);
						sceneAnimator.refresh();
					} else if (event.getType() == CLoadManagerEvent.START_GENERATE_SCENE) {
						((I3DSamplingManager)samplingManager.getObject()).setLoadingScene(true); 
						// Scene generation starting tells the sampling manager a scene is loading
						// and makes the shell available again.
						modelShells.setAvailable(true);
						sceneAnimator.refresh();
					} else if (event.getType() == CLoadManagerEvent.POST_UNLOAD) {
						modelShells.setAvailable(true);
						sceneAnimator.refresh();
					} else if (event.getType() == CLoadManagerEvent.END_GENERATE_SCENE) {
						// The end event re-enables and refreshes only if the shell is still
						// unavailable, so the extra refresh is skipped when the start event
						// already did it.
						if (!modelShells.isAvailable()) {
							modelShells.setAvailable(true);
							sceneAnimator.refresh();
						}
					} else if (event.getType() == CLoadManagerEvent.UNLOAD) {
						// A partial unload carries the removed loadable objects, which are mapped
						// to models by name.
						if (!event.isDeleteAll()) {
							// In this case only the entityObject was deleted,
							// so we must delete the corresponding model.
							CLoadableObject[] arrRemovedObjects = event
									.getObjects();
							if ((arrRemovedObjects != null)
									&& (arrRemovedObjects.length > 0)) {

								// Search for the corresponding model
								if (modelCount > 0) {

									// List of models that will be deleted
									ArrayList<C3DHyperModel> tmpList = new ArrayList<C3DHyperModel>();

									// Each removed object gives the name className + "_" +
									// componentID, compared case-insensitively with every model
									// name; for example class "Wall" with component id 7 matches a
									// model named "wall_7".
									int j, deletedCount = arrRemovedObjects.length;
									for (j = 0; j < deletedCount; j++) {
										CLoadableObject removedObject = arrRemovedObjects[j];
										Iterator<C3DHyperModel> p = myModels
												.values().iterator();
										C3DHyperModel model;
										while (p.hasNext()) {
											model = p.next();
											String strModelName = removedObject
													.getClassName()
													+ "_"
													+ removedObject
															.getComponentID();
											if (model
													.getModelName()
													.equalsIgnoreCase(
															strModelName)) {
												tmpList.add(model);
											}
										}
									}

									// The streamer unloads each matched model's geometry before
									// removeModel drops it from the map and the shell.
									Iterator<C3DHyperModel> p2 = tmpList
											.iterator();
									while (p2.hasNext()) {
										C3DHyperModel model = p2.next();
										I3DGeometryStreamer streamer = (I3DGeometryStreamer) geometryStreamer
												.getObject();
										streamer.unloadModel(model);

									}
									removeModel(tmpList);
								}
							}

						} else {
							// Free geometry memory resources
							I3DGeometryStreamer streamer = (I3DGeometryStreamer) geometryStreamer
									.getObject();
							// For delete-all, the streamer frees every model's geometry first;
							// removeAllModels then resets counters, shell, bounds, camera and
							// layers.
							streamer.unloadAllModels();
							removeAllModels();

						}
					}
				}

			};

			mgr.addLoadManagerPriorityListener(l);

		}

		// DEFAULT_LOAD_LAYERS is constant true, so this depends only on a layer list manager being
		// present.
		if ((layerListManager != null) && DEFAULT_LOAD_LAYERS) {
			ILayerListManager layerMgr = (ILayerListManager) layerListManager
					.getObject();
			ILayerListManagerListener l = new ILayerListManagerListener() {

				public void layerListEventChanged(CLayerListManagerEvent event) {
					// Only visibility changes are forwarded, by layer id, to the shell's
					// visibility update.
					if (event.getType() == CLayerListManagerEvent.LAYER_VISIBILITY_CHANGED) {
						CLayer layer = event.getLayer();
						updateElementVisibility(layer.getLayerId(),
								layer.isVisible());
					}

				}

			};

			layerMgr.addLayerListManagerListener(l);
		}

		modelShells = new C3DHyperModelsShell(context);

		// The selection manager is dereferenced without a null check and given the shell as its
		// root for spatial selection.
		I3DSelectionManager s = (I3DSelectionManager) selectionManager
				.getObject();
		s.setRootSpatialShell(modelShells);

	}

	/**
	 * Looks up by the id addModel assigned; null when absent.
	 */
	public C3DHyperModel getModel(int id) {
		return myModels.get(new Integer(id));
	}

	@Override
	public ShaderState getAttachedShaderObject() {
		return modelShells.getAttachedShaderObject();
	}

	@Override
	public void invalidateShells() {
		modelShells.inValidate();

	}

	@Override
	public void initAnimationShells(int nCount) {
		if (modelShells != null) {
			modelShells.createAnimationShellBuffers(nCount);
		}
	}

	/**
	 * Linear scan with a case-insensitive name match; with duplicate names, which one is returned
	 * depends on HashMap iteration order.
	 */
	public C3DHyperModel getModel(String phyFileName) {

		Iterator<C3DHyperModel> p = myModels.values().iterator();
		while (p.hasNext()) {
			C3DHyperModel model = p.next();
			if (model.getModelName().equalsIgnoreCase(phyFileName)) {
				return model;
			}
		}

		return null;
	}

	/**
	 * Colors are keyed by color id, so components sharing an id collapse to one entry, the last
	 * visited winning.
	 */
	public HashMap<Integer, CColor3f> getCurrentSceneColors() {

		HashMap<Integer, CColor3f> hashColors = new HashMap<Integer, CColor3f>();

		Iterator<C3DHyperModel> p = myModels.values().iterator();
		while (p.hasNext()) {
			C3DHyperModel model = p.next();
			HashMap<Integer, C3DHyperComponent> hashComps = model
					.getComponents();
			Iterator<C3DHyperComponent> c = hashComps.values().iterator();
			while (c.hasNext()) {
				C3DHyperComponent comp = c.next();
				hashColors.put(new Integer(comp.getColor().getColorId()),
						comp.getColor());
			}
		}

		return hashColors;

	}

	@Override
	public int getModelCount() {
		return myModels.size();
	}

	public void addModel(C3DHyperModel model) {

		// The current transparency is applied before the model is counted or stored.
		model.setTransparency(transparencyValue);
		// Ids come from idCount post-increment: the first model after a reset gets 0, the next 1.
		model.setModelID(idCount++);
		if (model.getMaxDistance() > maxDistance) {
			maxDistance = model.getMaxDistance();
		}
		if (model.getMinDistance() < minDistance) {
			minDistance = model.getMinDistance();
		}

		modelCount++;

		if (DEFAULT_LOAD_LAYERS && (layerListManager != null)) {
			ILayerListManager layerMgr = (ILayerListManager) layerListManager
					.getObject();
			ArrayList<String> layersList = model.getLayers();
			if (layersList != null) {
				Iterator<String> p = layersList.iterator();
				while (p.hasNext()) {
					String layerName = p.next();
					// addLayer's result decides whether the model's elements on that layer stay
					// visible. A false result, or a new layer that shouldHideLayer rejects, hides
					// them. For example, a new layer "Space" is added, set invisible in the layer
					// manager and hidden on the model.
					boolean shouldAddEntry = layerMgr.addLayer(layerName);
					// The null check guards toLowerCase in shouldHideLayer; a null name skips the
					// hide test.
					if (shouldAddEntry && (layerName != null &&
							this.shouldHideLayer(layerName)))
					{
						layerMgr.setLayerVisible(layerName, false);
						shouldAddEntry = false;
					}

					if (!shouldAddEntry) {
						model.updateElementVisibility(layerName, false);
					}
				}

			}
		}

		// Update Camera bounding
		CBoundingBox b = model.getModelBBox();

		// A model with no bounding box goes no further: it is not stored, bounded or passed to the
		// shell.
		if (b != null) {
			// Grows the union box of all stored models.
			bounding.checkBounding(model.getModelBBox());

			// The camera is fitted to the box only for the first model, so later adds leave the
			// view where it is.
			if ((camera != null) && (modelCount == 1)) {
				// First ViewBounding During Load
				I3DCamera cam = (I3DCamera) camera.getObject();
				cam.positionPerspective(bounding.getLow(), bounding.getHigh());
			}

			if (renderingEngine != null) {
				// Reset Clipping Plane
				I3DRenderingEngine engine = (I3DRenderingEngine) renderingEngine
						.getObject();
				// Clipping planes are reset from the combined box on every add.
				engine.resetClippingPlanes(bounding);
			}

			// Store
			myModels.put(new Integer(model.getModelID()), model);

			// Update Scene Bound
			if (model.getModelBBox() != null) {
				// The model is already in the map, so the scene bound is recomputed with it
				// included.
				I3DSceneBoundManager boundMgr = (I3DSceneBoundManager) sceneBoundManager
						.getObject();
				boundMgr.updateSceneBound();
			}

			
			if (samplingManager != null) {
				// Update sampling Manager
				I3DSamplingManager sample = (I3DSamplingManager) samplingManager
						.getObject();
				// Adds this model's component count to the sampling manager's total; removeModel
				// subtracts it.
				sample.componentsLoaded(model.getNumComponents());
			}
			
			// The shell gets the model last, after the map, bounds and counters are updated.
			modelShells.addModel(model);

		}

	}

	/**
	 * Determines if the layer should be hidden or not.
	 * "Space" layer must be always hidden.
	 * Layers "Paint", "Screed", "Plaster" or "Eproxy" (and Space too) 
	 * should be hidden only if {@code HIDE_AUX_LAYERS} is true.  
	 */
	private boolean shouldHideLayer(String layerName) {
		// Lowercased so "SPACE" matches; the auxiliary checks are substring tests, so "Wall Paint"
		// counts when HIDE_AUX_LAYERS is set.
		String sLayerName = layerName.toLowerCase();
		
		if (sLayerName.equals("space"))  // Space layer is always hidden
		{
			return true;
		}
		
		if (HIDE_AUX_LAYERS
				&& ((sLayerName.contains("paint")
				|| sLayerName.contains("screed")
				|| sLayerName.contains("plaster")
				|| sLayerName.contains("eproxy") || sLayerName
					.equals("space")))) {
			return true;
		}
		
		return false;
	}

	/**
	 * For each listed model: it leaves the map and the shell and is freed; then bounds are
	 * rebuilt, the scene bound is updated and the count drops. Layers are cleared when the count
	 * reaches zero. Drawing is suspended for the whole list.
	 */
	public void removeModel(ArrayList<C3DHyperModel> removedList) {

		// Suspend drawing
		modelShells.setAvailable(false);

		Iterator<C3DHyperModel> iter = removedList.iterator();
		while (iter.hasNext()) {
			C3DHyperModel modelToRemove = iter.next();

			C3DHyperModel model = myModels.remove(new Integer(modelToRemove
					.getModelID()));
			// Passes whatever the map held for that id, which is null when the model was never
			// stored.
			modelShells.removeModel(model);// Remove shell data as well

			if (model != null) {

				if (samplingManager != null) {
					// Update sampling Manager
					I3DSamplingManager sample = (I3DSamplingManager) samplingManager
							.getObject();
					// The component count comes from the list entry, matching what addModel
					// reported for it.
					sample.componentsUnloaded(modelToRemove.getNumComponents());
				}

				model.freeComponents();
			}

			// Update Model BBox
			bounding = new CBoundingBox();
			// The union box cannot shrink, so it is rebuilt from the remaining models; removing
			// the only distant model shrinks the box to the rest.
			Iterator<C3DHyperModel> p = myModels.values().iterator();
			while (p.hasNext()) {
				model = p.next();
				bounding.checkBounding(model.getModelBBox());
			}

			// Update Scene Bound
			I3DSceneBoundManager boundMgr = (I3DSceneBoundManager) sceneBoundManager
					.getObject();
			boundMgr.updateSceneBound();

			// Update Counters
			modelCount--;
			// Layers are cleared only when the last model is gone, since remaining models may
			// still use them.
			if (modelCount == 0) {
				if (DEFAULT_LOAD_LAYERS && (layerListManager != null)) {
					// Clear layers
					ILayerListManager layerMgr = (ILayerListManager) layerListManager
							.getObject();
					layerMgr.removeAllLayers();
				}
			}
		}

		// Restore drawing
		modelShells.setAvailable(true);
		// Availability and refresh are restored once, after the whole list is processed.
		sceneAnimator.refresh();
	}
	/**
	 * Forwards a component's changed data to the shell for rebuffering.
	 */
	@Override
	public void componentsDataUpdated(C3DHyperComponent comp) {
		modelShells.componentUpdated(comp);
	}
	
	@Override
	public void componentsColorsUpdated(C3DHyperComponent comp) {
		modelShells.componentColorsUpdated(comp);
	}
	@Override
	public void removeAllModels() {

		// The shell stays unavailable here; the load listener sets it back on POST_UNLOAD,
		// START_GENERATE_SCENE or END_GENERATE_SCENE.
		modelShells.setAvailable(false);
		modelCount = 0;
		idCount = 0;
		myModels.clear();
		// Replaces the map, so a map previously returned by getAllModels stays as the old, cleared
		// instance.
		myModels = new HashMap<Integer, C3DHyperModel>();

		// Update sampling Manager
		if (samplingManager != null) {
			((I3DSamplingManager) samplingManager.getObject())
					.resetComponentsCount(); // Free all Components Sampling
		}

		// Free all HIER Model buffers by call
		modelShells.clear();

		// Update Scene Bound
		I3DSceneBoundManager boundMgr = (I3DSceneBoundManager) sceneBoundManager
				.getObject();
		boundMgr.updateSceneBound();
		bounding = new CBoundingBox();

		// The camera is returned to its home view once the scene is empty.
		I3DCamera cameraObj = (I3DCamera) camera.getObject();
		cameraObj.cameraHome();

		if (DEFAULT_LOAD_LAYERS && (layerListManager != null)) {
			// Clear layers
			ILayerListManager layerMgr = (ILayerListManager) layerListManager
					.getObject();
			layerMgr.removeAllLayers();
		}

	}

	/**
	 * Same reset as removeAllModels without touching shell availability or the scene bound
	 * manager; it clears layers whenever a layer manager exists.
	 */
	public void clearModelsThreadUnSafe() {

		modelCount = 0;
		idCount = 0;
		myModels.clear();
		myModels = new HashMap<Integer, C3DHyperModel>();

		// Update sampling Manager
		if (samplingManager != null) {
			((I3DSamplingManager) samplingManager.getObject())
					.resetComponentsCount(); // Free all Components Sampling
		}

		// Free all HIER Model buffers by call
		modelShells.clear();

		// Update Model BBox
		bounding = new CBoundingBox();

		I3DCamera cameraObj = (I3DCamera) camera.getObject();
		cameraObj.cameraHome();

		if (layerListManager != null) {
			// Clear layers
			ILayerListManager layerMgr = (ILayerListManager) layerListManager
					.getObject();
			layerMgr.removeAllLayers();
		}

	}

	/**
	 * Selection pass: it skips work when no models are counted or drawing is off. It then copies
	 * transparency into the state, culls the whole shell against the camera and renders selection.
	 */
	public void drawLoadedModelsSelection(GLAutoDrawable canvas,
			C3DEngineState state) {
		if (modelCount == 0)
			return;

		if (!availableForDrawing)
			return;

		if (!availableForDrawing) {
			return;
		}

		// Set transparency value and draw all following a visibility check
		state.transperancy = transparencyValue;
		I3DCamera cameraObj = (I3DCamera) camera.getObject();
		// One test on the shell's combined box: if it is outside the frustum, nothing is drawn
		// this pass.
		if (!cameraObj.boxInFrustum(modelShells.getBoundingBox())) {
			return;
		}

		// Update Shells Frustum
		modelShells.setFrustum(cameraObj.getFrustum());

		// The shell receives the current frustum before rendering, for its own per-element
		// culling.
		modelShells.renderSelection(canvas, state);

	}

	/**
	 * Depth pass: same guards and culling as the selection pass, but transparency is not written
	 * into the state.
	 */
	public void drawLoadedModelsDepth(GLAutoDrawable canvas, C3DEngineState state) {

		// Draw All Hyper Models
		// Models are buffered inside hierModelShell
		if (modelCount == 0)
			return;

		if (!availableForDrawing)
			return;

		if (!availableForDrawing) {
			return;
		}

		I3DCamera cameraObj = (I3DCamera) camera.getObject();
		if (!cameraObj.boxInFrustum(modelShells.getBoundingBox())) {
			return;
		}

		// Update Shells
		modelShells.setFrustum(cameraObj.getFrustum());
		modelShells.renderDepth(canvas, state);
	}

	/**
	 * Shaded pass for pass number nPass. The shell reports whether everything was drawn, and that
	 * result is handed to the sampling manager.
	 */
	public void drawShadedModels(GLAutoDrawable canvas, C3DEngineState state,
			int nPass) {
		// Draw All Hyper Models
		// Models are buffered inside hierModelShell
		if (modelCount == 0)
			return;

		if (!availableForDrawing)
			return;

		state.transperancy = transparencyValue;

		I3DCamera cameraObj = (I3DCamera) camera.getObject();
		if (!cameraObj.boxInFrustum(modelShells.getBoundingBox())) {
			// On this early return setFullRender is not called, so the sampling manager keeps its
			// previous flag.
			return;
		}

		// Update Shells
		modelShells.setFrustum(cameraObj.getFrustum());
		boolean renderingCompleted = modelShells.renderShaded(canvas, state,
				nPass);

		I3DSamplingManager samplingMgr = (I3DSamplingManager) samplingManager
				.getObject();
		samplingMgr.setFullRender(renderingCompleted); // flag, nothing more to
														// render

	}

	/**
	 * The flag is recorded even before start; the shell receives it only if it already exists.
	 */
	public void setDrawEdgeFlag(boolean status) {
		if (modelShells != null) {

			modelShells.setDrawEdge(status);
			if (sceneAnimator != null) {

				sceneAnimator.refresh();
			}
		}
		drawEdges = status;
	}

	public boolean getDrawEdgeFlag() {

		return drawEdges;
	}

	/**
	 * With no shell there is nothing pending, so it reports fully rendered.
	 */
	public boolean isFullyRendered() {
		if (modelShells == null)
			return true;

		return modelShells.isFullyRendered();
	}

	public C3DHyperModelsShell getModelShells() {
		return modelShells;
	}

	/**
	 * Returns the live box, which removeModel and the clear methods replace with a new instance.
	 */
	public CBoundingBox getModelsBoundingBox() {

		return bounding;
	}

	public CBoundingBox getVisibleBox(final boolean desired) {
		return modelShells.getVisibleBox(desired);
	}

	/**
	 * Asks each model in turn and returns the first non-null box, or null if none matches.
	 */
	public CBoundingBox getBoundingBox(int modelID, int componentID) {

		CBoundingBox result = null;
		C3DHyperModel model;

		Iterator<C3DHyperModel> p = myModels.values().iterator();
		while (p.hasNext()) {
			model = p.next();
			result = model.getBoundingBox(modelID, componentID);
			if (result != null)
				break;
		}
		return result;

	}

	/**
	 * subComponentID is used as the key into the model map. Keys outside 0 to modelCount-1 give
	 * null without a lookup, as do a missing model or vertex.
	 */
	public float[] getVertex(int modelID, int componentID, int vertex,
			int subComponentID) {

		CHMVertex vCoords = null;
		if (subComponentID >= modelCount || subComponentID < 0) {

		} else {
			C3DHyperModel model = myModels.get(subComponentID);
			if (model != null) {
				vCoords = model.getVertex(modelID, componentID, vertex);
			}
		}

		if (vCoords != null) {
			return vCoords.getCoords();
		} else {
			return null;
		}

	}

	/**
	 * The first model returning a component wins; order follows HashMap iteration.
	 */
	public C3DHyperComponent getComponent(int componentId) {
		C3DHyperComponent result = null;

		Iterator<C3DHyperModel> p = myModels.values().iterator();
		while (p.hasNext()) {
			C3DHyperModel model = p.next();
			result = model.getComponent(componentId);
			if (result != null)
				break;
		}

		return result;
	}

	/**
	 * Stops at the first model with a matching id, so the result is null if that model lacks the
	 * component.
	 */
	public C3DHyperComponent getComponent(final int modelId,
			final int componentId) {

		C3DHyperComponent result = null;

		Iterator<C3DHyperModel> p = myModels.values().iterator();
		while (p.hasNext()) {
			C3DHyperModel model = p.next();
			if (model.getModelID() == modelId) {
				result = model.getComponent(componentId);
				break;
			}
		}

		return result;
	}

	/**
	 * Update certain layer's visibility
	 * 
	 * @param layerName name of the layer
	 * @param visible new visibility of the layer
	 */
	private void updateElementVisibility(final String layerName,
			boolean visible) {

		// Visibility is applied to the shell, not to the models, then the animator is refreshed.
		modelShells.updateElementVisibility(layerName, visible);
		sceneAnimator.refresh();
	}

	public HashMap<Integer, C3DHyperModel> getAllModels() {
		return this.myModels;
	}

	/**
	 * Scans the model map rather than the shell; a component qualifies only if it is visible, not
	 * transparent and its box intersects the frustum.
	 */
	@Override
	public ArrayList<C3DHyperComponent> selectFromFrustum(CFrustum frustum) {
		ArrayList<C3DHyperComponent> selectedObjects = new ArrayList<C3DHyperComponent>();
		Iterator<C3DHyperModel> p = myModels.values().iterator();
		while (p.hasNext()) {
			C3DHyperModel model = p.next();

			HashMap<Integer, C3DHyperComponent> components = model
					.getComponents();
			Iterator<C3DHyperComponent> cIter = components.values().iterator();
			while (cIter.hasNext()) {
				C3DHyperComponent comp = cIter.next();
				if (comp.isVisible() && !comp.isTransparent()) {

					if (frustum.boundsInFrustum(comp.getBoundingBox())) {
						selectedObjects.add(comp);
					}
				}
			}
		}

		return selectedObjects;
	}

	/**
	 * Picks by screen rectangle through the pick helper and keeps only hyper components from the
	 * result.
	 */
	public ArrayList<CComponent> selectFromWindow(int x1, int y1, int x2, int y2) {

		ArrayList<CComponent> selectedObjects = new ArrayList<CComponent>();

		ArrayList<CObject> pickedObjects = pickHelper.selectObjects(x1, y1, x2,
				y2);

		for (int i = 0; i < pickedObjects.size(); i++) {
			CObject obj = pickedObjects.get(i);
			if (obj instanceof C3DHyperComponent) {
				selectedObjects.add((C3DHyperComponent) obj);
			}
		}

		return selectedObjects;
	}

	/**
	 * Zero before start creates the shell.
	 */
	public int getVertexCount() {
		if (modelShells != null) {
			return modelShells.getCurrentVertexCount();
		}
		return 0;
	}

	public int getTrianglesCount() {
		if (modelShells != null) {
			return modelShells.getCurrentTriCount();
		}
		return 0;
	}

	public int getVisibleComponentCount() {
		return modelShells.getVisibleComponentCount();
	}

	/**
	 * Releases the shell's GL resources; nothing happens before start.
	 */
	public void dispose(GLAutoDrawable gl) {
		if (modelShells != null) {
			modelShells.dispose(gl);

		}
	}

	/**
	 * Uses the fixed ALFA of 0.2 and does not change transparencyValue or the models' own
	 * transparency.
	 */
	public void makeAllTransparent() {
		if (modelShells != null) {
			modelShells.makeTransparent(ALFA);
			sceneAnimator.refresh();
		}
	}

	/**
	 * Undoes makeAllTransparent in the shell and refreshes the animator.
	 */
	public void makeAllOpaque() {
		if (modelShells != null) {
			modelShells.makeOpaque();
			sceneAnimator.refresh();
		}
	}

}

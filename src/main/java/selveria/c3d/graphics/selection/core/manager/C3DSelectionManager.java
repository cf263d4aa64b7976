/*
 * Keeps an ordered list of selection sets, marks the objects in each set as selected or unselected
 * in the scene, and tells listeners about every change. The calls must come in order: preInit sets
 * the colour and subscribes to colour property changes; init looks up the context objects and
 * builds the model and drawing renderers; start subscribes to scenario and load events, which
 * clear all selections and choose the active renderer. Adding a set to an empty list registers the
 * inner SelectionRenderer with the rendering engine, and removing the last set unregisters it. On
 * each frame that handler draws the selection of every visible model shell through the active
 * renderer. The root shell must be set through setRootSpatialShell before clearing or rendering.
 */
package selveria.c3d.graphics.selection.core.manager;

import selveria.c3d.graphics.core.common.CFrustum;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.drawing.shell.C3DHyperDrawingsShell;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.shell.C3DHyperModelsShell;
import selveria.c3d.graphics.core.hyper.shell.C3DSpatialShell;
import selveria.c3d.graphics.selection.core.base.CGroupSelection;
import selveria.c3d.graphics.selection.core.base.CSelection;
import selveria.c3d.graphics.selection.core.base.CSelectionCommandEvent;
import selveria.c3d.graphics.selection.core.base.CSelectionEvent;
import selveria.c3d.graphics.selection.core.base.CSelectionManagerEvent;
import selveria.c3d.graphics.selection.core.base.I3DSelectionManager;
import selveria.c3d.graphics.selection.core.base.ISelectionListener;
import selveria.c3d.graphics.selection.core.base.ISelectionManagerHandler;
import selveria.c3d.graphics.selection.core.base.ISelectionManagerListener;
import selveria.c3d.graphics.selection.core.base.ISelectionType;
import selveria.c3d.graphics.selection.core.opengl.es2.C3DDrawingSelectionRendererES;
import selveria.c3d.graphics.selection.core.opengl.es2.C3DModelSelectionRendererES;
import selveria.c3d.graphics.selection.core.opengl.es2.C3DSelectionRendererES;
import selveria.c3d.graphics.selection.highlight.base.I3DHighlightManager;
import selveria.c3d.graphics.selection.highlight.common.CHighlightSelection;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.geometry.CObject;
import com.selveria.c3d.core.geometry.CVolume;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.load.ILoadManagerListener;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.project.property.CPropertyEvent;
import com.selveria.c3d.core.project.property.IPropertyListener;
import com.selveria.c3d.core.project.property.IPropertyManager;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngineHandler;
import com.selveria.c3d.graphics.core.map.C3DHyperMapComponent;
import com.selveria.c3d.graphics.core.scene.C3DRunnable;
import com.selveria.c3d.graphics.core.scene.CRunnable;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.jogamp.opengl.GLAutoDrawable;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class C3DSelectionManager extends CAppObject implements
		I3DSelectionManager, ISelectionListener {

	/**
	 * Comes from the scene manager in init; it refreshes the view and runs the clearing and update
	 * commands.
	 */
	private I3DSceneAnimator animator;

	/**
	 * Required; gives the frustum for each frame and is handed to both renderers.
	 */
	private IContextObject camera;

	/**
	 * Optional and may be null; only the model renderer receives it.
	 */
	private IContextObject clippingPlaneManager;

	private IContextObject drawingLoadManager;

	/**
	 * Optional; after a load, its drawing count decides which renderer is active.
	 */
	private IContextObject drawingManager;

	private IContextObject highlightManager;

	private IContextObject loadManager;

	private IContextObject renderingEngine;

	/**
	 * Kept in insertion order, so the last element is what getLastSelection returns; each added
	 * set also has this manager as its selection listener.
	 */
	private ArrayList<CSelection> sets = new ArrayList<CSelection>();

	private C3DModelSelectionRendererES modelRenderer = null;

	private C3DDrawingSelectionRendererES drawingRenderer = null;

	/**
	 * Points to modelRenderer or drawingRenderer, and only that one draws in frameChanged.
	 */
	private C3DSelectionRendererES renderer = null;

	/**
	 * Dereferenced without a null check in clearAll, clearAllUnsafe and frameChanged.
	 */
	private C3DHyperModelsShell root = null;

	private C3DHyperDrawingsShell drawingRoot = null;

	private SelectionRenderer renderingHandler = new SelectionRenderer();

	/**
	 * Receives CSelectionManagerEvent through fireEvent.
	 */
	private ArrayList<ISelectionManagerListener> listeners = new ArrayList<ISelectionManagerListener>();

	/**
	 * Receives CSelectionCommandEvent through fireCommandEvent.
	 */
	private ArrayList<ISelectionManagerHandler> commandListeners = new ArrayList<ISelectionManagerHandler>();

	/**
	 * Starting selection colour, also published as the SELECTION_COLOR property in preInit.
	 */
	private CColor3f DEFAULT_COLOR = new CColor3f(1.0f, 0.0f, 0.0f);
	private CColor3f currentColor = null;
	/**
	 * Set by setSelectionColor or a property change, then cleared by the next frame that has sets,
	 * so the renderer gets a new colour only once.
	 */
	private boolean shouldUpdateColor = false;

	public C3DSelectionManager() {
		super();
	}

	@Override
	public void preInit(IContextManager context) throws Exception {
		super.preInit(context);
		currentColor = DEFAULT_COLOR;
		// The property manager is optional; without it the colour changes only through
		// setSelectionColor.
		IContextObject prop = context.getContextObject("PROPERTY_MANAGER");
		if (prop != null) {

			((IPropertyManager) prop.getObject())
					.setProperty("SELECTION_COLOR", DEFAULT_COLOR);
			((IPropertyManager) prop.getObject())
					.addPropertyChangeListener(new IPropertyListener() {

						@Override
						public void propertyChange(CPropertyEvent evt) {
							// Only a SELECTION_COLOR change whose new value is a CColor3f is
							// applied; other values are ignored.
							if (evt.getPropertyName().equals("SELECTION_COLOR")) {
								if (evt.getNewValue() instanceof CColor3f) {
									currentColor = (CColor3f) evt.getNewValue();
									shouldUpdateColor = true;
								}
							}
						}
					});
		}
	}

	@Override
	public void setSelectionColor(CColor3f color) {
		currentColor = color;
		shouldUpdateColor = true;
	}

	@Override
	public CColor3f getSelectionColor() {
		return currentColor;
	}

	@Override
	public void init() throws Exception {
		renderingEngine = getContextObject("3D_RENDERING_ENGINE");
		if (renderingEngine == null) {
			CObjectMissingException e = 
				new CObjectMissingException();
			e.setObjectName("3D_RENDERING_ENGINE");
			throw e;
		}
		IContextObject sm = getContextObject("3D_SCENE_MANAGER");
		if (sm == null) {
			CObjectMissingException e = 
				new CObjectMissingException();
			e.setObjectName("3D_SCENE_MANAGER");
			throw e;
		}
		highlightManager = this.getContextObject("GRAPHIC_HIGHLIGHT_MANAGER");
		if (highlightManager == null) {
			CObjectMissingException e = 
				new CObjectMissingException();
			e.setObjectName("GRAPHIC_HIGHLIGHT_MANAGER");
			throw e;
		}
		// The scene manager is fetched before the highlight manager check, but its animator is
		// only read after that check passes.
		animator = ((I3DSceneManager) sm.getObject()).getSceneAnimator();
		camera = getContextObject("3D_CAMERA");
		if (camera == null) {
			CObjectMissingException e = 
				new CObjectMissingException();
			e.setObjectName("3D_CAMERA");
			throw e;
		}
		clippingPlaneManager = getContextObject("CLIPPING_PLANES_MANAGER");
		drawingManager = getContextObject("HYPER_DRAWING_MANAGER");
		// drawingManager stays null if not present
		modelRenderer = new C3DModelSelectionRendererES();
		modelRenderer.setContextObjects(camera, clippingPlaneManager);

		drawingRenderer = new C3DDrawingSelectionRendererES();
		drawingRenderer.setContextObjects(camera);

		// The model renderer stays active until a load event finds at least one drawing.
		renderer = modelRenderer;
		drawingLoadManager = getContextObject("DRAWING_LOAD_MANAGER");
		// drawingLoadManager stays null if not present
		loadManager = getContextObject("LOAD_MANAGER");
		if (loadManager == null) {
			CObjectMissingException e = 
				new CObjectMissingException();
			e.setObjectName("LOAD_MANAGER");
			throw e;
		}
	}

	@Override
	public void start() throws Exception {
		super.start();
		IContextObject sm = this.getContextObject("SCENARIO_MANAGER");
		if (sm != null) {
			((IScenarioManager) sm.getObject())
					.addScenarioListener(new IScenarioListener() {

						@Override
						public void scenarioUpdate(CScenarioEvent event) {
							// Closing a scenario clears the sets through clearAll, which hands the
							// unmarking to the animator as a command.
							if (event.getType() == CScenarioEvent.PRE_CLOSED) {
								clearAll();
							}
						}
					});
		}

		((ILoadManager) loadManager.getObject())
				.addLoadManagerListener(new ILoadManagerListener() {
					@Override
					public void loadEventFired(CLoadManagerEvent ev) {
						// Before a load or unload, clearAllUnsafe unmarks and disposes the sets at
						// once on the thread that fired the event.
						if (ev.getType() == CLoadManagerEvent.PRE_UNLOAD) {
							clearAllUnsafe();
						} else if (ev.getType() == CLoadManagerEvent.PRE_LOAD) {
							clearAllUnsafe();
						} else if (ev.getType() == CLoadManagerEvent.POST_LOAD
								|| ev.getType() == CLoadManagerEvent.POST_UNLOAD) {
							// After a load or unload, a drawing count of 2 selects the drawing
							// renderer, while a count of 0 or no drawing manager selects the model
							// renderer.
							if (drawingManager != null
									&& ((I3DHyperDrawingManager) drawingManager
											.getObject()).getDrawingCount() > 0) {
								renderer = drawingRenderer;
							} else {
								renderer = modelRenderer;
							}
						}
					}
				});

		// Registered only when both drawing managers exist, and applies the same clearing and
		// renderer choice as the load manager listener.
		if (drawingLoadManager != null && drawingManager != null) {
			((IDrawingLoadManager) drawingLoadManager.getObject())
					.addLoadManagerListener(new ILoadManagerListener() {
						@Override
						public void loadEventFired(CLoadManagerEvent ev) {
							if (ev.getType() == CLoadManagerEvent.PRE_UNLOAD) {
								clearAllUnsafe();
							} else if (ev.getType() == CLoadManagerEvent.PRE_LOAD) {
								clearAllUnsafe();
							} else if (ev.getType() == CLoadManagerEvent.POST_LOAD
									|| ev.getType() == CLoadManagerEvent.POST_UNLOAD) {
								if (drawingManager != null
										&& ((I3DHyperDrawingManager) drawingManager
												.getObject()).getDrawingCount() > 0) {
									renderer = drawingRenderer;
								} else {
									renderer = modelRenderer;
								}
							}
						}
					});
		}
	}

	@Override
	public CSelection getSelectionByType(int type) {
		CSelection ret = null;
		if (sets != null && !sets.isEmpty()) {
			for (CSelection set : sets) {
				if (set.getType() == type) {
					ret = set;
					break;
				}
			}
		}
		return ret;
	}

	@Override
	public void selectionChanged(CSelectionEvent ev) {
		if (ev.getSelection() instanceof CGroupSelection) {
			if (ev.getType() == CSelectionEvent.SELECTION_CHANGED) {
				updateGroupSelection((CGroupSelection) ev.getSelection());
			}
		}
	}

	@Override
	public boolean canSelectAll() {
		if (sets.size() == 0) {
			return true;
		}
		if (sets.size() > 1) {
			return false;
		}
		return sets.get(0).getNumObjects() == 0;
	}

	@Override
	public boolean canInvertSelection() {
		if (sets.size() < 1) {
			return false;
		}
		ArrayList<CSelection> gs = getGroupSelections();
		if (gs != null && gs.size() == 1) {
			CSelection g = gs.get(0);
			if (g.getNumObjects() == 0) {
				return false;
			}
			if (!(g instanceof CGroupSelection)) {
				return false;
			}
			CClass cc = g.getSelectionClass();
			if (cc == null) {
				return false;
			}
			return !(cc.getName().equals("<auto>"));
		}
		return false;
	}

	@Override
	public ArrayList<CSelection> getGroupSelections() {
		ArrayList<CSelection> ret = new ArrayList<CSelection>();
		for (CSelection group : sets) {
			if (group instanceof CGroupSelection
					&& group.getNumObjects() != 0) {
				ret.add(group);
			}
		}
		return ret;
	}

	@Override
	public boolean canBooleanOperationSelection() {
		int count = 0;
		for (CSelection set : sets) {
			if (set instanceof CGroupSelection
					&& set.getNumObjects() != 0) {
				count++;
			}
		}
		return count >= 2;
	}

	@Override
	public boolean canBreakOperationSelection() {
		return false;
	}

	@Override
	public ArrayList<CVolume> getSelectedVolumes() {
		CSelection sel = getSelectionByType(ISelectionType.PICK_SELECTION);
		if (sel == null) {
			return null;
		}
		ArrayList<CVolume> ret = new ArrayList<CVolume>();
		CObject[] objs = sel.getObjects();
		if (objs != null) {
			for (CObject obj : objs) {
				if (obj instanceof CVolume) {
					ret.add((CVolume) obj);
				}
			}
		}
		return ret;
	}

	/**
	 * Compares by identity against the direct objects of every set, without looking inside
	 * containers.
	 */
	public boolean isSelected(CComponent comp) {
		if (sets != null && !sets.isEmpty()) {
			for (CSelection set : sets) {
				CObject[] objs = set.getObjects();
				if (objs != null) {
					for (int j = 0; j < objs.length; j++) {
						if (objs[j] == comp) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public ArrayList<CSelection> getSelectionSets() {
		return sets;
	}
	
	@Override
	public ArrayList<CSelection> getSelectionSets(boolean includeHighlight) {
		if(includeHighlight && ((I3DHighlightManager)highlightManager.getObject()).isHighlighting()){
			CComponent[] objs = ((I3DHighlightManager)highlightManager.getObject()).getHighlightedObjects();
			if(objs != null){
				CHighlightSelection hl = new CHighlightSelection(objs);
				ArrayList<CSelection> fin = new ArrayList<CSelection>();
				fin.addAll(sets);
				fin.add(hl);
				return fin;
			}
		}
		return getSelectionSets();
	}

	@Override
	public void addSelectionSet(CSelection set) {
		if (sets.isEmpty()) {
			((I3DRenderingEngine) renderingEngine.getObject())
					.addRenderingEngineHandler(renderingHandler, 0);
		}
		if (!sets.contains(set)) {
			// The objects are marked selected before the set joins the list and the
			// SELECTION_ADDED event is queued.
			updateSelectionSet(set, true);
			sets.add(set);
			set.addSelectionListener(this);
			fireEvent(CSelectionManagerEvent.SELECTION_ADDED, set);
		}
		animator.refresh();
	}
	
	@Override
	public void addSelectionSet(CSelection set, boolean clearOld){
		if(clearOld){
			if(!sets.isEmpty()){
				// The copy lets the GL command unmark and dispose the old sets after the list
				// itself has been emptied on this thread.
				final ArrayList<CSelection> vOldSel = new ArrayList<CSelection>(sets);
				C3DRunnable clear = new C3DRunnable(){
					@Override
					public boolean run(GLAutoDrawable drawable) {
						for(CSelection s : vOldSel){
							updateSelectionSet(s, false);
							s.dispose();
						}
						return false;
					}
				};
				animator.executeGLCommand(clear, true);
				sets.clear();
			}
		}
		// With the list just emptied, this call treats it as empty and registers the rendering
		// handler.
		addSelectionSet(set);
	}

	@Override
	public void removeSelectionSet(CSelection set) {
		if (sets.contains(set)) {
			updateSelectionSet(set, false);
			sets.remove(set);
			if (sets.isEmpty()) {
				((I3DRenderingEngine) renderingEngine.getObject())
						.removeRenderingEngineHandler(renderingHandler);
				fireEvent(CSelectionManagerEvent.SELECTION_CLEARED, null);
			} else {
				fireEvent(CSelectionManagerEvent.SELECTION_REMOVED, set);
			}
			// The set is disposed only after its objects are unmarked and the event is fired.
			set.dispose();
		}
		animator.refresh();
	}

	@Override
	public void updateObjectSelection(CObject obj, CSelection selComp,
			boolean selected) {
		updateSelection(obj, selComp, selected);
		fireEvent(CSelectionManagerEvent.SELECTION_CHANGED, selComp);
	}

	@Override
	public void updateObjectsSelection(final ArrayList<CObject> added, final ArrayList<CObject> removed, final CSelection selComp) {
		// Removals run before additions, so an object in both lists ends up selected.
		CRunnable com = new CRunnable() {
				@Override
				public void run() {
					for (CObject obj2 : removed) {
						updateSelection(obj2, selComp, false);
					}
					for (CObject obj : added) {
						updateSelection(obj, selComp, true);
					}
				}
		};
		animator.executeCommand(com);
		animator.refresh();
		fireEvent(CSelectionManagerEvent.SELECTION_CHANGED, selComp);
	}

	@Override
	public void setRootSpatialShell(C3DHyperModelsShell root) {
		this.root = root;
	}
	
	@Override
	public void setRootSpatialDrawingShell(C3DHyperDrawingsShell droot) {
		this.drawingRoot = droot;
	}

	/**
	 * Sets the selection state of the object; containers pass it on to
	 * their elements.
	 */
	private void updateSelection(CObject obj, CSelection sel, boolean selected) {
		// Direct objects get a null container, while elements of a container get that container;
		// nested containers recurse, so their elements get the nested container, and objects of
		// other types are ignored.
		if(obj instanceof C3DHyperComponent){
			((C3DHyperComponent)obj).setSelected(selected, sel, null);
		}else if(obj instanceof C3DHyperMapComponent){
			((C3DHyperMapComponent)obj).setSelected(selected, sel, null);
		}else if(obj instanceof CHyperShape2D){
			((CHyperShape2D)obj).setSelected(selected, sel, null);
		}else if (obj instanceof CContainer) {
			CContainer cont = (CContainer) obj;
			Enumeration<CComponent> e = cont.getElements();
			// A container with no element enumeration is skipped.
			if (e == null) {
				return;
			}
			while (e.hasMoreElements()) {
				CComponent comp = e.nextElement();
				if (comp instanceof C3DHyperComponent) {
					 ((C3DHyperComponent)comp).setSelected(selected, sel, cont);
				} else if(comp instanceof CHyperShape2D){
					((CHyperShape2D)comp).setSelected(selected, sel, cont);
				}else if (comp instanceof CContainer) {
					updateSelection((CObject) comp, sel, selected);
				}else if(comp instanceof C3DHyperMapComponent){
					((C3DHyperMapComponent)comp).setSelected(selected, sel, cont);
				}else if (comp instanceof CVolume) {
					((CVolume) comp).setSelected(selected);
				}
			}
		} else if (obj instanceof CVolume) {
			((CVolume) obj).setSelected(selected);
		}
	}

	@Override
	public CSelection getLastSelection() {
		if (sets == null || sets.size() == 0) {
			return null;
		}
		return sets.get(sets.size() - 1);
	}

	@Override
	public void clearAll() {
		// The copy lets the queued command unmark and dispose the old sets while the list and both
		// root shells are cleared right away; the rendering handler stays registered.
		final ArrayList<CSelection> vOldSel = new ArrayList<CSelection>(sets);
		CRunnable clear = new CRunnable() {
			@Override
			public void run() {
				for (CSelection s : vOldSel) {
					updateSelectionSet(s, false);
					s.dispose();
				}
			}
		};
		animator.executeCommand(clear);
		root.clearSelectionSets();
		if(drawingRoot != null){
			drawingRoot.getShell().clearSelectionSets();
		}
		sets.clear();
		fireEvent(CSelectionManagerEvent.SELECTION_CLEARED, null);
	}
	
	/**
	 * Same steps as clearAll, but the sets are unmarked and disposed directly on the calling
	 * thread instead of through the animator.
	 */
	private void clearAllUnsafe() {
		ArrayList<CSelection> vOldSel = new ArrayList<CSelection>(sets);
		for (CSelection s : vOldSel) {
			updateSelectionSet(s, false);
			s.dispose();
		}
		root.clearSelectionSets();
		if(drawingRoot != null){
			drawingRoot.getShell().clearSelectionSets();
		}
		sets.clear();
		fireEvent(CSelectionManagerEvent.SELECTION_CLEARED, null);
	}

	@Override
	public void stopSelection() {
		fireEvent(CSelectionManagerEvent.SELECTION_COMMAND_DEACTIVATED, null);
	}

	/**
	 * 
	 * Updates the selection state of every object in the set.
	 * 
	 */
	private void updateSelectionSet(CSelection set, boolean selected) {
		// A set with a null object array changes nothing.
		CObject[] objs = set.getObjects();
		if (objs == null) {
			return;
		}
		for (CObject obj : objs) {
			updateSelection(obj, set, selected);
		}
	}

	@Override
	public void updateGroupSelection(CGroupSelection selComp) {
		// Ignores group selections that are not in the list, such as ones already removed.
		if (!sets.contains(selComp)) {
			return;
		}
		internalGroupSelectionUpdate(selComp);
		animator.refresh();
		fireEvent(CSelectionManagerEvent.SELECTION_CHANGED, selComp);
	}

	private void internalGroupSelectionUpdate(CGroupSelection selComp) {
		// Unmarks the current members, lets the group recompute them with refresh, then marks the
		// new members.
		CObject[] objs = selComp.getObjects();

		// deselection phase ...
		if (objs != null) {
			for (CObject obj : objs) {
				// Each updateObjectSelection fires its own event, so a group going from 2 to 3
				// objects fires 5 SELECTION_CHANGED events, plus one more from
				// updateGroupSelection.
				updateObjectSelection(obj, selComp, false);
			}
		}

		selComp.refresh();

		// selection phase ...
		CObject[] newSel = selComp.getObjects();
		if (newSel != null) {
			for (CObject obj : newSel) {
				updateObjectSelection(obj, selComp, true);
			}
		}
	}

	// ISelectionManagerListener
	@Override
	public void addSelectionManagerListener(ISelectionManagerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeSelectionManagerListener(
			ISelectionManagerListener listener) {
		listeners.remove(listener);
	}

	// ISelectionManagerHandler
	@Override
	public void addSelectionHandler(ISelectionManagerHandler listener) {
		commandListeners.add(listener);
	}

	@Override
	public void removeSelectionHandler(ISelectionManagerHandler listener) {
		commandListeners.remove(listener);
	}

	@Override
	public void selectionTypeChanged(String typeName) {
		fireCommandEvent(CSelectionCommandEvent.SELECTION_ACTIVATED,
				typeName);
	}

	private void fireCommandEvent(final int type, final String typename) {
		// On desktop the handlers run later on the AWT event thread and see the handler list as it
		// is then; elsewhere they run at once on the caller's thread.
		if (CSystemChecker.isDesktopArch()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					CSelectionCommandEvent cmd = new CSelectionCommandEvent(
							type, typename);
					for (int i = 0; i < commandListeners.size(); i++) {
						commandListeners.get(i).selectionCommandChanged(cmd);
					}
				}
			});
		} else {
			CSelectionCommandEvent command = new CSelectionCommandEvent(type, typename);
			for (int i = 0; i < commandListeners.size(); i++) {
				commandListeners.get(i).selectionCommandChanged(command);
			}
		}
	}

	/**
	 * Same dispatch as fireCommandEvent, with the event built inside the runnable on desktop.
	 */
	private void fireEvent(final int type, final CSelection set) {
		if (CSystemChecker.isDesktopArch()) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					CSelectionManagerEvent ev = new CSelectionManagerEvent(
							type, set);
					for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).selectionChanged(ev);
					}
				}
			});
		} else {
			CSelectionManagerEvent ev = new CSelectionManagerEvent(
					type, set);
			for (int i = 0; i < listeners.size(); i++) {
				listeners.get(i).selectionChanged(ev);
			}
		}
	}

	/**
	 * 
	 * Rendering engine handler
	 * 
	 */
	class SelectionRenderer implements I3DRenderingEngineHandler {

		@Override
		public boolean frameChanged(GLAutoDrawable drawable,
				C3DEngineState engineState, boolean unchanged) {
			// With no sets nothing is drawn, and any pending colour change waits for a later
			// frame.
			if (sets == null || sets.isEmpty()) {
				return true;
			}

			boolean ret = true;

			// a pending color change is passed to the renderer only once
			CColor3f nc = null;
			if (shouldUpdateColor) {
				nc = currentColor;
				shouldUpdateColor = false;
			}

			CFrustum frustum = ((I3DCamera) camera.getObject()).getFrustum();

			// Each shell whose layer is not hidden is drawn separately with the same drawing
			// shell, and the results are ANDed; an empty map leads to one call with a null model
			// shell.
			ConcurrentHashMap<String, C3DSpatialShell> shellMap = root
					.getShell();
			if (!shellMap.isEmpty()) {
				for (C3DSpatialShell shell : shellMap.values()) {
					if (shell.isLayerHidden()) {
						continue;
					}
					ret &= renderer.renderShaded(shell, drawingRoot != null ? drawingRoot.getShell() : null, drawable,
							engineState, frustum, nc);
				}
				return ret;
			} else {
				return renderer.renderShaded(null, drawingRoot != null ? drawingRoot.getShell() : null, drawable,
						engineState, frustum, nc);
			}
		}

		@Override
		public void dispose(GLAutoDrawable drawable) {
			// Both the model and the drawing renderer are disposed.
			if (modelRenderer != null) {
				modelRenderer.dispose(drawable);
			}
			if (drawingRenderer != null) {
				drawingRenderer.dispose(drawable);
			}
		}

		@Override
		public int getType() {
			return PASS_ONE;
		}
	}
}

package selveria.c3d.android.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.PopupWindow;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;

import jogamp.newt.driver.android.WindowDriver;
import selveria.c3d.android.graphics.selection.CMobileSelectionController;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.pick.C3DScenePickHelper;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.geometry.CObject;
import java.lang.reflect.Field;

import selveria.c3d.android.R;
import selveria.c3d.android.testdata.CTestModels;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import selveria.c3d.android.data.property.CMainScreen;
import selveria.c3d.android.data.property.CObjectPropertyFragment;
import selveria.c3d.android.data.tree.CTreeViewList;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;
import selveria.c3d.graphics.selection.highlight.base.I3DHighlightManager;
import selveria.c3d.graphics.selection.core.base.I3DSelectionManager;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.granulator.IGranulator;
import com.selveria.c3d.graphics.cameraview.ICameraViewsManager;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.scene.I3DMobileSceneManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.io.File;

/**
 * The scene of a model opened from the main screen, its menu
 * tools and its hierarchy tree, through C3DSceneActivity on the engine booted from the assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class C3DSceneJobsTest {

	private final CMainScreen screen = new CMainScreen();
	private C3DSceneActivity scene;

	@Before
	public void setUp() throws Exception {
		// a device with a rotation-vector sensor
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		screen.start();
	}

	/**
	 * The standard model, with tables for Building and Floor too, as the tree opens the tables of
	 * every object tapped.
	 */
	private static CTestModels.Builder office() {
		return new CTestModels.Builder("Office", false).info(CTestModels.MODEL_INFO)
				.sql("CREATE TABLE Building_properties (\"id\" TEXT PRIMARY KEY, \"Label\" TEXT)")
				.sql("INSERT INTO Building_properties VALUES ('B1', 'Main building')")
				.sql("CREATE TABLE Floor_properties (\"id\" TEXT PRIMARY KEY, \"Label\" TEXT)")
				.sql("INSERT INTO Floor_properties VALUES ('F1', 'Ground floor')")
				.sql("INSERT INTO project_class_relations VALUES ('Building', 'table', 'Building_properties', 'id')")
				.sql("INSERT INTO project_class_relations VALUES ('Floor', 'table', 'Floor_properties', 'id')");
	}

	/** Opens the model from the main screen as the open jobs do, then the scene as showSceneBtn does. */
	private void openScene(CTestModels.Builder model) throws Exception {
		screen.open(model.write(new File(Environment.getExternalStorageDirectory(), "c3dDirectory")));
		screen.main.findViewById(R.id.showSceneBtn).performClick();
		Intent show = shadowOf(screen.main).getNextStartedActivityForResult().intent;
		assertEquals(C3DSceneActivity.class.getName(), show.getComponent().getClassName());
		scene = Robolectric.buildActivity(C3DSceneActivity.class, show).setup().get();
		screen.settle();
	}

	@After
	public void tearDown() throws Exception {
		C3DSceneActivity.selection = false;
		// the file closed as Back on the main screen closes it, for the next test to open it again
		screen.main.onBackPressed();
		if (shadowOf(screen.main).peekNextStartedActivityForResult() != null)
			screen.run(screen.main);
		screen.close();
	}

	/** The frame draws the model's components, the side panels stand beside the scene, Back moves the task back. */
	@Test
	public void theSceneOpensOnTheModel() throws Exception {
		openScene(office());
		I3DHyperModelManager models = (I3DHyperModelManager) object("3D_HYPER_MODEL_MANAGER");
		((I3DMobileSceneManager) object("3D_SCENE_MANAGER")).getSceneAnimator().animate(1);
		assertTrue(models.isFullyRendered());
		assertEquals(2, models.getVisibleComponentCount());
		assertEquals(24, models.getTrianglesCount());
		assertTrue(scene.getSupportFragmentManager().findFragmentByTag("EXPLORER").isVisible());
		assertEquals(307, scene.findViewById(R.id.explorerLayout).getLayoutParams().width);
		assertEquals(51, scene.findViewById(R.id.objectLayout).getLayoutParams().width);
		// no one signed in: the guest, and the role the main screen stored for the file
		assertEquals("Guest : READ ONLY", scene.getActionBar().getTitle());

		scene.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		scene.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(scene).isTaskMovedToBack());
		assertFalse(scene.isFinishing());
	}

	/** The scene resumes with the selection colour it had (the default red), not a step brighter. */
	@Test
	public void theSceneResumesWithTheSameSelectionColour() throws Exception {
		openScene(office());
		assertEquals(0xFF0000, ((I3DSelectionManager) object("GRAPHIC_SELECT_MANAGER")).getSelectionColor().getColorId());
	}

	/** The menu's pick mode, zoom to all, a camera view, the levels and the compass. */
	@Test
	public void theMenuToolsMoveTheCameraAndPickLevels() throws Exception {
		openScene(office());
		I3DCamera camera = (I3DCamera) object("3D_CAMERA");
		shadowOf(scene).clickMenuItem(R.id.sceneSelection);
		assertTrue(C3DSceneActivity.selection);
		shadowOf(scene).clickMenuItem(R.id.sceneSelection);
		assertFalse(C3DSceneActivity.selection);

		// zoom to all: the camera looks at the middle of the two boxes (0..3, 0..1, 0..1)
		camera.setCamera(new float[] { 50, -50, 50 }, new float[] { 0, 0, 1 }, new float[] { 0, 0, 0 }, 45, false);
		shadowOf(scene).clickMenuItem(R.id.zoomToAllMenuItem);
		frame();
		float[] eye = camera.getVP(), dir = camera.getVD();
		float[] toCenter = { 1.5f - eye[0], 0.5f - eye[1], 0.5f - eye[2] };
		float length = (float) Math.sqrt(toCenter[0] * toCenter[0] + toCenter[1] * toCenter[1] + toCenter[2] * toCenter[2]);
		for (int i = 0; i < 3; i++)
			assertEquals(toCenter[i] / length, dir[i], 1e-3);
		assertTrue(length < 20);

		// the top view: above the middle, looking down
		shadowOf(scene).clickMenuItem(R.id.cameraViews);
		PopupWindow views = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		views.getContentView().findViewById(R.id.topView).performClick();
		frame();
		assertFalse(views.isShowing());
		assertEquals(1.5f, camera.getVP()[0], 1e-3);
		assertEquals(0.5f, camera.getVP()[1], 1e-3);
		assertTrue(camera.getVP()[2] > 1);
		assertEquals(-1f, camera.getVD()[2], 1e-3);

		// the levels, through CListDisplay
		shadowOf(scene).clickMenuItem(R.id.granularity);
		AlertDialog levels = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < levels.getListView().getCount(); i++)
			names.add(String.valueOf(levels.getListView().getItemAtPosition(i)));
		assertEquals(Arrays.asList("<auto>", "Building", "Component", "Floor", "Room"), names.subList(0, 5));
		shadowOf(levels).clickOnItem(names.indexOf("Room"));
		assertEquals("Room", ((IGranulator) object("GRANULATOR")).getClassGranularity().getName());

		// the compass: the rotation-vector sensor turns the camera
		shadowOf(scene).clickMenuItem(R.id.compasNavigation);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.compasNavigation).performClick();
		SensorManager sensors = (SensorManager) scene.getSystemService(Context.SENSOR_SERVICE);
		assertEquals(1, shadowOf(sensors).getListeners().size());
		float[] before = camera.getVD().clone();
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
				.setValues(new float[] { 0.5f, 0, 0, 0.8660254f }).build());
		frame();
		assertFalse(Arrays.equals(before, camera.getVD()));
	}

	/** A camera view saved private is kept, but not among the user's views. */
	@Test
	public void aPrivateCameraViewIsNotAUserView() throws Exception {
		openScene(office());
		ICameraViewsManager views = (ICameraViewsManager) object("CAMERA_VIEWS_MANAGER");
		views.saveCameraView("Plan", "from above", new float[] { 0, 0, 9 }, new float[] { 0, 1, 0 }, new float[3], 45, true);
		assertEquals("Plan", views.getCameraView("Plan").getName());
		assertNull(views.getCameraViews());
	}

	/** A camera view deleted leaves the project's database too, so a reload does not bring it back. */
	@Test
	public void aDeletedCameraViewLeavesTheDatabase() throws Exception {
		openScene(office());
		ICameraViewsManager views = (ICameraViewsManager) object("CAMERA_VIEWS_MANAGER");
		views.saveCameraView("Plan", "from above", new float[] { 0, 0, 9 }, new float[] { 0, 1, 0 }, new float[3], 45, false);
		views.removeCameraView("Plan");

		CSQLSelect select = new CSQLSelect();
		select.addFrom(new CSQLTableSourceString("project_mobile_cameraviews"));
		IResultSet rows = ((IDBEngine) object("DB_ENGINE")).executeQuery(select);
		assertFalse(rows.next());
		rows.close();
	}

	/**
	 * In pick mode a tap selects the object under it, drawn selected; showProperties opens its
	 * properties, clearSelection clears it. The tap runs through the window, the selection controller
	 * and the selection manager; only the GL colour pick is stood for, as the stand-in GL draws
	 * nothing: the pick helper answers component 1 for the tap's box.
	 */
	@Test
	public void aTapSelectsAnObjectAndClearSelectionClearsIt() throws Exception {
		openScene(office());
		C3DHyperComponent one = null, two = null;
		for (C3DHyperModel model : ((I3DHyperModelManager) object("3D_HYPER_MODEL_MANAGER")).getAllModels().values())
			for (C3DHyperComponent c : model.getComponents().values())
				if ("1".equals(c.getComponentId()))
					one = c;
				else
					two = c;
		final C3DHyperComponent picked = one;
		final List<Integer> box = new ArrayList<Integer>();
		Field controller = C3DSceneActivity.class.getDeclaredField("selectionController");
		Field pickHelper = CMobileSelectionController.class.getDeclaredField("pickHelper");
		controller.setAccessible(true);
		pickHelper.setAccessible(true);
		pickHelper.set(controller.get(scene), new C3DScenePickHelper(((CAppObject) object("3D_CAMERA")).getContext()) {
			@Override
			public ArrayList<CObject> selectObjects(int lowx, int lowy, int highx, int highy) {
				box.addAll(Arrays.asList(lowx, lowy, highx, highy));
				return new ArrayList<CObject>(Arrays.asList(picked));
			}
		});
		// the action bar's menu, as the activity keeps it
		Menu menu = new RoboMenu(scene);
		scene.onCreateOptionsMenu(menu);
		scene.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.clearSelection).isVisible());

		// a tap outside pick mode picks nothing; in pick mode it selects the object under it
		tap(100, 80);
		assertTrue(box.isEmpty());
		shadowOf(scene).clickMenuItem(R.id.sceneSelection);
		tap(100, 80);
		assertEquals(Arrays.asList(97, 77, 103, 83), box);
		assertTrue(one.isSelected());
		assertFalse(two.isSelected());
		assertTrue(menu.findItem(R.id.clearSelection).isVisible());
		assertTrue(menu.findItem(R.id.showProperties).isVisible());

		// the properties of the selected object: at the <auto> level, its room
		shadowOf(scene).clickMenuItem(R.id.showProperties);
		screen.settle();
		Fragment properties = scene.getSupportFragmentManager().findFragmentById(R.id.objectLayout);
		assertTrue(properties instanceof CObjectPropertyFragment);
		assertEquals("R1", properties.getArguments().getString("componentId"));

		shadowOf(scene).clickMenuItem(R.id.clearSelection);
		frame();
		assertFalse(one.isSelected());
		assertFalse(menu.findItem(R.id.clearSelection).isVisible());
		assertFalse(menu.findItem(R.id.showProperties).isVisible());
	}

	/** A still touch on the scene's window, and a frame. */
	private void tap(int x, int y) throws InterruptedException {
		View view = ((WindowDriver) ((I3DMobileSceneManager) object("3D_SCENE_MANAGER")).getGLWindow().getDelegatedWindow()).getAndroidView();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frame();
	}

	/** The menu on a drawing: zoom to all is the top view of the whole drawing; no compass, no camera views. */
	@Test
	public void aDrawingZoomsToItsTopView() throws Exception {
		openScene(new CTestModels.Builder("Plan", true).info(CTestModels.MODEL_INFO));
		I3DCamera camera = (I3DCamera) object("3D_CAMERA");
		assertTrue(camera.getOrthoFlag());
		camera.setCamera(new float[] { 50, -50, 50 }, new float[] { 0, 0, 1 }, new float[] { 0, 0, 0 }, 45, false);
		shadowOf(scene).clickMenuItem(R.id.zoomToAllMenuItem);
		frame();
		// above the middle of the 4 x 3 square, looking down
		assertEquals(2f, camera.getVP()[0], 1e-3);
		assertEquals(1.5f, camera.getVP()[1], 1e-3);
		assertTrue(camera.getVP()[2] > 0);
		assertEquals(-1f, camera.getVD()[2], 1e-3);

		Menu menu = new RoboMenu(scene);
		scene.onCreateOptionsMenu(menu);
		scene.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.compasNavigation).isVisible());
		assertFalse(menu.findItem(R.id.cameraViews).isVisible());
		assertTrue(menu.findItem(R.id.zoomToAllMenuItem).isVisible());
	}

	/** The tree lists the model's objects from the root class down; a tap highlights one, zooms to it and opens its properties. */
	@Test
	public void theTreeListsTheModelAndATapHighlightsAnObject() throws Exception {
		openScene(office());
		CTreeViewList tree = (CTreeViewList) scene.findViewById(R.id.mainTreeView);
		assertEquals(Arrays.asList("Building: Main building"), rows(tree));
		click(tree, 0);
		assertEquals(Arrays.asList("Building: Main building", "Floor: Ground floor"), rows(tree));
		click(tree, 1);
		List<String> rooms = rows(tree);
		assertEquals(Arrays.asList("Room: R1", "Room: R2"), sorted(rooms.subList(2, 4)));

		I3DCamera camera = (I3DCamera) object("3D_CAMERA");
		float[] before = camera.getVP().clone();
		click(tree, rooms.indexOf("Room: R1"));
		CComponent[] highlighted = ((I3DHighlightManager) object("GRAPHIC_HIGHLIGHT_MANAGER")).getHighlightedObjects();
		assertEquals(1, highlighted.length);
		assertEquals("R1", highlighted[0].getComponentId());
		frame();
		assertFalse(Arrays.equals(before, camera.getVP()));
		assertTrue(scene.getSupportFragmentManager().findFragmentById(R.id.objectLayout) instanceof CObjectPropertyFragment);
	}

	/** The tree on the standard model: its building's class has no table, so a tap on it opens no panel. */
	@Test
	public void aTapOnATreeNodeOfAClassWithNoTableOpensNoPanel() throws Exception {
		openScene(new CTestModels.Builder("Office", false).info(CTestModels.MODEL_INFO));
		CTreeViewList tree = (CTreeViewList) scene.findViewById(R.id.mainTreeView);
		assertEquals(Arrays.asList("Building: B1"), rows(tree));
		click(tree, 0);
		assertFalse(scene.isFinishing());
		assertNull(scene.getSupportFragmentManager().findFragmentById(R.id.objectLayout));
	}

	/** The tree: the building's class relates to the floor's table, which a tap opens keyed by the relation's column. */
	@Test
	public void aTapOnATreeNodeOpensTheTableItsClassRelatesTo() throws Exception {
		openScene(new CTestModels.Builder("Office", false).info(CTestModels.MODEL_INFO)
				.sql("CREATE TABLE Floor_properties (\"id\" TEXT PRIMARY KEY, \"building\" TEXT, \"Label\" TEXT)")
				.sql("INSERT INTO Floor_properties VALUES ('F1', 'B1', 'Ground floor')")
				.sql("INSERT INTO project_class_relations VALUES ('Floor', 'table', 'Floor_properties', 'id')")
				.sql("INSERT INTO project_class_relations VALUES ('Building', 'relates', 'Floor', 'building')"));
		click((CTreeViewList) scene.findViewById(R.id.mainTreeView), 0);
		Fragment properties = scene.getSupportFragmentManager().findFragmentById(R.id.objectLayout);
		assertEquals("Floor_properties", properties.getArguments().getString("tableName"));
		assertEquals("building", properties.getArguments().getString("columnIdName"));
	}

	/** The tree's paging: a floor of 203 rooms lists 200 and "Load More...", which lists the rest. */
	@Test
	public void theTreePagesLongLists() throws Exception {
		// 201 more rooms on the floor, each holding component 1
		openScene(office().sql("INSERT INTO project_relations (class, component, relatedclass, relatedcomponent) "
				+ "SELECT 'Floor', 'F1', 'Room', 'R' || (2 + n) FROM (WITH RECURSIVE k(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM k WHERE n < 201) SELECT n FROM k)")
				.sql("INSERT INTO project_relations (class, component, relatedclass, relatedcomponent) "
						+ "SELECT 'Room', relatedcomponent, 'Component', '1' FROM project_relations WHERE class = 'Floor' AND relatedcomponent NOT IN ('R1', 'R2')"));
		CTreeViewList tree = (CTreeViewList) scene.findViewById(R.id.mainTreeView);
		click(tree, 0);
		click(tree, 1);
		List<String> rows = rows(tree);
		assertEquals(2 + 200 + 1, rows.size());
		assertEquals("Load More...", rows.get(202));
		click(tree, 202);
		rows = rows(tree);
		assertEquals(2 + 203, rows.size());
		assertEquals(203, new java.util.HashSet<String>(rows.subList(2, 205)).size());
		assertTrue(rows.get(204).startsWith("Room: R"));
	}

	private Object object(String name) {
		return scene.getContextObject(name).getObject();
	}

	/**
	 * Frames of the scene until a camera move has ended: the scene's animator thread takes its
	 * steps (about ten) at its own pace, so the camera is to stand still for a while (at most 10 s).
	 */
	private void frame() throws InterruptedException {
		I3DCamera camera = (I3DCamera) object("3D_CAMERA");
		String at = null;
		for (int still = 0, i = 0; still < 10 && i < 1000; i++) {
			((I3DMobileSceneManager) object("3D_SCENE_MANAGER")).getSceneAnimator().animate(1);
			screen.settle();
			String now = Arrays.toString(camera.getVP()) + Arrays.toString(camera.getVD());
			still = now.equals(at) ? still + 1 : 0;
			at = now;
			Thread.sleep(10);
		}
	}

	private void click(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, 0);
		screen.settle();
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.tree_layout_item_level)).getText() + ""
					+ ((TextView) row.findViewById(R.id.tree_layout_item_description)).getText());
		}
		return rows;
	}

	private static List<String> sorted(List<String> rows) {
		List<String> copy = new ArrayList<String>(rows);
		Collections.sort(copy);
		return copy;
	}
}

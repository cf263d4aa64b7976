/*
 * Runs the kernel's context objects under Robolectric against a real SQLite database in a
 * temporary folder. setUp builds a session manager from kernel-context.xml and takes it through
 * preInit, init, postInit and start. It then creates an empty project database, points the DB
 * adapter at it, and registers and connects server "server" before loading and opening project
 * "project". Each test fetches engines and managers from that session by id through object() and
 * often reads tables back through the rows and relationRows helpers. The file-project tests close
 * the database project and drive a separately built CProjectFileManager whose path prefix lies
 * under the temporary folder.
 */
package selveria.c3d.core.kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.selveria.c3d.core.context.IContextListener;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineEvent;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.property.IPropertyManager;
import com.selveria.c3d.core.projectsession.IProjectSession;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.snippet.CSnippetData;
import com.selveria.c3d.core.snippet.CSnippetManagerException;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLStatementStatic;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITableManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selveria.c3d.android.database.IDBAndroidAdapter;
import selveria.c3d.android.resources.CAndroidResourceManager;
import selveria.c3d.core.cclass.base.CClassData;
import selveria.c3d.core.cclass.manager.CClassManager;
import selveria.c3d.core.database.CDeleteRangeRequest;
import selveria.c3d.core.kernel.admin.CImportHelper;
import selveria.c3d.core.kernel.admin.IDeleteModelManager;
import selveria.c3d.core.project.CProjectData;
import selveria.c3d.core.project.CProjectInfoManager;
import selveria.c3d.core.project.CProjectPathResolver;
import selveria.c3d.core.project.base.IProjectDAOHandler;
import selveria.c3d.core.projectfile.manager.CProjectFileManager;
import selveria.c3d.core.projectfile.utils.CProjectFile;
import selveria.c3d.core.resource.xml.CXMLReader;
import selveria.c3d.core.server.CServerData;
import selveria.c3d.core.server.base.IServerDAOHandler;
import selveria.c3d.core.session.CSessionManager;
import selveria.c3d.core.snippet.manager.CSnippetManager;
import selveria.c3d.core.snippet.sql.agent.CSQLSnippetAgent;
import selveria.c3d.core.timeline.base.CTimelineImportExportException;
import selveria.c3d.core.timeline.base.ITimelineImportExportManager;
import selveria.c3d.core.timeline.manager.CTimelineUtilityManager;

/**
 * The kernel in a session built from the application's context objects, with a project opened
 * the way the load activity opens one.
 */
@RunWith(RobolectricTestRunner.class)
public class CKernelTest {

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so the SQLite tree and any
	 * file-project directories never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The context manager built in setUp, read by object(); some tests replace entries in it with
	 * setObject before building a manager of their own over it.
	 */
	private IContextManager session;

	@Before
	public void setUp() throws Exception {
		// The Robolectric application supplies the assets for the resource manager and the Android
		// context for the DB adapter.
		Application app = RuntimeEnvironment.getApplication();
		CSessionManager manager = new CSessionManager();
		// Registered before the configuration is loaded and the lifecycle begins; it wraps the
		// application's assets, from which the file-project tests later take the "Office" file.
		manager.setObject("RESOURCE_MANAGER", new CAndroidResourceManager(app.getAssets()));
		CXMLReader conf = new CXMLReader();
		// The configuration is read from kernel-context.xml beside this class on the classpath,
		// with empty Properties.
		conf.load(getClass().getResourceAsStream("kernel-context.xml"), new Properties());
		manager.setContextConf(conf);
		// The four lifecycle calls run in this order, each over all configured objects, before any
		// object is used.
		manager.preInit();
		manager.init();
		manager.postInit();
		manager.start();
		session = manager;

		// A project's database lies at <root>/sqlitedb/<server>/<project>/<project>.db.
		File root = folder.getRoot();
		// The "server" and "project" segments match the server data and the project data loaded
		// below.
		File db = new File(root, "sqlitedb/server/project/project.db");
		// The parent directories must exist before SQLite can create the file.
		db.getParentFile().mkdirs();
		// Opening and closing at once only leaves an empty database file for the adapter to find.
		SQLiteDatabase.openOrCreateDatabase(db, null).close();
		((IDBAdapter) object("DB_ADAPTER")).setRootDbDir(root.getPath());
		((IDBAndroidAdapter) object("DB_ADAPTER")).setAndroidContext(app);
		((IServerDAOHandler) object("SERVER_MANAGER")).load(new CServerData("server", "server", null, null, "", "project"));
		((IServerManager) object("SERVER_MANAGER")).connectServer("server");
		((IProjectDAOHandler) object("PROJECT_MANAGER")).load(new CProjectData("PROJECT0", "project", "project", "m", new double[3]));
		((IProjectManager) object("PROJECT_MANAGER")).openProject("project");
	}

	/**
	 * Builds a bare component with just an id; the anonymous subclass answers getBoundingBox with
	 * null, so tests need no geometry.
	 */
	private static CComponent component(String id) {
		return new CComponent(id) {
			@Override
			public CBoundingBox getBoundingBox() {
				return null;
			}
		};
	}

	/**
	 * Looks up the context object by id and unwraps it; callers cast the result to the interface
	 * they exercise.
	 */
	private Object object(String id) {
		return session.getContextObject(id).getObject();
	}

	/**
	 * A component added to the object engine and a container made by it must both be found by the
	 * search engine and appear under the root container.
	 */
	@Test
	public void componentsAndContainersAreFoundBackThroughTheEngines() throws Exception {
		IObjectEngine objectEngine = (IObjectEngine) object("OBJECT_ENGINE");
		ISearchEngine searchEngine = (ISearchEngine) object("SEARCH_ENGINE");
		// The freshly opened project starts with no instances.
		assertTrue(objectEngine.isInstancesEmpty());
		CComponent wall = component("wall1");
		objectEngine.add(wall);
		// newContainer registers the container itself, whereas the wall had to be added
		// explicitly.
		CContainer room = objectEngine.newContainer("Room", "r1");

		assertFalse(objectEngine.isInstancesEmpty());
		assertSame(wall, searchEngine.getComponent("wall1"));
		assertSame(room, searchEngine.getContainer("Room", "r1"));
		assertArrayEquals(new CComponent[] {room}, searchEngine.getContainers("Room"));
		// Collections.list turns the root's enumeration into a list, so membership can be checked
		// whatever the order.
		List<Object> rootElements = Collections.list(objectEngine.getRootContainer().getElements());
		assertTrue(rootElements.contains(wall) && rootElements.contains(room));
		// remove returns the removed component, and afterwards the search engine no longer finds
		// it by id.
		assertSame(wall, objectEngine.remove(wall));
		assertNull(searchEngine.getComponent("wall1"));
	}

	/**
	 * Two Room containers and one Floor are made, and an SQL select over the instances table must
	 * return exactly the two rooms.
	 */
	@Test
	public void searchSelectsContainersFromTheInstancesTable() throws Exception {
		IObjectEngine objectEngine = (IObjectEngine) object("OBJECT_ENGINE");
		CContainer r1 = objectEngine.newContainer("Room", "r1");
		CContainer r2 = objectEngine.newContainer("Room", "r2");
		objectEngine.newContainer("Floor", "f1");

		// handleTable wraps the engine's instances table name, so its "class" and "component"
		// fields can be used in the select.
		CSQLTable instances = ((IViewComposer) object("VIEW_COMPOSER")).handleTable("instances",
				new CSQLTableName(objectEngine.getInstancesTableName(), true));
		CSQLSelect rooms = new CSQLSelect();
		rooms.addSelectExpresssion(new CSQLFieldExpression(instances.getSQLField("class")));
		rooms.addSelectExpresssion(new CSQLFieldExpression(instances.getSQLField("component")));
		rooms.addFrom(instances);
		// The WHERE class = 'Room' constraint is what leaves out f1; with it the expected count is
		// 2 rather than 3.
		rooms.setWhere(new CSQLCompareConstraint(new CSQLFieldExpression(instances.getSQLField("class")),
				CSQLComparisonOperator.EQUALS,
				new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(200), "Room"))));
		// getComponents maps the values of the "component" column back to the loaded container
		// objects.
		List<CComponent> found = Arrays.asList(
				((ISearchEngine) object("SEARCH_ENGINE")).getComponents(rooms, "component"));

		assertEquals(2, found.size());
		assertTrue(found.contains(r1) && found.contains(r2));
	}

	/**
	 * A "has_a" relation added through the relation engine must show up both in memory and as one
	 * row of the relations table, and must vanish from both when removed.
	 */
	@Test
	public void containmentIsAddedAndRemovedThroughTheRelationEngine() throws Exception {
		IObjectEngine objectEngine = (IObjectEngine) object("OBJECT_ENGINE");
		IContainerRelationEngine relations = (IContainerRelationEngine) object("CONTAINER_RELATION_ENGINE");
		CContainer room = objectEngine.newContainer("Room", "r1");
		CComponent wall = component("wall1");
		objectEngine.add(wall);

		// "has_a" is passed through as the relation type.
		relations.addExternalRelation(room, "has_a", wall);
		assertTrue(relations.contains(room, wall));
		assertArrayEquals(new CComponent[] {wall}, relations.getChildren(room));
		assertArrayEquals(new CContainer[] {room}, relations.getParents(wall));
		// One relation gives one row in the relations table.
		assertEquals(1, relationRows(objectEngine));

		// removeChild reports true when it removed the link, and the row count goes back to 0.
		assertTrue(relations.removeChild(room, wall));
		assertFalse(relations.contains(room, wall));
		assertEquals(0, relationRows(objectEngine));
	}

	/**
	 * The child "wall1" is never added to the object engine, yet removing the room must still
	 * succeed and take it out of the search engine.
	 */
	@Test
	public void aContainerWhoseChildIsNotLoadedIsRemoved() throws Exception {
		IObjectEngine objectEngine = (IObjectEngine) object("OBJECT_ENGINE");
		IContainerRelationEngine relations = (IContainerRelationEngine) object("CONTAINER_RELATION_ENGINE");
		CContainer room = objectEngine.newContainer("Room", "r1");
		// as a relation read from the project for a component that is not loaded
		relations.addExternalRelation(room, "has_a", component("wall1"));

		// remove returns the container itself.
		assertSame(room, objectEngine.remove(room));
		assertNull(((ISearchEngine) object("SEARCH_ENGINE")).getContainer("Room", "r1"));
	}

	/**
	 * Aggregating with "Component" as the target class must throw CObjectEngineException with
	 * exactly this message.
	 */
	@Test
	public void aggregatingIntoComponentsIsRefused() throws Exception {
		try {
			((IObjectEngine) object("OBJECT_ENGINE")).aggregate("Component", "Room", new CSQLSelect(),
					"component", "room");
			// Reached only if aggregate returned normally.
			fail("components were aggregated");
		} catch (CObjectEngineException expected) {
			assertEquals("Can't aggregate into components", expected.getMessage());
		}
	}

	/**
	 * Aggregating rooms into floors must create one Floor and report it in exactly one
	 * NEW_COMPONENTS event.
	 */
	@Test
	public void anAggregationAnnouncesEachNewContainerOnce() throws Exception {
		IObjectEngine objectEngine = (IObjectEngine) object("OBJECT_ENGINE");
		objectEngine.newContainer("Room", "r1");
		IDBEngine dbEngine = (IDBEngine) object("DB_ENGINE");
		// The mapping table pairs room r1 with floor f1, so the aggregation creates a single
		// floor.
		dbEngine.executeUpdate(new CSQLStatementStatic("CREATE TABLE floor_rooms (room VARCHAR(50), floor VARCHAR(50))"));
		dbEngine.executeUpdate(new CSQLStatementStatic("INSERT INTO floor_rooms VALUES ('r1', 'f1')"));
		final List<CComponent> announced = new ArrayList<CComponent>();
		// Only NEW_COMPONENTS events are collected; the list is compared whole, so the floor being
		// announced twice would fail the check.
		objectEngine.addObjectEngineListener(event -> {
			if (event.getType() == CObjectEngineEvent.NEW_COMPONENTS)
				announced.addAll(Arrays.asList(event.getComponents()));
		});

		// The select gives the room id in column "room" and the floor id in column "floor", named
		// by the last two arguments.
		CContainer[] floors = objectEngine.aggregate("Floor", "Room",
				new CSQLSelectStatic("SELECT room, floor FROM floor_rooms"), "room", "floor");

		assertEquals(1, floors.length);
		// One floor, announced once: the list must equal [floors[0]] exactly.
		assertEquals(Arrays.asList((CComponent) floors[0]), announced);
	}

	/**
	 * Reading the path "level/mode" must find both modes on each of two reads, so a read may not
	 * alter the loaded configuration.
	 */
	@Test
	public void readingAPathOverSeveralElementsLeavesTheConfigurationUnchanged() throws Exception {
		CXMLReader conf = new CXMLReader();
		conf.load(new ByteArrayInputStream(("<config><level><mode id=\"pan\"/></level>"
				+ "<level><mode id=\"zoom\"/></level></config>").getBytes("UTF-8")), new Properties());
		// The second pass sees 2 again only if the first pass left the element tree unchanged.
		for (int read = 0; read < 2; read++) {
			int modes = 0;
			for (Iterator<?> it = conf.getElements("level/mode"); it.hasNext(); it.next()) {
				modes++;
			}
			assertEquals(2, modes);
		}
	}

	/**
	 * The first level holds group/mode and the second holds a mode without a group; the lookup
	 * must still find "pan" under the first.
	 */
	@Test
	public void aPathIsFoundWhenALaterElementLacksOneOfItsLevels() throws Exception {
		CXMLReader conf = new CXMLReader();
		conf.load(new ByteArrayInputStream(("<config><level><group><mode id=\"pan\"/></group></level>"
				+ "<level><mode id=\"zoom\"/></level></config>").getBytes("UTF-8")), new Properties());

		assertEquals("pan", conf.getElement("level/group/mode").getAttribute("id"));
	}

	/**
	 * Classes loaded with children before their parents (Room before Floor, Wall before Room) must
	 * still be linked to the right parent class.
	 */
	@Test
	public void loadedClassesKeepEveryLevelWhateverTheirOrder() throws Exception {
		CClassManager classes = (CClassManager) object("CLASS_MANAGER");
		// The third constructor argument names the parent class; Building has none.
		classes.load(new CClassData[] {new CClassData("Building", null, null), new CClassData("Room", null, "Floor"),
				new CClassData("Floor", null, "Building"), new CClassData("Wall", null, "Room")});

		assertEquals("Floor", classes.getClass("Room").getParentClass().getName());
		assertEquals("Room", classes.getClass("Wall").getParentClass().getName());
	}

	/**
	 * Opening the project that setUp already opened must leave it active and the relations table
	 * with no rows.
	 */
	@Test
	public void anOpenProjectOpensAgain() throws Exception {
		IProjectManager projects = (IProjectManager) object("PROJECT_MANAGER");
		projects.openProject("project");

		assertEquals("project", projects.getActiveProject().getName());
		assertEquals(0, relationRows((IObjectEngine) object("OBJECT_ENGINE")));
	}

	/**
	 * With the project closed first and the listener added afterwards, only the events of the
	 * reopening are recorded: OPENED must be among them and PRE_CLOSED must not.
	 */
	@Test
	public void reopeningAProjectClosesNoTimelineOnTheWay() throws Exception {
		IProjectManager projects = (IProjectManager) object("PROJECT_MANAGER");
		// Closing before the listener is added keeps this close's own events out of the list.
		projects.closeProject();
		final List<Integer> events = new ArrayList<Integer>();
		((IScenarioManager) object("SCENARIO_MANAGER")).addScenarioListener(new IScenarioListener() {
			public void scenarioUpdate(CScenarioEvent event) {
				events.add(event.getType());
			}
		});
		projects.openProject("project");

		assertFalse(events.contains(CScenarioEvent.PRE_CLOSED));
		assertTrue(events.contains(CScenarioEvent.OPENED));
	}

	/** A project file manager that keeps its projects under the test's folder. */
	private CProjectFileManager fileManager() {
		// The manager is built outside the session; the caller must still call preInit and init on
		// it.
		CProjectFileManager files = new CProjectFileManager();
		CReaderObject reader = new CReaderObject();
		// pathPrefix is the only attribute given to the reader object.
		reader.addAttribute("pathPrefix", folder.getRoot().getPath() + "/");
		files.setCurrentReaderObject(reader);
		return files;
	}

	/**
	 * Opening a file project and closing it must leave the session holding the very same path
	 * resolver object as before.
	 */
	@Test
	public void closingAFileProjectPutsBackThePathResolverItReplaced() throws Exception {
		((IProjectManager) object("PROJECT_MANAGER")).closeProject();
		// A fresh resolver is installed so the check after closing can compare by identity.
		CProjectPathResolver before = new CProjectPathResolver();
		session.setObject("PROJECT_PATH_RESOLVER", before);
		CProjectFileManager files = fileManager();
		files.preInit(session);
		files.init();
		// the file project's connection names the server " " and the catalog "project"
		new File(folder.getRoot(), "sqlitedb/ /project").mkdirs();
		// The "Office" file comes from the resource manager built over the application's assets.
		files.openLocalFile(new IFile[] { ((IResourceManager) object("RESOURCE_MANAGER")).getFile("Office") }, "Office");
		files.closeProject();

		// assertSame compares identity, not equality.
		assertSame(before, object("PROJECT_PATH_RESOLVER"));
	}

	/** As when the session loads it: the file manager takes the PROJECT_MANAGER slot from the open project's manager. */
	private CProjectFileManager fileManagerInSession() throws Exception {
		// Each file manager made here starts from its own fresh resolver in the session.
		session.setObject("PROJECT_PATH_RESOLVER", new CProjectPathResolver());
		CProjectFileManager files = fileManager();
		// The proxy forwards every call to the real session and returns its result; for
		// addContextListener it also calls onPreInit on the listener just added, right after
		// forwarding the call.
		files.preInit((IContextManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IContextManager.class }, (proxy, method, args) -> {
					Object result = method.invoke(session, args);
					if (method.getName().equals("addContextListener")) ((IContextListener) args[0]).onPreInit();
					return result;
				}));
		// init runs after the proxy has already fired onPreInit for any listener registered during
		// preInit.
		files.init();
		return files;
	}

	/**
	 * A handler added and then removed before a file project opens must never be called with that
	 * project.
	 */
	@Test
	public void aRemovedProjectHandlerIsNotCalledForAFileProject() throws Exception {
		((IProjectManager) object("PROJECT_MANAGER")).closeProject();
		CProjectFileManager files = fileManagerInSession();
		final List<CProject> opened = new ArrayList<CProject>();
		IProjectHandler handler = new IProjectHandler() {
			public void openProject(CProject project) {
				opened.add(project);
			}

			public void postOpenProject(CProject project) {
			}

			public void closeProject(CProject project) {
			}

			public void postCloseProject(CProject project) {
			}
		};
		files.addProjectHandler(handler);
		files.removeProjectHandler(handler);
		// This creates the directory that the file project's database, server " " and catalog
		// "project", needs in order to open.
		new File(folder.getRoot(), "sqlitedb/ /project").mkdirs();
		files.openLocalFile(new IFile[] { ((IResourceManager) object("RESOURCE_MANAGER")).getFile("Office") }, "Office");

		assertTrue(opened.isEmpty());
	}

	/**
	 * After a file project fails to open, opening and closing the database project through the
	 * same file manager must leave no active project.
	 */
	@Test
	public void aFileThatFailedToOpenLeavesTheNextCloseToTheDatabaseProject() throws Exception {
		((IProjectManager) object("PROJECT_MANAGER")).closeProject();
		CProjectFileManager files = fileManagerInSession();
		// No directory for the " " server is made here, so the open must throw; any exception is
		// accepted.
		try {
			// the file project's database (server " ", catalog "project") is missing
			files.openLocalFile(new IFile[] { ((IResourceManager) object("RESOURCE_MANAGER")).getFile("Office") }, "Office");
			fail("a file without its database was opened");
		} catch (Exception expected) {
		}
		// The project is named "project", the one setUp loaded and connected.
		files.openProject("project");
		files.closeProject();

		assertNull(files.getActiveProject());
	}

	/**
	 * When a project handler throws while a file project opens, the exception must reach the
	 * caller with its message, and the DB engine must be left with no connection metadata.
	 */
	@Test
	public void aFileWhoseHandlerFailsLeavesTheDatabaseEngineWithoutItsConnection() throws Exception {
		((IProjectManager) object("PROJECT_MANAGER")).closeProject();
		CProjectFileManager files = fileManagerInSession();
		// The proxy throws from every method of the handler, openProject included.
		files.addProjectHandler((IProjectHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IProjectHandler.class }, (proxy, method, args) -> {
					throw new Exception("the handler can't open the project");
				}));
		new File(folder.getRoot(), "sqlitedb/ /project").mkdirs();
		try {
			files.openLocalFile(new IFile[] { ((IResourceManager) object("RESOURCE_MANAGER")).getFile("Office") }, "Office");
			fail("the handler's failure was not reported");
		} catch (Exception expected) {
			assertEquals("the handler can't open the project", expected.getMessage());
		}

		assertNull(((IDBEngine) object("DB_ENGINE")).getConnectionMetaData());
	}

	/**
	 * A database path with a "C:" segment, placed under the temporary root, must be opened at
	 * exactly that path.
	 */
	@Test
	public void aDatabaseGivenByAPathWithAColonIsOpenedThere() throws Exception {
		// The parent directory "C:" is created inside the temporary root before the connection is
		// asked for.
		File db = new File(folder.getRoot(), "C:/site.db");
		db.getParentFile().mkdirs();
		SQLiteDatabase opened = ((IDBAndroidAdapter) object("DB_ADAPTER")).getLiteConnection(db.getPath(), "", "sa", "", "site");

		// The returned database's path must equal the requested one character for character.
		assertEquals(db.getPath(), opened.getPath());
		opened.close();
	}

	/**
	 * Exporting a project file, even one that fails partway, must leave the file manager with no
	 * active project after close and the session's path resolver unchanged.
	 */
	@Test
	public void exportingAProjectFileLeavesTheDatabaseProjectToItsManager() throws Exception {
		CProjectFileManager files = fileManagerInSession();
		Object before = object("PROJECT_PATH_RESOLVER");
		// Only the project id "Office" is set on the project file.
		CProjectFile office = new CProjectFile();
		office.setProjectId("Office");
		try {
			files.exportProjectFile(office, ((IResourceManager) object("RESOURCE_MANAGER")).getFile(folder.getRoot().getPath() + "/Office.c3dp"));
		} catch (Exception e) {
			// this context has no project info manager to write the archive's project.info
		}
		files.closeProject();

		assertNull(files.getActiveProject());
		assertSame(before, object("PROJECT_PATH_RESOLVER"));
	}

	/**
	 * Project info stored with only name, database name and base unit must still be exported, with
	 * the base unit row written as "m".
	 */
	@Test
	public void aProjectInfoWithoutTheCloudAndCasPropertiesIsExportedWhole() throws Exception {
		IDBEngine dbEngine = (IDBEngine) object("DB_ENGINE");
		// as a project whose info was stored before the cloud and cas properties
		dbEngine.executeUpdate(new CSQLStatementStatic("CREATE TABLE project_info (property VARCHAR(300), value VARCHAR(300))"));
		dbEngine.executeUpdate(new CSQLStatementStatic("INSERT INTO project_info VALUES ('project_name', 'project'), "
				+ "('project_databasename', 'project'), ('project_baseunit', 'm')"));
		// The info manager is built outside the session with an empty reader object and taken
		// through preInit, init and start over the session.
		CProjectInfoManager infos = new CProjectInfoManager();
		infos.setCurrentReaderObject(new CReaderObject());
		infos.preInit(session);
		infos.init();
		infos.start();
		((IProjectManager) object("PROJECT_MANAGER")).openProject("project");
		// the export writes a new project_info, here in place of the old one
		dbEngine.executeUpdate(new CSQLStatementStatic("DROP TABLE project_info"));
		// The export writes into the project_info table just dropped, so every row read below
		// comes from the export.
		infos.export(null, (IViewComposer) object("VIEW_COMPOSER"), dbEngine);

		CSQLSelect baseUnit = new CSQLSelect();
		baseUnit.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("value")));
		baseUnit.addFrom(new CSQLTableSourceString("project_info"));
		baseUnit.setWhere(new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("property")),
				CSQLComparisonOperator.EQUALS,
				new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(300), "project_baseunit"))));
		// Only the project_baseunit row is selected; the test expects one row whose value is "m".
		IResultSet rs = dbEngine.executeQuery(baseUnit);
		assertTrue(rs.next());
		assertEquals("m", rs.getString(1));
		rs.close();
	}

	/**
	 * An import whose import/export manager fails must be reported once to the exception manager;
	 * since no try surrounds importTimeline, it must also return normally.
	 */
	@Test
	public void aTimelineImportThatFailsIsReported() throws Exception {
		final List<Exception> reported = new ArrayList<Exception>();
		((IExceptionManager) object("EXCEPTION_MANAGER")).addExceptionManagerListener(e -> reported.add(e));
		// The project session stub hands back this test's session from getProjectSession.
		session.setObject("PROJECT_SESSION", new IProjectSession() {
			public void show() {
			}

			public IContextManager getProjectSession() {
				return session;
			}
		});
		// as for a timeline file that is missing
		session.setObject("TIMELINE_IMPORT_EXPORT", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ITimelineImportExportManager.class }, (proxy, method, args) -> {
					// Every call on this import/export manager throws, as for a missing timeline
					// file.
					throw new CTimelineImportExportException();
				}));
		// The utility manager is taken through preInit and init over the session that now holds
		// these two stubs.
		CTimelineUtilityManager timelines = new CTimelineUtilityManager();
		timelines.preInit(session);
		timelines.init();
		timelines.importTimeline("Intro.timeline", folder.getRoot().getPath() + "/", false);

		assertEquals(1, reported.size());
	}

	/**
	 * Setting a property to null must remove it, so reading it afterwards gives null.
	 */
	@Test
	public void aPropertySetToNullIsRemoved() throws Exception {
		IPropertyManager properties = (IPropertyManager) object("PROPERTY_MANAGER");
		properties.setProperty("units", "m");
		properties.setProperty("units", null);

		assertNull(properties.getProperty("units"));
	}

	/**
	 * A table first created over rooms_copy and then pointed at rooms must, when removed, leave
	 * rooms and its row r1 in place.
	 */
	@Test
	public void aTablePointedAtAnotherSQLTableLeavesThatTableWhenRemoved() throws Exception {
		IDBEngine dbEngine = (IDBEngine) object("DB_ENGINE");
		ITableManager tables = (ITableManager) object("TABLE_MANAGER");
		dbEngine.executeUpdate(new CSQLStatementStatic("CREATE TABLE rooms_copy (id VARCHAR(50))"));
		dbEngine.executeUpdate(new CSQLStatementStatic("CREATE TABLE rooms (id VARCHAR(50))"));
		dbEngine.executeUpdate(new CSQLStatementStatic("INSERT INTO rooms VALUES ('r1')"));
		// The table is created over rooms_copy, not over rooms.
		tables.createTable("Rooms", new CSQLTableName("rooms_copy", false), true);

		// After this step, rooms is the SQL table that "Rooms" refers to.
		tables.modifyTable("Rooms", new CSQLTableName("rooms", false));
		tables.removeTable("Rooms");

		IResultSet rs = dbEngine.executeQuery(new CSQLSelectStatic("SELECT id FROM rooms"));
		assertTrue(rs.next());
		assertEquals("r1", rs.getString(1));
		rs.close();
	}

	/**
	 * A project_relations row linking Model "Office" to Component "1" must make the helper report
	 * "Office" for component "1".
	 */
	@Test
	public void theModelsHoldingAComponentAreFoundByTheirRelations() throws Exception {
		IDBEngine dbEngine = (IDBEngine) object("DB_ENGINE");
		dbEngine.executeUpdate(new CSQLStatementStatic("CREATE TABLE project_relations (class VARCHAR(200), "
				+ "component VARCHAR(200), relatedclass VARCHAR(200), relatedcomponent VARCHAR(200))"));
		dbEngine.executeUpdate(new CSQLStatementStatic("INSERT INTO project_relations VALUES ('Model', 'Office', 'Component', '1')"));
		// These ids are filled with bare Objects, so each is present in the session when the
		// helper's preInit and init run.
		for (String id : new String[] {"PROJECT_KERNEL", IDeleteModelManager.ID, "LOAD_MANAGER"}) {
			session.setObject(id, new Object());
		}
		CImportHelper helper = new CImportHelper();
		helper.preInit(session);
		helper.init();

		// The argument "1" is the relatedcomponent value of the inserted row.
		assertArrayEquals(new String[] {"Office"}, helper.getModelsWithModelFile("1"));
	}

	/**
	 * A snippet whose SQL agent fails must make executeSnippet throw CSnippetManagerException
	 * instead of returning a result.
	 */
	@Test
	public void aTableSnippetWhoseAgentFailsReportsTheFailure() throws Exception {
		CSnippetManager snippets = new CSnippetManager();
		// an SQL agent that has no DB engine
		snippets.registerSnippetAgent(new CSQLSnippetAgent().new SQLSnippetAgent(), "SQL");
		try {
			// The "clear" snippet runs against table "rooms" with key field "id" and an empty list
			// of delete-range requests.
			snippets.executeSnippet(snippets.createSnippet(new CSnippetData("clear", "SQL")), "rooms", "id", false,
					new ArrayList<CDeleteRangeRequest>());
			// Reached only if executeSnippet returned normally.
			fail("the failure was returned as a null result");
		} catch (CSnippetManagerException expected) {
		}
	}

	/**
	 * One insert with two placeholders, run as a batch over two parameter rows, must insert both
	 * rows in order.
	 */
	@Test
	public void aBatchStatementInsertsEveryRow() throws Exception {
		CSQLTable rooms = table("rooms", "id VARCHAR(50), name VARCHAR(50)");
		CSQLInsert insert = new CSQLInsert(rooms);
		insert.addFieldValue(rooms.getSQLField("id"), new CSQLPlaceholderValue());
		insert.addFieldValue(rooms.getSQLField("name"), new CSQLPlaceholderValue());
		CSQLBatchStatement batch = new CSQLBatchStatement(insert);
		// Each inner array fills the placeholders in the order the fields were added: id, then
		// name.
		batch.setParams(new Object[][] {{"r1", "Kitchen"}, {"r2", "Hall"}});
		((IDBEngine) object("DB_ENGINE")).executeUpdate(batch);

		assertEquals(Arrays.asList("r1 Kitchen", "r2 Hall"), rows("rooms"));
	}

	/**
	 * A batch whose rows carry a byte array for the BLOB column and null for timeline_id must
	 * still insert every row.
	 */
	@Test
	public void aMediaBatchInsertsEveryRow() throws Exception {
		CSQLTable media = table("annotation_pins_media", "id VARCHAR(50), media_type VARCHAR(50), media BLOB, timeline_id VARCHAR(50)");
		CSQLInsert insert = new CSQLInsert(media);
		for (String field : new String[] {"id", "media_type", "media", "timeline_id"}) {
			insert.addFieldValue(media.getSQLField(field), new CSQLPlaceholderValue());
		}
		CSQLBatchStatement batch = new CSQLBatchStatement(insert);
		// rows() compares only the first two columns, so the BLOB and the null timeline_id are
		// inserted but not checked.
		batch.setParams(new Object[][] {{"P1", "image/png", new byte[] {1}, null}, {"P1", "image/jpeg", new byte[] {2}, null}});
		((IDBEngine) object("DB_ENGINE")).executeUpdate(batch);

		assertEquals(Arrays.asList("P1 image/png", "P1 image/jpeg"), rows("annotation_pins_media"));
	}

	/**
	 * INSERT ... SELECT must fill columns by the names the select gives them, not by their
	 * position.
	 */
	@Test
	public void anInsertedSelectFillsTheColumnsItNames() throws Exception {
		IDBEngine dbEngine = (IDBEngine) object("DB_ENGINE");
		table("rooms", "id VARCHAR(50), name VARCHAR(50)");
		dbEngine.executeUpdate(new CSQLStatementStatic("INSERT INTO rooms VALUES ('r1', 'Kitchen')"));
		CSQLTable labels = table("labels", "name VARCHAR(50), roomid VARCHAR(50)");
		CSQLSelect select = new CSQLSelect();
		// The select yields roomid before name, while labels declares name before roomid; row
		// r1/Kitchen must therefore read back as "Kitchen r1".
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("id"), "roomid"));
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("name"), "name"));
		select.addFrom(new CSQLTableSourceString("rooms"));
		dbEngine.executeUpdate(new CSQLInsertSelect(labels, select));

		assertEquals(Arrays.asList("Kitchen r1"), rows("labels"));
	}

	/**
	 * A varchar value that begins with the word SELECT must be stored exactly as given.
	 */
	@Test
	public void aValueThatReadsSELECTIsInsertedAsGiven() throws Exception {
		CSQLTable rooms = table("rooms", "id VARCHAR(50), name VARCHAR(50)");
		CSQLInsert insert = new CSQLInsert(rooms);
		insert.addFieldValue(rooms.getSQLField("id"), new CSQLVarcharValue(CSQLType.createVarChar(50), "r1"));
		insert.addFieldValue(rooms.getSQLField("name"), new CSQLVarcharValue(CSQLType.createVarChar(50), "SELECT new tiles"));
		((IDBEngine) object("DB_ENGINE")).executeUpdate(insert);

		assertEquals(Arrays.asList("r1 SELECT new tiles"), rows("rooms"));
	}

	/**
	 * getTableNames matches a % pattern at either end: "roo%" finds rooms and "%bels" finds
	 * labels, and each finds no other table in the project database.
	 */
	@Test
	public void tableNamesMatchAPatternByTheirStartOrTheirEnd() throws Exception {
		IDBEngine dbEngine = (IDBEngine) object("DB_ENGINE");
		dbEngine.executeUpdate(new CSQLStatementStatic("CREATE TABLE rooms (id VARCHAR(50))"));
		dbEngine.executeUpdate(new CSQLStatementStatic("CREATE TABLE labels (id VARCHAR(50))"));

		assertArrayEquals(new String[] {"rooms"}, dbEngine.getTableNames("roo%", 3));
		assertArrayEquals(new String[] {"labels"}, dbEngine.getTableNames("%bels", 3));
	}

	/** A new table of the given columns, as the view composer handles it. */
	private CSQLTable table(String name, String columns) throws Exception {
		((IDBEngine) object("DB_ENGINE")).executeUpdate(new CSQLStatementStatic("CREATE TABLE " + name + " (" + columns + ")"));
		// handleTable wraps the new table so its fields can be addressed with getSQLField; false
		// is passed as the second argument of the table name.
		return ((IViewComposer) object("VIEW_COMPOSER")).handleTable(name, new CSQLTableName(name, false));
	}

	/** The first two values of each row of a table. */
	private List<String> rows(String table) throws Exception {
		// No select expression is added; the callers expect columns 1 and 2 to be the table's
		// first two columns.
		CSQLSelect select = new CSQLSelect();
		select.addFrom(new CSQLTableSourceString(table));
		IResultSet rs = ((IDBEngine) object("DB_ENGINE")).executeQuery(select);
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			// Each row becomes its first two values joined by one space, e.g. "r1 Kitchen"; any
			// further columns are ignored.
			rows.add(rs.getString(1) + " " + rs.getString(2));
		}
		rs.close();
		return rows;
	}

	/**
	 * Counts the rows of the relations table whose name the object engine gives, reading only its
	 * component column.
	 */
	private int relationRows(IObjectEngine objectEngine) throws Exception {
		CSQLSelect select = new CSQLSelect();
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component")));
		select.addFrom(new CSQLTableSourceString(objectEngine.getRelationsTableName()));
		IResultSet rs = ((IDBEngine) object("DB_ENGINE")).executeQuery(select);
		int rows = 0;
		while (rs.next()) {
			rows++;
		}
		rs.close();
		return rows;
	}
}

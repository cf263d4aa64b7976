package selveria.c3d.core.scenario.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.scenario.base.IScenarioListDAOHandler;
import selveria.c3d.core.scenario.base.IScenarioListDAOManager;
import selveria.c3d.core.security.base.EC3DObject;
import selveria.c3d.core.security.base.ESecurityAction;
import selveria.c3d.core.security.base.ESecurityPrefixes;
import selveria.c3d.core.security.manager.ISecurityManager;

import com.selveria.c3d.core.binder.xml.CXMLTableBinderException;
import com.selveria.c3d.core.binder.xml.IXMLAutoObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLTableBinder;
import com.selveria.c3d.core.binder.xml.IXMLTableHandler;
import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.projectviews.CProjectViewClassManagerEvent;
import com.selveria.c3d.core.projectviews.CProjectViewInstance;
import com.selveria.c3d.core.projectviews.IProjectViewClassManager;
import com.selveria.c3d.core.projectviews.IProjectViewClassManagerListener;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioData;
import com.selveria.c3d.core.scenario.CScenarioListManagerException;
import com.selveria.c3d.core.scenario.CScenarioManagerException;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * Handles reading and writing of the scenario list from the persistence
 * mechanism (Currently XML)
 *
 */
public class CScenarioListDAOManager extends CAppObject implements IScenarioListDAOManager {

  // Instance Members Block Begin

  protected HashMap<String, CScenarioData> objectsMap;
  /**
   * Handlers are called in the order they were added.
   */
  protected ArrayList<IScenarioListDAOHandler> handlers;
  private ISecurityManager securityManager;
  private IXMLTableBinder xmlTableBinder;
  private IXMLTableHandler scenarioTableHandler;
  private CSQLTableName scenarioTableName;
  private IProjectManager projectManager;
  protected IViewComposer viewComposer;
  protected IDBEngine dbEngine;
  private IExceptionManager exceptionManager;
  private CProjectViewInstance projectViewInstance;
  private IProjectViewClassManager projectViewClassManager;

  // Instance Members Block End

  // Public Interface Functions Block Begin

  public CScenarioListDAOManager() {
    handlers = new ArrayList<IScenarioListDAOHandler>();
    objectsMap = new HashMap<String, CScenarioData>();
  }

  @Override
  public void init()
          throws Exception {
    super.init();

    // Try to query if security manager is available
    securityManager = getObjectNoError(ISecurityManager.class);

    xmlTableBinder = getObject(IXMLTableBinder.class);
    projectManager = getObject(IProjectManager.class);
    viewComposer = getObject(IViewComposer.class);
    dbEngine = getObject(IDBEngine.class);
    exceptionManager = getObject(IExceptionManager.class);
    // Optional; the view listener in start is registered only when this is present.
    projectViewClassManager = getObjectNoError(IProjectViewClassManager.class);
    // The tablename attribute is required; init fails without it.
    String tableNameAttr = getCurrentReaderObject().getAttribute("tablename");
    if (tableNameAttr == null) {
      CInitializationException e = new CInitializationException();
      e.setMessage(CI18n.getString("Error Intializing the Timeline List Manager"));
      e.setMessageDetail(CI18n.getString("Missing attribute tablename which specifies the table to read/write Timelines information"));

      throw e;
    }

    scenarioTableName = new CSQLTableName(tableNameAttr, false);

  }

  @Override
  public void start()
          throws Exception {
    super.start();

    projectManager.addProjectHandler(new IProjectHandler() {

      @Override
      public void openProject(CProject project) throws Exception {
        try {
          // Load failures are passed to the exception manager rather than propagated. With no
          // exception manager they are dropped.
          loadScenariosList();
        } catch (Exception ex) {
          if (exceptionManager != null) {
            exceptionManager.throwException(ex);
          }
        }
      }

      @Override
      public void closeProject(CProject project) throws Exception {
        // Handlers are reset before the map is cleared. The view is dropped, so the next open
        // loads unfiltered unless a view event arrives again first.
        emptyScenarioList();
        projectViewInstance = null;

      }

      @Override
      public void postCloseProject(CProject project) throws Exception {
      }

      @Override
      public void postOpenProject(CProject project) throws Exception {
      }
    });
    if (projectViewClassManager != null) {
      projectViewClassManager.addProjectViewClassManagerListener(new IProjectViewClassManagerListener() {
        @Override
        public void projectViewClassEventFired(CProjectViewClassManagerEvent aEvent) {
          // Filtering in the next load uses whatever view this event last set, so the event must
          // precede the project open to take effect.
          projectViewInstance = aEvent.getProjectViewInstance();
        }
      });
    }

  }

  /**
   * @see IScenarioListDAOManager#refreshScenarioList()
   */
  @Override
  public void refreshScenarioList()
          throws CScenarioManagerException {
  }

  /**
   * Loads all the scenario definitions from the scenario table.
   *
   * @throws CScenarioManagerException
   */
  private void loadScenariosList()
          throws CScenarioManagerException {
    try {
      IXMLAutoObjectMapper m = new XMLEnvironmentMapper();
      // A new mapper is registered on every project open, and its handler replaces the previous
      // one used by save and delete.
      scenarioTableHandler = xmlTableBinder.register(CScenario.class, scenarioTableName, m);
    } catch (CXMLTableBinderException ex) {
      CScenarioManagerException scenarioListDAOManagerException = new CScenarioManagerException();
      scenarioListDAOManagerException.setMessage(CI18n.getString("Unable to register Timeline Table"));
      scenarioListDAOManagerException.setPreviousException(ex);

      throw scenarioListDAOManagerException;
    }

    try {
      Object[] scenariosList = scenarioTableHandler.load();
      // A null or empty load skips filtering, and the loop below then adds nothing.
      if (scenariosList != null && scenariosList.length > 0) {
        // We should filter the data if the project is loaded from a project view
        if (projectViewInstance != null) {
          // Keeps only the scenarios that the current project view relates to through the
          // relations table.
          Object[] filterdScenariosList = readFilteredData(scenariosList);
          ArrayList<Object> li = new ArrayList<Object>(Arrays.asList(filterdScenariosList));
          
            // Keep the first "defaultProject" scenario that is not already in the filtered list
            for (int i = 0; i < scenariosList.length; i++) {
                // The first "defaultProject" scenario is added back even when no relation row
                // links it to the view. The contains check uses equals, so it is not added twice.
                if ("defaultProject"
                        .equals(((CScenarioData) scenariosList[i]).getName())
                        && !li.contains(scenariosList[i])) {
                    li.add(scenariosList[i]);
                    break;
                }
            }
          scenariosList = li.toArray();
        }
      }

      // This variable is used later to determine if we are trying to load the
      // Master Timeline or a Runtime Timeline
      boolean isMaster = !getCurrentReaderObject().getAttribute("postfix").split("_")[3].equalsIgnoreCase("runtime}");

      if (scenariosList != null && scenariosList.length > 0) {
        for (int i = 0; i < scenariosList.length; i++) {
          CScenarioData scenario = (CScenarioData) scenariosList[i];

          // If the manager is the Master Timeline XML, only load the master
          // timelines, and vice versa
          if (securityManager == null || ((isMaster && securityManager.hasPermission(EC3DObject.Timeline, ESecurityAction.Read,
                  ESecurityPrefixes.MasterTimeline_Prefix + scenario.getName()))
                  || (!isMaster && securityManager.hasPermission(EC3DObject.Timeline, ESecurityAction.Read,
                          ESecurityPrefixes.RuntimeTimeline_Prefix + scenario.getName())))) {

            // Handlers see each scenario before it is put in the map. A handler that throws aborts
            // the load, but scenarios already put stay in the map.
            for (int j = 0, size = handlers.size(); j < size; j++) {
              handlers.get(j).load(scenario);
            }

            // The map is keyed by scenario key, so a later scenario with the same key replaces the
            // earlier one.
            objectsMap.put(scenario.getKey(), scenario);
          }

        }
      }
    } catch (Exception ex) {
      CScenarioManagerException scenarioListDAOManagerException = new CScenarioManagerException();
      scenarioListDAOManagerException.setPreviousException(ex);
      scenarioListDAOManagerException.setMessage(CI18n.getString("Error while loading the Timeline List"));

      throw scenarioListDAOManagerException;
    }
  }

  /**
   * Empties the scenario list.
   */
  private void emptyScenarioList() {

    // Handlers are reset before the map is cleared.
    for (int i = 0, size = handlers.size(); i < size; i++) {
      handlers.get(i).reset();
    }

    objectsMap.clear();
  }

  /**
   * Filters the scenarios by the timelines related to the current project view
   * instance in the project relations table.
   *
   * @param scenariosList The array of scenario objects
   * @return Array of the filtered objects
   */
  private Object[] readFilteredData(Object[] scenariosList) throws Exception {
    ArrayList<Object> list = new ArrayList<Object>(Arrays.asList(scenariosList));
    ArrayList<Object> tmpList = new ArrayList<Object>();
    CSQLTable projectRelationsTable = null;
    try {
      // Read the project relations table
      projectRelationsTable = viewComposer.handleTable("project_relations", new CSQLTableName("project_relations", false));
    } catch (Exception ex) {
      throw ex;
    }

    // If the relations table cannot be resolved, the input array is returned unfiltered.
    if (projectRelationsTable != null) {
      CSQLSelect select = new CSQLSelect(projectRelationsTable);

      // A row matches only when class, component and relation name all equal the view's values.
      // Each value is bound as a 40-character varchar.
      CSQLCompareConstraint classConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(projectRelationsTable.getSQLField("class")),
              CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), projectViewInstance.getParentClassName())));
      CSQLCompareConstraint componentConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(projectRelationsTable.getSQLField("component")),
              CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), projectViewInstance.getInternalId())));
      CSQLCompareConstraint relationConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(projectRelationsTable.getSQLField("relationname")),
              CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), "has_timeline")));

      CSQLAndConstraint andConstraint1 = new CSQLAndConstraint(classConstraint, componentConstraint);
      CSQLAndConstraint andConstraint2 = new CSQLAndConstraint(andConstraint1, relationConstraint);

      select.setWhere(andConstraint2);

      IResultSet result = dbEngine.executeQuery(select);

      // Each result row is matched against every scenario by name. A scenario named by two rows is
      // kept twice, and the order follows the result rows.
      while (result.next()) {
        String relatedComponent = result.getString("relatedcomponent");
        for (Object tmpScenData : list) {
          if (Objects.equals(((CScenarioData) tmpScenData).getName(), relatedComponent)) {
            tmpList.add(tmpScenData);
          }
        }
      }

      scenariosList = tmpList.toArray();
    }

    return scenariosList;
  }

  /**
   * Create a new scenario data.
   *
   * @param theName the name of the scenario data.
   * @param theDescription the description of the data.
   * @param theScenario the scenario bound to this data.
   * @param isStatic the static policy for this data.
   * @param isMaster is the scenario data master.
   * @param isDefault is the scenario data default.
   * @return a <CODE>CScenarioData</CODE> value.
   * @exception CScenarioListManagerException if an error occurs.
   */
  @Override
  public CScenarioData createScenario(String theName, String theDescription, CScenario theScenario, boolean isStatic, boolean isMaster, boolean isDefault)
          throws CScenarioListManagerException {
    if (theScenario != null) {
      // Only the scenario's key is stored, not the scenario itself. A null scenario gives data
      // with a null scenario key.
      return new CScenarioData(theName, theDescription, isStatic, null, theScenario.getKey(), isMaster, isDefault);
    } else {
      return new CScenarioData(theName, theDescription, isStatic, null, null, isMaster, isDefault);
    }
  }

  /**
   * Removes a scenario data.
   *
   * @param theScenarioData the data to remove.
   * @exception CScenarioListManagerException if an error occurs.
   */
  @Override
  public void removeScenarioData(CScenarioData theScenarioData)
          throws CScenarioListManagerException {

    try {
      // The row is deleted before the map entry is removed, so a failed delete leaves the entry in
      // the map.
      scenarioTableHandler.delete(theScenarioData);

      objectsMap.remove(theScenarioData.getKey());
    } catch (Exception ex) {
      CScenarioListManagerException l_ex = new CScenarioListManagerException();
      l_ex.setPreviousException(ex);
      l_ex.setMessage(CI18n.getString("Unable to delete Timeline"));
      throw l_ex;
    }
  }

  /**
   * Updates the description on the scenario
   *
   * @param deploy
   * @param aNewDesc
   */
  @Override
  public void updateScenarioDescription(CScenarioData deploy, String aNewDesc) {
    // Only the object and the map change here; the table is written only by saveScenario.
    deploy.setDescription(aNewDesc);
    objectsMap.put(deploy.getKey(), deploy);
  }

  /**
   * Updates the static flag on the scenario
   *
   * @param deploy
   * @param staticum
   */
  @Override
  public void updateScenarioStatic(CScenarioData deploy, boolean staticum) {
    deploy.setStatic(staticum);
    objectsMap.put(deploy.getKey(), deploy);
  }

  /**
   * Updates the useObjects flag on the scenario
   *
   * @param data
   * @param useObjects
   */
  @Override
  public void updateScenarioUseObjects(CScenarioData data, boolean useObjects) {
    data.setUseObjects(useObjects);
    objectsMap.put(data.getKey(), data);
  }

  /**
   * Stores the changed scenario data in the scenario map.
   *
   * @param theScenarioData the scenario data to modify
   * @exception CScenarioListManagerException if an error occurs.
   */
  @Override
  public void changeScenarioDataProperties(CScenarioData theScenarioData)
          throws CScenarioListManagerException {
    // Replaces any entry with the same key; nothing is written to the table.
    objectsMap.put(theScenarioData.getKey(), theScenarioData);
  }

  /**
   * Saves a scenario
   *
   * @param scenario
   * @throws CScenarioListManagerException
   */
  @Override
  public void saveScenario(CScenarioData scenario)
          throws CScenarioListManagerException {
    try {
      // The row is saved before the map is updated, so a failed save leaves the map unchanged.
      scenarioTableHandler.save(scenario);

      objectsMap.put(scenario.getKey(), scenario);
    } catch (Exception ex) {
      CScenarioListManagerException l_ex = new CScenarioListManagerException();
      l_ex.setPreviousException(ex);
      l_ex.setMessage("Unable to save Timeline");
      throw l_ex;
    }
  }

  // Public Interface Functions Block End

  // Inner Classes Block Begin
  /**
   * Environment mapper
   *
   */
  private class XMLEnvironmentMapper implements IXMLAutoObjectMapper {

    @Override
    public String getKey(Object object) {
      // Any object that is not scenario data has no key.
      if (object instanceof CScenarioData) {
        return ((CScenarioData) object).getKey();
      }
      return null;
    }

    /**
     * Assumes the object is scenario data; any other type fails the cast.
     */
    @Override
    public void setAutoKey(Object object, String key) {
      ((CScenarioData) object).setKey(key);
    }

    @Override
    public String getPrefix() {
      // Prefix handed to the table binder for this mapper.
      return "scenario";
    }
  }

  /**
   * @see IScenarioListDAOManager#addDAOManagerHandler(IScenarioListDAOHandler)
   */
  @Override
  public void addDAOManagerHandler(IScenarioListDAOHandler handler) {
    // Duplicates are allowed, so a handler added twice is loaded and reset twice.
    handlers.add(handler);
  }

  /**
   * @see IScenarioListDAOManager#removeDAOManagerHandler(IScenarioListDAOHandler)
   */
  @Override
  public void removeDAOManagerHandler(IScenarioListDAOHandler handler) {
    // Removes only the first occurrence.
    handlers.remove(handler);
  }

}

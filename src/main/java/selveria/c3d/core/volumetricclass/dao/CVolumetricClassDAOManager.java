/*
 * Abstract base that keeps volumetric class data in memory, keyed by name, and stores it through
 * an XML module binder. It also passes loads, resets, relation queries and deletes on to the
 * registered DAO handlers. init looks up the collaborators, and start, which relies on them,
 * registers a catalog handler and the bindable description with the binder and the
 * exportable-objects manager. From then on the catalog drives the lifecycle: free clears the map,
 * postRead loads data, write calls saveData, and delete calls deleteTimelineObjects, the last two
 * being left to subclasses. Reading relations first copies the has_Volume rows from
 * project_relations into the relations table, then gives each handler a select filtered on that
 * relation name.
 */
package selveria.c3d.core.volumetricclass.dao;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.volumetricclass.base.CVolumetricClassData;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.volumetricclass.CVolumetricClassManagerException;
import com.selveria.c3d.core.volumetricclass.dao.IVolumetricClassDAOHandler;
import com.selveria.c3d.core.volumetricclass.dao.IVolumetricClassDAOManager;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CVolumetricClassDAOManager extends CAppObject implements IVolumetricClassDAOManager {

    /**
     * The relationname value that both relation queries filter on.
     */
    public static final String RELATION_VALUE = "has_Volume";
    protected IXMLModuleBinder xmlModuleBinder;
    protected ICatalog catalog;
    protected IScenarioManager scenarioManager;
    private IObjectEngine objectEngine;
    private IDBEngine dbEngine;
    private IViewComposer viewComposer;
    protected IExportableBindableObjectsManager exportableBindableObjectsManager;
    /**
     * Used by the bindable description and, in subclasses, as the catalog key for looking up the
     * class table.
     */
    protected String tableKey = "volumetricclass";
    private String tableName = "volumetricclasses";
    private Mapper mapper = new Mapper();
    /**
     * Keyed by class name, so putting an existing name replaces the earlier entry.
     */
    protected HashMap<String, CVolumetricClassData> objectsMap = new HashMap<>();
    /**
     * Handlers are notified in registration order; the same handler can be added more than once.
     */
    protected ArrayList<IVolumetricClassDAOHandler> handlers = new ArrayList<>();

    /**
     * Field initializers run in declaration order, so tableKey, tableName and mapper already hold
     * their values here; declaring this field above them would pass nulls.
     */
    protected BindableObject bindableObject = new BindableObject(CVolumetricClassData.class,
            tableKey, tableName, mapper);

    public void init() throws Exception {
        // Every collaborator is fetched here, so start and the read and write paths all depend on
        // init having run first.
        super.init();
        xmlModuleBinder = getObject(IXMLModuleBinder.class);

        catalog = getObject(ICatalog.class);
        scenarioManager = getObject(IScenarioManager.class);
        viewComposer = getObject(IViewComposer.class);
        objectEngine = getObject(IObjectEngine.class);
        dbEngine = getObject(IDBEngine.class);

        exportableBindableObjectsManager = getObject(IExportableBindableObjectsManager.class);
    }

    public void start() throws Exception {
        // addCatalogHandler and both registrations use objects looked up in init.
        super.start();
        addCatalogHandler();
        xmlModuleBinder.register(bindableObject);
        exportableBindableObjectsManager.registerBindableObject(bindableObject);
    }

    protected void reset() throws Exception {
        // The map is cleared before the handlers reset, so no handler sees stale entries through
        // getVolumetricClassData.
        objectsMap.clear();
        for (int i = 0, size = handlers.size(); i < size; i++)
            handlers.get(i).reset();
    }

    protected abstract void deleteTimelineObjects(String timelineId) throws Exception;

    protected abstract void saveData() throws CVolumetricClassManagerException;

    public CVolumetricClassData createVolumetricClassData(String name, String type) throws CVolumetricClassManagerException {
        // Nothing checks for duplicates: creating "A" twice leaves only the second object in the
        // map.
        CVolumetricClassData d = new CVolumetricClassData(name,type);
        objectsMap.put(name, d);
        return d;
    }

    public CVolumetricClassData updateVolumetricClassData(String name, String type) throws CVolumetricClassManagerException {
        // A name that is not in the map yields null, and setType then throws a
        // NullPointerException.
        CVolumetricClassData d = objectsMap.get(name);
        d.setType(type);

        return d;
    }

    protected void readRelations() throws Exception {
        // Runs first so that the relations table already holds the copied has_Volume rows when the
        // handlers query it.
        loadVolumeRelations();

        // Selects class, component, relationname, relatedclass, relatedcomponent and relation_id,
        // in that order; handlers that read the rows depend on this column order.
        CSQLSelect select = new CSQLSelect();
        String relationTableName = objectEngine.getRelationsTableName();
        CSQLTable relationsTable = viewComposer.handleTable("relation", new CSQLTableName(relationTableName, true));
        select.addFrom(relationsTable);
        select.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField("class")));
        select.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField("component")));
        select.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField("relationname")));
        select.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField("relatedclass")));
        select.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField("relatedcomponent")));
        select.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField("relation_id")));
        CSQLFieldExpression relName = new CSQLFieldExpression(new CSQLFieldString("relationname"));
        // The constant is bound as a 150-character varchar.
        CSQLConstantValue relValue = new CSQLVarcharValue(CSQLType.createVarChar(150), RELATION_VALUE);
        CSQLConstantExpression relConstant = new CSQLConstantExpression(relValue);
        CSQLCompareConstraint twinConstraint = new CSQLCompareConstraint(relName, CSQLComparisonOperator.EQUALS, relConstant);
        select.setWhere(twinConstraint);
        // The select is not executed here; every handler receives the same select object to run or
        // extend.
        for (int i = 0, size = handlers.size(); i < size; i++)
            handlers.get(i).loadRelations(select);
    }

    public void deleteVolumetricClassData(CVolumetricClassData data) throws CVolumetricClassManagerException {
        // Removes by name only, so any object with the same name removes the stored entry.
        objectsMap.remove(data.getName());
    }

    public CVolumetricClassData getVolumetricClassData(String name) throws Exception {
        return objectsMap.get(name);
    }

    protected void readData() throws Exception {
        Object[] loadedObjects;

        try {
            loadedObjects = xmlModuleBinder.load(bindableObject);
        } catch (Exception e) {
            CVolumetricClassManagerException ex = new CVolumetricClassManagerException();
            ex.setMessage(CI18n.getString("Error Loading Volumetric Classes"));
            ex.setPreviousException(e);
            throw ex;
        }
        // With a null result the map and the handlers are left untouched; an empty array still
        // reaches every handler.
        if (loadedObjects == null)
            return;

        CVolumetricClassData[] toLoad = new CVolumetricClassData[loadedObjects.length];
        for (int i = 0; i < loadedObjects.length; i++)
            toLoad[i] = (CVolumetricClassData) loadedObjects[i];
        // Handlers receive the whole array before the map is filled, so they cannot look up these
        // entries by name yet.
        for (int j = 0, size = handlers.size(); j < size; j++) {
            handlers.get(j).load(toLoad);
        }
        // A name that repeats in the loaded array keeps only its last object in the map.
        for (int j = 0; j < loadedObjects.length; j++) {
            CVolumetricClassData vClassData = toLoad[j];
            objectsMap.put(vClassData.getName(), vClassData);
        }
    }

    // Copies the has_Volume relations from project_relations into the relations table.
    protected void loadVolumeRelations() throws Exception {
        // The filter matches the one in readRelations, so only has_Volume rows are copied.
        CSQLSelect select = new CSQLSelect();
        CSQLTable projectRelationTable = viewComposer.handleTable("project_relations", new CSQLTableName("project_relations", false));
        select.addFrom(projectRelationTable);
        select.addSelectExpresssion(new CSQLFieldExpression(projectRelationTable.getSQLField("class")));
        select.addSelectExpresssion(new CSQLFieldExpression(projectRelationTable.getSQLField("component")));
        select.addSelectExpresssion(new CSQLFieldExpression(projectRelationTable.getSQLField("relationname")));
        select.addSelectExpresssion(new CSQLFieldExpression(projectRelationTable.getSQLField("relatedclass")));
        select.addSelectExpresssion(new CSQLFieldExpression(projectRelationTable.getSQLField("relatedcomponent")));
        select.addSelectExpresssion(new CSQLFieldExpression(projectRelationTable.getSQLField("relation_id")));

        CSQLFieldExpression relName = new CSQLFieldExpression(new CSQLFieldString("relationname"));
        CSQLConstantValue relValue = new CSQLVarcharValue(CSQLType.createVarChar(150), RELATION_VALUE);
        CSQLConstantExpression relConstant = new CSQLConstantExpression(relValue);
        CSQLCompareConstraint twinConstraint = new CSQLCompareConstraint(relName, CSQLComparisonOperator.EQUALS, relConstant);
        select.setWhere(twinConstraint);

        String relationTableName = objectEngine.getRelationsTableName();
        CSQLTable relationTable = viewComposer.handleTable("relation", new CSQLTableName(relationTableName, true));
        // The insert-select is executed again on every call, and this code does nothing to skip
        // rows that an earlier call already copied.
        CSQLInsertSelect insertSelect = new CSQLInsertSelect(relationTable, select);
        dbEngine.executeUpdate(insertSelect);
    }

    public void addDAOHandler(IVolumetricClassDAOHandler handler) {
        handlers.add(handler);
    }

    public void removeDAOHandler(IVolumetricClassDAOHandler handler) {
        // ArrayList.remove removes only the first equal occurrence of a handler that was added
        // twice.
        handlers.remove(handler);
    }

    protected void addCatalogHandler() {
        // Registers a new handler instance on each call; start calls this once.
        catalog.addCatalogHandler(new volumetricClassCatalogHandler());
    }

    /**
     * Holds what the binder needs to persist the data: the element class, table key, table name
     * and object mapper.
     */
    class BindableObject implements IBindableModule {
        Class<CVolumetricClassData> classType;

        String tableKey;

        String tableName;

        IXMLObjectMapper xmlObjectMapper;

        public BindableObject(Class<CVolumetricClassData> classType, String tableKey, String tableName, IXMLObjectMapper xmlObjectMapper) {
            this.classType = classType;
            this.tableKey = tableKey;
            this.tableName = tableName;
            this.xmlObjectMapper = xmlObjectMapper;
        }

        public Class<CVolumetricClassData> getClassType() {
            return this.classType;
        }

        public String getTableName() {
            return this.tableName;
        }

        public String getTableKey() {
            return this.tableKey;
        }

        public IXMLObjectMapper getXMLObjectMapper() {
            return this.xmlObjectMapper;
        }
    }

    class Mapper implements IXMLObjectMapper {
        /**
         * An object's key is its name; null and objects of any other type map to a null key.
         */
        public String getKey(Object o) {
            if (o == null)
                return null;
            if (o instanceof CVolumetricClassData)
                return ((CVolumetricClassData) o).getName();
            return null;
        }

    }

    /**
     * Only free, postRead, write and delete do any work; each forwards to the enclosing manager.
     */
    private class volumetricClassCatalogHandler implements ICatalogHandler {
        private volumetricClassCatalogHandler() {
        }

        public void preFree() throws Exception {
        }

        public void postFree() throws Exception {
        }

        public void free() throws Exception {
            CVolumetricClassDAOManager.this.reset();
        }

        public void preRead() throws Exception {
        }

        public void postRead() throws Exception {
            CVolumetricClassDAOManager.this.readData();
        }

        public void read() throws Exception {
        }

        public void preWrite() throws Exception {
        }

        public void postWrite() throws Exception {
        }

        public void write() throws Exception {
            CVolumetricClassDAOManager.this.saveData();
        }

        public void delete(String timelineId) throws Exception {
            CVolumetricClassDAOManager.this.deleteTimelineObjects(timelineId);
        }
    }
}

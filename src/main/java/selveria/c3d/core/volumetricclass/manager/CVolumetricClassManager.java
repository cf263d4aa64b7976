/*
 * Keeps a registry of volumetric classes and a two-way, in-memory table that links container
 * instances to the 3D volumes built for them, mirroring each link as a "has_Volume" row in the
 * container relation engine. A class is added through the DAO manager, and a SQL data view plus a
 * class view are then built that join the relations table to the volumes table. Links are created
 * through the volume manager's save calls, recorded in the relation engine, and then entered into
 * both pair maps; unlinking undoes the same three steps. init must run before start and before any
 * other call, because every collaborator is resolved there. A nested controller lets the
 * data-objects central manager save registered classes, and it recognises the link table that
 * getVolumetricObjects appends to its result.
 */
package selveria.c3d.core.volumetricclass.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.volumetricclass.base.CPair;
import selveria.c3d.core.volumetricclass.base.CVolumetricClassData;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassDefaultsManager;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.dbengine.IResultSetMetaData;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.dataview.IDataViewManager;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.geometry.CVolume;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLConcatFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.volumetricclass.CVolumetricClass;
import com.selveria.c3d.core.volumetricclass.CVolumetricClassManagerEvent;
import com.selveria.c3d.core.volumetricclass.CVolumetricClassManagerException;
import com.selveria.c3d.core.volumetricclass.IVolumetricClassManager;
import com.selveria.c3d.core.volumetricclass.IVolumetricClassManagerListener;
import com.selveria.c3d.core.volumetricclass.dao.IVolumetricClassDAOHandler;
import com.selveria.c3d.core.volumetricclass.dao.IVolumetricClassDAOManager;
import com.selveria.c3d.graphics.core.volume.CVolumeListManagerException;
import com.selveria.c3d.graphics.core.volume.I3DVolumeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Registered in the context as an application object, and also registered with the volumetric
 * class DAO manager as its handler at the end of init.
 */
public class CVolumetricClassManager extends CAppObject implements
        IVolumetricClassManager, IVolumetricClassDAOHandler {
    /**
     * Column name of the owning class in the relations and volumes tables; static but not final,
     * so these names are shared by every instance.
     */
    protected static String CLASS_FIELD = "class";
    /**
     * Column holding the component id; used both as a selected column and as the key field of the
     * generated data view.
     */
    protected static String COMPONENT_FIELD = "component";
    protected static String DESC_FIELD = "desc";
    /**
     * Relation name written to and matched in the relation engine; the methods below repeat the
     * same literal rather than reading this constant.
     */
    public static final String RELATION_VALUE = "has_Volume";
    protected static String VOLUME_TYPE = "type";
    /**
     * The IContextObject fields are resolved by context name in init, and getObject() is cast to
     * the matching interface at each use.
     */
    private IContextObject classDefaultsManager;
    private IContextObject classManager;
    private IContextObject classViewManager;
    private IContextObject containerRelationEngine;
    private IContextObject dataViewManager;
    private IContextObject dbEngine;
    private IContextObject searchEngine;
    private IContextObject tableManager;
    private IContextObject viewComposer;
    /**
     * Optional, unlike the other collaborators: when it is null, every linkVolume variant returns
     * null and the unlink methods skip deleting volumes.
     */
    private I3DVolumeManager volumeManager;
    private IContextObject volumetricClassDAOManager;
    /**
     * Holds classes by name; the key is the name passed in, and isVolumetric depends only on this
     * map.
     */
    private HashMap<String, CVolumetricClass> volumetricClassMap = new HashMap<String, CVolumetricClass>();
    private HashMap<String, CVolumetricClassData> volumetricClassDataMap = new HashMap<String, CVolumetricClassData>();
    /**
     * Link table from (container class, component id) to (volume class, volume component id);
     * every put here is paired with the reverse put in inverse_zTableMap, and every removal is
     * paired too, so both maps stay consistent.
     */
    private HashMap<CPair, CPair> zTableMap = new HashMap<CPair, CPair>();
    private HashMap<CPair, CPair> inverse_zTableMap = new HashMap<CPair, CPair>();
    /**
     * Raw list of IVolumetricClassManagerListener; fireEvent casts each element when it
     * dispatches.
     */
    ArrayList listeners = new ArrayList();

    /**
     * Looks up each collaborator by context name and throws CObjectMissingException naming the
     * first one that is missing; the DAO manager is looked up through the "dao" attribute of the
     * reader configuration but checked only after the data view manager, so a missing dao is
     * reported late.
     */
    public void init() throws Exception {
        super.init();
        this.classDefaultsManager = getContextObject("CLASS_DEFAULTS_MANAGER");
        if (this.classDefaultsManager == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("CLASS_DEFAULTS_MANAGER");
            throw coe;
        }

        // Retrieved without raising an error, so a context without a 3D volume manager still
        // initialises.
        this.volumeManager = getObjectNoError(I3DVolumeManager.class);
        this.classManager = getContextObject("CLASS_MANAGER");
        if (this.classManager == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("Class Manager");
            throw coe;
        }

        // With no configuration or no "dao" attribute, the DAO field stays null and init fails at
        // the DAO check below.
        CReaderObject config = getCurrentReaderObject();
        if (config != null) {
            String dao = config.getAttribute("dao");
            if (dao != null)
                this.volumetricClassDAOManager = getContextObject(dao);
        }

        this.containerRelationEngine = getContextObject("CONTAINER_RELATION_ENGINE");
        if (this.containerRelationEngine == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("CONTAINER_RELATION_ENGINE");
            throw coe;
        }

        this.searchEngine = getContextObject("SEARCH_ENGINE");
        if (this.searchEngine == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("SEARCH_ENGINE");
            throw coe;
        }

        this.viewComposer = getContextObject("VIEW_COMPOSER");
        if (this.viewComposer == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("VIEW_COMPOSER");
            throw coe;
        }

        this.tableManager = getContextObject("TABLE_MANAGER");
        if (this.tableManager == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("TABLE_MANAGER");
            throw coe;
        }

        this.classViewManager = getContextObject("CLASS_VIEW_MANAGER");
        if (this.classViewManager == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("CLASS_VIEW_MANAGER");
            throw coe;
        }

        this.dataViewManager = getContextObject("DATA_VIEW_MANAGER");
        if (this.dataViewManager == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("DATA_VIEW_MANAGER");
            throw coe;
        }

        if (this.volumetricClassDAOManager == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("Volumetric Class DAO Manager");
            throw coe;
        }

        // Once the DB engine is found, this manager registers itself with the DAO manager; that is
        // the last step, so registration happens only when every required lookup succeeds.
        this.dbEngine = getContextObject("DB_ENGINE");
        if (this.dbEngine == null) {
            CObjectMissingException coe = new CObjectMissingException();
            coe.setObjectName("DB Engine");
            throw coe;
        }
        ((IVolumetricClassDAOManager) this.volumetricClassDAOManager
                .getObject()).addDAOHandler(this);
    }

    /**
     * The controller is created at start, not init, so it registers with the data-objects central
     * manager only after all collaborators are resolved.
     */
    public void start() throws Exception {
        super.start();
        addController();
    }

    /**
     * Returns null for a name that is already registered instead of throwing, so callers must
     * treat null as "already volumetric".
     */
    public CVolumetricClass addVolumetricClass(String className)
            throws CVolumetricClassManagerException {
        if (this.volumetricClassMap.get(className) != null) {
            return null;
        }
        IVolumetricClassDAOManager dao = (IVolumetricClassDAOManager) this.volumetricClassDAOManager
                .getObject();
        try {
            // The DAO creates the data with a null type, and setVolumetricClassData then
            // overwrites the name and type given to the constructor with whatever the data holds.
            CVolumetricClassData data = dao.createVolumetricClassData(className,
                    null);

            CVolumetricClassIMP vClass = new CVolumetricClassIMP(className,
                    null);
            vClass.setVolumetricClassData(data);
            // Both maps are filled before the view is built, so if createVolumesClassView fails
            // the class stays registered while the caller receives the wrapped exception.
            this.volumetricClassDataMap.put(className, data);
            this.volumetricClassMap.put(className, vClass);
            createVolumesClassView(vClass.getName());
            // Listeners are notified only after the maps and views are in place, so a listener
            // calling getVolumetricClass sees the new class.
            fireEvent(CVolumetricClassManagerEvent.VOLUMETRIC_CLASS_ADDED, this.volumetricClassMap
                    .get(className));
            return vClass;
        } catch (Exception e) {
            CVolumetricClassManagerException ce = new CVolumetricClassManagerException();
            ce.setMessage(e.getMessage());
            ce.setPreviousException(e);
            throw ce;
        }
    }

    /**
     * Builds, or reuses, a data view named className + "_volumes_v" listing each volume linked to
     * an instance of the class, then creates a class view over it unless one already exists.
     */
    public void createVolumesClassView(String className) throws Exception {
        CSQLTable table = null;

        CSQLTable table2 = null;
        CSQLSelect select;
        try {
            // handleTable resolves the physical tables through the view composer; the catch blocks
            // only rethrow, so a failure here ends the method before any view is created.
            table = ((IViewComposer) this.viewComposer.getObject())
                    .handleTable("project_relations", new CSQLTableName(
                            "project_relations", false));
        } catch (Exception e) {
            throw e;
        }
        try {
            table2 = ((IViewComposer) this.viewComposer.getObject())
                    .handleTable("project_volumes", new CSQLTableName(
                            "project_volumes", false));
        } catch (Exception e) {
            throw e;
        }
        // Inner query "rels": rows of project_relations owned by this class whose relation name is
        // has_Volume.
        select = new CSQLSelect();
        select.addFrom(table);
        CSQLCompareConstraint leftCons = new CSQLCompareConstraint(
                new CSQLFieldExpression(table.getSQLField("class")),
                CSQLComparisonOperator.EQUALS,
                new CSQLConstantExpression(new CSQLVarcharValue(CSQLType
                        .createVarChar(40), className)));

        CSQLCompareConstraint rightCons = new CSQLCompareConstraint(
                new CSQLFieldExpression(table.getSQLField("relationname")),
                CSQLComparisonOperator.EQUALS,
                new CSQLConstantExpression(new CSQLVarcharValue(CSQLType
                        .createVarChar(40), "has_Volume")));

        select.setWhere(new CSQLAndConstraint(leftCons, rightCons));

        // Inner query "vols": every row of project_volumes, with no filter.
        CSQLSelect vSelect = new CSQLSelect();
        vSelect.addFrom(table2);

        // Outer query over the join, selecting rels.component, vols.desc and vols.type, so each
        // result row is one linked instance with its volume's description and type.
        CSQLSelect cSelect = new CSQLSelect();

        cSelect.addSelectExpresssion(new CSQLFieldExpression(
                new CSQLFieldString(new CSQLViewName("rels"), COMPONENT_FIELD)));

        cSelect.addSelectExpresssion(new CSQLFieldExpression(
                new CSQLFieldString(new CSQLViewName("vols"), DESC_FIELD)));

        cSelect.addSelectExpresssion(new CSQLFieldExpression(
                new CSQLFieldString(new CSQLViewName("vols"), VOLUME_TYPE)));

        CSQLVarcharValue value = new CSQLVarcharValue(CSQLType.createVarChar(10));
        value.setVarcharValue(":");
        CSQLConstantExpression SD = new CSQLConstantExpression(value);

        // Concatenates vols.class, ":" and vols.component; for a volume row with class "Vol" and
        // component "7" this yields "Vol:7", which must equal rels.relatedcomponent for the rows
        // to join.
        CSQLExpression[] parameters = { new CSQLFieldExpression(
                new CSQLFieldString(new CSQLViewName("vols"), "class")), SD,
                new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(
                        "vols"), COMPONENT_FIELD)) };
        CSQLConcatFunction cFunction = new CSQLConcatFunction(parameters);
        CSQLFunctionExpression cExp = new CSQLFunctionExpression(cFunction);
        CSQLCompareConstraint constraint = new CSQLCompareConstraint(
                new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(
                        "rels"), "relatedcomponent")),
                CSQLComparisonOperator.EQUALS, cExp);

        // Joins vols with rels on that equality; the join kind is passed as the integer 1 to
        // CSQLJoin.
        CSQLJoin join = new CSQLJoin(new CSQLSelectTableSource("vols", vSelect),
                new CSQLSelectTableSource("rels", select), 1, constraint);
        cSelect.addFrom(join);

        String vName = className + "_volumes_v";
        IView vv = ((IDataViewManager) this.dataViewManager.getObject())
                .findView(vName);
        // An existing data view with this name is reused as it stands, so changes to the query
        // above take effect only for newly created views.
        if (vv == null) {
            vv = ((IDataViewManager) this.dataViewManager.getObject())
                    .createDataView(vName, cSelect);
        }

        // The component column of the data view becomes the key field of the class view.
        CSQLFieldExpression vf = new CSQLFieldExpression();
        vf.setField(vv.getSQLView().getSQLField(COMPONENT_FIELD));

        // Expects the class to be known to the class manager; the name used below is the one the
        // class manager returns.
        CClass cc = ((IClassManager) this.classManager.getObject())
                .getClass(className);
        String vvName = cc.getName() + "_volumes_v";
        CClassView cv = ((IClassViewManager) this.classViewManager.getObject())
                .getClassView(vvName);
        // Looks first for a class view named "_volumes_v", then for "_volumes_cv", and creates
        // only the "_volumes_cv" view, so repeated calls do not create duplicates.
        if (cv == null) {
            String cvName = cc.getName() + "_volumes_cv";
            cv = ((IClassViewManager) this.classViewManager.getObject())
                    .getClassView(cvName);
            if (cv == null)
                ((IClassViewManager) this.classViewManager.getObject())
                        .createClassView(cvName, cc, vv, vf, null, null);
        }
    }

    /**
     * Deletes the stored data through the DAO, fires the removal event, and then drops the class
     * from both maps; for an unknown name it just returns null.
     */
    public CVolumetricClass removeVolumetricClass(String className)
            throws CVolumetricClassManagerException {
        CVolumetricClassIMP vCIMP = (CVolumetricClassIMP) this.volumetricClassMap
                .get(className);
        if (vCIMP != null) {
            try {
                ((IVolumetricClassDAOManager) this.volumetricClassDAOManager
                        .getObject()).deleteVolumetricClassData(vCIMP
                        .getVolumetricClassData());

                // The event fires while the class is still in the maps, so listeners can still
                // look it up.
                fireEvent(CVolumetricClassManagerEvent.VOLUMETRIC_CLASS_REMOVED, this.volumetricClassMap
                        .get(className));
            } catch (Exception e) {
                CVolumetricClassManagerException ce = new CVolumetricClassManagerException();
                ce.setPreviousException(e);
                ce.setMessage(CI18n.getString(
                        "Can't Delete Volumetric Class:{0}", e.getMessage()));
                throw ce;
            }
        }
        // These removals run only when the DAO delete and event dispatch succeed, because a
        // failure throws before reaching them.
        this.volumetricClassMap.remove(className);

        this.volumetricClassDataMap.remove(className);

        return vCIMP;
    }

    public boolean isVolumetric(String className) {
        return this.volumetricClassMap.containsKey(className);
    }

    /**
     * Exact lookup of the container pair, with none of the ':' prefix handling that
     * getLinkedVolume applies.
     */
    public boolean isLinkedToVolume(String className, String componentID) {
        CPair cPair = new CPair(className, componentID);
        CPair relatedPair = this.zTableMap.get(cPair);
        return relatedPair != null;
    }

    /**
     * Maps a volume back to its container through inverse_zTableMap, then loads the container
     * through the search engine; returns null when the volume has no link.
     */
    public CContainer getLinkedInstance(CVolume volume) {
        CPair cPair = new CPair(volume.getClassId(), volume.getComponentId());
        CPair relatedPair = this.inverse_zTableMap.get(cPair);
        if (relatedPair != null) {
            return ((ISearchEngine) this.searchEngine.getObject())
                    .getContainer(relatedPair.getClassName(),
                            relatedPair.getComponentID());
        }
        return null;
    }

    public CVolume getLinkedVolume(String className, String componentID) {
        // Unless the exact pair is linked, everything up to and including the first ':' is dropped from componentID before the
        // lookup, so "Parcel:42" is looked up as "42". With no ':' the indexOf result is -1, +1
        // gives 0, and the whole string is kept. isLinkedToVolume does no stripping and matches
        // the exact pair.
        CPair cPair = new CPair(className, componentID);
        if (!this.zTableMap.containsKey(cPair))
            cPair = new CPair(className, componentID.substring(componentID
                    .indexOf(':') + 1));
        // Scans the keys and stops at the first one equal to the pair chosen above.
        Iterator it = this.zTableMap.keySet().iterator();
        CPair relatedPair = null;
        while (it.hasNext()) {
            CPair currentPair = (CPair) it.next();
            if (currentPair.equals(cPair)) {
                relatedPair = this.zTableMap.get(currentPair);
                break;
            }
        }
        // The search engine loads the volume component by the linked pair, and the result is cast
        // to CVolume.
        if (relatedPair != null) {
            return (CVolume) ((ISearchEngine) this.searchEngine.getObject())
                    .getComponent(relatedPair.getClassName(),
                            relatedPair.getComponentID());
        }
        return null;
    }

    /**
     * Same lookup as the string overload, but with the container's exact class and component id
     * and no ':' stripping.
     */
    public CVolume getLinkedVolume(CContainer container) {
        CPair cPair = new CPair(container.getClassId(),
                container.getComponentId());
        Iterator it = this.zTableMap.keySet().iterator();
        CPair relatedPair = null;
        while (it.hasNext()) {
            CPair currentPair = (CPair) it.next();
            if (currentPair.equals(cPair)) {
                relatedPair = this.zTableMap.get(currentPair);
                break;
            }
        }
        if (relatedPair != null) {
            return (CVolume) ((ISearchEngine) this.searchEngine.getObject())
                    .getComponent(relatedPair.getClassName(),
                            relatedPair.getComponentID());
        }
        return null;
    }

    /**
     * Returns every registered class followed by one extra last element, the live zTableMap
     * itself; Controller.handles recognises that map by its CPair keys and saveDataObject skips
     * it.
     */
    public Object[] getVolumetricObjects() {
        Iterator it = this.volumetricClassMap.keySet().iterator();
        ArrayList list = new ArrayList(10);
        while (it.hasNext()) {
            Object obj = it.next();
            list.add(this.volumetricClassMap.get(obj));
        }
        // The array is one longer than the list; toArray fills the front and the final slot
        // receives the link map, so with 2 classes the result has length 3 and r[2] is the map.
        Object[] r = new Object[list.size() + 1];
        list.toArray(r);
        r[list.size()] = this.zTableMap;
        return r;
    }

    /**
     * Order follows HashMap iteration, so callers must not rely on the order of the classes.
     */
    public CVolumetricClass[] getVolumetricClasses() {
        Iterator it = this.volumetricClassMap.keySet().iterator();
        ArrayList list = new ArrayList(10);
        while (it.hasNext()) {
            Object obj = it.next();
            list.add(this.volumetricClassMap.get(obj));
        }
        CVolumetricClass[] r = new CVolumetricClass[list.size()];
        list.toArray(r);
        return r;
    }

    public CVolumetricClass getVolumetricClass(String className) {
        return this.volumetricClassMap.get(className);
    }

    /**
     * Builds a complex volume from a base z, a height and n relative x/y points, saves it through
     * the volume manager, and records the link.
     */
    public CVolume linkVolume(float z, float height, int n, Float[] relx,
            Float[] rely, String volumeClass, String fromClass, String fromID)
            throws CObjectEngineException, CVolumeListManagerException,
            CVolumetricClassManagerException {
        // A container that already has a linked volume is rejected with "Volume already exists",
        // used as both the message and the detail.
        if (getLinkedVolume(fromClass, fromID) != null) {
            CVolumetricClassManagerException ex = new CVolumetricClassManagerException();
            ex.setMessageDetail(CI18n.getString("Volume already exists"));
            ex.setMessage(CI18n.getString("Volume already exists"));

            throw ex;
        }
        // Without a volume manager nothing is saved or linked and null is returned; the duplicate
        // check above has already run by then.
        if (this.volumeManager == null)
            return null;
        // Before saving, the duplicate check goes through getLinkedVolume, which strips any
        // "prefix:" from fromID unless the exact pair is linked. The stored key uses fromID exactly as passed.
        CVolume theVolume = this.volumeManager.saveComplexVolume(z, height, n,
                relx, rely, volumeClass, fromClass, fromID);

        // Only a volume that was actually saved gets a relation row and map entries; a null from
        // the volume manager leaves all state unchanged.
        if (theVolume != null) {
            ((IContainerRelationEngine) this.containerRelationEngine
                    .getObject()).addExternalRelation(fromClass, fromID,
                    "has_Volume", theVolume.getClassId(),
                    theVolume.getComponentId());
            // The link is keyed by the container pair and reversed by the volume's own class and
            // component id as assigned on save.
            CPair cPair = new CPair(fromClass, fromID);
            CPair sPair = new CPair(theVolume.getClassId(),
                    theVolume.getComponentId());

            this.zTableMap.put(cPair, sPair);
            this.inverse_zTableMap.put(sPair, cPair);
        }

        return theVolume;
    }

    /**
     * Same steps as the complex variant, but the volume is built by saveSimpleVolume from a radius
     * and float arrays of relative coordinates.
     */
    public CVolume linkVolume(float radio, float[] relx, float[] rely,
            String volumeClass, String fromClass, String fromID)
            throws CObjectEngineException, CVolumeListManagerException,
            CVolumetricClassManagerException {
        if (getLinkedVolume(fromClass, fromID) != null) {
            CVolumetricClassManagerException ex = new CVolumetricClassManagerException();
            ex.setMessageDetail(CI18n.getString("Volume already exists"));
            ex.setMessage(CI18n.getString("Volume already exists"));

            throw ex;
        }
        if (this.volumeManager == null)
            return null;
        CVolume theVolume = this.volumeManager.saveSimpleVolume(radio, relx,
                rely, volumeClass, fromClass, fromID);

        if (theVolume != null) {
            ((IContainerRelationEngine) this.containerRelationEngine
                    .getObject()).addExternalRelation(fromClass, fromID,
                    "has_Volume", theVolume.getClassId(),
                    theVolume.getComponentId());
            CPair cPair = new CPair(fromClass, fromID);
            CPair sPair = new CPair(theVolume.getClassId(),
                    theVolume.getComponentId());
            // Both maps are updated together so that getLinkedVolume and getLinkedInstance agree
            // for the new link.
            this.zTableMap.put(cPair, sPair);
            this.inverse_zTableMap.put(sPair, cPair);
        }

        return theVolume;
    }

    /**
     * Saves an already-built volume and links it; unlike the other two overloads there is no
     * duplicate check, and put replaces any earlier mapping for the same container pair.
     */
    public CVolume linkVolume(CVolume volume, String volumeClass,
            String fromClass, String fromID)
            throws CObjectEngineException, CVolumeListManagerException {
        if (this.volumeManager == null)
            return null;
        // The save happens before the null check below, so the volume manager receives the volume
        // argument as given.
        this.volumeManager.saveVolume(volume, volumeClass, fromClass, fromID);

        if (volume != null) {
            ((IContainerRelationEngine) this.containerRelationEngine
                    .getObject()).addExternalRelation(fromClass, fromID,
                    "has_Volume", volume.getClassId(), volume.getComponentId());
            CPair cPair = new CPair(fromClass, fromID);
            CPair sPair = new CPair(volume.getClassId(), volume.getComponentId());
            this.zTableMap.put(cPair, sPair);
            this.inverse_zTableMap.put(sPair, cPair);
        }

        return volume;
    }

    /**
     * The given pair is matched against the volume side of the links (the zTableMap values); the
     * linked container pair comes back from inverse_zTableMap, and the relation is removed with
     * that pair first and the given pair second.
     */
    public void unlinkVolume(String fromClass, String fromID) {
        CPair cPair = new CPair(fromClass, fromID);

        Iterator it = this.zTableMap.values().iterator();
        CPair instance = null;
        while (it.hasNext()) {
            CPair currentPair = (CPair) it.next();
            if (currentPair.equals(cPair)) {
                instance = this.inverse_zTableMap.remove(currentPair);
                this.zTableMap.remove(instance);
                break;
            }
        }
        if (instance != null)
            ((IContainerRelationEngine) this.containerRelationEngine
                    .getObject()).removeExternalRelation(
                    instance.getClassName(), instance.getComponentID(),
                    "has_Volume", fromClass, fromID);
    }

    /**
     * Links many containers of one class in a batch: containers that are already linked keep their
     * volume, and only the rest are saved; the result lists the new volumes first and then the
     * existing ones, so it does not follow the input order.
     */
    public CVolume[] linkVolumes(ArrayList<String> fromComponentIDs,
            ArrayList<ArrayList<float[]>> pointsList, String volumeClass,
            String fromClass) throws CObjectEngineException,
            CVolumeListManagerException {
        // An empty id list returns null rather than an empty array.
        if (fromComponentIDs.size() == 0)
            return null;
        if (this.volumeManager == null)
            return null;
        // remainingPoints and remainingComponents grow in step, so index i in both refers to the
        // same container.
        ArrayList remainingPoints = new ArrayList();

        ArrayList remainingComponents = new ArrayList();
        ArrayList linkedVolumes = new ArrayList();
        // pointsList is indexed in parallel with fromComponentIDs, so it needs at least as many
        // entries as there are ids.
        for (int i = 0; i < fromComponentIDs.size(); i++) {
            String fromID = fromComponentIDs.get(i);
            CVolume theLinkedVolume = getLinkedVolume(fromClass, fromID);
            if (theLinkedVolume != null)
                linkedVolumes.add(theLinkedVolume);
            else {
                remainingComponents.add(fromID);

                remainingPoints.add(pointsList.get(i));
            }
        }

        // The volume manager is called even when every container is already linked, in which case
        // both remaining lists are empty.
        CVolume[] newVolumes = this.volumeManager.saveVolumes(remainingPoints,
                volumeClass, fromClass, remainingComponents);
        // A null from the volume manager is treated as no new volumes, which skips all linking
        // below.
        if (newVolumes == null) {
            newVolumes = new CVolume[0];
        }
        if (newVolumes.length > 0) {
            // components[i] is paired with newVolumes[i], so saveVolumes must return volumes in
            // the order of remainingComponents and at least as many as there are components.
            String[] components = new String[remainingComponents.size()];
            remainingComponents.toArray(components);

            String[] components2 = new String[newVolumes.length];
            for (int i = 0; i < newVolumes.length; i++) {
                components2[i] = newVolumes[i].getComponentId();
            }
            // All relation rows are written in one call using newVolumes[0]'s class, so every new
            // volume in the batch is expected to share that class.
            if (newVolumes != null) {
                ((IContainerRelationEngine) this.containerRelationEngine
                        .getObject()).addExternalRelations(fromClass,
                        components, "has_Volume", newVolumes[0].getClassId(),
                        components2);
            }

            for (int i = 0; i < components.length; i++) {
                CPair fromPair = new CPair(fromClass, components[i]);
                CPair toPair = new CPair(newVolumes[i].getClassId(),
                        newVolumes[i].getComponentId());
                this.zTableMap.put(fromPair, toPair);
                this.inverse_zTableMap.put(toPair, fromPair);
            }
        }

        // Example: with ids [a, b, c] where b is already linked, a and c are saved, and the result
        // is [vol(a), vol(c), vol(b)].
        int k = 0;
        CVolume[] onFields = new CVolume[newVolumes.length + linkedVolumes.size()];

        for (CVolume cVolume1 : newVolumes) {
            onFields[k] = cVolume1;
            k++;
        }
        for (Object volume : linkedVolumes) {
            onFields[k] = ((CVolume) volume);
            k++;
        }
        return onFields;
    }

    /**
     * Removes the link for this volume from both maps, removes its has_Volume relation, and
     * deletes the volume through the volume manager when one is present; a null volume is ignored.
     */
    public void unlinkVolume(CVolume volume) throws CObjectEngineException,
            CVolumeListManagerException {
        if (volume == null) {
            return;
        }
        CPair cPair = new CPair(volume.getClassId(), volume.getComponentId());

        CPair iPair = null;
        // Finds the volume's pair among the link values, because the forward map is keyed by
        // container.
        for (CPair nPair : this.zTableMap.values()) {
            if (!nPair.equals(cPair))
                continue;
            // The entry is removed while iterating over the values, which is why the loop breaks
            // straight away without calling next again; the reverse map supplies the container
            // pair needed to remove the forward entry.
            iPair = this.inverse_zTableMap.remove(nPair);
            this.zTableMap.remove(iPair);
            break;
        }

        // A volume with no recorded link skips the relation removal but is still deleted below.
        if (iPair != null) {
            ((IContainerRelationEngine) this.containerRelationEngine
                    .getObject()).removeExternalRelation(iPair.getClassName(),
                    iPair.getComponentID(), "has_Volume", volume.getClassId(),
                    volume.getComponentId());
        }

        if (this.volumeManager != null)
            this.volumeManager.deleteVolume(volume);
    }

    /**
     * Returns the key values of every instance in the class's default class view, minus the
     * components that already have a "has_Volume" relation row for this class. If the class is
     * unknown, the result is an empty set.
     */
    public HashSet<String> availableInstances(CVolumetricClass vClass)
            throws Exception {
        HashSet set = new HashSet();
        CClass cls = ((IClassManager) this.classManager.getObject())
                .getClass(vClass.getName());
        if (cls != null) {
            CClassView defCV = ((IClassDefaultsManager) this.classDefaultsManager
                    .getObject()).getDefaultClassView(cls);
            // The key field's column name is used to read each row of the default view, and every
            // key value goes into the set.
            String id = defCV.getKeyField().getName();
            IView view = defCV.getView();
            CSQLSelect select = new CSQLSelect(view.getSQLView());
            IResultSet rs = ((IDBEngine) this.dbEngine.getObject())
                    .executeQuery(select);
            while (rs.next()) {
                String s = rs.getString(id);
                set.add(s);
            }

            // With no instances the relation query is skipped.
            if (set.size() == 0) {
                return set;
            }
            // Selects the component column of the has_Volume rows owned by this class; each such
            // component is removed from the set.
            CSQLSelect relSelect = new CSQLSelect();
            CSQLTableName tableName = new CSQLTableName("project_relations",
                    false);
            CSQLTable table = ((IViewComposer) this.viewComposer.getObject())
                    .handleTable("project_relations", tableName);
            relSelect.addFrom(table);

            CSQLFieldExpression EXP1 = new CSQLFieldExpression(
                    table.getSQLField("component"));

            relSelect.addSelectExpresssion(EXP1);

            CSQLVarcharValue vValue = new CSQLVarcharValue(CSQLType
                    .createVarChar(150));
            vValue.setVarcharValue("has_Volume");

            CSQLCompareConstraint leftCons = new CSQLCompareConstraint(
                    new CSQLFieldExpression(table.getSQLField("class")),
                    CSQLComparisonOperator.EQUALS,
                    new CSQLConstantExpression(new CSQLVarcharValue(CSQLType
                            .createVarChar(300), vClass.getName())));

            CSQLCompareConstraint rightCons = new CSQLCompareConstraint(
                    new CSQLFieldExpression(table.getSQLField("relationname")),
                    CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(
                            vValue));

            relSelect.setWhere(new CSQLAndConstraint(leftCons, rightCons));

            // The column is located by its label through getFieldIndex, because the result set is
            // read by index here.
            rs = ((IDBEngine) this.dbEngine.getObject()).executeQuery(relSelect);

            while (rs.next()) {
                set.remove(rs.getString(getFieldIndex(rs.getMetaData(),
                        "component")));
            }
        }
        return set;
    }

    /**
     * Batch form of unlinkVolume(CVolume): it clears each volume's link from both maps, removes
     * all relation rows in one call, and then deletes the volumes.
     */
    public void unlinkVolumes(CVolume[] volumes)
            throws CObjectEngineException, CVolumeListManagerException {
        if ((volumes == null) || (volumes.length == 0)) {
            return;
        }
        // fromClass ends up as the container class of the last volume that has a link, and
        // volumes[0]'s class is used for every row, so one batch is expected to share a single
        // container class and a single volume class.
        String fromClass = null;
        String[] fromComponent = new String[volumes.length];
        String[] toComponent = new String[volumes.length];
        int i = 0;
        // A volume with no link leaves null at its index in fromComponent, while toComponent
        // always receives its id, so the two arrays stay index-aligned.
        for (CVolume volume : volumes) {
            CPair cPair = new CPair(volume.getClassId(), volume.getComponentId());
            toComponent[i] = volume.getComponentId();

            for (CPair nPair : this.zTableMap.values()) {
                if (!nPair.equals(cPair))
                    continue;
                // Breaking right after the removals ends the loop before the values iterator can
                // advance over the changed map.
                CPair iPair = this.inverse_zTableMap.remove(nPair);
                fromClass = iPair.getClassName();
                fromComponent[i] = iPair.getComponentID();
                this.zTableMap.remove(iPair);
                break;
            }

            i++;
        }

        ((IContainerRelationEngine) this.containerRelationEngine.getObject())
                .removeExternalRelations(fromClass, fromComponent,
                        "has_Volume", volumes[0].getClassId(), toComponent);

        // Volumes are deleted even when none of them had a link.
        if (this.volumeManager != null)
            this.volumeManager.deleteVolumes(volumes);
    }

    /**
     * Builds a new data object from the class's current name and type rather than returning the
     * one stored in volumetricClassDataMap.
     */
    public CVolumetricClassData toData(CVolumetricClass vc) {
        return new CVolumetricClassData(vc.getName(), vc.getType());
    }

    /**
     * The controller registers itself in its constructor, so the instance is not kept here;
     * without a central manager in the context it is registered nowhere.
     */
    private void addController() {
        new Controller();
    }

    /**
     * Registers each data entry whose name the class manager knows; entries with a null name or an
     * unknown class are skipped without error.
     */
    public void load(CVolumetricClassData[] data) throws Exception {
        Exception ex = null;
        for (int i = 0; i < data.length; i++) {
            try {
                CVolumetricClassData vData = data[i];
                String name = vData.getName();
                if (name != null) {
                    CClass cls = ((IClassManager) this.classManager.getObject())
                            .getClass(name);
                    if (cls != null) {
                        CVolumetricClassIMP vClass = new CVolumetricClassIMP(
                                name, null);
                        vClass.setVolumetricClassData(vData);
                        this.volumetricClassMap.put(name, vClass);
                        // The data map is keyed by the name the class manager reports, while the
                        // class map uses the name from the data.
                        this.volumetricClassDataMap.put(cls.getName(), vData);
                    }
                }
            } catch (Exception e) {
                // The first failure is wrapped and thrown at once, so entries after it are not
                // loaded while entries loaded before it stay registered.
                ex = e;
            }
            if (ex == null) {
                continue;
            }
            CVolumetricClassManagerException ce = new CVolumetricClassManagerException();
            ce.setMessage(CI18n
                    .getString("Some or All Volumetric Classes were not propertly loaded"));
            ce.setPreviousException(ex);
            throw ce;
        }
    }

    /**
     * Returns the 1-based index of the first column whose label equals fieldName, ignoring case,
     * or 0 when there is none; i is incremented before use, so for columns (class, component)
     * "component" gives 2.
     */
    private int getFieldIndex(IResultSetMetaData rsmd, String fieldName)
            throws Exception {
        for (int i = 0; i < rsmd.getColumnCount();) {
            i++;
            if (rsmd.getColumnLabel(i).equalsIgnoreCase(fieldName))
                return i;
        }
        return 0;
    }

    public void addVolumetricClassManagerListener(
            IVolumetricClassManagerListener listener) {
        this.listeners.add(listener);
    }

    public void removeVolumetricClassManagerListener(
            IVolumetricClassManagerListener listener) {
        this.listeners.remove(listener);
    }

    private void fireEvent(int action, CVolumetricClass vClass) {
        fireEvent(action, vClass, false);
    }

    /**
     * The listener count is read once before the loop, so a listener added during dispatch is not
     * called in this round.
     */
    private void fireEvent(int action, CVolumetricClass vClass, boolean reset) {
        CVolumetricClassManagerEvent avce = new CVolumetricClassManagerEvent(
                action, vClass);
        avce.setReset(reset);
        int fl = this.listeners.size();
        for (int j = 0; j < fl; j++)
            ((IVolumetricClassManagerListener) this.listeners.get(j))
                    .volumetricClassChanged(avce);
    }

    /**
     * Removes the class from both maps only, without firing an event or calling the DAO.
     */
    public void delete(CVolumetricClassData data) {
        this.volumetricClassMap.remove(data.getName());
        this.volumetricClassDataMap.remove(data.getName());
    }

    /**
     * Clears the classes and both link maps; listeners remain registered.
     */
    public void reset() throws Exception {
        this.volumetricClassMap.clear();
        this.volumetricClassDataMap.clear();
        this.zTableMap.clear();
        this.inverse_zTableMap.clear();
    }

    public CVolumetricClassData getVolumetricClassData(String name) {
        return this.volumetricClassDataMap.get(name);
    }

    /**
     * Fills both link maps from a query whose result has class, component, relatedclass and
     * relatedcomponent columns, with the columns found by label; a later row with the same
     * container pair replaces the earlier mapping.
     */
    public void loadRelations(CSQLSelect select) throws Exception {
        IResultSet rs = ((IDBEngine) this.dbEngine.getObject())
                .executeQuery(select);
        int fromClassIdx = getFieldIndex(rs.getMetaData(), "class");
        int fromComponentIDIDx = getFieldIndex(rs.getMetaData(), "component");
        int toClassIdx = getFieldIndex(rs.getMetaData(), "relatedclass");
        int toComponentIDIdx = getFieldIndex(rs.getMetaData(),
                "relatedcomponent");
        while (rs.next()) {
            String fromClass = rs.getString(fromClassIdx);
            String fromComponentID = rs.getString(fromComponentIDIDx);
            String toClass = rs.getString(toClassIdx);
            String toComponentID = rs.getString(toComponentIDIdx);
            CPair pair1 = new CPair(fromClass, fromComponentID);
            CPair pair2 = new CPair(toClass, toComponentID);
            this.zTableMap.put(pair1, pair2);
            this.inverse_zTableMap.put(pair2, pair1);
        }
    }

    /**
     * Lets the data-objects central manager save registered volumetric classes and pass over the
     * link table.
     */
    class Controller implements IDataObjectController {
        private IContextObject dataObjectsCentralManager;

        /**
         * Registers only when DATA_OBJECTS_CENTRAL_MANAGER is present in the context.
         */
        Controller() {
            this.dataObjectsCentralManager = CVolumetricClassManager.this
                    .getContextObject("DATA_OBJECTS_CENTRAL_MANAGER");
            if (this.dataObjectsCentralManager != null)
                ((IDataObjectsCentralManager) this.dataObjectsCentralManager
                        .getObject()).addDataObjectController(this);
        }

        /**
         * Accepts instances of the inner class implementation, or a HashMap whose first entry has
         * a CPair key, which is the link table appended by getVolumetricObjects; an empty map is
         * rejected because it has no first entry.
         */
        public boolean handles(Object type) {
            if (!(type instanceof CVolumetricClassManager.CVolumetricClassIMP)) {
                if (type instanceof HashMap) {
                    HashMap map = (HashMap) type;
                    if ((map.entrySet().iterator().hasNext())
                            && (((Map.Entry) map.entrySet().iterator().next())
                                    .getKey() instanceof CPair))
                        return true;
                }
                return false;
            }

            return true;
        }

        /**
         * A link table is accepted but not saved, and null is returned for it; a class is saved
         * through addVolumetricClass, which also returns null when the name is already registered.
         */
        public Object saveDataObject(Object dataObject)
                throws CDataObjectException {
            try {
                if (dataObject instanceof HashMap)
                    return null;
                CVolumetricClass col = (CVolumetricClass) dataObject;

                return CVolumetricClassManager.this.addVolumetricClass(col
                        .getName());
            } catch (Exception e) {
                CDataObjectException ex = new CDataObjectException();
                ex.setMessage(e.getMessage());
                ex.setPreviousException(e);
                throw ex;
            }
        }

        private <V, K> Map<V, K> invert(Map<K, V> map) {
            Map<V, K> inv = new HashMap<V, K>();

            for (Map.Entry<K, V> entry : map.entrySet())
                inv.put(entry.getValue(), entry.getKey());

            return inv;
        }

        /**
         * The result is index-aligned with the input, with null wherever the link map or an
         * already registered class was passed in.
         */
        public Object[] saveDataObjects(Object[] dataObjects)
                throws CDataObjectException {
            Object[] r = new Object[dataObjects.length];
            for (int i = 0; i < dataObjects.length; i++)
                r[i] = saveDataObject(dataObjects[i]);
            return r;
        }

        public boolean isDataObjectDefined(Object dataObject)
                throws CDataObjectException {

            if (dataObject == null)
                return true;

            if (dataObject instanceof CVolumetricClassData) {
                CVolumetricClassData vData = (CVolumetricClassData) dataObject;
                String name = vData.getName();
                return CVolumetricClassManager.this.volumetricClassDataMap
                        .get(name) == null;
            }if (!(dataObject instanceof HashMap)) {
                CVolumetricClass col = (CVolumetricClass) dataObject;
                String name = col.getName();
                return CVolumetricClassManager.this.volumetricClassMap
                        .get(name) != null;
            }

            return dataObject == null;
        }

        public Object[] getDependencies(Object dataObject)
                throws CDataObjectException {
            return null;
        }
    }

    /**
     * Concrete class held in volumetricClassMap; it keeps its own name and type and the backing
     * data object.
     */
    class CVolumetricClassIMP extends CVolumetricClass {
        private CVolumetricClassData vclassData;
        protected String name;
        protected String type;

        public CVolumetricClassIMP(String name, String Type) {
            this.name = name;
            this.type = Type;
        }

        public String getName() {
            return this.name;
        }

        public String getType() {
            return this.type;
        }

        /**
         * Copies the name and type from the data, so the data becomes the source of both after
         * this call.
         */
        public void setVolumetricClassData(CVolumetricClassData data) {
            this.vclassData = data;
            setName(data.getName());
            setType(data.getType());
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public CVolumetricClassData getVolumetricClassData() {
            return this.vclassData;
        }

        /**
         * Reads the name from the backing data, so it needs setVolumetricClassData to have been
         * called first.
         */
        public String toString() {
            return this.vclassData.getName();
        }
    }
}

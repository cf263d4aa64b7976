/*
 * Keeps a case-insensitive registry of named SQL views and ties it to the catalog lifecycle. Views
 * are loaded from an XML module binder when the catalog is read, saved on catalog write, and
 * dropped when it is freed. When the directsave attribute is set, each create and remove goes to
 * the binder at once and timeline deletion is handled instead. init must run before start: init
 * looks up every collaborator, and start uses them to hook the catalog, register a data-object
 * controller and register the bindable module. Each view is a CView that either wraps composed SQL
 * or reads from a backing table built by the view composer, and adds, removals and static copies
 * are reported to listeners.
 */
package selveria.c3d.core.dataview.manager;

import selveria.c3d.core.database.viewcomposer.CSQLViewIMP;
import selveria.c3d.core.dataview.base.CViewData;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.manager.ISecurityManager;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.paramcomposer.IParamComposer;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.dataview.CDataViewManagerEvent;
import com.selveria.c3d.core.dataview.CDataViewManagerException;
import com.selveria.c3d.core.dataview.IDataViewManager;
import com.selveria.c3d.core.dataview.IDataViewManagerListener;
import com.selveria.c3d.core.dataview.IUseMaterializedViewManager;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

public class CDataViewManager extends CAppObject implements
        IDataViewManager {

    /**
     * Fixed to "dataview" by the constructor; used both as the bindable module's table key and as
     * the catalog key whose SQL table deleteTimelineObjects queries.
     */
    private String tableKey;
    /**
     * Read once in init from the "directsave" attribute and stays false when that attribute is
     * absent. When true, creates and removes write to the binder at once, catalog write skips
     * saveData, and catalog delete purges a timeline. It also changes how inner views name and
     * drop their backing tables.
     */
    private boolean isDirectSave;

    /**
     * Builds the bindable module here, not in init, because start registers it with both the
     * binder and the export manager and readData and saveData pass it to every binder call.
     */
    public CDataViewManager() {
        this.tableKey = "dataview";
        Class classType = CViewData.class;
        IXMLObjectMapper mapper = new Mapper();
        bindableObject = new BindableObject(classType, tableKey, "dataviews",mapper);
    }
    private ICatalog catalog;
    private ISQLComposer sqlComposer;
    private IDBEngine dbEngine;
    private IScenarioManager scenarioManager;
    private ISecurityManager securityManager;
    private IXMLModuleBinder xmlModuleBinder;
    private IExportableBindableObjectsManager exportableBindableObjectsManager;
    private IViewComposer viewComposer;
    private IParamComposer paramComposer;
    private IUseMaterializedViewManager useMaterializedViewManager;
    /**
     * The case-insensitive order makes "Sales" and "SALES" the same key, so findView, the
     * duplicate checks in createDataView and removeView all ignore case.
     */
    private TreeMap<String, IView> dataViews = new TreeMap<String,IView>(
            String.CASE_INSENSITIVE_ORDER);
    /**
     * Views created since the last catalog write that have not been copied into a static table
     * yet; copyViewToNewTable removes each one once its copy succeeds, and reset empties the list.
     */
    private ArrayList<IView> newViews = new ArrayList<IView>();
    private BindableObject bindableObject;

    /**
     * Every collaborator except the security manager is required. getObjectNoError lets the
     * security manager be absent, in which case applySecurity does nothing.
     */
    public void init() throws Exception {
        super.init();
        xmlModuleBinder = getObject(IXMLModuleBinder.class);
        catalog = getObject(ICatalog.class);
        viewComposer = getObject(IViewComposer.class);
        sqlComposer = getObject(ISQLComposer.class);
        paramComposer = getObject(IParamComposer.class);
        dbEngine = getObject(IDBEngine.class);
        exportableBindableObjectsManager = getObject(IExportableBindableObjectsManager.class);
        scenarioManager = getObject(IScenarioManager.class);
        useMaterializedViewManager = getObject(IUseMaterializedViewManager.class);
        //Get optional security manager
        securityManager =  getObjectNoError(ISecurityManager.class);
        // With no reader object, isDirectSave keeps its default of false. Only the exact text
        // "true", in any case, turns it on.
        CReaderObject ro = getCurrentReaderObject();
        if(ro != null) {
            String isDirectSaveStr = ro.getAttribute("directsave");
            this.isDirectSave = (isDirectSaveStr != null) && (isDirectSaveStr.equalsIgnoreCase("true"));
        }
    }

    public void start() throws Exception {
        super.start();
        // Catalog callbacks run in this order: read loads views, postRead filters them by
        // security, write saves them unless in direct mode, free drops them, and delete purges one
        // timeline only in direct mode. The empty hooks are required by the interface.
        catalog.addCatalogHandler(new ICatalogHandler() {

            public void preRead() throws Exception {
            }

            public void read() throws Exception {
                readData();
            }

            public void postRead() throws Exception {
                applySecurity();
            }

            public void preWrite() throws Exception {
            }

            public void write() throws Exception {
                if(!isDirectSave) {
                    saveData();
                }
            }

            public void postWrite() throws Exception {
            }

            public void preFree() throws Exception {
            }

            public void free() throws Exception {
                reset();
            }

            public void postFree() throws Exception {
            }

            public void delete(String timelineKey) throws Exception {
                if(isDirectSave) {
                    deleteTimelineObjects(timelineKey);
                }
            }
        }, 45);
        // The controller registers itself with the central data-objects manager, when there is
        // one, as a side effect of being constructed.
        addController();
        xmlModuleBinder.register(bindableObject);
        exportableBindableObjectsManager.registerBindableObject(bindableObject);
    }

    /**
     * Turns each binder module into a delayed, static CView, registers it under its name and fires
     * DATA_VIEW_ADDED. A load failure on the whole binder is wrapped as "Error Loading Views".
     * Because the error check sits inside the loop, the first module that fails stops the loop,
     * and later modules are not loaded.
     */
    private void readData() throws CDataViewManagerException {
        Object[] modules = null;
        try {
            modules = xmlModuleBinder.load(bindableObject);
        } catch (Exception ex) {
            CDataViewManagerException daexc = new CDataViewManagerException();
            daexc.setMessage(CI18n.getString("Error Loading Views"));
            daexc.setPreviousException(ex);
            throw daexc;
        }
        Exception caughtExcpetion = null;
        for (int i = 0; modules != null && i < modules.length; i++) {
            try {
                String key = ((CViewData) modules[i]).getName();
                if(!(modules[i] instanceof CViewData)) {
                    continue;
                }
                CViewData cData = (CViewData) modules[i];
                // Delayed and static-loaded: no SQL view or table is built now. The first
                // getSQLView call runs loadView(true,false) with the stored strings.
                CView cView = new CView(true,true);
                cView.setName(cData.getName());
                cView.setOriginalSQLSelectString(cData.getOriginalSQLSelectString());
                cView.setSQLSelectString(cData.getSQLSelectString());
                // The inner flag is restored only in direct mode; otherwise every loaded view
                // starts as non-inner and reads through its saved select.
                if(isDirectSave) {
                    cView.isInner =  cData.getInner();
                }
                // Re-composes the original select, which the setter above already made static, so
                // it is kept as plain SQL text.
                cView.preLoadView();
                dataViews.put(key, cView);
                fireEvent(CDataViewManagerEvent.DATA_VIEW_ADDED,cView);
            }
            catch (Exception ex) {
                caughtExcpetion = ex;
            }
            if (caughtExcpetion != null) {
                CDataViewManagerException daexc = new CDataViewManagerException();
                daexc.setMessage(CI18n.getString("Some or All Views were not properly loaded"));
                daexc.setPreviousException(caughtExcpetion);
                throw daexc;
            }
        }
    }

    /**
     * Removes every registered view whose name matches an object the security manager lists under
     * "VIEWS", firing DATA_VIEW_REMOVED for each. Entries that are not registered are skipped.
     * Each object must be an IView or the cast fails.
     */
    private void applySecurity() {
        if(securityManager == null) {
            return;
        }
        Object[] objects = securityManager.getDependentObjects("VIEWS");
        if(objects != null && objects.length >0) {
            int len = objects.length;
            for(int i=0; i<len; i++) {
                IView iv = (IView) objects[i];
                if(dataViews.get(iv.getName()) != null) {
                    dataViews.remove(iv.getName());
                    fireEvent(CDataViewManagerEvent.DATA_VIEW_REMOVED,iv);
                }
            }
        }


    }

    /**
     * Before a view is written to the binder, copyViewToNewTable moves any view created this
     * session into a static table. When one view fails, the error is remembered and the loop goes
     * on. The views that succeeded are still saved, and then only the last error is thrown.
     * Example: with three views where the second fails, the first and third are saved and the
     * second's error is reported.
     */
    private void saveData() throws CDataViewManagerException {
        IView[] views = getDataViews();
        int len = views.length;
        if (views == null || len == 0) {
            return;
        }
        ArrayList<CViewData> arr = new ArrayList<CViewData>(len);
        Exception caughtExcpetion = null;
        for (int i = 0; i < len; i++) {
            try {
                copyViewToNewTable((CView) views[i]);
                CViewData mData = new CViewData();
                mData.setName(views[i].getName());
                mData.setSQLSelectString(((CView)views[i]).getSQLSelectString());
                mData.setOriginalSQLSelectString(((CView)views[i]).getOriginalSQLSelectString());
                arr.add(mData);
            } catch (Exception ex) {
                caughtExcpetion = ex;
            }
        }
        CViewData[] mData = new CViewData[arr.size()];
        arr.toArray(mData);
        if (mData.length > 0) {
            try {
                xmlModuleBinder.save(bindableObject,(Object[]) mData);
            } catch (Exception ex) {
                CDataViewManagerException daexc = new CDataViewManagerException();
                daexc.setMessage(CI18n.getString("Error Saving Views"));
                daexc.setPreviousException(ex);
                throw daexc;
            }
        }
        if (caughtExcpetion != null) {
            CDataViewManagerException daexc = new CDataViewManagerException();
            daexc.setMessage(CI18n.getString("Some or All Views were not saved correctly"));
            daexc.setPreviousException(caughtExcpetion);
            throw daexc;
        }
    }

    /**
     * Drops every view's backing table, keeping data in direct mode. A failure does not stop the
     * loop. Both lists are cleared even after a failure, and only then is the exception thrown, so
     * the registry is always empty afterwards.
     */
    private void reset() throws Exception {
        IView[] view = getDataViews();
        int len = view.length;
        boolean err = false;
        for (int i = 0; i < len; i++) {
            try {
                CView cView = (CView) view[i];
                cView.drop(true);
                fireEvent(CDataViewManagerEvent.DATA_VIEW_REMOVED,view[i]);
            } catch (Exception ex) {
                err=true;
            }

        }
        dataViews.clear();
        newViews.clear();
        if(err) {
            CDataViewManagerException ex = new CDataViewManagerException();
            ex.setMessage("Some or all views were not properly dropped");
            throw ex;
        }

    }

    /**
     * Selects the distinct id values of the rows whose timeline_id equals the key. Each id is
     * taken as a view name and unregistered with a DATA_VIEW_REMOVED event, and then those rows
     * are deleted. Nothing happens when the catalog has no table for the key or the engine reports
     * no such table. Any failure is wrapped as "Error Deleting Data Views".
     */
    private void deleteTimelineObjects(String timelineKey) throws Exception {
        try {
            CSQLTableName sqltn = catalog.getSQLTableName(tableKey);
            if (sqltn == null) {
                return;
            }
            String[] tables = dbEngine.getTableNames(sqltn.getTableName(),3);
            if (tables == null || tables.length == 0) {
                return;
            }

            CSQLFieldExpression exp = new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
            CSQLFieldExpression exp2 = new CSQLFieldExpression(new CSQLFieldString("id"));
            CSQLTableSourceString tableSource = new CSQLTableSourceString(sqltn);
            CSQLSelect sqlSelect = new CSQLSelect();
            sqlSelect.setDistinct(true);
            sqlSelect.addSelectExpresssion(exp2);
            sqlSelect.addFrom(tableSource);
            CSQLConstantValue val = new CSQLVarcharValue(CSQLType.createVarChar(150));
            val.setValue(timelineKey);
            CSQLConstantExpression exp3 = new CSQLConstantExpression(val);
            CSQLCompareConstraint constraint = new CSQLCompareConstraint(exp, CSQLComparisonOperator.EQUALS, exp3);
            sqlSelect.setWhere(constraint);
            IResultSet rst = dbEngine.executeQuery(sqlSelect);
            // The result set is closed in finally so an event listener that throws does not leave
            // it open.
            try {
                while(rst.next()) {
                    String name = rst.getString(1);
                    IView view = dataViews.get(name);
                    dataViews.remove(name);
                    fireEvent(CDataViewManagerEvent.DATA_VIEW_REMOVED,view);
                }
            } finally {
                rst.close();
            }
            // Reuses the same table source and constraint as the query, so the deleted rows are
            // exactly the ones whose views were just unregistered.
            CSQLDelete sdel = new CSQLDelete(tableSource);
            sdel.setWhereClause(constraint);
            dbEngine.executeUpdate(sdel);
        } catch (Exception ex) {
            CDataViewManagerException daexc = new CDataViewManagerException();
            daexc.setMessage(CI18n.getString("Error Deleting Data Views"));
            daexc.setPreviousException(ex);
            throw daexc;
        }
    }

    /**
     * Lets the central data-objects manager save and compare CView objects. handles() limits it to
     * this manager's own view class.
     */
    class Controller implements IDataObjectController {

        private  IDataObjectsCentralManager dataObjectsCentralManager;

        Controller() {
            dataObjectsCentralManager = getObjectNoError(IDataObjectsCentralManager.class);
            if(dataObjectsCentralManager != null) {
                dataObjectsCentralManager.addDataObjectController(this);
            }
        }

        public boolean handles(Object o) {
            return (o instanceof CView);
        }

        /**
         * Recreates a view in this manager from another CView. An inner view is rebuilt, delayed,
         * from its static select and original strings. Any other view is rebuilt from the select
         * its SQL view composes, and null is returned when that view cannot be built.
         * createDataView also returns null when the name is already taken. The materialized-view
         * manager, when present, is notified first.
         */
        public Object saveDataObject(Object o) throws CDataObjectException {
            try {
                CView v = (CView) o;
                if(useMaterializedViewManager != null) {
                    useMaterializedViewManager.useView(v);
                }
                if(v.isInner()) {
                    CSQLSelectStatic sq = new CSQLSelectStatic(v.getSQLSelectString());
                    CSQLSelectStatic osq = new CSQLSelectStatic(v.getOriginalSQLSelectString());
                    CView rr = (CView) createDataView(v.getName(),sq,osq,true,true);
                    return rr;
                }
                else {
                    if(v.getSQLView() == null) {
                        return null;
                    }
                    CSQLSelect select = v.getSQLView().composeSQLSelect();
                    CView rr = (CView) createDataView(v.getName(),select,false,true);
                    return rr;
                }
            } catch (Exception ex) {
                CDataObjectException daexc = new CDataObjectException();
                daexc.setMessage(ex.getMessage());
                daexc.setPreviousException(ex);
                throw daexc;
            }
        }

        /**
         * Saves each object with saveDataObject and returns the results in the same order; the
         * first failure stops the loop.
         */
        public Object[] saveDataObjects(Object[] o) throws CDataObjectException {
            Object[] ret = new Object[o.length];
            for(int i=0; i<o.length; i++) {
                ret[i] = saveDataObject(o[i]);
            }
            return ret;
        }

        /**
         * Returns true for null. Returns false when no view has that name or its SQL view cannot
         * be built. Otherwise it compares fields pairwise by position, name and SQL type. Example:
         * fields (id INT, name VARCHAR) against (id INT) differ in count, so the check ends in an
         * exception with the "different fields" message.
         */
        public boolean isDataObjectDefined(Object o) throws CDataObjectException {
            CView v = (CView) o;
            if(v == null) {
                return true;
            }
            IView iv = findView(v.getName());
            if(iv == null) {
                return false;
            }
            IView tview = findView(iv.getName());
            CSQLView vz = tview.getSQLView();
            if(vz == null) {
                return false;
            }
            try {
                CSQLField[] f1 = v.getSQLView().getSQLFields();
                CSQLField[] f2 = vz.getSQLFields();
                // Despite its name, this flag stays true only when the counts and every name and
                // type match, meaning the views are compatible.
                boolean incompatible = true;
                if(f1.length != f2.length) {
                    incompatible = false;
                }
                else {
                    for(int i=0; i<f1.length; i++) {
                        if(!Objects.equals(f1[i].getName(),f2[i].getName())) {
                            incompatible = false;
                            break;
                        }
                        if(!Objects.equals(f1[i].getSQLType() ,f2[i].getSQLType() )) {
                            incompatible = false;
                            break;
                        }
                    }
                }
                if(!incompatible) {
                    CDataObjectException dexc = new CDataObjectException(CDataObjectException.INCOMPATIBLE);
                    dexc.setMessage("Views are incompatible: Different fields");
                    throw dexc;
                }

                return true;
            } catch (Exception ex) {
                CDataObjectException ex2 = new CDataObjectException();
                ex2.setMessage(ex.getMessage());
                ex2.setPreviousException(ex);
                throw ex2;
            }
        }

        /**
         * Reports no dependencies for any view.
         */
        public Object[] getDependencies(Object o) throws CDataObjectException {
            return null;
        }

    }

    private void addController() {
        // The controller registers itself with the central manager
        new Controller();
    }
    /**
     * Listeners in registration order; the same listener may be added more than once and is then
     * called once per entry.
     */
    private Vector listeners = new Vector(10,5);

    /**
     * Calls the listeners one at a time on the caller's thread, in registration order, and they
     * all get the same event object. An exception from a listener stops delivery and reaches the
     * caller.
     */
    private void fireEvent(int type, IView view) {
        CDataViewManagerEvent  event = new CDataViewManagerEvent(type,view);
        int len = listeners.size();
        for(int i=0; i<len; i++) {
            ((IDataViewManagerListener) listeners.elementAt(i)).dataViewChanged(event);
        }
    }

    /**
     * Does nothing for a view not in newViews, so each view is copied at most once. The copy is
     * registered in the catalog as "Static_View_" plus the view name, the view is switched to read
     * from it, and then DATA_VIEW_CHANGED is fired. The entry leaves newViews only after this
     * succeeds, so a failed view is retried on the next save.
     */
    private void copyViewToNewTable(CView view) throws CDataViewManagerException {
        int ix = newViews.indexOf(view);
        if (ix < 0) {
            return;
        }
        try {
            CSQLTableName name = catalog.registerCatalog("Static_View_" + view.getName(), view.getName());
            view.prepareSaveStatic(name);
            fireEvent(CDataViewManagerEvent.DATA_VIEW_CHANGED,view);

            newViews.remove(ix);
        } catch (Exception ex) {
            CDataViewManagerException daexc = new CDataViewManagerException();
            daexc.setMessage(CI18n.getString("Error saving View to new table"));
            daexc.setPreviousException(ex);
            throw daexc;
        }
    }

    /**
     * Builds the persisted form of a view, including its inner flag. Returns null for views not
     * made by this manager or when composing the SQL text fails.
     */
    public CViewData toData(IView view) {
        if(view instanceof CView) {
            try {
                CViewData vdata = new CViewData();
                CView cView = (CView) view;
                vdata.setName(cView.getName());
                vdata.setOriginalSQLSelectString(cView.getOriginalSQLSelectString());
                vdata.setSQLSelectString(cView.getSQLSelectString());
                vdata.setInner(cView.isInner());
                return vdata;
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Delayed variant: the view is not loaded until getSQLView is first called.
     */
    private IView createDataView(String name, CSQLSelect selectStatic, boolean inner, boolean delay) throws CDataViewManagerException {
        return createDataView(name,selectStatic,null, inner, delay);
    }

    /**
     * Returns null without any change when the name is already registered, ignoring case. In
     * direct mode the definition is written to the binder before the view is registered, so a
     * binder failure leaves the registry unchanged.
     */
    private IView createDataView(String name, CSQLSelect selectStatic, CSQLSelect orig, boolean inner, boolean delay) throws CDataViewManagerException {
        IView existingView = findView(name);
        if (existingView != null) {
            return null;
        }
        CView cView;
        try {
            if(orig == null) {
                cView = new CView(name, selectStatic, inner,delay);
            }
            else {
                cView = new CView(name, selectStatic, orig, inner,delay);
            }
            if(isDirectSave) {
                CViewData dData = new CViewData();
                dData.setName(cView.getName());
                dData.setOriginalSQLSelectString(cView.getOriginalSQLSelectString());
                dData.setSQLSelectString(cView.getSQLSelectString());
                dData.setInner(cView.isInner());
                xmlModuleBinder.save(bindableObject,new Object[]{dData});
            }
        } catch (Exception ex) {
            CDataViewManagerException daexc = new CDataViewManagerException();
            daexc.setMessage("Error Creating View");
            daexc.setPreviousException(ex);
            throw daexc;
        }
        dataViews.put(name, cView);
        newViews.add(cView);
        fireEvent(CDataViewManagerEvent.DATA_VIEW_ADDED,cView);
        return cView;
    }

    /**
     * Lookup ignores case; a null name returns null rather than reaching the TreeMap, which would
     * throw.
     */
    public IView findView(String name) {
        if (name == null) {
            return null;
        }
        return dataViews.get(name);
    }

    /**
     * Returns a new array of the views in case-insensitive key order; it is empty, never null,
     * when nothing is registered.
     */
    public IView[] getDataViews() {
        Iterator iter = dataViews.keySet().iterator();
        Vector vect = new Vector(10, 5);
        while (iter.hasNext()) {
            Object obj = iter.next();
            Object field = dataViews.get(obj);
            vect.add(field);
        }
        IView[] fld = new IView[vect.size()];
        vect.copyInto(fld);
        return fld;

    }

    /**
     * Wraps an SQL view as a non-inner CView that is loaded at once but not registered, added to
     * newViews or reported to listeners. A select table source hands over its select directly; any
     * other view composes one.
     */
    public IView wrapSQLView(CSQLView svc) throws Exception {
        if(svc instanceof CSQLSelectTableSource) {
            return new CView(svc.getName(), ((CSQLSelectTableSource) svc).getSQLSelect(), false);
        }
        return new CView(svc.getName(), svc.composeSQLSelect(), false);
    }

    public IView createDataView(String name, CSQLSelect select) throws CDataViewManagerException {
        return createDataView(name, select, false);
    }

    /**
     * Immediate variant: the constructor loads the view at once, so for an inner view the backing
     * table is created before this returns. It returns null when the name already exists, ignoring
     * case.
     */
    private IView createDataView(String name, CSQLSelect selectInner, CSQLSelect orig,boolean inner) throws CDataViewManagerException {
        IView existingView = findView(name);
        if (existingView != null) {
            return null;
        }
        CView cView;
        try {
            if(orig == null) {
                cView = new CView(name, selectInner, inner);
            }
            else {
                cView = new CView(name, selectInner, orig, inner);
            }
            if(isDirectSave) {
                CViewData dData = new CViewData();
                dData.setName(cView.getName());
                dData.setOriginalSQLSelectString(cView.getOriginalSQLSelectString());
                dData.setSQLSelectString(cView.getSQLSelectString());
                dData.setInner(cView.isInner());
                xmlModuleBinder.save(bindableObject,new Object[]{dData});
            }
        } catch (Exception ex) {
            CDataViewManagerException daexc = new CDataViewManagerException();
            daexc.setMessage("Error Creating View");
            daexc.setPreviousException(ex);
            throw daexc;
        }
        dataViews.put(name, cView);
        newViews.add(cView);
        fireEvent(CDataViewManagerEvent.DATA_VIEW_ADDED,cView);
        return cView;
    }

    public IView createDataView(String name, CSQLSelect select, boolean inner) throws CDataViewManagerException {
        return createDataView(name,select,null,inner);
    }

    public IView createDataView(String name, String from, CSQLConstraint cons) throws CDataViewManagerException {
        return createDataView(name, from, false, cons);
    }

    /**
     * Builds a view from the registered view named by from, filtered by cons, through the view
     * composer, whose result must be a CSQLViewIMP. If from names no view, the null lookup fails
     * inside the try and is reported as "Error Creating View". There is no check for an existing
     * name here, so put replaces any view registered under it.
     */
    public IView createDataView(String name, String from, boolean inner, CSQLConstraint cons) throws CDataViewManagerException {
        IView tv = findView(from);
        CSQLViewIMP imp;
        CView cView;
        try {
            imp = (CSQLViewIMP) viewComposer.createView(name, tv.getSQLView(), cons);
            cView = new CView(name, imp, inner);
            if(isDirectSave) {
                CViewData dData = new CViewData();
                dData.setName(cView.getName());
                dData.setOriginalSQLSelectString(cView.getOriginalSQLSelectString());
                dData.setSQLSelectString(imp.getSQLSelectString());
                dData.setInner(cView.isInner());
                xmlModuleBinder.save(bindableObject,new Object[]{dData});
            }
        } catch (Exception ex) {
            CDataViewManagerException daexc = new CDataViewManagerException();
            daexc.setMessage("Error Creating View");
            daexc.setPreviousException(ex);
            throw daexc;
        }
        dataViews.put(name, cView);
        newViews.add(cView);
        fireEvent(CDataViewManagerEvent.DATA_VIEW_ADDED,cView);
        return cView;
    }

    /**
     * Here saveToDisk true makes the view inner, backed by a table, and false turns it back into a
     * plain view. A missing name raises "Data View does not exist". No listener event is fired.
     */
    public void materializeView(String name, boolean saveToDisk) throws CDataViewManagerException {
        CView view = (CView) findView(name);
        if (view == null) {
            CDataViewManagerException daexc = new CDataViewManagerException();
            daexc.setMessage("Data View does not exist");
            throw daexc;
        }
        try {
            view.materialize(saveToDisk);
        } catch (Exception ex) {
            CDataViewManagerException daexc = new CDataViewManagerException();
            daexc.setMessage("Error " + (saveToDisk ? "Materializing" : "DeMaterializing") + " View");
            daexc.setPreviousException(ex);
            throw daexc;
        }
    }

    /**
     * Drops the view's backing table and, in direct mode, removes its definition from the binder.
     * If either step fails, the view stays registered and the exception is wrapped. It returns the
     * removed view, or null when the name is null or not registered.
     */
    public IView removeView(String name) throws CDataViewManagerException {
        if(name == null) {
            return null;

        }
        CView cView = (CView) dataViews.get(name);
        if(cView != null) {
            try {
                cView.drop();
                if(isDirectSave) {
                    CViewData dData = new CViewData();
                    dData.setName(cView.getName());
                    dData.setOriginalSQLSelectString(cView.getOriginalSQLSelectString());
                    dData.setSQLSelectString(cView.getSQLSelectString());
                    xmlModuleBinder.delete(bindableObject,new Object[]{dData});
                }
            } catch (Exception ex) {
                CDataViewManagerException daexc = new CDataViewManagerException();
                daexc.setPreviousException(ex);
                daexc.setMessage("Error Deleting Data View");
                throw daexc;
            }
            dataViews.remove(name);
            fireEvent(CDataViewManagerEvent.DATA_VIEW_REMOVED,cView);
        }
        return cView;
    }

    /**
     * A view that either reads through a composed select (non-inner) or is materialized into a
     * backing table and read through a view over that table (inner). Both selects are kept as
     * static SQL text after loading.
     */
    private class CView implements IView {

        /**
         * When true, the constructors skip loadView and getSQLView builds the view on first use.
         */
        private boolean delayLoad;
        /**
         * Passed to loadView as its select flag on a delayed load; only readData sets it to true.
         */
        private boolean isLoadStatic;
        /**
         * The defining select, frozen to static SQL text by preLoadView; tables are rebuilt from
         * it on refresh and materialize.
         */
        private CSQLSelect originalSQLSelect;
        /**
         * What the view actually queries; for an inner view after loading, this is a select from
         * the view over the backing table.
         */
        private CSQLSelect sqlSelect;
        private CSQLView sqlView;
        private String viewName;
        /**
         * Backing table of an inner view; refresh and drop delete it, and it is left null for
         * views never loaded as inner.
         */
        private CSQLTable tobj1;
        private boolean isInner;

        CView(String name, CSQLView sqlView, boolean inner) throws Exception {
            this(name, sqlView.composeSQLSelect(), inner);
        }

        CView(String name, CSQLSelect sqlSelect, boolean inner) throws Exception {
            this(name, sqlSelect, null, inner);
        }

        /**
         * Freezes the defining select into SQL text, so later changes to the select objects it
         * came from do not change this view's definition.
         */
        private void preLoadView() throws Exception {
            // compose static
            String str = sqlComposer.composeSQL(originalSQLSelect);
            originalSQLSelect = new CSQLSelectStatic(str);
        }

        /**
         * Inner views get a backing table, except in direct mode on a static load, where the view
         * sits directly on the saved select. The table is named after the active scenario in
         * direct mode, for example scenario "S1" and view "Sales" give "S1_Sales", and
         * "Sales_runtime" otherwise. It is filled from the original select when there is no
         * current select or fromTable is set. A non-inner view falls back to its original select
         * unless select is set. In every case the result is turned into static text.
         */
        private void loadView(boolean select, boolean fromTable) throws Exception {
            if (isInner) {
                if(isDirectSave && select) {
                    sqlView = viewComposer.createView(getName(), sqlSelect);                          
                }
                else {
                    CSQLTableName tName;
                    if(isDirectSave) {
                        String name = scenarioManager.getActiveScenario().getKey() +"_"+getName();
                        tName = new CSQLTableName(name,false);
                    }
                    else {
                        String name = getName()+"_runtime";
                        tName = new CSQLTableName(name,true);
                    }
                    // Free any tables with the same name
                    if(isDirectSave) {
                        String tables[] =  dbEngine.getTableNames(null, 1);
                        if (tables != null && tables.length != 0) {
                            for (int i = 0, len = tables.length; i < len; i++) {
                                if(tables[i].equalsIgnoreCase(tName.getTableName())) {
                                    dbEngine.executeUpdate(new CSQLDropTable(tName));
                                }
                            }
                        }
                    }


                    if(sqlSelect ==null || fromTable) {
                        tobj1 = viewComposer.createTable(tName.getTableName(),originalSQLSelect,tName);
                    }
                    else {
                        tobj1 = viewComposer.createTable(tName.getTableName(), sqlSelect, tName);                        
                    }
                    sqlView = viewComposer.createView(getName(), tobj1);
                    sqlSelect = new CSQLSelect();
                    sqlSelect.addFrom(sqlView);
                }
            }
            else {
                if(!select) {                    
                    sqlSelect = originalSQLSelect;
                }
            }
            String str2 = sqlComposer.composeSQL(sqlSelect);
            sqlSelect = new CSQLSelectStatic(str2);
            // A non-inner view gets its SQL view only once; an existing one is kept even after
            // sqlSelect is recomposed.
            if (!isInner && sqlView == null) {
                sqlView = viewComposer.createView(getName(), sqlSelect);
            }
        }

        /**
         * Loads at once. When no original is given, the original becomes a clone of the select and
         * sqlSelect stays null. loadView then fills sqlSelect from the original, or builds the
         * table from it.
         */
        CView(String name, CSQLSelect sqlSelect, CSQLSelect originalSQLSelect, boolean inner) throws Exception {
            this.viewName = name;
            if(originalSQLSelect == null) {
                this.originalSQLSelect = sqlSelect.cloneSelect();
            }
            else {
                this.originalSQLSelect = originalSQLSelect;
                this.sqlSelect = sqlSelect;
            }
            this.isInner = inner;
            preLoadView();
            loadView(false,false);
        }


        CView(String name, CSQLSelect sqlSelect, boolean inner,boolean delayLoad) throws Exception {
            this(name, sqlSelect, null, inner,delayLoad);
        }

        /**
         * Like the immediate constructor but without loadView. isLoadStatic is false, so the later
         * lazy load runs loadView(false,false).
         */
        CView(String name, CSQLSelect sqlSelect, CSQLSelect originalSQLSelect, boolean inner,boolean delayLoad) throws Exception {
            this.viewName = name;
            if(originalSQLSelect == null) {
                this.originalSQLSelect = sqlSelect.cloneSelect();
            }
            else {
                this.originalSQLSelect = originalSQLSelect;
                this.sqlSelect = sqlSelect;
            }
            this.isInner = inner;
            this.delayLoad = delayLoad;
            this.isLoadStatic = false;
            preLoadView();
        }

        /**
         * Used only by readData, which then sets the name and SQL strings through the setters.
         */
        CView(boolean delayLoad, boolean isLoadStatic) {
            this.delayLoad = delayLoad;
            this.isLoadStatic = isLoadStatic;
        }

        /**
         * Loads a delayed view on first call. A load failure returns null and leaves sqlView
         * unset, so the next call tries again.
         */
        public CSQLView getSQLView()  {
            if(this.sqlView == null && this.delayLoad) {
                try {
                    loadView(isLoadStatic,false);
                } catch (Exception ex) {
                    return null;
                }
            }
            return sqlView;
        }

        public String getName() {
            return viewName;
        }

        public boolean isInner() {
            return isInner;
        }

        /**
         * Refuses views that are no longer registered. A non-inner view only refreshes the views
         * its original SQL depends on. An inner view also skips itself among those dependencies,
         * which avoids endless recursion, then drops its backing table and rebuilds it from the
         * original select.
         */
        public void refresh() throws Exception {
            Object lastView = dataViews.get(getName());
            if(lastView == null) {
                CException exc = new CException();
                exc.setMessageDetail(CI18n.getString("Cannot refresh non-existant object; view: {0} was deleted!",getName()));
                exc.setMessage(CI18n.getString("Cannot refresh non-existant object; view: {0} was deleted!",getName()));
                throw exc;
            }
            if(!isInner()) {
                Object[] obArr = paramComposer.getDependencies(getOriginalSQLSelectString());
                if(obArr != null) {
                    for(int i=0; i<obArr.length; i++) {
                        if(obArr[i] instanceof IView) {
                            ((IView)obArr[i]).refresh();
                        }
                    }
                }
                return;
            }
            Object[] obArr = paramComposer.getDependencies(getOriginalSQLSelectString());
            if(obArr != null) {
                for(int i=0; i<obArr.length; i++) {
                    if(obArr[i] instanceof IView) {
                        if(obArr[i].equals(this)) {
                            continue;
                        }
                        ((IView)obArr[i]).refresh();
                    }
                }
            }
            if(tobj1 != null) {
                dbEngine.executeUpdate(new CSQLDropTable(tobj1));
            }
            loadView(false, true);
        }

        /**
         * An inner view's current select only points at its backing view, so the original
         * definition is shown instead.
         */
        public String getDisplaySQLSelectString() throws Exception {
            if(isInner) {
                return getOriginalSQLSelectString();
            }
            return getSQLSelectString();

        }

        /**
         * Static text is returned as it is; any other select is composed through the SQL composer
         * on each call.
         */
        private String getSQLSelectString() throws Exception {
            if (sqlSelect instanceof CSQLSelectStatic) {
                return ((CSQLSelectStatic) sqlSelect).getSelectStatic();
            }
            return sqlComposer.composeSQL(sqlSelect);
        }

        private void setSQLSelectString(String text) {
            sqlSelect = new CSQLSelectStatic(text);
        }

        private String getOriginalSQLSelectString() throws Exception {
            if (originalSQLSelect instanceof CSQLSelectStatic) {
                return ((CSQLSelectStatic) originalSQLSelect).getSelectStatic();
            }
            return sqlComposer.composeSQL(originalSQLSelect);
        }

        private void setOriginalSQLSelectString(String text) {
            originalSQLSelect = new CSQLSelectStatic(text);
        }

        private void setName(String name) {
            this.viewName = name;
        }

        public String toString() {
            return getName();
        }

        /**
         * Does nothing when the flag already matches. Making the view non-inner drops the backing
         * table and clears the SQL view so loadView builds a plain one from the original. Making
         * it inner builds a new table from the original select.
         */
        private void materialize(boolean inner) throws Exception {
            if (isInner == inner) {
                return;
            }
            if (!inner) {
                drop();
                sqlView = null;
            }
            isInner = inner;
            loadView(false, true);
        }

        /**
         * The new table is created from the current select, used as a subquery, before drop()
         * runs. For an inner view that select reads the old backing table, so dropping first would
         * lose the data to copy. Afterwards the view is non-inner and reads the new table through
         * static SQL.
         */
        private void prepareSaveStatic(CSQLTableName tableName) throws Exception {
            CSQLSelect sqlS = new CSQLSelect();
            sqlS.addFrom(new CSQLSelectTableSource(getName(), sqlSelect));
            CSQLTable tobj = viewComposer.createTable(getName(), sqlS, tableName);
            drop();
            isInner = false;
            sqlSelect = new CSQLSelect();
            sqlSelect.addFrom(tobj);
            String str = sqlComposer.composeSQL(sqlSelect);
            sqlSelect = new CSQLSelectStatic(str);

            sqlView = viewComposer.createView(getName(), sqlSelect);
        }

        private void drop() throws Exception {
            drop(false);

        }

        /**
         * In direct mode with keepData, as reset requests, backing tables are left in place. Only
         * inner views with a backing table drop anything, and tobj1 keeps its reference
         * afterwards.
         */
        private void drop(boolean keepData) throws Exception {
            if(keepData && isDirectSave) {
                // Keep Data
                return;
            }
            if (isInner) {
                if (tobj1 != null) {
                    dbEngine.executeUpdate(new CSQLDropTable(tobj1));
                }
            }

        }

    }

    /**
     * Gives the binder each record's key: the view name for CViewData, null for null or any other
     * object.
     */
    private class Mapper implements IXMLObjectMapper {

         public String getKey(Object o) {
             if(o == null) {
                 return null;
             }
             else if(o instanceof CViewData) {
                 return ((CViewData)o).getName();
             }
             return null;
        }

    }

     /**
      * Holds the class, table key, table name and mapper the binder and export manager use to
      * store view records.
      */
     private class BindableObject implements IBindableModule {
        Class classType;
        String tableName;
        String tableKey;
        IXMLObjectMapper xmlObjectMapper;

        public BindableObject(Class classType, String tableKey, String tableName, IXMLObjectMapper xmlObjectMapper) {
            this.classType = classType;
            this.tableKey = tableKey;
            this.tableName = tableName;
            this.xmlObjectMapper = xmlObjectMapper;
        }

        public Class getClassType() {
            return classType;
        }

        public String getTableName() {
            return tableName;
        }

        public String getTableKey() {
            return tableKey;
        }

         public IXMLObjectMapper getXMLObjectMapper() {
             return this.xmlObjectMapper;
         }

    }

    /**
     * Listeners are notified synchronously by fireEvent; adding the same listener twice makes it
     * receive each event twice.
     */
    public void addDataViewManagerListener(IDataViewManagerListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Removes only the first entry equal to the listener; a listener that was never added is
     * ignored.
     */
    public void removeDataViewManagerListener(IDataViewManagerListener listener) {
        listeners.removeElement(listener);
    }

}

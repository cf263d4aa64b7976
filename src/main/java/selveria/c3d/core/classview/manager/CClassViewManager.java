/*
 * Keeps a case-insensitive, in-memory registry of class views and keeps it in step with XML
 * storage through the module binder and a catalog handler. init must run before start: init
 * fetches the collaborators and the directsave flag, and start uses them to hook catalog read,
 * write, free and timeline-delete events and to register the controller and bindable object. With
 * direct save on, each create or drop is stored at once and timeline deletion removes rows from
 * the class view table. Otherwise the whole registry is written when the catalog writes. Listeners
 * are told of every addition, removal and security removal.
 */
package selveria.c3d.core.classview.manager;

import selveria.c3d.core.classview.base.CClassViewData;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.manager.ISecurityManager;

import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.CClassViewManagerEvent;
import com.selveria.c3d.core.classview.CClassViewManagerException;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.classview.IClassViewManagerListener;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITablesDeletionManager;
import com.selveria.c3d.core.type.ITypeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

public class CClassViewManager extends CAppObject implements IClassViewManager {
    /**
     * Last array loaded during a catalog read; creates and drops change only classViewTable, not
     * this array.
     */
    private CClassViewData[] classViewsData;
    private ICatalog catalog;
    private IClassManager classManager;
    private ITypeManager typeManager;
    private ISecurityManager securityManager;
    private IXMLModuleBinder xmlModuleBinder;
    private ITablesDeletionManager tablesDeletionManager;
    private IExportableBindableObjectsManager exportableBindableObjectsManager;
    private IDBEngine dbEngine;
    /**
     * Keyed by class view name, ignoring case, so "Orders" and "ORDERS" are one entry and a later
     * put replaces the earlier view; iteration runs in name order.
     */
    private TreeMap<String, CClassView> classViewTable = new TreeMap<String, CClassView>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Used both as the bindable object's key and to look up the SQL table name when a timeline is
     * deleted.
     */
    private String tableKey = "classview";
    /**
     * Listeners are called in the order they were added; duplicates are kept.
     */
    private Vector<IClassViewManagerListener> listeners = new Vector<IClassViewManagerListener>(10, 5);
    /**
     * Set only in init; when true, create and drop store each change themselves and the catalog
     * write step skips saveData.
     */
    private boolean isDirectSave;
    private BindableObject bindableObject;
    
    public CClassViewManager() {     
        // Built in the constructor so it exists before start registers it; the Mapper gives the
        // binder each record's name as its key.
        this.bindableObject = new BindableObject(CClassViewData.class, tableKey, "classviews", new Mapper());
    }

    @Override
    public void init() throws Exception {
        super.init();

        // The security manager below is fetched with getObjectNoError and may be null, so
        // applySecurity checks for it before use.
        classManager = getObject(IClassManager.class);
        typeManager = getObject(ITypeManager.class);
        xmlModuleBinder = getObject(IXMLModuleBinder.class);
        catalog = getObject(ICatalog.class);
        tablesDeletionManager = getObject(ITablesDeletionManager.class);
        exportableBindableObjectsManager = getObject(IExportableBindableObjectsManager.class);
        dbEngine = getObject(IDBEngine.class);
        securityManager = getObjectNoError(ISecurityManager.class);

        // With no reader object, or an attribute other than a case-insensitive "true", direct save
        // stays off.
        CReaderObject rObj = getCurrentReaderObject();

        if (rObj != null) {
            String directsave = rObj.getAttribute("directsave");

            if ((directsave != null) && directsave.equalsIgnoreCase("true")) {
                isDirectSave = true;
            }
        }
    }

    @Override
    public void start() throws Exception {
        super.start();
        // On read, the data is loaded and turned into views first; postRead then removes secured
        // views, so security is applied only after every view is in the table.
        catalog.addCatalogHandler(new ICatalogHandler() {
            public void preRead() throws Exception { }
            public void read() throws Exception {
                classViewsData = readData();
                buildClassViews(classViewsData);
            }
            public void postRead() throws Exception { applySecurity(); }

            public void preWrite() throws Exception { }
            public void write() throws Exception {
                // With direct save on, each change was already stored, so the bulk save here is
                // skipped.
                if (!isDirectSave) {
                    saveData();
                }
            }
            public void postWrite() throws Exception { }

            public void preFree() throws Exception { }
            // Fires removal events flagged as a reset, then empties the table.
            public void free() throws Exception { reset(); }
            public void postFree() throws Exception { }

            public void delete(String timelineId) throws Exception {
                // Timeline deletion touches the database table only in direct-save mode.
                if (isDirectSave) {
                    deleteTimelineObjects(timelineId);
                }
            }
        }, 37);
        // The Controller constructor registers itself with the central data-objects manager, so no
        // reference is kept here.
        addController();

        // Registering with both the module binder and the exportable manager lets the same
        // bindable object be loaded, saved and exported.
        xmlModuleBinder.register(bindableObject);
        exportableBindableObjectsManager.registerBindableObject(bindableObject);
    }

    private CClassViewData[] readData() throws CClassViewManagerException {
        Object[] result;

        try {
            // Any binder failure is wrapped in a CClassViewManagerException with the original as
            // its cause.
            result = xmlModuleBinder.load(bindableObject);
        } catch (Exception e) {
             CClassViewManagerException ex = new CClassViewManagerException();
             ex.setMessage("Error Loading Class Views");
             ex.setPreviousException(e);
             throw ex;
        }
        

        // A null result means no stored class views; buildClassViews accepts null and builds
        // nothing.
        if (result == null) {
            return null;
        }

        // Copies into a typed array; the copy fails if the binder returns an element that is not a
        // CClassViewData.
        CClassViewData[] objectArray = new CClassViewData[result.length];
        System.arraycopy(result, 0, objectArray, 0, objectArray.length);
        return objectArray;
    }

    private void applySecurity() {
        if (this.securityManager == null) {
            return;
        }

        // Each dependent object is cast to CClassView and removed by name; the security event
        // fires only for views that were actually in the table.
        Object[] dependentObjects =
            this.securityManager.getDependentObjects("CLASS_VIEWS");

        if ((dependentObjects == null) || (dependentObjects.length <= 0)) {
            return;
        }

        for (int i = 0, max = dependentObjects.length; i < max; i++) {
            CClassView cv = (CClassView)dependentObjects[i];

            if (classViewTable.get(cv.getName()) != null) {
                classViewTable.remove(cv.getName());

                fireClassViewListener(CClassViewManagerEvent.CLASS_VIEW_SECURITY,
                    cv);
            }
        }
    }

    /**
     * Builds views in two passes: views without a parent name go first, then every child in array
     * order, so all root views are registered before any child view. A failing entry does not stop
     * the others; only the last exception is kept and thrown at the end. For example, with three
     * entries where the second fails, the first and third are still in the table and the thrown
     * exception carries the second one's cause.
     */
    private void buildClassViews(CClassViewData[] classViewsData) throws CClassViewManagerException {
        if (classViewsData == null) {
           return;
        }

        Exception ex = null;
        CClassViewIMP cv;
        CClassViewData classViewData;
        String cvName;
        ArrayList<CClassViewData> childrenClassViewsData = new ArrayList<CClassViewData>();

        for (int i = 0; (classViewsData != null) && (i < classViewsData.length); i++) {
            try {
                classViewData = classViewsData[i];
                
                if (classViewData.getParentClassViewName() == null) {
                    // Root view: registered and announced at once.
                    cv = new CClassViewIMP(true);
                    cv.setClassViewData(classViewData);
                    cv.setSession(this.context, true);
                    cvName = classViewData.getName();
                    classViewTable.put(cvName, cv);
                    fireClassViewListener(CClassViewManagerEvent.CLASS_VIEW_ADDED, cv);
                } else {
                    // Child view: held back until all roots are in the table.
                    childrenClassViewsData.add(classViewData);
                }
            } catch (Exception e) {
                ex = e;
            }
        }

        int size = childrenClassViewsData.size();

        for (int i = 0; i < size; i++) {
            try {
                classViewData = childrenClassViewsData.get(i);
                cv = new CClassViewIMP(true);
                cv.setClassViewData(classViewData);
                cv.setSession(this.context, true);
                cvName = classViewData.getName();
                classViewTable.put(cvName, cv);
                fireClassViewListener(CClassViewManagerEvent.CLASS_VIEW_ADDED, cv);
            } catch (Exception e) {
                ex = e;
            }
        }


        if (ex != null) {
            CClassViewManagerException cex = new CClassViewManagerException();
            cex.setMessage("Some or All Class Views were not loaded correctly");
            cex.setPreviousException(ex);
            throw cex;
        }
    }

    private void saveData() throws CClassViewManagerException {
        // Each view is cast to CClassViewIMP, so a view of another type in the table makes this
        // fail.
        CClassView[] classViews = getClassViews();
        int size = classViews.length;
        CClassViewData[] data = new CClassViewData[size];
        CClassViewIMP dbcv = null;

        for (int i = 0; i < size; i++) {
            dbcv = (CClassViewIMP)classViews[i];
            data[i] = new CClassViewData(dbcv.getName(),
                                         dbcv.getClassName(),
                                         dbcv.getViewDefinition(),
                                         dbcv.getKeyExpressionString(),
                                         dbcv.getKeyFieldName(),
                                         dbcv.getParentClassViewName(),
                                         dbcv.getInheritanceConstraintString());
        }


        // When the table is empty the binder's save is not called at all.
        if (data.length > 0) {
           try {
             xmlModuleBinder.save(bindableObject, data);
          } catch (Exception e) {
              CClassViewManagerException ex = new CClassViewManagerException();
              ex.setMessage("Error Saving Class Views");
              ex.setPreviousException(e);
              throw ex;
          }
        }
    }

    private void reset() {
        CClassView[] classViews = getClassViews();
        CClassView cv;

        for (int i = 0; i < classViews.length; i++) {
            cv = classViews[i];
            // Removal events are fired with the reset flag before the table is cleared, so
            // listeners can tell a full reset from a single drop.
            fireClassViewListener(CClassViewManagerEvent.CLASS_VIEW_REMOVED, cv, true);
        }

        classViewTable.clear();
    }

    /**
     * Finds the class view rows for a timeline and splits them: views the deletion manager finds a
     * node key for are removed from the table and their rows deleted, and the rest are passed to
     * updateTableWithNewTimeline. The select is SELECT DISTINCT id FROM table WHERE timeline_id =
     * timelineId, and the delete is DELETE FROM table WHERE id IN the removed names. Any failure
     * is wrapped in a CClassViewManagerException.
     */
    private void deleteTimelineObjects(String timelineId) throws Exception {
        try {
            CSQLTableName tableName = this.catalog.getSQLTableName(this.tableKey);

            if (tableName != null) {
                String[] tableNames = this.dbEngine.getTableNames(tableName.getTableName(),
                                                                  3);

                // No matching physical table means there is nothing to query or delete.
                if (tableNames == null || tableNames.length == 0) {
                    return;
                }

                CSQLFieldExpression leftExpr =
                    new CSQLFieldExpression(new CSQLFieldString("timeline_id"));

                CSQLFieldExpression id =
                    new CSQLFieldExpression(new CSQLFieldString("id"));

                CSQLTableSourceString table = new CSQLTableSourceString(tableName);

                CSQLSelect select = new CSQLSelect();
                select.setDistinct(true);
                select.addSelectExpresssion(id);
                select.addFrom(table);

                // The timeline id is bound as a varchar(150) constant rather than concatenated
                // into the SQL.
                CSQLType type = CSQLType.createVarChar(150);
                CSQLConstantValue value = new CSQLVarcharValue(type);
                value.setValue(timelineId);
                CSQLConstantExpression rightExpr = new CSQLConstantExpression(value);

                CSQLCompareConstraint where =
                    new CSQLCompareConstraint(leftExpr,
                                              CSQLComparisonOperator.EQUALS,
                                              rightExpr);

                select.setWhere(where);

                CClassView cv = null;
                String classViewName = null;

                ArrayList cvnames = new ArrayList();
                ArrayList<String> others = new ArrayList<String>();

                IResultSet res = this.dbEngine.executeQuery(select);

                try {
                    while (res.next()) {
                        // The id column's value is used as the class view name for the table
                        // lookup.
                        classViewName = res.getString(1);

                        cv = this.classViewTable.get(classViewName);

                        if (this.tablesDeletionManager.findNodeKeyInTable(cv) !=
                            null) {

                            this.classViewTable.remove(classViewName);
                            cvnames.add(classViewName);
                            fireClassViewListener(CClassViewManagerEvent.CLASS_VIEW_REMOVED,
                                                  cv, true);
                        } else {

                            others.add(classViewName);
                        }
                    }
                } finally {
                    // The result set is closed before the update and delete statements run, even
                    // when the loop throws.
                    res.close();
                }

                if (others.size() > 0) {
                    this.tablesDeletionManager.updateTableWithNewTimeline(table,
                        others);
                }

                int size = cvnames.size();

                if (size > 0) {
                    CSQLConstantExpression[] values =
                        new CSQLConstantExpression[size];
                        
                    for (int i = 0; i < size; i++) {
                        // Each removed name becomes a varchar(100) constant in the IN list; for
                        // two names "a" and "b" the delete reads WHERE id IN ('a', 'b').
                        CSQLConstantValue nameValue = new CSQLVarcharValue(CSQLType.createVarChar(100));
                        nameValue.setValue(cvnames.get(i));
                        values[i] = new CSQLConstantExpression(nameValue);
                    }

                    CSQLInConstraint deleteConstraint =
                        new CSQLInConstraint(id, values);

                    CSQLDelete sqlDelete = new CSQLDelete(table);
                    sqlDelete.setWhereClause(deleteConstraint);

                    this.dbEngine.executeUpdate(sqlDelete);
                }
            }
        } catch (Exception e) {
            CClassViewManagerException ex = new CClassViewManagerException();
            ex.setMessage("Error Deleting classViews");
            ex.setPreviousException(e);
            throw ex;
        }
    }

    private void addController() {
        new Controller();
    }


    public CClassViewData toData(CClassView classView) {
        // Views that are not CClassViewIMP give null instead of data.
        if (classView instanceof CClassViewIMP) {

            CClassViewIMP dbcv = (CClassViewIMP)classView;
            return new CClassViewData(dbcv.getName(),
                                          dbcv.getClassName(),
                                          dbcv.getViewDefinition(),
                                          dbcv.getKeyExpressionString(),
                                          dbcv.getKeyFieldName(),
                                          dbcv.getParentClassViewName(),
                                          dbcv.getInheritanceConstraintString());
        }
        return null;
    }

    public CClassView getClassView(String classViewName) {
        // The case-insensitive comparator cannot compare a null key, so null is answered here
        // without touching the map.
        if (classViewName == null) {
            return null;
        }

        return classViewTable.get(classViewName);
    }

    /**
     * Returns a fresh array in name order; an empty table gives an empty array, not null.
     */
    public CClassView[] getClassViews() {
        ArrayList aux = new ArrayList(10);
        Iterator it = classViewTable.keySet().iterator();
        String key;

        while (it.hasNext()) {
            key = (String)it.next();
            aux.add(classViewTable.get(key));
        }

        CClassView[] classViews = new CClassView[aux.size()];
        aux.toArray(classViews);
        return classViews;
    }

    /**
     * Matches views whose view class equals cls; unlike getClassViews(), returns null rather than
     * an empty array when nothing matches.
     */
    public CClassView[] getClassViews(CClass cls) {
        if (cls == null) {
            return null;
        }

        ArrayList result = new ArrayList();
        Iterator it = classViewTable.keySet().iterator();
        String key;
        CClassView cv;

        while (it.hasNext()) {
            key = (String)it.next();
            cv = classViewTable.get(key);

            if (Objects.equals(cv.getViewClass(), cls)) {
                result.add(cv);
            }
        }

        int size = result.size();
        CClassView[] classViews;

        if (size == 0) {
            return null;
        }

        classViews = new CClassView[size];
        result.toArray(classViews);
        return classViews;
    }
    
    /**
     * Collects every view that has a parent view; null when there are none.
     */
    public CClassView[] getInheritedClassViews() {
        CClassView[] classViews;
        ArrayList result = new ArrayList();
        Iterator it = classViewTable.keySet().iterator();
        CClassView cv;
        String key;
        
        while(it.hasNext()) {
            key = (String) it.next();
            cv = classViewTable.get(key);
            
            if(cv == null || cv.getParentClassView() == null) {
                continue;
            }
            
            result.add(cv);
        }
        
        int size = result.size();
                
        if( size == 0 ) {
            return null;
        }
                
        classViews = new CClassView[size];
        result.toArray(classViews);
        return classViews;
    }
    
    /**
     * The result is non-null whenever any view descends from classView, directly or further down,
     * which dropClassView relies on; null when there are none.
     */
    public CClassView[] getInheritedClassViews(CClassView classView) {
        ArrayList result = new ArrayList();
        Iterator it = classViewTable.keySet().iterator();
        CClassView cv;
        String key;
        
        while(it.hasNext()) {
            key = (String) it.next();
            cv = classViewTable.get(key);
            
            if(cv == null) { 
                continue;
            }
            
            // Walk up the ancestors; the direct child of the given class view in the chain is collected
            CClassView aux = cv;
            CClassView parent = cv.getParentClassView();

            while(parent!=null) {
                if(Objects.equals(parent, classView)) {
                    result.add(aux);
                    break;
                }
                aux = parent;
                parent = aux.getParentClassView();
            }
        }
        
        int size = result.size();
                
        if( size == 0 ) {
            return null;
        }
        
        CClassView[] classViews = new CClassView[size];
        result.toArray(classViews);
        return classViews;
    }
    
    /**
     * Any exception from the class manager is reported as false; cv itself must not be null.
     */
    public boolean areValidParents(CClass parent, CClassView cv) {
        CClass cls = cv.getViewClass();
        
        try {
            return classManager.isSubClassOf(parent, cls);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the passed view's stored fields into a new CClassViewIMP instead of registering the
     * given object. Null or a view of another type returns null. In direct-save mode the record is
     * stored before the view enters the table, so a failed save leaves the table unchanged. A name
     * already in the table is replaced.
     */
    public CClassView createClassView(CClassView classView) throws
                                                           CClassViewManagerException {
        CClassViewIMP dbcv = null;

        try {
            if (classView == null || !(classView instanceof CClassViewIMP)) {
                return null;
            }

            CClassViewIMP auxdbcv = (CClassViewIMP)classView;
            dbcv = new CClassViewIMP(true);
            dbcv.setName(auxdbcv.getName());
            dbcv.setClassName(auxdbcv.getClassName());
            dbcv.setInheritanceConstraintString(auxdbcv.getInheritanceConstraintString());
            dbcv.setKeyExpressionString(auxdbcv.getKeyExpressionString());
            dbcv.setKeyFieldName(auxdbcv.getKeyFieldName());
            dbcv.setViewDefinition(auxdbcv.getViewDefinition());
            dbcv.setParentClassViewName(auxdbcv.getParentClassViewName());

            dbcv.setSession(this.context, true);

            if (isDirectSave) {
                CClassViewData data = new CClassViewData();
                data.setClassName(dbcv.getClassName());
                data.setInheritanceConstraintString(dbcv.getInheritanceConstraintString());
                data.setKeyExpressionString(dbcv.getKeyExpressionString());
                data.setKeyFieldName(dbcv.getKeyFieldName());
                data.setName(dbcv.getName());
                data.setParentClassViewName(dbcv.getParentClassViewName());
                data.setViewDefinition(dbcv.getViewDefinition());

                xmlModuleBinder.save(bindableObject, new Object[] { data });
            }

            classViewTable.put(dbcv.getName(), dbcv);
            fireClassViewListener(CClassViewManagerEvent.CLASS_VIEW_ADDED,
                                  dbcv);
        } catch (Exception e) {
            CClassViewManagerException ex = new CClassViewManagerException();
            ex.setPreviousException(e);
            ex.setMessage(CI18n.getString("Error Creating Class View"));
            throw ex;
        }

        return dbcv;
    }

    /**
     * Shortcut for events that are not part of a reset.
     */
    private void fireClassViewListener(int event, CClassView classView) {
        this.fireClassViewListener(event, classView, false);
    }

    private void fireClassViewListener(int event, CClassView classView,
                                       boolean inReset) {
                                           
        CClassViewManagerEvent evnt =
            new CClassViewManagerEvent(event, classView);
        evnt.setReset(inReset);

        // Listeners run synchronously on the caller's thread; an exception from one stops the rest
        // and reaches the caller.
        int size = listeners.size();
        IClassViewManagerListener cvl;
        
        for (int i = 0; i < size; i++) {
            cvl = listeners.get(i);
            cvl.classViewChanged(evnt);
        }
    }

    /**
     * Builds the view from live objects rather than copied strings: the original view is
     * marshalled to its definition through the type manager, and null cls, originalView or
     * parentClassView leave those fields unset. As with the other create, direct save stores the
     * record before the view is added and announced.
     */
    public CClassView createClassView(String name, CClass cls,
                                      IView originalView,
                                      CSQLExpression keyExpression,
                                      CClassView parentClassView,
                                      String inheritanceDefinition) throws
                                                                     CClassViewManagerException {
        CClassViewIMP classView = null;
        
        try {
            classView = new CClassViewIMP(false);
            classView.setName(name);
            
            if(originalView!=null) {
               classView.setViewDefinition(typeManager.marshall(originalView));
            }

            if(cls!=null) {
               classView.setClassName(cls.getName());
            }

            classView.setKeyExpression(keyExpression);
            
            if(parentClassView!=null) {
               classView.setParentClassViewName(parentClassView.getName());
            }

            classView.setInheritanceConstraintString(inheritanceDefinition);

            classView.setSession(context, false);

            if(isDirectSave) {
              CClassViewData data = new CClassViewData();
              data.setClassName(classView.getClassName());
              data.setInheritanceConstraintString(classView.getInheritanceConstraintString());
              data.setKeyExpressionString(classView.getKeyExpressionString());
              data.setKeyFieldName(classView.getKeyFieldName());
              data.setName(classView.getName());
              data.setParentClassViewName(classView.getParentClassViewName());
              data.setViewDefinition(classView.getViewDefinition());

              xmlModuleBinder.save(bindableObject, new Object[] { data });
            }

            classViewTable.put(classView.getName(), classView);
            fireClassViewListener(CClassViewManagerEvent.CLASS_VIEW_ADDED, classView);
        }catch(Exception exception) {
           CClassViewManagerException ex = new CClassViewManagerException();
           ex.setPreviousException(exception);
           ex.setMessage(CI18n.getString("Error Creating Class View"));
           throw ex;             
        }
        
        return classView;
    }

    public CClassView dropClassView(CClassView classView) throws CClassViewManagerException {
        if (classView == null) {
            return null;
        }

        // Views that have descendants cannot be dropped, so removing one never leaves children
        // pointing at a missing parent.
        if(getInheritedClassViews(classView)!=null) {
            CClassViewManagerException ex = new CClassViewManagerException();
            ex.setMessage(CI18n.getString("Can't drop a parent class view"));
            throw ex;
        }

        if (classView.getName() == null) {
            return null;
        }

        // An unknown name returns null without error or event; the returned object is the
        // registered instance, not the argument.
        CClassViewIMP cv = (CClassViewIMP)classViewTable.get(classView.getName());

        if (cv != null) {
            if (isDirectSave) {
                CClassViewData data = new CClassViewData();
                data.setClassName(cv.getClassName());
                data.setInheritanceConstraintString(cv.getInheritanceConstraintString());
                data.setKeyExpressionString(cv.getKeyExpressionString());
                data.setKeyFieldName(cv.getKeyFieldName());
                data.setName(cv.getName());
                data.setParentClassViewName(cv.getParentClassViewName());
                data.setViewDefinition(cv.getViewDefinition());

                try {
                    // The stored record is deleted first; if that fails, the view stays in the
                    // table.
                    xmlModuleBinder.delete(bindableObject, new Object[] { data });
                } catch (Exception e) {
                    CClassViewManagerException ex = new CClassViewManagerException();
                    ex.setPreviousException(e);
                    ex.setMessage(CI18n.getString("Error Deleting Class View"));
                    throw ex;
                }
            }

            classViewTable.remove(classView.getName());
            fireClassViewListener(CClassViewManagerEvent.CLASS_VIEW_REMOVED, cv);
        }

        return cv;
    }

    /**
     * Backed by a Vector, so adding the same listener twice makes it receive each event twice.
     */
    public void addClassViewListener(IClassViewManagerListener listener) {
        listeners.addElement(listener);
    }

    public void removeClassViewListener(IClassViewManagerListener listener) {
        // Removes only the first occurrence of the listener.
        listeners.removeElement(listener);
    }

    /**
     * Returns the name of the original view associated with the class view.
     * @param classView
     * @return the view name, or null if there is none
     */
    public String getClassViewTableName(CClassView classView) {
        // Only CClassViewIMP views carry an original view; any other type gives null.
        if (classView instanceof CClassViewIMP) {
        	IView view = ((CClassViewIMP)classView).getOriginalView();
        	if (view != null) {
        		return view.getName(); 
        	}
        }
        return null;
    }

    /**
     * Lets the central data-objects manager save, check and order CClassViewIMP objects through
     * this manager's own create and lookup methods.
     */
    private class Controller implements IDataObjectController {
        private IDataObjectsCentralManager dataObjectsCentralManager;

        private Controller() {
            // When no central manager exists, the controller is never registered and is not used.
            dataObjectsCentralManager = getObjectNoError(IDataObjectsCentralManager.class);

            if (dataObjectsCentralManager != null) {
                dataObjectsCentralManager.addDataObjectController(this);
            }
        }

        public boolean handles(Object dObj) {
            return dObj instanceof CClassViewIMP;
        }

        public Object saveDataObject(Object dObj) throws CDataObjectException {
            try {
                CClassView cv = (CClassView)dObj;

                // Goes through createClassView, so direct save and the ADDED event apply here as
                // well; the error message is carried into the CDataObjectException.
                return createClassView(cv);
            } catch (Exception e) {
                CDataObjectException ex = new CDataObjectException();
                ex.setMessage(e.getMessage());
                ex.setPreviousException(e);

                throw ex;
            }
        }

        public Object[] saveDataObjects(Object[] dObj) throws CDataObjectException {
            // Results keep the input order; the first failing object stops the loop and its
            // exception propagates.
            Object[] result = new Object[dObj.length];

            for (int i = 0; i < dObj.length; i++) {
                result[i] = saveDataObject(dObj[i]);
            }

            return result;
        }

        public boolean isDataObjectDefined(Object dObj) throws CDataObjectException {
            CClassViewIMP myCV1 = (CClassViewIMP)dObj;

            // A null view counts as defined, which ends the recursive parent check below when the
            // top of the chain is reached.
            if (myCV1 == null) {
                return true;
            }

            CClassView myCV2 = getClassView(myCV1.getName());

            if (myCV2 == null) {
                return false;
            }

            // CLASS VIEW PARENT
            CClassView cv1 = myCV1.getParentClassView();
            CClassView cv2 = myCV2.getParentClassView();

            // Parents are compared by name only when both views have one; a missing parent on
            // either side is accepted.
            if ((cv1 != null) && (cv2 != null) &&
                !Objects.equals(cv1.getName(), cv2.getName())) {
                CDataObjectException ex = new CDataObjectException(CDataObjectException.INCOMPATIBLE);
                ex.setMessage("Incompatible Class View: Different class");
                throw ex;
            }

            // Checks the parent chain recursively; its return value is ignored, and only its
            // exceptions matter.
            isDataObjectDefined(cv1);

            // CLASS
            CClass myCls1 = myCV1.getViewClass();
            CClass myCls2 = myCV2.getViewClass();

            if (!Objects.equals(myCls1.getName(), myCls2.getName())) {
                CDataObjectException ex = new CDataObjectException(CDataObjectException.INCOMPATIBLE);
                ex.setMessage("Incompatible Class View: Different class");
                throw ex;
            }

            this.dataObjectsCentralManager.isDataObjectDefined(myCls1);

            // VIEW
            IView view1 = myCV1.getView();
            IView view2 = myCV2.getView();

            // Incompatible when the registered view has a view and the incoming one has none or
            // one with another name; if the registered view has none, anything is accepted.
            if ((view2 != null) &&
                ((view1 == null) || !Objects.equals(view1.getName(), view2.getName()))) {
                CDataObjectException ex = new CDataObjectException(CDataObjectException.INCOMPATIBLE);
                ex.setMessage("Incompatible Class View: Different View");
                throw ex;
            }

            // A local view is unwrapped to its inner view before the central manager checks it.
            if (view1 instanceof CClassViewIMP.ClassViewView) { // LOCAL VIEW
                view1 = ((CClassViewIMP.ClassViewView)view1).view;
            } 

            this.dataObjectsCentralManager.isDataObjectDefined(view1);

            return true;
        }

        public Object[] getDependencies(Object dObj) throws CDataObjectException {
            Object[] result;
            CClassViewIMP auxDbCv = null;
            auxDbCv = (CClassViewIMP)dObj;

            // The parent comes first when present, followed by the view class and the original
            // view.
            if (auxDbCv.getParentClassView() != null) {
                result = new Object[] {
                        auxDbCv.getParentClassView(),
                        auxDbCv.getViewClass(), auxDbCv.getOriginalView() };
            } else {
                result = new Object[] {
                        auxDbCv.getViewClass(), auxDbCv.getOriginalView() };
            }

            return result;
        }
    }

}

/*
 * Records the set of views the running application has used and persists their names through the
 * XML module binder. init takes over the USE_MATERIALIZED_VIEW_MANAGER context slot and keeps the
 * previous occupant as the source for resolving names. On a catalog read, readData loads the saved
 * names and resolves each one through that previous manager into usedViewsMap. useView adds
 * entries to the map, getView answers from it, and saveData writes its names back. reset clears
 * the map when the catalog is freed, and the map is the state that all of these paths share.
 */
package selveria.c3d.core.dataview.manager;

import selveria.c3d.core.dataview.base.CUsedViewData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.dataview.CDataViewManagerException;
import com.selveria.c3d.core.dataview.IUseMaterializedViewManager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A manager which is intended to be used as IUseMaterializedViewManager object.
 * This class extends CAbstractUseMaterializedViewManager.
 */
public class CRuntimeUseMaterializedViewManager extends CAbstractUseMaterializedViewManager {

    /**
     * The old Use Materialized View Manager. This manager is recovered from
     * the context space.
     */
    private IUseMaterializedViewManager oldUseViewManager;

    /**
     * XML Module Binder
     */
    private IContextObject xmlModuleBinder;

    /**
     * The table Key name
     */
    private String tableKey;

    /**
     * The table name
     */
    private String tableName;

    /**
     * The helper mapper for the binding process.
     */
    private IXMLObjectMapper mapper;

    /**
     * Map that stores the pairs: UsedView name and the View
     */
    private HashMap<String, IView> usedViewsMap;

    /**
     * The helper bindable object for the XML Binder.
     */
    private IBindableModule bindableObject;

    /**
     * Constructor.
     */
    public CRuntimeUseMaterializedViewManager() {

        // The key, table name, mapper and bindable object are fixed at construction, so load and
        // save always address the same "usedviews" records keyed by "usedview".
        tableKey = "usedview";
        tableName = "usedviews";
        mapper = new Mapper();
        usedViewsMap = new HashMap<String, IView>();
        bindableObject = new BindableObject(CUsedViewData.class, tableKey, tableName, mapper);
    }

    @Override
    public void init() throws Exception {

        super.init();
        // super.init runs first so that the catalog is resolved. The manager registered at this
        // point is captured before this object replaces it in the context.
        IContextObject manager = getContextObject("USE_MATERIALIZED_VIEW_MANAGER");
        if (manager == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Use Materialized View Manager");
            throw exception;
        }
        oldUseViewManager = (IUseMaterializedViewManager) manager.getObject();
        // After this, lookups of USE_MATERIALIZED_VIEW_MANAGER return this object, while readData
        // still resolves names through the captured previous manager.
        context.setObject("USE_MATERIALIZED_VIEW_MANAGER", this);
        xmlModuleBinder = getContextObject("XML_MODULE_BINDER");
        if (xmlModuleBinder == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("XML Module Binder");
            throw exception;
        }
    }

    @Override
    protected void reset() {

        usedViewsMap.clear();
    }

    @Override
    protected void readData() throws Exception {

        Object[] datas = null;
        try {
            // A load failure is rethrown as CDataViewManagerException with the cause kept, and the
            // map is left unchanged in that case.
            datas = ((IXMLModuleBinder) xmlModuleBinder.getObject()).load(bindableObject);
        } catch (Exception exception) {
            CDataViewManagerException newException = new CDataViewManagerException();
            newException.setMessage(CI18n.getString("Error Loading Used Views"));
            newException.setPreviousException(exception);
            throw newException;
        }

        // A null result is treated as empty, and entries that are not CUsedViewData are skipped.
        // If the previous manager returns null for a name, null is stored under that name: getView
        // then returns null for it, but saveData still writes the name.
        for (int index = 0; datas != null && index < datas.length; index++) {
            try {
                if (datas[index] instanceof CUsedViewData) {
                    String name = ((CUsedViewData) datas[index]).getName();
                    IView view = oldUseViewManager.getView(name);
                    usedViewsMap.put(name, view);
                }
            } catch (Exception exception) {
                // The first failure ends the loop, and entries already put into the map stay
                // there.
                CDataViewManagerException newException = new CDataViewManagerException();
                newException.setMessage(CI18n.getString("Some or All Views were not properly Used"));
                newException.setPreviousException(exception);
                throw newException;
            }
        }
    }

    @Override
    protected void saveData() throws Exception {

        // Only names are written. For example, a map holding "sales" and "costs" becomes two
        // CUsedViewData records, in the map's iteration order, which HashMap leaves unspecified.
        Iterator<String> iterator = usedViewsMap.keySet().iterator();
        CUsedViewData datas[] = new CUsedViewData[usedViewsMap.size()];
        for (int index = 0; iterator.hasNext(); index++) {
            String name = iterator.next();
            datas[index] = new CUsedViewData(name);
        }

        // With an empty map the binder's save is not called at all.
        if (datas.length > 0) {
            try {
                ((IXMLModuleBinder) xmlModuleBinder.getObject()).save(bindableObject, datas);
            } catch (Exception exception) {
                CDataViewManagerException newException = new CDataViewManagerException();
                newException.setMessage(CI18n.getString("Error Saving Used Views"));
                newException.setPreviousException(exception);
                throw newException;
            }
        }
    }

    /**
     * @see IUseMaterializedViewManager
     */
    @Override
    public IView getView(String name) {

        // Answers from the map alone, so a view that was neither loaded nor used returns null, and
        // the previous manager is not consulted here.
        return usedViewsMap.get(name);
    }

    /**
     * @see IUseMaterializedViewManager
     */
    @Override
    public void useView(IView view) {

        // Entries are keyed by the view's own name, so using another view with the same name
        // replaces the earlier entry, and a null view throws NullPointerException.
        String name = view.getName();
        usedViewsMap.put(name, view);
    }

    /**
     * Plain holder that gives the binder the record class, table key, table name and mapper it was
     * constructed with.
     */
    private class BindableObject implements IBindableModule {

        Class classType;
        String tableKey;
        String tableName;
        IXMLObjectMapper xmlObjectMapper;

        public BindableObject(Class classObject, String tableKey, String tableName, IXMLObjectMapper xmlObjectMapper) {

            this.classType = classObject;
            this.tableKey = tableKey;
            this.tableName = tableName;
            this.xmlObjectMapper = xmlObjectMapper;
        }

        @Override
        public Class getClassType() {

            return this.classType;
        }

        @Override
        public String getTableName() {

            return this.tableName;
        }

        @Override
        public String getTableKey() {

            return this.tableKey;
        }

        @Override
        public IXMLObjectMapper getXMLObjectMapper() {

            return this.xmlObjectMapper;
        }
    }

    private class Mapper implements IXMLObjectMapper {

        @Override
        public String getKey(Object object) {

            // Gives the binder the view name as the key of a CUsedViewData record, and null for
            // null or for any other object.
            if (object == null) {
                return null;
            }
            if (object instanceof CUsedViewData) {
                return ((CUsedViewData) object).getName();
            }
            return null;
        }
    }

}

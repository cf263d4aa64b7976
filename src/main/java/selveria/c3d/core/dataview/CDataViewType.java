/*
 * Registers a "DataView" type with the heap manager and swaps the context's data view manager for
 * a wrapper that layers named, parameterized views over the existing one. init must run before
 * start: it builds the DataViewManager wrapper around the manager found in the context, and start
 * uses the fetched manager to decide whether to register the heap adapter. Heap variables added or
 * removed through DataViewHeapObject become parameterized views in the wrapper, keyed by variable
 * name. The wrapper keeps two maps in step: one from wrapper id to wrapper, and one from
 * underlying view to the list of wrappers around it. It cascades removals of underlying views to
 * their wrappers.
 */
package selveria.c3d.core.dataview;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.dataview.CDataViewManagerEvent;
import com.selveria.c3d.core.dataview.CDataViewManagerException;
import com.selveria.c3d.core.dataview.IDataViewManager;
import com.selveria.c3d.core.dataview.IDataViewManagerListener;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDataViewType extends CAppObject {

    /**
     * Type name returned by getObjectTypeName, and through it by the heap adapter's toString.
     */
    public static final String TYPE = "DataView";
    IContextObject dataViewManager;
    IContextObject sqlComposer;
    IContextObject viewComposer;
    IContextObject exceptionManager;

    DataViewManager newDataViewManager;


    public void init() throws Exception {
        super.init();
        dataViewManager = getContextObject("DATA_VIEW_MANAGER");
        // Constructing the wrapper has side effects: it stores itself in the context under
        // DATA_VIEW_MANAGER and subscribes to the manager it wraps.
        newDataViewManager = new DataViewManager((IDataViewManager)dataViewManager.getObject());
        sqlComposer = getContextObject("SQL_COMPOSER");
        viewComposer = getContextObject("VIEW_COMPOSER");
        exceptionManager = getContextObject("EXCEPTION_MANAGER");
    }

    public void start() throws Exception {
        super.start();
        IContextObject heapManager = getContextObject("HEAP_MANAGER");
        // The DataView type reaches the heap only when both the heap manager and the data view
        // manager are present in the context.
        if (heapManager != null && dataViewManager != null) {
            DataViewHeapObject dataViewHeap = new DataViewHeapObject();
            ((IHeapManager) heapManager.getObject()).registerHeapObject(dataViewHeap);
        }
    }

    /**
     * Adapter through which the heap lists data views, and through which heap variables create or
     * drop parameterized views.
     */
    class DataViewHeapObject implements IHeapListObject {

        CDataViewVariable dataViewVariable = new CDataViewVariable();

        public ITypeObject getTypeObject() {
            return dataViewVariable;
        }

        public List getObjectList() {
            // Lists whatever views the manager held by the context object reports; a null array
            // gives a null list, not an empty one.
            IView[] viewArr = ((IDataViewManager) dataViewManager.getObject()).getDataViews();
            if (viewArr == null) {
                return null;
            }
            return Arrays.asList(viewArr);
        }

        public void addVariable(String variableName, Object variableObject) {
            // The heap variable name becomes the parameterized view id; a non-IView value fails
            // the cast with ClassCastException.
            newDataViewManager.addParamDataView(variableName, (IView) variableObject);
        }

        public void removeVariable(String variableName, Object variableObject) {
            // Removal goes by name only; the passed object is ignored.
            newDataViewManager.removeParamDataView(variableName);
        }

        public String toString() {
            return getTypeObject().getObjectTypeName();
        }
    }

    class CDataViewVariable implements ITypeVariable {

        /**
         * Key under which getContentMap stores the view name and getObjectValue reads it back.
         */
        String VIEWID = "VIEWID";

        public Class getObjectClass() {
            return IView.class;
        }

        /**
         * An IView is accepted only when the manager resolves its name to an equal view, so
         * unknown names are rejected, and so is a different object registered under the same name.
         */
        public boolean canHandleObject(Object object) {
            if (!(object instanceof IView)) {
                return false;
            }
            IView view = (IView)object;
            IView foundView = ((IDataViewManager)dataViewManager.getObject()).findView(view.getName());
            if (foundView != null) {
                if (foundView.equals(object)) {
                    return true;
                } 
            }
            return false;
        }

        /**
         * The map is filled before the lookup, but null is returned when the name no longer
         * resolves, so views that are gone give no content.
         */
        public Map getContentMap(Object object) {
            IView selectedView = (IView)object;
            HashMap map = new HashMap();
            map.put(VIEWID, selectedView.getName());
            IView foundView = ((IDataViewManager)dataViewManager.getObject()).findView(selectedView.getName());
            if (foundView != null) {
                return map;
            } else {
                return null;
            }
        }

        public String getObjectTypeName() {
            return TYPE;
        }

        /**
         * Expects the VIEWID entry to be an ITypeInstance whose object is the view id string; a
         * missing entry or a null id yields null.
         */
        public Object getObjectValue(Map content) {
            ITypeInstance typeInstance = (ITypeInstance) content.get(VIEWID);
            if (typeInstance == null) {
                return null;
            }
            String viewID = (String) typeInstance.getObject();
            if (viewID == null) {
                return null;
            }
            // Resolution goes through findView, so an id naming a parameterized view returns the
            // wrapper rather than an underlying view.
            return ((IDataViewManager)dataViewManager.getObject()).findView(viewID);
        }
    }

    /**
     * This class is used to add functionality to the Data View Manager.
     * It is specifically designed to manage Parameterized Data Views and their
     * interplay with the older non-parameterized data view system.
     */
    class DataViewManager implements IDataViewManager {

        // HashMap whose key is the original Data View and value is the list of Parameterized Views encapsulating it
        HashMap newDataViews = new HashMap();
        // idsToParams will map the ids passed into this class to the parameterized Data views created
        HashMap idsToParams = new HashMap();
        /**
         * Holds only the listeners that receive this wrapper's own add and remove events; the same
         * listeners are also registered on the wrapped manager.
         */
        private ArrayList listeners = new ArrayList();
        // Object which we need to perform underlying operations on
        IDataViewManager oldDataViewManager;

        DataViewManager(IDataViewManager oldDataViewManager) {
            this.oldDataViewManager = oldDataViewManager;
            // Replaces the context entry with this wrapper, so later lookups of DATA_VIEW_MANAGER
            // get the wrapper.
            CDataViewType.this.context.setObject("DATA_VIEW_MANAGER", this);
            this.oldDataViewManager.addDataViewManagerListener (new IDataViewManagerListener() {
                public void dataViewChanged(CDataViewManagerEvent event) {
                    IView dataView = event.getView();
                    // newDataViews is keyed by the original view, so the view carried by the event
                    // is used directly as the key.
                    ArrayList paramaterizedViews = (ArrayList)newDataViews.get(dataView);
                    // when an underlying view is removed, drop the parameterized views that wrap it
                    if(paramaterizedViews != null) {
                        // The list is cloned because removeParamDataView removes from this very
                        // list, which would otherwise throw ConcurrentModificationException during
                        // iteration.
                        List copyViews = (List)paramaterizedViews.clone();
                        for(ParamDataView view : (List<ParamDataView>)copyViews) {
                            if(view != null) {
                                // Only removals cascade; added or other event types leave the
                                // wrappers untouched.
                                if(event.getEventType() == CDataViewManagerEvent.DATA_VIEW_REMOVED) {
                                    removeParamDataView(view.getName());
                                }
                            }
                        }
                    }
                }
            });
        }
        
        private void reset() {
            newDataViews.clear();
            idsToParams.clear();
        }
        
        private IView getOriginalDataView(IView dataView) {
            if(dataView instanceof ParamDataView) {
                // Recursion unwraps nested wrappers, so every wrapper encloses a non-parameterized
                // view; adding B over wrapper A, which wraps V, makes B wrap V directly.
                return getOriginalDataView(((ParamDataView)dataView).encapsulatedDataView);
            } else {
                return dataView;
            }
        }
        
        /**
         * Fires type 0 to this wrapper's own listeners only. Reusing an id first removes the
         * earlier wrapper, and the new wrapper is added to the list for its original view.
         */
        public void addParamDataView(String id, IView dataView) {
            IView originalDataView = getOriginalDataView(dataView);
            // Reusing an id first drops the old wrapper, so listeners see a removal event before
            // the new addition.
            removeParamDataView(id);
            ParamDataView paramView = new ParamDataView(id, originalDataView);
            ArrayList paramViews = (ArrayList)newDataViews.get(originalDataView);
            if(paramViews == null) {
                paramViews = new ArrayList();
                newDataViews.put(originalDataView, paramViews);
            }
            paramViews.add(paramView);
            // Each id maps to one wrapper, and that wrapper also sits in the list of its original
            // view.
            idsToParams.put(id, paramView);
            fireEvent(CDataViewManagerEvent.DATA_VIEW_ADDED, paramView);
        }
        
        /**
         * Returns the removed wrapper, or null for an unknown id; the event fires only if the
         * wrapper was actually in its view's list.
         */
        public IView removeParamDataView(String id) {
            ParamDataView paramView = (ParamDataView)(idsToParams.remove(id));
            if(paramView != null) {
                List paramViews = (List)newDataViews.get(paramView.encapsulatedDataView);
                if(paramViews != null) {
                    if(paramViews.remove(paramView))
                        fireEvent(CDataViewManagerEvent.DATA_VIEW_REMOVED, paramView);
                    // Empty lists are dropped, so newDataViews only ever holds non-empty lists.
                    if(paramViews.size() == 0) {
                        newDataViews.remove(paramView.encapsulatedDataView);
                    }
                }
            }
            return paramView;
        }
        
        public IView wrapSQLView(CSQLView sqlView) throws Exception {
            return oldDataViewManager.wrapSQLView(sqlView);
        }
        
        /**
         * Creation always goes to the wrapped manager; wrappers arise only through
         * addParamDataView.
         */
        public IView createDataView(String viewName, CSQLSelect sqlSelect) throws CDataViewManagerException {
            return oldDataViewManager.createDataView(viewName, sqlSelect);
        }
        
        public IView createDataView(String viewName, CSQLSelect sqlSelect, boolean isInner) throws CDataViewManagerException {
            return oldDataViewManager.createDataView(viewName, sqlSelect, isInner);
        }
        
        public IView createDataView(String dataViewName, String sqlViewName, CSQLConstraint constraint) throws CDataViewManagerException {
            return oldDataViewManager.createDataView(dataViewName, sqlViewName, constraint);
        }
        
        public IView createDataView(String dataViewName, String sqlViewName, boolean isInner, CSQLConstraint constraint) throws CDataViewManagerException {
            return oldDataViewManager.createDataView(dataViewName, sqlViewName, isInner, constraint);
        }
        
        /**
         * A parameterized id is redirected to its underlying view: id "p1" wrapping view "sales"
         * materializes "sales".
         */
        public void materializeView(String dataViewName, boolean status) throws CDataViewManagerException {
            ParamDataView paramView = (ParamDataView)idsToParams.get(dataViewName);
            String newViewName = dataViewName;
            if(paramView != null) {
                newViewName = paramView.encapsulatedDataView.getName();
            }
            oldDataViewManager.materializeView(newViewName, status);
        }
        
        /**
         * Wrapper ids shadow underlying names: if an id equals an underlying view's name, the
         * wrapper is returned.
         */
        public IView findView(String id) {
            ParamDataView paramView = (ParamDataView)idsToParams.get(id);
            if(paramView != null) {
                return paramView;
            } else {
                return oldDataViewManager.findView(id);
            }
        }
        
        /**
         * A matching wrapper is removed first, and the underlying view is removed only when no
         * wrapper has that id.
         */
        public IView removeView(String viewNamespace) throws CDataViewManagerException {
            IView internalView = removeInternalDataView(viewNamespace);
            if(internalView != null) {
                return internalView;
            } else {
                return oldDataViewManager.removeView(viewNamespace);
            }
        }
        
        /**
         * With no wrappers the input is returned unchanged. Otherwise every underlying view comes
         * first, followed by the wrappers of each listed view in order: [V, W] with V wrapped by
         * p1 and p2 gives [V, W, p1, p2]. Wrappers whose original is not listed are left out, and
         * a null or empty input gives an empty array.
         */
        private IView[] mergeParamDataViews(IView[] arr) {
            if(idsToParams.size() == 0) {
                return arr;
            }
            ArrayList newArr = new ArrayList();
            if(arr != null && arr.length > 0) {
                newArr.addAll(Arrays.asList(arr));
                for(int i = 0; i < arr.length; i++) {
                    List paramViews = (List)newDataViews.get(arr[i]);
                    if(paramViews != null) {
                        newArr.addAll(paramViews);
                    }
                }
            }
            IView[] retArr = new IView[newArr.size()];
            newArr.toArray(retArr);
            return retArr;
        }
        
        public IView[] getDataViews() {
            return this.mergeParamDataViews(oldDataViewManager.getDataViews());
        }
        private IView removeInternalDataView(String viewNamespace) {
            return removeParamDataView(viewNamespace);
        }

        /**
         * Registering on both managers means a listener hears underlying view events as well as
         * this wrapper's own events.
         */
        public void addDataViewManagerListener(IDataViewManagerListener listener) {
            oldDataViewManager.addDataViewManagerListener(listener);
            listeners.add(listener);
        }

        public void removeDataViewManagerListener(IDataViewManagerListener listener) {
            oldDataViewManager.removeDataViewManagerListener(listener);
            listeners.remove(listener);
        }

        /**
         * Listeners are called synchronously, in the order they were registered.
         */
        private void fireEvent(int type, IView view) {
            CDataViewManagerEvent event = new CDataViewManagerEvent(type, view);
            int listenerSize = listeners.size();
            for (int i = 0; i < listenerSize; i++) {
                IDataViewManagerListener listener = (IDataViewManagerListener) listeners.get(i);
                listener.dataViewChanged(event);
            }
        }

        public Object toData(IView view) {
            return oldDataViewManager.toData(view);
        }
        
        /**
         * Behaves as the enclosed view in every respect except its name.
         */
        private class ParamDataView implements IView {
            private IView encapsulatedDataView;
            private String name;
            
            public ParamDataView(String name, IView oldDataView) {
                this.encapsulatedDataView = oldDataView;
                this.name = name;
            }
            
            /**
             * Returns the wrapper id, not the enclosed view's name.
             */
            public String getName() {
                return name;
            }
            
            public CSQLView getSQLView() {
                return encapsulatedDataView.getSQLView();
            }

            public boolean isInner() {
                return encapsulatedDataView.isInner();
            }

            public void refresh() throws Exception {
                encapsulatedDataView.refresh();
            }

            public String getDisplaySQLSelectString() throws Exception {
                return encapsulatedDataView.getDisplaySQLSelectString();
            }
        }
    }
}

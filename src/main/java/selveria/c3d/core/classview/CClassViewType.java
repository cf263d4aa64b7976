/*
 * Installs a wrapper around the application's class view manager that adds named aliases of
 * existing class views, and exposes class views to the heap manager as a variable type. During
 * init the wrapper stores itself in the context under CLASS_VIEW_MANAGER and delegates most calls
 * to the manager it replaced. Start then registers a heap object, but only when a heap manager is
 * present. Heap variables added or removed through that object create or drop aliases, which the
 * wrapper merges into the view lists it returns.
 */
package selveria.c3d.core.classview;

import selveria.c3d.core.classview.base.CClassViewData;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.CClassViewManagerEvent;
import com.selveria.c3d.core.classview.CClassViewManagerException;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.classview.IClassViewManagerListener;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CClassViewType extends CAppObject
{
    /**
     * Context entry looked up in init; the heap object and type variable read the manager through
     * it on every call.
     */
    IContextObject classViewManager;
    
    /**
     * Wrapper built in init; heap variables add and remove aliases through it.
     */
    ClassViewManager newClassViewManager;

    public void init() throws Exception
    {
        super.init();
        classViewManager = getContextObject("CLASS_VIEW_MANAGER");
        // The wrapper's constructor stores itself in the context under CLASS_VIEW_MANAGER, in
        // place of the manager it wraps.
        newClassViewManager = new ClassViewManager((IClassViewManager)classViewManager.getObject());
    }
    
    
    public void start() throws Exception
    {
        super.start();
        IContextObject obj;
        // The heap object is registered only when a heap manager exists and init found a class
        // view manager.
        if((obj = getContextObject("HEAP_MANAGER")) != null
        && classViewManager != null)
        {
            ClassViewHeapObject classViewHeapObject = new ClassViewHeapObject(); 
            ((IHeapManager)obj.getObject()).registerHeapObject(classViewHeapObject);
        }
    }

    /**
     * Decorator over the previous manager: aliases live only in the two maps here, kept in step,
     * while other calls are delegated after translating an alias passed as parent into the view it
     * wraps.
     */
    class ClassViewManager implements IClassViewManager
    {
        /**
         * Maps each original class view to the list of its aliases; a key is removed once its list
         * becomes empty.
         */
        HashMap newClassViews = new HashMap();
        /**
         * Maps alias name to its ParamClassView; holds the same aliases as the lists in
         * newClassViews.
         */
        HashMap idsToParams = new HashMap();
        /**
         * Listeners registered through this wrapper; only these receive alias add and remove
         * events.
         */
        ArrayList listeners = new ArrayList();
        IClassViewManager oldClassViewManager;
        ClassViewManager(IClassViewManager oldClassViewManager)
        {
            this.oldClassViewManager = oldClassViewManager;
            context.setObject("CLASS_VIEW_MANAGER",this);
            // When the old manager removes a class view, each alias of it is removed too, so an
            // alias does not outlive its original.
            this.oldClassViewManager.addClassViewListener(new IClassViewManagerListener()
            {
                public void classViewChanged(CClassViewManagerEvent event)
                {
                    CClassView cv = event.getClassView();
                    ArrayList paramcvs = (ArrayList)newClassViews.get(cv);
                    if(paramcvs != null)
                    {
                        // Iterates a copy because removeParamClassView removes entries from this
                        // same list and may drop the list from the map.
                        List vs = (List)paramcvs.clone();
                        for(int i = 0; i < vs.size(); i++)
                        {
                            ParamClassView paramcv = (ParamClassView)vs.get(i);
                            if(paramcv != null && event.getEventType() == CClassViewManagerEvent.CLASS_VIEW_REMOVED)
                                removeParamClassView(paramcv.getName());
                        }
                    }
                }
            });
        }
        
        public String getClassViewTableName(CClassView classview)
        {
            return oldClassViewManager.getClassViewTableName(classview);
        }       
        
        private void reset()
        {
            newClassViews.clear();
            idsToParams.clear();
        }
        
        /**
         * Unwraps recursively, so an alias of an alias ends up wrapping the original view and
         * newClassViews is keyed only by non-alias views.
         */
        private CClassView getOriginalClassView(CClassView cv)
        {
            if(cv instanceof ParamClassView)
            {
                return getOriginalClassView(((ParamClassView)cv).encapsulatedClassView);
            }
            return cv;
        }
        
        public void addParamClassView(String name, CClassView cv)
        {
            cv = getOriginalClassView(cv);
            // Reusing a name replaces the old alias, firing REMOVED for it before ADDED fires
            // below; e.g. adding "q" for A, then "q" for B, leaves A with no aliases and B with
            // [q].
            removeParamClassView(name);
            ParamClassView paramcv = new ParamClassView(name, cv);
            
            ArrayList cvs = (ArrayList)newClassViews.get(cv);
            if(cvs == null)
            {
                cvs = new ArrayList();
                newClassViews.put(cv,cvs);
            }
            cvs.add(paramcv);
            idsToParams.put(name,paramcv);
            fireEvent(CClassViewManagerEvent.CLASS_VIEW_ADDED,paramcv);
        }
        
        public CClassView removeParamClassView(String name)
        {
            // Returns the removed alias, or null when no alias has that name; the old manager is
            // not consulted.
            ParamClassView paramcv = (ParamClassView)idsToParams.remove(name);
            if(paramcv != null)
            {
                List cvs = (List)newClassViews.get(paramcv.encapsulatedClassView);
                if(cvs != null)
                {
                    // REMOVED fires only if the alias was actually in its list.
                    if(cvs.remove(paramcv))
                    {
                        fireEvent(CClassViewManagerEvent.CLASS_VIEW_REMOVED,paramcv);
                    }
                    if(cvs.size() == 0)
                    {
                        newClassViews.remove(paramcv.encapsulatedClassView);
                    }
                }
            }
            return paramcv;            
        }
        
        public boolean areValidParents(CClass subclass, CClassView clsvw)
        {
            if(clsvw != null)
            {
                // An alias is recognized by name, and the old manager is asked about the view it
                // wraps instead.
                ParamClassView paramcls = (ParamClassView)idsToParams.get(clsvw.getName());
                if(paramcls != null)
                {
                    clsvw = paramcls.encapsulatedClassView;
                }
            }
            return oldClassViewManager.areValidParents(subclass,clsvw);
        }
        
        public CClassView getClassView(String name)
        {
            // Alias names shadow any view of the same name in the old manager.
            ParamClassView clsv = (ParamClassView)idsToParams.get(name);
            if(clsv != null)
            {
                return clsv;
            }   
            return oldClassViewManager.getClassView(name);
        }
        
        public CClassView[] getClassViews(CClass subclass)
        {
            // A null subclass returns null without asking the old manager.
            if(subclass == null)
                return null;
            return mergeParamClassViews(oldClassViewManager.getClassViews(subclass));
        }
        
        public CClassView[] getInheritedClassViews(CClassView classview)
        {
            return mergeParamClassViews(oldClassViewManager.getInheritedClassViews(classview));
        }
        
        /**
         * With no aliases the input is returned unchanged (null stays null); otherwise a new array
         * holds the given views followed by each one's aliases in order. Example: cvs [A, B] with
         * A aliased by a1 and a2 gives [A, B, a1, a2]; a null or empty input then gives an empty
         * array.
         */
        private CClassView[] mergeParamClassViews(CClassView [] cvs)
        {
            if(idsToParams.size() == 0)
                return cvs;
            ArrayList nxtcvs = new ArrayList();
            
            if(cvs != null && cvs.length > 0)
            {
                nxtcvs.addAll(Arrays.asList(cvs));
                
                for(int i = 0; i < cvs.length; i++)
                {
                    List cvalts = (List)newClassViews.get(cvs[i]);
                    if(cvalts != null)
                    {
                        nxtcvs.addAll(cvalts);
                    }
                }
            }
            
            CClassView [] aryclscv = new CClassView[nxtcvs.size()];
            nxtcvs.toArray(aryclscv);
            return aryclscv;
        }
        
        public CClassView[] getInheritedClassViews()
        {
            return mergeParamClassViews(oldClassViewManager.getInheritedClassViews());
        }

        public CClassView createClassView(CClassView parentclassview) throws CClassViewManagerException
        {
            if(parentclassview != null)
            {
                // Same alias-to-original translation as areValidParents, so the old manager
                // receives the wrapped view as parent rather than the alias.
                ParamClassView paramcls = (ParamClassView)idsToParams.get(parentclassview.getName());
                if(paramcls != null)
                {
                    parentclassview = paramcls.encapsulatedClassView;
                }
            }
            return oldClassViewManager.createClassView(parentclassview);
        }
        
        public CClassView createClassView(String name, CClass subclass,
                IView view, CSQLExpression expression,
                CClassView parentclassview, String keyfield)
        throws CClassViewManagerException
        {
            if(parentclassview != null)
            {
                ParamClassView paramcls = (ParamClassView)idsToParams.get(parentclassview.getName());
                if(paramcls != null)
                {
                    parentclassview = paramcls.encapsulatedClassView;
                }
            }
            return oldClassViewManager.createClassView(name,subclass,view,expression,parentclassview,keyfield);
        }
        
        public CClassView dropClassView(CClassView classview) throws CClassViewManagerException
        {            
            // When the old manager returns null, the alias with that name is removed and returned
            // instead, or null if there is none.
            CClassView outcv = oldClassViewManager.dropClassView(classview);
            return outcv == null ? removeInternalClassView(classview.getName()) : outcv;
        }
        
        public CClassView[] getClassViews()
        {
            return mergeParamClassViews(oldClassViewManager.getClassViews());
        }        
        
        private CClassView removeInternalClassView(String name)
        {
            return removeParamClassView(name);
        }
        
        public void addClassViewListener(IClassViewManagerListener listener)
        {
            // Registered on both: the old manager reports changes to its own views, while
            // fireEvent reports alias changes.
            oldClassViewManager.addClassViewListener(listener);
            listeners.add(listener);
        }
        
        public void removeClassViewListener(IClassViewManagerListener listener)
        {
            oldClassViewManager.removeClassViewListener(listener);
            listeners.remove(listener);
        }
        
        /**
         * The size is read once, so a listener added during dispatch is not called for this event.
         */
        private void fireEvent(int type, CClassView clsv)
        {
            CClassViewManagerEvent event = new CClassViewManagerEvent(type,clsv);
            int sz = listeners.size();
            for(int i = 0; i < sz; i++)
            {
                ((IClassViewManagerListener)listeners.get(i)).classViewChanged(event);
            }            
        }
        
        public CClassViewData toData(CClassView classview)
        {
            return oldClassViewManager.toData(classview);
        }
        
        /**
         * Named alias of a class view: it reports its own name, while class, key field, view and
         * parent come from the wrapped view.
         */
        class ParamClassView extends CClassView
        {
            CClassView encapsulatedClassView;
            String name;
            ParamClassView(String name, CClassView encapsulatedClassView)
            {
                this.encapsulatedClassView = encapsulatedClassView;
                this.name = name;
            }
            
            public String getName()
            {
                return name;
            }
            
            public CClass getViewClass()
            {
                return encapsulatedClassView.getViewClass();
            }
            
            public CSQLField getKeyField() throws Exception
            {
                return encapsulatedClassView.getKeyField();
            }
            
            public IView getView()
            {
                return encapsulatedClassView.getView();
            }
            
            public CClassView getParentClassView()
            {
                return encapsulatedClassView.getParentClassView();
            }
            
            /**
             * Prints the alias name, not the wrapped view's name.
             */
            public String toString() { return getName(); }
        }        
    }
    
    /**
     * Heap-facing adapter that lists the current class views as typed objects and turns heap
     * variable add and remove into alias add and remove on the wrapper.
     */
    class ClassViewHeapObject implements IHeapListObject
    {
        CClassViewVariable classViewVariable = new CClassViewVariable();
        public ITypeObject getTypeObject()
        {
            return classViewVariable;
        }
        public List getObjectList()
        {
            // A null array from the manager becomes a null list; otherwise a fixed-size list
            // backed by the array is returned.
            CClassView [] cvs = ((IClassViewManager)classViewManager.getObject()).getClassViews();
            if(cvs == null)
                return null;
            return Arrays.asList(cvs);
        } 
        
        public void addVariable(String variablename, Object perspectivevalue)
        {
            // The variable name becomes the alias name; the value must be a CClassView or the cast
            // throws.
            newClassViewManager.addParamClassView(variablename,(CClassView)perspectivevalue);
        }
        public void removeVariable(String variablename, Object perspectivevalue)
        {
            // Only the name is used; the value is ignored.
            newClassViewManager.removeParamClassView(variablename);
        }
        
        public String toString() { return getTypeObject().getObjectTypeName(); }
    }
    
    /**
     * Converts a class view, or the IView behind one, to a map of name and kind, and resolves such
     * a map back through the context's manager.
     */
    class CClassViewVariable implements ITypeVariable
    {
        private String CLASSVIEWID = "CLASSVIEWID";
        private String CLASSVIEWTYPE = "CLASSVIEWTYPE"; 
        public Class getObjectClass()
        {
            return CClassView.class;
        }
        public boolean canHandleObject(Object attachmentsrc)
        {
            boolean canHandle = false;
            if(attachmentsrc instanceof CClassView)
            {
                // A class view is handled only if the manager resolves its name.
                canHandle = ((IClassViewManager)classViewManager.getObject()).getClassView(((CClassView)attachmentsrc).getName()) != null ? true : false;
            }
            else if(attachmentsrc instanceof IView)
            {
                String viewname = ((IView)attachmentsrc).getName();
                // Strips the 8-character suffix "_CV_View" to get the class view name, e.g.
                // "Orders_CV_View" becomes "Orders".
                if(viewname.endsWith("_CV_View"))
                    viewname = viewname.substring(0,viewname.length()-8);
                CClassView cv = ((IClassViewManager)classViewManager.getObject()).getClassView(viewname);
                
                // Accepted only when a view of that name exists and its IView equals the given
                // object.
                canHandle = cv == null || cv.getView() == null || !cv.getView().equals(attachmentsrc) ? false : true;
            }
            return canHandle;
        }
        /**
         * Objects of any other type yield an empty map.
         */
        public Map getContentMap(Object attachmentsrc)
        {
            Map values = new HashMap();
            if(attachmentsrc instanceof CClassView)
            {
                values.put(CLASSVIEWID,((CClassView)attachmentsrc).getName());
                values.put(CLASSVIEWTYPE,"CCLASSVIEW");
            }
            else if(attachmentsrc instanceof IView)
            {
                String viewname = ((IView)attachmentsrc).getName();
                if(viewname.endsWith("_CV_View"))
                    viewname = viewname.substring(0,viewname.length()-8);
                values.put(CLASSVIEWID,viewname);
                values.put(CLASSVIEWTYPE,"IVIEW");
            }
            return values;
        } 
        public Object getObjectValue(Map values)
        {
            // Entries here are read as ITypeInstance wrappers whose object is the String, not as
            // the plain Strings that getContentMap puts; a missing id yields null.
            ITypeInstance typevalue = (ITypeInstance)values.get(CLASSVIEWID); 
            if(typevalue == null)
                return null;
            String classviewname = (String)typevalue.getObject();
            if(classviewname == null)
                return null;
            
            typevalue = (ITypeInstance)values.get(CLASSVIEWTYPE);
            if(typevalue != null)
            {
                String type = (String)typevalue.getObject();
                // An IVIEW kind resolves to the named class view's IView, or null if no view has
                // that name; a missing or other kind resolves to the class view itself.
                if(type != null && type.equals("IVIEW"))
                {
                    CClassView cv = ((IClassViewManager)classViewManager.getObject()).getClassView(classviewname);
                    return cv == null ? null : cv.getView();
                }
            }
            return ((IClassViewManager)classViewManager.getObject()).getClassView(classviewname);
        }
        public String getObjectTypeName()
        {
            // Also used as the heap object's toString text.
            return "ClassView";
        }
    }
}

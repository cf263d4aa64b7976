/*
 * Publishes class defaults data to the heap as a list of objects, with a type that turns each
 * entry into a name map and back. init looks up the class defaults manager and the heap manager
 * from the context. start reads those fields and registers the heap object only when both were
 * found. The heap object lists whatever the manager returns at the time of the call. Its type
 * resolves entries by name through the same manager, so both inner classes share the outer manager
 * field.
 */
package selveria.c3d.core.cclass.base;

import com.selveria.c3d.core.cclass.IClassDefaultsManager;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CClassDefaultsType extends CAppObject{
    /**
     * Null when the context has no CLASS_DEFAULTS_MANAGER entry. The inner classes use it without
     * their own check and rely on start registering them only when it is set.
     */
    private IClassDefaultsManager classDefaultsManager;
    private IHeapManager heapManager;
    
    public void init() throws Exception {
        super.init();
        
        // getContextObject is called twice, once for the null test and once to unwrap the object.
        classDefaultsManager = getContextObject("CLASS_DEFAULTS_MANAGER") == null ? null
                : (IClassDefaultsManager)getContextObject("CLASS_DEFAULTS_MANAGER").getObject();
        heapManager = getContextObject("HEAP_MANAGER") == null ? null
                : (IHeapManager)getContextObject("HEAP_MANAGER").getObject();
    }
    
    public void start() throws Exception {
        super.start();
        
        // Both managers must be present; otherwise nothing is registered and start returns without
        // error.
        if (heapManager != null) {
            if (classDefaultsManager != null) {
                ClassDefaultsHeapObject heapObject = new ClassDefaultsHeapObject();
                
                heapManager.registerHeapObject(heapObject);
            }
        }
    }
    
    /**
     * Each instance creates one ClassDefaultsType in its constructor and returns that same object
     * from getTypeObject.
     */
    private class ClassDefaultsHeapObject implements IHeapListObject{
        ClassDefaultsType type;
        
        public ClassDefaultsHeapObject() {
            super();
            type = new ClassDefaultsType();
        }
        
        /**
         * Copies the manager's array into a new list on every call. A null array gives null rather
         * than an empty list, while an empty array gives an empty list.
         */
        public List getObjectList() {
            CClassDefaultsData data[] = classDefaultsManager.getClassDefaultsData();
            if (data == null) {
                return null;
            }
            
            ArrayList retValue = new ArrayList();
            
            for (int i=0; i < data.length; i++) {
                retValue.add(data[i]);
            }
            
            return retValue;
        }
        
        public ITypeObject getTypeObject() {
            return type;
        }
        
        public void addVariable(String string, Object object) {
        }
        
        public void removeVariable(String string, Object object) {
        }
        
        public String toString() {
            return getTypeObject().getObjectTypeName();
        }
    }

    /**
     * Reduces class defaults data to a single NAME key and resolves it back by asking the manager
     * for that name.
     */
    private class ClassDefaultsType implements ITypeVariable{
        private String NAME = "NAME";
        
        public ClassDefaultsType() {
            super();
        }
        
        /**
         * Only the name goes into the map, so the other six fields are not carried. The argument
         * must be a CClassDefaultsData or the cast fails.
         */
        public Map getContentMap(Object object) {
            CClassDefaultsData data = (CClassDefaultsData)object;
            
            HashMap retValue = new HashMap();
            
            retValue.put(NAME,data.getName());
            
            return retValue;
        }
        
        /**
         * Expects the NAME entry to be an ITypeInstance holding the name string. For example, an
         * instance wrapping "Pipe" yields classDefaultsManager.getClassDefaultsData("Pipe"). A
         * missing entry yields null without calling the manager.
         */
        public Object getObjectValue(Map map) {
            ITypeInstance type = null;
            
            type = (ITypeInstance)map.get(NAME);
            if (type == null) {
                return null;
            }
            
            String name = (String)type.getObject();
            
            return classDefaultsManager.getClassDefaultsData(name);
        }
        
        public boolean canHandleObject(Object object) {
            return object instanceof CClassDefaultsData;
        }
        
        public Class getObjectClass() {
            return CClassDefaultsData.class;
        }
        
        public String getObjectTypeName() {
            return "ClassDefaultsData";
        }
    }

}

/*
 * Exposes the volumetric classes known to the volumetric class manager as a heap list, with a type
 * variable that turns each class into a name map and back. init looks up both managers from the
 * context, and either may end up null. start, which must follow init, registers the heap object
 * only when both managers were found. The heap object and the type variable read the outer
 * volumetricClassManager directly, which is why registration needs it.
 */
package selveria.c3d.core.volumetricclass.base;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;
import com.selveria.c3d.core.volumetricclass.CVolumetricClass;
import com.selveria.c3d.core.volumetricclass.IVolumetricClassManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CVolumetricClassType extends CAppObject {

    private IVolumetricClassManager volumetricClassManager;
    private IHeapManager heapManager;
    
    public void init() throws Exception {
        super.init();
        
        // Each lookup leaves its field null when the context object is absent, rather than
        // throwing.
        volumetricClassManager = getContextObject("VOLUMETRIC_CLASS_MANAGER") == null ? null
                : (IVolumetricClassManager)getContextObject("VOLUMETRIC_CLASS_MANAGER").getObject();
        heapManager = getContextObject("HEAP_MANAGER") == null ? null
                : (IHeapManager)getContextObject("HEAP_MANAGER").getObject();
    }    

    public void start() throws Exception {
        super.start();
        
        // Skipped unless both managers exist, because the heap object calls volumetricClassManager
        // on every list request.
        if(heapManager != null && volumetricClassManager != null) {
            
            VolumetricClassHeapObject heapObject = new VolumetricClassHeapObject();
            heapManager.registerHeapObject(heapObject);
        }
    }

    // Maps a volumetric class to and from its name
    private class VolumetricClassType implements ITypeVariable {
        private String NAME = "NAME";

        /**
         * The map holds only the class name, stored under the key "NAME".
         */
        public Map getContentMap(Object o) {
            CVolumetricClass volumetricClass = (CVolumetricClass)o;
            HashMap map = new HashMap();
            map.put(NAME, volumetricClass.getName());
            return map;
        }

        /**
         * On reading, the "NAME" entry is expected to be an ITypeInstance wrapping the name
         * string, which is then looked up in the manager; a missing entry gives null.
         */
        public Object getObjectValue(Map map) {
            ITypeInstance instance = (ITypeInstance)map.get(NAME);
            if(instance == null) {
                return null;
            }
            String name = (String)instance.getObject();
            return volumetricClassManager.getVolumetricClass(name);
        }

        public boolean canHandleObject(Object o) {
            return o instanceof CVolumetricClass;
        }

        public Class getObjectClass() {
            return CVolumetricClass.class;
        }

        public String getObjectTypeName() {
            return "VolumetricClass";
        }
    }

    private class VolumetricClassHeapObject implements IHeapListObject {
        VolumetricClassType type = new VolumetricClassType();

        public VolumetricClassHeapObject() {
        }

        /**
         * A fresh list is copied from the manager's array on each call, and a null array is passed
         * on as null.
         */
        public List getObjectList() {
            Object[] volumetricObjects = volumetricClassManager.getVolumetricObjects();
            if(volumetricObjects == null) {
                return null;
            }
            ArrayList list = new ArrayList();
            for(int i = 0; i < volumetricObjects.length; i++) {
                list.add(volumetricObjects[i]);
            }
            return list;
        }

        public ITypeObject getTypeObject() {
            return type;
        }

        /**
         * Prints the type name, "VolumetricClass".
         */
        public String toString() {
            return getTypeObject().getObjectTypeName();
        }

        public void addVariable(String name, Object value) {
        }

        public void removeVariable(String name, Object value) {
        }
    }
}

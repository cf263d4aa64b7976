/*
 * Connects the class relation defaults manager to the heap manager. init looks both up in the
 * context by key, and start registers a heap list object only if both were found, so init must run
 * first. The heap object lists the CClassRelationDefaultsData entries the manager returns and
 * supplies a type object that converts between entries and maps. That type object turns an entry
 * into a map holding only its name, and turns a map back into an entry by asking the manager for
 * that name.
 */
package selveria.c3d.core.classrelation.base;

import com.selveria.c3d.core.classrelation.IClassRelationDefaultsManager;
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

public class CClassRelationDefaultsType extends CAppObject {

    //The Class Relation Def. manager
    private IClassRelationDefaultsManager classRelationDefaultsManager;
    //Reference to heap manager
    private IHeapManager heapManager;

    public void init() throws Exception {
        super.init();
        // A missing context entry leaves the field null instead of failing; start then skips
        // registration.
        classRelationDefaultsManager = getContextObject("CLASS_RELATION_DEFAULTS_MANAGER") == null ? null
                : (IClassRelationDefaultsManager) getContextObject("CLASS_RELATION_DEFAULTS_MANAGER").getObject();
        heapManager = getContextObject("HEAP_MANAGER") == null ? null
                : (IHeapManager) getContextObject("HEAP_MANAGER").getObject();

    }

    public void start() throws Exception{
        super.start();

        //If the Heap Manager exists register the object with it
        if(heapManager!=null && classRelationDefaultsManager!=null){

            //Register the IHeapListObject Object
            IHeapListObject heapObject = new ClassRelationDefaultsHeapObject();
            // Registration happens once per start call, with a fresh heap object each time.
            heapManager.registerHeapObject(heapObject);
        }

    }


    private class ClassRelationDefaultsHeapObject implements IHeapListObject
    {
        /**
         * One type object per heap object, returned by every getTypeObject call.
         */
        ClassRelationDefaultsType type = new ClassRelationDefaultsType();

        public  ClassRelationDefaultsHeapObject(){

        }

        public List getObjectList()
        {
            // If the manager returns null, the method returns null instead of an empty list.
            CClassRelationDefaultsData[] cerd = classRelationDefaultsManager.getClassRelationDefaultsData();

            if(cerd == null)
                return null;

            // The entries are copied into a new list, so adding to or removing from the returned
            // list leaves the manager's array alone.
            ArrayList objectList = new ArrayList();

            for(int i=0; i< cerd.length; i++)
            {
                objectList.add(cerd[i]);
            }

            return objectList;
        }

        /**
         * Adding and removing variables has no effect for this object type.
         */
        public void addVariable(String variableName, Object object)
                        {

        }



        public void removeVariable(String variableName, Object object)
                        {


        }

        public ITypeObject getTypeObject()
        {
            return type;
        }

        public String toString(){
            // Always yields "ClassRelationDefaultsData", the type name below.
            return getTypeObject().getObjectTypeName();
        }
    }

    private class ClassRelationDefaultsType implements ITypeVariable
    {
        private String NAME = "NAME";

        public ClassRelationDefaultsType(){

        }

        public Map getContentMap(Object object)
        {
            CClassRelationDefaultsData cerd = (CClassRelationDefaultsData) object;

            Map contentMap = new HashMap();

            // Only the name goes into the map; the other three settings are recovered through the
            // manager lookup in getObjectValue.
            contentMap.put(NAME,cerd.getName());

            return contentMap;

        }

        public Object getObjectValue(Map contentMap)
        {
            // Reads the NAME entry as an ITypeInstance and unwraps its object as the name; a
            // missing entry gives null.
            ITypeInstance typeInstance =  (ITypeInstance) contentMap.get(NAME);

            if(typeInstance == null)
                return null;

            String cerdName = (String) typeInstance.getObject();

            // The result is whatever the manager holds under that name at call time.
            return classRelationDefaultsManager.getClassRelationDefaultsData(cerdName);
        }

        public boolean canHandleObject(Object object)
        {
            // instanceof is false for null, so null is not handled.
            if(object instanceof CClassRelationDefaultsData)
               return true;
            else
               return false;
        }

        public Class getObjectClass()
        {
            return CClassRelationDefaultsData.class;
        }

        public String getObjectTypeName()
        {
            return "ClassRelationDefaultsData";
        }
    }

}

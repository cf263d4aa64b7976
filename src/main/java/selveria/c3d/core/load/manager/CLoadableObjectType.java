package selveria.c3d.core.load.manager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeManager;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.HashMap;
import java.util.Map;

/** This class is responsible for creating a type of CLoadableObject variable
 * that can be used for serial store of CLoadableObject.
 */
public class CLoadableObjectType
    extends CAppObject {

    /**
     * Checked in init so that start can register the type without testing for a missing manager.
     */
    private IContextObject typeManager;

    public void init()
        throws Exception {

        super.init();
        typeManager = getContextObject("TYPE_MANAGER");
        if (typeManager == null) {
            CObjectMissingException objectMissingException;
            objectMissingException = new CObjectMissingException();
            objectMissingException.setObjectName("Type Manager");
            throw objectMissingException;
        }
    }

    public void start()
        throws Exception {

        super.start();
        // Registration waits for start, after init has confirmed that the type manager exists.
        // Each call to start registers a new instance.
        LoadableObjectType loadTypeObj = new LoadableObjectType();
        ITypeManager tm = (ITypeManager) typeManager.getObject();
        tm.registerTypeObject(loadTypeObj);
    }

    private class LoadableObjectType
        implements ITypeVariable {

        /**
         * getContentMap writes these keys and getObjectValue reads them, so both directions must
         * keep the same names.
         */
        public final String OBJECT_CLASS_NAME = "CLASS_NAME";
        public final String OBJECT_COMPONENT_ID = "COMPONENT_ID";

        private LoadableObjectType() {
        }

        /**
         * This method gets a map of the content of the
         * CLoadable Object
         * @param obj Object to get type  
         * @return Map of the object's class name and component id
         */
        public Map getContentMap(Object obj) {
            // obj must be a CLoadableObject, or this cast throws ClassCastException;
            // canHandleObject is the matching test.
            CLoadableObject loadable = (CLoadableObject) obj;
            // The values stored here are plain strings, while getObjectValue reads each entry back
            // as an ITypeInstance that wraps the string.
            HashMap objMap = new HashMap();
            objMap.put(OBJECT_CLASS_NAME, loadable.getClassName());
            objMap.put(OBJECT_COMPONENT_ID, loadable.getComponentID());
            return objMap;
        }

        /**
         * CLoadable Object instance is created from CLoadableObjectType
         * @param objMap Map of type instances
         * @return Object
         */
        public Object getObjectValue(Map objMap) {
            // A missing key gives null rather than an exception; a present entry must wrap a
            // String, or the casts below throw.
            ITypeInstance ti = (ITypeInstance) objMap.get(OBJECT_CLASS_NAME);
            if (ti == null) {
                return null;
            }
            ITypeInstance ti1 = (ITypeInstance) objMap.get(OBJECT_COMPONENT_ID);
            if (ti1 == null) {
                return null;
            }
            String className = (String) ti.getObject();
            String compomentId = (String) ti1.getObject();
            return new CLoadableObject(className, compomentId);
        }

        /**
         * This class will returns the Object class type.
         * @return Class
         */
        public Class getObjectClass() {
            return CLoadableObject.class;
        }

        /**
         * This method can handles a object
         * @param obj Object to be handles
         * @return boolean
         */
        public boolean canHandleObject(Object obj) {
            // null is not an instance of CLoadableObject, so null yields false.
            if (obj instanceof CLoadableObject) {
                return true;
            }
            return false;
        }

        /**
         * This method will return Object Type Name
         * @return String
         */
        public String getObjectTypeName() {
            // This name identifies the type to the type manager.
            return "LoadableObject";
        }
    }

}

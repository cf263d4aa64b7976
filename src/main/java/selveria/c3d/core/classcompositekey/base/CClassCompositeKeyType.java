/*
 * Makes composite keys available to the heap manager so they can be listed and rebuilt as typed
 * values. init looks up the composite-key and heap managers in the context. start registers a heap
 * object only when both were found, so init must run first. The heap object lists the keys the
 * composite-key manager returns. Its type turns a key into a map holding only its class name, and
 * turns such a map back into a key by looking the name up in the manager.
 */
package selveria.c3d.core.classcompositekey.base;

import com.selveria.c3d.core.classcompositekey.CClassCompositeKey;
import com.selveria.c3d.core.classcompositekey.IClassCompositeKeyManager;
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

@SuppressWarnings("unchecked")
public class CClassCompositeKeyType extends CAppObject
{

	private IClassCompositeKeyManager classCompositeKeyManager;

	private IHeapManager heapManager;

	public CClassCompositeKeyType()
	{
		super();
	}

	public void init() throws Exception
	{
		super.init();

		this.classCompositeKeyManager = getContextObject("CLASS_COMPOSITEKEY_MANAGER") == null ? null
				: (IClassCompositeKeyManager)getContextObject("CLASS_COMPOSITEKEY_MANAGER").getObject();

		this.heapManager = getContextObject("HEAP_MANAGER") == null ? null
				: (IHeapManager)getContextObject("HEAP_MANAGER").getObject();
	}

	public void start() throws Exception
	{
		super.start();

		// If either manager is missing, no heap object is created, so neither inner class is
		// instantiated and nothing dereferences a null manager.
		if (this.heapManager != null && this.classCompositeKeyManager != null)
		{
			ClassCompositeKeyHeapObject classCompositeKeyHeapObject = new ClassCompositeKeyHeapObject();
			this.heapManager.registerHeapObject(classCompositeKeyHeapObject);
		}
	}

	private class ClassCompositeKeyType implements ITypeVariable
	{
		private String CLASS_NAME = "CLASS_NAME";

		public ClassCompositeKeyType()
		{
		}

		/**
		 * Only the class name is stored; a key whose class name is Order yields a map with
		 * CLASS_NAME mapped to Order.
		 */
		public Map getContentMap(Object object)
		{
			CClassCompositeKey classCompositeKey = (CClassCompositeKey)object;
			HashMap contentMap = new HashMap();
			contentMap.put(this.CLASS_NAME, classCompositeKey.getClassName());

			return contentMap;
		}

		public Object getObjectValue(Map contentMap)
		{
			// The incoming map holds type instances wrapping the value, not the raw name
			// getContentMap stores; a missing entry yields null.
			ITypeInstance classNameTypeInstance = (ITypeInstance) contentMap.get(this.CLASS_NAME);
			if (classNameTypeInstance == null)
			{
				return null;
			}

			String className = (String)classNameTypeInstance.getObject();
			// The key is resolved against the manager at call time, so the result reflects the
			// manager's current keys.
			return classCompositeKeyManager.getClassCompositeKey(className);
		}

		public boolean canHandleObject(Object object)
		{
			if (object instanceof CClassCompositeKey)
			{
				return true;
			}

			return false;
		}

		public Class getObjectClass()
		{
			return CClassCompositeKey.class;
		}

		public String getObjectTypeName()
		{
			return "ClassCompositeKey";
		}
	}

	private class ClassCompositeKeyHeapObject implements IHeapListObject
	{
		ClassCompositeKeyType type = new ClassCompositeKeyType();

		public ClassCompositeKeyHeapObject()
		{
		}

		/**
		 * Adding and removing variables does nothing here; the list always comes from the manager.
		 */
		public void addVariable(String name, Object object)
		{

		}

		public void removeVariable(String name, Object object)
		{

		}

		public List getObjectList()
		{
			CClassCompositeKey[] classCompositeKeys = classCompositeKeyManager.getClassCompositeKeys();
			// A null array from the manager is passed on as null, not turned into an empty list.
			if (classCompositeKeys == null)
			{
				return null;
			}

			ArrayList list = new ArrayList();
			for (int i = 0; i < classCompositeKeys.length; i++)
			{
				list.add(classCompositeKeys[i]);
			}

			return list;
		}

		public ITypeObject getTypeObject()
		{
			return type;
		}

		public String toString()
		{
			return this.getTypeObject().getObjectTypeName();
		}
	}
}

/*
 * Base for a type whose data-class instances are exposed to the type and heap managers. init
 * fetches both managers from the context and throws CObjectMissingException if either is absent.
 * start then registers two adapters: a TypeVariable, which converts objects to and from field
 * maps, with the type manager, and a HeapObject, which lists getAll(), with the heap manager.
 * Subclasses supply the data class, name, list and map conversion, and may build on toMap and
 * simpleFromMap.
 */
package selveria.c3d.core.generics;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeManager;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CAbstractType<T> extends CAppObject
{
	private IContextObject typeManager;
	private IContextObject heapManager;

	public void init() throws Exception
	{
		super.init();

		heapManager = getContextObject("HEAP_MANAGER");
		if (heapManager == null)
		{
			CObjectMissingException e_ = new CObjectMissingException();
			e_.setObjectName("HEAP_MANAGER");
			throw e_;
		}

		typeManager = getContextObject("TYPE_MANAGER");
		if (typeManager == null)
		{
			CObjectMissingException e_ = new CObjectMissingException();
			e_.setObjectName("TYPE_MANAGER");
			throw e_;
		}
	}

	public void start() throws Exception
	{
		super.start();

		if (typeManager != null)
		{
			ITypeVariable type_ = new TypeVariable();
			((ITypeManager) typeManager.getObject()).registerTypeObject(type_);
		}

		if (heapManager != null)
		{
			IHeapListObject hobj_ = new HeapObject();
			((IHeapManager) heapManager.getObject()).registerHeapObject(hobj_);
		}
	}

	public abstract List<T> getAll();
	public abstract T fromMap(Map<String, ITypeInstance> map);
	public abstract String getName();
	public abstract Class<T> getDataClass();

	protected Map<String, Object> toMap(T _in)
	{
		Map<String, Object> resultMap = new HashMap<String, Object>();

		// Only fields declared on the data class itself are read, not inherited ones, and a field
		// that cannot be read is left out of the map.
		Field[] fields = this.getDataClass().getDeclaredFields();

		for (Field f : fields) {
			try {
				f.setAccessible(true);
				resultMap.put(f.getName(), f.get(_in));
			} catch (IllegalAccessException ignore) {
			}
		}

		return resultMap;
	}

	/**
	 * Needs a no-argument constructor. Fields with no entry or a null entry keep their defaults.
	 * Any other failure makes the whole result null, for example a value of the wrong type making
	 * set throw IllegalArgumentException.
	 */
	protected T simpleFromMap(Map<String, ITypeInstance> map)
	{
		try {
			T result = this.getDataClass().newInstance();

			Field[] fields = this.getDataClass().getDeclaredFields();

			for (Field f : fields) {
				f.setAccessible(true);

				try {
					if (map.get(f.getName()) != null) {
						f.set(result, map.get(f.getName()).getObject());
					}
				} catch (IllegalAccessException ignore) {
				}
			}

			return result;
		} catch (Exception ex) {
			return null;
		}
	}


	private class TypeVariable implements ITypeVariable
	{
		@Override
		public Map getContentMap(Object _obj)
		{
			return toMap((T) _obj);
		}

		@Override
		public Object getObjectValue(Map _map)
		{
			return fromMap(_map);
		}

		@Override
		public boolean canHandleObject(Object _obj)
		{
			// Null is never handled; instances of subclasses of the data class are.
			return (_obj == null)? false : getDataClass().isAssignableFrom(_obj.getClass());
		}

		@Override
		public Class<T> getObjectClass()
		{
			return CAbstractType.this.getDataClass();
		}

		@Override
		public String getObjectTypeName()
		{
			return CAbstractType.this.getName();
		}
	}

	private class HeapObject implements IHeapListObject
	{
		/**
		 * This TypeVariable is its own instance, separate from the one registered with the type
		 * manager in start.
		 */
		CAbstractType<T>.TypeVariable type = new TypeVariable();

		public List getObjectList()
		{
			return getAll();
		}

		public ITypeObject getTypeObject()
		{
			return type;
		}

		public String toString()
		{
			return getTypeObject().getObjectTypeName();
		}

		public void addVariable(String _varName, Object _obj)
		{
			
		}

		public void removeVariable(String _varName, Object _obj)
		{
			
		}

	}

}

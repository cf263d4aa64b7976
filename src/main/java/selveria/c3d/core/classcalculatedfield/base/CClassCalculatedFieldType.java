/*
 * Publishes calculated fields to the heap manager as a listable type. init looks up the calculated
 * field manager and the heap manager in the context. start registers a heap object only when both
 * were found, so init must run before start. The heap object lists all fields from the manager,
 * and its type turns a field into a map holding its class name, then back into what the manager
 * returns for that class.
 */
package selveria.c3d.core.classcalculatedfield.base;

import com.selveria.c3d.core.classcalculatedfield.CClassCalculatedField;
import com.selveria.c3d.core.classcalculatedfield.IClassCalculatedFieldManager;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CClassCalculatedFieldType extends CAppObject {
	
	private IClassCalculatedFieldManager classCalculatedFieldManager;
	private IHeapManager heapManager;
	
	public CClassCalculatedFieldType() {
		
	}
	
	@Override
	public void init() throws Exception {
		super.init();
		IContextObject classCalculatedFieldManagerObject = getContextObject("CLASS_CALCULATEDFIELD_MANAGER");
		// A missing context entry leaves the field null instead of failing, and start checks for
		// that.
		classCalculatedFieldManager = classCalculatedFieldManagerObject == null ? null : (IClassCalculatedFieldManager)classCalculatedFieldManagerObject.getObject();
		IContextObject heapObject = getContextObject("HEAP_MANAGER");
		heapManager = heapObject == null ? null : (IHeapManager)heapObject.getObject();
	}

	@Override
	public void start() throws Exception {
		super.start();
		if(heapManager != null && classCalculatedFieldManager != null){
			ClassCalculatedFieldHeapObject heapObject = new ClassCalculatedFieldHeapObject();
			heapManager.registerHeapObject(heapObject);
		}
	}
	
	private class ClassCalculatedFieldHeapObject implements IHeapListObject{
		
		ClassCalculatedFieldType type;

		public ClassCalculatedFieldHeapObject(){
			type = new ClassCalculatedFieldType();
		}
		
		@Override
		public List getObjectList() {
			CClassCalculatedField[] cClassCalculatedFields = classCalculatedFieldManager.getClassCalculatedFields();
			if(cClassCalculatedFields == null){
				// A null array from the manager is passed on as null, not as an empty list.
				return null;
			}
			List l = new ArrayList();
			for (int i = 0; i < cClassCalculatedFields.length; i++) {
				l.add(cClassCalculatedFields[i]);
			}
			return l;
		}

		@Override
		public ITypeObject getTypeObject() {
			return type;
		}
		
		@Override
		public String toString() {
			return getTypeObject().getObjectTypeName();
		}
		
		public void addVariable(String serverAddress, Object value){
		}
		
		public void removeVariable(String serverAddress, Object value){
		}
		
	}
	
	private  class ClassCalculatedFieldType implements ITypeVariable{
		/**
		 * Key under which getContentMap stores the class name and getObjectValue reads it back.
		 */
		private String CLASS_NAME = "CLASS_NAME";

		@Override
		public Map getContentMap(Object object) {
			// The cast is unchecked; canHandleObject is the guard for accepting only calculated
			// fields.
			CClassCalculatedField ccf = (CClassCalculatedField)object;
			Map map = new HashMap();
			map.put(CLASS_NAME, ccf.getClassName());
			return map;
		}

		@Override
		public Object getObjectValue(Map map) {
			ITypeInstance instance = (ITypeInstance)map.get(CLASS_NAME);
			if(instance == null){
				return null;
			}
			String className = (String)instance.getObject();
			// Rebuilds the value from the class name alone, returning whatever the manager gives
			// for that name rather than the single field that was mapped. A map without the
			// CLASS_NAME entry returns null earlier.
			return classCalculatedFieldManager.getClassCalculatedFields(className);
		}

		@Override
		public boolean canHandleObject(Object object) {
			return object instanceof CClassCalculatedField;
		}

		public Class getObjectClass() {
			return CClassCalculatedField.class;
		}
		
		public String getObjectTypeName() {
			return "ClassCalculatedField";
		}
	}
	
}

/*
 * Exposes aggregations to the heap as a typed object list. init looks up the aggregation manager
 * and heap manager in the context, and start registers an AggregationHeapObject only when both
 * were found. The heap object lists the aggregations held by the manager and hands out one
 * AggregationType, which flattens a CAggregation into a map of named fields and turns such a map
 * back into an aggregation by looking up its NAME entry.
 */
package selveria.c3d.core.aggregation.base;

import com.selveria.c3d.core.aggregation.CAggregation;
import com.selveria.c3d.core.aggregation.IAggregationManager;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAggregationType extends CAppObject {

	private IAggregationManager newAggregationManager;
	private IHeapManager heapManager;
	
	public CAggregationType() {
	}

	public void init() throws Exception {
		super.init();
		// A missing context entry leaves the field null instead of failing; the later null check
		// in start depends on this.
		newAggregationManager = getContextObject("AGGREGATION_MANAGER") != null ? (IAggregationManager)getContextObject("AGGREGATION_MANAGER").getObject() : null;
		heapManager = getContextObject("HEAP_MANAGER") != null ? (IHeapManager)getContextObject("HEAP_MANAGER").getObject() : null;
	}

	public void start() throws Exception {
		super.start();
		// Both managers are needed, because the heap object's list and the type's lookup both call
		// the aggregation manager; if either is absent, nothing is registered.
		if((heapManager != null) && (newAggregationManager != null)){
			AggregationHeapObject aggHeapObject = new AggregationHeapObject();
			heapManager.registerHeapObject(aggHeapObject);
		}
	}
	private class AggregationType implements ITypeVariable {

		private String NAME="NAME";
		private String ISSYSTEM="ISSYSTEM";
		private String PARENTCLASS="PARENTCLASS";
		private String CHILDCLASS="CHILDCLASS";
		private String SQLSELECTSTRING="SQLSELECTSTRING";
		private String PRIMARYKEY="PRIMARYKEY";
		private String AGGREGATIONKEY="AGGREGATIONKEY";
		private String CLASSRELATION="CLASSRELATION";
		
		public AggregationType() {
		}
		/**
		 * The cast is unchecked, so an argument that is not a CAggregation throws
		 * ClassCastException; canHandleObject is the test for this.
		 */
		public Map getContentMap(Object o) {
			CAggregation ain = (CAggregation)o;
			HashMap nm = new HashMap();
			nm.put(NAME, ain.getName());
			nm.put(ISSYSTEM, ain.isSystem());
			nm.put(PARENTCLASS, ain.getParentClass());
			nm.put(CHILDCLASS, ain.getChildClass());
			nm.put(SQLSELECTSTRING, ain.getSqlSelectString());
			nm.put(PRIMARYKEY, ain.getPrimaryKey());
			nm.put(AGGREGATIONKEY, ain.getAggregationKey());
			nm.put(CLASSRELATION, ain.getClassRelation());
			return nm;
		}

		/**
		 * Only the NAME entry is read, and it must be an ITypeInstance wrapping a String; if NAME
		 * is absent the result is null and the manager is not asked.
		 */
		public Object getObjectValue(Map map) {
			ITypeInstance instance = (ITypeInstance)map.get(NAME);
			if(instance==null){ return null;}
			String str = (String)instance.getObject();
			return newAggregationManager.getAggregation(str);
		}

		public boolean canHandleObject(Object o) {
			return o instanceof CAggregation;
		}

		public Class getObjectClass() {
			return CAggregation.class;
		}

		public String getObjectTypeName() {
			return "Aggregation";
		}

	}
	
	private class AggregationHeapObject implements IHeapListObject{

		AggregationType type;

		public AggregationHeapObject(){
			type = new AggregationType();
		}
		public List getObjectList() {
			CAggregation[] allAggregations = newAggregationManager.getAllAggregations();
			// A null array from the manager is passed on as null, not as an empty list.
			if(allAggregations == null){
				return null;
			}
			return Arrays.asList(allAggregations);
		}

		public ITypeObject getTypeObject() {
			return type;
		}
		public String toString(){
			return getTypeObject().getObjectTypeName();
		}
		/**
		 * Variables are not stored; both methods do nothing.
		 */
		public void addVariable(String s, Object obj){}
		public void removeVariable(String s, Object obj){}

	}

}

/*
 * Replaces the context's snippet manager with a wrapper that delegates every call to the previous
 * manager and adds named aliases of existing snippets. It also registers, with the type manager,
 * converters that turn snippets, snippet data, parameters and properties into content maps and
 * back. init must run before start, because start reads the typeManager and snippetManager fields
 * that init sets. Once start has registered the heap list object, heap variables added or removed
 * under an id create or drop an alias of that name in the wrapper.
 */
package selveria.c3d.core.snippet.manager;

import selveria.c3d.core.database.CDeleteRangeRequest;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.snippet.CSnippet;
import com.selveria.c3d.core.snippet.CSnippetData;
import com.selveria.c3d.core.snippet.CSnippetManagerEvent;
import com.selveria.c3d.core.snippet.CSnippetManagerException;
import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.CSnippetParameterIMP;
import com.selveria.c3d.core.snippet.CSnippetProperty;
import com.selveria.c3d.core.snippet.ISnippetAgent;
import com.selveria.c3d.core.snippet.ISnippetManager;
import com.selveria.c3d.core.snippet.ISnippetManagerListener;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeManager;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* CSnippetType registers the snippet related types with the type manager
* and exposes snippets to the heap manager.
*/
public class CSnippetType extends CAppObject {

	/**
	 * The wrapper created in init. Heap variable changes and CSnippetVariable lookups call it
	 * directly rather than going through the context.
	 */
	private SnippetManager newSnippetManager;
	private IContextObject snippetManager;
	private IContextObject typeManager;
	
	@Override
	public void init() throws Exception {
		super.init();
		// This is read before the wrapper is constructed. The constructor wraps the object this
		// entry holds at that moment, then sets the context entry to itself.
		this.snippetManager = getContextObject("SNIPPET_MANAGER");
		this.typeManager = getContextObject("TYPE_MANAGER");
		this.newSnippetManager = new SnippetManager((ISnippetManager)this.snippetManager.getObject());
	}
	
	@Override 
	public void start() throws Exception {
		super.start();
		IContextObject heapManager = getContextObject("HEAP_MANAGER");
		// The heap object is registered only when both context entries exist. The type objects
		// below are registered in either case.
		if (heapManager != null && this.snippetManager != null) {
			SnippetHeapObject heap = new SnippetHeapObject();
			((IHeapManager)heapManager.getObject()).registerHeapObject(heap);
		}
		((ITypeManager)this.typeManager.getObject()).registerTypeObject(new CSnippetPropertyVariable());
		((ITypeManager)this.typeManager.getObject()).registerTypeObject(new CSnippetParameterVariable());
		((ITypeManager)this.typeManager.getObject()).registerTypeObject(new CSnippetDataVariable());
		((ITypeManager)this.typeManager.getObject()).registerTypeObject(new CSnippetVariable());
	}
		
	/** 
	* Wraps the original ISnippetManager and replaces it in the context. All methods
	* delegate to the original manager. In addition it keeps parameter snippets, i.e.
	* named aliases of existing snippets added as heap variables, which are resolved
	* by getSnippet() and executeSnippet() and merged into getSnippetsOfType().
	*/
	private class SnippetManager implements ISnippetManager {	
		
		/**
		 * Maps each underlying snippet to the aliases that wrap it. Keys are always unwrapped by
		 * getOriginalSnippet, so a removal event for a real snippet finds every alias of it. An
		 * entry is dropped once its list becomes empty.
		 */
		private HashMap<CSnippet, ArrayList<ParamSnippet>> newSnippets = new HashMap<CSnippet, ArrayList<ParamSnippet>>();
		/**
		 * Maps alias name to alias. getSnippet and executeSnippet check it before the wrapped
		 * manager, so an alias shadows a real snippet with the same name.
		 */
		private HashMap<String, ParamSnippet> idsToParams = new HashMap<String, ParamSnippet>();
		/**
		 * Stays null until the first listener is added through the wrapper. These listeners get
		 * alias events from fireEvent; they are also registered on the wrapped manager for its own
		 * events.
		 */
		private ArrayList<ISnippetManagerListener> listeners;
		private ISnippetManager oldSnippetManager; 
		
		private SnippetManager(ISnippetManager oldSnippetManager) {
			this.oldSnippetManager = oldSnippetManager;
			CSnippetType.this.context.setObject("SNIPPET_MANAGER", this);
			
			// drop parameter snippets whose underlying snippet was removed (event type 1)
			this.oldSnippetManager.addSnippetManagerListener(new ISnippetManagerListener() {
				@Override
				public void snippetEventFired(CSnippetManagerEvent evt) {
					CSnippet snippet = evt.getSnippet();
					ArrayList<ParamSnippet> params = newSnippets.get(snippet);
					if (params != null) {
						// The list is cloned because removeParamSnippet removes entries from this
						// same list while the loop runs. Iterating the live list would throw
						// ConcurrentModificationException.
						for (ParamSnippet param : (List<ParamSnippet>) params.clone()) {
							// The event type is checked per element, so for any event other than
							// SNIPPET_REMOVED the loop runs but changes nothing.
							if (param != null && evt.getType() == CSnippetManagerEvent.SNIPPET_REMOVED) {							
								removeParamSnippet(param.getName());
							}
						}
					}
				}
			});
		}
		
		@Override
		public void addSnippetManagerListener(ISnippetManagerListener l) {
			this.oldSnippetManager.addSnippetManagerListener(l);
			if (this.listeners == null) {
				this.listeners = new ArrayList<ISnippetManagerListener>();
			}
			this.listeners.add(l);
		}

		@Override
		public CSnippet createSnippet(CSnippetData snippetData) throws CSnippetManagerException {
			return this.oldSnippetManager.createSnippet(snippetData);
		}

		@Override
		public CSnippetParameter createSnippetParameter(String name, String dataType) {
			return this.oldSnippetManager.createSnippetParameter(name, dataType);
		}

		@Override
		public CSnippetParameter createSnippetParameter(String name, String dataType, String alias) {
			return this.oldSnippetManager.createSnippetParameter(name, dataType, alias);
		}

		@Override
		public CSnippetParameter createSnippetParameter(String name, String dataType, String alias, String accessType) {
			return this.oldSnippetManager.createSnippetParameter(name, dataType, alias, accessType);
		}

		@Override
		public Object executeSnippet(CSnippet snippet, Object[][] res) throws CSnippetManagerException {
			// The lookup is by name only. For an alias "total" wrapping snippet "sum", "sum" runs.
			// A real snippet whose name equals an alias name also runs the alias's target.
			ParamSnippet param = this.idsToParams.get(snippet.getName());
			if (param != null) {
				return this.oldSnippetManager.executeSnippet(param.encapsulatedSnippet, res);	
			}
			return this.oldSnippetManager.executeSnippet(snippet, res);	
		}

		@Override
		public Object executeSnippet(CSnippet snippet, Object[][] input, boolean clearOptionalParams)
				throws CSnippetManagerException {
			ParamSnippet param = this.idsToParams.get(snippet.getName());
			if (param != null) {
				return this.oldSnippetManager.executeSnippet(param.encapsulatedSnippet, input, clearOptionalParams);	
			}
			return this.oldSnippetManager.executeSnippet(snippet, input, clearOptionalParams);	
		}
		@Override
		public Object executeSnippet(CSnippet source, String resolver, String path, boolean add, ArrayList<CDeleteRangeRequest> changes)
				throws CSnippetManagerException {
			// Unlike the other overloads, this one passes the source through without resolving
			// aliases.
			return this.oldSnippetManager.executeSnippet(source, resolver, path, add, changes);
		}

		@Override
		public CSnippet getSnippet(String name) {
			// Returns the wrapped snippet, not the alias object, so callers never receive a
			// ParamSnippet from this method.
			ParamSnippet param = this.idsToParams.get(name);
			if (param != null) {
				return param.encapsulatedSnippet;
			}
			return this.oldSnippetManager.getSnippet(name);
		}

		@Override
		public ISnippetAgent getSnippetAgent(String type) {
			return this.oldSnippetManager.getSnippetAgent(type);
		}

		@Override
		public String[] getSnippetTypes() {
			return this.oldSnippetManager.getSnippetTypes();
		}

		@Override
		public CSnippet[] getSnippetsOfType(String type) {
			// When aliases exist, merged holds the type's real snippets plus every alias
			// regardless of type. It is null only when there are no aliases and the wrapped
			// manager returned null.
			CSnippet[] merged = mergeParamSnippets(this.oldSnippetManager.getSnippetsOfType(type));
			if (merged == null || this.idsToParams.size() == 0) {
				return merged;
			}
			// Aliases are kept only when their wrapped snippet is of the requested type.
			ArrayList<CSnippet> ofType = new ArrayList<CSnippet>();
			for (CSnippet snip : merged) {
				// Types match ignoring case, as in the original manager.
				if (!(snip instanceof ParamSnippet) || snip.getType().equalsIgnoreCase(type)) {
					ofType.add(snip);
				}
			}
			return ofType.toArray(new CSnippet[ofType.size()]);
		}

		@Override
		public void registerSnippetAgent(ISnippetAgent sa, String type) {
			this.oldSnippetManager.registerSnippetAgent(sa, type);
		}

		@Override
		public CSnippet removeSnippet(CSnippet snippet) throws CSnippetManagerException {
			// A null result makes the call fall back to removing an alias by name. If the wrapped
			// manager fires SNIPPET_REMOVED for a real snippet, the constructor's listener also
			// drops that snippet's aliases.
			CSnippet snip = this.oldSnippetManager.removeSnippet(snippet);
			if (snip == null) {
				return removeParamSnippet(snippet.getName());
			}
			return snip;
		}

		@Override
		public void removeSnippetManagerListener(ISnippetManagerListener l) {
			this.oldSnippetManager.removeSnippetManagerListener(l);
			if (this.listeners != null) {
				this.listeners.remove(l);
			}
		}

		@Override
		public void unregisterSnippetAgent(ISnippetAgent sa, String type) {
			this.oldSnippetManager.unregisterSnippetAgent(sa, type);
		}	
		
		/**
		 * Chains are flattened. Adding "b" with an alias "a" of snippet S makes "b" wrap S
		 * directly and files it under S. Reusing a name first removes the old alias, which fires
		 * SNIPPET_REMOVED before SNIPPET_ADDED.
		 */
		private void addParamSnippet(String name, CSnippet snippet) {
			CSnippet encapsulatedSnippet = getOriginalSnippet(snippet);
			removeParamSnippet(name);
			ParamSnippet newSnippet = new ParamSnippet(name, encapsulatedSnippet);
			
			ArrayList<ParamSnippet> list = this.newSnippets.get(encapsulatedSnippet);
			if (list == null) {
				list = new ArrayList<ParamSnippet>();
				this.newSnippets.put(encapsulatedSnippet, list);
			}
			list.add(newSnippet);
			// Reusing a name points this map at the new alias. The earlier alias was removed
			// above.
			this.idsToParams.put(name, newSnippet);
			fireEvent(CSnippetManagerEvent.SNIPPET_ADDED, newSnippet);
		}
		
		/**
		 * Only listeners added through the wrapper hear alias events. The loop reads the size
		 * once, before the first listener is called.
		 */
		private void fireEvent(int type, CSnippet newSnippet) {
			if (this.listeners == null) {
				return;
			}
			CSnippetManagerEvent evt = new CSnippetManagerEvent(type, newSnippet);
			for (int i = 0, isize = this.listeners.size(); i < isize; i++) {
				this.listeners.get(i).snippetEventFired(evt);
			}		
		}
		
		private CSnippet getOriginalSnippet(CSnippet snippet) {
			// Recurses until it reaches the first object that is not a ParamSnippet.
			return snippet instanceof ParamSnippet ? getOriginalSnippet(((ParamSnippet)snippet).encapsulatedSnippet) : snippet;
		}
		
		/**
		 * With no aliases, the input is returned as is, even when null. Otherwise a new array
		 * holds the originals followed by the aliases, in HashMap iteration order, which is
		 * unspecified.
		 */
		private CSnippet[] mergeParamSnippets(CSnippet[] original) {
			if (this.idsToParams.size() == 0) {
				return original;
			}
			
			ArrayList<CSnippet> mergedSnippets = new ArrayList<CSnippet>();
			if (original != null && original.length > 0) {
				mergedSnippets.addAll(Arrays.asList(original));
			}
			
			// Each alias is appended once after the original snippets.
			for (ParamSnippet param : this.idsToParams.values()) {
				mergedSnippets.add(param);
			}
			CSnippet[] result = new CSnippet[mergedSnippets.size()];
			mergedSnippets.toArray(result);
			return result;
		}
		
		/**
		 * Returns null and fires nothing for an unknown name. SNIPPET_REMOVED fires only when the
		 * alias was actually in its snippet's list.
		 */
		private CSnippet removeParamSnippet(String name) {
			ParamSnippet param = this.idsToParams.remove(name);			
			if (param != null) {
				List<ParamSnippet> list = this.newSnippets.get(param.encapsulatedSnippet);		
				if (list != null) {
					if (list.remove(param)) {
						fireEvent(CSnippetManagerEvent.SNIPPET_REMOVED, param);
					}
					if (list.size() == 0) {
						this.newSnippets.remove(param.encapsulatedSnippet);
					}
				}
			}
			return param;
		}

		@Override
		public CSnippetData toData(CSnippet snippet) {
			return this.oldSnippetManager.toData(snippet);
		}	
		
		@Override
		public CSnippet[] getSnippets() {
			// Only the wrapped manager's snippets are returned here, so aliases are absent from
			// this list and from the heap's object list built from it.
			return this.oldSnippetManager.getSnippets();
		}	
		
		/**
		 * Keeps its own name and delegates caption, description, parameters, properties and type
		 * to the wrapped snippet. It can therefore pass type filters as that snippet.
		 */
		private class ParamSnippet extends CSnippet {
			private CSnippet encapsulatedSnippet;
			private String name;
			
			private ParamSnippet(String name, CSnippet encapsulatedSnippet) {
				super();
				this.encapsulatedSnippet = encapsulatedSnippet;
				this.name = name;
			}
			@Override
			public String getCaption() {
				return this.encapsulatedSnippet.getCaption();
			}
			@Override
			public String getDescription() {
				return this.encapsulatedSnippet.getDescription();
			}
			@Override
			public String getName() {
				return this.name;
			}
			@Override
			public CSnippetParameter[] getParameters() {
				return this.encapsulatedSnippet.getParameters();
			}
			@Override
			public CSnippetProperty[] getProperties() {
				return this.encapsulatedSnippet.getProperties();
			}
			@Override
			public String getType() {
				return this.encapsulatedSnippet.getType();
			}
			public String toString() {
				return getName();
			}
		}	
	}
	
	/** 
	* Exposes the stored snippets to the heap manager. Variables added to or
	* removed from the heap become parameter snippets of the snippet manager.
	*/
	private class SnippetHeapObject implements IHeapListObject {

		private CSnippetVariable snippetVariable = new CSnippetVariable();
		
		@Override
		public ITypeObject getTypeObject() {
			return this.snippetVariable;
		}

		@Override
		public List getObjectList() {
			// The manager is read from the context on every call instead of being cached.
			ISnippetManager snipManager = (ISnippetManager)CSnippetType.this.snippetManager.getObject();
			CSnippet[] snippets = snipManager.getSnippets();
			if (snippets != null) {
				return new ArrayList<CSnippet>(Arrays.asList(snippets));				
			}
			// Returns null rather than an empty list when the manager has no snippet array.
			return null;
		}

		@Override
		public void addVariable(String id, Object value) {
			// The heap id becomes the alias name. A value that is not a CSnippet throws
			// ClassCastException here.
			CSnippetType.this.newSnippetManager.addParamSnippet(id, (CSnippet)value);
		}

		@Override
		public void removeVariable(String id, Object value) {
			// The value is ignored; the alias is found and removed by id alone.
			CSnippetType.this.newSnippetManager.removeParamSnippet(id);
		}		
		
		public String toString() {
			return getTypeObject().getObjectTypeName();
		}		
	}
	
	private class CSnippetVariable implements ITypeVariable {
		private String NAME = "NAME";
		@Override
		public Class getObjectClass() {
			return CSnippet.class;
		}

		@Override
		public boolean canHandleObject(Object obj) {
			return obj instanceof CSnippet;
		}

		@Override
		public Map getContentMap(Object obj) {
			// Only the name is stored. A snippet is rebuilt by looking that name up again, not by
			// copying its contents.
			CSnippet snip = (CSnippet)obj;
			HashMap map = new HashMap(1);
			map.put(this.NAME, snip.getName());
			return map;
		}

		@Override
		public Object getObjectValue(Map contentMap) {
			// Entries are read as ITypeInstance wrappers, whereas getContentMap stores plain
			// values. A missing name entry, or one holding null, yields null.
			ITypeInstance name = (ITypeInstance)contentMap.get(this.NAME);
			if (name == null) {
				return null;
			}
			String snipName = (String)name.getObject();
			if (snipName == null) {
				return null;
			}			
			// The lookup goes through the wrapper, so an alias name resolves to the snippet it
			// wraps, not to the alias.
			return CSnippetType.this.newSnippetManager.getSnippet(snipName);
		}

		@Override
		public String getObjectTypeName() {
			return "Snippet";
		}		
	}
	
	private class CSnippetDataVariable implements ITypeVariable {
		private String NAME = "NAME";
		private String TYPE = "TYPE";
		private String DESCRIPTION = "DESCRIPTION";
		private String PARAMETERS = "PARAMETERS";
		private String PROPERTIES = "PROPERTIES";
		
		@Override
		public Class getObjectClass() {
			return CSnippetData.class;
		}

		@Override
		public boolean canHandleObject(Object obj) {
			return obj instanceof CSnippetData;
		}

		@Override
		public Map getContentMap(Object obj) {
			CSnippetData data = (CSnippetData)obj;
			HashMap map = new HashMap(5);
			map.put(this.NAME, data.getName());
			map.put(this.TYPE, data.getType());
			map.put(this.DESCRIPTION, data.getDescription());
			CSnippetParameter[] params = data.getParameters();
			// Parameters and properties are stored only when non-empty. An empty array therefore
			// comes back unset after getObjectValue, not as an empty array.
			if (params != null && params.length > 0) {
				ArrayList list = new ArrayList(params.length);
				list.addAll(Arrays.asList(params));
				map.put(this.PARAMETERS, list);
			}
			CSnippetProperty[] properties = data.getProperties();
			if (properties != null && properties.length > 0) {
				ArrayList list = new ArrayList(properties.length);
				list.addAll(Arrays.asList(properties));
				map.put(this.PROPERTIES, list);
			}
			return map;
		}

		@Override
		public Object getObjectValue(Map contentMap) {
			ITypeInstance name = (ITypeInstance)contentMap.get(this.NAME);
			if (name == null) {
				return null;
			}
			String snipName = (String)name.getObject();
			if (snipName == null) {
				return null;
			}
			
			// Name and type are required, and a missing entry for either returns null. A type
			// entry holding null still builds data, with a null type.
			ITypeInstance type = (ITypeInstance)contentMap.get(this.TYPE);
			if (type == null) {
				return null;
			}
			String snipType = (String)type.getObject();
			CSnippetData data = new CSnippetData(snipName, snipType);
			
			ITypeInstance description = (ITypeInstance)contentMap.get(this.DESCRIPTION);
			if (description != null) {
				data.setDescription((String)description.getObject());
			}
			
			ITypeInstance parameters = (ITypeInstance)contentMap.get(this.PARAMETERS);
			if (parameters != null) {
				// The entry must hold an ArrayList of CSnippetParameter, or the cast or toArray
				// call throws.
				ArrayList params = (ArrayList)parameters.getObject();
				CSnippetParameter[] paramArray = new CSnippetParameter[params.size()];
				params.toArray(paramArray);
				data.setParameters(paramArray);
			}
			ITypeInstance properties = (ITypeInstance)contentMap.get(this.PROPERTIES);
			if (properties != null) {
				// The entry must hold an ArrayList of CSnippetProperty, matching what
				// getContentMap builds from the properties.
				ArrayList props = (ArrayList)properties.getObject();
				CSnippetProperty[] propArray = new CSnippetProperty[props.size()];
				props.toArray(propArray);
				data.setProperties(propArray);		
			}
			return data;
		}

		@Override
		public String getObjectTypeName() {
			return "SnippetData";
		}		
	}	
	
	private class CSnippetParameterVariable implements ITypeVariable {
		private String NAME = "NAME";
		private String DATA_TYPE = "DATA_TYPE";
		private String ALIAS = "ALIAS";
		private String ACCESS_TYPE = "ACCESS_TYPE";
		
		@Override
		public Class getObjectClass() {
			return CSnippetParameter.class;
		}

		@Override
		public boolean canHandleObject(Object obj) {
			return obj instanceof CSnippetParameter;
		}

		@Override
		public Map getContentMap(Object obj) {
			CSnippetParameter param = (CSnippetParameter)obj;
			// All four fields are stored even when null. On the way back only name and data type
			// are required.
			HashMap map = new HashMap(4);
			map.put(this.NAME, param.getName());
			map.put(this.DATA_TYPE, param.getDataType());
			map.put(this.ALIAS, param.getAlias());
			map.put(this.ACCESS_TYPE, param.getAccessType());
			return map;
		}

		@Override
		public Object getObjectValue(Map contentMap) {
			ITypeInstance name = (ITypeInstance)contentMap.get(this.NAME);
			if (name == null) {
				return null;
			}
			String pName = (String)name.getObject();
			if (pName == null) {
				return null;
			}
			
			ITypeInstance type = (ITypeInstance)contentMap.get(this.DATA_TYPE);
			if (type == null) {
				return null;
			}
			String pType = (String)type.getObject();
			// Alias and access type are optional. When their entries are absent, the setters are
			// not called and the parameter keeps its constructor defaults.
			CSnippetParameterIMP param = new CSnippetParameterIMP(pName, pType);
			
			ITypeInstance alias = (ITypeInstance)contentMap.get(this.ALIAS);
			if (alias != null) {
				param.setAlias((String)alias.getObject());
			}
			
			ITypeInstance accessType = (ITypeInstance)contentMap.get(this.ACCESS_TYPE);
			if (accessType != null) {
				param.setAccessType((String)accessType.getObject());
			}
			return param;
		}

		@Override
		public String getObjectTypeName() {
			return "SnippetParameter";
		}		
	}
	
	private class CSnippetPropertyVariable implements ITypeVariable {
		private String NAME = "NAME";
		private String VALUE = "VALUE";
		private String VALUES = "VALUES";
		
		@Override
		public Class getObjectClass() {
			return CSnippetProperty.class;
		}

		@Override
		public boolean canHandleObject(Object obj) {
			return obj instanceof CSnippetProperty;
		}

		@Override
		public Map getContentMap(Object obj) {
			CSnippetProperty prop = (CSnippetProperty)obj;
			HashMap map = new HashMap(2);
			map.put(this.NAME, prop.getName());
			// Only the single VALUE key is written. getObjectValue reads the same key and sorts
			// its value by runtime type.
			map.put(this.VALUE, prop.getValue());
			return map;
		}

		@Override
		public Object getObjectValue(Map contentMap) {
			ITypeInstance name = (ITypeInstance)contentMap.get(this.NAME);
			if (name == null) {
				return null;
			}
			String pName = (String)name.getObject();
			if (pName == null) {
				return null;
			}
			// The property starts with a null value, which remains when the VALUE entry is missing
			// or holds null.
			CSnippetProperty prop = new CSnippetProperty(pName, null);
			
			ITypeInstance value = (ITypeInstance)contentMap.get(this.VALUE);
			if (value != null) {
				Object val = value.getObject();
				if (val != null) {
					// Only an ArrayList is treated as a list of values. Any other object,
					// including other List types, goes to setSingleValue.
					if (val instanceof ArrayList) {
						prop.setValue((ArrayList)val);
					} else {
						prop.setSingleValue(val);
					}
				}
			}
			return prop;
		}

		@Override
		public String getObjectTypeName() {
			return "SnippetProperty";
		}		
	}
}

/*
 * Wraps the context's existing script manager so that variables published by registered
 * configurable script agents are injected into each evaluation and written back to those agents
 * when a script changes them. preInit installs the wrapper, init requires the other managers, and
 * the add/remove methods maintain the agent list read on every evaluateScript call. Evaluation
 * merges caller and agent variables into a fresh context, delegates to the wrapped manager,
 * propagates changed values, and unwraps wrapper results.
 */
package selveria.c3d.core.configscript.manager;

import selveria.c3d.core.script.base.IScriptAgent;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.configscript.IConfigurableScriptAgent;
import com.selveria.c3d.core.configscript.IConfigurableScriptManager;
import com.selveria.c3d.core.configscript.IConfigurableScriptWrapper;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.script.IScriptManager;
import com.selveria.c3d.core.script.IVariablesContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CConfigurableScriptManager extends CAppObject implements IConfigurableScriptManager {
	private IContextObject heapManager;
	private IContextObject classManager;
	private IContextObject classViewManager;
	private IContextObject dataViewManager;
	private IContextObject tableManager;
	private IContextObject dbEngine;

	/**
	 * Registered agents, read in insertion order on each evaluation; an agent added twice is
	 * consulted twice, and remove drops only its first occurrence.
	 */
	private ArrayList agents = new ArrayList();

	/**
	 * preInitialisation.
	 * 
	 * @param contextManager the context manager the component belong to
	 * @exception Exception in case of error to initialise the component
	 */
	public void preInit(IContextManager contextManager) throws Exception {
		super.preInit(contextManager);

		IContextObject obj = getContextObject("SCRIPT_MANAGER");

		if (obj != null) {
			// The wrapper is registered under the same key and keeps the original as its delegate;
			// when no script manager is found, nothing is installed.
			contextManager.setObject("SCRIPT_MANAGER", new ConfigScriptManager((IScriptManager) obj.getObject()));
		}
	}

	public void init() throws Exception {
		super.init();

		// Unlike the lookups below, the heap manager has no null check and may stay null.
		heapManager = getContextObject("HEAP_MANAGER");
		
		classManager = getContextObject("CLASS_MANAGER");

		// Checks run in this order, so init aborts on the first missing manager and names only
		// that one in the exception.
		if (classManager == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Class Manager");

			throw exception;
		}

		classViewManager = getContextObject("CLASS_VIEW_MANAGER");

		if (classViewManager == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Class View Manager");

			throw exception;
		}
		dataViewManager = this.getContextObject("DATA_VIEW_MANAGER");
		if (dataViewManager == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Data View Manager");

			throw exception;
		}
		tableManager = this.getContextObject("TABLE_MANAGER");
		if (tableManager == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Table Manager");

			throw exception;
		}
		dbEngine = this.getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("DB Engine");

			throw exception;
		}
	}

	public void addConfigurableScriptAgent(IConfigurableScriptAgent agent) {
		agents.add(agent);
	}

	public void removeConfigurableScriptAgent(IConfigurableScriptAgent agent) {
		agents.remove(agent);
	}

	class ConfigScriptManager implements IScriptManager {
		private IScriptManager oldScriptManager;

		ConfigScriptManager(IScriptManager oldScript) {
			oldScriptManager = oldScript;
		}

		public String[] getScriptAgents() {
			return oldScriptManager.getScriptAgents();
		}

		public String getContentType(String arg0) {
			return oldScriptManager.getContentType(arg0);
		}

		public ArrayList<String> getAllVariables() {
			return null;
		}

		public Class getVariableClass(String arg0) {
			return null;
		}

		public Object getAgent(String arg0) {
			return null;
		}

		public Object evaluateScript(String name, IVariablesContext ctx, String type) throws Exception {
			// Variables are merged into the pending map in two passes: caller variables first,
			// then agent variables, so an agent variable overrides a caller variable of the same
			// name and a later agent overrides an earlier one.
			NewVariablesContext newCtx = new NewVariablesContext();

			if (ctx != null) {
				Iterator iter = ctx.getAllVariables();

				while (iter.hasNext()) {
					Object key = iter.next();
					Object value = ctx.getValue(key);
					newCtx.setVariable(key.toString(), value);
				}
			}

			for (int i = 0; i < agents.size(); i++) {
				Iterator iter = ((IConfigurableScriptAgent) agents.get(i)).getVariables();

				while (iter.hasNext()) {
					Object key = iter.next();
					Object value = ((IConfigurableScriptAgent) agents.get(i)).getVariableValue((String) key);
					newCtx.setVariable(key.toString(), value);
				}
			}

			// Promotes the merged values to the readable map; the pending map keeps its copies, so
			// after evaluation it still holds the original value of every name the script did not
			// set.
			newCtx.addNewVariables();

			Object obj = oldScriptManager.evaluateScript(name, newCtx, type);
			// Must follow evaluation, since it compares the pre-evaluation snapshot with what the
			// script stored through setVariable.
			setVariablesNewValues(newCtx);

			if ((obj != null) && (obj instanceof IConfigurableScriptWrapper)) {
				obj = ((IConfigurableScriptWrapper) obj).getObject();
			}

			return obj;
		}

		public void addScriptAgent(IScriptAgent agent) {
			oldScriptManager.addScriptAgent(agent);
		}

		public void removeScriptAgent(IScriptAgent agent) {
			oldScriptManager.removeScriptAgent(agent);
		}

		/**
		 * setVariable writes only to newVariables, while getVariable, getValue and getAllVariables
		 * read variables, so a value a script sets is not visible through getVariable during the
		 * same evaluation.
		 */
		private class NewVariablesContext implements IVariablesContext {
			HashMap variables = new HashMap(10, (float) .5);
			List variablesList = new ArrayList();
			HashMap newVariables = new HashMap();

			public NewVariablesContext() {
				super();
			}

			public Iterator getAllVariables() {
				return variables.keySet().iterator();
			}

			public Object getVariable(String arg0) {
				return variables.get(arg0);
			}

			public void setVariable(String name, Object obj) {
				newVariables.put(name, obj);
			}

			public Object getValue(Object key) {
				return variables.get(key);
			}

			public void addNewVariables() {
				Object obj;
				Object key;
				Iterator iter = newVariables.keySet().iterator();

				while (iter.hasNext()) {
					key = iter.next();
					obj = newVariables.get(key);
					variables.put(key, obj);
				}
			}

			public void destroy() {
				variables.clear();
				variablesList.clear();
				newVariables.clear();
			}
		}

		/**
		 * A change is pushed only when the old and new values are both non-null and not equal, and
		 * only to agents that report a non-null value for that name. Example: x was 1 and the
		 * script set 2, so every such agent receives 2; setting x to null is never propagated.
		 */
		private void setVariablesNewValues(NewVariablesContext ctx) {
			HashMap variables = ctx.variables;
			HashMap variablesNew = ctx.newVariables;
			Iterator iter = variables.keySet().iterator();

			while (iter.hasNext()) {
				Object key = iter.next();
				Object oldVal = variables.get(key);
				Object newVal = variablesNew.get(key);

				if ((oldVal != null) && (newVal != null) && !oldVal.equals(newVal)) {
					for (int i = 0; i < agents.size(); i++) {
						if (((IConfigurableScriptAgent) agents.get(i)).getVariableValue(key.toString()) != null) {
							((IConfigurableScriptAgent) agents.get(i)).setVariable(key.toString(), newVal);
						}
					}
				}
			}
		}
	}
}

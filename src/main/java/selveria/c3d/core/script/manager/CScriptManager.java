/*
 * Keeps registered script agents in a map keyed by agent name and routes evaluation to one of
 * them, found either by that name or by the content type the agent reports. Agents register
 * themselves through addScriptAgent.
 */
package selveria.c3d.core.script.manager;

import selveria.c3d.core.script.base.IScriptAgent;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.script.CScriptManagerException;
import com.selveria.c3d.core.script.IScriptManager;
import com.selveria.c3d.core.script.IVariablesContext;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class CScriptManager extends CAppObject implements IScriptManager {
	private HashMap agents;

	public CScriptManager() {
		agents = new HashMap();
	}

	/**
	 * Returns null, not an empty array, when no agent is registered; the order of names follows
	 * HashMap iteration and is unspecified.
	 */
	public String[] getScriptAgents() {
		int size = agents.size();

		if (size == 0) {
			return null;
		}

		String names[] = new String[size];

		agents.keySet().toArray(names);

		return names;
	}

	public String getContentType(String agentName) {
		IScriptAgent agent = (IScriptAgent) agents.get(agentName);
		if (agent == null) {
			return null;
		} else {
			return agent.getContentType();
		}
	}

	/**
	 * A second agent with the same name replaces the first; removeScriptAgent likewise removes
	 * whatever agent currently holds that name.
	 */
	public void addScriptAgent(IScriptAgent agent) {

		agents.put(agent.getName(), agent);
	}

	public void removeScriptAgent(IScriptAgent agent) {
		agents.remove(agent.getName());

	}

	public Object evaluateScript(String contentType,
			IVariablesContext valuesCtx, String value)
			throws CScriptManagerException, IllegalAccessException,
			InstantiationException, InvocationTargetException {
		// The key is tried as an agent name first, e.g. "JavaScript", and only on a miss compared
		// with each agent's content type, e.g. "text/javascript". When several agents share a
		// content type, which one wins depends on map order. No match returns null instead of
		// throwing.
		IScriptAgent agent = (IScriptAgent) agents.get(contentType);
		if (agent == null && contentType != null) {
			for (Object candidate : agents.values()) {
				if (contentType.equals(((IScriptAgent) candidate).getContentType())) {
					agent = (IScriptAgent) candidate;
					break;
				}
			}
		}
		if (agent == null) {
			return null;
		}
		return agent.evaluate(valuesCtx, value);
	}

	public Object getAgent(String contentType) {
		return null;
	}

	public ArrayList<String> getAllVariables() {

		return null;
	}

	public Class getVariableClass(String name) {
		return null;
	}

}

/*
 * Runs JavaScript text through a javax.script engine found by the "js" extension, and registers
 * itself with the script manager during init so that manager can reach it by name or content type.
 * Each evaluate call copies the caller's variables into a fresh context's engine scope, evaluates
 * the text against that context, and wraps any failure in CScriptManagerException.
 */
package selveria.c3d.core.script.agent;

import selveria.c3d.core.script.base.IScriptAgent;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.script.CScriptManagerException;
import com.selveria.c3d.core.script.IScriptManager;
import com.selveria.c3d.core.script.IVariablesContext;

import java.util.Iterator;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

public class CJavaScriptAgent extends CAppObject implements IScriptAgent {

	public CJavaScriptAgent() {
	}

	/**
	 * Registration happens only when a SCRIPT_MANAGER context object exists; otherwise init
	 * finishes quietly and no manager can find this agent.
	 */
	public void init() throws Exception {
		super.init();

		// Register Agent with the Manager
		IContextObject cobject = null;
		cobject = getContextObject("SCRIPT_MANAGER");
		if (cobject != null) {
			IScriptManager manager =(IScriptManager) cobject.getObject();
			manager.addScriptAgent(this);
		}
	}

	public Object evaluate(IVariablesContext valuesCtx, String value)
			throws CScriptManagerException {
		try {
			// A new engine manager and engine are built for each call, so no script state carries
			// over from one evaluation to the next.
			ScriptEngineManager  factory = new ScriptEngineManager ();
			ScriptEngine engine = factory.getEngineByExtension("js");
			CScriptContext ctx = new CScriptContext(valuesCtx);
			engine.setContext(ctx);
			Object result = engine.eval(value, ctx);
			ctx.updateVariableValues();
			return unwrapResult(result);
		} catch (Exception e) {
			CScriptManagerException ex = new CScriptManagerException();
			ex.setPreviousException(e);
			ex.setMessage(e.getMessage());
			throw ex;
		}
	}

	private Object unwrapResult(Object result) {
		return result;
	}

	public String getContentType() {
		return "text/javascript";
	}

	public String getName() {
		return "JavaScript";
	}

	// open inner class

	private class CScriptContext extends SimpleScriptContext {
		IVariablesContext variableContext;

		public CScriptContext(IVariablesContext vcontext) {
			variableContext = vcontext;
			Iterator iter = variableContext.getAllVariables();
			while (iter.hasNext()) {
				Object key = iter.next();
				Object val = variableContext.getValue(key);
				// Script identifiers cannot contain spaces
				if(key.toString().contains(" ")){
					key = key.toString().replace(' ', '_');
				}
				// Keys without spaces are cast directly, so a non-String key fails with
				// ClassCastException, which evaluate wraps.
				engineScope.put((String) key, val);

			}
		}
		
		public Object  getActualResult(Object result){
			return result;
		}


		public void updateVariableValues() {
		}
	}
}

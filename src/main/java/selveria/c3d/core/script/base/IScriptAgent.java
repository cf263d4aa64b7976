/*
 * Contract for a script language back end: evaluate text against variables, and report the name
 * and content type the manager looks it up by.
 */
package selveria.c3d.core.script.base;

import com.selveria.c3d.core.script.CScriptManagerException;
import com.selveria.c3d.core.script.IVariablesContext;

public interface IScriptAgent {

	Object evaluate(IVariablesContext valuesCtx , String value) throws CScriptManagerException;

	String getContentType();

	String getName();

}

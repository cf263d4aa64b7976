/*
 * Declares what a script snippet agent adds to a general snippet agent: the lists of script,
 * variable and access types it accepts, building one parameter from those choices, and checking a
 * script's syntax.
 */
package selveria.c3d.core.snippet.script.base;

import selveria.c3d.core.snippet.exception.CSnippetAgentException;

import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.ISnippetAgent;

public interface IScriptSnippetAgent extends ISnippetAgent
{
    public String[] getSupportedScriptTypes();
    public String[] getSupportedVariableTypes();
    public String[] getSupportedAccessTypes();
    
    public CSnippetParameter createSnippetParameter(String parameterName, String variableType, String accessType)
        throws CSnippetAgentException;
    public void checkScriptSyntax(String scriptString, String scriptType)
        throws CSnippetAgentException;
}

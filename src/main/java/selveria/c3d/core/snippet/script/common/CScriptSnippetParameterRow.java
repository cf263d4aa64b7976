/*
 * Abstract row of parameter values, readable either by parameter name or by position.
 */
package selveria.c3d.core.snippet.script.common;

public abstract class CScriptSnippetParameterRow 
{
    public CScriptSnippetParameterRow()
    {
    }
    
    public abstract Object getValue(String parameterName);
    public abstract Object getValue(int i);
}

/*
 * Abstract parameter table: names by position, and value rows fetched by index up to getRowCount.
 */
package selveria.c3d.core.snippet.script.common;

public abstract class CScriptSnippetParameters 
{
    public CScriptSnippetParameters()
    {
    }
    
    public abstract int getParameterCount();
    public abstract String getParameterName(int i);
    public abstract int getRowCount();
    public abstract CScriptSnippetParameterRow getRow(int i);
}

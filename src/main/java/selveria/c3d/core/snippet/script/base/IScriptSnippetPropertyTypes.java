/*
 * Names the snippet properties that carry a script's type and text.
 */
package selveria.c3d.core.snippet.script.base;

public interface IScriptSnippetPropertyTypes
{
    public static final String SCRIPT_TYPE = "SCRIPT_TYPE";
    public static final String SCRIPT_STRING = "SCRIPT_STRING";
}

/*
 * Holds the editable fields of a script snippet: name, caption, description, script type, script
 * text and parameter array. Each field has a getter and setter that store and return the value
 * unchanged. No validation happens here, so null or blank values pass straight through.
 */
package selveria.c3d.core.snippet.script.base;

import com.selveria.c3d.core.snippet.CAgentSpecificSnippetData;
import com.selveria.c3d.core.snippet.CSnippetParameter;

public class CScriptSnippetData extends CAgentSpecificSnippetData
{
    public CScriptSnippetData(String name)
    {
        setName(name);
    }

    /**
     * Routes every argument through its setter, so a subclass overriding a setter sees these calls
     * too.
     */
    public CScriptSnippetData(String name, String caption, String description,
        String scriptType, String scriptString, CSnippetParameter[] parameters)
    {
        setName(name);
        setCaption(caption);
        setDescription(description);
        setScriptType(scriptType);
        setScriptString(scriptString);
        setParameters(parameters);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return (name);
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public String getCaption()
    {
        return (caption);
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return (description);
    }

    public void setScriptType(String scriptType)
    {
        this.scriptType = scriptType;
    }

    public String getScriptType()
    {
        return (scriptType);
    }

    public void setScriptString(String scriptString)
    {
        this.scriptString = scriptString;
    }

    public String getScriptString()
    {
        return (scriptString);
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to its elements show through
     * getParameters.
     */
    public void setParameters(CSnippetParameter[] parameters)
    {
        this.parameters = parameters;
    }

    public CSnippetParameter[] getParameters()
    {
        return (parameters);
    }

    private String name;
    private String caption;
    private String description;
    private String scriptType;
    private String scriptString;
    private CSnippetParameter[] parameters;
}

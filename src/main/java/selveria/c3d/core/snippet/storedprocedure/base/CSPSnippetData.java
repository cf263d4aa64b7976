/*
 * Holds the settings of one stored-procedure snippet as a mutable bean built on the agent-specific
 * snippet data type: name, caption, description, target procedure name and parameter array. Both
 * constructors pass every value through the setters, so construction and later updates take the
 * same path.
 */
package selveria.c3d.core.snippet.storedprocedure.base;

import com.selveria.c3d.core.snippet.CAgentSpecificSnippetData;
import com.selveria.c3d.core.snippet.CSnippetParameter;

public class CSPSnippetData extends CAgentSpecificSnippetData
{           
    private String name;        
    private String caption;    
    private String description;
    private String procedureName;
    /**
     * Stored and returned as the same array reference with no copy made here, so later edits to
     * the caller's array show through getParameters.
     */
    private CSnippetParameter[] parameters;
    
    /**
     * Sets only the name; caption, description, procedure name and parameters stay null until
     * their setters are called.
     */
    public CSPSnippetData(String name)
    {
        this.setName(name);
    }
    
    public CSPSnippetData(String name, String caption, String description,
                          String procedureName, CSnippetParameter[] parameters)
    {
        this.setName(name);
        this.setCaption(caption);
        this.setDescription(description);
        this.setProcedureName(procedureName);
        this.setParameters(parameters);
    }    
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public void setCaption(String caption)
    {
        this.caption = caption;
    }
    
    public String getCaption()
    {
        return this.caption;        
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public String getDescription()
    {
        return this.description;
    }
    
    public void setProcedureName(String procedureName)
    {
        this.procedureName = procedureName;
    }
    
    public String getProcedureName()
    {
        return this.procedureName;
    }
    
    public void setParameters(CSnippetParameter[] parameters)
    {
        this.parameters = parameters;
    }
    
    public CSnippetParameter[] getParameters()
    {
        return this.parameters;
    }
}

/*
 * Adds to the basic snippet agent what a timeline agent must offer: creating one named parameter
 * from a variable type and an access type, and listing the supported access and variable types.
 */
package selveria.c3d.core.snippet.timeline.base;

import selveria.c3d.core.snippet.exception.CSnippetAgentException;

import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.ISnippetAgent;

public interface ITimelineSnippetAgent extends ISnippetAgent
{    
    public CSnippetParameter createSnippetParameter(String parameterName,
                                                    String variableType,
                                                    String accessType)
    throws CSnippetAgentException;
    
    public String[] getSupportedAccessTypes();
    
    public String[] getSupportedVariableTypes();        
}

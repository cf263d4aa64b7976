/*
 * Extends the snippet agent contract for stored procedures with two operations: listing the
 * procedures an agent can reach, and building the parameter list for one named procedure. Either
 * may fail with a snippet agent exception.
 */
package selveria.c3d.core.snippet.storedprocedure.base;

import selveria.c3d.core.snippet.exception.CSnippetAgentException;

import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.ISnippetAgent;

public interface ISPSnippetAgent extends ISnippetAgent
{
    public CSnippetParameter[] createSnippetParameters(String procedureName)
    throws CSnippetAgentException;
    
    public String[] getAvailableStoredProcedures()
    throws CSnippetAgentException;        
}

/*
 * Contract for a snippet agent that lists the web method names a WSDL exposes and builds parameter
 * descriptors for one method.
 */
package selveria.c3d.core.snippet.webservice.base;

import selveria.c3d.core.snippet.exception.CSnippetAgentException;

import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.ISnippetAgent;

public interface IWSSnippetAgent extends ISnippetAgent {

    String[] getWebMethods(String wsdlURI) throws CSnippetAgentException;

    CSnippetParameter[] createSnippetParameters(String webMethodName)
        throws CSnippetAgentException;
}

/*
 * Plugs web service snippets, of type "WEB_SERVICE", into the snippet framework through an inner
 * agent that the outer class creates once and returns from getSnippetAgent. The inner agent
 * converts between generic and web service snippet data, storing the WSDL URI and target web
 * method name as two properties, WSDL_URI and WEB_METHOD_NAME. It also checks new snippets for a
 * unique, non-blank name. Parameter discovery and web method listing return null, and
 * executeSnippet checks that both properties are present and then returns null.
 */
package selveria.c3d.core.snippet.webservice.agent;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.snippet.exception.CSnippetAgentException;
import selveria.c3d.core.snippet.webservice.base.CWSSnippetData;
import selveria.c3d.core.snippet.webservice.base.IWSSnippetAgent;

import com.selveria.c3d.core.snippet.CAbstractSnippetAgent;
import com.selveria.c3d.core.snippet.CAgentSpecificSnippetData;
import com.selveria.c3d.core.snippet.CSnippet;
import com.selveria.c3d.core.snippet.CSnippetData;
import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.CSnippetProperty;
import com.selveria.c3d.core.snippet.ISnippetAgent;
import com.selveria.c3d.core.snippet.ISnippetManager;

public class CWSSnippetAgent extends CAbstractSnippetAgent
{    
    /**
     * Created once in the constructor; every getSnippetAgent call returns this same instance.
     */
    private WSSnippetAgent snippetAgent;

    public CWSSnippetAgent()
    {        
        this.snippetAgent = new WSSnippetAgent();
    }
    
    protected ISnippetAgent getSnippetAgent()
    {
        return this.snippetAgent;
    }
    
    protected String getSnippetType()
    {
        // Stamped on each CSnippetData that createSnippetData builds.
        return "WEB_SERVICE";
    }
    
    /**
     * Non-static inner class, so it reads the enclosing agent's inherited snippet manager through
     * CWSSnippetAgent.this.
     */
    class WSSnippetAgent implements IWSSnippetAgent
    {
        public WSSnippetAgent()
        {     
        }
        
        public boolean isSilentSnippetAgent()
        {
            return false;
        }
        
        /**
         * Returns null for any method name, so callers get no parameter list from this agent.
         */
        public CSnippetParameter[]
        createSnippetParameters(String webMethodName)
        throws CSnippetAgentException
        {
            return null;
        }
                        
        /**
         * Returns null for any WSDL URI, so no web method names are offered.
         */
        public String[] getWebMethods(String wsdlURI)
        throws CSnippetAgentException
        {
            return null;
        }
        
        /**
         * Checks in a fixed order: data type, non-blank name, name not in use in the snippet
         * manager, non-blank WSDL URI, non-blank web method name. The first failing check throws a
         * snippet agent exception with a translated message.
         */
        public CSnippetData createSnippetData
        (CAgentSpecificSnippetData snippetData)
        throws CSnippetAgentException
        {
            if(!(snippetData instanceof CWSSnippetData))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Incompatible snippet data"));
                throw exception;
            }
            
            CWSSnippetData wsSnippetData = (CWSSnippetData)snippetData;
            
            // A whitespace-only name such as "  " trims to "" and is treated as missing.
            if((wsSnippetData.getName() == null) ||
               wsSnippetData.getName().trim().equals(""))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Snippet name is missing"));
                throw exception;
            }
            
            ISnippetManager snippetManager = 
            (ISnippetManager)CWSSnippetAgent.this.snippetManager.getObject();
            // Data whose name is already stored in the snippet manager fails here, even when its
            // other content differs.
            if(snippetManager.getSnippet(wsSnippetData.getName()) != null)
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(
                    CI18n.getString("Snippet name already in use"));
                throw exception;
            }
            
            //WSDL URI Checks
            
            if((wsSnippetData.getWSDL_URI() == null) ||
               wsSnippetData.getWSDL_URI().trim().equals(""))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("WSDL URI is missing"));
                throw exception;
            }
            
            if((wsSnippetData.getWebMethodName() == null) ||
               wsSnippetData.getWebMethodName().trim().equals(""))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(
                    CI18n.getString("Target web method is not specified"));
                throw exception;
            }
                        
            // The result carries the WEB_SERVICE type, the description and parameters, and exactly
            // two properties in the order WSDL_URI then WEB_METHOD_NAME. These are the keys that
            // createAgentSpecificSnippetData and executeSnippet look for.
            CSnippetData snippetObject = new CSnippetData(wsSnippetData.getName(), 
            CWSSnippetAgent.this.getSnippetType());
            snippetObject.setDescription(wsSnippetData.getDescription());
                    
            snippetObject.setParameters(wsSnippetData.getParameters());
            
            CSnippetProperty property1 = new CSnippetProperty(
            "WSDL_URI", wsSnippetData.getWSDL_URI());
            
            CSnippetProperty property2 = new CSnippetProperty(
            "WEB_METHOD_NAME", wsSnippetData.getWebMethodName());
            
            snippetObject.setProperties(new CSnippetProperty[] { property1, property2 });
            
            return snippetObject;
        }
    
        /**
         * Copies name, description and parameters from the generic data and reads the two keyed
         * properties; the properties array must be non-null.
         */
        public CAgentSpecificSnippetData createAgentSpecificSnippetData(
        CSnippetData snippetData)
        throws CSnippetAgentException
        {
            CWSSnippetData wsSnippetData = new CWSSnippetData(snippetData.getName());
            wsSnippetData.setDescription(snippetData.getDescription());
            wsSnippetData.setParameters(snippetData.getParameters());
            
            CSnippetProperty[] properties = snippetData.getProperties();
            // Properties with other names are skipped, a repeated key keeps its last value, and a
            // missing key leaves that field unset.
            for(CSnippetProperty property : properties)
            {
                if(property.getName().equals("WSDL_URI"))
                {
                    wsSnippetData.setWSDL_URI((String)property.getSingleValue());
                }
                else if(property.getName().equals("WEB_METHOD_NAME"))
                {
                    wsSnippetData.setWebMethodName((String)property.getSingleValue());
                }
            }
            
            return wsSnippetData;
        }
        
        /**
         * Properties must be present and include both keys; a repeated key is read with its last
         * value.
         */
        public Object executeSnippet(CSnippet snippet, Object[][] parameterValues)
        throws CSnippetAgentException
        {
            CSnippetProperty[] properties = snippet.getProperties();
            
            if((properties == null) || (properties.length == 0))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(
                    CI18n.getString("Invalid snippet data: Snippet properties are invalid or missing"));
                throw exception;
            }
                                                                                                                        
            String wsdlURI = null;
            String webMethodName = null;
            
            for(CSnippetProperty property : properties)
            {
                if(property.getName().equals("WSDL_URI"))
                {
                    wsdlURI = (String)property.getSingleValue();
                }
                else if(property.getName().equals("WEB_METHOD_NAME"))
                {
                    webMethodName = (String)property.getSingleValue();
                }
            }
            
            // Only null fails these checks, so an empty WSDL URI or method name passes.
            if(wsdlURI == null)
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Invalid snippet data: WSDL URI is missing"));
                throw exception;
            }
            
            if(webMethodName == null)
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(
                    CI18n.getString("Invalid snippet data: Target web method is not specified"));
                throw exception;
            }            
            
            // Returns null once both values are found.
            return null;
        }
        
        
    }
}

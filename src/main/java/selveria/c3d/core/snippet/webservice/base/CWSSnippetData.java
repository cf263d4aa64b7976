/*
 * Holds the description of one web-service snippet: its name, caption, description, WSDL URI, web
 * method name and parameter descriptors. Each value is set through its setter and read back
 * through the matching getter, with no checks or conversion in between.
 */
package selveria.c3d.core.snippet.webservice.base;

import com.selveria.c3d.core.snippet.CAgentSpecificSnippetData;
import com.selveria.c3d.core.snippet.CSnippetParameter;

public class CWSSnippetData extends CAgentSpecificSnippetData {

    private String name;
    private String caption;
    private String description;
    private String wsdl_URI;
    private String webMethodName;
    private CSnippetParameter[] parameters;


    /**
     * Only the name is set here; caption, description, WSDL URI, web method name and parameters
     * stay null until their setters are called.
     */
    public CWSSnippetData(String name) {
        this.setName(name);
    }

    /**
     * Passes each argument through its setter, so a setter that later gains logic also applies to
     * objects built here.
     */
    public CWSSnippetData(String name,
                          String caption,
                          String description,
                          String wsdl_URI,
                          String webMethodName,
                          CSnippetParameter[] parameters) {

        this.setName(name);
        this.setCaption(caption);
        this.setDescription(description);
        this.setWSDL_URI(wsdl_URI);
        this.setWebMethodName(webMethodName);
        this.setParameters(parameters);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return this.caption;
    }

    public void setDescription(String descr) {
        this.description = descr;
    }

    public String getDescription() {
        return this.description;
    }

    public void setWSDL_URI(String wsdlURI) {
        this.wsdl_URI = wsdlURI;
    }

    public String getWSDL_URI() {
        return this.wsdl_URI;
    }

    public void setWebMethodName(String webMethodName) {
        this.webMethodName = webMethodName;
    }

    public String getWebMethodName() {
        return this.webMethodName;
    }

    /**
     * The array is stored as given and getParameters returns that same array, so changes a caller
     * makes to its elements are visible through this object.
     */
    public void setParameters(CSnippetParameter[] params) {
        this.parameters = params;
    }

    public CSnippetParameter[] getParameters() {
        return this.parameters;
    }
}

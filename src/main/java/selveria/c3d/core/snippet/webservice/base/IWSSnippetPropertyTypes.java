/*
 * String keys for a snippet's WSDL URI and web method properties.
 */
package selveria.c3d.core.snippet.webservice.base;

public interface IWSSnippetPropertyTypes {
    String WSDL_URI = "WSDL_URI";
    String WEB_METHOD_NAME = "WEB_METHOD_NAME";
}

package selveria.c3d.core.common.utils.xml;

import com.selveria.c3d.core.exception.CException;

/**
 * XML exception class with auxiliar methods that may return exceptions when XML is being managed.
 */
public class CXMLUtilitiesException extends CException {

}

/*
 * Clipping plane error type that adds nothing to its base exception.
 */
package selveria.c3d.graphics.planes.base;

import com.selveria.c3d.core.exception.CException;

public class CClippingPlanesException extends CException {

}

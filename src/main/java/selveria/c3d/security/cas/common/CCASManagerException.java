/*
 * CException subtype for CAS manager failures, with a fixed serialization id.
 */
package selveria.c3d.security.cas.common;

import com.selveria.c3d.core.exception.CException;

public class CCASManagerException extends CException {

	private static final long serialVersionUID = -1954248081726387397L;

}

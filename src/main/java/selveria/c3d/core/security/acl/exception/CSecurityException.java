/*
 * Exception the user data code raises when resetting or saving users fails.
 */
package selveria.c3d.core.security.acl.exception;

import com.selveria.c3d.core.exception.CException;

public class CSecurityException extends CException {

	public CSecurityException() {
		super();
	}

}

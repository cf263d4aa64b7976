package selveria.c3d.security.cas.common;

import com.selveria.c3d.core.exception.CException;

/**
 * Error while configuring or reaching the CAS (Lucas) server.
 */
public class CCASException extends CException {

	private static final long serialVersionUID = 6172635928304311847L;
}

/*
 * Marker subclass of CException thrown by managers, adding no members.
 */
package selveria.c3d.core.generics.exception;

import com.selveria.c3d.core.exception.CException;

public class CManagerException extends CException
	{
	}

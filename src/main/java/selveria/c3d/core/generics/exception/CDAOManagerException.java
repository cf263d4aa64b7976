/*
 * Marker subclass of CException for DAO manager failures, adding no members.
 */
package selveria.c3d.core.generics.exception;

import com.selveria.c3d.core.exception.CException;

public class CDAOManagerException extends CException
	{
	}

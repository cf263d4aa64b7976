/*
 * Exception type for load-manager operations; it adds no members to CException.
 */
package com.selveria.c3d.core.load;

import com.selveria.c3d.core.exception.CException;

public class CLoadManagerException extends CException
{
}

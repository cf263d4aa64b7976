/*
 * CException subtype for object permission errors; it adds no members.
 */
package com.selveria.c3d.core.objectpermissions.base;

import com.selveria.c3d.core.exception.CException;

public class CObjectPermissionsManagerException extends CException {

}

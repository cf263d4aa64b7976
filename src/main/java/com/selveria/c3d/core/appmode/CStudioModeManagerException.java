/*
 * Exception type declared by the studio mode switching methods.
 */
package com.selveria.c3d.core.appmode;

import com.selveria.c3d.core.exception.CException;

public class CStudioModeManagerException extends CException {

}

/*
 * Exception type thrown by I3DVolumeManager commit and update methods.
 */
package com.selveria.c3d.graphics.core.volume;

import com.selveria.c3d.core.exception.CException;

public class CVolumeManagerException extends CException {
}

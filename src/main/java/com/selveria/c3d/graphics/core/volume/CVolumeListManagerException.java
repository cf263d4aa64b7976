/*
 * Exception type thrown by IVolumeListManager save, delete and update methods, and by
 * I3DVolumeManager deletion.
 */
package com.selveria.c3d.graphics.core.volume;

import com.selveria.c3d.core.exception.CException;

public class CVolumeListManagerException extends CException {
}

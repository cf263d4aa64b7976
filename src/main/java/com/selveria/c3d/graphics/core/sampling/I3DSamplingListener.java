/*
 * Callback that is told whether sampling was switched on or off.
 */
package com.selveria.c3d.graphics.core.sampling;

public interface I3DSamplingListener {

    void samplingToggled(boolean sampling);
}

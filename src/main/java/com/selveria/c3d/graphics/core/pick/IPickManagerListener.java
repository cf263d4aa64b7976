/*
 * Callback that is passed the new picking type code when it changes.
 */
package com.selveria.c3d.graphics.core.pick;

public interface IPickManagerListener {
    void pickingTypeChanged(int TP);
}

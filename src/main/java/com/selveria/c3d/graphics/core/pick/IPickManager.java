/*
 * Contract for screen picking found under ID. It turns window pixel coordinates into a picked
 * CObject, depth values or a world-space point. It hands picking to IPickableListener objects
 * using the type codes defined in that interface.
 */
package com.selveria.c3d.graphics.core.pick;

import com.selveria.c3d.core.geometry.CObject;

public interface IPickManager {

    String ID = "PICK_MANAGER";

    void setPickingType(int type);

    void setPickableListener(IPickableListener listener, int pickingTp);

    void unSetPickableListener(IPickableListener listener);

    CObject getSelectedObject(int x, int y, boolean includeNodeObjects);

    float getPixelDepth(int screenX, int screenY);

    public void removePickManagerListener(IPickManagerListener listener);

    float[] getExactWorldLocation(int screenX, int screenY, float defaultDepth);

    /**
     * Overload that reads depths for a sizeX by sizeY block of pixels starting at startX, startY,
     * and returns them in one float array.
     */
    float[] getPixelDepth(int startX, int startY, int sizeX, int sizeY);

    void addPickManagerListener(IPickManagerListener listener);
}

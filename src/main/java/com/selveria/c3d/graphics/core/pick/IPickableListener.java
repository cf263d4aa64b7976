/*
 * Receiver of pick results. The int constants 0 to 6 are the picking mode codes passed to
 * gainedPickingControl.
 */
package com.selveria.c3d.graphics.core.pick;

public interface IPickableListener {

    int OBJECT = 0;
    int EXACT_POINT = 1;
    int CLOSEST_POINT = 2;
    int MID_POINT = 3;
    int DIMENSION = 4;
    int MODEL_SELECTION = 5;
    int CLOSEST_MODEL_VERTEX = 6;

    void objectPicked(Object object);

    void gainedPickingControl(int pickingMode);

    void lostPickingControl();

}

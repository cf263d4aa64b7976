package com.selveria.c3d.graphics.common.layer;

/**
 * A layer of a model or drawing and whether its elements are shown.
 */
public class CLayer extends CLayerStruct {

    private boolean visible = true;

    public boolean isVisible() {
        return this.visible;
    }
}

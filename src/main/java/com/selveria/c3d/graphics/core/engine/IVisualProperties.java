/*
 * String keys for visual settings: selection, highlight and container colors, background,
 * transparency and continuous navigation.
 */
package com.selveria.c3d.graphics.core.engine;

public interface IVisualProperties {
   String SELECTION_COLOR = "SELECTION_COLOR";
   String CURRENT_SELECTION_COLOR = "CURRENT_SELECTION_COLOR";
   String HIGHLIGHT_COLOR = "HIGHLIGHT_COLOR";
   String ACTIVE_CONTAINER_COLOR = "ACTIVE_CONTAINER_COLOR";
   /**
    * The key text is GRAPHICS_BACKGROUND, not the constant's name.
    */
   String BACKGROUND = "GRAPHICS_BACKGROUND";
   String TRANSPARENCY_VALUE = "TRANSPARENCY_VALUE";
   String CONTINUOUS_NAVIGATION = "CONTINUOUS_NAVIGATION";
}

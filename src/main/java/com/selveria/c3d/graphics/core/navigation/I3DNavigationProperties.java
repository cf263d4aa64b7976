package com.selveria.c3d.graphics.core.navigation;

/**
 * Keys for configuration properties. Each value is the key name itself, not a setting.
 */
public interface I3DNavigationProperties {

    /**
     * configuration prop.: continuous navigation
     */
    String CONTINUOUS_NAVIGATION = "CONTINUOUS_NAVIGATION";

    /**
     * configuration prop.: navigation speed
     */
    String NAVIGATION_SPEED = "NAVIGATION_SPEED";

    /**
     * configuration prop.: zoom step value
     */
    String ZOOM_STEP_VALUE = "ZOOM_STEP_VALUE";

}

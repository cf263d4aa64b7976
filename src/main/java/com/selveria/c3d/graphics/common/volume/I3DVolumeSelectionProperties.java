/*
 * String keys for volume selection settings: default volumetric mode, volume color and
 * transparency.
 */
package com.selveria.c3d.graphics.common.volume;

public interface I3DVolumeSelectionProperties {
   String VOLUMETRIC_BY_DEFAULT = "VOLUMETRIC_BY_DEFAULT";
   String VOLUME_COLOR = "VOLUME_COLOR";
   /**
    * The key text drops the _VALUE suffix of the constant's name.
    */
   String VOLUME_TRANSPARENCY_VALUE = "VOLUME_TRANSPARENCY";
}

/*
 * Event for IVolumeListManagerListener when volumes are saved or deleted. It carries one of two
 * codes and the affected CVolume array. The array reference is stored and returned without
 * copying, so later changes to it show through.
 */
package com.selveria.c3d.graphics.core.volume;

import com.selveria.c3d.core.geometry.CVolume;

/**
 * Define volume event types.
 */
public class CVolumeListManagerEvent {
    public final static int VOLUME_SAVED = 0;
    public final static int VOLUME_DELETED = 1;

    private int type;
    private CVolume[] volumes;


    public CVolumeListManagerEvent(int type, CVolume[] volumes) {
        this.type = type;
        this.volumes = volumes;
    }

    public int getType() {
        return type;
    }

    public CVolume[] getVolumes() {
        return volumes;
    }
}

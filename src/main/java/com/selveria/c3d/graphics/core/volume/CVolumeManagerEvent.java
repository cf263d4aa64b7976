/*
 * Event for IVolumeManagerListener that reports volume modification, interruption, face selection
 * and save or delete results. The codes are grouped by tens: 10 to 12 for modification and
 * creation, 70 and 71 for interruptions, 80 for face selection, and 90 and 91 for persistence.
 */
package com.selveria.c3d.graphics.core.volume;

import com.selveria.c3d.core.geometry.CVolume;

/**
 * Define volume event types.
 */
public class CVolumeManagerEvent {
    public final static int START_VOLUME_MODIFICATION = 10;
    public final static int END_VOLUME_MODIFICATION = 11;
    public final static int SIMPLE_VOLUME_CREATION_READY = 12;

    public final static int VOLUME_LOST_PICKING_CONTROL = 70;
    public final static int VOLUME_CREATION_INTERRUPTED = 71;

    public final static int FACE_SELECTION_MODIFIED = 80;

    public final static int VOLUMES_SAVED = 90;
    public final static int VOLUMES_DELETED = 91;

    private int type;
    private CVolume[] volumes;
    private int selectedFace;


    /**
     * Each constructor fills only its own payload. This one leaves selectedFace at 0, so
     * getSelectedFace means something only for events built with the int overload.
     */
    public CVolumeManagerEvent(int type, CVolume[] volumes) {
        this.type = type;
        this.volumes = volumes;
    }

    /**
     * Leaves volumes null, so getVolumes returns null for events built this way.
     */
    public CVolumeManagerEvent(int type, int selectedFace) {
        this.type = type;
        this.selectedFace = selectedFace;
    }

    public int getType() {
        return type;
    }

    public CVolume[] getVolumes() {
        return volumes;
    }

    public int getSelectedFace() {
        return selectedFace;
    }
}

/*
 * Declares one callback, volumeChanged, which receives a C3DVolumeManagerEvent.
 */
package selveria.c3d.graphics.core.volume;

public interface I3DVolumeManagerListener {

    public void volumeChanged(C3DVolumeManagerEvent event);
}

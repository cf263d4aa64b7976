package com.selveria.c3d.graphics.core.volume;

/**
 * Interface for the definition of a listener for {@link com.selveria.c3d.graphics.core.volume.CVolumeListManagerEvent}.
 * The classes that implement this interface can register in order
 * to receive notification of an event.
 *
 */
public interface IVolumeListManagerListener {

    /**
     * Method called when a event is fired by the subscribed objects.
     * @param event that represents the type of event
     */
    public void volumeListChanged(CVolumeListManagerEvent event);
}

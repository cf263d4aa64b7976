package com.selveria.c3d.graphics.core.volume;

/**
 * Interface for the definition of a listener for {@link com.selveria.c3d.graphics.core.volume.CVolumeManagerEvent}.
 * The classes that implement this interface can register in order
 * to receive notification of an event.
 *
 */
public interface IVolumeManagerListener {

    /**
     * Method called when a event is fired by the subscribed objects.
     * @param event that represents the type of event
     */
    public void volumeChanged(CVolumeManagerEvent event);

    /**
     * This receives a CVolumeManagerEvent, unlike IVolumeListManagerListener's method of the same
     * name.
     */
    public void volumeListChanged(CVolumeManagerEvent event);

}

package com.selveria.c3d.graphics.core.sampling;

/**
 * These are callbacks around sampling. Only the start call carries the threshold.
 */
public interface I3DSamplingHandler {

    /**
     * This method is called when the sampling has started.
     *
     * @param samplingThreshold the sampling threshold
     */
    void startSampling(float samplingThreshold);

    /**
     * This method is called when the sampling has stopped.
     */
    void stopSampling();
}

/*
 * Configuration keys and two sets of codes: sampling types 0 and 1, and sampling levels 1 to 3,
 * each level with a display label.
 */
package com.selveria.c3d.graphics.core.sampling;

public interface I3DSamplingProperties {

    /**
     * configuration property
     */
    String SAMPLING_LEVEL = "SAMPLING_LEVEL";

    /**
     * configuration property
     */
    String SAMPLING_TYPE = "SAMPLING_TYPE";


    /**
     * Sampling types
     */
    int REDUCE_FORM = 0;

    int HIDE = 1;

    /**
     * Labels for the three levels below, in the same low-to-high order.
     */
    String LOW_LABEL = "Low";
    String MEDIUM_LABEL = "Medium";
    String HIGH_LABEL = "High";

    int LOW = 1;
    int MEDIUM = 2;
    int HIGH = 3;

    /**
     * configuration property
     */
    String ENABLE_SAMPLING = "ENABLE_SAMPLING";
}

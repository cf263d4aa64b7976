package com.selveria.c3d.graphics.nativefile.aggregate;

/**
 * IComponent Serializer Properties
 */
public interface IComponentSerializerProperties {

    /**
     * Default file extension.
     */
    static final String BINARY_EXTENSION = ".hyp";

    /**
     * Segment identifier.
     */
    static final String SEGMENTATION_SUFFIX = "_seg";
}

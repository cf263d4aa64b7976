package com.selveria.c3d.graphics.nativefile.aggregate;

/**
 * Class to build names formats used for serialized files.
 */
public class CSerializedFileNameResolver {

    /**
     * Resolves a root file
     */
    public static String resolveDefaultFile(String name) {
        return name + IComponentSerializerProperties.BINARY_EXTENSION;
    }

    /**
     * Resolves a aggregated file
     */
    public static String resolveAggregatedFile(String name, int index) {
        // For example, name "m" and index 2 give "m_seg2.hyp".
        return name + IComponentSerializerProperties.SEGMENTATION_SUFFIX + index + IComponentSerializerProperties.BINARY_EXTENSION;
    }

    /**
     * Resolves a aggregated file pattern
     */
    public static String resolveAggregatedFilePattern(String name) {
        // Puts "*" in place of the index, e.g. "m_seg*.hyp", to match every segment file of a
        // name.
        return name + IComponentSerializerProperties.SEGMENTATION_SUFFIX + "*" + IComponentSerializerProperties.BINARY_EXTENSION;
    }

}

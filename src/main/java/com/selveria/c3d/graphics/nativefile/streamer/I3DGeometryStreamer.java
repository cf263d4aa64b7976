package com.selveria.c3d.graphics.nativefile.streamer;

import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;

import com.selveria.c3d.core.common.CNativeFileException;

/**
 * Identifier for creating 3D native streamer.
 */
public interface I3DGeometryStreamer {

    /**
     * ID of this framework.
     */
    static final String ID = "3D_STREAMER_LOADER";
        
    /**
     * Stream a model from a provided byte buffer.
     */
    C3DHyperModel streamModel(IByteBuffer in) throws CNativeFileException;

    /**
     * Like streamModel, but for the cached form, and it also takes a vertex limit.
     */
    C3DHyperModel streamCachedModel(IByteBuffer in, int maxVertexCapacity) throws CNativeFileException;

    /**
     * Clear the geometry.
     */
    void unloadModel(C3DHyperModel model);

    /**
     * Clear all the geometries.
     */
    void unloadAllModels();
}

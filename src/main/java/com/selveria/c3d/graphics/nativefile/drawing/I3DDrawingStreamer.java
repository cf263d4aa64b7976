package com.selveria.c3d.graphics.nativefile.drawing;

import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;

import com.selveria.c3d.core.common.CNativeFileException;

/**
 * Identifier for creating 3D drawing streamer.
 */
public interface I3DDrawingStreamer {

    /**
     * ID of this framework.
     */
    static final String ID = "3D_DRAWING_STREAMER";
        
    /**
     * Stream a drawing from a provided byte buffer.
     */
    CHyperDrawing streamDrawing(IByteBuffer in, boolean defaultColorFlag, int maxVertexCapacity) throws CNativeFileException;
    /**
     * Clear the drawing.
     */
    void unloadDrawing(CHyperDrawing drawing);
    /**
     * Clear all the drawings.
     */
    void unloadAllDrawings();    
}

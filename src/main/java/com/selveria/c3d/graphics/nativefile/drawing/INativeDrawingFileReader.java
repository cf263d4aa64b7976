package com.selveria.c3d.graphics.nativefile.drawing;

import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;

import com.selveria.c3d.core.common.CNativeFileException;

/**
 * Drawing counterpart of INativeFileReader; unlike there, both mobile setters here may throw any
 * Exception.
 */
public interface INativeDrawingFileReader {
    
    static final String ID = "C3D_NATIVE_DRAWING_FILE_READER";
    
    /**
     * Load the model from the provided filename.
     */
    boolean startReader(String filename) throws CNativeFileException;

    /**
     * Read the drawing from the provided filename.
     */
    CHyperDrawing readDrawing() throws CNativeFileException;
        
    CHyperDrawing streamDrawing() throws CNativeFileException;
    
    void setMobileFileRootDir(String dirPath) throws Exception;
    
    void setMobileMaxVertexCapacity(int maxVertexCapacity) throws Exception;
    
    /**
     * Ends the session opened by startReader, after readDrawing or streamDrawing.
     */
    void endReader() throws CNativeFileException;

    /**
     * Return a byte buffer with file input.
     */
    IByteBuffer getC3ddIn();
    
    void deleteFile(String modelName) throws Exception;
    
}

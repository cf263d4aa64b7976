package com.selveria.c3d.graphics.nativefile;

import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;

import com.selveria.c3d.core.common.CNativeFileException;

import java.util.ArrayList;

/**
 * Identifier for creating 3D native file readers.
 */
public interface INativeFileReader {

    /**
     * ID of this framework.
     */
    static final String ID = "C3D_NATIVE_FILE_READER";

    /**
     * Load the model from the provided filename.
     */
    boolean startReader(String filename) throws CNativeFileException;

    /**
     * Read the model from the provided filename.
     */
    C3DHyperModel readModel() throws CNativeFileException;

    /**
     * Returns the components for the listed IDs, as an array rather than a list.
     */
    C3DHyperComponent[] getComponents(ArrayList<Integer> IDs) throws CNativeFileException;

    C3DHyperModel streamModel() throws CNativeFileException;

    void setMobileFileRootDir(String dirPath);

    /**
     * Vertex limit applied to geometry read for mobile targets.
     */
    void setMobileMaxVertexCapacity(int maxVertexCapacity);

    /**
     * Closes the session opened by startReader; call it after readModel, streamModel or
     * getComponents.
     */
    void endReader() throws CNativeFileException;

    /**
     * Return a byte buffer with file input.
     */
    IByteBuffer getC3dhIn();

    void deleteFile(String modelName) throws Exception;
}

/*
 * Drawing writer contract whose start, cached-write and end methods match the model writer's
 * signatures. Every method may throw CNativeFileException.
 */
package com.selveria.c3d.graphics.nativefile.drawing;

import selveria.c3d.graphics.core.cad.lhm.drawing.CLHDrawing;
import selveria.c3d.graphics.core.drawing.CHyperDrawing;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.resource.IFile;

public interface INativeDrawingFileWriter {

    static final String ID = "C3D_NATIVE_DRAWING_FILE_WRITER";

    /**
     * Takes a CLHDrawing and a vertex capacity, whereas writeCachedDrawing takes a CHyperDrawing.
     */
    public void writeDrawing(CLHDrawing drawing, int maxVertexCapacity) throws CNativeFileException;

    /**
     * Start the writer at the provided absolute path.
     */
    void startWriter(String absolutePath) throws CNativeFileException;

    void startWriter(String modelName, IFile geometryFile, IFile geometryFileCache) throws CNativeFileException;

    void startLocalCacheWriter(String absolutePath, IFile geometryFileCache) throws CNativeFileException;

    void writeCachedDrawing(CHyperDrawing model) throws CNativeFileException;

    void endWriter() throws CNativeFileException;
}

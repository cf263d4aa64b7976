/*
 * Declares the native model writer contract: three ways to open a writer, several ways to write
 * hyper, cached or LH models, and endWriter. Every method may throw CNativeFileException.
 */
package com.selveria.c3d.graphics.nativefile;

import selveria.c3d.graphics.core.cad.lhm.CLHModel;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;

import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;

/**
 * Identifier for creating 3D native file writer.
 */
public interface INativeFileWriter {

    /**
     * ID of this framework.
     */
    static final String ID = "C3D_NATIVE_FILE_WRITER";

    /**
     * Write the provided model.
     */
    void writeModel(C3DHyperModel model) throws CNativeFileException;

    /**
     * Unlike the other write methods, this one takes a CLHModel and a vertex capacity rather than
     * a C3DHyperModel.
     */
    public void writeLHModel(CLHModel lhmodel, int maxVertexCapacity) throws CNativeFileException;

    /**
     * Start the writer at the provided absolute path.
     */
    void startWriter(String absolutePath) throws CNativeFileException;

    /**
     * Overload that takes a model name and two IFile targets instead of one absolute path.
     */
    void startWriter(String modelName, IFile geometryFile, IFile geometryFileCache) throws CNativeFileException;

    void startLocalCacheWriter(String absolutePath, IFile geometryFileCache) throws CNativeFileException;

    void writeCachedModel(C3DHyperModel model) throws CNativeFileException;

    void endWriter() throws CNativeFileException;

    /**
     * Overload of writeModel that also receives an array of names and a CSQLTable.
     */
    void writeModel(C3DHyperModel model, String[] names, CSQLTable table) throws CNativeFileException;
}

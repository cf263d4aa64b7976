package com.selveria.c3d.graphics.nativefile;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;

/**
 * Identifier for creating 3D aggregate geometries.
 */
public interface IC3DAggregateModels {

    /**
     * ID of this framework.
     */
    static final String ID = "3D_MODEL_AGGREGATE";

    /**
     * Generate a 3D aggregate model from the provided filenames array.
     */
    void aggregateModel(String aggregatedName, String workspaceID, String[] modelNames,CSQLTable table) throws Exception;

    /**
     * Delete the model.
     */
    void deleteModel(String name) throws Exception;

    /**
     * Rename the model.
     */
    void renameModel(String oldName, String newName) throws Exception;
}

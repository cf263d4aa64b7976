package com.selveria.c3d.graphics.nativefile.aggregate;

import selveria.c3d.graphics.core.hyper.C3DHyperModel;

import com.selveria.c3d.core.serialization.CComponentSerializerException;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;

/**
 * Methods pair up by name: serializeDefaultModel with deserializeModel, and
 * serializeAggregatedModel with deserializeAggregateModel. The last overload takes an aggregated
 * name, a workspace ID, several model names and a CSQLTable instead of one in-memory model.
 */
public interface IComponentSerializer {

    /**
     * ID of this framework.
     */
    static final String ID = "COMPONENT_SERIALIZER";

    /**
     * @param model The model to be serialized
     */
    public void serializeDefaultModel(C3DHyperModel model) throws CComponentSerializerException;

    /**
     * 
     * @param modelName The name of the file to be used during the serialization
     * 
     * @return The deserialized model
     */
    public C3DHyperModel deserializeModel(String modelName) throws CComponentSerializerException;

    /**
     * @param model The model to be serialized
     */
    public void serializeAggregatedModel(C3DHyperModel model) throws CComponentSerializerException;

    /**
     * 
     * @param aggregateName The name of the aggregatory
     * @param modelName The name of the file to be used during the serialization
     * 
     * @return The deserialized model
     */
    public C3DHyperModel deserializeAggregateModel(String aggregateName, String modelName) throws CComponentSerializerException;

    /**
     * @param aggregatedName The aggregated name
     * @param modelName The names of the files to be used during the serialization
     */
    public void serializeAggregatedModel(String aggregatedName, String workspaceID, String[] modelName, CSQLTable persistence) throws CComponentSerializerException;
}

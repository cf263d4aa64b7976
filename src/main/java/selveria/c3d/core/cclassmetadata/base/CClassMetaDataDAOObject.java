/*
 * Adapts class metadata records to the generic DAO layer. The class name serves as each record's
 * ID, and both the table key and the table name are "classmetadata".
 */
package selveria.c3d.core.cclassmetadata.base;

import selveria.c3d.core.generics.dao.IDAOObject;

import com.google.gson.Gson;

public class CClassMetaDataDAOObject implements IDAOObject<CClassMetaData> {
    @Override
    public Class<CClassMetaData> getDataClass() {
        return CClassMetaData.class;
    }

    @Override
    public void setDataObjectID(CClassMetaData data, String id) {
        data.setClassName(id);
    }

    @Override
    public String getDataObjectID(CClassMetaData data) {
        return data.getClassName();
    }

    @Override
    public String getObjectID(Object object) {
        // Casts without a check, so a non-metadata object throws ClassCastException;
        // isValidObjectType can confirm the type first.
        return ((CClassMetaData) object).getClassName();
    }

    @Override
    public CClassMetaData fillDataObject(CClassMetaData data, Object object) {
        // Copies the object through a JSON round trip
        Gson gson = new Gson();
        // The passed data argument is not filled in, so callers must use the returned copy.
        return gson.fromJson(gson.toJson(object), CClassMetaData.class);
    }

    @Override
    public boolean isValidObjectType(Object object) {
        return object != null && CClassMetaData.class.isInstance(object);
    }

    @Override
    public String getTableKey() {
        return "classmetadata";
    }

    @Override
    public String getTableName() {
        return "classmetadata";
    }
}

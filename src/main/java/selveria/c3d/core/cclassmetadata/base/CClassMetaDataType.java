/*
 * Exposes class metadata as the type "ClassMetaData". Its full listing comes from the registered
 * metadata manager, and map conversion uses the base class's simple mapping.
 */
package selveria.c3d.core.cclassmetadata.base;

import selveria.c3d.core.generics.CAbstractType;

import com.selveria.c3d.core.type.ITypeInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CClassMetaDataType extends CAbstractType<CClassMetaData> {

    @Override
    public Class<CClassMetaData> getDataClass() {
        return CClassMetaData.class;
    }

    @Override
    public List<CClassMetaData> getAll() {
        IClassMetaDataManager manager = getObjectNoError(IClassMetaDataManager.class);
        Collection<CClassMetaData> objects = manager.getObjects();

        // Copies into a new list, so callers can change the result without altering the manager's
        // collection.
        return new ArrayList<CClassMetaData>(objects);
    }

    @Override
    public CClassMetaData fromMap(Map<String, ITypeInstance> map) {
        return simpleFromMap(map);    }

    @Override
    public String getName() {
        return "ClassMetaData";
    }

}

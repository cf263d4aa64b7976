/*
 * Plugs class metadata into project-level DAO storage. It hands the generic base a new DAO object,
 * which keys records by class name in the classmetadata table.
 */
package selveria.c3d.core.cclassmetadata.dao;

import selveria.c3d.core.cclassmetadata.base.CClassMetaData;
import selveria.c3d.core.cclassmetadata.base.CClassMetaDataDAOObject;
import selveria.c3d.core.cclassmetadata.base.IClassMetaDataDAOManager;
import selveria.c3d.core.generics.dao.CAbstractProjectDAOManager;
import selveria.c3d.core.generics.dao.IDAOObject;

public class CClassMetaDataProjectDAO extends CAbstractProjectDAOManager<CClassMetaData> implements IClassMetaDataDAOManager {
    @Override
    protected IDAOObject<CClassMetaData> getDAOObject() {
        return new CClassMetaDataDAOObject();
    }
}

/*
 * Marks the DAO manager for class metadata and gives its lookup ID.
 */
package selveria.c3d.core.cclassmetadata.base;

import selveria.c3d.core.generics.dao.IGenericDAOManager;

public interface IClassMetaDataDAOManager extends IGenericDAOManager<CClassMetaData> {
    String ID = "CLASS_META_DATA_DAO_MANAGER";
}

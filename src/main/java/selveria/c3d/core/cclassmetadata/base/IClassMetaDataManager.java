/*
 * Declares the class metadata manager's lookup ID and two per-name checks that tell whether a
 * class has annotations or attachments.
 */
package selveria.c3d.core.cclassmetadata.base;

import selveria.c3d.core.generics.manager.IGenericManager;

public interface IClassMetaDataManager extends IGenericManager<CClassMetaData, CClassMetaData> {
    String ID = "CLASS_META_DATA_MANAGER";

    public boolean hasAnnotation(String name);
    public boolean hasAttachment(String name);

}

/*
 * Manages class metadata records through the generic single-data manager. The anonymous helper
 * tells the base how to create a blank record, how to read its ID from the class name, how to wrap
 * changes in metadata events, and which DAO manager ID to use for storage. The two flag queries
 * look up a record by name and report false when none exists.
 */
package selveria.c3d.core.cclassmetadata.manager;

import selveria.c3d.core.cclassmetadata.base.CClassMetaData;
import selveria.c3d.core.cclassmetadata.base.CClassMetaDataEvent;
import selveria.c3d.core.cclassmetadata.base.IClassMetaDataDAOManager;
import selveria.c3d.core.cclassmetadata.base.IClassMetaDataManager;
import selveria.c3d.core.generics.dao.IGenericDAOHandler;
import selveria.c3d.core.generics.manager.CManagerEvent;
import selveria.c3d.core.generics.manager.CManagerSingleObject;
import selveria.c3d.core.generics.manager.CSingleDataAbstractManager;

import com.selveria.c3d.core.dataobjects.CDataObjectException;

public class CClassMetaDataManager extends CSingleDataAbstractManager<CClassMetaData>
		implements IGenericDAOHandler<CClassMetaData>, IClassMetaDataManager {



	@Override
	protected CManagerSingleObject<CClassMetaData> getManagerSingleObject(){
		return new CManagerSingleObject<CClassMetaData>(){

			@Override
			public CClassMetaData newManagerDataObject() {
				return new CClassMetaData();
			}

			@Override
			public String getManagerObjectID(CClassMetaData object) {
				// A null object yields a null ID instead of throwing.
				return object == null ? null : object.getClassName();
			}

			@Override
			public CManagerEvent<CClassMetaData> getEvent(int type, CClassMetaData object){
				return new CClassMetaDataEvent(type, object);
			}
			@Override
			public String getDAOManagerID() {
				return IClassMetaDataDAOManager.ID;
			}
		};
	}

	@Override
	protected Object[] getDependencies(Object object) throws CDataObjectException {
		// Metadata records depend on nothing, so the dependency list is empty.
		return new Object[0];
	}

	@Override
	public boolean hasAttachment(String name) {
		CClassMetaData classMetaData = getObject(name);
		// An unknown name gets null from getObject and so returns false without reading the flag.
		return classMetaData != null && classMetaData.isHasAttachment();
	}

	@Override
	public boolean hasAnnotation(String name) {
		CClassMetaData classMetaData = getObject(name);
		return classMetaData != null && classMetaData.isHasAnnotation();
	}
}

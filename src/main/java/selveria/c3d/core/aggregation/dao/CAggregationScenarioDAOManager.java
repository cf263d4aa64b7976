/*
 * Keeps changes in memory until the catalog write, then saves all held aggregations through the
 * binder in one call; timeline deletes are ignored.
 */
package selveria.c3d.core.aggregation.dao;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.aggregation.CAggregationManagerException;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;

/**
 * Class that handles all {@link selveria.c3d.core.aggregation.base.CAggregationData} DAO.
 */
public class CAggregationScenarioDAOManager extends CAggregationDAOManager {

	@Override
	protected void saveData() throws CAggregationManagerException {
		//saving scenario objects to external medium
		if(this.objectsMap.size()>0){
			try {
				((IXMLModuleBinder) this.xmlModuleBinder.getObject()).save(this.bindableObject, this.objectsMap.values().toArray());
			} catch (Exception e) {
				CAggregationManagerException exception = new CAggregationManagerException();
				exception.setMessage(CI18n.getString("Error Saving Aggregations"));
				exception.setPreviousException(e);
				throw exception;
			}
		}	
	}

	@Override
	protected void deleteTimelineObjects(String id) throws Exception {
		//don't do anything
	}
}

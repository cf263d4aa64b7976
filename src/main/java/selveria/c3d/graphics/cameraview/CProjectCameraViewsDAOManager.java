/*
 * Stores camera views through an XML module binder and a database, building on the inherited
 * xmlModuleBinder, bindableObject, catalog, tableKey and handlers from
 * CAbstractCameraViewsDAOManager. Creating a view writes its record through the binder before the
 * data is returned, and deleting removes it through the binder before the base class runs its own
 * deletion. The catalog handler maps catalog phases onto this class: read calls readData, write
 * calls saveData, free calls reset, and delete calls deleteTimelineObjects. Timeline deletion
 * queries the view table for ids, notifies each handler, and then removes the rows with a single
 * delete.
 */
package selveria.c3d.graphics.cameraview;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.graphics.cameraview.CCameraException;
import com.selveria.c3d.graphics.cameraview.CCameraViewData;

/**
 * Project specific implementation to manage data objects related
 * to camera views
 *
 */
public class CProjectCameraViewsDAOManager extends CAbstractCameraViewsDAOManager {

	private IContextObject dbEngine;
	
	public void init() throws Exception {
		
		super.init();
		
		// Required: init fails with CObjectMissingException before the catalog handler can ever
		// use a missing engine.
		dbEngine = getContextObject("DB_ENGINE");
		
		if (dbEngine == null) {
			
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("DB_ENGINE");
			
			throw exception;
		}
	}

	/**
	 * The catalog write phase calls this; records are written through the binder when views are
	 * created and deleted instead.
	 */
	protected void saveData() throws Exception {
		//Nothing to do
	}

	public CCameraViewData createCameraViewData(String name, String description, float[] vPoint, float[] vDir, float[] PR, float fov, boolean isPrivate) throws CCameraException {
		
		CCameraViewData data = new CCameraViewData(
				name,
				description,
				vPoint,
				vDir,
				PR, 
				fov,
				isPrivate);
				
		// Any binder failure becomes a CCameraException, so the manager never registers a view
		// whose record was not written.
		try {
			((IXMLModuleBinder) xmlModuleBinder.getObject()).save(bindableObject, new Object[] {data});
		} catch (Exception e) {
			
			CCameraException exception = new CCameraException();
			exception.setMessage(CI18n.getString("Unable to create Camera View"));
			
			throw exception;
		}

		return data;
	}

	protected void addCatalogHandler() {
		((ICatalog) catalog.getObject()).addCatalogHandler(new ProjectCameraViewcCatalogHandler());
	}

	public boolean deleteCameraViewData(CCameraViewData data) throws CCameraException {
		
		// The binder delete runs first; if it fails, the base class deletion is not reached.
		try {
			((IXMLModuleBinder) xmlModuleBinder.getObject()).delete(bindableObject, new Object[] {data});
		} catch (Exception e) {
			
			CCameraException exception = new CCameraException();
			exception.setMessage(CI18n.getString("Unable to delete Camera View"));
		
			throw exception;
		}
		return super.deleteCameraViewData(data);
	}
	
	private class ProjectCameraViewcCatalogHandler implements ICatalogHandler  {

    public void preRead() throws Exception {
    	    	
    }
	    public void read() throws Exception {
			    	
		    readData();
	    }
	    public void postRead() throws Exception {
	    }
	    public void preWrite() throws Exception {
	    }
	    public void write() throws Exception {
		    saveData();
	       }
	    public void postWrite() throws Exception {
	    }
	    public void preFree() throws Exception {
			
		}
		public void free() throws Exception {
			reset();
		}
		public void postFree() throws Exception {
			
		}
		public void delete(String timelineId) throws Exception {
			deleteTimelineObjects(timelineId);
		}

	}
	
	/**
	 * Deletes every camera view tagged with the given timeline id. It selects the distinct ids
	 * whose timeline_id matches, and for each one notifies all handlers and runs the base deletion
	 * with a record that carries only that id as its name. After that it deletes the matching
	 * rows.
	 */
	private void deleteTimelineObjects(String timelineId) throws Exception {
			
			try {
				CSQLTableName tableName = ((ICatalog) catalog.getObject()).getSQLTableName(tableKey);
				
				if (tableName != null) {
					
					//Check if table exists
					String[] tables = ((IDBEngine) dbEngine.getObject()).getTableNames(tableName.getTableName(), 3);
									
					// Returns early when the engine reports no matching table, so neither the
					// select nor the delete runs against a missing table.
					if (tables == null || tables.length == 0) {
									
						return;//No tables exists. No need to proceed
					}
					
					CSQLTableSourceString from = new CSQLTableSourceString(tableName);
					
					CSQLSelect objectSelect = new CSQLSelect();
					objectSelect.setDistinct(true);
					objectSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("id")));
					objectSelect.addFrom(from);
					
					CSQLFieldExpression expression = new CSQLFieldExpression(new CSQLFieldString("timeline_id"));

					// The timeline id is bound as a VARCHAR(150) constant rather than spliced into
					// the SQL text.
					CSQLConstantValue value = new CSQLVarcharValue(CSQLType.createVarChar(150));
					
					value.setValue(timelineId);
		
					CSQLConstantExpression expressionValue = new CSQLConstantExpression(value);
					
					CSQLCompareConstraint where = new CSQLCompareConstraint(expression, CSQLComparisonOperator.EQUALS, expressionValue);

					objectSelect.setWhere(where);
					
					IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(objectSelect);

					try {
					while (resultSet.next()) {
						
						String id = resultSet.getString(1);
						
						// Only the name is set, so handlers must work from the name alone, for
						// example a lookup in the registry.
						CCameraViewData data = new CCameraViewData();
						data.setName(id);
						
						//Notify delete
						for (int i=0, size=handlers.size(); i<size; i++) {
							
							handlers.get(i).delete(data);
						}
						
						super.deleteCameraViewData(data);
					}
					
					} finally {
						// The result set is closed even when a handler throws partway through the
						// loop.
						resultSet.close();
					}

					CSQLDelete delete = new CSQLDelete(from);
					// Reuses the select's where constraint, so the rows deleted are the ones whose
					// ids were just reported to handlers.
					delete.setWhereClause(where);
					
					((IDBEngine) dbEngine.getObject()).executeUpdate(delete);
					
				}
			
			} catch (Exception e) {
				
				// Any failure from the query, the handlers or the delete is rethrown with the
				// original cause attached.
				CCameraException exception = new CCameraException();
				exception.setMessage(CI18n.getString("Error Deleting Camera Views"));
				exception.setPreviousException(e);
				throw exception;
			}
			
		}

}

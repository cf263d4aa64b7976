/*
 * Persists calculated-field records through an XML module binder and removes them per timeline
 * from a database table. Each create, update and delete first goes through the base DAO manager,
 * then is saved to or deleted from the binder, and failures are wrapped in
 * CClassCalculatedFieldManagerException. A catalog handler ties the data to the catalog's life
 * cycle: it reads data after the catalog is read, resets on free and deletes a timeline's rows on
 * delete. The database engine is resolved in init and used only for the timeline delete.
 */
package selveria.c3d.core.classcalculatedfield.manager;

import selveria.c3d.core.classcalculatedfield.base.CClassCalculatedFieldData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.cclass.CClassManagerException;
import com.selveria.c3d.core.classcalculatedfield.CClassCalculatedField;
import com.selveria.c3d.core.classcalculatedfield.CClassCalculatedFieldManagerException;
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
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.util.ArrayList;

public class CClassCalculatedFieldProjectDAOManager extends CClassCalculatedFieldDAOManager {

	private IContextObject dbEngine;
	
	/**
	 * Fails with CObjectMissingException when no DB engine is registered under "DB_ENGINE".
	 */
	public void init() throws Exception {
		super.init();

		dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("DB Engine");
			throw exception;
		}

	}
	
	/**
	 * The base class builds the record first; only then is it saved through the binder. A save
	 * failure is thrown even though the base step has already run.
	 */
	public CClassCalculatedFieldData createClassCalculatedFieldData(CClassCalculatedField object) throws CClassCalculatedFieldManagerException{
		CClassCalculatedFieldData classCalculatedFieldData = super.createClassCalculatedFieldData(object);

		try {
			((IXMLModuleBinder)xmlModuleBinder.getObject()).save(bindableObject, new Object[]{classCalculatedFieldData});
			return classCalculatedFieldData;
		} catch (Exception e) {
			final CClassCalculatedFieldManagerException exc = new CClassCalculatedFieldManagerException();
			exc.setMessage(CI18n.getString("Error Saving Calculated Fields"));
			exc.setPreviousException(e);			
			throw exc;
		}
	}
	
	protected void addCatalogHandler() {
		((ICatalog) catalog.getObject()).addCatalogHandler(new projectClassCatalogHandler());
	}
	
	/**
	 * Saves each record the base update returns, one call at a time. A failure part way leaves
	 * earlier records saved and throws.
	 */
	public ArrayList<CClassCalculatedFieldData> updateClassCalculatedFieldData(CClassCalculatedField object) throws CClassCalculatedFieldManagerException {
		ArrayList<CClassCalculatedFieldData> classCalculatedFieldData = super.updateClassCalculatedFieldData(object);

		try {
			for (CClassCalculatedFieldData ccfd : classCalculatedFieldData) {
				((IXMLModuleBinder)xmlModuleBinder.getObject()).save(bindableObject, new Object[]{ccfd});
			}
			return classCalculatedFieldData;
		} catch (Exception e) {
			final CClassCalculatedFieldManagerException exc = new CClassCalculatedFieldManagerException();
			exc.setMessage(CI18n.getString("Error Saving Calculated Fields"));
			exc.setPreviousException(e);			
			throw exc;
		}
	}
	
	/**
	 * The binder delete runs first; if it throws, the base delete is skipped.
	 */
	public void deleteClassCalculatedFieldData(CClassCalculatedFieldData object) throws CClassCalculatedFieldManagerException{

		try{
			((IXMLModuleBinder)xmlModuleBinder.getObject()).delete(bindableObject, new Object[]{object});
		}catch(Exception e){
			final CClassCalculatedFieldManagerException exc = new CClassCalculatedFieldManagerException();
			exc.setMessage(CI18n.getString("Error Deleting Calculated Fields"));
			exc.setPreviousException(e);			
			throw exc;
		}
		
		super.deleteClassCalculatedFieldData(object);
	}
	
	// Removes the calculated fields stored for the given timeline
	private void deleteTimelineObjects(String timelineId) throws Exception {
		// Selects the ids of rows tagged with the timeline, hands each to every handler's delete
		// and to the base delete, then removes those rows. It does nothing when the catalog has no
		// SQL table name or the database has no such table.
		try {

			IDBEngine de = (IDBEngine)dbEngine.getObject();
			CSQLTableName tableName = ((ICatalog) catalog.getObject()).getSQLTableName(tableKey);
			if (tableName != null) {

				// The table's existence is checked before querying, so a timeline delete on a
				// fresh database does nothing.
				String[] tables = de.getTableNames(tableName.getTableName(), 3);
				if (tables != null && tables.length != 0) {
					CSQLTableSourceString table = new CSQLTableSourceString(tableName);

					// DISTINCT keeps each id once, so each handler gets one delete call per id
					// even when several rows share it.
					CSQLSelect select = new CSQLSelect();
					select.setDistinct(true);
					
					select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("id")));
					select.addFrom(table);

					CSQLFieldExpression field = new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
					CSQLVarcharValue cv = new CSQLVarcharValue(CSQLType.createVarChar(150));
					cv.setValue(timelineId);

					CSQLConstantExpression ce = new CSQLConstantExpression(cv);
					
					CSQLCompareConstraint compare = new CSQLCompareConstraint(
							field, CSQLComparisonOperator.EQUALS, ce);
					select.setWhere(compare);

					IResultSet rs = de.executeQuery(select);

					try {
					while (rs.next()) {

						// The selected id column is used as the class name for the handler delete.
						String className = rs.getString(1);
						CClassCalculatedFieldData ccfd = new CClassCalculatedFieldData();
						ccfd.setClassName(className);
						for (int i = 0, n = handlers.size(); i < n; i++) {
							handlers.get(i)
							.delete(ccfd);
						}
						super.deleteClassCalculatedFieldData(ccfd);
					}
					} finally {
					// The result set is closed even when a handler throws.
					rs.close();
					}

					// The rows are deleted only after every handler call has finished, using the
					// same timeline_id condition as the select.
					CSQLDelete delete = new CSQLDelete(table);
					delete.setWhereClause(compare);

					de.executeUpdate(delete);

				}
			}
		} catch (Exception e) {
			// Any failure, including SQL errors, is reported as CClassManagerException.
			final CClassManagerException exc = new CClassManagerException();
			exc
					.setMessage(CI18n
							.getString("Error Deleting Calculated Fields"));
			exc.setPreviousException(e);
			throw exc;
		}
	}
	
	/**
	 * Ties this DAO manager to the catalog: it loads after a read, resets on free and removes a
	 * timeline's rows on delete. The other hooks do nothing.
	 */
	private class projectClassCatalogHandler implements ICatalogHandler {

		public void postFree() throws Exception {
		}

		public void postRead() throws Exception {
			readData();
		}

		public void postWrite() throws Exception {
		}

		public void preFree() throws Exception {
		}

		public void preRead() throws Exception {
		}

		public void preWrite() throws Exception {
		}

		public void read() throws Exception {
		}

		public void write() throws Exception {
		}

		/**
		 * Clearing here lets a later read start from an empty state.
		 */
		public void free() throws Exception {
			reset();
		}
		
		public void delete(String timelineId) throws Exception {
			deleteTimelineObjects(timelineId);
		}

	}

	/**
	 * Empty: records are saved one at a time as they are created or updated, not in bulk.
	 */
	@Override
	protected void saveData() throws CClassCalculatedFieldManagerException {
		
	}

}

/*
 * Writes each created or deleted aggregation through the XML module binder straight away, after
 * updating the in-memory map, so saveData has nothing left to do. deleteTimelineObjects selects
 * the distinct ids in the aggregation table whose timeline_id matches. For each id it notifies
 * every handler and drops the entry from the map, then deletes the matching rows with the same
 * constraint.
 */
package selveria.c3d.core.aggregation.dao;

import selveria.c3d.core.aggregation.base.CAggregationData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.aggregation.CAggregationManagerException;
import com.selveria.c3d.core.aggregation.dao.IAggregationDAOHandler;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.kernel.ICatalog;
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

/**
 * Class that handles all {@link CAggregationData} DAO.
 */
public class CAggregationProjectDAOManager extends CAggregationDAOManager {

	@Override
	public CAggregationData createAggregationData(CAggregationData data) throws CAggregationManagerException {
		// The map is updated before the save, so if the binder fails the entry stays in memory and
		// the cause is wrapped in CAggregationManagerException.
		CAggregationData aggregation = super.createAggregationData(data);
			//save project aggregation through binder.
			try {
				((IXMLModuleBinder) this.xmlModuleBinder.getObject()).save(this.bindableObject, new Object[]{aggregation});
				return aggregation;
			} catch (Exception e) {
				CAggregationManagerException exception = new CAggregationManagerException();
				exception.setMessage(CI18n.getString("Error Saving Aggregation"));
				exception.setPreviousException(e);
				throw exception;
		}
	}

	@Override
	public void deleteAggregationData(CAggregationData data) throws CAggregationManagerException {
		// Delete follows the same order: the entry leaves memory before the binder delete is
		// attempted.
		super.deleteAggregationData(data);
		//delete the project aggregation through binder.
		try {
			((IXMLModuleBinder) this.xmlModuleBinder.getObject()).delete(this.bindableObject, new Object[]{data});
			return;
		} catch (Exception e) {
			CAggregationManagerException exception = new CAggregationManagerException();
			exception.setMessage(CI18n.getString("Error Deleting Aggregation"));
			exception.setPreviousException(e);
			throw exception;
	}
	}

	/**
	 * Every change is already persisted on create or delete, so the catalog write does nothing
	 * here.
	 */
	@Override
	protected void saveData() throws CAggregationManagerException {}

	@Override
	protected void deleteTimelineObjects(String id) throws Exception {
		try {
			// The table is resolved from tableKey "aggregation"; if the catalog has none, the
			// method does nothing.
			CSQLTableName table = ((ICatalog) this.catalog.getObject()).getSQLTableName(this.tableKey);
			if(table!=null){
				CSQLTableSourceString from = new CSQLTableSourceString(table);
				CSQLSelect select = new CSQLSelect();
				select.setDistinct(true);
				select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("id")));
				select.addFrom(from);
				CSQLFieldExpression expr = new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
				// The timeline id is bound as a VARCHAR(150) constant.
				CSQLConstantValue constant = new CSQLVarcharValue(CSQLType.createVarChar(150));
				constant.setValue(id);
				CSQLConstantExpression cons_exp = new CSQLConstantExpression(constant);
				CSQLCompareConstraint cons = new CSQLCompareConstraint(expr, CSQLComparisonOperator.EQUALS, cons_exp);
				select.setWhere(cons);
				IResultSet rs = ((IDBEngine) this.dbEngine.getObject()).executeQuery(select);
				try {
				while(rs.next()){
					// Reassigning the parameter does not affect the constraint, which already
					// holds the timeline value. Each row id is then used as the key into
					// objectsMap.
					id = rs.getString(1);
					CAggregationData aggregationData = this.objectsMap.get(id);
					for(int i=0,size=this.handlers.size();i<size;i++){
						IAggregationDAOHandler handler = this.handlers.get(i);
						handler.delete(aggregationData);
					}
					// Calls the base version, so only memory changes for each row; the rows
					// themselves go in the single delete below.
					super.deleteAggregationData(aggregationData);
				}
				} finally {
					// The result set is closed even if a handler throws.
					rs.close();
				}
				// Reuses the same FROM and WHERE, so the deleted rows are exactly the selected
				// ones.
				CSQLDelete delete = new CSQLDelete(from);
				delete.setWhereClause(cons);
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(delete);
			}
		} catch (Exception ex) {
			// Any failure, including a missing table lookup result or a query error, is wrapped
			// with the original as the previous exception.
			CAggregationManagerException exception = new CAggregationManagerException();
			exception.setMessage(CI18n.getString("Error Deleting Aggregations"));
			exception.setPreviousException(ex);
			throw exception;
		}
	}
}

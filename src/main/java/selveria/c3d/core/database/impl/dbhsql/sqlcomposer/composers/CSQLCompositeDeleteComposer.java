/*
 * Builds a DELETE that removes the rows of the main table whose key columns appear in a join
 * table, using a row-value IN subquery. init looks up three helpers and throws
 * CObjectMissingException for the first one missing. compose reads the join constraint as a
 * right-leaning chain of AND constraints that ends in a comparison. It takes the left field of
 * each comparison and puts the same name list on both sides of IN.
 */
package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCompositeDeleteComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLCompositeDelete;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;

public class CSQLCompositeDeleteComposer extends CAppObject implements ISQLCompositeDeleteComposer {

	IContextObject  sqlTableSourceHelper;
	IContextObject  sqlTableNameHelper;
	IContextObject  sqlConstraintHelper;

	public void init() throws Exception{
		super.init();
		sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if(sqlTableSourceHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Source Helper");
			throw e;
		}
		sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if(sqlTableNameHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Name Helper");
			throw e;
		}
		sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
		if(sqlConstraintHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Constraint Helper");
			throw e;
		}
}

	public void compose(StringBuffer buffer, CSQLCompositeDelete delete) throws Exception {
		buffer.append("DELETE ");
		buffer.append("FROM ");
		((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(buffer,delete.getMainTable());
		buffer.append(" WHERE (");
		CSQLConstraint whereClause = delete.getJoinConstraint();

		// The double quotes around each name are written here directly and do not go through an
		// adapter.
		String fieldname="";
		
		// collect the quoted left-hand field names of the join constraint chain
		while (whereClause instanceof CSQLAndConstraint){
			CSQLAndConstraint andConst = (CSQLAndConstraint)whereClause;
			// The left side of each AND must be a compare constraint whose left expression is a
			// field expression; any other shape makes the cast throw ClassCastException.
			CSQLCompareConstraint compareConst = (CSQLCompareConstraint)andConst.getLeftConstraint();
			CSQLFieldExpression fieldExp = (CSQLFieldExpression)compareConst.getLeftExpression();
			fieldname += "\"" + fieldExp.getField().getName() + "\",";
			whereClause = andConst.getRightConstraint();
		}
		
		if (whereClause instanceof CSQLCompareConstraint){
			CSQLCompareConstraint compareConst = (CSQLCompareConstraint)whereClause;
			CSQLFieldExpression fieldExp = (CSQLFieldExpression)compareConst.getLeftExpression();
			fieldname += "\"" + fieldExp.getField().getName() + "\"";
		}
		
		// For a chain a = x AND b = y the output is WHERE ("a","b") IN (SELECT "a","b" FROM join),
		// so the join table must have columns with the same names as the main table's left fields.
		buffer.append(fieldname +") " );
		buffer.append("IN (SELECT "+fieldname+" FROM ");
		((ISQLTableSourceHelper)sqlTableSourceHelper.getObject()).compose(buffer,delete.getJoinTable());
		buffer.append(")");
	}

}

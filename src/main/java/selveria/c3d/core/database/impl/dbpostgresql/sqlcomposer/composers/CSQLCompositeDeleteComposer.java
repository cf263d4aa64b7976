/*
 * Builds a PostgreSQL multi-table DELETE that removes rows of a main table which match rows of a
 * join table. init requires three context helpers and throws CObjectMissingException naming the
 * first one that is absent. compose then writes the statement and hands the join condition to the
 * constraint helper.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCompositeDeleteComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLCompositeDelete;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;

public class CSQLCompositeDeleteComposer extends CAppObject implements ISQLCompositeDeleteComposer{
	IContextObject sqlTableSourceHelper;
	IContextObject sqlTableNameHelper;
	IContextObject sqlConstraintHelper;

	@Override
    public void init() throws Exception
    {
		super.init();

        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
		if (sqlTableSourceHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Table Source Helper");
			throw ex;
		}
        sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if (sqlTableNameHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Table Name Helper");
			throw ex;
		}

		sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
		if (sqlConstraintHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Constraint Helper");
			throw ex;
		}
    }

	@Override
    public void compose(StringBuffer query, CSQLCompositeDelete sqlCompositeDelete) throws Exception
    {
		// Example: main table orders and join table customers give DELETE FROM orders USING
		// customers WHERE, followed by the constraint; both names are placed as returned, without
		// the adapter's quoting.
		query.append("DELETE FROM "+sqlCompositeDelete.getMainTable().getName() + 
				" USING "+sqlCompositeDelete.getJoinTable()+" WHERE ");

		// WHERE is always written, so the join constraint must supply the whole condition that
		// links the two tables.
		CSQLConstraint joinConstraint = sqlCompositeDelete.getJoinConstraint();
		((ISQLConstraintHelper)sqlConstraintHelper.getObject()).compose(query, joinConstraint);
    }
}

/*
 * Writes a DELETE FROM statement for one table, with an optional WHERE clause, into a
 * StringBuffer. init resolves the table source, table name and constraint helpers and throws
 * CObjectMissingException for the first one missing. compose uses only the table source helper and
 * the constraint helper. The WHERE clause starts on a new line and is written by the constraint
 * helper only when the statement carries one.
 */
package selveria.c3d.core.database.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDeleteComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;

public class CSQLDeleteComposer extends CAppObject implements ISQLDeleteComposer {

    /**
     * These fields have package access, so other classes in this package can read or replace them
     * after init.
     */
    IContextObject sqlConstraintHelper;
    IContextObject sqlTableNameHelper;
    IContextObject sqlTableSourceHelper;

    @Override
    public void init() throws Exception {
        super.init();

        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
        if (sqlTableSourceHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Table Source Helper");
            throw e;
        }
        sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
        if (sqlTableNameHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Table Name Helper");
            throw e;
        }

        sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
        if (sqlConstraintHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Constraint Helper");
            throw e;
        }
    }

    @Override
    public void compose(StringBuffer query, CSQLDelete delete) throws Exception {
        query.append("DELETE ");

        query.append("FROM ");

        ISQLTableSourceHelper sqlTableHelper =
                (ISQLTableSourceHelper) sqlTableSourceHelper.getObject();
        sqlTableHelper.compose(query, delete.getTable());

        CSQLConstraint whereClause = delete.getWhereClause();

        // With a null where clause the text ends after the table, giving an unconditioned DELETE
        // that matches every row of the table.
        if (whereClause != null) {
            query.append("\nWHERE ");
            ISQLConstraintHelper helper =
                    (ISQLConstraintHelper) sqlConstraintHelper.getObject();
            helper.compose(query, whereClause);
        }
    }
}

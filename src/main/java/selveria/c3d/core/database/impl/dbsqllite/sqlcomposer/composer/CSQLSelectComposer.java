/*
 * Writes the SQL text of a select object into the caller's StringBuffer. init looks up six helper
 * objects in the context by key and must run before compose, which unwraps and casts them at each
 * use. compose sends join selects to the join composer and copies static selects as they are. It
 * builds every other select clause by clause: an optional CREATE TABLE … AS prefix, then columns,
 * FROM, WHERE, GROUP BY with HAVING, ORDER BY and LIMIT. The text of each expression, constraint,
 * table name and table source comes from its helper.
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.composer;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLJoinSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLJoinSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLAbstractTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLSelectComposer extends CAppObject implements ISQLSelectComposer {
    /**
     * Context handles set by init. getObject() is called at each use rather than its result being
     * kept here.
     */
    private IContextObject sqlConstraintHelper;
    private IContextObject sqlExpressionHelper;
    private IContextObject sqlFieldHelper;
    private IContextObject sqlJoinSelectComposer;
    private IContextObject sqlTableNameHelper;
    private IContextObject sqlTableSourceHelper;

    @Override
    public void init() throws Exception {
        // The lookups run in this order, so when several keys are absent the exception names the
        // first one missing.
        super.init();
        sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
        if (sqlTableNameHelper == null) {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Table Name Helper");
            throw ex;
        }
        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
        if (sqlTableSourceHelper == null) {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Table Source Helper");
            throw ex;
        }
        sqlExpressionHelper = getContextObject("SQL_EXPRESSION_HELPER");
        if (sqlExpressionHelper == null) {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Expression Helper");
            throw ex;
        }
        sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
        if (sqlConstraintHelper == null) {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Constraint Helper");
            throw ex;
        }
        sqlFieldHelper = getContextObject("SQL_FIELD_HELPER");
        if (sqlFieldHelper == null) {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Field Helper");
            throw ex;
        }
        sqlJoinSelectComposer = getContextObject("SQL_JOIN_SELECT_COMPOSER");
        if (sqlJoinSelectComposer == null) {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Join Select Composer");
            throw ex;
        }
    }

    @Override
    public void compose(final StringBuffer buffer, final CSQLSelect select)
            throws Exception {
        // A join select is handed off whole, so none of the clause building below runs for it.
        if (select instanceof CSQLJoinSelect) {
            ((ISQLJoinSelectComposer) sqlJoinSelectComposer.getObject())
                    .compose(buffer, (CSQLJoinSelect) select);
            return;
        }

        // Static select text is appended verbatim. A null string appends nothing but still
        // returns, leaving the buffer unchanged.
        if (select instanceof CSQLSelectStatic) {
            final String select_static = ((CSQLSelectStatic) select)
                    .getSelectStatic();
            if (select_static != null) {
                buffer.append(select_static);
            }
            return;
        }

        // With an into table, the query becomes the body of a CREATE TABLE. For example, a
        // temporary table the helper writes as t gives "CREATE TEMPORARY Table t AS  SELECT ",
        // with the double space coming from the next append.
        final CSQLTableName into_table = select.getIntoTableName();
        if (into_table != null) {
            if (into_table.getTemporary()) {
                buffer.append("CREATE TEMPORARY Table ");
            } else {
                buffer.append("Create TABLE ");
            }
            ((ISQLTableNameHelper) sqlTableNameHelper.getObject()).compose(
                    buffer, into_table);
            buffer.append(" AS ");
        }
        // The leading space separates SELECT from AS. Without an into table, the statement starts
        // with this space.
        buffer.append(" SELECT ");

        if (select.isDistinct()) {
            buffer.append("DISTINCT ");
        }

        final CSQLExpression expressions[] = select.getSelectExpressions();
        // A null or empty expression list selects every column with "*".
        if (expressions == null || expressions.length == 0) {
            buffer.append("* ");
        } else {
            // Each expression is written with its own alias, and commas go only between items.
            // Three expressions a, b, c give "a,b,c" with no trailing comma.
            for (int i = 0; i < expressions.length; i++) {
                ((ISQLExpressionHelper) sqlExpressionHelper.getObject())
                        .compose(buffer, expressions[i],
                                expressions[i].getAlias());

                if (i < expressions.length - 1) {
                    buffer.append(',');
                }
            }
        }

        // FROM is always written. Every table source is composed with true as the third argument.
        buffer.append("\nFROM ");
        final CSQLAbstractTableSource[] tableSources = select.getTableSources();
        for (int i = 0; i < tableSources.length; i++) {
            ((ISQLTableSourceHelper) sqlTableSourceHelper.getObject()).compose(
                    buffer, tableSources[i], true);
            if (i < tableSources.length - 1) {
                buffer.append(',');
            }
        }

        final CSQLConstraint where = select.getWhere();
        if (where != null) {
            buffer.append("\nWHERE ");
            ((ISQLConstraintHelper) sqlConstraintHelper.getObject()).compose(
                    buffer, where);
        }

        final CSQLExpression group_by[] = select.getGroupBy();
        // GROUP BY is written only for a non-empty list. HAVING is checked inside this block, so a
        // having constraint without grouping is never written.
        if (group_by != null && group_by.length > 0) {
            buffer.append("\nGROUP BY ");
            for (int i = 0; i < group_by.length; i++) {
                ((ISQLExpressionHelper) sqlExpressionHelper.getObject())
                        .compose(buffer, group_by[i]);

                if (i < group_by.length - 1) {
                    buffer.append(',');
                }
            }

            final CSQLConstraint having = select.getHaving();
            if (having != null) {
                buffer.append("\nHAVING ");
                ((ISQLConstraintHelper) sqlConstraintHelper.getObject())
                        .compose(buffer, having);
            }
        }

        final CSQLSelect.OrderInfo order_by[] = select.getOrderBy();
        if (order_by != null && order_by.length > 0) {
            buffer.append("\nORDER BY ");
            // Each entry is written as expression, space, direction. A sort type equal to
            // CSQLSelect.ASC gives ASC and any other value gives DESC, so entries x ascending and
            // y descending give "x ASC,y DESC".
            for (int i = 0; i < order_by.length; i++) {
                ((ISQLExpressionHelper) sqlExpressionHelper.getObject())
                        .compose(buffer, order_by[i].getSQLExpression());
                buffer.append(' ');
                // sort type 0 is ascending
                buffer.append((order_by[i].getSortType() == CSQLSelect.ASC) ? "ASC"
                        : "DESC");
                if (i < order_by.length - 1) {
                    buffer.append(',');
                }
            }
        }

        // Limit expressions are written at the end of the statement, after ORDER BY. Each is
        // followed by a space, with commas between them, so 10 and 5 give "LIMIT 10 ,5 ". If
        // isLimit is true but the list is null or empty, nothing is written.
        if (select.isLimit()) {
            final CSQLExpression[] limitList = select.getLimit();
            if (limitList != null && limitList.length > 0) {
                buffer.append("\nLIMIT ");
                for (int i = 0; i < limitList.length; i++) {
                    ((ISQLExpressionHelper) sqlExpressionHelper.getObject())
                            .compose(buffer, limitList[i]);
                    buffer.append(' ');
                    if (i < limitList.length - 1) {
                        buffer.append(',');
                    }
                }
            }
        }

        // The composed select always ends with a newline.
        buffer.append('\n');
        if (into_table != null) {
            buffer.append("");
        }
    }
}

/*
 * Writes the SQL text of an update object into the caller's StringBuffer. init looks up four
 * helper objects in the context by key and must run before compose, which unwraps and casts them
 * at each use. A static update is copied as its stored string. Any other update is built in this
 * order: UPDATE and its table, SET with field=expression pairs, an optional FROM list and an
 * optional WHERE. Unlike the select composer, no trailing newline is added.
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.composer;

import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLFieldHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLUpdateComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.CSQLUpdateStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

public class CSQLUpdateComposer extends CAppObject implements ISQLUpdateComposer
{
    /**
     * Context handles set by init and unwrapped with getObject() each time a clause is written.
     */
    IContextObject sqlConstraintHelper;

    IContextObject sqlExpressionHelper;

    IContextObject sqlFieldHelper;

    IContextObject sqlTableSourceHelper;

    @Override
    public void init() throws Exception
    {
        super.init();

        // The lookups run in this order, so the exception names the first key found missing.
        this.sqlTableSourceHelper = this
                .getContextObject("SQL_TABLE_SOURCE_HELPER");
        if (this.sqlTableSourceHelper == null)
        {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Table Source Helper");
            throw ex;
        }

        this.sqlExpressionHelper = this
                .getContextObject("SQL_EXPRESSION_HELPER");
        if (this.sqlExpressionHelper == null)
        {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Expression Helper");
            throw ex;
        }

        this.sqlFieldHelper = this
                .getContextObject("SQL_FIELD_HELPER");
        if (this.sqlFieldHelper == null)
        {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Field Helper");
            throw ex;
        }

        this.sqlConstraintHelper = this
                .getContextObject("SQL_CONSTRAINT_HELPER");
        if (this.sqlConstraintHelper == null)
        {
            final CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SQL Constraint Helper");
            throw ex;
        }
    }

    @Override
    public void compose(final StringBuffer buffer, final CSQLUpdate update)
            throws Exception
    {
        if (update instanceof CSQLUpdateStatic)
        {
            // Static update text is appended with nothing before or after it.
            buffer.append(((CSQLUpdateStatic) update).getUpdateString());
            return;
        }

        buffer.append("UPDATE ");
        ((ISQLTableSourceHelper) this.sqlTableSourceHelper.getObject())
                .compose(buffer, update.getTable());
        buffer.append("\nSET ");
        final CSQLUpdate.FieldExpression[] fieldExpressions = update.getFieldExpressions();

        // Each pair is the field, written with false as the flag, then '=', then the expression.
        // Two pairs give "a=1,b=2", with commas only between pairs.
        for (int iField = 0; iField < fieldExpressions.length; iField++)
        {
            ((ISQLFieldHelper) this.sqlFieldHelper.getObject()).compose(buffer,
                    fieldExpressions[iField].getField(), false);

            buffer.append('=');

            ((ISQLExpressionHelper) this.sqlExpressionHelper.getObject())
                    .compose(buffer, fieldExpressions[iField].getExpression());

            if (iField < fieldExpressions.length - 1)
            {
                buffer.append(',');
            }
        }

        final CSQLView fromTables[] = update.getFromTables();
        // The FROM header is written only when there is at least one table. With none, the loop
        // below does not run either.
        if (fromTables.length > 0)
        {
            buffer.append("\nFROM ");
        }

        for (int i = 0; i < fromTables.length; i++)
        {
            ((ISQLTableSourceHelper) this.sqlTableSourceHelper.getObject())
                    .compose(buffer, fromTables[i]);

            if (i < fromTables.length - 1)
            {
                buffer.append(',');
            }
        }

        // Without a where constraint the statement has no WHERE clause, so the update applies to
        // every row of the table.
        final CSQLConstraint where = update.getWhereClause();
        if (where != null)
        {
            buffer.append("\nWHERE ");
            ((ISQLConstraintHelper) this.sqlConstraintHelper.getObject())
                    .compose(buffer, where);
        }
    }
}

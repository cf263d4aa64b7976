/*
 * Writes the literal " NULL " in place of any row-number expression. The expression argument is
 * not read, so every such expression composes to the same text.
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.helper;

import selveria.c3d.core.database.sqlcomposer.base.ISQLRowNumberHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.expression.CSQLRowNumberExpression;

public class CSQLRowNumberHelper extends CAppObject implements ISQLRowNumberHelper {

    @Override
    public void compose(StringBuffer buffer, CSQLRowNumberExpression expr) throws Exception {
        buffer.append(" NULL ");
    }
}

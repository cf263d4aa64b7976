/*
 * Implements the composite delete composer interface with a compose method that appends nothing,
 * so the caller's buffer comes back unchanged.
 */
package selveria.c3d.core.database.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCompositeDeleteComposer;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLCompositeDelete;

public class CSQLCompositeDeleteComposer extends CAppObject implements ISQLCompositeDeleteComposer {

    @Override
    public void compose(StringBuffer buffer, CSQLCompositeDelete delete) throws Exception {
    }
}

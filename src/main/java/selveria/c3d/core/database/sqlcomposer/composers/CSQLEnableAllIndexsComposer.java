/*
 * Writes ALTER INDEX ALL ON <table>, followed by REBUILD when the statement is enabled or DISABLE
 * otherwise. The table is written by the table source helper resolved in init, which throws
 * CObjectMissingException if that helper is missing.
 */
package selveria.c3d.core.database.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLEnableAllIndexsComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLEnableAllIndexs;

public class CSQLEnableAllIndexsComposer extends CAppObject implements ISQLEnableAllIndexsComposer {

    private IContextObject sqlTableSourceHelper;

    @Override
    public void init() throws Exception {
        super.init();

        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
        if (sqlTableSourceHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Table Source Helper");
            throw e;
        }
    }

    @Override
    public void compose(StringBuffer buffer, CSQLEnableAllIndexs query)
            throws Exception {
        buffer.append("ALTER INDEX ALL ON ");
        ISQLTableSourceHelper sqlTableHelper =
                (ISQLTableSourceHelper) sqlTableSourceHelper.getObject();
        sqlTableHelper.compose(buffer, query.getTable());

        // Enabling is written as REBUILD. Both keywords are padded with a space on each side, so
        // the output always ends with a space.
        if (query.isEnabled()) {
            buffer.append(" REBUILD ");
        } else {
            buffer.append(" DISABLE ");
        }

    }
}

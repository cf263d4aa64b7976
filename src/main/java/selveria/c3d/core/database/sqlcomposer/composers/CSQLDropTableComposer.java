/*
 * Writes DROP TABLE, then the table name, then a newline into a StringBuffer. Unlike most
 * composers here, it resolves the table name helper instead of the table source helper and passes
 * it the statement's CSQLTableName. init throws CObjectMissingException when that helper is
 * absent.
 */
package selveria.c3d.core.database.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLDropTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLDropTableComposer extends CAppObject implements
        ISQLDropTableComposer {

    IContextObject sqlTableNameHelper;

    @Override
    public void init() throws Exception {
        super.init();
        sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
        if (sqlTableNameHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Table Name Helper");
            throw e;
        }

    }

    @Override
    public void compose(StringBuffer buffer, CSQLDropTable stmt)
            throws Exception {
        CSQLTableName sqlTableName = stmt.getSQLTableName();

        buffer.append("DROP TABLE ");

        ISQLTableNameHelper sqlTableHelper =
                (ISQLTableNameHelper) sqlTableNameHelper.getObject();
        sqlTableHelper.compose(buffer, sqlTableName);
        // The trailing newline ends the statement text, so anything a caller appends afterwards
        // starts on the next line.
        buffer.append('\n');
    }
}

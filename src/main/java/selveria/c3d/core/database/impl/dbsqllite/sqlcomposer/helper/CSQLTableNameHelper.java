/*
 * Writes a table name with every dot replaced by an underscore, so "sales.orders" becomes
 * "sales_orders".
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.helper;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLTableNameHelper extends CAppObject implements ISQLTableNameHelper {

    @Override
    public void compose(final StringBuffer buffer, final CSQLTableName table) throws Exception {
        String tName = table.getTableName();

        // replaceAll takes a regex, so the dot is escaped to match a literal dot.
        tName = tName.replaceAll("\\.", "_");

        buffer.append(tName);
    }
}

/*
 * Appends a table name to a SQL text buffer, putting a fixed prefix in front when the table is
 * marked temporary.
 */
package selveria.c3d.core.database.impl.dbmysql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

/**
 * CSQLTableNameHelper
 *
 */
public class CSQLTableNameHelper extends CAppObject implements ISQLTableNameHelper {

    public void compose(StringBuffer buffer, CSQLTableName sqltable) throws Exception {
        // Example: a temporary table "orders" is written as c3dtemp_orders, while a non-temporary
        // one is written unchanged.
        if (sqltable.getTemporary()) {
            buffer.append("c3dtemp_");
        }
        buffer.append(sqltable.getTableName());
    }

}

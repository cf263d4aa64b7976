/*
 * Writes DROP INDEX <name> ON <table> into a StringBuffer. init has to succeed first: it resolves
 * the table source helper and throws CObjectMissingException if that helper is absent. The index
 * name is appended verbatim, and the table text comes from the table source helper.
 */
package selveria.c3d.core.database.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLDropIndexComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLDropIndex;

/**
 * Compose "drop index" statement to a query string
 * e.g. DROP INDEX IN_PERCE_ACCNA_ACCESS_ON_T_S_CUR ON CCMSPERCE
 */
public class CSQLDropIndexComposer extends CAppObject implements ISQLDropIndexComposer {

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

    } // init

    @Override
    public void compose(StringBuffer str, CSQLDropIndex stmt) throws Exception {

        str.append("DROP ");
        str.append("INDEX");
        str.append(' ');
        // No quoting or null check is done here, so a null name appends the text null and any
        // quoting has to be done by the caller.
        str.append(stmt.getIndexName());
        str.append(' ');
        str.append("ON");
        str.append(' ');

        ISQLTableSourceHelper sqlTableHelper =
                (ISQLTableSourceHelper) sqlTableSourceHelper.getObject();
        sqlTableHelper.compose(str, stmt.getTable());

    } // compose

} // CSQLDropIndexComposer class

/*
 * Joins two SELECT statements into one StringBuffer. The output is the left select, the
 * statement's join type text, an optional ALL, then the right select. Both selects are written by
 * the select composer resolved in init. init throws CObjectMissingException when the select
 * composer is absent.
 */
package selveria.c3d.core.database.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLJoinSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLSelectComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLJoinSelect;
import com.selveria.c3d.core.sql.CSQLSelect;

public class CSQLJoinSelectComposer extends CAppObject implements ISQLJoinSelectComposer {

    private IContextObject sqlSelectComposer;

    @Override
    public void init() throws Exception {
        sqlSelectComposer = getContextObject("SQL_SELECT_COMPOSER");
        if (sqlSelectComposer == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Select Composer");
            throw e;
        }
    }

    @Override
    public void compose(StringBuffer str, CSQLJoinSelect sqlJoinSelect) throws Exception {

        CSQLSelect sqlLeftSelect = sqlJoinSelect.getLeftSQLSelect();
        CSQLSelect sqlRightSelect = sqlJoinSelect.getRightSQLSelect();

        // One composer instance writes both sides into the same buffer, left side first, so the
        // output order follows the call order.
        ISQLSelectComposer selectComposer = (ISQLSelectComposer) sqlSelectComposer.getObject();

        selectComposer.compose(str, sqlLeftSelect);

        str.append(' ');
        // The join type is appended as given, padded by single spaces. For example, a join type of
        // UNION with isAll true yields '<left> UNION ALL <right>'.
        str.append(sqlJoinSelect.getJoinType());
        str.append(' ');

        if (sqlJoinSelect.isAll()) {
            str.append("ALL ");
        }

        selectComposer.compose(str, sqlRightSelect);

    }

}

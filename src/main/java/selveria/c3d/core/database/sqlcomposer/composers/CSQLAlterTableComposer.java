/*
 * Builds the text of an ALTER TABLE statement into a caller's StringBuffer. init looks up four
 * context objects by key and throws CObjectMissingException naming the first one absent, so init
 * has to succeed before compose is called. compose writes the table through the table source
 * helper and then picks one of three column actions from the statement's action code: drop, alter,
 * or add for any other code. Each action walks the statement's add list and writes its action
 * keyword once, before the first column, joining the remaining columns with commas.
 */
package selveria.c3d.core.database.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLAlterTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTypeHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.sql.CSQLAlterTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

import java.util.ArrayList;

public class CSQLAlterTableComposer extends CAppObject implements ISQLAlterTableComposer {

    /**
     * Each holder is filled in init, and compose casts its getObject() result to the helper
     * interface it needs at every use.
     */
    private IContextObject dbAdapter;
    private IContextObject sqlTableSourceHelper;
    private IContextObject sqlTypeHelper;
    private IContextObject sqlValueHelper;

    /**
     * Lookups run in a fixed order: table source helper, type helper, value helper, then adapter.
     * The first missing one throws at once, and the fields after it stay unset.
     */
    @Override
    public void init() throws Exception {
        super.init();
        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
        if (sqlTableSourceHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Table Source Helper");
            throw e;
        }

        sqlTypeHelper = getContextObject("SQL_TYPE_HELPER");
        if (sqlTypeHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Type Helper");
            throw e;
        }

        sqlValueHelper = getContextObject("SQL_VALUE_HELPER");
        if (sqlValueHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Value Helper");
            throw e;
        }

        dbAdapter = getContextObject("DB_ADAPTER");
        if (dbAdapter == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("DB Adapter");
            throw e;
        }
    }

    /**
     * Appends to str without clearing it and writes no trailing separator or semicolon. An empty
     * add list emits only 'ALTER TABLE ' and the table, with no action clause.
     */
    @Override
    public void compose(StringBuffer str, CSQLAlterTable stmt) throws Exception {
        str.append("ALTER TABLE ");
        ISQLTableSourceHelper sqlTableHelper =
                (ISQLTableSourceHelper) sqlTableSourceHelper.getObject();
        sqlTableHelper.compose(str, stmt.getTable());
        // Raw list whose elements are cast to CSQLCreateTableField in every branch, so an element
        // of any other type throws ClassCastException.
        ArrayList addFields = stmt.getAddList();

        // action 1: drop columns
        if (stmt.getAction() == CSQLAlterTable.ACTION_DROP) {
            for (int i = 0; i < addFields.size(); ++i) {
                // Columns A and B give ' DROP COLUMN A, B', with each name passed through the
                // adapter's quoteFieldName. Only the field names are read in this branch.
                str.append(i == 0 ? " DROP COLUMN " : ", ");
                CSQLCreateTableField field = (CSQLCreateTableField) addFields.get(i);
                str.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
            }

            return;

        }

        // action 2: alter columns
        else if (stmt.getAction() == CSQLAlterTable.ACTION_ALTER) {
            // May be null. When it is set, each column whose name matches it gets PRIMARY KEY
            // CLUSTERED after its type clause.
            CSQLCreateTableField priField = stmt.getPrimaryField();

            for (int i = 0; i < addFields.size(); ++i) {
                str.append(i == 0 ? " ALTER COLUMN " : ", ");
                CSQLCreateTableField field = (CSQLCreateTableField) addFields.get(i);
                str.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
                str.append(' ');

                ISQLTypeHelper sqlTypeHelper =
                        (ISQLTypeHelper) (CSQLAlterTableComposer.this.sqlTypeHelper.getObject());
                sqlTypeHelper.compose(str, field.getSQLType());

                /* Identity */
                if (field.getIsAutoIncrement()) {
                    str.append(' ').append("IDENTITY(0,1)");
                }

                else {
                    // In this branch the default comes before nullability, which is the reverse of
                    // the add branch's order.
                    CSQLConstantValue defVal = field.getDefaultValue();
                    // default value
                    if (defVal != null) {
                        str.append(" DEFAULT ");
                        ISQLValueHelper valHelper =
                                (ISQLValueHelper)
                                        ((CSQLAlterTableComposer.this).sqlValueHelper.getObject());
                        valHelper.compose(str, defVal);
                    }
                    str.append(' ');
                    str.append(field.getIsNull() ? "NULL" : "NOT NULL");
                }

                // The match ignores case. For example, a non-auto-increment column ID with no
                // default and not nullable, with primary field id, gives ' ALTER COLUMN <quoted
                // ID> <type> NOT NULL PRIMARY KEY CLUSTERED'.
                if (priField != null) {
                    if (field.getFieldName().equalsIgnoreCase(priField.getFieldName())) {
                        str.append(" PRIMARY KEY CLUSTERED");
                    }
                }
            }

            return;
        }

        else {
            // any other action: add columns
            for (int i = 0; i < addFields.size(); ++i) {
                // Any action code other than drop or alter lands here. Each column is written as
                // quoted name, type, nullability, then an optional default, e.g. ' ADD <name>
                // <type> NOT NULL DEFAULT <value>'.
                str.append(i == 0 ? " ADD " : ", ");
                CSQLCreateTableField field = (CSQLCreateTableField) addFields.get(i);
                str.append(((IDBAdapter) dbAdapter.getObject()).quoteFieldName(field.getFieldName()));
                str.append(' ');
                ISQLTypeHelper sqlTypeHelper =
                        (ISQLTypeHelper) this.sqlTypeHelper.getObject();
                sqlTypeHelper.compose(str, field.getSQLType());
                str.append(' ');
                str.append(field.getIsNull() ? "NULL" : "NOT NULL");
                CSQLConstantValue defVal = field.getDefaultValue();
                // default value
                if (defVal != null) {
                    str.append(" DEFAULT ");
                    ISQLValueHelper valHelper =
                            (ISQLValueHelper) this.sqlValueHelper.getObject();
                    valHelper.compose(str, defVal);
                }
            }
        }
    }
}

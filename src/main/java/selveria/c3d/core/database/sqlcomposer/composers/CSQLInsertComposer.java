/*
 * Composes three INSERT forms into a StringBuffer: a single row of field/value pairs, an INSERT
 * ... SELECT, and a batch row where positions without a constant become ? placeholders. init
 * resolves five context objects and throws CObjectMissingException for the first one missing. The
 * table name helper is resolved but not read by any compose method here. Each form writes the
 * target table through the table source helper and column names through the field helper, and
 * literal values go through the value helper. The select form hands the query body to the select
 * composer.
 */
package selveria.c3d.core.database.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLFieldHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLInsertComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLValueHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLBatchInsert;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLLock;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

import java.util.ArrayList;
import java.util.HashMap;

public class CSQLInsertComposer extends CAppObject implements ISQLInsertComposer {

    /**
     * These fields are protected, so subclasses reach the same helpers that init resolved.
     */
    protected IContextObject sqlFieldHelper;
    protected IContextObject sqlSelectComposer;
    protected IContextObject sqlTableNameHelper;
    protected IContextObject sqlTableSourceHelper;
    protected IContextObject sqlValueHelper;

    @Override
    public void init() throws Exception {
        super.init();

        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
        if (sqlTableSourceHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Table Source Helper");
            throw e;
        }

        sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
        if (sqlTableNameHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Table Name Helper");
            throw e;
        }

        sqlValueHelper = getContextObject("SQL_VALUE_HELPER");
        if (sqlValueHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Value Helper");
            throw e;
        }

        sqlFieldHelper = getContextObject("SQL_FIELD_HELPER");
        if (sqlFieldHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Field Helper");
            throw e;
        }

        sqlSelectComposer = getContextObject("SQL_SELECT_COMPOSER");
        if (sqlSelectComposer == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Select Composer");
            throw e;
        }
    }

    @Override
    public void compose(StringBuffer str, CSQLInsert stmt) throws Exception {
        CSQLInsert.FieldValue[] colValues = stmt.getFieldValuesArray();

        // Set once any lock hint is written. This makes the second hint get a comma instead of a
        // new ' with (', and the closing parenthesis is added only when a hint list was opened.
        boolean addLock = false;

        str.append("INSERT ");

        str.append("INTO ");

        ISQLTableSourceHelper sqlTableHelper =
                (ISQLTableSourceHelper) sqlTableSourceHelper.getObject();
        sqlTableHelper.compose(str, stmt.getTable());

        // lock flags: 1 = rowlock, 2 = updlock
        if (stmt.getLock() != -1) {
            if ((stmt.getLock() & CSQLLock.ROW_LOCK) == CSQLLock.ROW_LOCK) {
                str.append(" with (");
                str.append("rowlock");
                addLock = true;
            }

            if ((stmt.getLock() & CSQLLock.UPD_LOCK) == CSQLLock.UPD_LOCK) {
                str.append(addLock ? ',' : " with (");
                str.append("updlock");
                addLock = true;
            }

            if (addLock) {
                str.append(')');
            }
        }

        // The column list follows the table or hint with no space, e.g. 'INTO T(A,B) VALUES
        // (1,2)'.
        str.append('(');

        // Columns and values come from the same array in the same order, so the nth column pairs
        // with the nth value. An empty array gives '() VALUES ()'.
        for (int j = 0; j < colValues.length; ++j) {
            ISQLFieldHelper fieldHelper =
                    (ISQLFieldHelper) this.sqlFieldHelper.getObject();
            fieldHelper.compose(str, colValues[j].getField(), false);

            if (j < colValues.length - 1) {
                str.append(',');
            }
        }

        str.append(')');

        str.append(" VALUES ");

        str.append('(');

        for (int j = 0; j < colValues.length; ++j) {
            ISQLValueHelper valHelper =
                    (ISQLValueHelper) sqlValueHelper.getObject();
            valHelper.compose(str, colValues[j].getValue());

            if (j < colValues.length - 1) {
                str.append(',');
            }
        }

        str.append(')');
    }

    @Override
    public void compose(StringBuffer str, CSQLInsertSelect select) throws Exception {
        CSQLSelect sqlSelect = select.getSelect();

        str.append("INSERT INTO ");

        ISQLTableSourceHelper sqlTableHelper =
                (ISQLTableSourceHelper) this.sqlTableSourceHelper.getObject();
        sqlTableHelper.compose(str, select.getTable());

        // A space and a newline separate the table from the optional column list and the select
        // text.
        str.append(' ');
        str.append('\n');

        CSQLField[] fields;
        // A null or empty field list becomes null, and composeInsertFields then writes no column
        // list, so the select supplies values for the table's columns in their declared order.
        if (select.getFields() != null && select.getFields().size() > 0) {
            fields = new CSQLField[select.getFields().size()];

            select.getFields().toArray(fields);
        } else {
            fields = null;
        }

        composeInsertFields(str, select, fields);
        ISQLSelectComposer selectComposer =
                (ISQLSelectComposer) sqlSelectComposer.getObject();
        // The select text follows the column list's closing parenthesis directly, with no
        // separator between them.
        selectComposer.compose(str, sqlSelect);

    }

    /**
     * Writes '(a,b,...)' through the field helper, or writes nothing when fields is null or empty.
     * The select argument is not read here.
     */
    protected void composeInsertFields(StringBuffer str, CSQLInsertSelect select, CSQLField[] fields) throws Exception {
        int i;

        if (fields != null && (fields.length > 0)) {
            str.append('(');

            for (i = 0; i < fields.length; i++) {

                if (i != 0) {
                    str.append(',');
                }

                ISQLFieldHelper helper = (ISQLFieldHelper) sqlFieldHelper.getObject();
                helper.compose(str, fields[i], false);
            }

            str.append(')');
        }
    }

    @Override
    public void compose(StringBuffer str, CSQLBatchInsert stmt) throws Exception {
        ArrayList<CSQLField> fieldsList = stmt.getFieldsList();
        HashMap<Integer, CSQLConstantValue> constantMap = stmt.getConstantMap();
        CSQLConstantValue value;
        str.append("INSERT INTO ");

        ISQLTableSourceHelper sqlTableHelper =
                (ISQLTableSourceHelper) sqlTableSourceHelper.getObject();
        sqlTableHelper.compose(str, stmt.getTable());

        str.append('(');
        for (int j = 0; j < fieldsList.size(); ++j) {
            ISQLFieldHelper fieldHelper =
                    (ISQLFieldHelper) sqlFieldHelper.getObject();
            // The batch form calls the two-argument field helper compose, while the other forms
            // pass false as a third argument.
            fieldHelper.compose(str, fieldsList.get(j));

            if (j < fieldsList.size() - 1) {
                str.append(',');
            }
        }
        str.append(')');
        str.append(" VALUES ");

        str.append('(');
        for (int i = 0; i < fieldsList.size(); i++) {
            // Keys are zero-based column positions. Three fields with a constant only at key 1
            // give '(?,<value>,?)'.
            value = constantMap.get(i);

            if (value == null) { // no constant: bind variable placeholder
                str.append('?');
            } else {
                ISQLValueHelper valHelper =
                        (ISQLValueHelper) sqlValueHelper.getObject();
                valHelper.compose(str, value);
            }

            if (i < fieldsList.size() - 1) {
                str.append(',');
            }
        }
        str.append(')');
    }
}

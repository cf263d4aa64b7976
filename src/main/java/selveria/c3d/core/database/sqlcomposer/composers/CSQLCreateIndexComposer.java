/*
 * Writes a CREATE [UNIQUE] INDEX statement into a StringBuffer, or writes nothing at all. init
 * resolves the field helper and the table source helper and throws CObjectMissingException if
 * either is absent. compose first filters the statement's fields, keeping only non-null fields
 * with a non-null SQL type whose length is at most the limit. If no field survives, it returns
 * without writing. Otherwise it emits the index name, the table through the table source helper,
 * and the kept fields through the field helper.
 */
package selveria.c3d.core.database.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateIndexComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLFieldHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableSourceHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLCreateIndex;
import com.selveria.c3d.core.sql.CSQLField;

import java.util.ArrayList;

public class CSQLCreateIndexComposer extends CAppObject implements ISQLCreateIndexComposer {

    /**
     * Inclusive bound on a field type's length: a length of 450 is kept and 451 is dropped.
     */
    private static final int INDEX_LENGTH_LIMIT = 450;
    protected IContextObject sqlFieldHelper;
    private IContextObject sqlTableSourceHelper;

    @Override
    public void init() throws Exception {
        super.init();

        sqlFieldHelper = getContextObject("SQL_FIELD_HELPER");
        if (sqlFieldHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Field Helper");
            throw e;
        }

        sqlTableSourceHelper = getContextObject("SQL_TABLE_SOURCE_HELPER");
        if (sqlTableSourceHelper == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Table Source Helper");
            throw e;
        }
    }

    @Override
    public void compose(StringBuffer str, CSQLCreateIndex stmt) throws Exception {
        ArrayList<CSQLField> fields = stmt.getFields();

        // A null or empty field list returns before anything is appended, so the buffer is left
        // untouched.
        if (fields == null || fields.isEmpty()) {
            return;
        }

        // only fields with a known type within the index length limit are indexed
        ArrayList<CSQLField> indexFields = new ArrayList<>(fields.size());
        for (CSQLField field : fields) {
            if (field != null) {
                if (field.getSQLType() != null) {
                    if (field.getSQLType().getLength() <= INDEX_LENGTH_LIMIT) {
                        indexFields.add(field);
                    }
                }
            }
        }

        // nothing to index if every field exceeds the index length limit
        if (indexFields.isEmpty()) {
            return;
        }

        str.append("CREATE ");

        if (stmt.isUnique()) {
            str.append("UNIQUE ");
        }

        str.append("INDEX");
        str.append(' ');
        // The index name is appended as given, with no quoting, so a null name writes the text
        // null.
        str.append(stmt.getIndexName());
        str.append(' ');
        str.append("ON");
        str.append(' ');

        ISQLTableSourceHelper sqlTableHelper =
                (ISQLTableSourceHelper) sqlTableSourceHelper.getObject();
        sqlTableHelper.compose(str, stmt.getTable());

        str.append(' ');

        str.append('(');

        boolean notFirst = false;
        for (CSQLField ref : indexFields) {
            if (notFirst) {
                // Columns are separated by space-comma-space, e.g. '(A , B)', with each name
                // written by the field helper.
                str.append(" , ");
            }

            ISQLFieldHelper helper = (ISQLFieldHelper) sqlFieldHelper.getObject();

            helper.compose(str, ref, false);

            notFirst = true;
        }

        str.append(')');
    }
}

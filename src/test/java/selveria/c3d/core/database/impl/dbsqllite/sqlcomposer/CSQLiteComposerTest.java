/*
 * Builds the SQLite composer set by hand in a CSessionManager, and checks the SQL it composes by
 * running it on an in-memory SQLite database under Robolectric. setUp registers every object under
 * its id, calls preInit on all of them and then init on all, and takes SQL_COMPOSER as the entry
 * point. A five-row project_relations table gives the query tests known rows. Other tests check
 * that invalid statements, an aggregate of an aggregate and an unconvertible update value throw,
 * and that values parsed from text keep their precision.
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.sql.CSQLAlterTable;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.function.CSQLSumFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import selveria.c3d.android.database.CDBAdapterSQLite;
import selveria.c3d.core.common.field.CSQLFieldIMP;
import selveria.c3d.core.session.CSessionManager;

/**
 * The SQLite composers wired by id in a session, as the application context declares them.
 */
@RunWith(RobolectricTestRunner.class)
public class CSQLiteComposerTest {
    /**
     * Prefix of the SQLite-specific classes; GENERIC below is the prefix of the composers and
     * helpers shared across databases.
     */
    private static final String SQLITE = "selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.";
    private static final String GENERIC = "selveria.c3d.core.database.sqlcomposer.";
    /**
     * Each entry is an object id and the class instantiated for it; the truncate composer comes
     * from a third package named in full.
     */
    private static final String[][] OBJECTS = {
        {"SQL_COMPOSER", GENERIC + "sqlcomposer.CSQLComposer"},
        {"SQL_SELECT_COMPOSER", SQLITE + "composer.CSQLSelectComposer"},
        {"SQL_INSERT_COMPOSER", SQLITE + "composer.CSQLInsertComposer"},
        {"SQL_UPDATE_COMPOSER", SQLITE + "composer.CSQLUpdateComposer"},
        {"SQL_CREATE_TABLE_COMPOSER", SQLITE + "composer.CSQLCreateTableComposer"},
        {"SQL_DROP_TABLE_COMPOSER", SQLITE + "composer.CSQLDropTableComposer"},
        {"SQL_ALTER_TABLE_COMPOSER", SQLITE + "composer.CSQLAlterTableComposer"},
        {"SQL_JOIN_SELECT_COMPOSER", GENERIC + "composers.CSQLJoinSelectComposer"},
        {"SQL_DELETE_COMPOSER", GENERIC + "composers.CSQLDeleteComposer"},
        {"SQL_COMPOSITE_DELETE_COMPOSER", GENERIC + "composers.CSQLCompositeDeleteComposer"},
        {"SQL_CREATE_INDEX_COMPOSER", GENERIC + "composers.CSQLCreateIndexComposer"},
        {"SQL_DROP_INDEX_COMPOSER", GENERIC + "composers.CSQLDropIndexComposer"},
        {"SQL_ENABLE_ALL_INDEX_COMPOSER", GENERIC + "composers.CSQLEnableAllIndexsComposer"},
        {"SQL_TRUNCATE_COMPOSER", "selveria.c3d.core.database.impl.dbhsql.sqlcomposer.composers.CSQLTruncateComposer"},
        {"SQL_TABLE_NAME_HELPER", SQLITE + "helper.CSQLTableNameHelper"},
        {"SQL_VALUE_HELPER", SQLITE + "helper.CSQLValueHelper"},
        {"SQL_ROW_NUMBER_HELPER", SQLITE + "helper.CSQLRowNumberHelper"},
        {"SQL_CONSTRAINT_HELPER", GENERIC + "helpers.CSQLConstraintHelper"},
        {"SQL_EXPRESSION_HELPER", GENERIC + "helpers.CSQLExpressionHelper"},
        {"SQL_FIELD_HELPER", GENERIC + "helpers.CSQLFieldHelper"},
        {"SQL_FUNCTION_HELPER", GENERIC + "helpers.CSQLFunctionHelper"},
        {"SQL_OPERATOR_HELPER", GENERIC + "helpers.CSQLOperatorHelper"},
        {"SQL_TABLE_SOURCE_HELPER", GENERIC + "helpers.CSQLTableSourceHelper"},
        {"SQL_TYPE_HELPER", GENERIC + "helpers.CSQLTypeHelper"},
    };

    private ISQLComposer composer;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        CSessionManager session = new CSessionManager();
        // The adapter only quotes names and strings here, so it needs no database file.
        session.setObject("DB_ADAPTER", new CDBAdapterSQLite());
        List<CAppObject> objects = new ArrayList<CAppObject>();
        for (String[] o : OBJECTS) {
            // Needs a public no-argument constructor; a wrong class name fails setUp with
            // ClassNotFoundException.
            CAppObject object = (CAppObject) Class.forName(o[1]).newInstance();
            object.setObjectId(o[0]);
            session.setObject(o[0], object);
            objects.add(object);
        }
        // The two passes mean no object's init runs before every object has had preInit, whatever
        // the order of OBJECTS.
        for (CAppObject object : objects) object.preInit(session);
        for (CAppObject object : objects) object.init();
        // getContextObject returns the session's entry, and getObject unwraps the registered
        // composer.
        composer = (ISQLComposer) session.getContextObject("SQL_COMPOSER").getObject();

        // A null path gives an in-memory database, gone when tearDown closes it, so every test
        // starts from the same five rows.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE project_relations (class TEXT, relatedclass TEXT)");
        // Sorted by class and then relatedclass, these rows read AB, AC, BC, CD, DRAWINGB, the
        // order the limit test pages through.
        String[][] rows = {{"A", "B"}, {"A", "C"}, {"B", "C"}, {"DRAWING", "B"}, {"C", "D"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("class", row[0]);
            values.put("relatedclass", row[1]);
            db.insertOrThrow("project_relations", null, values);
        }
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static CSQLConstantExpression varchar(String value) {
        // Every constant compared in these tests is a VARCHAR(150) value.
        return new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(150), value));
    }

    @Test
    public void selectWithComparisonAndLogicalConstraintsReturnsMatchingRows() throws Exception {
        CSQLFieldExpression cls = new CSQLFieldExpression(new CSQLFieldString("class"));
        CSQLFieldExpression related = new CSQLFieldExpression(new CSQLFieldString("relatedclass"));
        CSQLSelect select = new CSQLSelect();
        select.addSelectExpresssion(cls);
        select.addSelectExpresssion(related);
        select.addFrom(new CSQLTableSourceString("project_relations"));
        // class <> 'DRAWING' AND (relatedclass = 'C' OR class > 'B')
        select.setWhere(new CSQLAndConstraint(
                new CSQLCompareConstraint(cls, CSQLComparisonOperator.NOT_EQUAL_TO, varchar("DRAWING")),
                new CSQLOrConstraint(
                        new CSQLCompareConstraint(related, CSQLComparisonOperator.EQUALS, varchar("C")),
                        new CSQLCompareConstraint(cls, CSQLComparisonOperator.GREATER_THAN, varchar("B")))));
        // Trace of the filter: AB fails both OR branches, DRAWINGB fails the first condition, AC
        // and BC match on relatedclass C, and CD matches on class > 'B'. Class A has only one
        // match, so ordering by class alone is unambiguous.
        select.addOrderBy(cls);

        List<String> found = new ArrayList<String>();
        // rawQuery gets no bound arguments, so the composer must write the constants into the SQL
        // text itself.
        Cursor cursor = db.rawQuery(composer.composeSQL(select), null);
        while (cursor.moveToNext()) {
            found.add(cursor.getString(cursor.getColumnIndex("class")) + cursor.getString(cursor.getColumnIndex("relatedclass")));
        }
        cursor.close();
        assertEquals("[AC, BC, CD]", found.toString());
    }

    @Test
    public void selectWithLimitReturnsThePageOfRows() throws Exception {
        CSQLFieldExpression cls = new CSQLFieldExpression(new CSQLFieldString("class"));
        CSQLFieldExpression related = new CSQLFieldExpression(new CSQLFieldString("relatedclass"));
        CSQLSelect select = new CSQLSelect();
        select.addSelectExpresssion(cls);
        select.addSelectExpresssion(related);
        select.addFrom(new CSQLTableSourceString("project_relations"));
        select.addOrderBy(cls);
        // The second ordering fixes AB before AC, since both share class A. Given the expected
        // page, the first limit value acts as the offset and the second as the count.
        select.addOrderBy(related);
        // rows 2 and 3 of AB, AC, BC, CD, DRAWINGB
        select.addLimit(integer(1), integer(2));

        List<String> found = new ArrayList<String>();
        Cursor cursor = db.rawQuery(composer.composeSQL(select), null);
        while (cursor.moveToNext()) {
            // Columns are read by position, in the order the select expressions were added.
            found.add(cursor.getString(0) + cursor.getString(1));
        }
        cursor.close();
        assertEquals("[AC, BC]", found.toString());
    }

    @Test
    public void addedColumnTakesItsDefaultValue() throws Exception {
        CSQLAlterTable alter = new CSQLAlterTable(new CSQLTableSourceString("project_relations"));
        CSQLType type = CSQLType.createVarChar(20);
        alter.add(new CSQLCreateTableField("status", type, true, new CSQLVarcharValue(type, "open")));
        // The ALTER runs on a table that already holds five rows.
        db.execSQL(composer.composeSQL(alter));

        // DISTINCT over all five rows yielding only "open" shows that existing rows took the
        // default and not null.
        Cursor cursor = db.rawQuery("SELECT DISTINCT status FROM project_relations", null);
        List<String> found = new ArrayList<String>();
        while (cursor.moveToNext()) {
            found.add(cursor.getString(0));
        }
        cursor.close();
        assertEquals("[open]", found.toString());
    }

    private static CSQLConstantExpression integer(int value) throws Exception {
        // The factory makes an empty value of the given type; setValue then fills it.
        CSQLConstantValue constant = CSQLValueFactory.createSQLValue(CSQLType.createInteger());
        constant.setValue(value);
        return new CSQLConstantExpression(constant);
    }

    @Test
    public void invalidStatementsRaiseSyntaxException() throws Exception {
        try {
            // The exception comes from composeSQL, since a table with no fields can be built but
            // not composed.
            composer.composeSQL(new CSQLCreateTable(new CSQLTableName("empty", false)));
            fail("a table without fields was composed");
        } catch (CSQLSyntaxException expected) {
        }
        CSQLFieldExpression cls = new CSQLFieldExpression(new CSQLFieldString("class"));
        try {
            // Here the exception comes from the constructor, when a sum is built around a count,
            // before any SQL is composed.
            new CSQLSumFunction(new CSQLFunctionExpression(new CSQLCountFunction(cls)));
            fail("an aggregate of an aggregate was built");
        } catch (CSQLSyntaxException expected) {
        }
    }

    @Test
    public void valuesGivenAsTextKeepTheirHourAndDigits() throws Exception {
        // The text with milliseconds must give the same Timestamp as the plain form, keeping the
        // hour 12 and the minutes 30.
        assertEquals(Timestamp.valueOf("2024-05-06 12:30:00"),
                CSQLValueFactory.createSQLValue(CSQLType.createTimeStamp(), "2024-05-06 12:30:00.000").getValue());
        // 9007199254740993 is 2^53 + 1, the first integer a double cannot hold exactly, so any
        // pass through a double would give ...992.
        assertEquals(9007199254740993L,
                CSQLValueFactory.createSQLValue(CSQLType.createBigInt(), "9007199254740993").getValue());
    }

    @Test
    public void anUpdateValueThatCannotBeConvertedIsRefused() {
        try {
            // "many" cannot be converted to an integer, and the test requires an
            // IllegalArgumentException at once.
            new CSQLUpdate().addFieldExpression(
                    new CSQLFieldIMP("count", CSQLType.createInteger(), null, true, true, false), "many");
            fail("the field was left out of the update");
        } catch (IllegalArgumentException expected) {
        }
    }
}

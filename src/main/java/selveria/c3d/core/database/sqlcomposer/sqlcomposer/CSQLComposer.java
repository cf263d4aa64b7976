/*
 * Turns SQL statement, expression and constraint objects into SQL text by handing each one to a
 * separate composer or helper found in the application context. init must run first: it looks up
 * every composer by a fixed key and stores the returned context objects in fields, throwing at the
 * first required one that is absent. composeSQL then picks a composer by the statement's runtime
 * type, lets it append to a buffer and returns the buffer's text. The expression and constraint
 * methods do the same with their single helper each, without any type test.
 */
package selveria.c3d.core.database.sqlcomposer.sqlcomposer;

import selveria.c3d.core.database.sqlcomposer.base.ISQLAlterTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLCompositeDeleteComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLConstraintHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateIndexComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateSchemaComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDeleteComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDropIndexComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDropSchemaComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDropTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLEnableAllIndexsComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLInsertComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLJoinSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLSelectComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTruncateComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLUpdateComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.sql.CSQLAlterTable;
import com.selveria.c3d.core.sql.CSQLBatchInsert;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLCompositeDelete;
import com.selveria.c3d.core.sql.CSQLCreateIndex;
import com.selveria.c3d.core.sql.CSQLCreateSchema;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropIndex;
import com.selveria.c3d.core.sql.CSQLDropSchema;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLEnableAllIndexs;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLJoinSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLStatement;
import com.selveria.c3d.core.sql.CSQLStatementStatic;
import com.selveria.c3d.core.sql.CSQLTruncate;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * The fields hold context-object handles rather than the composers themselves; each compose call
 * unwraps a handle with getObject at the moment of use and casts the result to the interface the
 * branch needs.
 */
public class CSQLComposer extends CAppObject implements ISQLComposer{
  /**
   * Every field stays null until init assigns it from the context by key; the names of the keys
   * are spelled out in init, not here.
   */
  private IContextObject sqlAlterTableComposer;
  private IContextObject sqlCompositeDeleteComposer;
  private IContextObject sqlConstraintHelper;
  private IContextObject sqlCreateIndexComposer;
  private IContextObject sqlCreateSchemaComposer;
  private IContextObject sqlCreateTableComposer;
  private IContextObject sqlDeleteComposer;
  private IContextObject sqlDropIndexComposer;
  private IContextObject sqlDropSchemaComposer;
  private IContextObject sqlDropTableComposer;
  private IContextObject sqlEnableAllIndexsComposer;
  private IContextObject sqlExpressionHelper;
  private IContextObject sqlInsertComposer;
  /**
   * Bound to the key SQL_JOIN_SELECT_COMPOSER and used only for CSQLJoinSelect statements.
   */
  private IContextObject sqlJoinComposer;
  private IContextObject sqlSelectComposer;
  /**
   * Bound to the key SQL_TRUNCATE_COMPOSER and used only for CSQLTruncate statements.
   */
  private IContextObject sqlTrucateComposer;
  private IContextObject sqlUpdateComposer;

  /**
   * Creates the object with no composers bound; nothing can be composed until init has filled the
   * fields.
   */
  public CSQLComposer() {
    super();
  }

  /**
   * init
   *
   * @throws Exception
   */
  public void init() throws Exception {
    // Runs the inherited initialization before any lookup by key is made.
    super.init();

    // Each required lookup follows the same pattern: fetch by key and, on null, throw a
    // CObjectMissingException whose object name is a readable label. Because the throw leaves init
    // at once, lookups after the first missing one are never made and their fields stay null.
    sqlSelectComposer = getContextObject("SQL_SELECT_COMPOSER");
    if (sqlSelectComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Select Composer");
      throw exception;
    }

    sqlCreateTableComposer = getContextObject("SQL_CREATE_TABLE_COMPOSER");
    if (sqlCreateTableComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Create Table Composer");
      throw exception;
    }

    sqlDropTableComposer = getContextObject("SQL_DROP_TABLE_COMPOSER");
    if (sqlDropTableComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Drop Table Composer");
      throw exception;
    }

    sqlDeleteComposer = getContextObject("SQL_DELETE_COMPOSER");
    if (sqlDeleteComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Delete Composer");
      throw exception;
    }

    sqlTrucateComposer = getContextObject("SQL_TRUNCATE_COMPOSER");
    if (sqlTrucateComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Truncate Composer");
      throw exception;
    }

    sqlInsertComposer = getContextObject("SQL_INSERT_COMPOSER");
    if (sqlInsertComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Insert Composer");
      throw exception;
    }

    sqlUpdateComposer = getContextObject("SQL_UPDATE_COMPOSER");
    if (sqlUpdateComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Update Composer");
      throw exception;
    }

    sqlExpressionHelper = getContextObject("SQL_EXPRESSION_HELPER");
    if (sqlExpressionHelper == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Expression Helper");
      throw exception;
    }

    sqlConstraintHelper = getContextObject("SQL_CONSTRAINT_HELPER");
    if (sqlConstraintHelper == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Constraint Helper");
      throw exception;
    }

    sqlAlterTableComposer = getContextObject("SQL_ALTER_TABLE_COMPOSER");
    if (sqlAlterTableComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Alter Table Composer");
      throw exception;
    }

    sqlCreateIndexComposer = getContextObject("SQL_CREATE_INDEX_COMPOSER");
    if (sqlCreateIndexComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Create Index Composer");
      throw exception;
    }

    sqlDropIndexComposer = getContextObject("SQL_DROP_INDEX_COMPOSER");
    if (sqlDropIndexComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Drop Index Composer");
      throw exception;
    }

    // The key here is SQL_ENABLE_ALL_INDEX_COMPOSER, while the label used in the exception is "SQL
    // Enable All Indexs Composer".
    sqlEnableAllIndexsComposer =
        getContextObject("SQL_ENABLE_ALL_INDEX_COMPOSER");
    if (sqlEnableAllIndexsComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Enable All Indexs Composer");
      throw exception;
    }

    // Bound to the key SQL_COMPOSITE_DELETE_COMPOSER, which serves CSQLCompositeDelete statements
    // apart from plain deletes.
    sqlCompositeDeleteComposer =
        getContextObject("SQL_COMPOSITE_DELETE_COMPOSER");
    if (sqlCompositeDeleteComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Composite Delete Composer");
      throw exception;
    }

    sqlJoinComposer = getContextObject("SQL_JOIN_SELECT_COMPOSER");
    if (sqlJoinComposer == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("SQL Join Select Composer");
      throw exception;
    }

    // Unlike the lookups above, the two schema composers are not checked, so init succeeds when
    // either key is unbound and the field then keeps a null result. Only CSQLCreateSchema and
    // CSQLDropSchema statements read these fields.
    sqlCreateSchemaComposer = getContextObject("SQL_CREATE_SCHEMA_COMPOSER");

    sqlDropSchemaComposer = getContextObject("SQL_DROP_SCHEMA_COMPOSER");
  }

  /**
   * composeSQL
   *
   * @param sql
   * @return String
   * @throws Exception
   */
  public String composeSQL(CSQLStatement sql) throws Exception {

    // A static statement already carries its final text, so it is returned as is, without a buffer
    // or any composer.
    if (sql instanceof CSQLStatementStatic)
      return ((CSQLStatementStatic)sql).getStatementStatic();

    // A batch statement is replaced by the statement it wraps, and that one is composed instead;
    // the static check above is not repeated for the unwrapped statement.
    if (sql instanceof CSQLBatchStatement)
      sql = ((CSQLBatchStatement)sql).getOriginalStatement();

    // One buffer per call; the chosen composer appends its text into it, and it is turned into the
    // result at the end.
    StringBuffer buffer = new StringBuffer();

    // The first matching test wins, so a more specific type must be tested before any type it
    // extends: joins are checked ahead of plain selects and composite deletes ahead of plain
    // deletes. The insert composer serves three branches, and the cast on the argument picks which
    // compose overload runs for CSQLInsert, CSQLInsertSelect or CSQLBatchInsert.
    if (sql instanceof CSQLJoinSelect)
      ((ISQLJoinSelectComposer)sqlJoinComposer.getObject()).compose(buffer,
                                                                    (CSQLJoinSelect)sql);
    else if (sql instanceof CSQLSelect)
      ((ISQLSelectComposer)sqlSelectComposer.getObject()).compose(buffer,
                                                                  (CSQLSelect)sql);
    else if (sql instanceof CSQLCreateTable)
      ((ISQLCreateTableComposer)sqlCreateTableComposer.getObject()).compose(buffer,
                                                                            (CSQLCreateTable)sql);
    else if (sql instanceof CSQLDropTable)
      ((ISQLDropTableComposer)sqlDropTableComposer.getObject()).compose(buffer,
                                                                        (CSQLDropTable)sql);
    else if (sql instanceof CSQLCompositeDelete)
      ((ISQLCompositeDeleteComposer)sqlCompositeDeleteComposer.getObject()).compose(buffer,
                                                                                    (CSQLCompositeDelete)sql);
    else if (sql instanceof CSQLDelete)
      ((ISQLDeleteComposer)sqlDeleteComposer.getObject()).compose(buffer,
                                                                  (CSQLDelete)sql);
    else if (sql instanceof CSQLTruncate)
      ((ISQLTruncateComposer)sqlTrucateComposer.getObject()).compose(buffer,
                                                                     (CSQLTruncate)sql);
    else if (sql instanceof CSQLInsert)
      ((ISQLInsertComposer)sqlInsertComposer.getObject()).compose(buffer,
                                                                  (CSQLInsert)sql);
    else if (sql instanceof CSQLInsertSelect)
      ((ISQLInsertComposer)sqlInsertComposer.getObject()).compose(buffer,
                                                                  (CSQLInsertSelect)sql);
    else if (sql instanceof CSQLBatchInsert)
      ((ISQLInsertComposer)sqlInsertComposer.getObject()).compose(buffer,
                                                                  (CSQLBatchInsert)sql);
    else if (sql instanceof CSQLUpdate)
      ((ISQLUpdateComposer)sqlUpdateComposer.getObject()).compose(buffer,
                                                                  (CSQLUpdate)sql);
    else if (sql instanceof CSQLAlterTable)
      ((ISQLAlterTableComposer)sqlAlterTableComposer.getObject()).compose(buffer,
                                                                          (CSQLAlterTable)sql);
    else if (sql instanceof CSQLCreateIndex)
      ((ISQLCreateIndexComposer)sqlCreateIndexComposer.getObject()).compose(buffer,
                                                                            (CSQLCreateIndex)sql);
    else if (sql instanceof CSQLDropIndex)
      ((ISQLDropIndexComposer)sqlDropIndexComposer.getObject()).compose(buffer,
                                                                        (CSQLDropIndex)sql);
    else if (sql instanceof CSQLEnableAllIndexs)
      ((ISQLEnableAllIndexsComposer)sqlEnableAllIndexsComposer.getObject()).compose(buffer,
                                                                                    (CSQLEnableAllIndexs)sql);
    else if (sql instanceof CSQLCreateSchema)
      ((ISQLCreateSchemaComposer)sqlCreateSchemaComposer.getObject()).compose(buffer,
                                                                              (CSQLCreateSchema)sql);
    else if (sql instanceof CSQLDropSchema)
      ((ISQLDropSchemaComposer)sqlDropSchemaComposer.getObject()).compose(buffer,
                                                                          (CSQLDropSchema)sql);

    // When no branch matched, the buffer is still empty and an empty string comes back; for
    // example a null statement fails every instanceof test, including the first two, and so yields
    // "".
    return buffer.toString();
  }

  /**
   * composeSQLExpression
   *
   * @param expr
   * @return String
   * @throws Exception
   */
  public String composeSQLExpression(CSQLExpression expr) throws Exception {
    // A fresh buffer per call, so no text from an earlier expression carries over into this
    // result.
    StringBuffer buffer = new StringBuffer();

    ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(buffer,
                                                                    expr);
    // Whatever the expression helper appended is the whole result; the expression is not checked
    // for its type here, so the helper alone decides how each kind is written.
    return buffer.toString();
  }

  /**
   * composeSQLConstraint
   *
   * @param constraint
   * @return String
   * @throws Exception
   */
  public String composeSQLConstraint(CSQLConstraint constraint) throws Exception{
    // Works like composeSQLExpression, but goes through the helper bound to SQL_CONSTRAINT_HELPER,
    // which init requires to be present.
    StringBuffer buffer = new StringBuffer();

    ((ISQLConstraintHelper)sqlConstraintHelper.getObject()).compose(buffer,
                                                                    constraint);

    // The returned text is only what the constraint helper appended to this call's buffer; if it
    // appended nothing, the result is an empty string.
    return buffer.toString();
  }
}

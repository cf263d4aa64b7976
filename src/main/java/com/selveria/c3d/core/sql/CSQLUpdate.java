/*
 * Models an UPDATE with a target table, extra FROM tables, a list of field/expression assignments
 * and a WHERE constraint, plus an integer lock setting that starts at -1. Assignments are added
 * either as ready expressions or as raw values wrapped into constants of the field's SQL type.
 * getFromTables and getFieldExpressions copy their lists into fresh arrays, while getFromList and
 * getSetList hand out the live vectors.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLGatewayTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;

import java.util.Vector;

public class CSQLUpdate extends CSQLStatement {

    CSQLView table;
    /**
     * Both lists start with capacity 10 and grow by 4 elements when full.
     */
    Vector fromList=new Vector(10,4);
    Vector setList=new Vector(10,4);
    CSQLConstraint whereClause;
    private int lock = -1;

    public void setTable(CSQLTable table) {
        this.table = table;
    }

    public void setTable(CSQLGatewayTable table) {
        this.table = table;
    }

    public CSQLView getTable() {
      return table;
    }

    public void setWhereClause(CSQLConstraint where) {
      this.whereClause=where;
    }

    public CSQLConstraint getWhereClause() {
      return whereClause;
    }

    public CSQLUpdate() {
    }

    public CSQLUpdate(CSQLGatewayTable table) {
        this.table = table;
    }

    public CSQLUpdate(CSQLTable table) {
        this.table = table;
    }

    /**
     * The given vector is used directly, so later addFromTable calls add to the caller's vector;
     * every element must be a CSQLView, or getFromTables fails with ArrayStoreException.
     */
    public void setFromList(Vector list) {
         this.fromList=list;
    }

    public Vector getFromList() {
      return fromList;
    }

    /**
     * Same sharing as setFromList; elements must be FieldExpression instances, or
     * getFieldExpressions fails with ArrayStoreException.
     */
    public void setSetList(Vector list) {
        this.setList=list;
    }

    public Vector getSetList() {
      return setList;
    }

    public void addFromTable(CSQLTable table) {
      fromList.add(table);
    }

    public void addFromTable(CSQLGatewayTable table) {
      fromList.add(table);
    }

    public CSQLView[] getFromTables() {
      // Keeps insertion order, so FROM tables come out in the order they were added.
      CSQLView [] mdp = new CSQLView[fromList.size()];
      fromList.copyInto(mdp);
      return mdp;
    }
    public void addFieldExpression(CSQLField field,CSQLExpression expression) {
      setList.add(new FieldExpression(field,expression));
    }

    /**
     * The value is wrapped as a constant of the field's SQL type; if that fails, an
     * IllegalArgumentException carrying the cause is thrown and the set list is left unchanged.
     */
    public void addFieldExpression(CSQLField field, Object value) {
        try {
            setList.add (new FieldExpression (field, new CSQLConstantExpression (CSQLValueFactory.createSQLValue (
                    field.getSQLType (), value ) ) ) );
        }
        catch(Exception e) {
            throw new IllegalArgumentException (String.format ("Field %s of type %s is not supported!", field.getName (), field.getSQLType ()), e);
        }
    }

    public FieldExpression[] getFieldExpressions() {
      FieldExpression[] mdp = new FieldExpression[setList.size()];
      setList.copyInto(mdp);
      return mdp;
    }

    public class FieldExpression {
      CSQLField field;
      CSQLExpression expression;
      public FieldExpression(CSQLField field,CSQLExpression expression) {
        this.field=field;
        this.expression=expression;
      }
      /**
       * Overwrites both parts in place; getFieldExpressions returns these same objects, so such a
       * change is seen by the update itself.
       */
      public void setFieldExpression(CSQLField field,CSQLExpression expression) {
        this.field=field;
        this.expression=expression;
      }
      public CSQLField getField() {
        return field;
      }
      public CSQLExpression getExpression() {
        return expression;
      }
    }

    public int getLock() {
      return lock;
    }

    /**
     * Stores any int without checking it against a fixed set of values.
     */
    public void setLock(int lock) {
      this.lock=lock;
    }
}

/*
 * Models a SELECT query as mutable lists of table sources, select expressions, GROUP BY entries,
 * ORDER BY entries and LIMIT operands. It also holds WHERE and HAVING constraints, DISTINCT, TOP,
 * an INTO target and a read-uncommitted flag. Callers build it with the add, insert and remove
 * methods and read it back through getters that copy each list into a fresh array, so changing a
 * returned array leaves the select untouched. cloneSelect copies the lists but shares their
 * elements and the constraints. getMetaDataSelect builds on that clone and replaces WHERE with a 1
 * = 0 comparison, which matches no rows.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLAbstractTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLIntegerValue;

import java.util.Vector;

public class CSQLSelect extends CSQLStatement {

    /**
     * FROM entries kept in insertion order; getTableSources returns them in that order.
     */
    private Vector tableSourceList;
    private Vector selectExpressionList;
    private Vector groupByList;
    private Vector orderByList;
    /**
     * Holds offset and limit as consecutive pairs: one addLimit call makes getLimit return
     * [offset, limit], and a second call appends another pair instead of replacing the first.
     */
    private Vector limit;
    private boolean isDistinct;
    public final static int ASC = 0;
    public final static int DESC = 1;
    /**
     * Starts at -1 from the constructor; setTop stores any int without checking it.
     */
    private int top;

    private CSQLTableName intoTableName;
    CSQLConstraint sqlWhereConstraint; // SQL-conditions in WHERE-clause, combined through AND + OR
    CSQLConstraint  havingConstraint;
    boolean readUncommitted;

    public CSQLSelect() {
        // Each list starts with capacity 10 and grows by 5 elements when full.
        tableSourceList = new Vector(10, 5);
        selectExpressionList = new Vector(10, 5);
        groupByList = new Vector(10, 5);
        orderByList = new Vector(10, 5);
        limit = new Vector(10, 5);
        top=-1;
        readUncommitted = false;
    }
    public CSQLSelect(CSQLAbstractTableSource tableName) {
        // Chains to the no-arg constructor first so the lists exist before addFrom uses them.
        this();
        addFrom(tableName);
    }
    public void setTop(int top) {
        this.top=top;
    }
    public int getTop() {
        return top;
    }
    public void setIntoTableName(CSQLTableName intoTable) {
        intoTableName = intoTable;
    }
    public CSQLTableName getIntoTableName() {
        return intoTableName;
    }

    public boolean isDistinct() {
        return isDistinct;
    }
    public void setDistinct(boolean d) {
        isDistinct = d;
    }
    public void addFrom(CSQLAbstractTableSource tableSource) {
        tableSourceList.addElement(tableSource);
    }
    public void removeFrom(CSQLAbstractTableSource tableSource) {
        // Removes only the first element equal to the argument and does nothing if none matches.
        tableSourceList.remove(tableSource);
    }
    public CSQLAbstractTableSource[] getTableSources() {
        CSQLAbstractTableSource [] tableSourceArray = new CSQLAbstractTableSource[tableSourceList.size()];
        tableSourceList.copyInto(tableSourceArray);
        return tableSourceArray;
    }
    public void setWhere(CSQLConstraint constraint) {
        sqlWhereConstraint = constraint;
    }
    public void setReadUncommitted(boolean flag) {
        readUncommitted = flag;
    }
    public boolean isReadUncommitted() {
        return readUncommitted;
    }
    public CSQLConstraint getWhere() {
        return sqlWhereConstraint;
    }
    public void setHaving(CSQLConstraint constraint) {
        havingConstraint = constraint;
    }
    public CSQLConstraint getHaving() {
        return havingConstraint;
    }
    public void addSelectExpresssion(CSQLExpression expression) {
        selectExpressionList.addElement(expression);
    }
    public void insertSelectExpression(CSQLExpression expression, int index) {
        // insertElementAt throws ArrayIndexOutOfBoundsException when index is negative or greater
        // than the current size.
        selectExpressionList.insertElementAt(expression, index);
    }
    public void removeSelectExpresssion(CSQLExpression expression) {
        selectExpressionList.remove(expression);
    }
    public CSQLExpression[] getSelectExpressions() {
        CSQLExpression [] selectArray = new CSQLExpression[selectExpressionList.size()];
        selectExpressionList.copyInto(selectArray);
        return selectArray;
    }
    public void addGroupBy(CSQLExpression expression) {
        groupByList.addElement(expression);
    }
    public void insertGroupBy(CSQLExpression expression, int index) {
        groupByList.insertElementAt(expression, index);
    }
    /**
     * Group-by entries are removed by position, while select expressions are removed by object; an
     * index outside the list throws.
     */
    public void removeGroupBy(int index) {
        groupByList.remove(index);
    }
    public CSQLExpression[] getGroupBy() {
        CSQLExpression [] groupByArray = new CSQLExpression[groupByList.size()];
        groupByList.copyInto(groupByArray);
        return groupByArray;
    }
    public void addLimit(CSQLExpression offset, CSQLExpression limit){
        this.limit.add(offset);
        this.limit.add(limit);
    }

    /**
     * True once addLimit has been called at least once, because each call adds two entries.
     */
    public boolean isLimit(){
        return !limit.isEmpty();
    }

    public CSQLExpression[] getLimit(){
        CSQLExpression[] limitArray = new CSQLExpression[limit.size()];
        limit.copyInto(limitArray);
        return limitArray;
    }

    public void addOrderBy(CSQLExpression expression) {
        // The one-argument OrderInfo keeps its field default, so the entry sorts ASC.
        orderByList.addElement(new OrderInfo(expression));
    }
    public void addOrderBy(CSQLExpression expression, int sortType) {
        orderByList.addElement(new OrderInfo(expression, sortType));
    }
    public void insertOrderBy(CSQLExpression expression, int sortType, int index) {
        // Any index at or past the end appends, so with 2 entries an index of 5 lands at position
        // 2; a negative index reaches insertElementAt and throws.
        if(index >= orderByList.size()) {
            // add
            addOrderBy(expression, sortType);
        } else {
            orderByList.insertElementAt(new OrderInfo(expression, sortType), index);
        }
    }
    public void removeOrderBy(int index) {
        orderByList.remove(index);
    }
    public OrderInfo[] getOrderBy() {
        OrderInfo[] orderByArray = new OrderInfo[orderByList.size()];
        orderByList.copyInto(orderByArray);
        return orderByArray;
    }
    /**
     * creates a "shallow" clone with all data items copied, but without any real deep copying
     * of data items
     */
    public CSQLSelect cloneSelect()
    {
        // Always constructs a plain CSQLSelect, so a subclass that inherits this method gets a
        // base-class copy; CSQLSelectStatic overrides it for that reason.
        CSQLSelect clone = new CSQLSelect();
        // Vector.clone copies the list only, so adding to or removing from the clone's lists
        // leaves the original's lists alone, but both lists hold the same element objects.
        clone.tableSourceList = (Vector)tableSourceList.clone();
        clone.selectExpressionList = (Vector)selectExpressionList.clone();
        clone.groupByList = (Vector)groupByList.clone();
        clone.orderByList = (Vector)orderByList.clone();
        clone.limit = (Vector)limit.clone();
        clone.intoTableName = intoTableName;
        // Constraints are shared by reference, so changing a constraint object through one select
        // also changes the other.
        clone.sqlWhereConstraint = sqlWhereConstraint;
        clone.havingConstraint = havingConstraint;
        clone.setDistinct(isDistinct());
        clone.setTop(getTop());
        clone.setReadUncommitted(isReadUncommitted());
        return clone;
    }
    public CSQLSelect getMetaDataSelect() {
        // Works on a clone so the caller's select keeps its own WHERE constraint.
        CSQLSelect select=cloneSelect();
        try {
            CSQLIntegerValue one=new CSQLIntegerValue(CSQLType.createInteger());
            one.setValue(new Integer(1));
            CSQLIntegerValue zero=new CSQLIntegerValue(CSQLType.createInteger());
            zero.setValue(new Integer(0));

            select.setWhere(new CSQLCompareConstraint(new CSQLConstantExpression(one),CSQLComparisonOperator.EQUALS,new CSQLConstantExpression(zero)));
            return select;

        } catch (Exception e) {
            // If building the constants or the comparison throws, the method returns null instead
            // of a select, so callers must check for null.
            return null;
        }
    }
    public class OrderInfo{
        /**
         * Defaults to ASC (0); the two-argument constructor stores any int without checking it
         * against ASC or DESC.
         */
        private int sortType = ASC;
        private CSQLExpression sqlExpression;

        public OrderInfo(CSQLExpression sqlExpression) {
            this.sqlExpression = sqlExpression;
        }
        public OrderInfo(CSQLExpression sqlExpression, int sortType) {
            this.sqlExpression = sqlExpression;
            this.sortType = sortType;
        }
        public CSQLExpression getSQLExpression() {
            return sqlExpression;
        }
        public int getSortType() {
            return sortType;
        }
    }
}

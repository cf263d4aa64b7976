/*
 * Represents a SQL comparison operator by its symbol text. Four shared constants cover =, <>, >
 * and <=, and the public constructor accepts any other symbol.
 */
package com.selveria.c3d.core.sql;

/**
 * Comparison operator; the shared constants hold the SQL symbol text.
 */
public class CSQLComparisonOperator extends CSQLOperator {
    public static final CSQLComparisonOperator EQUALS                = new CSQLComparisonOperator("=");
    public static final CSQLComparisonOperator NOT_EQUAL_TO          = new CSQLComparisonOperator("<>");
    public static final CSQLComparisonOperator GREATER_THAN          = new CSQLComparisonOperator(">");
    public static final CSQLComparisonOperator LESS_THAN_OR_EQUAL_TO = new CSQLComparisonOperator("<=");

    /**
     * Protected so subclasses can read or set the symbol; getOperator returns it unchanged.
     */
    protected String operator;

    public CSQLComparisonOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }
}

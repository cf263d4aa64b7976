/*
 * Wraps a raw SQL string as a statement and can hold a link to a structured statement, which stays
 * null until setOriginalStatement is called.
 */
package com.selveria.c3d.core.sql;

public class CSQLStatementStatic extends CSQLStatement {

    private String sqlStatementString;
    private CSQLStatement statement; // original statement, if one was attached

    public CSQLStatementStatic(String sqlString) {
        super();
        sqlStatementString = sqlString;
    }

    public String getStatementStatic() {
        return sqlStatementString;
    }

    public void setOriginalStatement(CSQLStatement statement) {
        this.statement = statement;
    }

    public CSQLStatement getOriginalStatement() {
        return statement;
    }
}

/*
 * Holds an arithmetic SQL operator as its symbol string; the five shared constants cover +, -, /,
 * * and %.
 */
package com.selveria.c3d.core.sql;

/**
 * Arithmetical operator
 *
 */
public class CSQLArithmeticOperator extends CSQLOperator {

    public final static CSQLArithmeticOperator ADD = new CSQLArithmeticOperator("+");
    public final static CSQLArithmeticOperator SUBSTRACT = new CSQLArithmeticOperator("-");
    public final static CSQLArithmeticOperator DIVIDE = new CSQLArithmeticOperator("/");
    public final static CSQLArithmeticOperator MULTIPLY = new CSQLArithmeticOperator("*");
    public final static CSQLArithmeticOperator MODULO = new CSQLArithmeticOperator("%");


    protected String operator;

    public CSQLArithmeticOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Changes the instance in place, so calling it on a shared constant such as ADD changes that
     * constant for every user.
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }
}

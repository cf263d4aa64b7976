/*
 * Shared operator instances whose getOperator returns the SQL keyword text, such as "IS NULL" for
 * ISNULL but "NULL" for NULL.
 */
package com.selveria.c3d.core.sql;

public class CSQLLogicalOperator extends CSQLOperator {
    public static final CSQLLogicalOperator AND     = new CSQLLogicalOperator("AND");
    public static final CSQLLogicalOperator ANY     = new CSQLLogicalOperator("ANY");
    public static final CSQLLogicalOperator BETWEEN = new CSQLLogicalOperator("BETWEEN");
    public static final CSQLLogicalOperator EXISTS  = new CSQLLogicalOperator("EXISTS");
    public static final CSQLLogicalOperator IN      = new CSQLLogicalOperator("IN");
    public static final CSQLLogicalOperator LIKE    = new CSQLLogicalOperator("LIKE");
    public static final CSQLLogicalOperator NOT     = new CSQLLogicalOperator("NOT");
    public static final CSQLLogicalOperator OR      = new CSQLLogicalOperator("OR");
    public static final CSQLLogicalOperator SOME    = new CSQLLogicalOperator("SOME");
    public static final CSQLLogicalOperator NULL    = new CSQLLogicalOperator("NULL");
    public static final CSQLLogicalOperator ISNULL  = new CSQLLogicalOperator("IS NULL");
    /**
     * Only the text distinguishes operators; nothing here overrides equals, so two instances with
     * the same text still compare unequal.
     */
    protected String operator;
	public CSQLLogicalOperator(String operator) {
		this.operator=operator;
    }
    /**
     * The constants are shared static instances, so calling setOperator on one changes the text
     * that every holder of that constant sees.
     */
    public void setOperator(String operator) {
    	this.operator=operator;
    }
    public String getOperator() {
    	return operator;
    }
}

/*
 * Combines two selects with EXCEPT, keeping them in the inherited left and right select fields.
 */
package com.selveria.c3d.core.sql;

public class CSQLExceptSelect extends CSQLJoinSelect {

    public CSQLExceptSelect(CSQLSelect left, CSQLSelect right) {
        leftSelect = left;
        rightSelect = right;
    }

    public String getJoinType() {
        return "EXCEPT";
    }
}

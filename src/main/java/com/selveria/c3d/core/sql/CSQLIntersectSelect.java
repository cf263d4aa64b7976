/*
 * Pairs two selects as an intersection; isAll is never set here, so it stays false.
 */
package com.selveria.c3d.core.sql;

public class CSQLIntersectSelect extends CSQLJoinSelect {
    public CSQLIntersectSelect(CSQLSelect select1, CSQLSelect select2) {
        this.leftSelect = select1;
        this.rightSelect = select2;
    }

    @Override
    public String getJoinType() {
        return "INTERSECT";
    }
}

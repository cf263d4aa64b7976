/*
 * Pairs two selects as a UNION; the third constructor argument is stored as isAll.
 */
package com.selveria.c3d.core.sql;

public class CSQLUnionSelect extends CSQLJoinSelect {

    public CSQLUnionSelect(CSQLSelect select1, CSQLSelect select2, boolean unionAll) {
        this.leftSelect = select1;
        this.rightSelect = select2;
        this.isAll = unionAll;
    }

    @Override
    public String getJoinType() {
        return "UNION";
    }
}

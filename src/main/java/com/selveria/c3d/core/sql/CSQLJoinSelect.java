/*
 * Base for set operations over two selects: subclasses fill the left and right operands and isAll,
 * and name the keyword through getJoinType.
 */
package com.selveria.c3d.core.sql;

public abstract class CSQLJoinSelect extends CSQLSelect {
    protected CSQLSelect leftSelect;
    protected CSQLSelect rightSelect;
    protected boolean isAll;

    public abstract String getJoinType();

    public CSQLSelect getLeftSQLSelect() {
        return leftSelect;
    }

    public CSQLSelect getRightSQLSelect() {
        return rightSelect;
    }

    public boolean isAll() {
        return isAll;
    }
}

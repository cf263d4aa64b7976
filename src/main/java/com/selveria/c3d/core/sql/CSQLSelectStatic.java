package com.selveria.c3d.core.sql;

/**
 * SELECT given as literal text; the structured parts inherited from CSQLSelect stay empty unless
 * set separately.
 */
public class CSQLSelectStatic extends CSQLSelect {
    String selectStatic;
    public CSQLSelectStatic() {
    }
    public CSQLSelectStatic(String selectStatic) {
        setSelectStatic(selectStatic);
    }
    public void setSelectStatic(String selectStatic) {
        this.selectStatic = selectStatic;
    }
    public String getSelectStatic() {
        return selectStatic;
    }
    /**
     * creates a "shallow" clone with all data items copied, but without any real deep copying
     * of data items
     */
    public CSQLSelect cloneSelect() {
        // The clone carries only the SQL text.
        CSQLSelectStatic clone = new CSQLSelectStatic();
        clone.selectStatic = selectStatic;
        return clone;
    }
}

/*
 * Describes one stored-procedure parameter: its name, its owning procedure, its SQL type and its
 * direction code.
 */
package com.selveria.c3d.core.database.dbengine;

import com.selveria.c3d.core.sql.CSQLType;

public interface IProcedureParameter {

    /**
     * Direction codes returned by getParameterType. UNKNOW, with the value 0, marks an
     * unrecognised direction.
     */
    public static final int UNKNOW = 0;
    public static final int IN = 1;
    public static final int IN_OUT = 2;
    public static final int RESULT = 3;
    public static final int OUT = 4;
    public static final int RETURN = 5;

    public String getName();

    public int getParameterType();

    public String getProcedureName();

    public CSQLType getSQLType();
}

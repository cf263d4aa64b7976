/*
 * Carries one heap-manager notification: a type code, a variable name and its value, all fixed at
 * construction and exposed only through getters. The constructor does not check that the type is
 * one of the three codes.
 */
package com.selveria.c3d.core.heap;

public class CHeapManagerEvent
{
    public static final int PRE_SET  = 10;
    public static final int SET      = 11;
    public static final int POST_SET = 12;

    private int             type;
    private String          variableName;
    private Object          variableValue;

    public CHeapManagerEvent(int pType, String pVariableName, Object pVariableValue)
    {
        super();
        type = pType;
        variableName = pVariableName;
        variableValue = pVariableValue;
    }

    public int getType()
    {
        return type;
    }

    public String getVariableName()
    {
        return variableName;
    }

    public Object getVariableValue()
    {
        return variableValue;
    }

}

package com.selveria.c3d.core.sql.function;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.sql.CSQLSyntaxException;

/**
 * Unit of an EXTRACT() function, given by its index in the unit keywords.
 */
public class CSQLExtractUnit
{
    private static final String[] UNITS = {"YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND"};

    int unit;

    /**
     * @throws CSQLSyntaxException if the unit is not one of the unit keywords
     */
    public void setUnit(int unit) throws CSQLSyntaxException
    {
        if (unit < 0 || unit >= UNITS.length)
        {
            throw new CSQLSyntaxException(CI18n.getString("Undefined extract unit"));
        }
        this.unit = unit;
    }

    public String getUnitValue()
    {
        return UNITS[unit];
    }
}

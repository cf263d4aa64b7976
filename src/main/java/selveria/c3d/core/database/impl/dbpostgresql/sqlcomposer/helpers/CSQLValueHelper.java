/*
 * Writes SQL values for PostgreSQL. Bit values become the quoted literals '1' or '0'; everything
 * else, including wildcard and placeholder values, goes to the inherited composer.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.helpers;

import com.selveria.c3d.core.sql.value.CSQLBitValue;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLValue;
import com.selveria.c3d.core.sql.value.CSQLWildCardValue;

public class CSQLValueHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLValueHelper
{

    public void compose(StringBuffer bufExpression, CSQLValue sqlValue) throws Exception
    {
        if (!(sqlValue instanceof CSQLWildCardValue) && !(sqlValue instanceof CSQLPlaceholderValue))
        {
            // Every value that is neither a wildcard nor a placeholder must be a
            // CSQLConstantValue, because it is cast here before the bit test.
            CSQLConstantValue constValue = (CSQLConstantValue)sqlValue;
            if ((sqlValue instanceof CSQLConstantValue) && (sqlValue instanceof CSQLBitValue))
            {
                final String trueValue = "'1'";
                final String falseValue = "'0'";
                // A true bit gives '1' and a false bit gives '0'. Returning here keeps the
                // inherited composer from writing the value a second time.
                bufExpression.append(((CSQLBitValue)sqlValue).getBooleanValue() ? trueValue : falseValue);
                return;
            }
        }
        super.compose(bufExpression, sqlValue);
    }

}

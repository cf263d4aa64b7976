package selveria.c3d.core.database.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLOperatorHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLOperator;

/**
 * Description: SQL Operator helper class
 */
public class CSQLOperatorHelper extends CAppObject implements ISQLOperatorHelper
{

    /**
     * The operator text is appended as is with no surrounding spaces, so any spacing must come
     * from the caller.
     */
    public void compose(StringBuffer sqlBuffer, CSQLOperator operator) throws Exception
    {
        // just append the operator value
        sqlBuffer.append(operator.getOperator());
    }
}

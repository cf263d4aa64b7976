package selveria.c3d.core.database.impl.dbmysql.sqlcomposer.helpers;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.function.CSQLCastFunction;
import com.selveria.c3d.core.sql.function.CSQLFunction;

import java.sql.Types;

/**
 * Class description: SQLFunction Helper <br>
 */
public class CSQLFunctionHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLFunctionHelper {
        /**
         * override the old one because of the mysql cast function doesn't allow
         * the use of VARCHAR, we will change it to CHAR
         *
         * @param buffer
         * @param function
         * @throws Exception
         */
        public void compose(final StringBuffer buffer, final CSQLFunction function) throws Exception {
                // The cast type is rewritten before the base class writes anything, so the VARCHAR
                // fix-up applies to every function composed through this helper.
                super.compose(buffer, this.fixFunction(function));
        }

        /**
         * override the old one because of the mysql cast function doesn't allow
         * the use of VARCHAR, we will change it to CHAR
         *
         * @param buffer
         * @param function
         * @param alias
         * @throws Exception
         */
        public void compose(final StringBuffer buffer, final CSQLFunction function, final String alias)
                throws Exception {
                // Same VARCHAR to CHAR rewrite as the two-argument compose, applied before the
                // alias is added.
                super.compose(buffer, this.fixFunction(function), alias);
        }

        /**
         * if the function is a CAST Function then convert any VARCHAR type to
         * CHAR because the mysql cast function doesn't support VARCHAR
         *
         * @param function:
         *                CSQLFunction
         * @return: CSQLFunction
         */
        private CSQLFunction fixFunction(CSQLFunction function) {
                // Only cast functions are touched. Any other function is passed through unchanged.
                if (function instanceof CSQLCastFunction) {
                        final CSQLCastFunction sqlfunction = (CSQLCastFunction) function;
                        // This changes the caller's function object in place and keeps the length,
                        // so CAST(x AS VARCHAR(20)) becomes CAST(x AS CHAR(20)) and stays that way
                        // after this call.
                        if (sqlfunction.getSQLType().getType() == Types.VARCHAR) {
                                sqlfunction.setSQLType(CSQLType.createChar(sqlfunction.getSQLType().getLength()));
                        }
                }
                return function;
        }
}

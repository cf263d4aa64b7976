/*
 * Contract for appending the JavaScript form of a SQL operator to a caller's buffer, with its
 * lookup ID.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.base;

import com.selveria.c3d.core.sql.CSQLOperator;

public interface IJSFromOperatorHelper {

	final String ID = "JS_FROMOPERATOR_HELPER";

	void compose(StringBuffer buffer, CSQLOperator operator) throws Exception;
}

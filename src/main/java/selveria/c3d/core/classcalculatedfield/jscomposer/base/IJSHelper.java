/*
 * Contract for appending the JavaScript form of any SQL expression to a caller's buffer, with its
 * lookup ID.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.base;

import com.selveria.c3d.core.sql.expression.CSQLExpression;

public interface IJSHelper {

	final String ID = "JS_HELPER";

	void compose(StringBuffer buffer, CSQLExpression expression) throws Exception;
}

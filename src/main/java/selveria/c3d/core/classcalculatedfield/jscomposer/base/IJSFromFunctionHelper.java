/*
 * Contract for appending the JavaScript form of a SQL function call to a caller's buffer, with its
 * lookup ID.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.base;

import com.selveria.c3d.core.sql.function.CSQLFunction;

public interface IJSFromFunctionHelper {

	final String ID = "JS_FROMFUNCTION_HELPER";

	void compose(StringBuffer buffer, CSQLFunction function) throws Exception;
}

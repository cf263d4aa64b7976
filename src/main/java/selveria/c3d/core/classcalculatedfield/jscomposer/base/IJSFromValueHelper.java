/*
 * Contract for appending the JavaScript form of a SQL value to a caller's buffer, with its lookup
 * ID.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.base;

import com.selveria.c3d.core.sql.value.CSQLValue;

public interface IJSFromValueHelper {

	final String ID = "JS_FROMVALUE_HELPER";

	void compose(StringBuffer buffer, CSQLValue value) throws Exception;
}

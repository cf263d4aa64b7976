/*
 * Contract for appending the JavaScript form of one SQL field to a caller's buffer, with its
 * lookup ID.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.base;

import com.selveria.c3d.core.sql.CSQLField;

public interface IJSFromFieldHelper {

	final String ID = "JS_FROMFIELD_HELPER";

	void compose(StringBuffer buffer, CSQLField field) throws Exception;
}

/*
 * Renders a SQL field as JavaScript by appending its name unchanged to the buffer. A field
 * reference therefore becomes a bare identifier with the same spelling as the SQL field name.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.helpers;

import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSFromFieldHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLField;

public class CJSFromFieldHelper extends CAppObject implements IJSFromFieldHelper {

	public CJSFromFieldHelper() {
	}

	public void init() throws Exception {
		super.init();
	}

	public void compose(StringBuffer buffer, CSQLField field) throws Exception {
		buffer.append(field.getName());
	}
}

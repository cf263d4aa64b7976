/*
 * Renders a SQL operator by appending the text from getOperator with no translation into
 * JavaScript syntax. CJSHelper adds the spaces around it.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.helpers;

import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSFromOperatorHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLOperator;

public class CJSFromOperatorHelper extends CAppObject implements
		IJSFromOperatorHelper {

	public CJSFromOperatorHelper() {
	}

	public void compose(StringBuffer buffer, CSQLOperator operator)
			throws Exception {
		buffer.append(operator.getOperator());
	}

}

/*
 * Renders SQL function calls as JavaScript and handles only the substring function. The inner
 * expression is rendered by the expression helper that init finds in the context under
 * IJSHelper.ID, and then a substring call is appended after it. init must run before compose,
 * because it resolves that helper and throws CObjectMissingException if it is absent. Function
 * types other than substring append nothing.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.helpers;

import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSFromFunctionHelper;
import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.function.CSQLFunction;
import com.selveria.c3d.core.sql.function.CSQLSubStringFunction;

public class CJSFromFunctionHelper extends CAppObject implements
		IJSFromFunctionHelper {

	private IContextObject jsHelper;

	public CJSFromFunctionHelper() {
	}

	public void init() throws Exception {
		super.init();

		jsHelper = getContextObject(IJSHelper.ID);

		if (jsHelper == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("JavaScript Helper");

			throw exception;
		}

	}

	public void compose(StringBuffer buffer, CSQLFunction function)
			throws Exception {

		if (function instanceof CSQLSubStringFunction) {
			composeJSFromSubStringFunction(buffer,
					(CSQLSubStringFunction) function);
		}

	}

	protected void composeJSFromSubStringFunction(StringBuffer buffer,
			CSQLSubStringFunction function) throws Exception {

		CSQLExpression sqlExpression = function.getSQLExpression();
		int start = function.getStartIndex();
		// The end index value is treated as a length. With start 2 and end index 3, the output is
		// .substring(2,5).
		int length = function.getEndIndex();

		IJSHelper helper = (IJSHelper) jsHelper.getObject();

		// The inner expression goes into the same buffer first, so the substring call attaches
		// directly to its rendered text.
		helper.compose(buffer, sqlExpression);
		buffer.append(".substring(" + start + "," + (start + length) + ")");
	}

}

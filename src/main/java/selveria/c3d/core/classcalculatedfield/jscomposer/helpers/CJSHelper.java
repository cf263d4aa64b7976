/*
 * Turns a SQL expression tree into JavaScript text by dispatching on the expression type. init
 * resolves the field, operator, value and function helpers from the context by ID, in that order,
 * and throws CObjectMissingException for the first one that is absent, so init must complete
 * before compose. compose routes field, arithmetic, constant and function expressions to the
 * matching helper and recurses into itself for arithmetic operands. The function helper in turn
 * calls back into the IJSHelper it finds in the context to render nested expressions. Any other
 * expression type appends nothing.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.helpers;

import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSFromFieldHelper;
import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSFromFunctionHelper;
import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSFromOperatorHelper;
import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSFromValueHelper;
import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.expression.CSQLArithmeticExpression;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;

public class CJSHelper extends CAppObject implements IJSHelper {

	/**
	 * Context handles are stored rather than the helper objects themselves. Each compose call
	 * fetches the helper object through getObject.
	 */
	private IContextObject jsFromFieldHelper;

	private IContextObject jsFromFunctionHelper;

	private IContextObject jsFromOperatorHelper;

	private IContextObject jsFromValueHelper;

	public CJSHelper() {
	}

	public void init() throws Exception {
		super.init();

		this.jsFromFieldHelper = getContextObject(IJSFromFieldHelper.ID);

		if (this.jsFromFieldHelper == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("JavaScript From Field Helper");

			throw exception;
		}

		this.jsFromOperatorHelper = getContextObject(IJSFromOperatorHelper.ID);

		if (this.jsFromOperatorHelper == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("JavaScript From Operator Helper");

			throw exception;
		}

		this.jsFromValueHelper = getContextObject(IJSFromValueHelper.ID);

		if (this.jsFromValueHelper == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("JavaScript From Value Helper");

			throw exception;
		}

		this.jsFromFunctionHelper = getContextObject(IJSFromFunctionHelper.ID);

		if (this.jsFromFunctionHelper == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("JavaScript From Function Helper");

			throw exception;
		}

	}

	/**
	 * One buffer is shared by the whole traversal and every helper appends in place, so the output
	 * order follows the order of the calls.
	 */
	public void compose(StringBuffer buffer, CSQLExpression expression)
			throws Exception {

		if (expression instanceof CSQLFieldExpression) {
			composeJSFromFieldExpression(buffer, (CSQLFieldExpression) expression);
		} else if (expression instanceof CSQLArithmeticExpression) {
			composeJSFromArithmeticExpression(buffer,
					(CSQLArithmeticExpression) expression);
		} else if (expression instanceof CSQLConstantExpression) {
			composeJSFromConstantExpression(buffer,
					(CSQLConstantExpression) expression);
		} else if (expression instanceof CSQLFunctionExpression) {
			composeSQLFunctionExpression(buffer,
					(CSQLFunctionExpression) expression);
		}
	}

	protected void composeJSFromFieldExpression(StringBuffer buffer,
			CSQLFieldExpression expression) throws Exception {

		IJSFromFieldHelper helper = (IJSFromFieldHelper) jsFromFieldHelper
				.getObject();

		helper.compose(buffer, expression.getField());
	}

	protected void composeJSFromArithmeticExpression(StringBuffer buffer,
			CSQLArithmeticExpression expression) throws Exception {

		// Each arithmetic node is fully parenthesized, so the grouping of the SQL tree survives in
		// JavaScript whatever the operator precedence. For example, price * 2 as the left operand
		// of + with qty renders as ((price * 2) + qty).
		buffer.append('(');

		compose(buffer, expression.getLeftExpression());
		buffer.append(' ');

		IJSFromOperatorHelper helper = (IJSFromOperatorHelper) jsFromOperatorHelper
				.getObject();

		helper.compose(buffer, expression.getOperator());
		buffer.append(' ');

		compose(buffer, expression.getRightExpression());

		buffer.append(')');
	}

	protected void composeJSFromConstantExpression(StringBuffer buffer,
			CSQLConstantExpression expression) throws Exception {

		IJSFromValueHelper helper = (IJSFromValueHelper) jsFromValueHelper
				.getObject();

		helper.compose(buffer, expression.getConstantValue());
	}

	protected void composeSQLFunctionExpression(StringBuffer buffer,
			CSQLFunctionExpression expression) throws Exception {

		IJSFromFunctionHelper helper = (IJSFromFunctionHelper) jsFromFunctionHelper
				.getObject();

		helper.compose(buffer, expression.getFunction());
	}

}

/*
 * Declares the entry point that turns a SQL expression into JavaScript text, plus its context
 * lookup ID.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer.base;

import com.selveria.c3d.core.sql.expression.CSQLExpression;

public interface IJSComposer {

	final String ID = "JS_COMPOSER";

	String composeJS(CSQLExpression expression) throws Exception;
}

/*
 * Turns an SQL expression into JavaScript text by handing it to the JS helper found in the
 * context. init throws a missing-object exception if no helper is registered, so composeJS relies
 * on init having run first.
 */
package selveria.c3d.core.classcalculatedfield.jscomposer;

import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSComposer;
import selveria.c3d.core.classcalculatedfield.jscomposer.base.IJSHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

public class CJSComposer extends CAppObject implements IJSComposer
{
	private IContextObject jsHelper;

	public CJSComposer() {
		
	}
	
	@Override
	public void init() throws Exception {
		super.init();
		jsHelper = getContextObject("JS_HELPER");
		if(jsHelper == null){
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("JS Helper");
			throw ex;
		}
	}

	@Override
	public String composeJS(CSQLExpression expression) throws Exception {
		StringBuffer buffer = new StringBuffer();
		// The helper object is fetched on each call and writes into a fresh buffer, whose text
		// becomes the result.
		IJSHelper helper = (IJSHelper)jsHelper.getObject();
		helper.compose(buffer, expression);
		return buffer.toString();
	}	
}

/*
 * Starts the configured context launcher when this object starts, after init has confirmed that a
 * CONTEXTLAUNCHER object exists.
 */
package selveria.c3d.core.session;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.session.IContextLauncher;

public class CAutomaticContextLauncher extends CAppObject {

	private IContextObject contextLauncher;

	
	@Override
	public void init() throws Exception {
		super.init();

		contextLauncher = getContextObject("CONTEXTLAUNCHER");

		// Throwing in init reports the missing launcher early, so start can rely on the lookup
		// having succeeded.
		if (contextLauncher == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Context Launcher");
			throw e;
		}
	}
	
	@Override
	public void start() throws Exception {
		super.start();
		
		((IContextLauncher)contextLauncher.getObject()).launchContext();
	}
}

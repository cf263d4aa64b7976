/*
 * Builds and starts a child session context from a reader. init reads this object's configuration
 * for a reader provider id and a list of inherited context ids. It switches to a developer session
 * manager when a DEV_INSPECTOR object exists. launchContext hands the reader and shared objects to
 * the child and runs its lifecycle, and end shuts the child down along with this object.
 */
package selveria.c3d.core.session;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.resource.config.IReader;
import com.selveria.c3d.core.resource.config.IReaderProvider;
import com.selveria.c3d.core.session.IContextLauncher;

import java.util.ArrayList;
import java.util.Iterator;

public class CContextLauncher extends CAppObject implements IContextLauncher {

	/**
	 * init replaces this with a CDevSessionManager when a dev inspector exists; getLaunchedContext
	 * returns whichever instance is held, even before launchContext runs.
	 */
	private CSessionManager newContext = new CSessionManager();
	private IContextObject readerProvider;
	private ArrayList<String> inheritenceList;
	
	
	@Override
	public void init() throws Exception {
		super.init();
		
		 CReaderObject object = getCurrentReaderObject();
		 
		 if (object != null) {
			 String rprovider = object.getAttribute("readerprovider");
			 
			 if (rprovider != null)
				 readerProvider = getContextObject(rprovider);
			 
			 // Each inheritence element contributes its contextid in document order; the list
			 // stays null when there are none.
			 Iterator<CReaderObject> iterator = object.getElementsByPath("inheritence");
			 
			 while (iterator.hasNext()) {
				 String id= iterator.next().getAttribute("contextid");
				 
				 if (inheritenceList == null)
					 inheritenceList = new ArrayList<String>();
				 
				 inheritenceList.add(id);
			 }
		 }
		 
		// This also fires when there is no reader object or no readerprovider attribute, since
		// readerProvider then stays null.
		if (readerProvider == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Reader Provider");
			throw e;
		}
		 
		 if (getContextObject("DEV_INSPECTOR") != null) {
			 newContext = new CDevSessionManager();
		 }
	}
	
	@Override
	public void end() {
		super.end();
		
		newContext.end();
	}
	
	public void launchContext() throws Exception {
		

		IReader reader = ((IReaderProvider)readerProvider.getObject()).getReader();
		
		if (reader == null) {
			
			CInitializationException e = new CInitializationException();
			e.setMessage(CI18n.getString("Missing reader file"));
			throw e;
		}
		
		IContextObject resMgr = getContextObject("RESOURCE_MANAGER");
		IContextObject appaMgr = getContextObject("APP_ARGUMENTS_MANAGER");
		IContextObject devInsp = getContextObject("DEV_INSPECTOR");
		
		if (devInsp != null)
			newContext.setExternalObject("DEV_INSPECTOR", devInsp.getObject());
		

		newContext.setContextConf(reader);
		newContext.setExternalObject("RESOURCE_MANAGER", resMgr.getObject());
		newContext.setExternalObject("APP_ARGUMENTS_MANAGER", appaMgr.getObject());

		if (inheritenceList != null) {
			for (int i = 0; i < inheritenceList.size(); i++) {
				String id = inheritenceList.get(i);
				// Each inherited id is resolved in this context and registered in the child under
				// the same id.
				IContextObject cobj = getContextObject(id);
				newContext.setExternalObject(id, cobj.getObject());
			}
		}
		
		// All external objects are set before these phases, which run in this fixed order, so
		// child objects can use them from preInit on.
		newContext.preInit();
		newContext.init();
		newContext.postInit();
		newContext.start();
	}
	
	public IContextManager getLaunchedContext() {
		return newContext;
	}

}

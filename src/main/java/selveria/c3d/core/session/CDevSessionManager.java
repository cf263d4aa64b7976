/*
 * Session manager that reports object lookups to a developer inspector. Each non-null context
 * object or cached proxy lookup goes to testDepndency, with proxies first unwrapped to the real
 * object. testDepndency finds the requesting CAppObject subclass on the call stack and passes both
 * class names to the inspector.
 */
package selveria.c3d.core.session;

import selveria.c3d.core.utils.CContextProxy;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;

public class CDevSessionManager extends CSessionManager {
	
	private IDevInspector inspector;
	
	
	@Override
	public void init() throws Exception {
		
		// Fetched before super.init so the inspector sees the order first; lookups made before
		// this point are not tested.
		inspector = this.getObjectNoError(IDevInspector.class);
		
		if (inspector != null)
			inspector.inspect(order, this);
		
		super.init();
	}
	
	@Override
	public IContextObject getContextObject(String id) {
		IContextObject obj = super.getContextObject(id);
		
		if (obj != null) 
			testDepndency(obj.getObject());
			
		
		return obj;
	}
	
	@Override
	protected <T> T getCachedProxy(Class<T> theClass) throws Exception {
		T obj = super.getCachedProxy(theClass);
		
		if (obj != null) 
			testDepndency(CContextProxy.getActualObject(obj));
			
		return obj;
	}
	
	@Override
	protected <T> T getCachedProxy(Class<T> theClass, String id) throws Exception {
		T obj = super.getCachedProxy(theClass, id);
		
		if (obj != null) 
			testDepndency(CContextProxy.getActualObject(obj));
			
		return obj;
	}
	
	private void testDepndency(Object ob) {
		
		if (inspector != null) {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			
			String className = null;
			
			// Find the first CAppObject subclass on the call stack
			for (int i = 1; i < trace.length; i++) {
				
				try {
					Class theClass = Class.forName(trace[i].getClassName());
					
					if (CAppObject.class != theClass && CAppObject.class.isAssignableFrom(theClass)) {
						className = trace[i].getClassName();
						break;
					}
					
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			inspector.testDependency(className, ob.getClass().getName());
			
		}
	}
}

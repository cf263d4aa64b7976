package selveria.c3d.core.utils;

import com.selveria.c3d.core.context.IContextObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Represents context enabled proxy object
 */
public class CContextProxy implements InvocationHandler
{
	private IContextObject obj;
	
	public CContextProxy(IContextObject obj)
	{
		this.obj = obj;
	}
	
	/**
	 * Creates a new context enabled proxy representing context enabled <code>object</code>
	 * with a concrete implementation defined by <code>implementedInterface</code>
	 * @param object  proxy target
	 * @param implementedInterface  proxy class
	 * @return a new context enabled proxy
	 */
	public static <T> T newInstance(IContextObject object, Class<T> implementedInterface)
	{
		return (T) Proxy.newProxyInstance(object.getClass().getClassLoader(), new Class[] {implementedInterface}, new CContextProxy(object));
	}

	/**
	 * Invokes a method <code>proxyMethod</code> on the proxy's target and contextual object
	 * @param proxy  proxy node
	 * @param proxyMethod  method to be invoked
	 * @param args  method input parameters
	 */
    public Object invoke(Object proxy, Method proxyMethod, Object[] args) throws Throwable
    {
        
        try
        {
            return proxyMethod.invoke(obj.getObject(), args);
        }
        catch(Exception e)
        {
            throw e.getCause();
        }
    }
    
    /**
     * Returns the target proxy's target object
     */
    public Object getActualObject()
    {
    	return obj == null ? null : obj.getObject();
    }
    
    /**
     * Returns the target <code>proxy</code>'s target object
     * @param proxy  proxy node
     */
	public static Object getActualObject(Proxy proxy)
	{
		return proxy instanceof Proxy ? ((CContextProxy)Proxy.getInvocationHandler(proxy)).getActualObject() : proxy;
	}
	
    /**
     * Returns the target <code>object</code>
     * @param object
     */
	public static <T> T getActualObject(T object)
	{
		return object instanceof Proxy ? (T) ((CContextProxy)Proxy.getInvocationHandler(object)).getActualObject() : object;
	}
}

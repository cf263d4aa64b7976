/*
 * Logs each reported exception and passes it to registered listeners, highest priority first,
 * until one of them claims it. Listeners sit in a Vector guarded by this object's lock.
 * throwException notifies from a copy, so a listener added or removed during notification takes
 * effect from the next exception.
 */
package selveria.c3d.core.exception;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.exception.IExceptionManagerListener;
import com.selveria.c3d.core.log.ILog;

import java.util.Vector;

public class CExceptionManager extends CAppObject implements IExceptionManager
{
	private IContextObject log;

	Vector listeners = new Vector(10, 5);


	public void init() throws Exception
	{
		super.init();

		// If no LOG object is found, log stays null and exceptions reach the listeners without
		// being logged.
		log = getContextObject("LOG");
	}

	public void throwException(Exception _ex)
	{
		if (log != null)
		{
			if (_ex instanceof CException)
			{
				((ILog) log.getObject()).showException(_ex, ((CException)_ex).getLogTag());
			}
			else {
				((ILog) log.getObject()).showException(_ex, ILog.ERROR);
			}
		}


		Bag[] tempListeners_;

		synchronized (this) {
			tempListeners_ = new Bag[listeners.size()];
			listeners.copyInto(tempListeners_);
		}

		// Notify the listeners
		for (int i = tempListeners_.length - 1; i >= 0; i--) {
			// High-priority listeners are appended, so walking from the end visits them first. A
			// listener returning true stops the walk.
			if (tempListeners_[i].getListener().exceptionThrown(_ex)) {
				break;
			}
		}
	}

	public synchronized void addExceptionManagerListener(IExceptionManagerListener _listener)
	{
		addExceptionManagerListener(_listener, false);
	}

	public synchronized void addExceptionManagerListener(
			IExceptionManagerListener _listener, boolean _highPriority)
	{
		Bag toAdd_ = new Bag(_listener, _highPriority);

		// High-priority listeners, and the first listener of any kind, go at the end. A normal
		// listener is inserted at the index of the last normal entry, just before it, or at index
		// 0 when every entry is high priority. For example, adding N2 to [N1, H1] gives [N2, N1,
		// H1].
		if (_highPriority || (listeners.size() == 0))
		{
			listeners.addElement(toAdd_);
		}
		else
		{
			for (int i_ = (listeners.size() - 1); i_ >= 0; i_--)
			{
				if (!((Bag)listeners.get(i_)).isHighPriority() || (i_ == 0))
				{
					listeners.insertElementAt(toAdd_, i_);
					break;
				}
			}
		}
	}

	public synchronized void removeExceptionManagerListener(
			IExceptionManagerListener _listener)
	{
		// Vector compares with the argument's equals, so wrap the listener in a Bag
		listeners.remove(new Bag(_listener, false));
	}

	class Bag
	{
		IExceptionManagerListener listener;


		boolean isHighPriority;


		Bag(IExceptionManagerListener _listener, boolean _isHighPriority)
		{
			listener = _listener;
			isHighPriority = _isHighPriority;
		}

		public IExceptionManagerListener getListener()
		{
			return listener;
		}

		public boolean isHighPriority()
		{
			return isHighPriority;
		}

		public boolean equals(Object _obj)
		{
			if (_obj instanceof IExceptionManagerListener)
				return listener.equals(_obj);
			else if (_obj instanceof Bag)
				return listener.equals(((Bag)_obj).getListener());

			return false;
		}
	}
}

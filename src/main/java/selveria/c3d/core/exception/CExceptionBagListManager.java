/*
 * Gathers error messages while a window opened by startHandling is open, then raises them together
 * as one CException when endHandling closes it. While the window is open, handleException keeps
 * each distinct message text and drops the exception itself. Outside the window, the exception is
 * rethrown at once.
 */
package selveria.c3d.core.exception;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.exception.IExceptionBagListManager;

import java.util.ArrayList;
import java.util.Iterator;

public class CExceptionBagListManager extends CAppObject implements IExceptionBagListManager
{
	private boolean recordExceptions;
	private ArrayList<String> exceptionsBagList = new ArrayList<String>();
	private boolean hasExceptions;

	@Override
	public void startHandling()
	{
		recordExceptions = true;
	}

	@Override
	public void endHandling(String _message) throws Exception
	{
		recordExceptions = false;

		CException e_ = new CException();
		e_.setMessage(_message);
		// Nothing is thrown when no messages were gathered. With messages "a" and "b" the detail
		// becomes "a\nb\n", and the list is emptied before the throw.
		if (exceptionsBagList.size() > 0)
		{
			Iterator<String> iter_ = exceptionsBagList.iterator();
			String message_ = "";
			while (iter_.hasNext())
				message_ += iter_.next() + "\n";
			e_.setMessageDetail(message_);
			exceptionsBagList.clear();
			hasExceptions = false;
			throw e_;
		}
	}


	@Override
	public void handleException(Exception _ex, String _message) throws Exception
	{
		if (!recordExceptions)
			throw _ex;

		if (!exceptionsBagList.contains(_message))
		{
			exceptionsBagList.add(_message);
			hasExceptions = true;
		}
	}

	@Override
	public boolean hasExceptions()
	{
		return hasExceptions;
	}

	@Override
	public void clearExceptions() {
		exceptionsBagList.clear();
		hasExceptions = false;
	}
}

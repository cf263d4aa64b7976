/*
 * Gathers several CCloudException instances into one exception, appending each added message on
 * its own line.
 */
package selveria.c3d.cloud.common.exception;

import java.util.ArrayList;
import java.util.List;

public class CCloudExceptionBag extends CCloudException {
	List<CCloudException> exceptions = new ArrayList<CCloudException>();

	public CCloudExceptionBag() {
		message = "Exceptions Bag: ";
	}

	public void addException(CCloudException e) {
		exceptions.add(e);
		// After adding A and B, the message reads "Exceptions Bag: \nA\nB".
		message += "\n" + e.getMessage();
	}

	public List<CCloudException> getExceptions() {
		return exceptions;
	}

	/**
	 * Prints the stack trace of each collected exception, in the order they were added, instead of
	 * this exception's own trace.
	 */
	public void printStackTrace() {
		for (CCloudException e : exceptions) {
			e.printStackTrace();
		}

	}

}

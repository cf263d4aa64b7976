/*
 * Exception type for snippet agent errors; it adds nothing to CException.
 */
package selveria.c3d.core.snippet.exception;

import com.selveria.c3d.core.exception.CException;

public class CSnippetAgentException extends CException {

}

package selveria.c3d.core.kernel.admin.base;

import com.selveria.c3d.core.exception.CException;

/**
 * Exception related to Import Helper class
 */
public class CImportHelperException extends CException {
}

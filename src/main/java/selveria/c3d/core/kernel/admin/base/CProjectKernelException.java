package selveria.c3d.core.kernel.admin.base;

import com.selveria.c3d.core.exception.CException;

/**
 * Global exception of the Project Kernel
 */
public class CProjectKernelException extends CException {
}

package selveria.c3d.cloud.common.exception;

import com.selveria.c3d.core.exception.CException;

/**
 * Checked error of the cloud client; its message is CException's own message field.
 */
public class CCloudException extends CException {

	private static final long serialVersionUID = -3528874130941560542L;
}

/*
 * Base for transaction payloads. Subclasses report their kind through getType, and each instance
 * carries a status that starts as PENDING APPROVAL and is kept out of XML.
 */
package selveria.c3d.cloud.common.transaction.base;

import org.simpleframework.xml.Transient;

public abstract class ICloudTransactionData {

	@Transient
	private String status = "PENDING APPROVAL";
	
	public abstract CCloudTransactionType getType();

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}

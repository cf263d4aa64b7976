/*
 * Carries one transaction status. No no-arg constructor exists, so the status must be given when
 * the object is built; the setter can replace it.
 */
package selveria.c3d.cloud.common.client.model;

public class CCloudTransactionStatusResponse {

	private C3DTransactionStatus transactionStatus;

	/**
	 * These names differ from the display strings in ICloudTransactionStatus, such as "PENDING
	 * APPROVAL".
	 */
	public enum C3DTransactionStatus {
		PENDING, APPROVED, REJECTED
	}

	public CCloudTransactionStatusResponse(
			final C3DTransactionStatus transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	public C3DTransactionStatus getTransactionStatus() {
		return transactionStatus;
	}

	public void setTransactionStatus(C3DTransactionStatus transactionStatus) {
		this.transactionStatus = transactionStatus;
	}
}

package selveria.c3d.cloud.common.transaction.base;

/**
 * this interface define types of entry used in cloud transction.
 */
public interface ICloudTransactionEntryType {
	public static final String TYPE_INSERT = "insert";
	public static final String TYPE_UPDATE = "update";
	public static final String TYPE_DELETE = "delete";
}

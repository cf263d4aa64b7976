package selveria.c3d.cloud.common.transaction.base;

/**
 * A file attached to a transaction entry: its name, its type and its content as text (base64 for
 * pictures).
 */
public class CCloudAttachment {

	private String name;
	private String type;
	private String content;

	public CCloudAttachment(String name, String type, String content) {
		this.name = name;
		this.type = type;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getContent() {
		return content;
	}
}

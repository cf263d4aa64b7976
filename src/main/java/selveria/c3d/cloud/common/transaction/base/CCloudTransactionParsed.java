/*
 * Describes a transaction on a shared file as a Simple XML transaction element. Its identity,
 * time, author, file and revision are attributes, environment and description are child elements,
 * and the class and annotation changes follow inline. The object is filled through its setters,
 * and it has no getters.
 */
package selveria.c3d.cloud.common.transaction.base;

import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * A transaction on a shared file as it is sent to the cloud: who made it, when, on which file and
 * revision, and its class and annotation changes.
 */
@Root(name = "transaction")
public class CCloudTransactionParsed {

	/**
	 * Only the id is required; every other attribute and element has required set to false, so
	 * Simple XML accepts it as missing when reading.
	 */
	@Attribute(name = "id")
	private String transactionId;

	@Attribute(name = "actionDate", required = false)
	private Date actionDate;

	@Attribute(name = "actionUserId", required = false)
	private String actionUserId;

	@Attribute(name = "created", required = false)
	private Date created;

	@Attribute(name = "authorId", required = false)
	private String authorId;

	@Attribute(name = "authorName", required = false)
	private String authorName;

	@Attribute(name = "rootId", required = false)
	private String rootId;

	@Attribute(name = "projectId", required = false)
	private String projectId;

	@Attribute(name = "sharedFileId", required = false)
	private String sharedFileId;

	/**
	 * A primitive int always holds a value, so unlike the nullable fields it is never left out for
	 * being null; a revision that was never set is 0.
	 */
	@Attribute(name = "revisionNO", required = false)
	private int revisionNO;

	@Attribute(name = "application", required = false)
	private String application;

	@Element(name = "environment", required = false)
	private String environment;

	@Element(name = "description", required = false)
	private String description;

	/**
	 * Each list item becomes a class or annotation element, chosen by its runtime type
	 * (CCloudTransactionClassData or CCloudTransactionAnnotationData). Because both entries are
	 * inline, the items sit directly under transaction with no wrapping element.
	 */
	@ElementListUnion({
		@ElementList(entry = "class", inline = true, type = CCloudTransactionClassData.class, required = false),
		@ElementList(entry = "annotation", inline = true, type = CCloudTransactionAnnotationData.class, required = false)
	})
	private List<ICloudTransactionData> transactionData;

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setActionDate(Date actionDate) {
		this.actionDate = actionDate;
	}

	public void setActionUserId(String actionUserId) {
		this.actionUserId = actionUserId;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public void setSharedFileId(String sharedFileId) {
		this.sharedFileId = sharedFileId;
	}

	public void setRevisionNO(int revisionNO) {
		this.revisionNO = revisionNO;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTransactionData(List<ICloudTransactionData> transactionData) {
		this.transactionData = transactionData;
	}
}

/*
 * Holds the fields of a shared file, with all values set through plain accessors. getSizeInMB
 * turns the byte count, stored as text, into readable text.
 */
package selveria.c3d.cloud.common.client.model;

import java.text.DecimalFormat;
import java.util.Date;

public class CCloudSharedFileBase {

	private static final long KILOBYTE = 1024;
	/**
	 * 1024 * 1024 = 1048576 bytes.
	 */
	private static final long MEGABYTE = KILOBYTE * KILOBYTE;
	private String projectId;
	/**
	 * Defaults to "C3D", the same text as ICloudNotification.C3D_APPLICATION.
	 */
	private String application = "C3D";
	private String sharedFileId;

	private String name;
	private String authorId;
	private String authorName;
	private Date created;
	/**
	 * A byte count kept as text; getSizeInMB parses it, so a null or non-numeric value makes it
	 * throw NumberFormatException.
	 */
	private String size;
	/**
	 * Holds -1 until a revision number is set.
	 */
	private int revisionNO = -1;
	private String description;
	private boolean unread;
	private String projectName;
	private String rootId;
	private Date latestRevisionDate;
	private boolean archived;

	/**
	 * For example, "1572864" gives 1572864 / 1048576 = 1.5, shown as "1.50 MB". Also "512000"
	 * gives 0.488, which is below 1, so it is recomputed as 512000 / 1024 = 500, shown as "500.00
	 * KB". DecimalFormat rounds half-even to two places.
	 */
	public String getSizeInMB() {
		long size = Long.parseLong(this.size);
		DecimalFormat format = new DecimalFormat("0.00 MB");
		double value = size;
		value = value / MEGABYTE;

		// below one megabyte the size is shown in kilobytes
		if (value < 1) {
			// Starts again from the raw byte count rather than the megabyte quotient, so a value
			// of 0 bytes shows as "0.00 KB".
			value = size;
			value = value / KILOBYTE;
			format = new DecimalFormat("0.00 KB");
		}
		return format.format(value);
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getSharedFileId() {
		return sharedFileId;
	}

	public void setSharedFileId(String sharedFileId) {
		this.sharedFileId = sharedFileId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public int getRevisionNO() {
		return revisionNO;
	}

	public void setRevisionNO(int revisionNO) {
		this.revisionNO = revisionNO;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getRootId() {
		return rootId;
	}

	public void setRootId(String rootId) {
		this.rootId = rootId;
	}

	public Date getLatestRevisionDate() {
		return latestRevisionDate;
	}

	public void setLatestRevisionDate(Date latestRevisionDate) {
		this.latestRevisionDate = latestRevisionDate;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}

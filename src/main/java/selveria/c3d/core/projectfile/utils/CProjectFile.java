/*
 * Plain mutable record of a project archive's file, project, revision and author details, read and
 * written through a getter and setter per field with no validation or derived values.
 */
package selveria.c3d.core.projectfile.utils;

import java.util.Date;

/**
 * The metadata of a project archive, as kept in its project.info file.
 */
public class CProjectFile implements IProjectFile {

	private String fileId;
	private String fileName;
	private String fileDescription;
	private String projectId;
	private String projectName;
	/**
	 * A primitive, so an unset revision reads as 0, not null.
	 */
	private int revisionNo;
	private String authorId;
	private String authorName;
	/**
	 * The Date is stored and returned by reference, so a caller that mutates the object it passed
	 * in or got back changes the value held here.
	 */
	private Date date;

	/**
	 * Null until setFileId is called; no default id is generated.
	 */
	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public int getRevisionNo() {
		return revisionNo;
	}

	public void setRevisionNo(int revisionNo) {
		this.revisionNo = revisionNo;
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

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}

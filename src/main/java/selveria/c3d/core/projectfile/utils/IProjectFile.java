/*
 * Read-only view of the metadata that zip returns and project.info stores: ids, names, revision,
 * author, date.
 */
package selveria.c3d.core.projectfile.utils;

import java.util.Date;

public interface IProjectFile {

	public String getFileId();

	public String getFileName();

	public String getProjectId();

	public String getProjectName();

	public int getRevisionNo();

	public String getAuthorId();

	public String getAuthorName();

	public Date getDate();

}

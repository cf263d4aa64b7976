/*
 * Describes a project resource by its raw byte content, name, ID and type string.
 */
package selveria.c3d.core.projectresources.base;

public interface IProjectResource {

	public byte[] getResourceContent();
	public String getResourceName();
	public String getResourceID();
	public String getResourceType();
}

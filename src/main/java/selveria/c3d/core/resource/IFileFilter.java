/*
 * Contract for accepting or rejecting an IFile, paired with an extension string.
 */
package selveria.c3d.core.resource;

import com.selveria.c3d.core.resource.IFile;

public interface IFileFilter {

	public boolean accept(IFile pathname);

	public String getExtension();
}

/*
 * Answers every security query permissively: each permission check, with or without a function
 * name, returns true, and so does isAdmin. No key ever yields dependent objects.
 */
package selveria.c3d.security.application.manager.mobile;

import selveria.c3d.core.security.base.EC3DObject;
import selveria.c3d.core.security.base.ESecurityAction;
import selveria.c3d.core.security.manager.ISecurityManager;

import com.selveria.c3d.core.context.CAppObject;

public class CMobileSecurityManager extends CAppObject implements ISecurityManager {

	@Override
	public Object[] getDependentObjects(String mainKey) {
		// A new zero-length array, so callers can iterate without a null check.
		return new Object[0];
	}

	@Override
	public boolean functionHasPermission(String function) {
		return true;
	}

	@Override
	public boolean hasPermission(EC3DObject target, ESecurityAction action) {
		return true;
	}

	@Override
	public boolean hasPermission(EC3DObject target, ESecurityAction action, String function) {
		return true;
	}

	@Override
	public boolean isAdmin() {
		return true;
	}

}

/*
 * Lists the three actions passed with an EC3DObject to ISecurityManager.hasPermission.
 */
package selveria.c3d.core.security.base;

public enum ESecurityAction {
	Read,
	Manage,
	Update
}

package selveria.c3d.cloud.common.client.model;

/**
 * Enum that contains differents application ids.
 */
public enum C3DClientAppId {
	/**
	 * Renaming a constant changes name(); reordering constants changes ordinal().
	 */
	C3D_STUDIO, C3D_INTERACTIVE, C3D_PLAYER, C3D_MOBILE;
}

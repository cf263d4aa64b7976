/*
 * Extends the user model with a disabled flag for one application, a Boolean that stays null until
 * set.
 */
package cct.lucas.client.v1.model;

public class LucasAppUserModelV1 extends LucasUserModelV1 {
	private static final long serialVersionUID = -1651319874605003697L;
	private Boolean appDisabled;

	public LucasAppUserModelV1() {
	}

	public Boolean getAppDisabled() {
		return appDisabled;
	}

	public void setAppDisabled(Boolean appDisabled) {
		this.appDisabled = appDisabled;
	}

}

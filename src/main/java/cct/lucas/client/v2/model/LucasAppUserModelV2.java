/*
 * Adds a Boolean appDisabled flag to the user model, and because it is boxed it can be true, false
 * or null when unset.
 */
package cct.lucas.client.v2.model;

public class LucasAppUserModelV2 extends LucasUserModelV2 {

    private static final long serialVersionUID = -1651319874605003697L;

    private Boolean appDisabled;

    public Boolean getAppDisabled() {
        return appDisabled;
    }

    public void setAppDisabled(Boolean appDisabled) {
        this.appDisabled = appDisabled;
    }
}

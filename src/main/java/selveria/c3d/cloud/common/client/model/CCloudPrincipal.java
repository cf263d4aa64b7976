/*
 * Mutable principal record holding display name, id, type and project role, exposed through
 * ICloudPrincipal. The no-arg constructor leaves every field null until the setters fill them.
 */
package selveria.c3d.cloud.common.client.model;

/**
 * Cloud principal object.
 */
public class CCloudPrincipal implements ICloudPrincipal {

	private String principalDisplayName;
	private String principalId;
	private String principalType;
	private String projectRole;

	public CCloudPrincipal() {
	}

	public CCloudPrincipal(final String principalDisplayName, final String principalId,
			final String principalType, final String projectRole) {
		super();
		this.principalDisplayName = principalDisplayName;
		this.principalId = principalId;
		this.principalType = principalType;
		this.projectRole = projectRole;
	}

	public String getPrincipalDisplayName() {
		return principalDisplayName;
	}

	public void setPrincipalDisplayName(final String principalDisplayName) {
		this.principalDisplayName = principalDisplayName;
	}

	@Override
	public String getPrincipalId() {
		return principalId;
	}

	public void setPrincipalId(final String principalId) {
		this.principalId = principalId;
	}

	@Override
	public String getPrincipalType() {
		return principalType;
	}

	public void setPrincipalType(final String principalType) {
		this.principalType = principalType;
	}

	public String getProjectRole() {
		return projectRole;
	}

	public void setProjectRole(final String projectRole) {
		this.projectRole = projectRole;
	}

	/**
	 * Returns the display name, so changing principalDisplayName also changes the name reported
	 * through ICloudPrincipal.
	 */
	@Override
	public String getPrincipalName() {
		return this.getPrincipalDisplayName();
	}
}

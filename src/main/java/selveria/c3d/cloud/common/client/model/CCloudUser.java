package selveria.c3d.cloud.common.client.model;

/**
 * A cloud user as a group member.
 */
public class CCloudUser {

	private String firstName;
	private String lastName;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}

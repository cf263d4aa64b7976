/*
 * Joins first and last name with a space; null parts print "null".
 */
package selveria.c3d.cloud.common.client.model;

/**
 * C-Cloud user formatter class.
 * 
 */
public class CCloudUserFormatter {

	public static String formatUserName(final CCloudUser user) {
		return user.getFirstName()+" "+user.getLastName();
	}
}

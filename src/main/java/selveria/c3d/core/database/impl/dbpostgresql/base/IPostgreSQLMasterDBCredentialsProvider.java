/*
 * Declares a fixed ID constant, getters for a user and password, and a setter that replaces both
 * together and may throw.
 */
package selveria.c3d.core.database.impl.dbpostgresql.base;

public interface IPostgreSQLMasterDBCredentialsProvider 
{
	public static final String ID = "POSTGRESQL_MASTERDB_CREDENTIALS_PROVIDER";


	public String getUser();
	public String getPassword();
	void setCredentials(String user, String password) throws Exception;
}

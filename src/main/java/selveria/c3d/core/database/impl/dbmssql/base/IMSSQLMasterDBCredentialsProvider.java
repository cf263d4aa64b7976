/*
 * Exposes the master database user name and password, and lets callers replace both together; ID
 * holds a fixed identifier string.
 */
package selveria.c3d.core.database.impl.dbmssql.base;

public interface IMSSQLMasterDBCredentialsProvider
{
	public final String ID = "MSSQL_MASTERDB_CREDENTIALS_PROVIDER";	
	public String getUser();
	public String getPassword();	
	public void setCredentials(String user,String password) throws Exception;
}

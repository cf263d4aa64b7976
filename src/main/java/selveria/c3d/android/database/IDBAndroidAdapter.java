/*
 * Declares how an Android context is handed over and how a SQLiteDatabase is obtained from user,
 * password, database, host and port values.
 */
package selveria.c3d.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface IDBAndroidAdapter
{
	public void setAndroidContext(Context p_context);
	public SQLiteDatabase getLiteConnection(String user, String password, String p_database, String host, String port) throws Exception;
}

/*
 * Wraps an array of CServerData that CServerDAOManager's binder unmarshals from and marshals to
 * the server file. The array may be null; readData skips it, and saveServerList treats it as
 * empty.
 */
package selveria.c3d.core.server;

public class CServerList {
	
	public CServerList(){	
	}

	public CServerList(CServerData [] serverDatas){	
		setServerDatas( serverDatas );
	}
	
	public CServerData [] getServerDatas() {
		return serverDatas;
	}

	public void setServerDatas(CServerData [] serverDatas) {
		this.serverDatas = serverDatas;
	}
	
	private CServerData [] serverDatas;
}

package selveria.c3d.core.server.base;

// This class will provide the status of the connectivity
// to the server.

public interface IServerConnector {
	static final String ID = "SERVERCONNECTOR";
	
	/**
	 * Listeners are told whether a server connection could be made.
	 */
	void addListener(IServerConnectorListener listener);
	
	void removeListener(IServerConnectorListener listener);

}

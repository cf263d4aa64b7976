/*
 * Callback that receives whether an active server connection exists.
 */
package selveria.c3d.core.server.base;

public interface IServerConnectorListener {

	void isAbleToConnect(boolean status);
}

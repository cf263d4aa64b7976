/*
 * Callback told when scene initialization ends, with a success flag.
 */
package selveria.c3d.graphics.core.engine.base;

public interface I3DRenderingEngineListener {

	public void sceneInitialized(boolean sucess);
}

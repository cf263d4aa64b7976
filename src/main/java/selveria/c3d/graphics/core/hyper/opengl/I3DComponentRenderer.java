/*
 * Contract for drawing one hyper component in a chosen style. Each of the six render methods takes
 * the component, the drawable to draw into, the engine state and a clip flag. The initialize and
 * destroy methods are the per-component setup and teardown hooks.
 */
package selveria.c3d.graphics.core.hyper.opengl;

import selveria.c3d.graphics.core.hyper.C3DHyperComponent;

import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;

public interface I3DComponentRenderer
{

	void renderWireframe(C3DHyperComponent element, GLAutoDrawable canvas, C3DEngineState engineState, boolean clip);

	void renderShaded(C3DHyperComponent element, GLAutoDrawable canvas, C3DEngineState engineState, boolean clip);

	void renderShadedWireframe(C3DHyperComponent element, GLAutoDrawable canvas, C3DEngineState engineState, boolean clip);

	void renderIsometric(C3DHyperComponent element, GLAutoDrawable canvas, C3DEngineState engineState, boolean clip);

	void renderHLR(C3DHyperComponent element, GLAutoDrawable canvas, C3DEngineState engineState, boolean clip);

	void renderIllustration(C3DHyperComponent element, GLAutoDrawable canvas, C3DEngineState engineState, boolean clip);

	void destroy(C3DHyperComponent element);
	
	void initialize(C3DHyperComponent element);

}

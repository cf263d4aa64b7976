/*
 * Declares what an animation manager offers the engine: preparing a named animation, starting,
 * stopping, pausing and rendering it against a GL drawable and engine state, and stepping or
 * jumping between numbered intervals. Tile and overlay-size setters configure the rendering
 * layout. ID is a fixed key for looking the manager up.
 */
package selveria.c3d.graphics.core.animation;

import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;

import java.util.HashMap;

public interface I3DAnimationManager {
    final String ID = "3D_ANIMATION_MANAGER";

    void setTileMode(boolean tileMode);

    void setTile(int rowNumber, int columnNumber, int minX, int minY, int nRows, int nColumns);

    void setOverlayDimensions(int overlayWidth, int overlayHeight);

    boolean prepareAnimation(String aniName) throws Exception;

    HashMap<Integer, HashMap<CComponent, Integer>> getComponentIntervalActions();

    boolean startAnimation();

    boolean stopAnimation();

    boolean renderAnimation(GLAutoDrawable drawable, C3DEngineState state);

    boolean isAnimating();

    boolean playPauseAnimation(boolean playPauseFlag);

    boolean isPlaying();

    int getCurrentInterval();

    int getCurrentAnimationGlobalEffect();

    int getCurrentAnimationGlobalInitColor();

    String getCurrentAnimation();

    int incrementInterval();

    int decrementInterval();

    int setAnimationInterval(int intervalNumber);

    int[] getCurrentIntervalRange();
}

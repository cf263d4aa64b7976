package selveria.c3d.graphics.core.hyper;

import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.jogamp.opengl.GLAutoDrawable;

/**
 * Interface that has to be implemented by all drawable 3d object.
 * 
 */
public interface I3DDrawable {

    /**
     * Mode codes; the two values must stay distinct.
     */
    public static final int RENDER = 0;
    public static final int SELECT = 1;

    
    /**
     * Same drawing call as draw, with an extra float color argument.
     */
    public void drawShaded(GLAutoDrawable drawable, C3DEngineState c3DState, boolean isGrey,float color);
    
    public void draw(GLAutoDrawable drawable, C3DEngineState c3DState, boolean isGrey);


    
}

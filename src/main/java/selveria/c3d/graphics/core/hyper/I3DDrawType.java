package selveria.c3d.graphics.core.hyper;

/**
 * Draws the 3d object in the given specified format.
 *
 * 
 */
public interface I3DDrawType {
    
    
    /**
     * Draw mode codes 0 to 6; each value must stay distinct.
     */
    public static final int WIREFRAME=0;
    public static final int TESSELATED=1;
    public static final int WIREFRAME_AND_TESSELATED=2;
    public static final int VERTICES=3;
    public static final int HIDDEN_LINE_REMOVAL=4;
    public static final int ISOMETRIC_VIEW=5;
    public static final int ILLUSTRATION_VIEW=6;
  
}

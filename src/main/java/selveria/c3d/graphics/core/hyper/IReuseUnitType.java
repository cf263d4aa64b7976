package selveria.c3d.graphics.core.hyper;

/**
 * Rendering type of Reuse Unit Solid.
 *
 * 
 */
public interface IReuseUnitType {

    /**
     * Unit solid shape codes 0 to 3; each value must stay distinct.
     */
    public static final int UNIT_BOX=0;
    public static final int UNIT_CYLINDER=1;
    public static final int UNIT_SPHERE=2;
    public static final int UNIT_TORUS=3;
    
}

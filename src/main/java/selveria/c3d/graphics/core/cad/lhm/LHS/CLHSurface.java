/*
 * Empty abstract base under which NURBS surfaces share one type.
 */
package selveria.c3d.graphics.core.cad.lhm.LHS;

public abstract class CLHSurface {

}

/*
 * Empty abstract base type; only concrete subclasses can be instantiated.
 */
package selveria.c3d.graphics.core.cad;

public abstract class IOMDataObject {

}

/*
 * Empty class with no fields or methods; it holds no state.
 */
package selveria.c3d.graphics.core.annotation.base;

public class CTagObject {
}

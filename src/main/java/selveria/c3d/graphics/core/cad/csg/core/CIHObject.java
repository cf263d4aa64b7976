/*
 * Empty base type that the disc and elbow generators extend.
 */
package selveria.c3d.graphics.core.cad.csg.core;

public class CIHObject {
}

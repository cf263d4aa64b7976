/*
 * Contract for shapes that produce a CLHObject from given IDs, optionally with a medial axis.
 */
package selveria.c3d.graphics.core.cad.csg.core;

import selveria.c3d.graphics.core.cad.lhm.CLHObject;

public interface ILHGenerator {

    public CLHObject generateHyperObject(int objectID, int meshID, boolean generateMA);
}

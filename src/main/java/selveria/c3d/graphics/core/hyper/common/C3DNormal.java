package selveria.c3d.graphics.core.hyper.common;

import selveria.c3d.graphics.core.cad.lhm.common.CLHNormal;

/**
 * Normal of a hyper mesh: id, owning mesh id and x, y, z, held as the LHM normal holds them.
 */
public class C3DNormal extends CLHNormal {

    public C3DNormal() {
    }

    public C3DNormal(int id, int meshId, float x, float y, float z) {
        super(id, meshId, x, y, z);
    }
}

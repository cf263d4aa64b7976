/*
 * Describes a torus as a reused unit-torus unit, scaled by innerRadius along x and outerRadius
 * along y, with no rotation, and translated to center. It can optionally attach one medial axis
 * spanning the cube of half-width outerRadius. Neither constructor sets center, so setCenter must
 * be called before generateHyperObject reads it.
 */
package selveria.c3d.graphics.core.cad.csg.core;

import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.CLHSolidReuse;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.hyper.IReuseUnitType;

public class CIHTorus extends CIHObject implements ILHGenerator {

    private float innerRadius;
    private float outerRadius;
    private float[] center;

    public CIHTorus() {
    }

    public CIHTorus(float innerRadius, float outerRadius) {
        this.innerRadius = innerRadius;
        this.outerRadius = outerRadius;
    }

    public float getInnerRadius() {
        return innerRadius;
    }

    public void setInnerRadius(float innerRadius) {
        this.innerRadius = innerRadius;
    }

    public float getOuterRadius() {
        return outerRadius;
    }

    public void setOuterRadius(float outerRadius) {
        this.outerRadius = outerRadius;
    }

    public float[] getCenter() {
        return center;
    }

    public void setCenter(float[] center) {
        this.center = center;
    }

    @Override
    public CLHObject generateHyperObject(int objectID, int meshID, boolean generateMA) {

        CLHSolidReuse solidReuse = new CLHSolidReuse(objectID, meshID, IReuseUnitType.UNIT_TORUS);
        solidReuse.setRotate(0, 0, 0);
        solidReuse.setTranslate(center[0], center[1], center[2]);
        // The z scale stays 1, so only the two radii stretch the unit torus.
        solidReuse.setScale(innerRadius, outerRadius, 1);

        if (generateMA) {
            generateMedialAxis(solidReuse);
        }

        return solidReuse;
    }

    /**
     * Generates a new medial axis for the torus
     *
     * @param solidReuse Parent object
     */
    private void generateMedialAxis(CLHObject solidReuse) {
        CLHMedialAxis ma = new CLHMedialAxis(solidReuse.getObjectID(), solidReuse.getObjectID());
        CLHAxis a = new CLHAxis(0);

        // Corner-to-corner axis of the cube center ± outerRadius; its stored distance is set to 2
        // × outerRadius rather than measured from the endpoints.
        a.setVert1(center[0] - outerRadius, center[1] - outerRadius, center[2] - outerRadius);
        a.setVert2(center[0] + outerRadius, center[1] + outerRadius, center[2] + outerRadius);
        a.setDistance(outerRadius * 2);

        ma.addAxis(a);
        solidReuse.setMedialAxis(ma);
    }
}

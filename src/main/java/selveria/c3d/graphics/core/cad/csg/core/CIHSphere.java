/*
 * Describes a sphere as a reused unit-sphere unit, scaled evenly by the radius and translated to
 * the center with no rotation. It can optionally attach a single medial axis spanning the sphere's
 * bounding cube. center must be set before generation, because the no-argument constructor leaves
 * it null.
 */
package selveria.c3d.graphics.core.cad.csg.core;

import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.CLHSolidReuse;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.hyper.IReuseUnitType;

public class CIHSphere extends CIHObject implements ILHGenerator {

    private float[] center;
    private float radius;

    public CIHSphere() {
    }

    public CIHSphere(float[] center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public float[] getCenter() {
        return center;
    }

    public void setCenter(float[] center) {
        this.center = center;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public CLHObject generateHyperObject(int objectID, int meshID, boolean generateMA) {

        CLHSolidReuse solidReuse = new CLHSolidReuse(objectID, meshID, IReuseUnitType.UNIT_SPHERE);
        solidReuse.setRotate(0, 0, 0);
        solidReuse.setTranslate(center);
        solidReuse.setScale(radius, radius, radius);

        if (generateMA) {
            generateMedialAxis(solidReuse);
        }

        return solidReuse;
    }

    /**
     * Generates a new medial axis for the sphere
     *
     * @param solidReuse Parent object
     */
    private void generateMedialAxis(CLHObject solidReuse) {
        CLHMedialAxis ma = new CLHMedialAxis(solidReuse.getObjectID(), solidReuse.getObjectID());
        CLHAxis a = new CLHAxis(0);

        // The axis runs between opposite corners of the bounding cube, center ± radius on every
        // coordinate, while its stored distance is the diameter 2 × radius.
        a.setVert1(center[0] - radius, center[1] - radius, center[2] - radius);
        a.setVert2(center[0] + radius, center[1] + radius, center[2] + radius);
        a.setDistance(radius * 2);

        ma.addAxis(a);
        solidReuse.setMedialAxis(ma);
    }
}

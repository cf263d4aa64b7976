/*
 * Groups trim curves into one loop flagged as a hole or not, and forwards each spatial transform
 * to every curve in turn so the whole loop moves together. Curves arrive as a list through the
 * constructor or are appended one at a time under the "curve" key; the hole flag defaults to true.
 */
package selveria.c3d.graphics.core.cad.csg.curve;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.common.CVector3f;

import java.util.ArrayList;

public class CPTrimLoop extends CSGCurve {
    private boolean hole = true;
    /**
     * Null until a list is given or the first "curve" property arrives; the transform methods
     * iterate it and need it non-null.
     */
    ArrayList<CPTrimCurve> curves = null;

    public CPTrimLoop() {

    }

    public CPTrimLoop(ArrayList<CPTrimCurve> curves, boolean hole) {
        this.curves = curves;
        this.hole = hole;
    }

    public boolean isHole() {
        return hole;
    }

    public ArrayList<CPTrimCurve> getTrimCurves() {
        return curves;
    }

    /**
     * Keys match case-insensitively and wrongly typed values are ignored; "curve" appends, so the
     * loop's curve order is the order of these calls.
     */
    public void setProperty(String key, Object value) {
        if (key.equalsIgnoreCase("curve")) {
            if (value instanceof CPTrimCurve) {
                if (curves == null)
                    curves = new ArrayList<CPTrimCurve>();
                curves.add((CPTrimCurve) value);
            }
        } else if (key.equalsIgnoreCase("hole")) {
            if (value instanceof Boolean)
                hole = ((Boolean) value).booleanValue();
        }
    }

    @Override
    public void updateSpatialPosition(float[] rotationMatrix, float t[], double[] offset) {
        for (CPTrimCurve c : curves) {
            c.updateSpatialPosition(rotationMatrix, t, offset);
        }
    }

    @Override
    public void reposition(float scale, double[] offset) {
        for (CPTrimCurve c : curves) {
            c.reposition(scale, offset);
        }

    }

    @Override
    public void reposition(CVector3f normal, float[] rotation, float scale) {
        for (CPTrimCurve c : curves) {
            c.reposition(normal, rotation, scale);
        }

    }

    @Override
    public CSGPointStringBasedCurve generatePointBasedCurve() {

        return null;
    }

    @Override
    public CSGPointStringBasedCurve generatePointBasedCurve(boolean dynamicBoundary) {

        return null;
    }

    public void setClosed() {
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public void setResolution(int res) {

    }

}

/*
 * Describes a sphere, or a semi-sphere when the flag is set, as an arc revolved a full turn, and
 * builds its mesh from those parts. generateHyperObject orients a CSGArc with a fixed quaternion
 * and sweeps it 360 degrees about the +Z axis through origin with CSGRevolvedSurface. It then
 * marks the mesh for inversion. The transform methods change origin, arcCenter, arcRadius and
 * upVector in place, treating the first two as points and upVector as a direction.
 * calculateEndAngle is a separate helper that measures an angle from upVector under a given
 * orientation.
 */
package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGArc;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

public class CSGSphere extends CSGSurface
{

    /**
     * Segment count given to the arc in generateHyperObject.
     */
    private int curveResolution = 12;

    /**
     * Segment count given to the revolved surface in generateHyperObject.
     */
    private int surfaceResolution = 12;

    /**
     * Direction, not a point: the transform methods rotate it but never add a translation or
     * offset to it.
     */
    private float[] upVector;
    private float[] arcVector;
    private float arcRadius;

    /**
     * Points that the transform methods move; arcCenter places the arc, and origin is the point
     * the revolution axis passes through.
     */
    private float[] arcCenter;
    private float[] origin;

    /**
     * Chooses the arc's end angle in generateHyperObject: 180 when set and 90 otherwise, with the
     * start fixed at 270.
     */
    private boolean semiSphere;

    public CSGSphere(float[] upV, float[] arcV, float arcR, float[] arcC, float[] o,boolean isSemiSphere){

        upVector = upV;

        arcVector = arcV;

        arcRadius = arcR;

        arcCenter = arcC;

        origin = o;
        semiSphere = isSemiSphere;
    }

    public float[] getArcCenter()
    {
        return arcCenter;
    }

    @Override
    public void setResolution(int resolution){

    }

    public void setArcCenter(float[] arcCenter)
    {
        this.arcCenter = arcCenter;
    }

    public float getArcRadius()
    {
        return arcRadius;
    }

    public void setArcRadius(float arcRadius)
    {
        this.arcRadius = arcRadius;
    }

    public float[] getArcVector()
    {
        return arcVector;
    }

    public void setArcVector(float[] arcVector)
    {
        this.arcVector = arcVector;
    }

    public float[] getOrigin()
    {
        return origin;
    }

    public void setOrigin(float[] origin)
    {
        this.origin = origin;
    }

    public float[] getUpVector()
    {
        return upVector;
    }

    public void setUpVector(float[] upVector)
    {
        this.upVector = upVector;
    }

    public boolean isSemiSphere(){
        return semiSphere;
    }

    public int getCurveResolution()
    {
        return curveResolution;
    }

    public void setCurveResolution(int curveResolution)
    {
        this.curveResolution = curveResolution;
    }

    public int getSurfaceResolution()
    {
        return surfaceResolution;
    }

    public void setSurfaceResolution(int surfaceResolution)
    {
        this.surfaceResolution = surfaceResolution;
    }

    /**
     * Returns an angle in radians, from 0 to π. The point arcCenter + upVector is rotated by the
     * inverse of ori's matrix and normalized. The acos of its dot product with (1, 0, 0) is the
     * result, so a point lying along +X gives 0 and one along -X gives π.
     */
    public float calculateEndAngle(CQuaternion ori){

        float[] norm = null;
        // inverse is called on a copy built from ori's components, leaving ori itself as passed.
        CQuaternion rot2 = new CQuaternion (ori.getX(), ori.getY(), ori.getZ(), ori.getW());
        rot2.inverse();

        float[] topUpEnd = new float[3];
        topUpEnd[0] = arcCenter[0] + upVector[0];
        topUpEnd[1] = arcCenter[1] + upVector[1];
        topUpEnd[2] = arcCenter[2] + upVector[2];

        float[] matrix = rot2.toMatrix();
        float[] result = CAlgebra.matrixVectorMult(matrix, topUpEnd);

        norm = CAlgebra.normalize(result);

        float[] ref = new float[]{1.0f, 0.0f, 0.0f};
        float[] ref_normal = CAlgebra.cross(ref, norm);
        CAlgebra.normalize(ref_normal);

        return (float) Math.acos(CAlgebra.dot(ref, norm));
    }

    /**
     * Builds the mesh by revolving an arc a full 360 degrees about +Z through origin; the returned
     * object records the revolved surface as its original geometry, while the quantities come from
     * this sphere.
     */
    @Override
    public CLHObject generateHyperObject(int quality, int quality2, boolean isHyperspher){


        float [] startVec = new float [] {0.0f, 1.0f, 0.0f};
        float [] endVec = new float [] {0.0f, 0.0f, 1.0f};

        float [] axis = CAlgebra.normalize(CAlgebra.cross(endVec, startVec));

        // The two fixed vectors are perpendicular, so cosA is 0 and the angle is π/2; the general
        // branch then runs, scaling the axis by sin(π/4) and setting w to cos(π/4), both about
        // 0.7071.
        double cosA = CAlgebra.dot(endVec, startVec);

        double angle = Math.acos(cosA);

        float x = 0;
        float y = 0;
        float z = 0;
        float w = 0;

        if (angle > Math.PI){
            angle = angle - Math.PI;
        }

        // axis-angle to quaternion, with the degenerate angles handled separately
        if (angle == Math.PI){
            x = 1;
            y = 0;
            z = 0;
            w = 0;
        }else if (angle == (2 * Math.PI) || angle == 0){
            x = 0;
            y = 0;
            z = 0;
            w = 1;
        }else {

            x = (float) (axis [0] * Math.sin(angle / 2.0));
            y = (float) (axis [1] * Math.sin(angle / 2.0));
            z = (float) (axis [2] * Math.sin(angle / 2.0));
            w = (float) Math.cos(angle / 2.0);

        }

        CQuaternion quaternion = new CQuaternion(x, y, z, w);
        quaternion.normalize();

        float endAngle = semiSphere ? 180.0f : 90.0f;

        float startAngle = 270f;

        // CSGArc takes the end angle before the start angle.
        CSGArc arcCurve = new CSGArc(arcRadius,endAngle,startAngle,quaternion,arcCenter);
        arcCurve.setResolution(getCurveResolution());

        // The revolve axis is endVec, the same +Z used for the quaternion, anchored at a new
        // vertex copied from origin.
        CSGRevolvedSurface revolve = new CSGRevolvedSurface(arcCurve,  360f,new CSGVertex(origin[0], origin[1], origin[2]), endVec);
        revolve.setResolution(getSurfaceResolution());

        CLHObject result = revolve.generateHyperObject(quality, quality2, isHyperspher);
        ((CLHMesh)result).setNeedInversion(true);

        if (result != null){

            result.setOriginalGeometry(revolve);

            result.addQuantityProperty(quantHelper.getSphereQuantities(this));
        }

        return result;
    }

    @Override
    public String getName(){
        return "Sphere";
    }


    @Override
    public void setHollow(boolean isHollow){

    }

    /**
     * origin and arcCenter go through the matrix as points. upVector goes through as well, and the
     * image of (0, 0, 0) is subtracted, so a translation carried by the matrix applies to both and
     * cancels. With a pure translation by (5, 0, 0), upVector (0, 1, 0) maps to (5, 1, 0), and
     * subtracting (5, 0, 0) gives (0, 1, 0) again. arcRadius is left unchanged here.
     */
    @Override
    public void updateSpatialPosition(float[] matrixData, float[] translationData, double[] offset) {

        if (matrixData != null){

            origin = CAlgebra.matrixVectorMult(matrixData, origin);
            arcCenter = CAlgebra.matrixVectorMult(matrixData, arcCenter);

            float[] oc = new float[] {0, 0, 0};

            oc = CAlgebra.matrixVectorMult(matrixData, oc);

            float[] res =  CAlgebra.matrixVectorMult(matrixData, upVector);

            upVector = new float[] {res[0] - oc[0], res[1] - oc[1], res[2] - oc[2]};
        }

        // Translation and offset move only the two points; upVector is left as is.
        if (translationData != null){
            origin[0] += translationData[0];
            origin[1] += translationData[1];
            origin[2] += translationData[2];

            arcCenter[0] += translationData[0];
            arcCenter[1] += translationData[1];
            arcCenter[2] += translationData[2];
        }

        if (offset != null){

            origin[0] = (float) (origin[0] - offset[0]);
            origin[1] = (float) (origin[1] - offset[1]);
            origin[2] = (float) (origin[2] - offset[2]);

            arcCenter[0] = (float) (arcCenter[0] - offset[0]);
            arcCenter[1] = (float) (arcCenter[1] - offset[1]);
            arcCenter[2] = (float) (arcCenter[2] - offset[2]);
        }
    }

    /**
     * Scales arcRadius, origin and arcCenter about the world origin, then subtracts the offset;
     * upVector is not scaled here. With scale 3 and no offset, arcRadius 2 becomes 6 and an
     * arcCenter of (1, 0, 0) becomes (3, 0, 0).
     */
    @Override
    public void reposition(float scaleData, double[] offset) {

        if (scaleData != 1f){

            arcRadius *= scaleData;

            origin[0] *= scaleData;
            origin[1] *= scaleData;
            origin[2] *= scaleData;

            arcCenter[0] *= scaleData;
            arcCenter[1] *= scaleData;
            arcCenter[2] *= scaleData;
        }

        if (offset != null){

            origin[0] = (float) (origin[0] - offset[0]);
            origin[1] = (float) (origin[1] - offset[1]);
            origin[2] = (float) (origin[2] - offset[2]);

            arcCenter[0] = (float) (arcCenter[0] - offset[0]);
            arcCenter[1] = (float) (arcCenter[1] - offset[1]);
            arcCenter[2] = (float) (arcCenter[2] - offset[2]);
        }
    }

    /**
     * Applies scale, then rotation, then translation; rotation moves origin and arcCenter as well
     * as upVector, and upVector is scaled too.
     */
    @Override
    public void reposition(CVector3f translation, float[] rotations, float scale) {

        CMat4 scalemat4 = null;

        if (scale != 1f){
            arcRadius *= scale;
            scalemat4 = new CMat4().setToScaling(scale,scale,scale);
        }

        CMat4 rotMat = null;
        if (rotations != null){
            CMat4 x = new CMat4().setToRotation(new CVector3f(1,0,0),rotations[0]);
            CMat4 y = new CMat4().setToRotation(new CVector3f(0,1,0),rotations[1]);
            CMat4 z = new CMat4().setToRotation(new CVector3f(0,0,1),rotations[2]);

            rotMat = new CMat4().mul(x).mul(y).mul(z);

        }

        CVector3f originV3 = new CVector3f();
        CVector3f arcCenterV3 = new CVector3f();
        CVector3f upVectorV3 = new CVector3f();
        // oc starts at the zero vector and follows the same scale and rotation as upVector, then
        // is subtracted from it, the same pattern as in updateSpatialPosition.
        CVector3f oc = new CVector3f(0,0,0);

        originV3.set(origin);
        arcCenterV3.set(arcCenter);
        upVectorV3.set(upVector);

        if (scalemat4 != null){

            originV3.mul(scalemat4);
            arcCenterV3.mul(scalemat4);
            oc.mul(scalemat4);
            upVectorV3.mul(scalemat4);
        }

        if (rotMat != null){
            originV3.mul(rotMat);
            arcCenterV3.mul(rotMat);
            oc.mul(rotMat);
            upVectorV3.mul(rotMat);
        }

        // Translation is added only to the points, after scaling and rotating, so it is itself
        // neither scaled nor rotated.
        if (translation != null){
            originV3.add(translation);
            arcCenterV3.add(translation);
        }

        origin = originV3.getCoord();
        arcCenter = arcCenterV3.getCoord();
        upVector = new float[] {upVectorV3.x - oc.x, upVectorV3.y - oc.y, upVectorV3.z - oc.z};
    }

    @Override
    public void setProperty(String property, Object value){

    }
}

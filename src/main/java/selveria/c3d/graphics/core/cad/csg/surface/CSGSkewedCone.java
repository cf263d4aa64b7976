/*
 * Describes a cone or frustum whose two circular ends can each be tilted along their own axis, and
 * turns it into a mesh on demand. generateHyperObject derives a quaternion for each end from its
 * axis. It then hands the centers, radii and quaternions to a cone builder when one radius is
 * zero, or to a reducer builder otherwise. The two reposition methods and updateSpatialPosition
 * edit the centers, radii and axes in place. Because the quaternions are rebuilt from the axes on
 * every generation, changes to the axes are what carry into the next mesh.
 */
package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.core.CIHCone;
import selveria.c3d.graphics.core.cad.csg.core.CIHReducer;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

public class CSGSkewedCone extends CSGSurface
{

    /**
     * Radii of the two ends; a value of exactly 0 on either one switches generateHyperObject from
     * the reducer builder to the cone builder.
     */
    private float bottomRadius;
    private float topRadius;
    /**
     * Segment count passed to whichever builder generateHyperObject picks; the constructor does
     * not set it, so it stays 0 until setResolution is called.
     */
    private int resolution;
    /**
     * Tilt direction of each end as a three-element vector; generateHyperObject reads both, and
     * updateSpatialPosition and reposition rotate them.
     */
    private float[] topAxis = null;
    private float[] bottomAxis = null;

    /**
     * End centers; the transform methods read them with getCoord, change the coordinates and write
     * them back with setCoord.
     */
    private CSGVertex bottomCenter;
    private CSGVertex topCenter;

    /**
     * Null until the first generateHyperObject call, so updateSpatialPosition and reposition skip
     * their quaternion step before then.
     */
    private CQuaternion quaternionBottom = null;
    private CQuaternion quaternionTop = null;

    public CSGSkewedCone(CSGVertex bottomCenter, CSGVertex topCenter, float bottomRadius, float topRadius, float[] topAxis, float[] bottomAxis){
        this.bottomRadius = bottomRadius;
        this.topRadius = topRadius;
        this.bottomCenter = bottomCenter;
        this.topCenter = topCenter;
        this.topAxis = topAxis;
        this.bottomAxis = bottomAxis;
    }

    public float getBottomRadius()
    {
        return bottomRadius;
    }

    public void setBottomRadius(float bottomRadius)
    {
        this.bottomRadius = bottomRadius;
    }

    public float getTopRadius()
    {
        return topRadius;
    }

    public void setTopRadius(float topRadius)
    {
        this.topRadius = topRadius;
    }

    public CSGVertex getBottomCenter()
    {
        return bottomCenter;
    }

    public void setBottomCenter(CSGVertex bottomCenter)
    {
        this.bottomCenter = bottomCenter;
    }

    public CSGVertex getTopCenter()
    {
        return topCenter;
    }

    public void setTopCenter(CSGVertex topCenter)
    {
        this.topCenter = topCenter;
    }

    public float[] getTopAxis()
    {
        return topAxis;
    }

    public void setTopAxis(float[] topAxis)
    {
        this.topAxis = topAxis;
    }

    public float[] getBottomAxis()
    {
        return bottomAxis;
    }

    public void setButtomAxis(float[] buttomAxis)
    {
        this.bottomAxis = buttomAxis;
    }

    /**
     * Returns null before the first generateHyperObject call; afterwards it holds the quaternion
     * built there, plus any rotation added since.
     */
    public CQuaternion getQuaternionbuttom()
    {
        return quaternionBottom;
    }

    /**
     * A value set here is replaced on the next generateHyperObject call, which rebuilds it from
     * bottomAxis.
     */
    public void setQuaternionbuttom(CQuaternion buttom)
    {
        this.quaternionBottom = buttom;
    }

    public CQuaternion getQuaternionTop()
    {
        return quaternionTop;
    }

    public void setQuaternionTop(CQuaternion quaternionTop)
    {
        this.quaternionTop = quaternionTop;
    }

    public int getResolution()
    {
        return resolution;
    }

    @Override
    public String getName(){
        return "Skewed Cone";
    }

    /**
     * Picks a builder by radius: with topRadius 0, a cone from the top center to the bottom
     * center; with bottomRadius 0, a cone with the centers swapped; otherwise a reducer that takes
     * both radii unchanged. If both radii are 0, the first branch runs with a cone radius of 0. In
     * the second branch topRadius 3 gives a cone radius of about 2.121. Only the quaternion of the
     * nonzero end reaches a cone, while the reducer gets both.
     */
    @Override
    public CLHObject generateHyperObject(int quality, int quality2, boolean isHyperspher){

        CLHObject object = null;
        // The builders take plain coordinate arrays, copied out of the vertices at call time.
        float[] topOriginA = new float[] {topCenter.getX(), topCenter.getY(), topCenter.getZ()};
        float[] bottomCenterA = new float[] {bottomCenter.getX(),bottomCenter.getY(),bottomCenter.getZ()};

        // Both quaternions are rebuilt from the fixed +Z vector and the current axes on each call,
        // which replaces whatever the transform methods added to the previous objects.
        quaternionBottom = new CQuaternion(new float[]{0.0f,0.0f,1.0f},bottomAxis);
        quaternionTop = new CQuaternion(new float[]{0.0f,0.0f,1.0f},topAxis);

        if (topRadius == 0){
            // The cone gets a scaled copy of the radius, e.g. 2.0 becomes about
            // 1.414.
            float coneRadius = bottomRadius / (float) Math.sqrt(2.0);
            CIHCone cone = new CIHCone(topOriginA, bottomCenterA, coneRadius);
            cone.setQuaternion(quaternionBottom);
            cone.setResolution(resolution);
            object = cone.generateHyperObject(quality, quality2, isHyperspher);

        } else if (bottomRadius == 0){
            float coneRadius = topRadius / (float) Math.sqrt(2.0);
            CIHCone cone = new CIHCone(bottomCenterA, topOriginA, coneRadius);
            cone.setQuaternion(quaternionTop);
            if (topOriginA[0] < topOriginA[0]){
                cone.setNeedInvertion(true);
            }
            cone.setResolution(resolution);
            object = cone.generateHyperObject(quality, quality2, isHyperspher);

        } else{
            CIHReducer reducer = new CIHReducer(topOriginA, bottomCenterA, bottomRadius, topRadius);
            reducer.setQuaternion(quaternionBottom);
            reducer.setQuaternionTop(quaternionTop);
            reducer.setResolution(resolution);
            object = reducer.generateHyperObject(quality, quality2, isHyperspher);

        }

        // A non-null result is cast to CLHMesh for the quantity lookup, so a builder returning
        // another CLHObject type would throw ClassCastException here; the result also records this
        // shape as its original geometry.
        if (object != null){
            object.addQuantityProperty(quantHelper.getSkewedConeQuantities(this, (CLHMesh) object));
            object.setOriginalGeometry(this);
        }
        return object;
    }

    @Override
    public void setHollow(boolean isHollow)
    {

    }

    @Override
    public void setResolution(int resolution)
    {
        this.resolution =  resolution;
    }

    /**
     * Applies a transform matrix, then a translation, then subtracts an offset; each of the three
     * arguments may be null to skip its step.
     */
    @Override
    public void updateSpatialPosition(float[] matrixData, float[] translationData, double[] offset) {

            if (matrixData != null){

                // The rotation read from the matrix is passed to add on whichever quaternions
                // already exist; they exist only after a generateHyperObject call.
                if (quaternionBottom != null || quaternionTop != null) {
                    CMat4 matrix = new CMat4(matrixData);
                    CQuaternion quaternianRot = new CQuaternion();
                    quaternianRot.setFromMatrix(matrix);
                    if (quaternionBottom != null) quaternionBottom.add(quaternianRot);
                    if (quaternionTop != null) quaternionTop.add(quaternianRot);
                }

                //rotate axis
                topAxis = CAlgebra.matrixVectorMult(matrixData, topAxis);
                bottomAxis = CAlgebra.matrixVectorMult(matrixData, bottomAxis);
            }

            // Both centers are read, changed and written back with setCoord, so the translation
            // and offset land on the stored vertices.
            float[] bottomCoord = bottomCenter.getCoord();
            float[] topCoord = topCenter.getCoord();

            // Translation is added before the offset is subtracted; for example, a center at
            // (1,1,1) with translation (2,0,0) and offset (1,1,1) ends at (2,0,0).
            if (translationData != null){
                bottomCoord[0] += translationData[0];
                bottomCoord[1] += translationData[1];
                bottomCoord[2] += translationData[2];

                topCoord[0] += translationData[0];
                topCoord[1] += translationData[1];
                topCoord[2] += translationData[2];
            }

            if (offset != null){

                bottomCoord[0] = (float) (bottomCoord[0] - offset[0]);
                bottomCoord[1] = (float) (bottomCoord[1] - offset[1]);
                bottomCoord[2] = (float) (bottomCoord[2] - offset[2]);

                topCoord[0] = (float) (topCoord[0] - offset[0]);
                topCoord[1] = (float) (topCoord[1] - offset[1]);
                topCoord[2] = (float) (topCoord[2] - offset[2]);
            }

            bottomCenter.setCoord(bottomCoord);
            topCenter.setCoord(topCoord);
    }

    /**
     * Scales the radii and both centers about the world origin, then subtracts the offset; a
     * uniform scale leaves directions unchanged, so the axes are not touched. With scale 2 and
     * offset (1,1,1), a center at (1,2,3) becomes (2,4,6) and then (1,3,5). A scale of exactly 1
     * skips the multiply.
     */
    @Override
    public void reposition(float scaleData, double[] offset) {
        float[] bottomCoord = bottomCenter.getCoord();
        float[] topCoord = topCenter.getCoord();

        if (scaleData != 1f){

            bottomRadius *= scaleData;
            topRadius *= scaleData;

            bottomCoord[0] *= scaleData;
            bottomCoord[1] *= scaleData;
            bottomCoord[2] *= scaleData;

            topCoord[0] *= scaleData;
            topCoord[1] *= scaleData;
            topCoord[2] *= scaleData;
        }

        if (offset != null){

            bottomCoord[0] = (float) (bottomCoord[0] - offset[0]);
            bottomCoord[1] = (float) (bottomCoord[1] - offset[1]);
            bottomCoord[2] = (float) (bottomCoord[2] - offset[2]);

            topCoord[0] = (float) (topCoord[0] - offset[0]);
            topCoord[1] = (float) (topCoord[1] - offset[1]);
            topCoord[2] = (float) (topCoord[2] - offset[2]);
        }

        bottomCenter.setCoord(bottomCoord);
        topCenter.setCoord(topCoord);
    }

    /**
     * Order is scale, then rotation, then translation. Rotation changes the quaternions and axes, and
     * the centers are only scaled and moved.
     */
    @Override
    public void reposition(CVector3f translation, float[] rotations, float scale) {

        CMat4 scaleMatrix = null;
        CMat4 rotationMatrix = null;

        // Radii are scaled right away; the matrix for the centers is built only when the scale
        // differs from 1.
        if (scale != 1f){
            bottomRadius *= scale;
            topRadius *= scale;

            scaleMatrix = new CMat4().setToScaling(scale,scale,scale);
        }

        // rotations needs at least three entries, the angles about X, Y and Z, combined as
        // identity times X times Y times Z.
        if (rotations  != null){
            CMat4 x = new CMat4().setToRotation(new CVector3f(1,0,0),rotations[0]);
            CMat4 y = new CMat4().setToRotation(new CVector3f(0,1,0),rotations[1]);
            CMat4 z = new CMat4().setToRotation(new CVector3f(0,0,1),rotations[2]);

            rotationMatrix = new CMat4().mul(x).mul(y).mul(z);
        }

        // Centers are handled as vectors so the scale matrix and translation can be applied, then
        // copied back into the vertices at the end.
        CVector3f bottomCenterV3 = new CVector3f(bottomCenter.getCoord());
        CVector3f topCenterV3 = new CVector3f(topCenter.getCoord());

        if (scaleMatrix != null){
            bottomCenterV3.mul(scaleMatrix);
            topCenterV3.mul(scaleMatrix);
        }

        if (rotationMatrix != null){

            // The axes are rotated so that generateHyperObject rebuilds rotated quaternions.
            CVector3f topAxisV3 = new CVector3f(topAxis);
            topAxisV3.mul(rotationMatrix);
            topAxis = topAxisV3.getCoord();
            CVector3f bottomAxisV3 = new CVector3f(bottomAxis);
            bottomAxisV3.mul(rotationMatrix);
            bottomAxis = bottomAxisV3.getCoord();

            // Each existing quaternion gets its own quaternion read from the same rotation matrix,
            // passed to add; both stay null if generateHyperObject has not run.
            if (quaternionBottom != null){
                CQuaternion quat = new CQuaternion();
                quat.setFromMatrix(rotationMatrix);
                quaternionBottom.add(quat);
            }

            if (quaternionTop != null){
                CQuaternion quat = new CQuaternion();
                quat.setFromMatrix(rotationMatrix);
                quaternionTop.add(quat);
            }
        }

        // Translation comes last, so it is not scaled: with scale 2 and translation (1,0,0), a
        // center at (1,1,1) ends at (3,2,2).
        if (translation != null){

            bottomCenterV3.add(translation);
            topCenterV3.add(translation);
        }

        bottomCenter.setCoord(bottomCenterV3.getCoord());
        topCenter.setCoord(topCenterV3.getCoord());
    }

    @Override
    public void setProperty(String property, Object value){


    }
}

/*
 * Sweeps a profile curve around an axis through an origin in equal angular steps and builds a
 * mesh: one vertex ring per step, quad faces between neighbouring rings, and optional polygon caps
 * on the first and last rings. generateHyperObject is the entry point. It turns the curve into a
 * point string, records whether the profile is closed, averages the profile to seed the medial
 * points, builds the mesh, and optionally joins the ring centres into a medial axis. The angle,
 * axis, origin, resolution and cap flags must be set before generation. Afterwards,
 * updateSpatialPosition and both reposition methods move lowCenter, the origin and the medial
 * points in step with the curve.
 */
package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGFloatArray;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGPolyCurve;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.CLHSolidReuse;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.LHMS.IMeshFaceType;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHNormal;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.common.ISamplingType;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import java.util.ArrayList;

public class CSGRevolvedSurface extends CSGSurface{

    /**
     * Sweep angle in degrees. It is converted with Math.toRadians, and only an exact value of 360
     * counts as a full revolution.
     */
    private float angle;
    private CSGCurve curve;
    private CSGVertex origin;
    private float[] vector;
    /**
     * Copied from curve.isClosed() in checkIfClosed. When true, the last profile point connects
     * back to the first, so each band gets one extra wrapping quad.
     */
    private boolean isClosedSurface = false;
    /**
     * Set to true in generateRevolvedSurface only when angle equals 360. In that case the last
     * band of quads reuses ring 0 instead of the final rotated ring.
     */
    private boolean isClosedRevolution = false;
    /**
     * Base ring count. An open profile doubles it at generation time, so the default 12 gives 12
     * steps for a closed profile and 24 for an open one.
     */
    private int resolution = 12;
    /**
     * Centre of each ring in sweep order: lowCenter first, then one entry per rotated ring, so
     * stepCnt steps give stepCnt+1 points. It is cleared and refilled on every generation.
     */
    ArrayList<CSGVertex> medial_points = new ArrayList<CSGVertex>();
    /**
     * Average of the profile points excluding the last one. It is filled by
     * calculateProfileCenter, which the transform methods rely on having run.
     */
    private float lowCenter[];
    /**
     * Together with hasTopFace, decides whether the polygon caps on ring 0 and on the last ring
     * are emitted. setHollow sets both at once.
     */
    private boolean hasLowerFace =true;
    private boolean hasTopFace =true;

    public CSGRevolvedSurface() {
    }

    public CSGRevolvedSurface(CSGCurve profile, float angle, CSGVertex origin, float[] vector) {
        setCurve(profile);
        setAngle(angle);
        setOrigin(origin);
        setVector(vector);
    }

    public void setCurve(CSGCurve profile) {
        this.curve = profile;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setOrigin(CSGVertex origin) {
        this.origin = origin;
    }

    public void setVector(float[] vector) {
        this.vector = vector;
    }

    public CSGCurve getCurve() {
        return curve;
    }

    public float getAngle() {
        return angle;
    }

    public CSGVertex getOrigin() {
        return origin;
    }

    public float[] getVector() {
        return vector;
    }

    public int getResolution() {
        return resolution;
    }

    /**
     * Reports whether the sweep was a full 360 degrees, not whether the profile curve is closed.
     * It is only meaningful after a generation has run.
     */
    public boolean isClosedSurface() {
            return isClosedRevolution;
    }

    @Override
    public CLHObject generateHyperObject(int meshID, int objectID, boolean generateMedialAxis) {
        // Every later step casts the curve to CSGPointStringBasedCurve, so any other curve type is
        // replaced by its point-based form first.
        if (!(curve instanceof CSGPointStringBasedCurve)) {
            curve = curve.generatePointBasedCurve();
        }
        // The order matters. The closed flag picks the ring count and face layout, and lowCenter
        // must exist before generateRevolvedSurface copies it into medial_points.
        checkIfClosed();
        calculateProfileCenter();
        CLHObject revolvedSurface = generateRevolvedSurface(meshID, objectID);
        if(revolvedSurface !=null && generateMedialAxis){
            // Runs after mesh generation because it reads the medial_points that the rotation loop
            // filled.
            generateMedialAxis(revolvedSurface);
        }
        revolvedSurface.setSamplingType(ISamplingType.MEDIAL_AXIS_SAMPLING);
        ((CLHMesh)revolvedSurface).setNeedInversion(true);
        if(revolvedSurface !=null){
            revolvedSurface.setOriginalGeometry(this);

            revolvedSurface.addQuantityProperty(quantHelper.getRevolvedSurfaceQuantities(this,(CLHMesh)revolvedSurface));
        }
        return revolvedSurface;
    }

    /**
     * Sums the profile points except the last and divides by that count. For example, five points
     * whose last repeats the first average the four distinct ones. With a single point the count
     * is 0 and the float division gives NaN.
     */
    private void calculateProfileCenter() {
        ArrayList<CSGVertex> vertices = ((CSGPointStringBasedCurve) curve).getPointString().getPointLists();
                int size = vertices.size()-1;
        lowCenter = new float[3];
        for(int i=0;i<size;i++){
            CSGVertex v = vertices.get(i);
            lowCenter[0]+=v.getX();
            lowCenter[1]+=v.getY();
            lowCenter[2]+=v.getZ();
        }
        lowCenter[0] = lowCenter[0] / size;
        lowCenter[1] = lowCenter[1] / size;
        lowCenter[2] = lowCenter[2] / size;
    }

        /**
         * Same averaging as calculateProfileCenter, applied to any point list. It is used for each
         * rotated ring and for both centres in getDirectionVector, so a ring's last point never
         * contributes.
         */
        private float[] calculateCenter(ArrayList<CSGVertex> sections) {
        float[] vec = new float[3];
        int size = sections.size();
        size--;//the last is reused
        for(int i=0;i<size;i++){
            CSGVertex v = sections.get(i);
            vec[0]+=v.getX();
            vec[1]+=v.getY();
            vec[2]+=v.getZ();
        }
        vec[0] = vec[0] / size;
        vec[1] = vec[1] / size;
        vec[2] = vec[2] / size;
        return vec;
    }

    /**
     * Links consecutive points into CLHAxis segments with ids counting from 0. For a CLHSolidReuse
     * object, it uses a single axis from the first to the last profile point instead. For example,
     * 13 medial points from 12 steps give 12 axes, ids 0 to 11.
     */
    private void generateMedialAxis(CLHObject obj) {
        CLHMedialAxis medialAxis = new CLHMedialAxis(obj.getObjectID(), obj.getObjectID());
        if (obj instanceof CLHSolidReuse) {//sections from start to end
            ArrayList<CSGVertex> sections = ((CSGPointStringBasedCurve) curve).getPointString().getPointLists();
            CSGVertex startPoint = sections.get(0);
            CSGVertex endPoint = sections.get(sections.size() - 1);
            CLHAxis axis = new CLHAxis(0);
            axis.setVert1(startPoint.getX(), startPoint.getY(), startPoint.getZ());
            axis.setVert2(endPoint.getX(), endPoint.getY(), endPoint.getZ());
            axis.computeDistance();
            medialAxis.addAxis(axis);
        } else {
            int axisID=0;
            for (int i = 0; i < medial_points.size()-1; i++) {
                CSGVertex v1 = medial_points.get(i);
                CSGVertex v2 = medial_points.get(i + 1);
                CLHAxis axis = new CLHAxis(axisID);
                axis.setVert1(v1.getX(), v1.getY(), v1.getZ());
                axis.setVert2(v2.getX(), v2.getY(), v2.getZ());
                axis.computeDistance();
                axisID++;
                medialAxis.addAxis(axis);
            }
        }
        obj.setMedialAxis(medialAxis);
    }

    /**
     * Vertex ids follow ring * profileSize + index. Ring 0 is the unrotated profile, and ring k is
     * the profile rotated k steps, so (stepCnt + 1) * profileSize vertices are created in all. For
     * example, a 5-point profile with 12 steps gives 65 vertices.
     */
    private CLHMesh generateRevolvedSurface(int meshID, int objectID) {

        //for revolve medial axis is the center line from face bottom point to point top
        medial_points.clear();
        // The first medial point is the unrotated profile centre. Each rotated ring appends its
        // own centre below.
        medial_points.add(new CSGVertex(lowCenter[0],lowCenter[1],lowCenter[2]));

        // This is an exact float comparison, so an angle such as 359.9 is treated as a partial
        // sweep with separate start and end rings.
        if (angle == 360) {
            isClosedRevolution = true;
        }
        // The quaternion below needs a unit axis. The stored vector is left as given.
        float[] axis = CAlgebra.normalize(vector);
        //reflected by medial plane
        int rings = resolution;
        if (!isClosedSurface) {
            // An open profile gets twice the ring count of a closed one. The field itself stays as
            // set, so a later generation doubles the same value again.
            rings *= 2;
        }
        // Step in radians equal to angle/rings degrees, because the two inner toRadians calls
        // cancel out. With angle 360 and 12 rings this is 30°, about 0.5236 rad.
        double angleStep = Math.toRadians((float) Math.toRadians(angle) / Math.toRadians(rings));//angle/rings

        // Number of rotated rings, normally the count above: 360° / 30° gives 12. Rounding
        // absorbs the float error from the cast above.
        int stepCnt = Math.round((float) (Math.toRadians(angle) / angleStep));

        // Half-angle for an axis-angle quaternion. For a 30 degree step, theta_half is 15 degrees,
        // giving qw ≈ 0.9659 and an x/y/z part of sin(15°) ≈ 0.2588 times the axis.
        double theta_half = (angleStep > Math.PI ? angleStep - Math.PI : angleStep) / 2.0;
        float qx = (float) Math.sin(theta_half) * axis[0];
        float qy = (float) Math.sin(theta_half) * axis[1];
        float qz = (float) Math.sin(theta_half) * axis[2];
        float qw = (float) Math.cos(theta_half);
        // Exact half-turn and full-turn steps replace the computed values with fixed identity-sign
        // quaternions.
        if (angleStep == Math.PI) {
            qx = 0;
            qy = 0;
            qz = 0;
            qw = -1;
        } else if (angleStep == 2 * Math.PI) {
            qx = 0;
            qy = 0;
            qz = 0;
            qw = 1;
        }
        CQuaternion q = new CQuaternion(qx, qy, qz, qw);
        q.normalize();
        // One matrix for a single step. It is applied once per ring to the previous ring, so the
        // rotations accumulate.
        float[] rotationMatrix = q.toMatrix();
        CLHMesh mesh = new CLHMesh(meshID, objectID);
        ArrayList<CSGVertex> sections = ((CSGPointStringBasedCurve) curve).getPointString().getPointLists();
        // Rotates the profile one step, takes the negated direction between the old and new
        // centres, and tests the profile's winding against it. When the test reports false, the
        // point order is reversed in a new list, leaving the curve itself untouched.
        boolean counterCWise = CAlgebra.checkCCWFromDirection(sections, CAlgebra.mult(getDirectionVector(sections, rotationMatrix),-1));
        if (!counterCWise) {
            ArrayList<CSGVertex> inverted = new ArrayList<CSGVertex>();
            for (int i = sections.size() - 1; i >= 0; i--) {
                CSGVertex vec = sections.get(i);
                inverted.add(vec);
            }
            sections = inverted;
        }

        int profileSize = sections.size();//original
        int reCounter = 0;
        ArrayList<CLHMVertex> vs = new ArrayList<CLHMVertex>();
        // Ring 0 copies the profile points unchanged and takes ids 0 to profileSize-1.
        for (int i = 0; i < profileSize; i++) {//first profile
            CSGVertex p = sections.get(i);
            float[] vv = new float[3];
            vv[0] = p.getX();
            vv[1] = p.getY();
            vv[2] = p.getZ();
            CLHMVertex v = new CLHMVertex(reCounter, meshID,vv[0],vv[1],vv[2]);
            reCounter++;
            vs.add(v);
        }
        // Each pass translates the previous ring to the origin, rotates it, and translates it
        // back. Reassigning sections at the end makes the next pass rotate this new ring.
        for (int s = 0; s < stepCnt; s++) {//rotation
            ArrayList<CSGVertex> inPoints = new ArrayList<CSGVertex>();
            for (int i = 0; i < profileSize; i++) {
                CSGVertex p = sections.get(i);
                float[] vv = new float[3];
                vv[0] = p.getX()-origin.getX();
                vv[1] = p.getY()-origin.getY();
                vv[2] = p.getZ()-origin.getZ();
                float[] rotv = CAlgebra.matrixVectorMult(rotationMatrix, vv);
                CLHMVertex v = new CLHMVertex(reCounter, meshID,rotv[0]+origin.getX(),rotv[1]+origin.getY(),rotv[2]+origin.getZ());
                reCounter++;
                vs.add(v);
                vv[0] = rotv[0]+origin.getX();
                vv[1] = rotv[1]+origin.getY();
                vv[2] = rotv[2]+origin.getZ();
                inPoints.add(new CSGVertex(vv[0],vv[1],vv[2]));
            }
            // Excludes the last point of the ring, the same rule calculateProfileCenter uses.
            float[] medialPoint=calculateCenter(inPoints);
            medial_points.add(new CSGVertex(medialPoint[0],medialPoint[1],medialPoint[2]));//the point
            sections = inPoints;
        }
        ArrayList<CLHMFace> fs = new ArrayList<CLHMFace>();
        int it = 0;
        int fid = 0;
        // Open profile, partial sweep. The profile does not wrap, so each band has profileSize-1
        // quads, and the final band ends on the last stored ring.
        if (!isClosedSurface && !isClosedRevolution) {

            // Builds the first quad from ring 0 and ring 1, points 0 and 1, which needs at least
            // two points and one step. The sign of the dot product between its normal and the
            // vector joining its centre to the origin chooses one vertex order for every quad.
            float[] a1 = vs.get(0).getCoord();
            float[] a2 = vs.get(profileSize).getCoord();
            float[] a3 = vs.get(profileSize + 1).getCoord();
            float[] a4 = vs.get(1).getCoord();
            ArrayList<CSGVertex> points01 = new ArrayList<CSGVertex>();
            points01.add(new CSGVertex(a1));
            points01.add(new CSGVertex(a2));
            points01.add(new CSGVertex(a3));
            points01.add(new CSGVertex(a4));

            float[] centerX01 = CAlgebra.center(points01);
            float[] vECX01 = CAlgebra.computeVector(centerX01, origin.getCoord());
            float[] vN01 = computeNormal(points01);
            float qq = CAlgebra.dot(vECX01, vN01);
            for (int sss = 0; sss < stepCnt; sss++) {
                for (int c = 0; c < profileSize-1; c++) {
                    CLHMFace first_face = new CLHMFace(fid, meshID, IMeshFaceType.QUAD);
                    fid++;
                    ArrayList<Integer> vids = new ArrayList<Integer>();
                    if (qq < 0) {
                        // Example with profileSize 5, sss 2 and c 3: ids 13, 18, 19, 14.
                        vids.add(sss * profileSize + c);
                        vids.add((sss + 1) * profileSize + c);
                        vids.add((sss + 1) * profileSize + c + 1);
                        vids.add(sss * profileSize + c + 1);//lowRightID of result quad
                    } else {
                        vids.add(sss * profileSize + c);
                        vids.add(sss * profileSize + c + 1);
                        vids.add((sss + 1) * profileSize + c + 1);
                        vids.add((sss + 1) * profileSize + c);
                    }
                    first_face.setMyVertices(vids);
                    float[] fnormal = computeFaceNormal(first_face, vs);
                    first_face.setNormal(new CLHNormal(it, mesh.getMeshID(), fnormal[0], fnormal[1], fnormal[2]));
                    it++;
                    fs.add(first_face);
                }
            }
        } else if (isClosedSurface && !isClosedRevolution) {

            // Closed profile, partial sweep. There are profileSize quads per band, and (c + 1) %
            // profileSize joins the last point back to the first. For example, c 4 with size 5
            // pairs with index 0.
            for (int sss = 0; sss < stepCnt; sss++) {
                for (int c = 0; c < profileSize; c++) {
                    CLHMFace first_face = new CLHMFace(fid, meshID, IMeshFaceType.QUAD);
                    fid++;
                    ArrayList<Integer> vids = new ArrayList<Integer>();
                    vids.add(sss * profileSize + c);
                    vids.add((sss + 1) * profileSize + c);
                    vids.add((sss + 1) * profileSize + (c + 1) % profileSize);
                    vids.add(sss * profileSize + (c + 1) % profileSize);//lowRightID of result quad

                    first_face.setMyVertices(vids);
                    float[] fnormal = computeFaceNormal(first_face, vs);
                    first_face.setNormal(new CLHNormal(it, mesh.getMeshID(), fnormal[0], fnormal[1], fnormal[2]));
                    it++;
                    fs.add(first_face);
                }
            }
        } else if (!isClosedSurface && isClosedRevolution){

            float[] a1 = vs.get(0).getCoord();
            float[] a2 = vs.get(profileSize).getCoord();
            float[] a3 = vs.get(profileSize + 1).getCoord();
            float[] a4 = vs.get(1).getCoord();
            ArrayList<CSGVertex> points01 = new ArrayList<CSGVertex>();
            points01.add(new CSGVertex(a1));
            points01.add(new CSGVertex(a2));
            points01.add(new CSGVertex(a3));
            points01.add(new CSGVertex(a4));

            float[] centerX01 = CAlgebra.center(points01);
            float[] vECX01 = CAlgebra.computeVector(centerX01, origin.getCoord());
            float[] vN01 = computeNormal(points01);
            float qq = CAlgebra.dot(vECX01, vN01);
            for (int sss = 0; sss < stepCnt; sss++) {
                for (int c = 0; c < profileSize - 1; c++) {
                    CLHMFace first_face = new CLHMFace(fid, meshID, IMeshFaceType.QUAD);
                    fid++;
                    ArrayList<Integer> vids = new ArrayList<Integer>();
                    if (qq < 0) {
                        vids.add(sss * profileSize + c);
                        vids.add(((sss + 1) * profileSize % (stepCnt * profileSize)) + c);
                        vids.add(((sss + 1) * profileSize % (stepCnt * profileSize)) + c + 1);
                        vids.add((sss * profileSize) + c + 1);//lowRightID of result quad
                    } else {
                        vids.add(sss * profileSize + c);
                        vids.add(sss * profileSize + c + 1);
                        vids.add((((sss + 1) * profileSize % (stepCnt * profileSize)) + c + 1));
                        vids.add(((sss + 1) * profileSize % (stepCnt * profileSize)) + c);
                    }
                    first_face.setMyVertices(vids);
                    float[] fnormal = computeFaceNormal(first_face, vs);
                    first_face.setNormal(new CLHNormal(it, mesh.getMeshID(), fnormal[0], fnormal[1], fnormal[2]));
                    it++;
                    fs.add(first_face);
                }
            }
        } else if (isClosedSurface && isClosedRevolution){

            for (int sss = 0; sss < stepCnt; sss++) {
                for (int c = 0; c < profileSize; c++) {
                    CLHMFace first_face = new CLHMFace(fid, meshID, IMeshFaceType.QUAD);
                    fid++;
                    ArrayList<Integer> vids = new ArrayList<Integer>();
                    vids.add(sss * profileSize + c);
                    vids.add(((sss + 1) * profileSize % (stepCnt * profileSize)) + c);
                    vids.add(((sss + 1) * profileSize % (stepCnt * profileSize)) + (c + 1) % profileSize);
                    vids.add((sss * profileSize) + (c + 1) % profileSize);//lowRightID of result quad
                    first_face.setMyVertices(vids);
                    float[] fnormal = computeFaceNormal(first_face, vs);
                    first_face.setNormal(new CLHNormal(it, mesh.getMeshID(), fnormal[0], fnormal[1], fnormal[2]));
                    it++;
                    fs.add(first_face);
                }
            }
        }

        // The lower cap lists ring 0 ids in profile order. Caps are added for any sweep unless
        // setHollow or the setters turned them off.
        if (hasLowerFace) {
            CLHMFace lowFace = new CLHMFace(fid, meshID, IMeshFaceType.POLYGON);
            fid++;
            for (int i = 0; i < profileSize; i++) {
                lowFace.addVertex(i);
            }
            float[] normal = computeFaceNormal(lowFace, vs);
            lowFace.setNormal(new CLHNormal(it, mesh.getMeshID(), normal[0], normal[1], normal[2]));
            it++;
            fs.add(lowFace);
        }
        // The top cap walks the last ring in reverse order, so its first three vertices give a
        // normal opposite to the lower cap's.
        if (hasTopFace) {
            CLHMFace topFace = new CLHMFace(fid, meshID, IMeshFaceType.POLYGON);
            for (int i = profileSize - 1; i >= 0; i--) {
                topFace.addVertex(i + profileSize * stepCnt);
            }
            float[] normal = computeFaceNormal(topFace, vs);
            topFace.setNormal(new CLHNormal(it, mesh.getMeshID(), normal[0], normal[1], normal[2]));
            fs.add(topFace);
        }

        mesh.setVertices(vs);
        mesh.setFaces(fs);
        mesh.setNormalsPresent(true);
        return mesh;
    }

    /**
     * Takes the first three vertex ids of the face and returns the normalized cross product of the
     * normalized edges from the first vertex to the second and to the third. For a polygon cap,
     * only those three points decide the normal.
     */
    private float[] computeFaceNormal(CLHMFace face, ArrayList<CLHMVertex> vertices) {
        float[] v1,v2,v3;
                 v1 = vertices.get(face.getMyVertices().get(0)).getCoord();
                 v2 = vertices.get(face.getMyVertices().get(1)).getCoord();
                 v3 = vertices.get(face.getMyVertices().get(2)).getCoord();
        float[] edge1 = CAlgebra.computeVector(v1, v2);
        float[] edge2 = CAlgebra.computeVector(v1, v3);
        return CAlgebra.normalize(CAlgebra.cross(CAlgebra.normalize(edge1), CAlgebra.normalize(edge2)));
    }

    /**
     * Same normal rule as computeFaceNormal, applied directly to a list of CSG points, here the
     * probe quad.
     */
    private float[] computeNormal(ArrayList<CSGVertex> lowFace) {
        float[] v1 = lowFace.get(0).getCoord();
        float[] v2 = lowFace.get(1).getCoord();
        float[] v3 = lowFace.get(2).getCoord();
        float[] edge1 = CAlgebra.computeVector(v1, v2);
        float[] edge2 = CAlgebra.computeVector(v1, v3);
        return CAlgebra.normalize(CAlgebra.cross(CAlgebra.normalize(edge1), CAlgebra.normalize(edge2)));
    }

    /**
     * Rotates every profile point one step about the origin and returns the unit vector between
     * the profile centre and the rotated centre. Both centres use calculateCenter, so the last
     * point is skipped.
     */
    private float[] getDirectionVector(ArrayList<CSGVertex> sections, float[] rotMatrix) {
        ArrayList<CSGVertex> rotatedPoints = new ArrayList<CSGVertex>();
        //rotate each vertex by one step around the origin
        for (int i = 0; i < sections.size(); i++) {
            CSGVertex p = sections.get(i);
            float[] vv = new float[3];
            vv[0] = p.getX()-origin.getX();
            vv[1] = p.getY()-origin.getY();
            vv[2] = p.getZ()-origin.getZ();
            float[] rotv = CAlgebra.matrixVectorMult(rotMatrix, vv);
                CSGVertex v = new CSGVertex(rotv[0]+origin.getX(),rotv[1]+origin.getY(),rotv[2]+origin.getZ());
            rotatedPoints.add(v);
        }
        //now the direction
        float[] startCenter = calculateCenter(sections);
        float[] endCenter = calculateCenter(rotatedPoints);
        return CAlgebra.normalize(CAlgebra.computeVector(startCenter, endCenter));

    }

    /**
     * A poly curve is swapped for its point-based form before its closed flag is read. The result
     * replaces the stored curve.
     */
    private void checkIfClosed() {
        if(curve instanceof CSGPolyCurve){
            curve = curve.generatePointBasedCurve();
        }
        isClosedSurface = curve.isClosed();
    }

    /**
     * Passing true removes both caps and passing false restores both. It takes effect at the next
     * generation.
     */
    @Override
    public void setHollow(boolean params) {
                hasLowerFace =!params;
        hasTopFace = !params;
    }

    /**
     * Sets the base ring count only. The doubling for open profiles happens inside
     * generateRevolvedSurface.
     */
    @Override
    public void setResolution(int resolution) {
        this.resolution = resolution;
    }
/**
 * Names are matched without regard to case. An unknown name, or a value of the wrong type, leaves
 * the surface unchanged. The axis is stored as given and is normalized only during generation.
 */
@Override
    public void setProperty(String name, Object value) {

        if (name.equalsIgnoreCase("profile") ||name.equalsIgnoreCase("curve")) {
            if(value instanceof CSGCurve){
                setCurve((CSGCurve)value);
            }
        } else if (name.equalsIgnoreCase("axis")) {
            if(value instanceof CSGFloatArray){
                setVector(((CSGFloatArray)value).getValue());
            }
        } else if (name.equalsIgnoreCase("angle")) {
            if(value instanceof Float){
                setAngle(((Float) value).floatValue());
            }
        } else if (name.equalsIgnoreCase("origin")) {
            if(value instanceof CSGFloatArray){
                    float[] val = ((CSGFloatArray)value).getValue();
                  // The origin is rebuilt as a new CSGVertex from the array values.
                  setOrigin(new CSGVertex(val));
            }
        }
    }

    public boolean isHasLowerFace() {
        return hasLowerFace;
    }

    /**
     * Setting a single cap flag lets one end stay open while the other stays capped, unlike
     * setHollow.
     */
    public void setHasLowerFace(boolean hasLowerFace) {
        this.hasLowerFace = hasLowerFace;
    }
    public boolean isHasTopFace() {
        return hasTopFace;
    }

    public void setHasTopFace(boolean hasTopFace) {
        this.hasTopFace = hasTopFace;
    }

    /**
     * Applies R, then T, then subtracts shift, to lowCenter, the origin and the medial points. The
     * axis vector, being a direction, is only rotated. lowCenter is only set by generateHyperObject, so this must run after
     * generation.
     */
    @Override
    public void updateSpatialPosition(float[] R, float[] T, double[] shift) {
        // The curve moves too, so a later generation sweeps the transformed profile.
        curve.updateSpatialPosition(R, T, shift);
        float[] ox = origin.getCoord();
        //lowCenter, vector
        if(R!=null){
            lowCenter = CAlgebra.matrixVectorMult(R, lowCenter);
            // The axis is a direction, so it is rotated but neither translated nor shifted.
            vector = CAlgebra.matrixVectorMult(R, vector);
            ox = CAlgebra.matrixVectorMult(R, ox);
        }
        if(T !=null){
              lowCenter[0]+=T[0];
              lowCenter[1]+=T[1];
              lowCenter[2]+=T[2];

              ox[0]+=T[0];
              ox[1]+=T[1];
              ox[2]+=T[2];
        }
          if (shift != null) {

              lowCenter[0]-=shift[0];
              lowCenter[1]-=shift[1];
              lowCenter[2]-=shift[2];

              ox[0]-=shift[0];
              ox[1]-=shift[1];
              ox[2]-=shift[2];
          }
          // The origin keeps its CSGVertex object and only receives new coordinates.
          origin.setCoord(ox);
          // Medial points get the same rotate, translate and shift sequence as lowCenter, so the
          // medial axis stays aligned with the moved mesh.
          for(CSGVertex v:medial_points){
              float[] vv = v.getCoord();
              if(R!=null){
                  vv = CAlgebra.matrixVectorMult(R, vv);
              }
                                 if(T !=null){
              vv[0]+=T[0];
              vv[1]+=T[1];
              vv[2]+=T[2];
                 }
                if (shift != null) {
            vv[0]-=shift[0];
            vv[1]-=shift[1];
            vv[2]-=shift[2];
                }
                v.setCoord(vv);
          }
    }

    @Override
    public void reposition(float s, double[] shift) {
        // Scales coordinates about the coordinate origin by s, then subtracts shift. A factor of
        // exactly 1 skips the scaling. The axis vector is not touched, and since the scaling is
        // uniform its normalized direction stays the same.
        curve.reposition(s, shift);
        float[] ox = origin.getCoord();
        //lowCenter, vector
        if(s!=1){
            ox[0]*=s;
            ox[1]*=s;
            ox[2]*=s;
            // lowCenter is scaled in place, so it must already exist from a prior generation.
            lowCenter[0]*=s;
            lowCenter[1]*=s;
            lowCenter[2]*=s;
            for(CSGVertex v:medial_points){

                float[] vv = v.getCoord();
                                vv[0]*=s;
            vv[1]*=s;vv[2]*=s;
            v.setCoord(vv);
            }
        }
          if (shift != null) {

              lowCenter[0]-=shift[0];
              lowCenter[1]-=shift[1];
              lowCenter[2]-=shift[2];

              ox[0]-=shift[0];
              ox[1]-=shift[1];
              ox[2]-=shift[2];
              for(CSGVertex v:medial_points){
            float[] vv = v.getCoord();
              vv[0]-=shift[0];
              vv[1]-=shift[1];
              vv[2]-=shift[2];

              }
          }
          origin.setCoord(ox);
    }

    @Override
public void reposition(CVector3f fv,float[] R,float s) {
                    curve.reposition(fv, R, s);
                CMat4 Ts = null;
                if (s != 1) {
                    Ts = new CMat4().setToScaling(s, s, s);
                }
                CMat4 Tr = null;
                if (R != null) {
                    // The rotation is built from three per-axis rotations by R[0], R[1] and R[2]
                    // about x, y and z, multiplied in that order. When R is null, no rotation is
                    // applied.
                    CMat4 Tx = new CMat4().setToRotation(new CVector3f(1, 0, 0), R[0]);
                    CMat4 Ty = new CMat4().setToRotation(new CVector3f(0, 1, 0), R[1]);
                    CMat4 Tz = new CMat4().setToRotation(new CVector3f(0, 0, 1), R[2]);
                    Tr = new CMat4().mul(Tx).mul(Ty).mul(Tz);
                }
                CVector3f vecO = new CVector3f();
                vecO.set(origin.getCoord());

                CVector3f vecLC = new CVector3f();
                vecLC.set(lowCenter);

                CVector3f vecAX = new CVector3f();
                    vecAX.set(vector);
                if (Ts != null) {
                   vecO.mul(Ts);
                   vecLC.mul(Ts);
                      vecAX.mul(Ts);
                }
                if (Tr != null) {
                    vecO.mul(Tr);
                      vecLC.mul(Tr);
                      vecAX.mul(Tr);
                }
                if (fv != null) {
                    vecO.add(fv);
                      vecLC.add(fv);
                      //axis vector not change
                }

                origin.setCoord(vecO.getCoord());
                lowCenter = vecLC.getCoord();
                vector = vecAX.getCoord();

                //medial points
                for(CSGVertex v:medial_points){
                        CVector3f vv = new CVector3f();
                         vv.set(v.getCoord());
                        if (Ts != null) {
                           vv.mul(Ts);
                        }

                        if (Tr != null) {
                           vv.mul(Tr);
                          
                        }
                        if (fv != null) {
                           vv.add(fv);
                          
                        }
                         v.setCoord(vv.getCoord());
                }

    }

	@Override
	public String getName() {
		// Fixed type label for this surface kind.
		return "Revolved";
	}

}

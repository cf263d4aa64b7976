package selveria.c3d.graphics.core.hyper.utils;

import selveria.c3d.graphics.core.cad.bool.common.CSGBooleanUtils;
import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.utils.tess.C3DTriangulation;
import selveria.c3d.graphics.core.hyper.utils.tess.sweep.C3DSweepTriangulator;

import java.util.ArrayList;

public class CAlgebra
{
    /**
     * degreesToRadians is PI/180 and radiansToDegrees is 180/PI, both rounded to float precision.
     */
    public static final float degreesToRadians = 0.01745329251994329509f;
    public static final float radiansToDegrees = 57.2957795131f;
    public static final float PI = 3.14159265358979323846264338327950288419716939937510f;
    public static final int COLLINEAR = 0;
    public static final int CCW = 1;
    public static final int CW = -1;

    /**
     * dir matches the int constants CW = -1 and CCW = 1. There is no collinear value, so each
     * method folds that case into CW or CCW.
     */
    public enum Winding
    {
        CW(-1),
        CCW(1);
        Winding(int i)
        {
            dir = i;
        }
        public final int dir;
    }

    public static float[] centroid(float[] a, float[] b, float[] c)
    {
        return new float[]{(a[0] + b[0] + c[0])*0.333333333f, (a[1] + b[1] + c[1])*0.333333333f, (a[2] + b[2] + c[2])*0.333333333f};
    }

    public static boolean ccw(CHMVertex p1, CHMVertex p2, CHMVertex p3)
    {
        // Strictly positive area, so collinear points give false.
        return triArea(p1, p2, p3) > 0.0f;
    }

    /*
     * Gets the winding of the specified triangle, returning a value of Winding.CCW if
     * CCW, and Winding.CW in other case.
     */
    public static Winding getWinding2f(CHMVertex v1, CHMVertex v2, CHMVertex v3)
    {
        return getWinding2f(v1.getCoords(), v2.getCoords(), v3.getCoords());
    }

    public static Winding getWinding2f(float[] v1, float[] v2, float[] v3)
    {
        float a = CAlgebra.triArea(v1, v2, v3);
        // A zero area, from collinear or repeated points, reports CW. Only x and y are read.
        return a > 0 ? Winding.CCW : Winding.CW;
    }

    public static Winding getWinding2f(ArrayList<CHMVertex> vertices)
    {
        int counter = 0;
        // Majority vote over the signs of consecutive triples. Zero areas count against CCW, ties
        // return CW, and an empty or one-vertex list returns CW.
        for(int i = 0; i < vertices.size(); i++)
        {
            CHMVertex a = vertices.get(i);
            CHMVertex b = vertices.get((i+1)%vertices.size());
            CHMVertex c = vertices.get((i + 2)%vertices.size());
            if(triArea(a, b, c) > 0)
                counter++;
            else
                counter--;
        }
        if(counter > 0) return Winding.CCW;
        return Winding.CW;
    }

    public static Winding getWinding2f(ArrayList<CSGVertex> vertices, boolean zaxis)
    {
        double a = 0;
        for(int i = 0; i < vertices.size(); i++)
        {
            // Shoelace sum over XY, giving twice the signed area with z ignored. Example: square
            // (0,0),(1,0),(1,1),(0,1) sums to 2, so CCW. An empty list returns CW.
            a = a + vertices.get(i).getX()*vertices.get((i+1)%vertices.size()).getY() - vertices.get(i).getY()*vertices.get((i+1)%vertices.size()).getX();
        }
        if(a > 0.0) return Winding.CCW;
        return Winding.CW;
    }

    public static Winding getWinding3f(float[] v1, float[] v2, float[] v3)
    {
        float[] av1v2 = normalize(computeVector(v1, v2));
        float[] av1v3 = normalize(computeVector(v1, v3));
        float[] n = normalize(cross(av1v2, av1v3));

        CMat4 camera = new CMat4();
        camera.setToChangeofFrames(av1v2, av1v3, n, v1);

        return getWinding3f(v1, v2, v3, camera);
    }

    public static Winding getWinding3f(float[] v1, float[] v2, float[] v3, CMat4 cameraChange)
    {
        CVector3f v1cam = new CVector3f(v1).mul(cameraChange);
        CVector3f v2cam = new CVector3f(v2).mul(cameraChange);
        CVector3f v3cam = new CVector3f(v3).mul(cameraChange);

        // Precision 0 means only exactly collinear points take this branch, which reports CCW. The
        // test runs on the untransformed coordinates.
        if(checkCollinear(v1, v2, v3, 0)) return Winding.CCW;
        // triArea reads only x and y of the transformed points, so the matrix must map the
        // triangle's plane onto XY. A zero area falls through to CCW.
        if(triArea(v1cam.getCoord(), v2cam.getCoord(), v3cam.getCoord()) < 0.0f)
            return Winding.CW;
        return Winding.CCW;
    }

    /*
     * Gets the winding of a 3D non-convex polygon on the XY plane by establishing a change of base (rotating the polygon
     * to match the XY plane) and then using the 2D winding function getWinding2f
     */
    public static Winding getWinding3f(ArrayList<CSGVertex> v)
    {
        CMat4 changeOfFrames = getChangeOfFramesMatrix(v);
        ArrayList<CSGVertex> rotated = new ArrayList<CSGVertex>();
        for(int i = 0; i < v.size(); i++)
        {
            CVector3f vec = new CVector3f(v.get(i).getCoord());
            rotated.add(new CSGVertex(vec.mul(changeOfFrames).getCoord()));
        }
        return getWinding2f(rotated, true);
    }

    /*
     * Gets the winding of a 3D non-convex polygon using the given change of base (rotating the polygon
     * to match the XY plane) and then using the 2D winding function getWinding2f
     */
    public static Winding getWinding3f(ArrayList<CSGVertex> v, CMat4 changeOfFrames)
    {
        ArrayList<CSGVertex> rotated = new ArrayList<CSGVertex>();
        for(int i = 0; i < v.size(); i++)
        {
            CVector3f vec = new CVector3f(v.get(i).getCoord());
            rotated.add(new CSGVertex(vec.mul(changeOfFrames).getCoord()));
        }
        return getWinding2f(rotated, true);
    }

    public static boolean checkConcave(ArrayList<CSGVertex> v)
    {
        CMat4 changeOfFrames = getChangeOfFramesMatrix(v);
        Winding refWinding = null;
        for(int i = 0; i < v.size(); i++)
        {
            float[] a = v.get(i%v.size()).getCoord();
            float[] b = v.get((i+1)%v.size()).getCoord();
            float[] c = v.get((i+2)%v.size()).getCoord();
            // Exactly collinear triples count as CCW, so they must agree with the rest of the
            // polygon for it to pass as convex.
            Winding currWinding = getWinding3f(a, b, c, changeOfFrames);
            if(refWinding == null) refWinding = currWinding;
            else
            {
                if(refWinding != currWinding) return true;
            }
        }
        return false;
    }

    public static boolean checkPointInsideTriangle(float[] point, float[] v1, float[] v2, float[] v3)
    {
        float[] av1v2 = normalize(computeVector(v1, v2));
        float[] av1v3 = normalize(computeVector(v1, v3));
        float[] n = normalize(cross(av1v2, av1v3));

        CMat4 camera = new CMat4();
        camera.setToChangeofFrames(av1v2, av1v3, n, v1);

        // The point is inside when all three sub-triangles share one winding. A point exactly on
        // an edge's line makes that sub-triangle CCW.
        Winding windingp1v1v2 = getWinding3f(point, v1, v2, camera);
        Winding windingp2v2v3 = getWinding3f(point, v2, v3, camera);
        Winding windingp3v3v1 = getWinding3f(point, v3, v1, camera);

        if(windingp1v1v2 == windingp2v2v3 && windingp2v2v3 == windingp3v3v1) return true;
        return false;
    }

    public static CMat4 getChangeOfFramesMatrix(ArrayList<CSGVertex> v)
    {
        float[] v1 = null, v2 = null, v3 = null;
        boolean finished = false;
        // Uses the first consecutive triple that is not exactly collinear. If every triple is
        // collinear, the last wrapped triple is used.
        for(int m = 0; m < v.size() && !finished; m++)
        {
            v1 = v.get(m%v.size()).getCoord();
            v2 = v.get((m+1)%v.size()).getCoord();
            v3 = v.get((m+2)%v.size()).getCoord();
            finished = !checkCollinear(v1 ,v2, v3, 0);
        }
        float[] av1v2 = normalize(computeVector(v1, v2));
        float[] av1v3 = normalize(computeVector(v1, v3));
        float[] n = normalize(cross(av1v2, av1v3));

        CMat4 camera = new CMat4();
        camera.setToChangeofFrames(av1v2, av1v3, n, v1);
        // The inverse is returned, as in createChangeOfBasisMatrix; getWinding3f applies it to
        // world points before reading x and y.
        return camera.inv();
    }

    public static float triArea(CHMVertex a, CHMVertex b, CHMVertex c)
    {
        return triArea(a.getCoords(), b.getCoords(), c.getCoords());
    }

    /**
     * Twice the signed area of the triangle projected on XY. Example: (0,0),(1,0),(0,1) gives 1;
     * reversing the order gives -1.
     */
    public static float triArea(float[] a, float[] b, float[] c)
    {
        return (b[0] - a[0])*(c[1] - a[1]) - (b[1] - a[1])*(c[0] - a[0]);
    }

    public static float area(ArrayList<CHMVertex> vertex)
    {
        int numVertex = vertex.size();
        float area = 0.0f;
        float[] p1, p2;
        // p starts at the last vertex, so the closing edge is included. The sum is not halved: a
        // CCW unit square gives 2. An empty list gives 0.
        for(int p = numVertex-1, q = 0; q < numVertex; p=q++)
        {
            p1 = vertex.get(p).getCoords();
            p2 = vertex.get(q).getCoords();
            area += p1[0]*p2[1] - p2[0]*p1[1];
        }
        return area;
    }

    /**
     * Computes the center of a set of 3D points. The center of the set is defined as the average of all points
     */
    public static float[] center(ArrayList<CSGVertex> points)
    {
        int n = points.size();
        // An empty list returns null rather than a zero vector.
        if(n == 0) return null;
        float[] center = new float[]{0, 0, 0};
        for (int j = 0; j < n; j++)
        {
            float[] coord = points.get(j).getCoord();
            center[0] += coord[0];
            center[1] += coord[1];
            center[2] += coord[2];
        }

        return mult(center, 1.0f/n);
    }

    public static float[] center(CHMVertex[] points)
    {
        int n = points.length;
        if(n == 0) return null;
        float[] center = new float[]{0, 0, 0};
        for (int j = 0; j < points.length; j++) {
            float[] coords = points[j].getCoords();
            center[0] += coords[0];
            center[1] += coords[1];
            center[2] += coords[2];
        }

        return mult(center, 1.0f/n);
    }

    public static boolean inCircle(CHMVertex hmv1, CHMVertex hmv2, CHMVertex hmv3, CHMVertex hmv4)
    {
        // Cofactor expansion of the lifted determinant along the squared-length column. Each minor
        // is the 2D triArea of the other three points. The squared lengths include z, while the
        // minors read only x and y.
        float det = (hmv1.getX()*hmv1.getX() + hmv1.getY()*hmv1.getY() + hmv1.getZ()*hmv1.getZ())*triArea(hmv2, hmv3, hmv4);
        det -= (hmv2.getX()*hmv2.getX() + hmv2.getY()*hmv2.getY() + hmv2.getZ()*hmv2.getZ())*triArea(hmv1, hmv3, hmv4);
        det += (hmv3.getX()*hmv3.getX() + hmv3.getY()*hmv3.getY() + hmv3.getZ()*hmv3.getZ())*triArea(hmv1, hmv2, hmv4);
        det -= (hmv4.getX()*hmv4.getX() + hmv4.getY()*hmv4.getY() + hmv4.getZ()*hmv4.getZ())*triArea(hmv1, hmv2, hmv3);
        if(det > 0.0f) return true;
        return false;
    }

    public static boolean inCircle3D(CHMVertex hmv1, CHMVertex hmv2, CHMVertex hmv3, CHMVertex hmv4)
    {
        float[] v21 = computeVector(hmv2.getCoords(), hmv1.getCoords());
        float[] v32 = computeVector(hmv3.getCoords(), hmv2.getCoords());
        float[] v13 = computeVector(hmv1.getCoords(), hmv3.getCoords());
        // Circumradius R = abc/(4K), with |v21×v32| = 2K. Example: a 3-4-5 right triangle has
        // |cross| = 12, so R = 60/24 = 2.5. If the first three points are collinear the
        // denominator is zero, and float division gives infinity or NaN rather than an exception.
        float radius = (norm(v21)*norm(v32)*norm(v13))/(2*norm(cross(v21, v32)));
        // alpha, beta and gamma are the barycentric weights of the circumcenter over hmv1, hmv2
        // and hmv3.
        float alpha = norm(v32)*norm(v32)*dot(v21, negate(v13))/(norm(cross(v21, v32))*norm(cross(v21, v32))*2);
        float beta = norm(negate(v13))*norm(negate(v13))*dot(negate(v21), v32)/(norm(cross(v21, v32))*norm(cross(v21, v32))*2);
        float gamma = norm(v21)*norm(v21)*dot(v13, negate(v32))/(norm(cross(v21, v32))*norm(cross(v21, v32))*2);
        float[] center = add(add(mult(hmv1.getCoords(), alpha), mult(hmv2.getCoords(), beta)), mult(hmv3.getCoords(), gamma));
        float coeff = radius - computeLength(center, hmv4.getCoords());
        // True only when hmv4 is strictly closer to the center than the radius.
        if(coeff > 0.0f) return true;
        return false;
    }

    /**
     * Negates a vector
     */
    public static float[] negate(float[] vector)
    {
        return new float[]{-vector[0], -vector[1], -vector[2]};
    }

    /**
     * Adds two vectors
     */
    public static float[] add(float[] vector1, float[] vector2)
    {
        return new float[]{ vector1[0] + vector2[0], vector1[1] + vector2[1], vector1[2] + vector2[2] };
    }

    /**
     * Adds two vectors
     */
    public static double[] add3d(double[] vector1, double[] vector2)
    {
        return new double[]{ vector1[0] + vector2[0], vector1[1] + vector2[1], vector1[2] + vector2[2] };
    }

    /**
     * Subtracts two vectors
     */
    public static float[] sub(float[] vector1, float[] vector2)
    {
        return new float[]{ vector1[0] - vector2[0], vector1[1] - vector2[1], vector1[2] - vector2[2] };
    }

    /**
     * Multiplies a vector scalar*vector
     */
    public static float[] mult(float[] vector1, float scalar)
    {
        return new float[]{ vector1[0]*scalar, vector1[1]*scalar, scalar*vector1[2] };
    }

    /**
     * Multiplies a vector scalar*vector
     */
    public static double[] multd(double[] vector1, double scalar)
    {
        return new double[]{ vector1[0]*scalar, vector1[1]*scalar, scalar*vector1[2] };
    }

    /**
     * Computes the dot product between two 3D vectors
     */
    public static float dot(float[] vector1, float[] vector2)
    {
        return vector1[0]*vector2[0] + vector1[1]*vector2[1] + vector1[2]*vector2[2];
    }

    /**
     * Computes the dot product between two 3D vectors
     */
    public static double dotd(double[] vector1, double[] vector2)
    {
        return vector1[0]*vector2[0] + vector1[1]*vector2[1] + vector1[2]*vector2[2];
    }

    /**
     * Normalizes a vector
     */
    public static float[] normalize(float[] a)
    {
        float[] b = new float[3];
        // A zero vector returns a zero vector instead of NaN. The result is always a new array.
        float d = (float)Math.sqrt(a[0]*a[0] + a[1]*a[1] + a[2]*a[2]);
        if(d > 0.0f)
        {
            b[0] = a[0]/d;  b[1] = a[1]/d;  b[2] = a[2]/d;
        }
        return b;
    }

    /**
     * Normalizes a vector
     */
    public static double[] normalized(double[] a)
    {
        double[] b = new double[3];
        double d = Math.sqrt(a[0]*a[0] + a[1]*a[1] + a[2]*a[2]);
        if(d > 0.0f)
        {
            b[0] = a[0]/d;  b[1] = a[1]/d;  b[2] = a[2]/d;
        }
        return b;
    }

    /**
     * Computes the cross product between two 3D vectors
     */
    public static float[] cross(float[] a, float[] b)
    {
        // Standard a×b. Example: (1,0,0)×(0,1,0) = (0,0,1).
        return new float[]{ b[2]*a[1] - b[1]*a[2], b[0]*a[2] - b[2]*a[0], b[1]*a[0] - b[0]*a[1] };
    }

    /**
     * Computes the cross product between two 3D vectors
     */
    public static double[] crossd(double[] a, double[] b)
    {
        return new double[]{ b[2]*a[1] - b[1]*a[2], b[0]*a[2] - b[2]*a[0], b[1]*a[0] - b[0]*a[1] };
    }

    /**
     * Multiplies a 3D point by a column-major 4x4 matrix, including the translation part,
     * without a perspective division.
     */
    public static float[] matrixVectorMult(float matrix[], float[] vector)
    {
        float[] result = new float[3];
        result[0] = vector[0]*matrix[0] + vector[1]*matrix[4] + vector[2]*matrix[8] + matrix[12];
        result[1] = vector[0]*matrix[1] + vector[1]*matrix[5] + vector[2]*matrix[9] + matrix[13];
        result[2] = vector[0]*matrix[2] + vector[1]*matrix[6] + vector[2]*matrix[10] + matrix[14];
        return result;
    }

    /**
     * Divides by the sum of the matrix's bottom-row entries instead of by the transformed point's
     * w. For an affine matrix with bottom row 0,0,0,1 the divisor is 1. The three inputs are read
     * before any is overwritten, so the in-place writes at offsetStart..offsetStart+2 do not
     * corrupt later components.
     */
    public static void matrixVectorMult(float matrix[], float[] vector, int offsetStart)
    {
        float scale = matrix[3] + matrix[7] + matrix[11] + matrix[15];
        float x = vector[0 + offsetStart], y = vector[1 + offsetStart], z = vector[2 + offsetStart];
        vector[0 + offsetStart] = (x*matrix[0] + y*matrix[4] + z*matrix[8] + matrix[12])/scale;
        vector[1 + offsetStart] = (x*matrix[1] + y*matrix[5] + z*matrix[9] + matrix[13])/scale;
        vector[2 + offsetStart] = (x*matrix[2] + y*matrix[6] + z*matrix[10] + matrix[14])/scale;
    }

    /**
     * Multiplies a 3D point by a column-major 4x4 matrix, including the translation part,
     * without a perspective division.
     */
    public static double[] matrixVectorMult(float matrix[], double[] vector)
    {
        double[] result = new double[3];
        result[0] = vector[0]*matrix[0] + vector[1]*matrix[4] + vector[2]*matrix[8] + matrix[12];
        result[1] = vector[0]*matrix[1] + vector[1]*matrix[5] + vector[2]*matrix[9] + matrix[13];
        result[2] = vector[0]*matrix[2] + vector[1]*matrix[6] + vector[2]*matrix[10] + matrix[14];
        return result;
    }

    /**
     * Computes the mid point between two 3D vertices.
     */
    public static float[] mid(float[] vector1, float[] vector2)
    {
        return new float[]{(vector1[0] + vector2[0])/2.0f, (vector1[1] + vector2[1])/2.0f, (vector1[2] + vector2[2])/2.0f};
    }

    public static float mid(float value1, float value2)
    {
        return (value1 + value2)/2.0f;
    }

    /**
     * Computes the norm of a vector
     */
    public static float norm(float[] vector1)
    {
        return (float)Math.sqrt(vector1[0]*vector1[0] + vector1[1]*vector1[1] + vector1[2]*vector1[2]);
    }

    /**
     * Computes the norm of a 3D vector with double precision
     */
    public static double normd(double[] vector1)
    {
        return Math.sqrt(vector1[0]*vector1[0] + vector1[1]*vector1[1] + vector1[2]*vector1[2]);
    }

    /**
     * Computes the distance between two 3D vertices.
     */
    public static float computeLength(float[] v1, float[] v2)
    {
        float[] vec = {v2[0] - v1[0], v2[1] - v1[1], v2[2] - v1[2]};
        return (float)Math.sqrt(vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2]);
    }

    /**
     * Computes the distance between two 3D vertices using double precision.
     */
    public static double computeLength(double[] v1, double[] v2)
    {
        double[] vec = {v2[0] - v1[0], v2[1] - v1[1], v2[2] - v1[2]};
        return Math.sqrt(vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2]);
    }

    public static boolean checkEquality(float[] v1, float[] v2)
    {
        return v1[0] == v2[0] && v1[1] == v2[1] && v1[2] == v2[2];
    }

    public static boolean checkEquality(float[] v1, float[] v2, float error)
    {
        // Per-component, strict test: this is a box, not a sphere, and an error of 0 never
        // matches.
        return Math.abs(v1[0] - v2[0]) < error && Math.abs(v1[1] - v2[1]) < error && Math.abs(v1[2] - v2[2]) < error;
    }

    /**
     * Checks the orientation of the 3 vertex (in a left-handed or right-handed system).
     * Returns CCW if the vertices are in CCW order, CW if in CW order, or COLLINEAR if the 3 points lie on straight line.
     */
    public static int checkOrientation(float[] v1, float[] v2, float[] v3)
    {
        // This is the triple product v1·(v2×v3) of the position vectors, so zero means the three
        // vectors are coplanar with the origin. It gives the same value as computeDeterminant.
        float v =v1[0]*v2[1]*v3[2] + v1[1]*v2[2]*v3[0] + v1[2]*v2[0]*v3[1] - v1[0]*v2[2]*v3[1] - v1[1]*v2[0]*v3[2] - v1[2]*v2[1]*v3[0];
        if(v > 0.0f) return CCW;
        if(v < 0.0f) return CW;
        return COLLINEAR;
    }

    /**
     * Computes the determinant of the 3x3 matrix whose rows are the three given vectors.
     */
    public static float computeDeterminant(float[] v1, float[] v2, float[] v3)
    {
        return v1[0]*v2[1]*v3[2] + v1[1]*v2[2]*v3[0] + v1[2]*v2[0]*v3[1] - v1[0]*v2[2]*v3[1] - v1[1]*v2[0]*v3[2] - v1[2]*v2[1]*v3[0];
    }

    /**
     * Checks if the 3 points are collinear on a given precision
     */
    public static boolean checkCollinear(float[] v1, float[] v2, float[] v3, float precision)
    {
        // The cross norm is twice the triangle area, so precision bounds an area, not a distance.
        // Repeated points count as collinear.
        return norm(cross(computeVector(v1, v2), computeVector(v1, v3))) <= precision;
    }

    /**
     * Checks if the line AB intersects a plane with the given normal. Returns false
     * if the line is parallel to the plane within the given precision.
     */
    public static boolean LinePlaneIntersectionExist(CSGVertex a, CSGVertex b, CSGVertex c, CVector3f normal, float precision)
    {
        CVector3f vector1 = new CVector3f(computeVector(a.getCoord(), b.getCoord()));
        // The equality test is needed when precision is 0: the open interval below then excludes
        // 0, so an exactly parallel line would otherwise return true.
        if(normal.dot(vector1) == 0.0f)
            return false;
        else
            if(normal.dot(vector1) < precision && normal.dot(vector1) > -precision)
                return false;
            else
                return true;
    }

    /**
     * Constrains value between 0 and 1
     */
    public static float constrainZeroAndOne(float value)
    {
        return Math.max(Math.min(1.0f, value), 0.0f);
    }

    /**
     * Computes the line parameter of a line-plane intersection as -(X.Y)/(X.N).
     * The precision argument is not used.
     */
    public static double intersectLineAndPlane(CVector3f X, CVector3f Y, CVector3f N, float precision)
    {
        // The cast applies to the numerator, so the division is done in double. A zero X·N yields
        // infinity or NaN.
        return (double)(X.dot(Y)*-1.0f)/X.dot(N);
    }

    /**
     * Intersection between a segment line and another, coplanar in 3D with no constraint.
     * @return if the intersection point exists then returns the 3D point of intersection, otherwise returns null.
     */
    public static float[] interectSegSeg(float[] s1, float[] e1, float[] s2, float[] e2)
    {
        // The intersection parameter uses only x and y; z is interpolated along s1-e1. Only the
        // parameter along s1-e1 is bounded to [0, 1], so the point may lie beyond s2-e2. Example:
        // s1=(0,0), e1=(2,0), s2=(1,-1), e2=(1,1) gives d=4, n=2, sc=0.5, point (1,0).
        float[] u = computeVector(s1, e1);        // The directional vector of S1-E1

        float d = (e2[1] - s2[1]) *	(e1[0] - s1[0]) - (e2[0] - s2[0]) *	(e1[1] - s1[1]);
        // A zero d covers both parallel and collinear segments.
        if (d == 0)	return null; // The 2 lines are parallel (unhandled here)

        float n = (e2[0] - s2[0]) * (s1[1] - s2[1]) - (e2[1] - s2[1]) * (s1[0] - s2[0]);

        float sc = n / d;

        if (sc > 1)	return null; 	// Intersection is out of bounds of segment
        if (sc < 0)	return null; 	// Intersection is out of bounds of segment
        // Ok, intersecting
        return new float[]{s1[0] + u[0]*sc, s1[1] + u[1]*sc, s1[2] + sc*u[2]};
    }

    /**
     * Computes a vector from 2 3D points
     */
    public static float[] computeVector(float[] v1, float[] v2)
    {
        return new float[]{v2[0]-v1[0], v2[1]-v1[1], v2[2]-v1[2]};
    }

    /**
     * Computes a vector from 2 3D points
     */
    public static double[] computeVectord(double[] v1, double[] v2)
    {
        return new double[]{v2[0]-v1[0], v2[1]-v1[1], v2[2]-v1[2]};
    }

/**
 * Checks if a box of max and min points is inside of the current view frustum
 * @return 0 if its not in the cone, 1 if its partially inside it (intersecting it), or 2 if its completely in the frustum
 */
public static int boxInFrustum(float output[][], float[] min, float[] max)
{
    // Each row of output is evaluated as a*x+b*y+c*z+d at the eight box corners. If a plane has no
    // corner passing, the method returns 0 at once.
    int pState = 0;
    int inCount = 0;
    for(int j = 0; j < 6; j++)
    {
        pState = 0;
        if(output[j][0]*min[0] + output[j][1]*min[1] + output[j][2]*min[2] + output[j][3] > -2) pState++;
        if(output[j][0]*min[0] + output[j][1]*min[1] + output[j][2]*max[2] + output[j][3] > -2) pState++;
        if(output[j][0]*min[0] + output[j][1]*max[1] + output[j][2]*min[2] + output[j][3] > -2) pState++;
        if(output[j][0]*min[0] + output[j][1]*max[1] + output[j][2]*max[2] + output[j][3] > -2) pState++;
        if(output[j][0]*max[0] + output[j][1]*min[1] + output[j][2]*min[2] + output[j][3] > -2) pState++;
        if(output[j][0]*max[0] + output[j][1]*min[1] + output[j][2]*max[2] + output[j][3] > -2) pState++;
        if(output[j][0]*max[0] + output[j][1]*max[1] + output[j][2]*min[2] + output[j][3] > -2) pState++;
        if(output[j][0]*max[0] + output[j][1]*max[1] + output[j][2]*max[2] + output[j][3] > -2) pState++;
        if(pState == 0) return 0;
        else if(pState == 8) inCount++;
    }
    if(inCount == 6) return 2;
    else return 1; // partial intersection
}

/**
 * Extracts the rotation component from a transformation matrix
 */
public static float[] extractRotation(float[] matrix)
{
    // Copies the first nine entries in order, so the matrix layout must hold the rotation there.
    // extractVector likewise takes entries 9 to 11.
    float[] result = new float[9];
    for(int i = 0; i < 9; i++) result[i] = matrix[i];
    return result;
}


/**
 * Extracts the transformation component from a transformation matrix
 */
public static float[] extractVector(float[] matrix)
{
    float[] result = new float[3]; int j = 0;
    for(int i = 9; i < 12; i++, j++) result[j] = matrix[i];
    return result;
}

/**
 * Checks if a point is between two points (inside the segment ab)
 */
public static boolean isBetween(float[] A, float[] B, float[] X)
{
    float coef = 0.001f;
    float[] ab = computeVector(A,B);
    float[] ax = computeVector(A,X);
    float[] bx = computeVector(B,X);
    // The 0.001 bound applies to an unnormalized cross product, so it scales with segment length.
    // The endpoints themselves count as between. When A equals B every test passes, so any X
    // returns true.
    if(norm(cross(ax, ab)) > coef) return false;
    if(dot(ax, ab) < 0) return false;
    if(dot(bx, ab) > 0) return false;
    return true;
}

    public static boolean isBetween(float[] A, float[] B, float[] X, float precision)
    {
        float[] ab = computeVector(A, B);
        float[] ax = normalize(computeVector(A, X));
        float[] bx = normalize(computeVector(B, X));
        // Rejects the degenerate segment that the three-argument overload accepts. After
        // normalization, precision bounds the sine of the angle.
        if(norm(ab) <= precision) return false; // degenerate segment
        if(norm(cross(normalize(ax), normalize(ab))) > precision) return false; //not aligned
        if(dot(ax, ab) < 0) return false;
        if(dot(bx, ab) > 0) return false;
        return true;
    }

public static boolean checkCCWFromDirection(ArrayList<CSGVertex> v, float[] cameraPos)
{
    if(v == null || v.size() < 3 || cameraPos == null) return false;
    float[] n = CAlgebra.getOrientedNormal(v);
    if(n == null) return false;
    // cameraPos is dotted with the normal as a direction from the origin; no vertex is subtracted
    // from it.
    if(CAlgebra.dot(cameraPos, n) > 0) return true;
    return false;
}

public static float[] getOrientedNormal(ArrayList<CSGVertex> vertices)
{
    return getOrientedNormal(vertices, true);
}

public static float[] getOrientedNormal(ArrayList<CSGVertex> vertices, boolean normalized)
{
    // The cast requires C3DTriangulation.create() to return a sweep triangulator, or it throws
    // ClassCastException. The triangle's vertex IDs are used as indices into vertices.
    C3DSweepTriangulator tess = (C3DSweepTriangulator) C3DTriangulation.create();
    int v0, v1, v2;
    ArrayList<CHMTriangle> tris = tess.generateFromVertices(vertices);
    tess.reset();
    if(tris != null && tris.size() >= 1) // OBTAIN A VERTEX THAT IS CONVEX
    {
        CHMTriangle tri = tris.get(0);
        v0 = tri.getVertices()[0].getVertexID();
        v1 = tri.getVertices()[1].getVertexID();
        v2 = tri.getVertices()[2].getVertexID();
    }
    else return null;
    tess.reset();
    // Walk the polygon from v0; if v1 comes before v2, swap them so the normal follows the polygon order
    int k = v0+1;
    while(true)
    {
        k = k%vertices.size();
        if(k == v0 || k == v1)
        {
            int temp = v1;
            v1 = v2;
            v2 = temp;
            break;
        }
        if(k == v2) break;
        k++;
    }

    // After the swap the normal is (v2-v0)×(v1-v0).
    float[] normal = cross(CAlgebra.computeVector(vertices.get(v0).getCoord(), vertices.get(v2).getCoord()), CAlgebra.computeVector(vertices.get(v0).getCoord(), vertices.get(v1).getCoord()));
    if(normalized)
        return normalize(normal);
    return normal;
}

    public static boolean checkCCWFromDirection(float[] v1, float[] v2, float[] v3, float[] cameraPos)
    {
        if(cameraPos == null) return false;
        if(v1 == null || v2 == null || v3 == null) return false;
        // cameraPos serves as the up vector, so the winding is judged from the side the normal is
        // flipped toward.
        CMat4 change = CAlgebra.createChangeOfBasisMatrix(new CSGVertex(v1), new CSGVertex(v2), new CSGVertex(v3), cameraPos);
        Winding w = CAlgebra.getWinding3f(v1, v2, v3, change);
        if(w == Winding.CCW) return true;
        return false;
    }

    public static CMat4 createChangeOfBasisMatrix(CSGVertex v1, CSGVertex v2, CSGVertex v3, float[] up)
    {
        return createChangeOfBasisMatrix(v1.getCoord(), v2.getCoord(), v3.getCoord(), up);
    }

    public static CMat4 createChangeOfBasisMatrix(float[] v1, float[] v2, float[] v3, float[] up)
    {
        // i runs along v1→v2, k is the plane normal flipped to face up, and j = k×i completes a
        // right-handed frame with origin v1. Collinear inputs make k, and then j, zero vectors.
        float[] i = normalize(sub(v2, v1));
        float[] k = normalize(cross(i, normalize(sub(v3, v1))));
        if(dot(k, up) < 0) k = mult(k, -1);
        float[] j = normalize(cross(k,i));
        return new CMat4().setToChangeofFrames(i, j, k, v1).inv();
    }

/**
 * Checks if curve2 is within the area enclosed by curve1. Curve1 must be a closed curve
 */
public static boolean checkCurveContained(CSGCurve curve1, CSGCurve curve2)
{
    CSGVertex[] points = null;
    try {
        // Only failures converting curve2 are caught; an exception from curve1 propagates.
        points = curve2.generatePointBasedCurve().getPointString().getPoints();
    } catch (Exception e) {
        return  false;
    }
    if(points == null) return false;
    CSGContour contour1 = new CSGContour();
    contour1.setVertices(curve1.generatePointBasedCurve().getPointString().getPointLists());

    for(CSGVertex vertex : points)
    {
        // Every sampled point of curve2 needs a pointPosition other than -1 at tolerance 0.
        if(CSGBooleanUtils.pointPosition(contour1, vertex, 0) == CSGBooleanUtils.OUTSIDE) return false;
    }
    return true;
}
}

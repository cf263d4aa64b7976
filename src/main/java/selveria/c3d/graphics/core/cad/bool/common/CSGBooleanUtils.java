/*
 * Static geometry helpers for planar boolean work on CSG loops. They cover vertex comparison,
 * line, segment and plane intersections, point-in-contour and point-in-solid classification,
 * merging a coplanar opening into a mesh loop, and cutting a loop along a chord by a plane. The
 * pieces build on each other in layers: getIntersectionLineAndLine finds the closest-approach
 * point of two lines, the segment variants restrict it to segments, and pointPosition counts such
 * segment crossings along a ray to a point outside the contour. combineCoPlanarLoops and
 * getLoopSameSideAsPlaneNormal build on both. Loop-level methods read the first contour of a
 * CSGLoops as the outer boundary and treat later contours as holes where they look at them. The
 * only state between calls is the public int flags at the top, which the merge code uses as array
 * slots and booleans.
 */
package selveria.c3d.graphics.core.cad.bool.common;

import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGLine;
import selveria.c3d.graphics.core.cad.csg.common.CSGSegment;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.cad.csg.surface.CSGPolygonArray;
import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.util.ArrayList;

/**
 * Holds only static members, so callers use it without an instance.
 */
public class CSGBooleanUtils {
    /**
     * Uninitialized static int, so it holds 0; getOpStartingIndexAndDir returns it as the
     * forward-walk flag beside TRUE, and processCombination tests the flag with == TRUE, so both
     * meanings change if either field is reassigned.
     */
    public static int FALSE;
    public static int TRUE = 1;
    /**
     * Classification codes returned by the pointPosition overloads; ONEDGE comes only from the
     * contour and loops versions, never from the solid or 2D tests.
     */
    public static final int OUTSIDE = -1;
    public static final int INSIDE = 1;
    public static final int ONEDGE = 0;
    /**
     * MESH (0 by default) and OPENING (1) are slot indices into the Integer[2] pairs built by
     * combineCoPlanarLoops: slot MESH holds the mesh edge index and slot OPENING the opening edge
     * index of one recorded intersection.
     */
    public static int MESH;
    public static int OPENING = 1;

    
    /**
     * Finds the chord where the plane cuts the outer contour of loops. Returns null if the plane
     * is null, if the loop's own plane is parallel to it, or if fewer than two distinct crossing
     * points are found. Only the first two distinct crossings in edge order are used, so a
     * non-convex contour cut more than twice yields just its first chord.
     */
    public static CSGLine getIntersectionLoopAndPlane(CSGLoops loops, CPlane planeToIntersect,
                                                      float distanceTolerance){
        if(planeToIntersect==null)
            return null;
        CPlane loopPlane = getPlaneFromLoop(loops,distanceTolerance);
        if(loopPlane==null)
            return null;
        CVector3f loopNormal = loopPlane.getNormal();
        CVector3f planeNormal = planeToIntersect.getNormal();
        // A nonzero cross product of the normals means the planes are not parallel; parallel or
        // identical planes fall through to the final null.
        if (!loopNormal.cross(planeNormal).isZero()) {
            if (planeNormal.x == 0 && planeNormal.y == 0 && planeNormal.z == 0)
                return null;
            // l scales the stored origin distance by the normal length, so the lineOrigin chosen
            // below satisfies normal·p = -l; for normal (0,0,2) and l = 6 it is (0,0,-3).
            float l = planeToIntersect.getOriginDistance() * planeNormal.length();
            // These quotients may be infinite when a component is 0, but each is used only in the
            // branch where its own component is nonzero; the x branch is reached only when y and z
            // are 0, and the all-zero normal has already returned.
            float xintersection = -l / planeNormal.x;
            float yintersection = -l / planeNormal.y;
            float zintersection = -l / planeNormal.z;
            CSGVertex lineOrigin;
            // Picks the plane's crossing with the z axis, else the y axis, else the x axis; with l
            // == 0 the plane passes through the world origin, which is used directly.
            if (l == 0)
                lineOrigin = new CSGVertex(0, 0, 0);
            else if (planeNormal.z != 0)
                lineOrigin = new CSGVertex(0, 0, zintersection);
            else if (planeNormal.y != 0)
                lineOrigin = new CSGVertex(0, yintersection, 0);
            else
                lineOrigin = new CSGVertex(xintersection, 0, 0);
            ArrayList<CSGVertex> intersections = new ArrayList<CSGVertex>();
            // k counts distinct hits so the scan stops as soon as two are found.
            int k = 0;
            ArrayList<CSGVertex> loopsVertices =  loops.getContours().get(0).
                    getVertices();
            // Walks each edge of the first contour, including the closing edge from the last
            // vertex back to the first.
            for (int i = 0; i < loopsVertices.size(); i++) {
                CSGVertex p1 = loopsVertices.get(i);
                CSGVertex p2 = loopsVertices.get((i + 1) % loopsVertices.size());
                // Uses the zero-tolerance overload, so a hit must fall within the edge's exact
                // parameter range; a plane through a shared vertex can return that vertex from
                // both adjacent edges.
                CSGVertex intersection = getIntersectionSegAndPlane(p1,p2,lineOrigin,planeNormal);
                if (intersection != null) {
                    // Hits within distanceTolerance of one already kept are ignored, so a corner
                    // on the plane is not counted twice.
                    if (!vertexInsideVertices(intersection, intersections, distanceTolerance)) {
                        intersections.add(intersection);
                        k++;
                        if (k == 2)
                            break;
                    }
                }
            }
            if (intersections.size() >= 2)
                return new CSGLine(intersections.get(0), intersections.get(1));
        }
        return null;
    }

    /**
     * Computes the line shared by two planes: u = N1 × N2 is its direction and the point first is
     * ((-d1)(N2 × u) + (-d2)(u × N1)) / (N1 · (N2 × u)). The returned CSGLine runs from first to
     * first + u. The planes must not be parallel: then u is zero, the divisor below is zero, and
     * float division gives infinite or NaN coordinates.
     */
    public static CSGLine getIntersectionPlaneAndPlane(CPlane plane1, CPlane plane2,
                                                       float distanceTolerance){
        float [] N1 = {plane1.getNormal().x,plane1.getNormal().y,plane1.getNormal().z};
        float [] N2 = {plane2.getNormal().x,plane2.getNormal().y,plane2.getNormal().z};
        float [] u = CAlgebra.cross(N1,N2);
        float [] first = CAlgebra.mult(CAlgebra.cross(N2,u),-plane1.d);
        first = CAlgebra.add(first,CAlgebra.mult(CAlgebra.cross(u,N1),-plane2.d));
        // The divisor N1 · (N2 × u) equals u · u = |u|², so for unit normals (1,0,0) and (0,1,0)
        // it is 1.
        first = CAlgebra.mult(first,1/CAlgebra.dot(N1,CAlgebra.cross(N2,u)));
        // The second point lies one full u along the line, so the returned line's length equals
        // |u|, not 1.
        float[] p = CAlgebra.add(first,CAlgebra.mult(u,1.0f));
        return new CSGLine(new CSGVertex(first),new CSGVertex(p));
    }

    /**
     * Return if two vertex are equal
     */
    public static boolean equalVertices (CSGVertex v0,CSGVertex v1){
        // Exact float comparison of all three coordinates: -0.0f and 0.0f compare equal, and NaN
        // never matches.
        return (v0.getX() == v1.getX() && v0.getY() == v1.getY() && v0.getZ() == v1.getZ());
    }

    /**
     * Per-axis test, so the tolerance region is a cube of half-width tolerance rather than a
     * sphere; (0,0,0) and (t,t,t) match although their distance is t·√3.
     */
    public static boolean equalVertices (CSGVertex v0,CSGVertex v1,float tolerance){

        return (Math.abs(v0.getX() - v1.getX()) <= tolerance && Math.abs(v0.getY() - v1.getY()) <= tolerance
                && Math.abs(v0.getZ() - v1.getZ()) <= tolerance);
    }

    /**
     * Return if a line exists in a list of lines
     * @param line
     * @param lines
     * @return boolean
     */
    public static boolean lineInsideLines(CSGLine line, ArrayList<CSGLine> lines) {
        // Matches a stored line with the same endpoints in either order, using exact comparison;
        // it returns at the first match and gives false for an empty list.
        boolean temp = false;
        for (int i = 0; i < lines.size(); i++) {
            if (equalVertices(line.getPoint1(),lines.get(i).getPoint1()) || equalVertices(line.getPoint1(),lines.get(i).getPoint2())){
                if (equalVertices(line.getPoint2(),lines.get(i).getPoint1()) || equalVertices(line.getPoint2(),lines.get(i).getPoint2())){
                    temp = true;
                    break;
                } else {
                    temp = false;
                }
            }
        }
        return temp;
    }

    /**
     * Return if a vertex exists in an ArrayList of vertices type CSGVertex
     * @param vertex
     * @param vertices
     * @return boolean
     */
    public static boolean vertexInsideVertices(CSGVertex vertex,
                                               ArrayList<CSGVertex> vertices) {
        // Linear scan with exact coordinate equality, stopping at the first match; false for an
        // empty list.
        boolean temp = false;
        for (int i = 0; i < vertices.size(); i++) {
            if (equalVertices(vertex,vertices.get(i))) {
                temp = true;
                break;
            }
        }
        return temp;
    }

    /**
     * Return if a vertex exists in an ArrayList of vertices type CSGVertex by using tolerance
     * @param vertex
     * @param vertices
     * @return boolean
     */
    public static boolean vertexInsideVertices(CSGVertex vertex,
                                               ArrayList<CSGVertex> vertices,float tolerance) {
        // Same scan using the per-axis tolerance test, so a vertex within tolerance on every axis
        // of any listed vertex counts as present.
        boolean temp = false;
        for (int i = 0; i < vertices.size(); i++) {
            if (equalVertices(vertex,vertices.get(i),tolerance)) {
                temp = true;
                break;
            }
        }
        return temp;
    }


    /**
     * Return the intersection line of two loops that are not coplanar
     * @param loops1
     * @param loops2
     * @param distanceTolerance
     * @param angleTolerance
     * @return CSG Line
     */
    public static CSGLine getLoopsIntersection(CSGLoops loops1, CSGLoops loops2,
                                                     float distanceTolerance,float angleTolerance) {
        // Coplanar loops share a plane instead of meeting along a line, so this method does not
        // handle them.
        if (coPlanar(loops1, loops2 ,distanceTolerance ,angleTolerance)) //coplanar loops returns null
            return null;
        // Every step below takes angleTolerance as its distance tolerance, including the plane
        // fit, the intersections and the final minimum length.
        CPlane plane = getPlaneFromLoop(loops2,angleTolerance);
        if(plane == null)
            return null;

        // mline is the chord of loops1 cut by loops2's plane; it lies on the line where the two
        // planes meet.
        CSGLine mline = getIntersectionLoopAndPlane(loops1,plane,angleTolerance);
        CSGLine  fline = null;
        CSGLine sline = null;
        if(mline != null){
            // fline is the part of that line covered by loops2's outer contour and sline below the
            // part covered by loops1's; each is null unless two distinct crossings exist.
            fline = getIntersectionLoopsAndLine(loops2, mline, angleTolerance);
        }
        if(fline !=  null){
            sline = getIntersectionLoopsAndLine(loops1, mline, angleTolerance);
        }

        if(sline != null){
            // Both chords are expressed as segments on mline, so getCommonSegment can return their
            // overlap: the stretch that lies inside both loops.
            CSGSegment s1 = new CSGSegment(mline,fline.getPoint1().getCoord(),
                    fline.getPoint2().getCoord(),angleTolerance);
            CSGSegment s2 = new CSGSegment(mline,sline.getPoint1().getCoord(),
                    sline.getPoint2().getCoord(),angleTolerance);
            CSGLine line =  s1.getCommonSegment(s2);
            if(line == null)
                return null;
            // An overlap no longer than the tolerance, such as two loops touching at one point, is
            // discarded.
            double length = CAlgebra.computeLength(line.getPoint1().getCoord(),line.getPoint2().getCoord());
            if(length > angleTolerance)
                return line;
        }

        return null;
    }

    /**
     * Returns the intersection point of intersection segment and a plane.
     * @param p1
     * @param p2
     * @param p0
     * @param normal
     * @param distanceTolerance
     * @return CSGVertex or null, if no intersection exists.
     */
    public static CSGVertex getIntersectionSegAndPlane (CSGVertex p1, CSGVertex p2, CSGVertex p0, CVector3f normal,
                                                                  float distanceTolerance){
        //check if intersect exists if not return null
        if(!CAlgebra.LinePlaneIntersectionExist(p1,p2,p0,normal,distanceTolerance))
            return null;

        // u runs from p1 to p2 and w from the plane point p0 to p1; intersectLineAndPlane turns
        // them into the parameter t of the point p1 + t·u.
        CVector3f u = new CVector3f(CAlgebra.computeVector(p1.getCoord(),p2.getCoord()));
        CVector3f w = new CVector3f(CAlgebra.computeVector(p0.getCoord(),p1.getCoord()));
        double t = CAlgebra.intersectLineAndPlane(normal,w,u,distanceTolerance);
        // t is accepted up to half the tolerance beyond either end; with tolerance 0.2, t from
        // -0.1 to 1.1 passes.
        if(t<-distanceTolerance/2 || t>distanceTolerance/2 + 1) //is not in segment
            return null;

        // Values inside that margin but outside [0,1] snap to the endpoints, returning the p1 or
        // p2 object itself rather than a new vertex.
        if(t <= 0)
            return p1;
        if (t >= 1)
            return p2;

        // Example: p1 = (0,0,0), p2 = (0,0,4) and t = 0.25 give (0,0,1).
        float x = (float) (p1.getX() + (u.x * t));
        float y = (float) (p1.getY() + (u.y * t));
        float z = (float) (p1.getZ() + (t * u.z));
        CSGVertex v = new CSGVertex(x,y,z);
        // Projecting back onto the line through p1 and p2 removes float drift, so the result lies
        // on the segment's line.
        v.setCoord(new CSGLine(p1,p2).projectOnLine(v.getCoord())); //projection on the line p1,p2
        return v;
    }


    /**
     * Returns the intersection point of intersection segment and a plane.
     * @param p1
     * @param p2
     * @param p0
     * @param normal
     * @return
     */
    public static CSGVertex getIntersectionSegAndPlane
    (CSGVertex p1, CSGVertex p2, CSGVertex p0, CVector3f normal) {
        // With zero tolerance the accepted parameter window is exactly [0,1].
        return getIntersectionSegAndPlane(p1,p2,p0,normal,0);
    }

    /**
     * Returns the intersection point of intersection segment and a plane.
     * @param sline
     * @param plane
     * @param p0
     * @param noise
     * @return
     */
    public static CSGVertex getIntersectionSegAndPlane(CSGLine sline,CPlane plane, CSGVertex p0,
                                                          float noise){
        // The line's two endpoints form the segment, the plane's normal field gives the direction,
        // and p0 serves as the plane's reference point.
        return getIntersectionSegAndPlane(sline.getPoint1(),sline.getPoint2(),p0,plane.normal,noise);
    }


    /**
     * Returns the intersection point of the line through p1, p2 and a plane, by using parametric form for the line.
     * @param p1
     * @param p2
     * @param p0
     * @param normal
     * @param distanceTolerance
     * @return CSGVertex or null.
     */
    public static CSGVertex getIntersectionLineAndPlane(CSGVertex p1,CSGVertex p2, CSGVertex p0, CVector3f normal,
                                                           float distanceTolerance){
        if(!CAlgebra.LinePlaneIntersectionExist(p1,p2,p0,normal,distanceTolerance)) {
            return null;
        }
        // Same parametric setup as getIntersectionSegAndPlane, but t is not limited and no
        // projection follows, so the hit may lie beyond p1 or p2 on the infinite line.
        CVector3f u = new CVector3f(CAlgebra.computeVector(p1.getCoord(),p2.getCoord()));
        CVector3f w = new CVector3f(CAlgebra.computeVector(p0.getCoord(),p1.getCoord()));
        double t = CAlgebra.intersectLineAndPlane(normal,w,u,distanceTolerance);
        float x = (float) (p1.getX() + (u.x * t));
        float y = (float) (p1.getY() + (u.y * t));
        float z = (float) (p1.getZ() + (t * u.z));
        return new CSGVertex(x,y,z);
    }

    /**
     * Returns the intersection vertex of loop and line
     * @param  loops
     * @param  line
     * @param  distanceTolerance
     * @return CSGLine or null
     */
    public static CSGLine getIntersectionLoopsAndLine(CSGLoops loops, CSGLine line,
                                                                float distanceTolerance){
        // check if each line of loops intersect the line.
        ArrayList<CSGVertex> intersections = new ArrayList<CSGVertex>();
        // Only the outer contour is tested; each edge, including the closing one, is intersected
        // with the infinite line through line's two points.
        ArrayList<CSGVertex> vertices = loops.getContours().get(0).getVertices();
        float[] intersection;
        for (int i = 0; i < vertices.size(); i++) {
            CSGVertex v1 = vertices.get(i);
            CSGVertex v2 = vertices.get((i + 1) % vertices.size());
            intersection = getIntersectionSegAndLine(v1.getCoord(),v2.getCoord(),line.getPoint1().getCoord(),
                    line.getPoint2().getCoord(),distanceTolerance);
            if (intersection != null) {
                // Hits are kept without de-duplication, so a line through a contour vertex can add
                // that point twice, once for each adjacent edge.
                intersections.add(new CSGVertex (intersection));
            }
        }
        // Two hits form the chord unless they coincide, as for a line touching only a corner; with
        // three or more, the farthest pair is taken, which also absorbs duplicates.
        if(intersections.size()>1){
            if (intersections.size() == 2){
                if(!CAlgebra.checkEquality(intersections.get(0).getCoord(),
                        intersections.get(1).getCoord()))
                    return new CSGLine(intersections.get(0),intersections.get(1));
            }else {
                return getFarthestPoints(intersections);
            }
        }
        return null;
    }

    /**
     * Return if a line intersect a loops
     * @param loops
     * @param line
     * @param tolerance
     * @return
     */
    public static boolean isIntersectsLoopsAndLine(CSGLoops loops, CSGLine line,
                                                          float tolerance) {
        // Returns at the first outer-contour edge that meets the infinite line; holes are not
        // examined.
        ArrayList<CSGVertex> vertices = loops.getContours().get(0).getVertices();
        for (int i = 0; i < vertices.size(); i++) {
            CSGVertex v1 = vertices.get(i);
            CSGVertex v2 = vertices.get((i + 1) % vertices.size());
            float[] intersection = getIntersectionSegAndLine
                    (v1.getCoord(),v2.getCoord(),line.getPoint1().getCoord(),
                            line.getPoint2().getCoord(),tolerance);
            if (intersection != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return if a segment intersect loops
     * @param loops
     * @param line
     * @param tolerance
     * @return
     */
    public static boolean isIntersectsLoopsAndSegment(CSGLoops loops, CSGLine line,
                                                       float tolerance) {
        // Same scan, but the crossing must lie on both the edge and the given segment, so line's
        // endpoints bound the test.
        ArrayList<CSGVertex> vertices = loops.getContours().get(0).getVertices();
        for (int i = 0; i < vertices.size(); i++) {
            CSGVertex v1 = vertices.get(i);
            CSGVertex v2 = vertices.get((i + 1) % vertices.size());
            float[] intersection = getIntersectionSegAndSeg
                    (v1.getCoord(),v2.getCoord(),line.getPoint1().getCoord(),
                            line.getPoint2().getCoord(),tolerance);
            if (intersection != null) {
                return true;
            }
        }
        return false;
    }


    /**
     * return the pair of points have the maximum distance
     * @param vertices
     * @return pair of points
     */
    private static CSGLine getFarthestPoints (ArrayList<CSGVertex> vertices){
        // Brute force over all pairs, O(n²); j starts at 1, but every pair involving index 0 is
        // still reached as (0, j). The list must be non-empty.
        CSGVertex p1,p2;
        p1 = p2 = vertices.get(0);
        float m = 0.0f;
        for (int i = 0; i < vertices.size(); i++) {
            for (int j = 1; j < vertices.size(); j++) {
                double t = CAlgebra.computeLength(vertices.get(i).getCoord(),vertices.get(j).getCoord());
                if (m < t) {
                    m = (float) t;
                    p1 = vertices.get(i);
                    p2 = vertices.get(j);
                }
            }
        }
        // If every point coincides, the maximum stays 0, p1 and p2 remain the first vertex, and
        // null is returned.
        if(!CAlgebra.checkEquality(p1.getCoord(),p2.getCoord()))
            return new CSGLine(p1, p2);
        else
            return null;
    }


    /**
     * Returns the intersection point of two Lines
     * @param line1
     * @param line2
     * @param distanceTolerance
     * @return intersection point or null.
     */
    public static float[] getIntersectionLineAndLine(CSGLine line1,CSGLine line2,
                                                              float distanceTolerance){

        // Delegates with the lines' endpoints; both lines are treated as infinite.
        return getIntersectionLineAndLine(line1.getPoint1().getCoord(),line1.getPoint2().getCoord(),
                line2.getPoint1().getCoord(),line2.getPoint2().getCoord(),distanceTolerance );
    }

    /**
     * Returns the intersection point of two Lines
     * @param p1
     * @param p2
     * @param p3
     * @param p4
     * @param distanceTolerance
     * @return intersection point or null.
     */
    private static float[] getIntersectionLineAndLine(float[] p1,float[] p2, float[] p3, float[] p4,
                                                      float distanceTolerance){
        // u and v are unit directions and w runs from p3 to p1; the distances sc and tc below are
        // measured in these unit lengths.
        float[] dirU = CAlgebra.computeVector(p1,p2);
        float[] u = CAlgebra.normalize(dirU);  //normalized vector
        float[] dirV = CAlgebra.computeVector(p3,p4);
        float[] v = CAlgebra.normalize(dirV);
        float[] w = CAlgebra.computeVector(p3,p1);
        // The parallel test uses the unnormalised directions, and |dirU × dirV| =
        // |dirU|·|dirV|·sinθ, so long lines pass at smaller angles than short ones.
        float [] cross = CAlgebra.cross(dirU,dirV);
        if(CAlgebra.norm(cross)<=distanceTolerance){ //parallel lines don't intersect
            return null;
        }

        //compute the intersection points
        double a = CAlgebra.dot(u,u);
        double b = CAlgebra.dot(u,v);
        double c = CAlgebra.dot(v,v);
        double d = CAlgebra.dot(u,w);
        double e = CAlgebra.dot(v,w);
        double D = a * c - b * b;                       // (represent area of parallelogram) always >= 0

        // With unit u and v, a and c are 1 and D = 1 - cos²θ = sin²θ, which falls within the
        // tolerance only for nearly parallel lines.
        if (D <= distanceTolerance && D >=-distanceTolerance) {
            return null;
        }
        // sc and tc are the distances along u from p1 and along v from p3 to the two closest
        // points. Example: p1 = (0,0,0), p2 = (2,0,0), p3 = (1,-1,0), p4 = (1,1,0) give b = 0, d =
        // -1, e = 1 and D = 1, so sc = tc = 1 and both closest points are (1,0,0).
        double sc = (b * e - c * d) / D;
        double tc = (a * e - b * d) / D;

        //compute the intersection point
        double x1  = p1[0] + u[0] * sc;
        double y1  = p1[1] + u[1] * sc;
        double z1  = p1[2] + sc * u[2];
        CSGVertex temp = new CSGVertex ((float) x1, (float) y1, (float) z1) ;
        // A closest point that lands exactly on one of the four inputs is returned as is, keeping
        // shared vertices bit-identical for the exact comparisons used by equalVertices.
        if(equalVertices(temp,new CSGVertex (p1)) || equalVertices(temp,new CSGVertex(p2)) || equalVertices
                (temp,new CSGVertex(p3)) || equalVertices(temp,new CSGVertex(p4))) {
            return temp.getCoord();
        }

        double x2  = p3[0] + v[0] * tc;
        double y2  = p3[1] + v[1] * tc;
        double z2  = p3[2] + tc * v[2];
        temp = new CSGVertex ((float) x2, (float) y2, (float) z2);
        if(equalVertices(temp,new CSGVertex(p1)) || equalVertices(temp,new CSGVertex(p2)) || equalVertices
                (temp,new CSGVertex(p3)) || equalVertices(temp,new CSGVertex(p4))) {
            return temp.getCoord();
        }

        // Otherwise the midpoint of the two closest points is returned. No distance limit applies,
        // so skew lines far apart still produce a point, and callers check it against the
        // segments.
        float x  = (float) ((x1+x2)/2);
        float y  = (float) ((y1+y2)/2);
        float z  = (float) ((z1+z2)/2);
        return new CSGVertex(x,y,z).getCoord();
    }

    /**
     * Return the intersection point of two segments
     * @param p1
     * @param p2
     * @param p3
     * @param p4
     * @param distanceTolerance
     * @return
     */
    public static float[] getIntersectionSegAndSeg(float[] p1 ,float[] p2, float[] p3, float[] p4,
                                                          float distanceTolerance){
        // The line-line point is kept only if isInbetween accepts it for both segments; otherwise
        // the result is null.
        float [] vertex = getIntersectionLineAndLine(p1,p2,p3,p4,distanceTolerance);
        if(vertex == null)
            return null;
        //check if intersect on both segments 
        if(isInbetween(p1,p2,vertex) && isInbetween(p3,p4,vertex)){
            //return now the projection and not intersection
            float[] u = CAlgebra.computeVector(p1,p2);
            float length = CAlgebra.norm(CAlgebra.computeVector(p1,vertex));
            float[] ip = CAlgebra.add(p1,CAlgebra.mult(CAlgebra.normalize(u),length));
            ip = new CSGLine(p1,p2).projectOnLine(ip);  //  projection on the first line
            ip = new CSGLine(p3,p4).projectOnLine(ip);  //  projection on the second

            return ip;
        }else
        {
            return  null;
        }
    }

    /**
     * Return the intersection point (projection) of a segment and a line
     * @param p1 , point of the Segment
     * @param p2 , point of the Segment
     * @param p3 , point of the Line
     * @param p4 , point of the Line
     * @param distanceTolerance
     * @return intersection point
     */
    public static float[] getIntersectionSegAndLine
    (float[] p1 ,float[] p2, float[] p3, float[] p4, float distanceTolerance){
        // Only p1 and p2 are range-checked; p3 and p4 define an infinite line.
        float [] vertex = getIntersectionLineAndLine(p1,p2,p3,p4,distanceTolerance);
        if(vertex == null)
            return null;
        if(isInbetween(p1,p2,vertex)){
            // As in getIntersectionSegAndSeg, the point is re-placed along p1→p2, but it is
            // projected onto that line only.
            float[] u = CAlgebra.computeVector(p1,p2);
            float length = CAlgebra.norm(CAlgebra.computeVector(p1,vertex));
            //Projection of the point P = q to the line, this is the intersection point
            float[] ip = CAlgebra.add(p1,CAlgebra.mult(CAlgebra.normalize(u),length));
            ip = new CSGLine(p1,p2).projectOnLine(ip);  //  projection on the first line
            return ip;
        }else
        {
            return  null;
        }
    }

    /**
     * When CAlgebra.isBetween accepts p3 for the segment p1–p2, returns the foot of p3 on that
     * line, p1 + û·(v·û), with û the unit direction and v = p3 - p1; otherwise null. Example: p1 =
     * (0,0,0), p2 = (4,0,0) and p3 = (1,0.01,0) give (1,0,0).
     */
    public static float[] isBetweenWithProjection(float[] p1,float[] p2,float[] p3,float distanceTolerance){
        if(CAlgebra.isBetween(p1,p2,p3,distanceTolerance)){
            float[] u = CAlgebra.computeVector(p1,p2);
            float[] v = CAlgebra.computeVector(p1,p3);
            return CAlgebra.add(p1,CAlgebra.mult(CAlgebra.normalize(u),CAlgebra.dot(v,CAlgebra.normalize(u))));
        }
        else
            return null;
    }


    /**
     * check if a point p3 lies on the f a segment [p1, p2]
     * @param p1
     * @param p2
     * @param p3
     * @return boolean
     */
    public static boolean isInbetween(float [] p1, float[]p2, float [] p3){
        // Only distances are compared, with no tolerance: p3 passes if it is no farther from
        // either end than the segment is long. An off-line point such as (1,1,0) for the segment
        // (0,0,0)–(2,0,0) also passes, since both distances are √2 ≤ 2.
        return (CAlgebra.computeLength(p1,p3) <= CAlgebra.computeLength(p1,p2)) &&
                (CAlgebra.computeLength(p2,p3) <= CAlgebra.computeLength(p1,p2));
    }

    /**
     * check if two loops that are coplanar
     * @param loops1 loop of a polygon
     * @param loops2 loop of another polygon
     * @param distanceTolerance
     * @param angleTolerance
     * @return boolean
     */
    public static boolean coPlanar(CSGLoops loops1, CSGLoops loops2,float distanceTolerance,
                                         float angleTolerance) {
        // Both planes are fitted with angleTolerance as the collinearity tolerance and compared by
        // CPlane.isEqual with the same value; the answer is false when either plane is missing,
        // which happens only for a null loops.
        boolean flag = false;
        CPlane l1 = getPlaneFromLoop(loops1,angleTolerance);
        CPlane l2 = getPlaneFromLoop(loops2,angleTolerance);

        if(l1 != null && l2 != null){
            flag = l1.isEqual(l2,angleTolerance,true);
        }

        return flag;
    }


    /**
     * Combines two coplanar loops, loops1 being the mesh and loops2 the opening.
     * Returns the mesh loops, extended or merged with the opening depending on how
     * the opening lies against the mesh border
     * @param loops1 mesh loops
     * @param loops2 opening loops
     * @param angleTolerance
     * @return the resulted loops, or null if no loop can be formed
     */
    public static CSGLoops combineCoPlanarLoops(CSGLoops loops1,CSGLoops loops2,
                                                float angleTolerance){
        // flag marks an intersection that is already recorded within tolerance.
        Boolean flag = false;
        // vertexIndex and inttvertices grow in step: entry k of vertexIndex holds the mesh edge
        // (slot MESH) and the opening edge (slot OPENING) that produced intersection k.
        ArrayList<Integer[]> vertexIndex = new ArrayList<Integer[]>();
        // ArrayList.clone is shallow: the lists are new but the CSGVertex objects are shared, so
        // the snapping below moves loops2's own vertices.
        ArrayList<CSGVertex> innerLoopVertices = (ArrayList<CSGVertex>)
                (loops2.getContours().get(0).getVertices().clone());
        ArrayList<CSGVertex> loopsVertices = (ArrayList<CSGVertex>)
                (loops1.getContours().get(0).getVertices().clone());
        ArrayList<float[]> inttvertices = new ArrayList<float[]>();

        int k,i,point;
        CSGVertex p = new CSGVertex ();
        CSGLine line ;

        /**
         * First project all opening vertices that are supposed to be on an edge of the mesh loop
         * and reposition them on that edge.
         */
        for (i = 0; i < innerLoopVertices.size(); i++) {
            // point records whether this opening vertex was snapped to a mesh edge; if several
            // edges are within tolerance, each later one overrides the earlier projection.
            point = 0;
            for (int j = 0; j < loopsVertices.size(); j++){

                CSGVertex p1 =loopsVertices.get(j);
                // Wraps to vertex 0 so the closing edge of the mesh contour is included.
                if (j == loopsVertices.size() - 1) {
                    p =loopsVertices.get(0);
                } else {
                    p =loopsVertices.get(j + 1);
                }

                line = new CSGLine(p1,p);
                if (line.getPointDistance(innerLoopVertices.get(i)) <= angleTolerance) {
                    float[] coord = line.projectOnLine(innerLoopVertices.get(i).getCoord());
                    //project point
                    innerLoopVertices.get(i).setCoord(coord);
                    point = 1;
                }
            }
            /**
             * attempt to move innerLoopVertices[i] or the opening loop vertex to the mesh plane
             */
            if(point == 0) {
                CPlane plane = getPlaneFromLoop(loops1,angleTolerance);
                CVector3f toBeGrab = new CVector3f(innerLoopVertices.get(i).getCoord());
                if(plane.distance(toBeGrab) <= angleTolerance) {
                    plane.prj(toBeGrab);
                    innerLoopVertices.get(i).setCoord(toBeGrab.getCoord());
                }
            }
        }

        /**
         * Associate the edge index of the mesh loop with the one of the opening
         * find all intersection points of both loops
         */
        float [] intersection;
        // Every mesh edge is tested against every opening edge, O(n·m), after the snapping above,
        // so near-touching opening vertices now sit on the mesh edges.
        for (i = 0; i < loopsVertices.size(); i++) {
            CSGVertex v1 = loopsVertices.get(i);
            CSGVertex v2;
            if (i==loopsVertices.size()-1){
                v2 = loopsVertices.get(0);
            }else {
                v2 = loopsVertices.get(i+1);
            }
            for (int j = 0; j < innerLoopVertices.size(); j++) {
                CSGVertex iv1 = innerLoopVertices.get(j);
                CSGVertex iv2;
                if (j==innerLoopVertices.size()-1) {
                    iv2 = innerLoopVertices.get(0);
                } else {
                    iv2 = innerLoopVertices.get(j + 1);
                }

                // Collinear overlapping edge pairs are skipped: they share a stretch rather than a
                // point and must not create crossings.
                if (!checkCollinearAndIntersecting(v1.getCoord(),v2.getCoord(),iv1.getCoord(),iv2.getCoord(),
                        angleTolerance)){
                    intersection = getIntersectionSegAndSeg
                            (v1.getCoord(),v2.getCoord(),iv1.getCoord(),iv2.getCoord(),angleTolerance);
                }else {
                    intersection = null;
                }
                if(intersection != null) {
                    flag=false;
                    // An intersection within angleTolerance of one already found is dropped, so a
                    // crossing at a shared vertex is recorded once, with the first edge pair that
                    // found it.
                    for (k = 0; k < inttvertices.size(); k++) {
                        if (CAlgebra.checkEquality(intersection, inttvertices.get(k), angleTolerance)) {
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        vertexIndex.add(new Integer[]{i, j});
                        inttvertices.add(intersection);
                    }
                }
            }
        }

        /**
         * combine all possible loops
         */
        // if no intersection or projection exists
        CSGLoops temp = new CSGLoops(10);
        temp.addContours((ArrayList<CSGContour>)loops1.getContours().clone());
        boolean outsidePointExists = false,insidePointExists = false,borderPointExists = false, projectionExists = false ;
        int pp;
        // classify the opening vertices against the mesh contour
        for (i = 0; i < innerLoopVertices.size(); i++) {
            // Each opening vertex is classified against the mesh outer contour only; the scan
            // stops once both an inside and an outside vertex are seen, since that combination
            // alone triggers the merge below.
            pp = pointPosition(loops1.getContours().get(0),innerLoopVertices.get(i),angleTolerance);
            if(pp == INSIDE){
                insidePointExists = true;
            }
            else if (pp == OUTSIDE){
                outsidePointExists = true;
            }
            else if (pp == ONEDGE){
                borderPointExists = true;
            }
            if(insidePointExists && outsidePointExists){
                break;
            }
        }

        /**
         * check if there is a projection case
         */
        if(!insidePointExists && borderPointExists &&outsidePointExists) {
            // When the opening only touches the mesh border from outside, the mesh vertices are
            // checked against the opening; if every one lies on the opening's border, null is
            // returned.
            for (i = 0; i < loopsVertices.size(); i++) {
                pp = pointPosition(loops2.getContours().get(0),loopsVertices.get(i),angleTolerance);
                if(pp != ONEDGE) {
                    projectionExists=true;
                    break;
                }
            }
            if(!projectionExists) // every mesh vertex lies on the opening border
                return null;

        }
        // A merge happens when the opening straddles the mesh border, or reaches outside with at
        // least two crossings. The new outer contour replaces loops1's first contour, and loops1's
        // other contours follow it unchanged.
        if((insidePointExists && outsidePointExists) || (outsidePointExists && inttvertices.size() > 1)) {
            //process
            CSGContour contour = processCombination(temp.getContours().get(0), loops2.getContours().get(0), vertexIndex, inttvertices, angleTolerance);
            temp = new CSGLoops(10);
            if (contour == null) //if the loop cannot be formed return null
                return null;

            temp.addContour(contour);
            for (i = 1; i < loops1.getContours().size(); i++) {
                temp.addContour(loops1.getContours().get(i));
            }
            return temp;
        }

        // With no opening vertex outside the mesh, the opening's contours are appended after the
        // mesh contours. An opening outside with fewer than two crossings leaves the mesh contours
        // unchanged.
        if(!outsidePointExists){
            for (i = 0; i < loops2.getContours().size(); i++) {
                temp.addContour(loops2.getContours().get(i));
            }
        }
        return temp;
    }

    /**
     * Return the plane that contains the loop
     * @param loops
     * @param distanceTolerance
     * @return plane
     */
    public static CPlane getPlaneFromLoop(CSGLoops loops,float distanceTolerance){
        // Null only for a null loops; otherwise the plane of the first contour.
        if(loops == null)
            return null;
        return getPlaneFromContour(loops.getContours().get(0),distanceTolerance);
    }

    /**
     * Fits a plane through the first consecutive non-collinear triple of vertices, searched
     * cyclically from index 0. If every triple is collinear within the tolerance, the first three
     * vertices are used anyway. With fewer than three vertices the plane gets normal +Z through
     * the first vertex, and an empty contour throws IndexOutOfBoundsException.
     */
    public static CPlane getPlaneFromContour (CSGContour contour,float distanceTolerance){
        ArrayList<CSGVertex> points = contour.getVertices();
        CPlane plane;
        if (points.size() >= 3){
            plane = null;
            int idx = 0;
            // Each start index is tried once; the modulo lets triples wrap across the end of the
            // list.
            while (idx < points.size()) {
                CSGVertex p1 = points.get(idx % points.size());
                CSGVertex pnext = points.get((idx + 1) % points.size());
                CSGVertex pnextnext = points.get((idx + 2) % points.size());
                if (!CAlgebra.checkCollinear(p1.getCoord(), pnext.getCoord(), pnextnext.getCoord(),distanceTolerance)) {
                    CVector3f v1 = new CVector3f(p1.getCoord());
                    CVector3f v2 = new CVector3f(pnext.getCoord());
                    CVector3f v3 = new CVector3f(pnextnext.getCoord());
                    plane = new CPlane(v1, v2, v3);
                    break;
                }else {
                    idx=idx+1;
                }
            }

            if(plane == null){
                CSGVertex p1 = points.get(0);
                CSGVertex p2 = points.get(1);
                CSGVertex p3 = points.get(2);
                CVector3f v1 = new CVector3f(p1.getCoord());
                CVector3f v2 = new CVector3f(p2.getCoord());
                CVector3f v3 = new CVector3f(p3.getCoord());
                plane = new CPlane(v1, v2, v3);

            }

        }else{
            CVector3f normal = new CVector3f(0,0,1);
            CVector3f v = new CVector3f(points.get(0).getCoord());
            plane = new CPlane(normal,v);
        }
        return plane;
    }

    /**
     * Builds the contour combining the mesh contour with the opening
     * @param loops1 mesh contour
     * @param loops2 opening contour
     * @param vertexOfIntersection
     * @param intersections
     * @param angleTolerance
     * @return the combined contour, or null if there is no mesh point outside the opening
     */
    private static CSGContour processCombination(CSGContour loops1 , CSGContour
            loops2, ArrayList<Integer[]> vertexOfIntersection  , ArrayList<float[]> intersections ,
                                                 float angleTolerance ){

        ArrayList<CSGVertex> inner;
        CSGVertex p;
        ArrayList<CSGVertex> loop = new ArrayList<CSGVertex>();
        CSGContour contour = new CSGContour();
        // Shallow clones, so removing the duplicated closing vertex below does not shorten the
        // caller's contours.
        inner = (ArrayList<CSGVertex>) (loops2.getVertices().clone());
        ArrayList<CSGVertex> mesh = (ArrayList<CSGVertex>) (loops1.getVertices().clone());
        ArrayList<Integer> indexes;
        int OPIndex ;
        ArrayList<CSGVertex> outerPoints = mesh;
        ArrayList<CSGVertex> innerPoints = inner;
        int a;

        // A last vertex equal to the first is dropped, so edge i runs from vertex i to i+1 with no
        // zero-length closing edge.
        if(CAlgebra.checkEquality(
                innerPoints.get(innerPoints.size()-1).getCoord(),innerPoints.get(0).getCoord())){
            innerPoints.remove(innerPoints.size()-1);
        }
        if(CAlgebra.checkEquality(
                outerPoints.get(outerPoints.size()-1).getCoord(),outerPoints.get(0).getCoord())){
            outerPoints.remove(outerPoints.size()-1);
        }

        // The walk starts at the first mesh vertex outside the opening; without one, no outer
        // boundary exists and null is returned.
        int i = getStartingPoint(outerPoints, loops2,angleTolerance);
        if(i==-1){ // if there is no starting point
        return null;
        }
        // Mesh vertices are visited from the start index to the end of the list without wrapping,
        // and only those outside the opening enter the result.
        while(i<outerPoints.size()) {  //An outside point must exists, else cannot be formed the result loop
            p = outerPoints.get(i);
            if (pointPosition(loops2, p, angleTolerance) == OUTSIDE) {
                loop.add(p);
            }
            //check if there is an intersection for given vertex
            indexes = containedIn(vertexOfIntersection, i, false);
            if (indexes.size() != 0) {
                a = getClosestIntersectionIndex(p, indexes, intersections);
                //add the index of intersection point
                loop.add(new CSGVertex(intersections.get(indexes.get(a))));
                //get the starting point and direction
                int[] retVal = getOpStartingIndexAndDir(vertexOfIntersection.get(indexes.get(a))[OPENING],
                        innerPoints, loops1, angleTolerance);
                OPIndex = retVal[0];
                boolean bool = retVal[1] == TRUE;
                if(OPIndex != -1) { //To continue form the loop there must be a start point for inner loop
                    // addFromOpening appends opening vertices until it reaches another crossing
                    // and returns that crossing's mesh edge. Jumping i there resumes the mesh walk
                    // after the exit edge; a result not beyond i leaves the walk where it was.
                    int index = addFromOpening(OPIndex, bool, vertexOfIntersection, intersections, innerPoints, loop, loops1, angleTolerance);
                    //test if you should go back to the openning or loop again;
                    if (index > i) {
                        i = index;
                    }
                }
            }
            i++;
        }
        contour.setVertices(loop);
        return contour;
    }

    /**
     * get the first point of loop that is outside the loop
     * @param loop1
     * @param loops2
     * @return -1 if no point or the index of the point
     */
    private static int getStartingPoint(ArrayList<CSGVertex> loop1, CSGContour loops2, float angleTolerance) {
        // Linear search where the first vertex classified OUTSIDE wins; ONEDGE vertices are not
        // accepted as starting points.
        for (int i = 0; i < loop1.size(); i++) {
            //if this point is not inside of intersection then return it
            if (pointPosition(loops2, loop1.get(i), angleTolerance) == OUTSIDE) {
                return i;
            }
        }
        return -1;
    }

    /**
     * add points to outside point list until find an intersection
     * @param startIndex
     * @param isTrue
     * @param indexList
     * @param intersections
     * @param innerPoints
     * @param outerPoints
     * @param loops2 outer loops
     * @return returns the index of point that you need to continue from the loops, or -1
     */
    private static int addFromOpening(int startIndex,boolean isTrue, ArrayList<Integer[]>indexList
            , ArrayList<float[]> intersections , ArrayList<CSGVertex> innerPoints,
                                      ArrayList<CSGVertex> outerPoints ,CSGContour loops2 , float angleTolerance){
        // a stays 0, so when several crossings lie on one opening edge, the first recorded is
        // used.
        int a = 0,index,newIndex;
        CSGVertex point  = innerPoints.get(startIndex);
        int pos = pointPosition(loops2,point,angleTolerance);
        int k = startIndex;
        int size = innerPoints.size();
        boolean end = false;
        // Walks the opening while its vertices are inside or on the mesh border, appending each;
        // reaching an opening vertex outside the mesh ends the walk with -1 without adding it.
        while(pos != OUTSIDE && !end) {
            outerPoints.add(point);
            // A backward walk checks the edge from k-1 to k, a forward walk the edge from k to
            // k+1; adding size keeps k-1 non-negative, e.g. k = 0 and size 5 give 4.
            if (isTrue) {
                index = (k - 1 + size) % size;
                newIndex = index;   // opening index considering size - 1
            } else {
                index = k;
                newIndex = index+1;
                newIndex = newIndex % size;     // opening index considering size - 1
            }
            // check for intersection on opening segnment
            ArrayList<Integer> tList  = containedIn(indexList, index, true);
            if(tList.size() > 0){
                outerPoints.add(new CSGVertex(intersections.get(tList.get(a))));
                return indexList.get(tList.get(a))[MESH];
            }
            //if there is no intersection we continue from the next point
            k = newIndex;
            point = innerPoints.get(newIndex);
            pos = pointPosition(loops2, point , angleTolerance);
            // Coming back to the start index means the whole opening was walked without a
            // crossing, so the loop stops.
            if (k==startIndex){
                end =true;
            }
        }
        return -1;

    }

    /**
     * For the opening edge from openingIndex to its successor, returns {start index, direction
     * flag}. A start vertex inside the mesh gives a backward walk (TRUE) from it; otherwise an
     * inside end vertex gives a forward walk (FALSE) from the end. Inside beats on-border, and
     * {-1, FALSE} means neither end is inside or on the border. Walking away from the crossed edge
     * keeps the trace within the mesh.
     */
    private static int[] getOpStartingIndexAndDir (int openingIndex,ArrayList<CSGVertex>list_1,
                                                   CSGContour borderLoops,float angleTolerance ){
        CSGVertex opening =list_1.get(openingIndex);
        CSGVertex nextOpening =list_1.get((openingIndex + 1) % list_1.size());
        int pos = pointPosition(borderLoops,opening,angleTolerance);

        if(pos == INSIDE){
            return new int[]{openingIndex, TRUE};
        }
        if(pointPosition(borderLoops,nextOpening,angleTolerance) == INSIDE){
            return new int[]{(openingIndex + 1) % list_1.size(), FALSE};
        }
        else {
            if(pos == ONEDGE){
                return new int[]{openingIndex, TRUE};
            }
            else if(pointPosition(borderLoops,nextOpening,angleTolerance) == ONEDGE){
                return new int[]{(openingIndex + 1) % list_1.size(), FALSE};
            }
            else {
                return new int[]{-1, FALSE};
            }
        }
    }

    /**
     * Returns a position in relIndex, not in intersections, which callers map through
     * relIndex.get. The first minimum wins ties, and an empty relIndex gives 0.
     */
    private static int getClosestIntersectionIndex(CSGVertex point,ArrayList<Integer> relIndex
            ,ArrayList<float[]>intersections) {
        int index = 0,i;
        float d, m = Float.MAX_VALUE;
        float[] it;
        for (i = 0; i < relIndex.size(); i++) {
            it = intersections.get(relIndex.get(i));
            d = CAlgebra.computeLength(point.getCoord(), it);
            if (d < m) {
                m = d;
                index = i;
            }
        }
        return index ;
    }

    /**
     * Collects the positions of all pairs whose MESH or OPENING slot equals indx. equals compares
     * Integer values; == would compare object identity and could miss equal indices outside the
     * small-integer cache.
     */
    private static ArrayList<Integer> containedIn (ArrayList<Integer[]> indexList , Integer indx, boolean isOpening){
        ArrayList<Integer> temp= new ArrayList<Integer>() ;
        int  p = OPENING;
        if(!isOpening){
            p = MESH;
        }
        for (int i = 0; i < indexList.size(); i++) {
            if(indexList.get(i)[p].equals(indx)){
                temp.add(i);
            }
        }
        return temp;
    }

    /**
     * True when both ends of the second segment are collinear with the first within tolerance, and
     * some endpoint lies between the other segment's ends, meaning the segments overlap.
     * Non-collinear pairs return false even if they cross.
     */
    private static boolean checkCollinearAndIntersecting(float[] p1,float[] p2,float[] p3, float[] p4,
                                                         float distanceTolerance){
        boolean t1 =  CAlgebra.checkCollinear(p1,p2,p3,distanceTolerance);
        boolean t2 = CAlgebra.checkCollinear(p1,p2,p4,distanceTolerance);

        if(t1 && t2){ //if points are collinear check two by two
            return (CAlgebra.isBetween(p1,p2,p3,distanceTolerance) || CAlgebra.isBetween
                    (p1,p2,p4,distanceTolerance) || CAlgebra.isBetween(p3,p4,p1,distanceTolerance) ||
                    CAlgebra.isBetween(p3,p4,p2,distanceTolerance));
        }
        else {
            return false;
        }
    }

    /**
     * Linear search for the nearest vertex; the first of equally near vertices is kept, and an
     * empty list throws IndexOutOfBoundsException.
     */
    public static CSGVertex findClosest(CSGVertex point,ArrayList<CSGVertex> vertices){
        CSGVertex temp = vertices.get(0);
        double m = CAlgebra.computeLength(point.getCoord(),temp.getCoord());
        for (CSGVertex vertex : vertices) {
            double a = CAlgebra.computeLength(point.getCoord(),vertex.getCoord());
            if (a < m) {
                m = a;
                temp = vertex;
            }
        }
        return  temp;
    }

    /**
     * Same search over coordinate arrays, returning the stored array itself rather than a copy.
     */
    public static float[] findClosest(float[] point,ArrayList<float[]> vertices){
        float[] temp = vertices.get(0);
        double m = CAlgebra.computeLength(point,temp);
        for (float[] vertex: vertices) {
            double a = CAlgebra.computeLength(point,vertex);
            if (a < m) {
                m = a;
                temp = vertex;
            }
        }
        return temp;
    }

    /**
     * return of a point is inside a contour
     * @param loop1
     * @param point
     * @param epsilon
     * @return 1 if is inside 0 if is on edge -1 if is outside
     */
    public static int pointPosition(CSGContour loop1, CSGVertex point, float epsilon) {
        // count holds the crossing parity, always 0 or 1.
        int count = 0;
        float[] intersection;
        ArrayList<CSGVertex> loops2 = loop1.getVertices();
        // The ray runs from point to a point in the contour plane beyond the bounding box, so an
        // interior point's ray must leave through the border.
        float[] outside = getPointOutsideContour(loop1, epsilon);

        for (int i = 0; i < loops2.size(); i++) {
            CSGVertex p1 = loops2.get(i);
            float[] a = p1.getCoord();
            CSGVertex p2 = loops2.get((i + 1) % loops2.size());
            float[] b = p2.getCoord();

            // Border tests come first and return immediately, so a point on any vertex or edge is
            // ONEDGE regardless of parity.
            if (equalVertices(p1, point, epsilon) || equalVertices(p2, point, epsilon)) {
                return ONEDGE;
            }
            if (new CSGLine(new CSGVertex(a), new CSGVertex(b)).
                    getPointDistance(point) < epsilon && CAlgebra.isBetween(a,b,point.getCoord(),epsilon)) {
                return ONEDGE;
            }
            // Each crossing of the ray with this edge flips the parity; a single crossing, as for
            // an interior point of a convex contour, ends with count 1 and INSIDE.
            intersection = getIntersectionSegAndSeg
                    (a, b, point.getCoord(), outside,epsilon);
            if (intersection != null) {
                // toggle the crossing parity
                count = 1 - count;
            }
        }
        if (count != 1)
            return OUTSIDE;
        return INSIDE;
    }

    /**
     * return of a point is inside a contour
     * @param loop
     * @param vertex
     * @param epsilon
     * @return 1 if is inside -1 if is outside
     */
    public static int pointPosition2D(CSGContour loop,CSGVertex vertex,float epsilon){
        int i, j;
        boolean result = false;
        ArrayList<CSGVertex> pts2 = loop.getVertices();
        // Even-odd ray casting toward +x in the XY plane; z and epsilon are not used. j trails i
        // by one, so (j, i) covers every edge, including last to first.
        for (i = 0, j = pts2.size() - 1; i < pts2.size(); j = i++) {
            // An edge counts if it straddles the horizontal through the point and crosses it to
            // the point's right; the straddle test means the two y values differ, so the divisor
            // is never zero. Example: square (0,0),(2,0),(2,2),(0,2) and point (1,1): only the
            // edge at x = 2 lies to the right, giving one toggle and INSIDE.
            if ((pts2.get(i).getY() > vertex.getY()) != (pts2.get(j).getY() > vertex.getY()) &&
                    (vertex.getX() < (pts2.get(j).getX() - pts2.get(i).getX()) * (vertex.getY() -
                            pts2.get(i).getY()) / (pts2.get(j).getY() - pts2.get(i).getY()) + pts2.get(i).getX())) {
                result = !result;
            }
        }
        if(result){
            return INSIDE;
        }
        else{
            return OUTSIDE;
        }
    }

    /**
     * return of a point is inside the loops, contours after the first being holes
     * @param loops
     * @param point
     * @return 1 if is inside 0 if is on edge -1 if is outside
     */
    public static int pointPosition(CSGLoops loops,CSGVertex point,float epsilon){
        ArrayList<CSGContour> laux = loops.getContours();
        // The outer contour decides first: its border gives ONEDGE and its exterior OUTSIDE.
        int pos = pointPosition(laux.get(0),point,epsilon);
        if(pos == ONEDGE) {
            return ONEDGE;
        }else {
            if(pos == OUTSIDE)
                return OUTSIDE;
            else {
                // Later contours are holes; a point inside one is OUTSIDE, while a point on a
                // hole's border stays INSIDE because only an INSIDE result from the hole is
                // tested.
                for(int i=1;i< laux.size();i++){
                    if(pointPosition(laux.get(i),point,epsilon) == INSIDE){
                        return OUTSIDE;
                    }
                }
            }
        }
        return INSIDE;
    }

    /**
     * Classifies point against a solid given as faces, by the parity of face crossings along the
     * segment from point to a point outside the bounding box. A point lying on a face plane and
     * not outside that face returns INSIDE at once, so surface points count as inside.
     */
    public static int pointPosition(CSGPolygonArray shape,CSGVertex point, float epsilon){
        ArrayList<CSGLoops> loops = shape.getLoops();
        CSGVertex outside = getPointOutsidePolyarray(shape,epsilon);
        CSGLine line = new CSGLine(point,outside);
        int count = 0;
        for(CSGLoops loop : loops){
            CPlane pl = getPlaneFromLoop(loop,epsilon);
            if(pl != null) {
                if(pl.testPoint(new CVector3f(point.getCoord()),epsilon) == CPlane.PlaneSide.OnPlane
                        && pointPosition(loop,point,epsilon)!=OUTSIDE){
                    return INSIDE;
                }
                // The segment-plane hit uses the face's first vertex as the plane point; hits that
                // classify OUTSIDE against the face's loops are skipped.
                CSGVertex iv = getIntersectionSegAndPlane(line, pl, loop.getContours().get(0).getVertices().get(0), epsilon);
                if(iv != null) {
                    int pp = pointPosition(loop, iv, epsilon);
                    if(pp == OUTSIDE){
                        continue;
                    }else {
                        if(pp == INSIDE || pp == ONEDGE ||
                                CAlgebra.computeLength(point.getCoord(),iv.getCoord()) <epsilon)
                            count = count + 1;
                    }
                }
            }
        }
        // An even crossing count, zero included, means OUTSIDE.
        if((count % 2) == 0)
            return OUTSIDE;
        return INSIDE;
    }

    /**
     * Return outside vertex of the shape
     */
    private static CSGVertex getPointOutsidePolyarray(CSGPolygonArray shape, float epsilon){
        CBoundingBox bl = getBoundingBox(shape);
        float[] high = bl.getHigh();
        float[] low = bl.getLow();

        // low + 2·(high - low) = 2·high - low, a point one box diagonal beyond the high corner;
        // low (0,0,0) and high (1,2,3) give (2,4,6).
        float[] out = CAlgebra.add(low,CAlgebra.mult(CAlgebra.computeVector(low,high),2));
        return new CSGVertex (out);

    }

    /**
     * return the BoudingBox of a set of vertex
     */
    private static CBoundingBox getBoundingBox(ArrayList<CSGVertex> vertices){
        // Feeds every vertex's coordinates to checkBounding on a new box.
        CBoundingBox bl = new CBoundingBox();
        float x,y,z;
        for (CSGVertex vertice : vertices) {
            x = vertice.getX();
            y = vertice.getY();
            z = vertice.getZ();
            bl.checkBounding(x, y, z);
        }
        return bl;
    }


    /**
     * Returns the bounding box of a polyarray.
     * @param poly
     * @return bounding box
     */
    public static CBoundingBox getBoundingBox (CSGPolygonArray poly){
        ArrayList<CSGVertex> list =  new ArrayList<CSGVertex>();
        int a;

        // Only the first contour of each face contributes vertices to the box.
        ArrayList<CSGLoops> loops = poly.getLoops();
        for (int i = 0; i < loops.size(); i++) {
            ArrayList<CSGVertex> vertices = loops.get(i).getContours().get(0).getVertices();
            for (a = 0; a < vertices.size(); a++) {
                list.add(vertices.get(a));
            }
        }
        return getBoundingBox(list);
    }

    /**
     * Return a point that belongs to the same plane with contour
     * and outside the contour
     * @param contour
     * @return float[]
     */
    private static float[] getPointOutsideContour(CSGContour contour, float epsilon){
        CBoundingBox bl = getBoundingBox(contour.getVertices());
        CPlane plane = getPlaneFromContour(contour,epsilon);
        float[] high = bl.getHigh();
        float[] low = bl.getLow();
        // Both box corners are projected into the contour plane and combined as 2·high' - low';
        // the weights 2 and -1 sum to 1, so the result stays in that plane, one projected diagonal
        // past high'.
        float[] low_1 = plane.prj3f(low);
        float [] high_1 = plane.prj3f(high);
        return CAlgebra.add(CAlgebra.mult(low_1,-1),CAlgebra.mult(high_1,2));
    }

    /**
     * Returns true if no vertex of the loops lies outside the polygon array
     * @param loops1
     * @param polyarray
     * @param epsilon
     * @return
     */
    public static boolean loopInsidePolyArray(CSGLoops loops1, CSGPolygonArray polyarray, float epsilon){
        // Tests only the outer contour's vertices; inside and on-surface both count as not
        // outside, and an empty contour gives true.
        ArrayList<CSGVertex> vertices = loops1.getContours().get(0).getVertices();
        CSGVertex vertex;
        for (int i = 0; i < vertices.size(); i++) {
            vertex = vertices.get(i);
            if(pointPosition(polyarray,vertex,epsilon) == OUTSIDE)
                return false;
        }
        return true;
    }


    /**
     * get loop same side as plane normal
     */

    public static CSGLoops getLoopSameSideAsPlaneNormal(CSGLoops loops, CSGLine line, CPlane planep, float epsilon){
        // Splits the outer contour of loops along the chord line, whose ends are expected on its
        // border. vl collects the piece traced from vertex 0, and vlback the piece on the other
        // side of the chord. The piece lying in front of planep comes back as a new single-contour
        // loops, so holes are dropped. When the chord runs along the border instead of across it,
        // loops itself is returned if it lies in front, and null if behind.
        ArrayList<CSGVertex> vl=new ArrayList<CSGVertex>();
        ArrayList<CSGVertex> vlback=new ArrayList<CSGVertex>();
        float[] p1,p2,p3,p4,tmp;
        CSGVertex v1;
        p1 = line.getPoint1().getCoord();
        p2 = line.getPoint2().getCoord();
        // If either chord end is not found on the border, the tolerance is widened tenfold for the
        // rest of the method.
        if(pointPosition(loops.getContours().get(0),line.getPoint1(),epsilon)!=ONEDGE||pointPosition(loops.getContours().get(0),line.getPoint2(),epsilon)!=ONEDGE){
            epsilon=epsilon*10;
        }

        ArrayList<CSGVertex> ov = loops.getContours().get(0).getVertices();
        // vl starts with vertex 0, and each edge the chord does not touch adds its end vertex, so
        // vl follows the contour in order.
        vl.add(ov.get(0));

        for (int i = 0; i < ov.size(); i++) {
            p3 = ov.get(i).getCoord();
            p4 = ov.get((i + 1) % ov.size()).getCoord();
            // An edge within epsilon of either chord end is where the chord meets the border; the
            // branches below decide whether the chord lies along the border or crosses the
            // contour.
            if (new CSGLine(p3, p4).getPointDistance(new CSGVertex(p1)) <= epsilon ||
                   new CSGLine(p3, p4).getPointDistance(new CSGVertex(p2)) <= epsilon) {
                // The chord starts at this edge's first vertex and its other end lies on the same
                // edge, so it runs along the border.
                if (equalVertices(ov.get(i % ov.size()), line.getPoint1(), epsilon) && new CSGLine(p3, p4).
                        getPointDistance(new CSGVertex(p2)) < epsilon ||
                        equalVertices(ov.get(i % ov.size()), line.getPoint2(), epsilon) && new CSGLine(p3, p4).
                                getPointDistance(new CSGVertex(p1)) < epsilon) {
                    // In the border cases the loop is not split: the first vertex off planep
                    // decides, Back returns null, and anything else, including a contour wholly on
                    // the plane, returns loops itself.
                    for (int j = 0; j < ov.size(); j++) {
                        v1 = ov.get(j);
                        CPlane.PlaneSide r = planep.testPoint(new CVector3f(v1.getCoord()));
                        if(r.compareTo(CPlane.PlaneSide.OnPlane) == 0){
                            continue;
                        }
                        if(r.compareTo(CPlane.PlaneSide.Back) == 0){
                            return null;
                        }
                        return loops;
                    }
                    return loops;
                } else if (equalVertices(ov.get(i % ov.size()), line.getPoint1(), epsilon) && new CSGLine(p3, ov.get(ov.size() - 1).getCoord()).
                        getPointDistance(new CSGVertex(p2)) < epsilon ||
                        equalVertices(ov.get(i % ov.size()), line.getPoint2(), epsilon) && new CSGLine(p3, ov.get(ov.size() - 1).getCoord()).
                                getPointDistance(new CSGVertex(p1)) < epsilon) {
                    for (int j = 0; j < ov.size(); j++) {
                        v1 = ov.get(j);
                        CPlane.PlaneSide r = planep.testPoint(new CVector3f(v1.getCoord()));
                        if(r.compareTo(CPlane.PlaneSide.OnPlane) == 0){
                            continue;
                        }
                        if(r.compareTo(CPlane.PlaneSide.Back) == 0){
                            return null;
                        }
                        return loops;
                    }
                    return loops;
                } else if (equalVertices(ov.get((i + 1) % ov.size()), line.getPoint1()) && new CSGLine(p4, ov.get((i + 2) % ov.size()).getCoord()).
                        getPointDistance(new CSGVertex(p2)) < epsilon ||
                        equalVertices(ov.get((i + 1) % ov.size()), line.getPoint2()) && new CSGLine(p4, ov.get((i + 2) % ov.size()).getCoord()).
                                getPointDistance(new CSGVertex(p1)) < epsilon) {
                    {
                        for (int j = 0; j < ov.size(); j++) {
                            v1 = ov.get(j);
                            CPlane.PlaneSide r = planep.testPoint(new CVector3f(v1.getCoord()));
                            if(r.compareTo(CPlane.PlaneSide.OnPlane) == 0){
                                continue;
                            }
                            if(r.compareTo(CPlane.PlaneSide.Back) == 0){
                                return null;
                            }
                            return loops;
                        }
                        return loops;
                    }
                } else if (new CSGLine(p3, p4).getPointDistance(new CSGVertex(p1))< epsilon &&
                        new CSGLine(p3, p4).getPointDistance(new CSGVertex(p2)) < epsilon ){
                    for(int j = 0; j<ov.size(); j++){
                        v1 = ov.get(j);
                        CPlane.PlaneSide r = planep.testPoint(new CVector3f(v1.getCoord()));
                        if(r.compareTo(CPlane.PlaneSide.OnPlane) == 0){
                            continue;
                        }
                        if(r.compareTo(CPlane.PlaneSide.Back) == 0){
                            return null;
                        }
                        return loops;
                    }
                    return loops;
                } else if (new CSGLine(p3,p4).getPointDistance(new CSGVertex(p1))< epsilon){
                    vl.add(new CSGVertex(p1));
                    vlback.add(new CSGVertex(p1));
                    if(!equalVertices(new CSGVertex(p1),new CSGVertex(p4),epsilon)) {
                        vlback.add(new CSGVertex (p4));
                    }
                    // The inner walk takes over the edge index; the break after it leaves the
                    // outer loop once the chord is traced.
                    i++;
                    while(i<ov.size()){
                        tmp = ov.get(i).getCoord();
                        p3= tmp;
                        p4=ov.get((i+1)%ov.size()).getCoord();
                        // Edges that do not hold p2 add their end vertex to vlback.
                        if((new CSGLine(p3,p4).getPointDistance(new CSGVertex(p2)) > epsilon) && (!equalVertices(new CSGVertex(p3), new CSGVertex(p2),epsilon))
                            && (!equalVertices(new CSGVertex(p4), new CSGVertex(p2),epsilon))) {
                            vlback.add(new CSGVertex(p4));
                            i++;
                        }else{
                            // At the edge holding p2, both lists get p2; vl then takes the edge
                            // end, unless it is vertex 0 (already first in vl) or equals p2, and
                            // every remaining vertex.
                            vl.add(new CSGVertex(p2));
                            vlback.add(new CSGVertex(p2));
                            if(((i+1)%ov.size()!=0)&& !equalVertices(new CSGVertex(p4), new CSGVertex(p2),epsilon)) {
                                vl.add(new CSGVertex(p4));
                            }
                            // i skips past the edge end just handled, so the remaining vertices
                            // are copied once.
                            i=i+2;
                            while(i<ov.size()){
                                tmp = ov.get(i).getCoord();
                                vl.add(new CSGVertex(tmp));
                                i=i+1;
                            }
                            break;
                        }
                    }
                    break;
                } else{
                    // Mirror case with p2 reached first: the same tracing with p1 and p2 swapped.
                    vl.add(new CSGVertex(p2));
                    vlback.add(new CSGVertex(p2));
                    if(!equalVertices(new CSGVertex(p2), new CSGVertex(p4),epsilon)) {
                        vlback.add(new CSGVertex(p4));
                    }
                    i++;
                    while(i<ov.size()){
                        tmp = ov.get(i).getCoord();
                        p3= tmp;
                        p4= ov.get((i+1)%ov.size()).getCoord();
                        if((new CSGLine(p3,p4).getPointDistance(new CSGVertex(p1))>epsilon ) && (!equalVertices(new CSGVertex(p3), new CSGVertex(p1),epsilon))
                                && (!equalVertices(new CSGVertex(p4), new CSGVertex(p1),epsilon))) {
                            vlback.add(new CSGVertex(p4));
                            i=i+1;
                        }else{
                            vl.add(new CSGVertex(p1));
                            vlback.add(new CSGVertex(p1));
                            if(((i+1)%ov.size())!=0 && (!equalVertices(new CSGVertex(p4),new CSGVertex(p1),epsilon))) {
                                vl.add(new CSGVertex (p4));
                            }
                            i=i+2;
                            while(i<ov.size()){
                                tmp = ov.get(i).getCoord();
                                vl.add(new CSGVertex(tmp));
                                i=i+1;
                            }
                            break;
                        }
                    }
                    break;
                }
            }else {
                // An edge untouched by the chord continues vl with its end vertex.
                vl.add(new CSGVertex(p4));
             }
        }

        // Both pieces must contain both chord ends (exact comparison); otherwise the split failed
        // and null is returned.
        if(!vertexInsideVertices(line.getPoint2(),vl) || !vertexInsideVertices(line.getPoint2(),vlback) ) {
            return null;
        }
        if(!vertexInsideVertices(line.getPoint1(),vl) || !vertexInsideVertices(line.getPoint1(),vlback) ) {
            return null;
        }
        CSGLoops loopsback = new CSGLoops(10);
        CSGVertex v;
        // The first vl vertex off planep picks the piece: Back means vl lies behind, so vlback is
        // used, otherwise vl; if all of vl is on the plane, the fallback below uses vl.
        for(int w=0;w<vl.size();w++){
            v=vl.get(w);
            CPlane.PlaneSide r = planep.testPoint(new CVector3f(v.getCoord()));
            if(r.compareTo(CPlane.PlaneSide.OnPlane) == 0) {
                continue;
            }
            if(r.compareTo(CPlane.PlaneSide.Back) == 0){
                loopsback.addContourFromVertices(vlback);
            }else {
                loopsback.addContourFromVertices(vl);
            }
            break;
        }
        if(loopsback.isEmpty()) {
            loopsback.addContourFromVertices(vl);
        }
        return loopsback;
    }

    /**
     * return if loops are inside the plane normal halfspace
     */

    public static boolean checkIfLoopSameSideAsPlaneNormal(CSGLoops loop, CPlane planeNormal){
        // True as soon as one outer-contour vertex is on the plane or in front; false only if all
        // are behind or the contour is empty.
        ArrayList<CSGVertex> vertices = loop.getContours().get(0).getVertices();
        CSGVertex v;
        for (int i =0 ; i<vertices.size() ; i++){
            v = vertices.get(i);
            CPlane.PlaneSide r = planeNormal.testPoint(new CVector3f(v.getCoord()));
            if(r.compareTo(CPlane.PlaneSide.OnPlane) == 0 || r.compareTo(CPlane.PlaneSide.Front) ==0){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the halfspace of the plane with negative normal, that contains the loops.
     * @param loops
     * @param line
     * @param planep
     * @param epsilon
     * @return
     */
    public static CSGLoops getLoopOppositeSideAsPlaneNormal(CSGLoops loops, CSGLine line, CPlane planep, float epsilon){
        // The split itself is the same-side routine; only the plane passed to it differs, built
        // from planep by cpy() and then inv().
        CPlane plane1 = planep.cpy();
        plane1.inv();
        return getLoopSameSideAsPlaneNormal(loops,line,plane1,epsilon);
    }

    /**
     * True when no outer-contour vertex is in front, with on-plane vertices allowed and an empty
     * contour giving true; unlike the same-side check, the answer needs every vertex.
     */
    public static boolean checkIfLoopOppositeSideAsPlaneNormal(CSGLoops loop, CPlane planeNormal){
        ArrayList<CSGVertex> vertices = loop.getContours().get(0).getVertices();
        CSGVertex v;
        for (int i = 0 ; i<vertices.size() ; i++){
            v = vertices.get(i);
            CPlane.PlaneSide r = planeNormal.testPoint(new CVector3f(v.getCoord()));
            if(r.compareTo(CPlane.PlaneSide.Front) ==0){
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches on side: null gives null, Front and OnPlane keep the piece in front of plane, and
     * any other side keeps the piece behind it.
     */
    public static CSGLoops cutLoopByPlane(CSGLoops loops,CSGLine line,CPlane plane,CPlane.PlaneSide side ,float epsilon){
        if(side == null)
            return null;
        if(side == CPlane.PlaneSide.Front || side == CPlane.PlaneSide.OnPlane){
            return  getLoopSameSideAsPlaneNormal(loops,line,plane,epsilon);
        }else
        {
            return  getLoopOppositeSideAsPlaneNormal(loops,line,plane,epsilon);
        }
    }

    /**
     * return if a loop is on the same halfspace of plane with plane side
     */
    public static boolean checkIfLoopPositionCoincidingWithPlaneNormal(CSGLoops loops,CPlane plane,CPlane.PlaneSide planeSide){
        // The first outer-contour vertex on or in front of the plane decides: true if planeSide is
        // Front or OnPlane, false otherwise. A vertex behind returns true only when planeSide
        // matches its side, and is skipped otherwise. False if no vertex decides.
        ArrayList<CSGVertex> vertices = loops.getContours().get(0).getVertices();
        CSGVertex v;

        for (int i = 0 ; i<vertices.size() ; i++){
            v = vertices.get(i);
            CPlane.PlaneSide r = plane.testPoint(new CVector3f(v.getCoord()));
            if(r.compareTo(CPlane.PlaneSide.OnPlane) == 0 || r.compareTo(CPlane.PlaneSide.Front) ==0){
                if(planeSide.compareTo(CPlane.PlaneSide.OnPlane) ==0 ||planeSide.compareTo(CPlane.PlaneSide.Front) ==0){
                    return true;
                }else {
                    return false;
                }
            }
            else if(r.compareTo(planeSide) ==0){
                return true;
            }
        }
        return false;
    }

    /**
     * return a vertex that lies on a line created by the starting point,
     * the direction of the given vector and distance
     */

    public static CSGVertex getVertexAlongDirection(CSGVertex start,float distance ,CVector3f vec){
        // Moves distance units along vec whatever vec's length: start + vec·(distance/|vec|).
        // Example: start (1,1,1), distance 6 and vec (0,3,4) give |vec| = 5, ks = 1.2 and the
        // result (1, 4.6, 5.8). A zero vec divides by zero and yields non-finite coordinates.
        float l = vec.length();
        float ks = distance/l;
        float xend = start.getX() + vec.x*ks;
        float yend = start.getY() + vec.y*ks;
        float zend = start.getZ() + vec.z*ks;
        return new CSGVertex (xend,yend,zend);
    }

    /**
     * Return the true if the contour is ccw else false
     * @param contour
     * @return
     */

    public static boolean checkIfCCW(CSGContour contour){
        ArrayList<CSGVertex> points = contour.getVertices();
        // The contour's fitted plane normal, found with a fixed 1e-05 collinearity tolerance, is
        // dotted with the vector from CAlgebra.center of the vertices to the first vertex; a
        // negative dot returns true, zero or positive returns false.
        CVector3f normal = getPlaneFromContour(contour,1e-05f).getNormal();
        float[] center = CAlgebra.center(points);
        float[] point = points.get(0).getCoord();
        float[] v= CAlgebra.computeVector(center,point);
        float a = CAlgebra.dot(normal.getCoord(),v);
        if(a>=0)
            return false;
        else
            return true;

    }

    /**
     * Return the true if the contour is ccw else false
     * @param points
     * @return
     */
    public static boolean checkIfCCW(ArrayList<CSGVertex> points){
        // Votes over consecutive triples: each positive CAlgebra.triArea adds one, and a zero or
        // negative area subtracts one. Triples start at indices 0 to size-2, so 4 points give
        // triples starting at 0, 1 and 2, and a tied vote returns false.
        int sum = 0;
        float area;
        float[] p1,p2,p3;
        for (int i = 0 ; i < points.size()-1; i++){
            p1 = points.get(i).getCoord();
            p2 = points.get((i+1)%points.size()).getCoord();
            p3 = points.get((i+2)%points.size()).getCoord();
            area = CAlgebra.triArea(p1,p2,p3);
            if(area>0)
                sum++;
            else
                sum--;
        }
        return sum>0;
    }

    /**
     * finds the side of the loop2 to cut
     */

    public static CPlane.PlaneSide findSide(CSGPolygonArray shape,CSGLoops loops1, CSGLoops loops2,
                                                  boolean isSameSide,float angleTolerance,float distanceTolerance) {
        // Finds which side of loops2's plane the region shared by loops1 and the solid's
        // cross-section lies on. Each face of shape is cut by loops1's plane, CSGPolyCut joins the
        // chords into loops, and the last contour is the cross-section. A sample point is tested
        // against loops2's plane: either the center of the crossings between section and loops1,
        // or a loops1 vertex inside the section. isSameSide returns that side; otherwise Front and
        // Back swap.
        ArrayList<CSGLoops> skeleton = shape.getLoops();
        CSGLine line;
        ArrayList<CSGLine> lines = new ArrayList<CSGLine>();
        float[] point = null;


        CPlane plane = getPlaneFromLoop(loops1,distanceTolerance);
        if(plane != null){
            for (CSGLoops skeleton1 : skeleton) {
                line = getIntersectionLoopAndPlane(skeleton1, plane, distanceTolerance);
                if (line != null) {
                    lines.add(line);
                }
            }
        }
        // The chords are the only trim lines given; generateLoop is called with null arguments,
        // and a null result ends the search with null.
        CSGPolyCut polyCut = new CSGPolyCut();
        polyCut.addTrimlines(lines);
        CSGLoops newloops = polyCut.generateLoop(null,null,distanceTolerance);
        if(newloops == null) {
            return null;
        }
        CSGContour loop = newloops.getLastContour();


        ArrayList<CSGVertex> vertices = getCoplanarContoursIntersection(loop,loops1.getContours().get(0),distanceTolerance);
        if(vertices == null)
            return null;
        ArrayList<CSGVertex> ov =loops1.getContours().get(0).getVertices();
        // With fewer than three crossings the center is not used; instead the first loops1 vertex
        // strictly inside the section is taken, and if none exists, point stays null and null is
        // returned.
        if (vertices.size() <3) {
            for (int j = 0; j < ov.size(); j++) {
                if ((pointPosition(loop,ov.get(j),distanceTolerance)) == INSIDE) {
                    point = ov.get(j).getCoord();
                    break;
                }
            }
        }else {

            point = CAlgebra.center(vertices);
        }
        if(point == null){
            return null;
        }


        CPlane plane1 = getPlaneFromLoop(loops2,distanceTolerance);
        if(plane1 == null)
            return null;
        // In the flipped case every side other than Front, OnPlane included, maps to Front.
        CPlane.PlaneSide r = plane1.testPoint(new CVector3f(point),distanceTolerance);
        if(isSameSide){
            return r;
        }else {
            if(r == CPlane.PlaneSide.Front){
                return CPlane.PlaneSide.Back;
            }
            else {
                return CPlane.PlaneSide.Front;
            }
        }
    }

    /**
     * Collects the crossing point of every edge pair of the two contours, closing edges included,
     * O(n·m). Duplicates at shared vertices are kept, and the list may be empty but is never null.
     */
    private static ArrayList<CSGVertex> getCoplanarContoursIntersection (CSGContour c1,CSGContour c2, float distanceTolerance){
        ArrayList<CSGVertex> vertices = new ArrayList<CSGVertex>();
        ArrayList<CSGVertex> v1,v2;
        v1 = c1.getVertices();
        v2 = c2.getVertices();
        float[] p1,p2,p3,p4;
        float[] intersection;
        for (int i = 0; i < v1.size(); i++) {
            for (int j = 0; j < v2.size(); j++) {
                p1 = v1.get(i).getCoord();
                p2 = v1.get((i + 1) % v1.size()).getCoord();
                p3 = v2.get(j).getCoord();
                p4 = v2.get((j + 1) % v2.size()).getCoord();
                intersection = getIntersectionSegAndSeg(p1,p2,p3,p4,distanceTolerance);
                if(intersection != null)
                    vertices.add(new CSGVertex (intersection));
            }
        }
        return vertices;
    }

    /**
     * Classifies the center of the loop's outer contour against plane, but only when the loop's
     * own plane differs from it; coplanar or null inputs return null. With isSame false, Front and
     * Back swap, and OnPlane gives null in both modes.
     */
    public static CPlane.PlaneSide findSide(CSGLoops shape, CPlane plane,boolean isSame,float distanceTolerance){
        if(shape!=null) {
            CPlane planeNormal = getPlaneFromLoop(shape,distanceTolerance);
            float[] center =
                    CAlgebra.center(shape.getContours().get(0).getVertices());
            if (planeNormal != null && plane != null && (!(planeNormal.isEqual(plane,
                    distanceTolerance,true)))) {
                CPlane.PlaneSide r = plane.testPoint(new CVector3f(center),distanceTolerance);
                if (!isSame) {
                    if (r == CPlane.PlaneSide.Front) {
                        return CPlane.PlaneSide.Back;
                    } else if (r == CPlane.PlaneSide.Back) {
                        return CPlane.PlaneSide.Front;
                    }
                } else {
                    if (r != CPlane.PlaneSide.OnPlane) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Three-state answer: scanning faces not coplanar with plane in order, the first vertex off
     * the plane gives false for Back and true for any other side. null means every face is
     * coplanar with plane or every tested vertex lies on it.
     */
    public static Boolean findHalfSpaceSide(CSGPolygonArray shape, CPlane plane, float angleTolerance){
        for (int i = 0; i < shape.getLoops().size(); i++) {
            if (!plane.isEqual(getPlaneFromLoop(shape.getLoops().get(i),angleTolerance),
                    angleTolerance,true)) {
                ArrayList<CSGVertex> vertices = shape.getLoops().get(i).getContours().get(0).getVertices();
                for (int j = 0; j < vertices.size(); j++) {
                    CPlane.PlaneSide r = plane.testPoint(new CVector3f(vertices.get(j).getCoord()),angleTolerance);
                    if (r != CPlane.PlaneSide.OnPlane) {
                        if (r == CPlane.PlaneSide.Back) {
                            return false;
                        }
                        return true;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True if any opening vertex is strictly inside the mesh's outer contour; border vertices do
     * not count, and holes are not consulted.
     */
    public static boolean isOpeningInsideMesh(CSGLoops meshloops,CSGLoops opening,float distanceTolerance){
        ArrayList<CSGVertex> vertices =opening.getContours().get(0).getVertices();
        for(int i=0;i<vertices.size();i++){
            int pos = pointPosition(meshloops.getContours().get(0),vertices.get(i),distanceTolerance);
            if(pos == INSIDE)
                return  true;
        }
        return false;
    }
}

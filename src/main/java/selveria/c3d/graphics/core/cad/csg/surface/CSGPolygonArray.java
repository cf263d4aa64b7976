/*
 * Holds a set of planar faces, given either as plain polygons or as loops whose first contour is
 * an outer boundary and whose other contours are holes, and turns them into a CLHMesh. Mesh
 * generation walks the polygons first and then the loops, filling one shared vertex list in which
 * points with equal coordinates are merged and each vertex ID equals its list position. Loop holes
 * become separate faces with negative IDs, linked back to the outer face that encloses them. The
 * transform methods gather each distinct vertex from both collections and overwrite its
 * coordinates in place, so they change the same vertices the mesh is later built from.
 */
package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.cad.csg.curve.CSGPolygon;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.LHMS.IMeshFaceType;
import selveria.c3d.graphics.core.cad.lhm.common.CLHNormal;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;
import java.util.Arrays;

public class CSGPolygonArray extends CSGSurface {

    /**
     * Plain faces, kept as given; entries with fewer than three points are only skipped when the
     * mesh is built.
     */
    private ArrayList<CSGPolygon> polygons = new ArrayList<CSGPolygon>();
    /**
     * In each entry, contour 0 is the outer boundary and later contours are holes; an entry with
     * no contours makes generateFromLoops and getSmallestDistance fail at get(0).
     */
    private ArrayList<CSGLoops> loops = new ArrayList<CSGLoops>();

    public CSGPolygonArray() {
        super();
    }

    public CSGPolygonArray(CSGPolygon[] polygons) {
        super();
        setPolygons(polygons);
    }

    /**
     * Appends to the current list rather than replacing it; a null array is ignored, while null
     * elements inside it are added as they are.
     */
    public void setPolygons(CSGPolygon[] polygons) {
        if (polygons != null) {
            this.polygons.addAll(Arrays.asList(polygons));
        }
    }

    /**
     * Counts both collections, so an array holding only loops is not empty.
     */
    public boolean isEmpty() {
        return (this.polygons.size() == 0 && this.loops.size() == 0);
    }

    public void addPolygon(CSGPolygon polygon) {
        this.polygons.add(polygon);
    }

    public void removePolygon(CSGPolygon polygon) {
        this.polygons.remove(polygon);
    }

    /**
     * Returns a new array on each call, but the polygon objects in it are the ones held here.
     */
    public CSGPolygon[] getPolygons() {
        CSGPolygon[] polygons = new CSGPolygon[this.polygons.size()];
        this.polygons.toArray(polygons);
        return polygons;
    }

    /**
     * Returns the live list itself, so changes made through it alter this surface; combine uses
     * this to append another array's polygons.
     */
    public ArrayList<CSGPolygon> getPolygonArray() {
        return this.polygons;
    }

    /**
     * Builds the mesh, then records this surface as its source and attaches quantities that the
     * inherited quantHelper computes from both this surface and the finished mesh.
     */
    @Override
    public CLHObject generateHyperObject(int dimension, int noOfCuts, boolean buildCurved) {

        CLHObject hyperObject = generateMesh(dimension, noOfCuts);

        // set the original geometry
        if (hyperObject != null) {
            hyperObject.setOriginalGeometry(this);
            hyperObject.addQuantityProperty(quantHelper.getPolygonArrayrQuantities(this, (CLHMesh) hyperObject));
        }
        return hyperObject;
    }

    /**
     * Polygons are converted first, so their faces take IDs from 0 and loop faces continue the
     * numbering; vertexID, faceID and normalID are passed by value to generateFromLoops, which
     * keeps counting from them locally.
     */
    private CLHMesh generateMesh(int dimension, int noOfCuts) {
        CLHMesh hyperObject = new CLHMesh(dimension, noOfCuts);
        ArrayList<CLHMVertex> lhmVertices = new ArrayList<CLHMVertex>();
        ArrayList<CLHMFace> lhmFaces = new ArrayList<CLHMFace>();

        // iterate over the polygons
        int vertexID = 0;
        int faceID = 0;
        int normalID = 0;
        for (CSGPolygon poly : this.polygons) {
            // get the points in the polygon
            ArrayList<CSGVertex> face = poly.getPoints();

            if (face.size() < 3) {
                continue;
            }

            ArrayList<Integer> faceIndices = new ArrayList<Integer>();
            int noOfVerticesInFace = face.size();
            for (int j = 0; j < noOfVerticesInFace; j++) {
                CSGVertex vertex = face.get(j);
                // Reuses an earlier vertex with equal coordinates, so faces that touch share one
                // vertex index; the scan is linear, so mesh building grows quadratically with the
                // vertex count.
                int existingVertex = contains(lhmVertices, vertex);
                if (existingVertex == -1) {
                    lhmVertices.add(new CLHMVertex(vertexID, dimension, vertex.getX(), vertex.getY(), vertex.getZ()));
                    faceIndices.add(vertexID);
                    vertexID++;
                } else {
                    // Only a repeat of the immediately preceding index is dropped: points A, A, B,
                    // C give indices 0, 1, 2, while a ring that repeats its first point at the end
                    // keeps that index twice.
                    if (faceIndices.size() > 0) {
                        if (existingVertex != faceIndices.get(faceIndices.size() - 1)) {
                            faceIndices.add(existingVertex);
                        }
                    } else {
                        faceIndices.add(existingVertex);
                    }
                }

            }
            // face type code depends on the number of polygon points
            int faceType = IMeshFaceType.POLYGON;
            // A polygon whose merged indices fall below three is discarded. The face type still
            // follows the original point count, so four points with one collapsed duplicate give a
            // QUAD holding three indices.
            if (faceIndices.size() >= 3) {
                if (noOfVerticesInFace == 4) {
                    faceType = IMeshFaceType.QUAD;
                } else if (noOfVerticesInFace == 3) {
                    faceType = IMeshFaceType.TRIANGLE;
                }
                CLHMFace lhmFace = new CLHMFace(faceID, dimension, faceType);
                lhmFace.setMyVertices(faceIndices);

                // Faces with more than four points are flagged concave from their point count
                // alone, without testing their shape.
                if (noOfVerticesInFace > 4) {
                    lhmFace.setConcave(true);
                }
                // The normal is taken from the first three indices, which is why at least three
                // are required above.
                float[] normal = computeFaceNormal(lhmFace, lhmVertices);
                lhmFace.setNormal(new CLHNormal(normalID, dimension, normal[0], normal[1], normal[2]));
                normalID++;
                lhmFaces.add(lhmFace);

                faceID++;

            }
        }

        if (!this.loops.isEmpty()) {
            generateFromLoops(lhmVertices, lhmFaces, faceID, vertexID, normalID, dimension);
        }

        // set the faces and vertices
        hyperObject.setVertices(lhmVertices);
        hyperObject.setFaces(lhmFaces);
        hyperObject.setNormalsPresent(true);
        return hyperObject;

    }

    /**
     * Inserts the midpoint of each edge after its start point, wrapping from the last point back
     * to the first, so n points become 2n. For example, corners (0,0), (1,0), (1,1), (0,1) gain
     * (0.5,0), (1,0.5), (0.5,1), (0,0.5), each placed after its start corner.
     */
    private ArrayList<CSGVertex> subdivide(ArrayList<CSGVertex> list) {
        ArrayList<CSGVertex> returnList = new ArrayList<CSGVertex>();
        // double the number of points
        for (int i = 0; i < list.size(); i++) {
            // add the current vertex
            CSGVertex vertex1 = list.get(i);
            returnList.add(vertex1);
            // add the mid vertex
            CSGVertex vertex2 = list.get((i + 1) % list.size());
            float[] mid = CAlgebra.mid(vertex1.getCoord(), vertex2.getCoord());
            returnList.add(new CSGVertex(mid));

        }
        return returnList;
    }

    /**
     * Continues the ID sequences handed over by generateMesh and appends to the same vertex and
     * face lists. Each loop yields one concave outer face, followed by its hole faces.
     */
    private void generateFromLoops(ArrayList<CLHMVertex> lhmVertices, ArrayList<CLHMFace> lhmFaces, int faceID, int vertexID, int normalID, int dimension) {
        // hole faces get negative ids
        int holeCounter = -1;

        // holeCounter is declared outside this loop, so hole IDs keep decreasing across loops: if
        // the first loop has two holes they get -1 and -2, and the next loop's first hole gets -3.
        for (CSGLoops loop : loops) {
            ArrayList<CSGContour> contours = loop.getContours();

            // check for density of the outer contour
            CSGContour outerContour = contours.get(0);
            ArrayList<CSGVertex> outerList = outerContour.getVertices();

            // if there are more than 3 contours and the outer one has less than 5 vertices, it needs subdivision
            if (contours.size() > 3 && outerList.size() < 5) {
                // The subdivided list is written back to the contour, so the change persists; a
                // three- or four-point outer contour becomes six or eight points and is not
                // subdivided again on a later build.
                outerList = subdivide(outerList);
                outerContour.setVertices(outerList);
            }
            // make the faces for the outer contour
            ArrayList<Integer> faceIndices = new ArrayList<Integer>();
            // add the vertices for that face
            int noOfVerticesInFace = outerList.size();
            for (int j = 0; j < noOfVerticesInFace; j++) {
                CSGVertex vertex = outerList.get(j);
                // Outer contour points are merged with all earlier vertices, including those from
                // plain polygons, in the same way as in generateMesh.
                int existingVertex = contains(lhmVertices, vertex);
                if (existingVertex == -1) {
                    lhmVertices.add(new CLHMVertex(vertexID, dimension, vertex.getX(), vertex.getY(), vertex.getZ()));
                    faceIndices.add(vertexID);
                    vertexID++;
                } else {
                    if (faceIndices.size() > 0) {
                        if (existingVertex != faceIndices.get(faceIndices.size() - 1)) {
                            faceIndices.add(existingVertex);
                        }
                    } else {
                        faceIndices.add(existingVertex);
                    }
                }

            }
            // A degenerate outer contour skips only this loop and its holes; later loops are
            // still processed.
            if (faceIndices.size() < 3) {
                continue;
            }
            // generate the normal for the outer contour
            CLHMFace lhmFace = new CLHMFace(faceID, dimension, IMeshFaceType.POLYGON);
            lhmFace.setMyVertices(faceIndices);
            lhmFace.setConcave(true);
            // The oriented normal is computed from the whole contour; if it is null or exactly
            // zero, the normal falls back to the cross product over the first three merged
            // vertices.
            float[] normal = CAlgebra.getOrientedNormal(outerList, false);

            if (normal == null || (normal[0] == 0.0f & (normal[1] == 0.0f & normal[2] == 0.0f))) {
                normal = computeFaceNormal(lhmFace, lhmVertices);
            }

            lhmFace.setNormal(new CLHNormal(normalID, dimension, normal[0], normal[1], normal[2], false));

            normalID++;


            lhmFaces.add(lhmFace);

            faceID++;

            if (contours.size() > 1) // add a polygon for each inner contour.
            {
                ArrayList<CSGVertex> innerCenters = new ArrayList<CSGVertex>();
                for (int i = 1; i < contours.size(); i++) {

                    CSGContour innerContour = contours.get(i);
                    ArrayList<CSGVertex> innerList = innerContour.getVertices();

                    // Null or empty hole contours are skipped without using up a hole ID.
                    if (innerList == null || innerList.size() == 0) {
                        continue;
                    }

                    // only add if contour center not already added
                    if (contours.size() > 2) {
                        CSGVertex center = innerContour.getCenter();
                        if (!isIncluded(innerCenters, center)) {
                            innerCenters.add(center);
                        } else {
                            continue;
                        }
                    }

                    // generate the vertices for that face
                    int noOfVerticesInInnerFace = innerList.size();
                    ArrayList<Integer> innerIndices = new ArrayList<Integer>();
                    // Hole points are always added as new vertices, without the coordinate merge
                    // used for outer faces, so a hole point that coincides with an earlier point
                    // still gets its own index.
                    for (int j = 0; j < noOfVerticesInInnerFace; j++) {

                        CSGVertex vertex = innerList.get(j);
                        CLHMVertex clhMVertex = new CLHMVertex(vertexID, dimension, vertex.getX(), vertex.getY(), vertex.getZ());
                        lhmVertices.add(clhMVertex);
                        innerIndices.add(clhMVertex.getVertexID());
                        vertexID++;

                    } // end vertex creation

                    CLHMFace lhmInnerFace = new CLHMFace(holeCounter, dimension, IMeshFaceType.POLYGON);
                    holeCounter = holeCounter - 1;

                    // faceID was incremented right after the outer face was added, so faceID - 1
                    // is that outer face's ID. Hole faces get no normal and no concave flag.
                    lhmInnerFace.setHole(true);

                    // link to the face that contains that as a hole
                    lhmInnerFace.setHoleTo(faceID - 1);

                    lhmInnerFace.setMyVertices(innerIndices);

                    lhmFaces.add(lhmInnerFace);

                } // end inner contour loop
            } // end hole making

        }

    }

    /**
     * Takes the cross product of the normalized edges from the first vertex to the second and to
     * the third. It looks vertices up by ID as a list index, which works only because IDs match
     * list positions. The cross product is returned without being normalized again.
     */
    private float[] computeFaceNormal(CLHMFace lhmFace, ArrayList<CLHMVertex> clhmVertexs) {
        float[] vertex1 = clhmVertexs.get(lhmFace.getMyVertices().get(0)).getCoord();
        float[] vertex2 = clhmVertexs.get(lhmFace.getMyVertices().get(1)).getCoord();
        float[] vertex3 = clhmVertexs.get(lhmFace.getMyVertices().get(2)).getCoord();
        float[] vector1 = CAlgebra.normalize(CAlgebra.computeVector(vertex1, vertex2));
        float[] vector2 = CAlgebra.normalize(CAlgebra.computeVector(vertex1, vertex3));
        return CAlgebra.cross(vector1, vector2);
    }

    /**
     * Returns the ID of the first vertex whose coordinates CAlgebra.checkEquality treats as equal,
     * or -1 when none matches or the list is empty.
     */
    private int contains(ArrayList<CLHMVertex> vList, CSGVertex v) {
        for (CLHMVertex vertex : vList) {
            if (CAlgebra.checkEquality(vertex.getCoord(), v.getCoord())) {
                return vertex.getVertexID();
            }
        }

        return -1;
    }

    @Override
    public String getName() {
        return "Polygon Array";
    }

    @Override
    public void setHollow(boolean hollow) {
    }

    @Override
    public void setResolution(int i) {
    }

    @Override
    public void setProperty(String property, Object value) {
        // Only the property name Curve, in any letter case, is handled: a polygon or loop value is
        // appended, and any other name or value is ignored. A null property name throws a
        // NullPointerException.
        if (property.equalsIgnoreCase("Curve")) {
            if (value instanceof CSGPolygon) {
                addPolygon((CSGPolygon) value);
            }

            if (value instanceof CSGLoops) {
                addLoop((CSGLoops) value);
            }
        }

    }

    public void addLoop(CSGLoops loop) {
        this.loops.add(loop);
    }

    public ArrayList<CSGLoops> getLoops() {
        return this.loops;
    }

    /**
     * Appends references, not copies, so both arrays then share the same polygon, loop and vertex
     * objects, and a later transform on either one moves the shared vertices in both.
     */
    public void combine(CSGPolygonArray polygonArray) {
        this.polygons.addAll(polygonArray.getPolygonArray());
        this.loops.addAll(polygonArray.getLoops());
    }

    /**
     * Uses only the outer contours of the loops, merging points with equal coordinates. It returns
     * the smallest and largest pairwise distance, followed by the smallest and largest single
     * coordinate over x, y and z. It needs at least one loop and two distinct points, or get(0) or
     * get(1) throws.
     */
    public float[] getSmallestDistance() {

        ArrayList<CSGVertex> verticesAdded = new ArrayList<CSGVertex>();
        for (CSGLoops loop : loops) {
            ArrayList<CSGContour> contours = loop.getContours();
            ArrayList<CSGVertex> verticesInLoop = contours.get(0).getVertices();
            // collect the distinct points of the outer contours
            for (CSGVertex cSGVertex : verticesInLoop) {
                // check if the vertex in the loop already exists in the vertices added
                boolean toBeSkipped = false;
                for (int i = 0; i < verticesAdded.size(); i++) {
                    if (CAlgebra.checkEquality(cSGVertex.getCoord(), verticesAdded.get(i).getCoord())) {
                        toBeSkipped = true;
                        break;
                    }
                }

                if (!toBeSkipped) {
                    verticesAdded.add(cSGVertex);
                }

            }

        }

        // calculate the smallest and largest distances and the coordinate range of the points that exist
        float smallestLength = CAlgebra.computeLength(verticesAdded.get(0).getCoord(), verticesAdded.get(1).getCoord());
        // Both extremes start from the distance between the first two points, and the pair loop
        // only shrinks or grows them. For example, points (0,0,0), (1,0,0) and (0,2,0) give
        // smallest 1, largest about 2.236, and a coordinate range from 0 to 2.
        float largestLength = CAlgebra.computeLength(verticesAdded.get(0).getCoord(), verticesAdded.get(1).getCoord());
        float largestCoord = verticesAdded.get(0).getCoord()[0];
        float smallestCoord = verticesAdded.get(0).getCoord()[0];

        for (int i = 0; i < verticesAdded.size(); i++) {
            float max = Math.max(Math.max(verticesAdded.get(i).getCoord()[0], verticesAdded.get(i).getCoord()[1]), verticesAdded.get(i).getCoord()[2]);
            float min = Math.min(Math.min(verticesAdded.get(i).getCoord()[0], verticesAdded.get(i).getCoord()[1]), verticesAdded.get(i).getCoord()[2]);
            if (max > largestCoord) {
                largestCoord = max;
            }
            if (min < smallestCoord) {
                smallestCoord = min;
            }
            // Every ordered pair is visited, so each distance is checked twice; this does not
            // change the result.
            for (int j = 0; j < verticesAdded.size(); j++) {
                if (j == i) {
                    continue;
                }
                float length = CAlgebra.computeLength(verticesAdded.get(i).getCoord(), verticesAdded.get(j).getCoord());
                if (length < smallestLength) {
                    smallestLength = length;
                } else if (length > largestLength) {
                    largestLength = length;
                }
            }
        }

        float[] distances = new float[4];
        distances[0] = smallestLength;
        distances[1] = largestLength;
        distances[2] = smallestCoord;
        distances[3] = largestCoord;
        return distances;

    }

    /**
     * Scales only loop vertices, on all contours. Polygons are left unchanged. Each distinct
     * vertex object is multiplied once.
     */
    public void scale(float scale) {
        // Comparing by identity matters here: a vertex object shared by two contours would
        // otherwise be multiplied twice, so a scale of 2 would move it by a factor of 4. Scaling
        // is about the origin.
        ArrayList<CSGVertex> verticesAdded = new ArrayList<CSGVertex>();
        for (CSGLoops loop : loops) {
            ArrayList<CSGContour> contours = loop.getContours();
            for (CSGContour loopContour : contours) {

                ArrayList<CSGVertex> verticesInLoop = loopContour.getVertices();
                for (CSGVertex cSGVertex : verticesInLoop) {
                    // check if the vertex in the loop already exists in the vertices added
                    boolean toBeSkipped = false;
                    for (int i = 0; i < verticesAdded.size(); i++) {
                        if (cSGVertex == verticesAdded.get(i)) {
                            toBeSkipped = true;
                            break;
                        }
                    }

                    if (!toBeSkipped) {
                        verticesAdded.add(cSGVertex);
                    }

                }
            }

        }

        // scale the points
        for (int i = 0; i < verticesAdded.size(); i++) {
            verticesAdded.get(i).setCoord(CAlgebra.mult(verticesAdded.get(i).getCoord(), scale));
        }
    }

    /**
     * Polygon and loop vertices are gathered into one list using ArrayList.contains, and so
     * CSGVertex.equals, so a shared vertex is moved once. Each vertex is multiplied by the flat
     * matrix, then offset by refPoint and then by minus readjust; because the offsets come after
     * the matrix, they are not rotated or scaled.
     */
    @Override
    public void updateSpatialPosition(float[] transform, float[] refPoint, double[] readjust) {
        ArrayList<CSGVertex> vertices = new ArrayList<CSGVertex>();
        for (CSGPolygon poly : polygons) {
            for (CSGVertex vertex : poly.getPointString().getPointLists()) {
                if (!vertices.contains(vertex)) {
                    vertices.add(vertex);
                }
            }
        }
        for (CSGLoops loop : loops) {
            for (CSGContour contour : loop.getContours()) {
                for (CSGVertex vertex : contour.getVertices()) {
                    if (!vertices.contains(vertex)) {
                        vertices.add(vertex);
                    }
                }
            }
        }

        for (CSGVertex vertex : vertices) {
            float[] coords = vertex.getCoord();

            // if there is any transform, apply it
            if (transform != null) {
                coords = CAlgebra.matrixVectorMult(transform, coords);
            }

            if (refPoint != null) {
                coords[0] += refPoint[0];
                coords[1] += refPoint[1];
                coords[2] += refPoint[2];

            }

            if (readjust != null) {
                // readjust holds doubles, so each compound subtraction narrows the result back to
                // float.
                coords[0] -= readjust[0];
                coords[1] -= readjust[1];
                coords[2] -= readjust[2];
            }

            vertex.setCoord(coords);
        }
    }

    /**
     * Scales about the origin and then subtracts readjust, over the same distinct-vertex set as
     * updateSpatialPosition; a factor of exactly 1 skips the multiplication.
     */
    @Override
    public void reposition(float scaleFactor, double[] readjust) {
        ArrayList<CSGVertex> vertices = new ArrayList<CSGVertex>();
        for (CSGPolygon poly : polygons) {
            for (CSGVertex vertex : poly.getPointString().getPointLists()) {
                if (!vertices.contains(vertex)) {
                    vertices.add(vertex);
                }
            }
        }
        for (CSGLoops loop : loops) {
            for (CSGContour contour : loop.getContours()) {
                for (CSGVertex vertex : contour.getVertices()) {
                    if (!vertices.contains(vertex)) {
                        vertices.add(vertex);
                    }
                }
            }
        }

        for (CSGVertex vertex : vertices) {
            float[] coords = vertex.getCoord();

            // if there is any scale factor, apply it
            if (scaleFactor != 1) {
                coords[0] = coords[0] * scaleFactor;
                coords[1] = coords[1] * scaleFactor;
                coords[2] = coords[2] * scaleFactor;
            }

            // put according to an offset
            if (readjust != null) {
                coords[0] -= readjust[0];
                coords[1] -= readjust[1];
                coords[2] -= readjust[2];
            }
            vertex.setCoord(coords);
        }

    }

    /**
     * Builds an optional scale matrix and a rotation made from the per-axis angles in
     * rotationVector, where indices 0, 1 and 2 are x, y and z. It then applies scale, rotation and
     * translation, in that order, to each distinct vertex.
     */
    @Override
    public void reposition(CVector3f translation, float[] rotationVector, float scale) {
        CMat4 scaleMat = null;
        if (scale != 1) {
            scaleMat = new CMat4().setToScaling(scale, scale, scale);
        }

        CMat4 compRotation = null;

        // create rotation matrices
        if (rotationVector != null) {

            CMat4 xTransform = new CMat4().setToRotation(new CVector3f(1, 0, 0), rotationVector[0]);
            CMat4 yTransform = new CMat4().setToRotation(new CVector3f(0, 1, 0), rotationVector[1]);
            CMat4 zTransform = new CMat4().setToRotation(new CVector3f(0, 0, 1), rotationVector[2]);

            // The three axis matrices are multiplied in x, y, z order into one matrix, so each
            // vertex needs only one rotation product.
            compRotation = new CMat4().mul(xTransform).mul(yTransform).mul(zTransform);
        }


        // When no scale, rotation or translation is requested, the vertices are neither gathered
        // nor changed.
        if (compRotation != null || translation != null || scaleMat != null) {
            ArrayList<CSGVertex> vertices = new ArrayList<CSGVertex>();
            for (CSGPolygon poly : polygons) {
                for (CSGVertex vertex : poly.getPointString().getPointLists()) {
                    if (!vertices.contains(vertex)) {
                        vertices.add(vertex);
                    }
                }
            }
            for (CSGLoops loop : loops) {
                for (CSGContour contour : loop.getContours()) {
                    for (CSGVertex vertex : contour.getVertices()) {
                        if (!vertices.contains(vertex)) {
                            vertices.add(vertex);
                        }
                    }
                }
            }

            for (CSGVertex vertex : vertices) {
                CVector3f result = new CVector3f(vertex.getCoord());

                // apply scale, rotation, translation
                if (scaleMat != null) {
                    result.mul(scaleMat);
                }

                if (compRotation != null) {
                    result.mul(compRotation);
                }

                if (translation != null) {
                    result.add(translation);
                }

                vertex.setCoord(result.getCoord());

            }
        }

    }

    /**
     * Compares by coordinates with CAlgebra.checkEquality, not by identity, and returns on the
     * first match; generateFromLoops uses it to drop holes whose centers repeat.
     */
    public boolean isIncluded(ArrayList<CSGVertex> vertices, CSGVertex vertex) {
        boolean toBeIncluded = false;

        for (int i = 0; i < vertices.size(); i++) {
            if (CAlgebra.checkEquality(vertices.get(i).getCoord(), vertex.getCoord())) {
                return true;
            }
        }

        return toBeIncluded;
    }
}

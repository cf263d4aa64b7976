package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGFloatArray;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGArc;
import selveria.c3d.graphics.core.cad.csg.curve.CSGEllipse;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.cad.csg.curve.CSGPolygon;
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
import selveria.c3d.graphics.core.hyper.IReuseUnitType;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;

public class CSGExtrudedSurface extends CSGSurface {

	private CSGCurve curve;
	private float[] vector; // extrude vector, defines the direction of extrusion
	private float[] lowCenter; // defines the lowest centroid (center of the profile curve)

	/* This are flags that specify the existence of the original low and high faces of the original extruded surface
	 * so that we can recompute those faces.
	 */
	private boolean isClosedSurface = false;
	/**
	 * Both caps are on by default, and setHollow sets both together.
	 */
	private boolean hasLowerFace = true;
	private boolean hasTopFace = true;
	/**
	 * isHole makes the orientation checks use vector instead of its negation.
	 */
	private boolean isHole = false;

	public CSGExtrudedSurface() {
		//default constructor
	}

	public CSGExtrudedSurface(CSGCurve curve, float[] vector) {
		setCurve(curve);
		setVector(vector);
	}

	public void setCurve(CSGCurve curve) {
		this.curve = curve;
	}

	/**
	 * The array is kept, not copied; reposition later scales it in place.
	 */
	public void setVector(float[] vector) {
		this.vector = vector;
	}

	public CSGCurve getCurve() {
		return curve;
	}

	public float[] getVector() {
		return vector;
	}

	public boolean isHasLowerFace() {
		return hasLowerFace;
	}

	public void setHasLowerFace(boolean hasLowerFace) {
		this.hasLowerFace = hasLowerFace;
	}

	public boolean isHasTopFace() {
		return hasTopFace;
	}

	public void setHasTopFace(boolean hasTopFace) {
		this.hasTopFace = hasTopFace;
	}

	public boolean isClosedSurface() {
		return isClosedSurface;
	}

	public void setClosedSurface(boolean isClosedSurface) {
		this.isClosedSurface = isClosedSurface;
	}

	public float[] getLowCenter() {
		return lowCenter;
	}

	public void setLowCenter(float[] lowCenter) {
		this.lowCenter = lowCenter;
	}

	/**
	 * Resolution has no effect on this surface.
	 */
	@Override
	public void setResolution(int gridRes) {

	}

	/*
	 * This function generates a single extruded surface. It checks if the given profile curve is
	 * closed or not and processes and generates meshes accordingly.
	 */
	@Override
	public CLHObject generateHyperObject(int objectID, int meshID, boolean generateMedialAxes) {

		CLHObject hyperObject = null;

		// If the curve is point-based, calculate profile center and check closure
		if (curve instanceof CSGPointStringBasedCurve) {
			calculateProfileCenter();
			try {
				checkIfClosed();
			} catch (IndexOutOfBoundsException e) {
				return (null); // Handle index errors in curve closure checks
			}
		}
		// From here on, curve holds the point-based form in place of the original one. Later calls
		// and moves work on that form.
		if (!(curve instanceof CSGPointStringBasedCurve)) {
			curve = curve.generatePointBasedCurve();
		}

		// If the conversion gave null, no mesh is built and null is returned.
		if (curve != null) {
			// Center and closure are taken again on the point-based form, since isClosedSurface
			// decides whether the walls wrap around.
			calculateProfileCenter();
			try {
				checkIfClosed();
			} catch (IndexOutOfBoundsException e) {
				// Handle index errors in curve closure checks
				return (null);
			}

			// Generate curve mesh based on points
			ArrayList<CSGVertex> curveVertices = ((CSGPointStringBasedCurve) curve).generatePointBasedCurve().getPointString().getPointLists();

			// Fewer than two points cannot span a wall. This also covers the empty profile, whose
			// center has already come out as NaN.
			if(curveVertices.size() < 2) { // < 2 line can not be formed
				return (null);
			}
			// Create mesh based on number of curve vertices
			if (curveVertices.size() == 2) { // A line
				// Two points give a single quad with no caps, whatever the closure flag says.
				hyperObject = generateLineExtrusion(objectID, meshID);
			} else {
				hyperObject = generateExtrusionSurfaceDuplicatePoints(objectID, meshID);
			}
		}
		// If needed, generate and assign a medial axis for the object
		if (hyperObject != null && generateMedialAxes)
			generateMedialAxis(hyperObject);

		if(hyperObject != null) {

			hyperObject.setOriginalGeometry(this);

			// The cast holds because every path above produces a CLHMesh.
			hyperObject.addQuantityProperty(quantHelper.getExtrudedSurfaceQuantities(this, (CLHMesh)hyperObject));
		}

		return hyperObject;
	}

	/*
	 * This function generates the side surfaces for every contour loop of the profile and, if enabled,
	 * the bottom and top faces, where the first contour is the outline and the remaining contours are holes.
	 */
	public ArrayList<CLHObject> generateHyperObjects(int objectID, int meshID, boolean generateMedialAxes) {

		ArrayList<CLHObject> hyperObjectCollector = new ArrayList<>();
		// Check if the current surface is composed of a single curve or contour loops
		if (!(curve instanceof CSGLoops)) {
			CLHObject crvExtrusion = generateHyperObject(objectID, meshID, generateMedialAxes);
			if (crvExtrusion != null) {
				hyperObjectCollector.add(crvExtrusion);
			}
		} else {
			// Extract contours from the profile curve for individual processing
			ArrayList<CSGContour> profileContourLoops = ((CSGLoops) curve).getContours();
			int processedCurveCount = 0;

			// First pass: create side surfaces of the extruded solid
			for (int curveIndex = 0; curveIndex < profileContourLoops.size(); curveIndex++) {
				CSGContour contour = profileContourLoops.get(curveIndex);

				// Create and configure contour surfaces based on specific conditions
				CSGExtrudedSurface contourSurface = new CSGExtrudedSurface(contour.generatePointBasedCurve(), vector);
				// Each contour builds only its walls. setHollow drops its caps, which are built
				// once below for the whole set.
				contourSurface.setClosedSurface(true);
				contourSurface.setHollow(true);
				// Contour 0 is the outline. Every later contour is a hole, which flips its
				// orientation check.
				if (curveIndex != 0) {
					contourSurface.setHole(true);
					// If this contour is a hole, then the direction of the extrusion should be inversed
				}

				// Ids are objectID plus the count of objects made so far, and the count grows only
				// on success, so the ids stay consecutive even when a contour is skipped.
				CLHObject contourExtrusion = contourSurface.generateHyperObject(objectID + processedCurveCount, meshID, generateMedialAxes);
				if (contourExtrusion != null) {
					hyperObjectCollector.add(contourExtrusion);
					processedCurveCount++;
				}
			}

			// Second pass: orient the outer contour before building the top and bottom faces
			if (hasLowerFace || hasTopFace) {
				// The outline is checked after its walls were built, so reversing it changes only
				// the caps.
				CSGContour dummy = profileContourLoops.get(0);
				ArrayList<CSGVertex> curveVertices = dummy.generatePointBasedCurve().getPointString().getPointLists();

				boolean isCCWOutSide = CAlgebra.checkCCWFromDirection(curveVertices, CAlgebra.mult(vector, -1));

				if (isCCWOutSide) {
					int vertexCount = curveVertices.size();
					ArrayList<CSGVertex> invertedCurveVerticesOutSide = new ArrayList<>();
					for (int ix = (vertexCount - 1); ix >= 0; ix--) {
						CSGVertex vertex = curveVertices.get(ix);
						invertedCurveVerticesOutSide.add(vertex);
					}
					// This replaces the vertices of the stored contour, so the reversal stays on
					// the loops curve after this call.
					profileContourLoops.get(0).setVertices(invertedCurveVerticesOutSide);
				}
			}
			// Generate bottom face of the extrusion, including hole contours
			if (hasLowerFace) {
				CSGContour lowerContour = profileContourLoops.get(0);
				CSGFace lowerFace = new CSGFace(lowerContour.generatePointBasedCurve());

				// Holes are added as they are, neither reversed nor moved.
				for (int holeIndex = 1; holeIndex < profileContourLoops.size(); holeIndex++) {
					CSGContour holeContour = profileContourLoops.get(holeIndex);
					lowerFace.addHole(holeContour.generatePointBasedCurve());
				}
				CLHObject lowerFaceHyperObject = lowerFace.generateHyperObject(objectID + processedCurveCount, meshID, generateMedialAxes);
				hyperObjectCollector.add(lowerFaceHyperObject);
				processedCurveCount++;
			}

			// Generate top face of the extrusion, similar to the bottom face handling
			if (hasTopFace) {
				CSGContour topContour = profileContourLoops.get(0);
				// This throws ClassCastException unless the point-based form of the contour is a
				// CSGPolygon.
				CSGPolygon topPolygon = (CSGPolygon) topContour.generatePointBasedCurve();
				// The outline is reversed so the top cap winds opposite to the bottom one, then
				// lifted by vector. The holes below are only lifted.
				topPolygon.reverse();
				topPolygon.translate(vector);
				CSGFace topFace = new CSGFace(topPolygon);

				for (int holeIndex = 1; holeIndex < profileContourLoops.size(); holeIndex++) {
					CSGContour holeContour = profileContourLoops.get(holeIndex);
					CSGPolygon holePolygon = (CSGPolygon) holeContour.generatePointBasedCurve();
					holePolygon.translate(vector);
					topFace.addHole(holePolygon);
				}
				CLHObject topFaceHyperObject = topFace.generateHyperObject(objectID + processedCurveCount, meshID, generateMedialAxes);
				hyperObjectCollector.add(topFaceHyperObject);
			}
		}

		return hyperObjectCollector;
	}

	/**
	 * The extrusion surface is formed by copying each profile point along the extrusion vector
	 * and connecting the point pairs with side faces, plus optional bottom and top faces.
	 * @param objectID the object id of the generated mesh
	 * @param groupID the group id of the generated mesh
	 * @return the generated mesh
	 */
	private CLHMesh generateExtrusionSurface(int objectID, int groupID) {
		CLHMesh lm = new CLHMesh(objectID, groupID);
		ArrayList<CSGVertex> curveVertices = ((CSGPointStringBasedCurve) curve).getPointString().getPointLists();

		int vertexCnt = curveVertices.size();
		ArrayList<CLHMVertex> myVertices = new ArrayList<CLHMVertex>();
		CSGVertex vA;
		int verCounter = 0;

		// Process vertices depending on orientation (CCW or CW)
		float[] invertedVector = CAlgebra.mult(vector, -1);
		Boolean isCCW = CAlgebra.checkCCWFromDirection(curveVertices, invertedVector);

		if (!isCCW) { // Process vertices in order to change the orientation if needed.
			for (int ix = (vertexCnt - 1); ix >= 0; ix--) {
				vA = curveVertices.get(ix);
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX(), vA.getY(), vA.getZ()));
				verCounter++;
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX() + vector[0], vA.getY() + vector[1], vA.getZ() + vector[2]));
				verCounter++;
			}
		} else {
			for (int ix = 0; ix < vertexCnt; ix++) {
				vA = curveVertices.get(ix);
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX(), vA.getY(), vA.getZ()));
				verCounter++;
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX() + vector[0], vA.getY() + vector[1], vA.getZ() + vector[2]));
				verCounter++;
			}
		}

		// Face generation based on treatment of vertices above and the clarification on the faceType.
		ArrayList<CLHMFace> myFaces = new ArrayList<CLHMFace>();
		int faceCnt = 0, vertexCounter = 0;
		int normCnt = 0;
		// For closed profiles the last side face wraps around to the first point pair.
		if (isClosedSurface) {

			for (int ix = 0; ix < (verCounter / 2); ix++) {
				CLHMFace myFace = new CLHMFace(faceCnt, objectID, IMeshFaceType.QUAD);
				// Same layout as the duplicate-point version. Here, though, walls and caps share
				// the vertices.
				myFace.addVertex(vertexCounter % ((verCounter / 2) * 2));
				myFace.addVertex((vertexCounter + 1) % ((verCounter / 2) * 2));
				myFace.addVertex((vertexCounter + 3) % ((verCounter / 2) * 2));
				faceCnt++;
				vertexCounter += 2;
				myFace.addVertex(vertexCounter % ((verCounter / 2) * 2));
				// Compute the normal of the side faces
				CLHMVertex pA = myVertices.get(myFace.getMyVertices().get(0));
				CLHMVertex pB = myVertices.get(myFace.getMyVertices().get(1));
				CLHMVertex pC = myVertices.get(myFace.getMyVertices().get(2));
				CVector3f v1 = new CVector3f(pB.getX() - pA.getX(), pB.getY() - pA.getY(), pB.getZ() - pA.getZ());
				CVector3f v2 = new CVector3f(pC.getX() - pA.getX(), pC.getY() - pA.getY(), pC.getZ() - pA.getZ());
				CVector3f result = v1.cross(v2).normalize();
				myFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), result.x, result.y, result.z));
				myFaces.add(myFace);
				normCnt++;
			}
		} else { // For open profiles, one side face is generated between each pair of consecutive points.
			// An open profile of n points gives n - 1 walls with no wrap.
			for (int ix = 0; ix < ((verCounter / 2) - 1); ix++) {
				CLHMFace myFace = new CLHMFace(faceCnt, objectID, IMeshFaceType.QUAD);
				myFace.addVertex(vertexCounter);
				myFace.addVertex(vertexCounter + 1);
				myFace.addVertex(vertexCounter + 3);
				faceCnt++;
				vertexCounter += 2;
				myFace.addVertex(vertexCounter);
				// Compute the normal of the side faces
				CLHMVertex pA = myVertices.get(myFace.getMyVertices().get(0));
				CLHMVertex pB = myVertices.get(myFace.getMyVertices().get(1));
				CLHMVertex pC = myVertices.get(myFace.getMyVertices().get(2));
				CVector3f v1 = new CVector3f(pB.getX() - pA.getX(), pB.getY() - pA.getY(), pB.getZ() - pA.getZ());
				CVector3f v2 = new CVector3f(pC.getX() - pA.getX(), pC.getY() - pA.getY(), pC.getZ() - pA.getZ());
				CVector3f result = v1.cross(v2).normalize();
				myFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), result.x, result.y, result.z));
				myFaces.add(myFace);
				normCnt++;
			}
		}
		int fType = IMeshFaceType.POLYGON; // Face type of the bottom and top faces
		if (isClosedSurface) {
			if (curveVertices.size() == 4) { // A box shaped-like profile
				fType = IMeshFaceType.QUAD;
			} else if (curveVertices.size() == 3) {
				fType = IMeshFaceType.TRIANGLE;
			}
		}
		// Generate the lowest face based on the specified flags.
		if (hasLowerFace) {// generate the lowest face based on the above point specification, if flag is on
			CLHMFace lowerFace = new CLHMFace(faceCnt, objectID, fType);
			faceCnt++;
			// Here the caps reuse the wall vertices directly: even indices for the bottom, odd
			// ones backwards for the top.
			for (int ix = 0; ix <= (verCounter - 2); ix += 2)
				lowerFace.addVertex(ix);
			if (curveVertices.size() > 4) {
				lowerFace.setConcave(true);
			}
			// Compute the normal of the lowest face
			ArrayList<Integer> faceVerts = lowerFace.getMyVertices();
			ArrayList<CSGVertex> tempVerts = new ArrayList<>();
			for (int ij = 0; ij < faceVerts.size(); ij++) {
				float[] lClose = myVertices.get(faceVerts.get(ij)).getCoord();
				CSGVertex nVert = new CSGVertex(lClose);
				tempVerts.add(nVert);
			}
			float[] orientedNormal = CAlgebra.getOrientedNormal(tempVerts);

			if (orientedNormal != null)
				lowerFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), orientedNormal[0], orientedNormal[1], orientedNormal[2]));
			else
				lowerFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), invertedVector[0], invertedVector[1], invertedVector[2]));
			normCnt++;
			myFaces.add(lowerFace);
		}
		// Generate the top face based on the specified flags
		if (hasTopFace) { // generate the top face based on the above point specification, if flag is on
			CLHMFace topFace = new CLHMFace(faceCnt, objectID, fType);
			for (int ix = verCounter - 1; ix >= 1; ix -= 2)
				topFace.addVertex(ix);
			if (curveVertices.size() > 4) {
				topFace.setConcave(true);
			}
			// Compute the normal of the top face
			ArrayList<Integer> faceVerts = topFace.getMyVertices();
			ArrayList<CSGVertex> tempVerts = new ArrayList<>();
			for (int ij = 0; ij < faceVerts.size(); ij++) {
				float[] lClose = myVertices.get(faceVerts.get(ij)).getCoord();
				CSGVertex nVert = new CSGVertex(lClose);
				tempVerts.add(nVert);
			}
			float[] orientedNormal = CAlgebra.getOrientedNormal(tempVerts);
			if (orientedNormal != null)
				topFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), orientedNormal[0], orientedNormal[1], orientedNormal[2]));
			else
				topFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), vector[0], vector[1], vector[2]));
			myFaces.add(topFace);
		}
		lm.setFaces(myFaces);
		lm.setVertices(myVertices);
		lm.setNormalsPresent(true);
		return lm;
	}

	/**
	 * The extrusion surface is formed by copying each profile point along the extrusion vector.
	 * The bottom and top faces use their own duplicated vertices, separate from those of the side faces.
	 * @param objectID the object id of the generated mesh
	 * @param groupID the group id of the generated mesh
	 * @return the generated mesh
	 */
	private CLHMesh generateExtrusionSurfaceDuplicatePoints(int objectID, int groupID) {
		ArrayList<CSGVertex> curveVertices = ((CSGPointStringBasedCurve) curve).getPointString().getPointLists();

		// A closed four-point profile takes its own path, where even the walls do not share
		// corners.
		if(curveVertices.size() == 4 && isClosedSurface) {
			return(generate4PointsExtrusionSurface(objectID, groupID, curveVertices));
		}

		CLHMesh lm = new CLHMesh(objectID, groupID);

		int vertexCnt = curveVertices.size();
		ArrayList<CLHMVertex> myVertices = new ArrayList<CLHMVertex>();
		CSGVertex vA;
		int verCounter = 0;

		// Default vertices generation and orientation adjustment based on the vector direction and profile curve
		float[] invertedVector = CAlgebra.mult(vector, -1);
		if(isHole) {
			invertedVector = vector;
		}

		// The points are laid out so that this check holds against minus vector. A hole checks
		// against vector itself, so its walls get the opposite winding to the outline.
		Boolean isCCW = CAlgebra.checkCCWFromDirection(curveVertices, invertedVector);

		if (!isCCW) { // Process vertices to adjust orientation
			for (int ix = (vertexCnt - 1); ix >= 0; ix--) {
				vA = curveVertices.get(ix);
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX(), vA.getY(), vA.getZ()));
				verCounter++;
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX() + vector[0], vA.getY() + vector[1], vA.getZ() + vector[2]));
				verCounter++;
			}
		} else {
			for (int ix = 0; ix < vertexCnt; ix++) {
				vA = curveVertices.get(ix);
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX(), vA.getY(), vA.getZ()));
				verCounter++;
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX() + vector[0], vA.getY() + vector[1], vA.getZ() + vector[2]));
				verCounter++;
			}
		}

		int tmpVerCount = myVertices.size();

		// Generate top or bottom surfaces if enabled, duplicate vertices for separation
		if (hasTopFace || hasLowerFace) {
			// Every pair is copied once more from index tmpVerCount on, so the caps get their own
			// vertices instead of sharing the wall vertices.
			int tempCounter = verCounter;
			ArrayList<CLHMVertex> specialVertices = new ArrayList<>();

			for(int ix = 0; ix < myVertices.size(); ix++) {
				float[] vertex = myVertices.get(ix).getCoord();
				specialVertices.add(new CLHMVertex(tempCounter, objectID, vertex[0], vertex[1], vertex[2]));
				tempCounter ++;
			}
			myVertices.addAll(specialVertices);
		}

		ArrayList<CLHMFace> myFaces = new ArrayList<CLHMFace>();
		int faceCnt = 0, vertexCounter = 0;
		int normCnt = 0;

		// Generate side surfaces based on whether closed or not
		if (isClosedSurface) {

			for (int ix = 0; ix < (verCounter / 2); ix++) {
				CLHMFace myFace = new CLHMFace(faceCnt, objectID, IMeshFaceType.QUAD);
				// Vertex 2k is profile point k and 2k+1 is that point plus vector, so (verCounter
				// / 2) * 2 equals verCounter. With 3 points verCounter is 6 and the walls are
				// 0,1,3,2 / 2,3,5,4 / 4,5,1,0; the modulo makes the last wall wrap back to the
				// first pair.
				myFace.addVertex(vertexCounter % ((verCounter / 2) * 2));
				myFace.addVertex((vertexCounter + 1) % ((verCounter / 2) * 2));
				myFace.addVertex((vertexCounter + 3) % ((verCounter / 2) * 2));
				faceCnt++;
				vertexCounter += 2;
				myFace.addVertex(vertexCounter % ((verCounter / 2) * 2));
				// Compute the normal of the side faces
				CLHMVertex pA = myVertices.get(myFace.getMyVertices().get(0));
				CLHMVertex pB = myVertices.get(myFace.getMyVertices().get(1));
				CLHMVertex pC = myVertices.get(myFace.getMyVertices().get(2));
				CVector3f v1 = new CVector3f(pB.getX() - pA.getX(), pB.getY() - pA.getY(), pB.getZ() - pA.getZ());
				CVector3f v2 = new CVector3f(pC.getX() - pA.getX(), pC.getY() - pA.getY(), pC.getZ() - pA.getZ());
				CVector3f result = v1.cross(v2).normalize();
				myFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), result.x, result.y, result.z));
				myFaces.add(myFace);
				normCnt++;
			}
		} else {
			// An open profile of n points gives n - 1 walls and no wrap, so the last pair is never
			// joined to the first.
			for (int ix = 0; ix < ((verCounter / 2) - 1); ix++) {
				CLHMFace myFace = new CLHMFace(faceCnt, objectID, IMeshFaceType.QUAD);
				myFace.addVertex(vertexCounter);
				myFace.addVertex(vertexCounter + 1);
				myFace.addVertex(vertexCounter + 3);
				faceCnt++;
				vertexCounter += 2;
				myFace.addVertex(vertexCounter);
				// Compute the normal of the side faces
				CLHMVertex pA = myVertices.get(myFace.getMyVertices().get(0));
				CLHMVertex pB = myVertices.get(myFace.getMyVertices().get(1));
				CLHMVertex pC = myVertices.get(myFace.getMyVertices().get(2));
				CVector3f v1 = new CVector3f(pB.getX() - pA.getX(), pB.getY() - pA.getY(), pB.getZ() - pA.getZ());
				CVector3f v2 = new CVector3f(pC.getX() - pA.getX(), pC.getY() - pA.getY(), pC.getZ() - pA.getZ());
				CVector3f result = v1.cross(v2).normalize();
				myFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), result.x, result.y, result.z));
				myFaces.add(myFace);
				normCnt++;
			}
		}
		// Cap face type is 5 for four points, 0 for three and 3 otherwise; open profiles always
		// keep 3.
		int fType = IMeshFaceType.POLYGON;
		// For closed surfaces, adjust face type based on number of points
		if (isClosedSurface) {
			if (curveVertices.size() == 4) { // A box shaped-like profile
				fType = IMeshFaceType.QUAD;
			} else if (curveVertices.size() == 3) {
				fType = IMeshFaceType.TRIANGLE;
			}
			else {
				fType = IMeshFaceType.POLYGON;
			}
		}

		// Generate the lowest face if enabled, using the duplicated vertices
		if (hasLowerFace) {// generate the lowest face based on the above point specification, if flag is on
			CLHMFace lowerFace = new CLHMFace(faceCnt, objectID, fType);
			faceCnt++;
			// The bottom cap uses the even copies. With 3 points tmpVerCount is 6 and the cap is
			// 6, 8, 10; the top cap below is 11, 9, 7.
			for (int ix = tmpVerCount; ix <= tmpVerCount + (verCounter - 2); ix += 2)
				lowerFace.addVertex(ix);
			// Any profile above four points is marked concave, whatever its actual shape.
			if (curveVertices.size() > 4) {
				lowerFace.setConcave(true);
			}
			// Compute the normal of the lowest face
			ArrayList<Integer> faceVerts = lowerFace.getMyVertices();
			ArrayList<CSGVertex> tempVerts = new ArrayList<>();
			for (int ij = 0; ij < faceVerts.size(); ij++) {
				float[] lClose = myVertices.get(faceVerts.get(ij)).getCoord();
				CSGVertex nVert = new CSGVertex(lClose);
				tempVerts.add(nVert);
			}
			float[] orientedNormal = CAlgebra.getOrientedNormal(tempVerts);

			// When no oriented normal is found, the fallback is invertedVector, which for a hole
			// is vector itself.
			if (orientedNormal != null)
				lowerFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), orientedNormal[0], orientedNormal[1], orientedNormal[2]));
			else
				lowerFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), invertedVector[0], invertedVector[1], invertedVector[2]));
			normCnt++;
			myFaces.add(lowerFace);
		}
		if (hasTopFace) { // generate the top face based on the duplicated points
			CLHMFace topFace = new CLHMFace(faceCnt, objectID, fType);
			// The top cap walks the odd copies backwards, which gives it the reverse winding of
			// the bottom cap.
			for (int ix = tmpVerCount + verCounter - 1; ix >= tmpVerCount + 1; ix -= 2)
				topFace.addVertex(ix);
			if (curveVertices.size() > 4) {
				topFace.setConcave(true);
			}
			// Compute the normal of the top face
			ArrayList<Integer> faceVerts = topFace.getMyVertices();
			ArrayList<CSGVertex> tempVerts = new ArrayList<>();
			for (int ij = 0; ij < faceVerts.size(); ij++) {
				float[] lClose = myVertices.get(faceVerts.get(ij)).getCoord();
				CSGVertex nVert = new CSGVertex(lClose);
				tempVerts.add(nVert);
			}
			float[] orientedNormal = CAlgebra.getOrientedNormal(tempVerts);
			if (orientedNormal != null)
				topFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), orientedNormal[0], orientedNormal[1], orientedNormal[2]));
			else
				topFace.setNormal(new CLHNormal(normCnt, lm.getMeshID(), vector[0], vector[1], vector[2]));
			myFaces.add(topFace);
		}
		lm.setFaces(myFaces);
		lm.setVertices(myVertices);
		lm.setNormalsPresent(true);
		return lm;
	}

	/**
	 * Extrudes a closed profile of exactly four points. Every side face and the bottom and top faces
	 * use their own copies of the vertices; the bottom and top faces are oriented according to the
	 * extrusion vector.
	 * @param objectID the object id for the new generated HyperObject instance
	 * @param groupID the group id of the new generated HyperObject instance
	 * @param vertices the input vertices.
	 * @return the CLHMesh instance containing all the data to generate the mesh.
	 */
	private CLHMesh generate4PointsExtrusionSurface(int objectID, int groupID, ArrayList<CSGVertex> vertices) {
		// Initialize the mesh instance and point containers
		CLHMesh lm = new CLHMesh(objectID, groupID);
		int vertexCnt = vertices.size();
		ArrayList<CLHMVertex> myVertices = new ArrayList<CLHMVertex>();
		CSGVertex vA;
		int verCounter = 0;

		// Original and inverted vectors for orientation adjustments
		float[] invertedVector = CAlgebra.mult(vector, -1);


		// Determine orientation of points for default vertices based on the specified vector.
		if(isHole) {
			invertedVector = vector;
		}


		Boolean isCCW = CAlgebra.checkCCWFromDirection(vertices, invertedVector);

		// Generate the profile vertices and their copies translated along the vector
		if (!isCCW) {
			for (int ix = (vertexCnt - 1); ix >= 0; ix--) {
				vA = vertices.get(ix);
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX(), vA.getY(), vA.getZ()));
				verCounter++;
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX() + vector[0], vA.getY() + vector[1], vA.getZ() + vector[2]));
				verCounter++;
			}
		} else {
			for (int ix = 0; ix < vertexCnt; ix++) {
				vA = vertices.get(ix);
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX(), vA.getY(), vA.getZ()));
				verCounter++;
				myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX() + vector[0], vA.getY() + vector[1], vA.getZ() + vector[2]));
				verCounter++;
			}
		}

		// Generate stage two vertices by copying the first set
		ArrayList<CLHMVertex> stage2Vertices = new ArrayList<>();
		for (CLHMVertex current : myVertices) {
			float[] coordinates = current.getCoord();
			stage2Vertices.add(new CLHMVertex(verCounter, objectID, coordinates[0], coordinates[1], coordinates[2]));
			verCounter++;
		}

		// Generate top or bottom surfaces if enabled, duplicate vertices for separation
		ArrayList<CLHMVertex> specialVertices = new ArrayList<>();
		if (hasTopFace || hasLowerFace) {
			int tempCounter = verCounter;

			for(int ix = 0; ix < myVertices.size(); ix++) {
				float[] vertex = myVertices.get(ix).getCoord();
				specialVertices.add(new CLHMVertex(tempCounter, objectID, vertex[0], vertex[1], vertex[2]));
				tempCounter ++;
			}
		}

		myVertices.addAll(stage2Vertices);
		// The caps index 16 to 23. When neither cap is wanted these copies are left out, and
		// nothing refers to them.
		if(hasTopFace || hasLowerFace) {
			myVertices.addAll(specialVertices);
		}


		/*
		 * Prepare face configuration: each side face uses its own vertex copies,
		 * and the bottom and top faces use the last set of duplicated vertices.
		 */
		ArrayList<CLHMFace> myFaces = new ArrayList<CLHMFace>();
		int faceCnt = 0;
		int normCnt = 0;
		CLHMFace myFace;

		// If the surface is closed, generate all four side faces
		if (isClosedSurface) {
			// Indices 0 to 7 hold the four points as bottom/top pairs (2k bottom, 2k+1 top), 8 to
			// 15 repeat them in the same order, and 16 to 23 are a further copy for the caps.
			// These fixed numbers hold only for exactly four points.
			myFace = new CLHMFace(faceCnt++, objectID, IMeshFaceType.QUAD);
			myFace.addVertex(0); // Beginning point of the profile
			myFace.addVertex(1);
			myFace.addVertex(3);
			myFace.addVertex(2); // Use the next point for the face
			CLHMVertex pA = myVertices.get(myFace.getMyVertices().get(0));
			CLHMVertex pB = myVertices.get(myFace.getMyVertices().get(1));
			CLHMVertex pC = myVertices.get(myFace.getMyVertices().get(2));
			CVector3f v1 = new CVector3f(pB.getX() - pA.getX(), pB.getY() - pA.getY(), pB.getZ() - pA.getZ());
			CVector3f v2 = new CVector3f(pC.getX() - pA.getX(), pC.getY() - pA.getY(), pC.getZ() - pA.getZ());
			CVector3f result = v1.cross(v2).normalize();
			myFace.setNormal(new CLHNormal(normCnt++, lm.getMeshID(), result.x, result.y, result.z));
			myFaces.add(myFace);

			myFace = new CLHMFace(faceCnt++, objectID, IMeshFaceType.QUAD);
			// Second wall: 10 and 11 are the copy of point 1, and 5 and 4 are point 2, in the same
			// bottom, top, top, bottom order as the first wall. No wall shares a vertex with
			// another, so each keeps its own normal.
			myFace.addVertex(10);
			myFace.addVertex(11);
			myFace.addVertex(5);
			myFace.addVertex(4);

			pA = myVertices.get(myFace.getMyVertices().get(0));
			pB = myVertices.get(myFace.getMyVertices().get(1));
			pC = myVertices.get(myFace.getMyVertices().get(2));
			v1 = new CVector3f(pB.getX() - pA.getX(), pB.getY() - pA.getY(), pB.getZ() - pA.getZ());
			v2 = new CVector3f(pC.getX() - pA.getX(), pC.getY() - pA.getY(), pC.getZ() - pA.getZ());
			result = v1.cross(v2).normalize();
			myFace.setNormal(new CLHNormal(normCnt++, lm.getMeshID(), result.x, result.y, result.z));
			myFaces.add(myFace);

			myFace = new CLHMFace(faceCnt++, objectID, IMeshFaceType.QUAD);
			myFace.addVertex(12);
			myFace.addVertex(13);
			myFace.addVertex(7);
			myFace.addVertex(6);


			pA = myVertices.get(myFace.getMyVertices().get(0));
			pB = myVertices.get(myFace.getMyVertices().get(1));
			pC = myVertices.get(myFace.getMyVertices().get(2));
			v1 = new CVector3f(pB.getX() - pA.getX(), pB.getY() - pA.getY(), pB.getZ() - pA.getZ());
			v2 = new CVector3f(pC.getX() - pA.getX(), pC.getY() - pA.getY(), pC.getZ() - pA.getZ());
			result = v1.cross(v2).normalize();
			myFace.setNormal(new CLHNormal(normCnt++, lm.getMeshID(), result.x, result.y, result.z));
			myFaces.add(myFace);

			myFace = new CLHMFace(faceCnt++, objectID, IMeshFaceType.QUAD);
			// Fourth wall closes the loop: 14 and 15 are the copy of point 3, and 9 and 8 the copy
			// of point 0.
			myFace.addVertex(14);
			myFace.addVertex(15);
			myFace.addVertex(9);
			myFace.addVertex(8);


			pA = myVertices.get(myFace.getMyVertices().get(0));
			pB = myVertices.get(myFace.getMyVertices().get(1));
			pC = myVertices.get(myFace.getMyVertices().get(2));
			v1 = new CVector3f(pB.getX() - pA.getX(), pB.getY() - pA.getY(), pB.getZ() - pA.getZ());
			v2 = new CVector3f(pC.getX() - pA.getX(), pC.getY() - pA.getY(), pC.getZ() - pA.getZ());
			result = v1.cross(v2).normalize();
			myFace.setNormal(new CLHNormal(normCnt++, lm.getMeshID(), result.x, result.y, result.z));
			myFaces.add(myFace);

		}
		int fType = IMeshFaceType.POLYGON;
		if (isClosedSurface) {
			fType = IMeshFaceType.QUAD;
		}

		if(hasLowerFace) {
			myFace = new CLHMFace(faceCnt++, objectID, fType);
			// Adjust face to use duplicated vertices
			myFace.addVertex(16);
			myFace.addVertex(18);
			myFace.addVertex(20);
			myFace.addVertex(22);

			ArrayList<Integer> faceVerts = myFace.getMyVertices();
			ArrayList<CSGVertex> tempVerts = new ArrayList<>();
			for (int ij = 0; ij < faceVerts.size(); ij++) {
				float[] lClose = myVertices.get(faceVerts.get(ij)).getCoord();
				CSGVertex nVert = new CSGVertex(lClose);
				tempVerts.add(nVert);
			}
			float[] orientedNormal = CAlgebra.getOrientedNormal(tempVerts);
			if (orientedNormal != null)
				myFace.setNormal(new CLHNormal(normCnt++, lm.getMeshID(), orientedNormal[0], orientedNormal[1], orientedNormal[2]));
			else
				myFace.setNormal(new CLHNormal(normCnt++, lm.getMeshID(), invertedVector[0], invertedVector[1], invertedVector[2]));
			myFaces.add(myFace);
		}

		if(hasTopFace) {
			myFace = new CLHMFace(faceCnt++, objectID, fType);
			// Adjust face to use duplicated vertices for the top face; reverse the order for consistent orientation
			myFace.addVertex(23);
			myFace.addVertex(21);
			myFace.addVertex(19);
			myFace.addVertex(17);
			ArrayList<Integer> faceVerts = myFace.getMyVertices();
			ArrayList<CSGVertex> tempVerts = new ArrayList<>();
			for (int ij = 0; ij < faceVerts.size(); ij++) {
				float[] lClose = myVertices.get(faceVerts.get(ij)).getCoord();
				CSGVertex nVert = new CSGVertex(lClose);
				tempVerts.add(nVert);
			}
			float[] orientedNormal = CAlgebra.getOrientedNormal(tempVerts);
			if (orientedNormal != null)
				myFace.setNormal(new CLHNormal(normCnt++, lm.getMeshID(), orientedNormal[0], orientedNormal[1], orientedNormal[2]));
			else
				myFace.setNormal(new CLHNormal(normCnt++, lm.getMeshID(), vector[0], vector[1], vector[2]));

			myFaces.add(myFace);
		}

		// Set generated faces and vertices to the mesh and enable normals
		lm.setFaces(myFaces);
		lm.setVertices(myVertices);
		lm.setNormalsPresent(true);
		return lm;
	}


	// Generate an extrusion of an ellipse profile as a reuse object
	private CLHSolidReuse generateReuseEllipseExtrusion(int objectID, int meshID) {
		CSGEllipse curve = (CSGEllipse) this.curve;
		CLHSolidReuse semix = new CLHSolidReuse(objectID, meshID, IReuseUnitType.UNIT_CYLINDER);
		float len = CAlgebra.norm(vector);
		semix.setQuaternion(curve.getQuaternion());
		float[] calc = curve.getTranslationVector();
		// The solid is placed at mid-height. Translation (0,0,0) with vector (0,0,4) gives
		// (0,0,2), and the length 4 becomes the z scale.
		calc[0] = calc[0] + (vector[0] * 0.5f);
		calc[1] = calc[1] + (vector[1] * 0.5f);
		calc[2] = calc[2] + (vector[2] * 0.5f);
		semix.setTranslate(calc);
		semix.setScale(curve.getRadius1(), curve.getRadius2(), len);
		// Here lowCenter is set to that mid-height point, not to the profile average.
		lowCenter = calc;
		return semix;
	}

	private CLHSolidReuse generateReuseArcExtrusion(int objectID, int meshID) {
		CSGArc curve = (CSGArc) this.curve;
		CLHSolidReuse semix = new CLHSolidReuse(objectID, meshID, IReuseUnitType.UNIT_CYLINDER);
		float len = CAlgebra.norm(vector);
		semix.setQuaternion(curve.getQuaternion());
		float[] calc = curve.getTranslationVector();
		calc[0] = calc[0] + (vector[0] * 0.5f);
		calc[1] = calc[1] + (vector[1] * 0.5f);
		calc[2] = calc[2] + (vector[2] * 0.5f);
		semix.setTranslate(calc);
		semix.setScale(curve.getRadius(), curve.getRadius(), len);
		lowCenter = calc;
		return semix;
	}

	private void generateMedialAxis(CLHObject hyperObject) {
		CLHMedialAxis mAXIS = new CLHMedialAxis(hyperObject.getObjectID(), hyperObject.getObjectID());
		CLHAxis axis = new CLHAxis(0);
		axis.setVert1(lowCenter[0], lowCenter[1], lowCenter[2]);
		axis.setVert2(lowCenter[0] + vector[0], lowCenter[1] + vector[1], lowCenter[2] + vector[2]);
		axis.computeDistance();
		mAXIS.addAxis(axis);
		hyperObject.setMedialAxis(mAXIS);
	}

	private void checkIfClosed() {
		isClosedSurface = curve.isClosed();
	}

	/**
	 * lowCenter is the plain average of the points, not the area centroid. A square at (0,0,0),
	 * (2,0,0), (2,2,0), (0,2,0) gives (1,1,0), and a repeated closing point would count twice.
	 */
	private void calculateProfileCenter() {
		ArrayList<CSGVertex> curveVertices = ((CSGPointStringBasedCurve) curve).getPointString().getPointLists();
		int vertexCnt = curveVertices.size();
		CSGVertex vA;
		lowCenter = new float[3];

		for (int ix = 0; ix < vertexCnt; ix++) {
			vA = curveVertices.get(ix);
			lowCenter[0] = lowCenter[0] + vA.getX();
			lowCenter[1] = lowCenter[1] + vA.getY();
			lowCenter[2] = lowCenter[2] + vA.getZ();
		}
		// With no points every coordinate becomes 0/0, which is NaN in float arithmetic, not an
		// exception.
		lowCenter[0] = lowCenter[0] / vertexCnt;
		lowCenter[1] = lowCenter[1] / vertexCnt;
		lowCenter[2] = lowCenter[2] / vertexCnt;
	}

	// Creates a mesh by extruding two vertices (as a line) along a specified vector.
	// The method creates vertices for the start and end of the line and their translated copies,
	// and creates one quadrilateral face connecting them.
	private CLHMesh generateLineExtrusion(int objectID, int groupID) {
		CLHMesh lm = new CLHMesh(objectID, groupID);
		ArrayList<CSGVertex> curveVertices = ((CSGPointStringBasedCurve) this.curve).getPointString().getPointLists();

		CSGVertex vA;
		int verCounter = 0;
		ArrayList<CLHMVertex> myVertices = new ArrayList<CLHMVertex>();


		// Points are taken last to first, so vertices 0 and 1 belong to the second point. No
		// normals are set for this quad.
		for (int ix = (curveVertices.size() - 1); ix >= 0; ix--) {
			vA = curveVertices.get(ix);
			myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX(), vA.getY(), vA.getZ()));
			verCounter++;
			myVertices.add(new CLHMVertex(verCounter, objectID, vA.getX() + vector[0], vA.getY() + vector[1], vA.getZ() + vector[2]));
			verCounter++;
		}

		// Initialize faces and set up the quadrilateral face to represent the extruded line
		ArrayList<CLHMFace> myFaces = new ArrayList<CLHMFace>();
		int faceCnt = 0;
		CLHMFace myFace = new CLHMFace(faceCnt++, objectID, IMeshFaceType.QUAD);
		myFace.addVertex(0);
		myFace.addVertex(1);
		myFace.addVertex(3);
		myFace.addVertex(2);
		myFaces.add(myFace);
		// Assign vertices and faces to the mesh
		lm.setFaces(myFaces);
		lm.setVertices(myVertices);
		// Return the generated mesh object for the extruded line
		return lm;
	}

	/**
	 * Hollow means no caps at all, and false turns both caps back on.
	 */
	@Override
	public void setHollow(boolean isHollow) {
		this.hasLowerFace = !isHollow;
		this.hasTopFace = !isHollow;
	}

	@Override
	public void setProperty(String propName, Object propValue) {
		// Names match ignoring case. Unknown names and values of the wrong type are ignored.
		if (propName.equalsIgnoreCase("profile") || propName.equalsIgnoreCase("curve")) {
			if (propValue instanceof CSGCurve) {
				setCurve((CSGCurve) propValue);
			}
		} else if (propName.equalsIgnoreCase("Direction")) {
			if (propValue instanceof CSGFloatArray) {
				setVector(((CSGFloatArray) propValue).getValue());
			}
		}
	}

	@Override
	public String getName() {
		return "Extrusion";
	}

	@Override
	public void updateSpatialPosition(float[] rot, float[] tran, double[] offset) {

		// lowCenter must be non-null here. It is set by setLowCenter or during generation.
		curve.updateSpatialPosition(rot, tran, offset);

		if (((rot) != null)) {
			lowCenter = CAlgebra.matrixVectorMult(rot, lowCenter);
			// rot may carry a translation. rot times the origin gives exactly that part, so
			// subtracting it leaves vector as a pure rotated direction, while lowCenter is moved
			// as a point.
			float[] tempCenter = {0, 0, 0};
			tempCenter = CAlgebra.matrixVectorMult(rot, tempCenter);
			float[] rotatedVector = CAlgebra.matrixVectorMult(rot, vector);
			vector = new float[]{rotatedVector[0] - tempCenter[0], rotatedVector[1] - tempCenter[1], rotatedVector[2] - tempCenter[2]};
		}

		// Translation and offset move only lowCenter; vector is a direction and is left alone.
		if (tran != null) {
			lowCenter[0] = lowCenter[0] + tran[0];
			lowCenter[1] = lowCenter[1] + tran[1];
			lowCenter[2] = lowCenter[2] + tran[2];
		}

		if (offset != null) {
			lowCenter[0] = (float) (lowCenter[0] - offset[0]);
			lowCenter[1] = (float) (lowCenter[1] - offset[1]);
			lowCenter[2] = (float) (lowCenter[2] - offset[2]);
		}
	}

	@Override
	public void reposition(float scaleFactor, double[] offset) {
		curve.reposition(scaleFactor, offset);

		// vector is scaled in place, so any array shared through setVector or with the contour
		// surfaces changes too. Scale 2 turns (0,0,3) into (0,0,6). The offset below applies to
		// lowCenter only.
		if(scaleFactor != 1) {
			lowCenter[0] = lowCenter[0] * scaleFactor;
			lowCenter[1] = lowCenter[1] * scaleFactor;
			lowCenter[2] = lowCenter[2] * scaleFactor;

			vector[0] = vector[0] * scaleFactor;
			vector[1] = vector[1] * scaleFactor;
			vector[2] = vector[2] * scaleFactor;
		}

		if (offset != null) {
			lowCenter[0] = (float) (lowCenter[0] - offset[0]);
			lowCenter[1] = (float) (lowCenter[1] - offset[1]);
			lowCenter[2] = (float) (lowCenter[2] - offset[2]);
		}
	}

	@Override
	public void reposition(CVector3f centroid, float[] rot, float scale) {

		curve.reposition(centroid, rot, scale);

		CMat4 sMm1 = null;
		if (scale != 1)
			sMm1 = new CMat4().setToScaling(scale, scale, scale);

		CMat4 tMr1 = null; // compute rotation matrix
		if (rot != null) {
			CMat4 xRot = new CMat4().setToRotation(new CVector3f(1, 0, 0), rot[0]);
			CMat4 yRot = new CMat4().setToRotation(new CVector3f(0, 1, 0), rot[1]);
			CMat4 zRot = new CMat4().setToRotation(new CVector3f(0, 0, 1), rot[2]);
			// The rotation is the product xRot * yRot * zRot, applied after the scaling below.
			tMr1 = new CMat4().mul(xRot).mul(yRot).mul(zRot);
		}

		CVector3f inputCentroid = new CVector3f(lowCenter);
		CVector3f inputVector = new CVector3f(vector);
		CVector3f zeroCentroid = new CVector3f(0, 0, 0);

		if (sMm1 != null) {
			inputCentroid.mul(sMm1);
			zeroCentroid.mul(sMm1);
			inputVector.mul(sMm1);
		}

		if (tMr1 != null) {
			inputCentroid.mul(tMr1);
			zeroCentroid.mul(tMr1);
			inputVector.mul(tMr1);
		}

		// The centroid shift goes to the center only, never to the direction.
		if (centroid != null) {
			inputCentroid.add(centroid);
		}

		// the new vector is taken relative to the transformed origin
		lowCenter = inputCentroid.getCoord();
		vector = new float[]{inputVector.x - zeroCentroid.x, inputVector.y - zeroCentroid.y, inputVector.z - zeroCentroid.z};
	}

	public boolean isHole() {
		return isHole;
	}

	public void setHole(boolean hole) {
		isHole = hole;
	}
}

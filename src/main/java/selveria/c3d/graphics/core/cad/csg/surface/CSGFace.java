/*
 * Turns one contour curve and optional hole curves into a flat polygon mesh, plus an optional
 * single-point medial axis and face quantities. generateHyperObject first calls generateFace. That
 * method converts the contour to a point-string curve if needed and records whether its last point
 * repeats the first. It then emits the contour's vertices in reverse order as one concave polygon.
 * Each hole's vertices follow, each set forming a separate hole polygon tied to face 0. The
 * converted contour and the closed flag set there are later read by calculateProfileCenter, so
 * meshing must run before the center is computed. Transform calls are forwarded to the contour and
 * to every hole.
 */
package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.LHMS.IMeshFaceType;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.common.CVector3f;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A face solely defines a flat profile. Literally speaking it is NOT a 3D primitive nor a hyper-object. Rather it is a 2D profile. Thus this primitive will deliver a 2D profile in the hyper-object form
 */

public class CSGFace extends CSGSurface {

	/**
	 * Property names for setProperty, matched case-insensitively.
	 */
	public static final String CONTOUR = "CONTOUR";
	public static final String HOLE = "HOLE";
	private CSGCurve contourCurve;
	/**
	 * Set by checkIfClosed during meshing: true when the contour's first and last points are
	 * exactly equal, in which case the repeated end point is not emitted.
	 */
	private boolean closedSurface = false;
	/**
	 * Hole curves in insertion order; each valid one becomes one hole face, and duplicates are
	 * kept.
	 */
	private ArrayList<CSGCurve> holes = new ArrayList<CSGCurve>();

	public CSGFace(CSGCurve contour) {
		setContourCurve(contour);
	}

	public CSGFace(CSGCurve contour, CSGCurve[] holes) {
		setContourCurve(contour);
		setHoles(holes);
	}

	/**
	 * Leaves the contour null, so a contour must be set before generateHyperObject or generateFace
	 * throws when it calls a method on null.
	 */
	public CSGFace() {
		this(null);
	}

	public void setContourCurve(CSGCurve c) {
		contourCurve = c;
	}

	/**
	 * Appends to the existing holes rather than replacing them; a null array adds nothing.
	 */
	public void setHoles(CSGCurve[] h) {
		if (h != null) {
			holes.addAll(Arrays.asList(h));
		}
	}

	public void addHole(CSGCurve c) {
		holes.add(c);
	}

	public void removeHole(CSGCurve c) {
		holes.remove(c);
	}

	public CSGCurve getContourCurve() {
		return contourCurve;
	}

	/**
	 * Returns a fresh array, so changing it does not alter this face's hole list.
	 */
	public CSGCurve[] getHoles() {
		CSGCurve[] c = new CSGCurve[holes.size()];
		holes.toArray(c);
		return c;
	}

	@Override
	public CLHObject generateHyperObject(int objectIndex, int resolution,
			boolean generateMedialAxis) {
		// Must precede generateMedialAxis, because it stores the point-based contour and sets
		// closedSurface, which calculateProfileCenter casts and reads.
		CLHObject clhObject = generateFace(objectIndex, resolution);
		// set medial axis for the hyper-object identifies the object's critical
		// points
		if (generateMedialAxis)
			generateMedialAxis(clhObject);
		// calculate quantities using the generated mesh
		clhObject.addQuantityProperty(quantHelper.getFaceQuantities(this,
				(CLHMesh) clhObject));
		return clhObject;
	}

	/**
	 * The axis is degenerate: both ends sit at the contour's average point, with a fixed distance
	 * of 0.01.
	 */
	private void generateMedialAxis(CLHObject clhObject) {
		float[] c = calculateProfileCenter();
		CLHMedialAxis ma = new CLHMedialAxis(clhObject.getObjectID(),
				clhObject.getObjectID());
		CLHAxis point = new CLHAxis(0);
		point.setVert1(c[0], c[1], c[2]);
		point.setVert2(c[0], c[1], c[2]);
		point.setDistance(0.01f);
		ma.addAxis(point);
		clhObject.setMedialAxis(ma);
	}

	private CLHMesh generateFace(int objectIndex, int resolution) {
		// Stores the converted curve back, so the later casts in checkIfClosed and
		// calculateProfileCenter succeed.
		if (!(contourCurve instanceof CSGPointStringBasedCurve))
			contourCurve = contourCurve.generatePointBasedCurve();

		checkIfClosed();

		CLHMesh mesh = new CLHMesh(objectIndex, resolution);
		ArrayList<CLHMVertex> vertices = new ArrayList<CLHMVertex>();
		ArrayList<CLHMFace> faces = new ArrayList<CLHMFace>();

		CSGPointStringBasedCurve contour = (CSGPointStringBasedCurve) contourCurve;
		ArrayList<CSGVertex> pointList = contour.getPointString().getPointLists();

		// consider closed profile
		int count, length = pointList.size();
		// For example, 5 points whose last equals the first give count 4, i.e. a square without
		// its repeated corner.
		if (closedSurface)
			count = length - 1;
		else
			count = length;

		int vertexCount = 0;
		// Reverses the order: point count-1 becomes vertex 0, while hole points below are emitted
		// in forward order.
		for (int i = count - 1; i >= 0; i--) {
			CSGVertex p = pointList.get(i);
			CLHMVertex vertex = new CLHMVertex(vertexCount++, objectIndex,
					p.getX(), p.getY(), p.getZ());
			vertices.add(vertex);
		}

		// the contour face is always treated as concave
		CLHMFace cf = new CLHMFace(0, objectIndex, IMeshFaceType.POLYGON);

		cf.setConcave(true);
		for (int i = 0; i < vertexCount; i++)
			cf.addVertex(i);
		faces.add(cf);

		// check if there are holes
		int holeFaceIndex = -1, startPoint = vertexCount;
		for (CSGCurve h : holes) {
			CSGCurve hole;
			// Unlike the contour, a converted hole is not stored back, so conversion repeats on
			// each generation.
			if (h instanceof CSGPointStringBasedCurve)
				hole = h;
			else
				hole = h.generatePointBasedCurve();

			CSGPointStringBasedCurve pointStringCurve = (CSGPointStringBasedCurve) hole;

			pointList = pointStringCurve.getPointString().getPointLists();

			// holes with fewer than three points are skipped
			if (pointList.size() < 3)
				continue;

			boolean closedHole = checkHoleClosed(pointStringCurve);

			length = pointList.size();
			if (closedHole)
				count = length - 1;
			else
				count = length;
			for (int i = 0; i < count; i++) {
				CSGVertex p = pointList.get(i);
				CLHMVertex vertex = new CLHMVertex(vertexCount++, objectIndex,
						p.getX(), p.getY(), p.getZ());
				vertices.add(vertex);
			}
			CLHMFace chf = new CLHMFace(holeFaceIndex--, objectIndex, IMeshFaceType.POLYGON);
			chf.setHole(true);
			// Links the hole to the contour face, which always has index 0.
			chf.setHoleTo(0);
			for (int vi = startPoint; vi < vertexCount; vi++)
				chf.addVertex(vi);
			faces.add(chf);
			startPoint = vertexCount;
		}

		mesh.setVertices(vertices);
		mesh.setFaces(faces);
		return mesh;
	}

	private void checkIfClosed() {
		CSGPointStringBasedCurve contour = (CSGPointStringBasedCurve) contourCurve;
		ArrayList<CSGVertex> pointList = contour.getPointString().getPointLists();

		// Compares exactly with Float.compare, which treats NaN as equal to NaN and 0.0 as
		// different from -0.0; an empty point list throws here.
		CSGVertex p = pointList.get(pointList.size() - 1);
		CSGVertex s = pointList.get(0);
		if (Float.compare(p.getX(), s.getX()) == 0
				&& Float.compare(p.getY(), s.getY()) == 0
				&& Float.compare(p.getZ(), s.getZ()) == 0)
			closedSurface = true;
		else
			closedSurface = false;
	}

	private boolean checkHoleClosed(CSGPointStringBasedCurve hole) {
		ArrayList<CSGVertex> pointList = hole.getPointString().getPointLists();

		CSGVertex p = pointList.get(pointList.size() - 1);
		CSGVertex s = pointList.get(0);
		return (Float.compare(p.getX(), s.getX()) == 0
				&& Float.compare(p.getY(), s.getY()) == 0 && Float.compare(
					p.getZ(), s.getZ()) == 0);
	}

	private float[] calculateProfileCenter() {
		CSGPointStringBasedCurve contour = (CSGPointStringBasedCurve) contourCurve;

		ArrayList<CSGVertex> pointList = contour.getPointString().getPointLists();
		int numPoints = pointList.size();

		// Closed contours exclude the repeated end point, so (0,0),(2,0),(2,2),(0,2),(0,0)
		// averages the first four to (1,1).
		int count = numPoints;
		numPoints -= 1;
		if (!closedSurface)
			numPoints = count;

		float[] c = new float[3];
		for (int i = 0; i < numPoints; i++) {
			CSGVertex p = pointList.get(i);
			c[0] += p.getX();
			c[1] += p.getY();
			c[2] += p.getZ();
		}

		// A closed contour of a single point leaves numPoints at 0, giving NaN coordinates.
		c[0] /= numPoints;
		c[1] /= numPoints;
		c[2] /= numPoints;

		return c;
	}

	@Override
	public String getName() {
		return "CPolygon";
	}

	@Override
	public void updateSpatialPosition(float[] relSpace, float[] cameraPosition,
			double[] mvMatrix) {
		contourCurve.updateSpatialPosition(relSpace, cameraPosition, mvMatrix);
		for (CSGCurve hole : holes)
			hole.updateSpatialPosition(relSpace, cameraPosition, mvMatrix);
	}

	@Override
	public void reposition(float factor, double[] mvMatrix) {
		contourCurve.reposition(factor, mvMatrix);
		for (CSGCurve hole : holes)
			hole.reposition(factor, mvMatrix);
	}

	@Override
	public void reposition(CVector3f aspect, float[] relSpace, float zoom) {
		contourCurve.reposition(aspect, relSpace, zoom);
		for (CSGCurve hole : holes)
			hole.reposition(aspect, relSpace, zoom);
	}

	/**
	 * Mesh resolution comes only from the generateHyperObject argument.
	 */
	@Override
	public void setResolution(int res) {
		// not used here
	}

	@Override
	public void setHollow(boolean hollow) {
		// not used here
	}

	@Override
	public void setProperty(String propName, Object obj) {
		// Unknown names and non-curve values are ignored; a null name throws.
		if (propName.equalsIgnoreCase(CONTOUR)) {
			if (obj instanceof CSGCurve)
				setContourCurve((CSGCurve) obj);
		} else if (propName.equalsIgnoreCase(HOLE)) {
			if (obj instanceof CSGCurve)
				addHole((CSGCurve) obj);
		}
	}
}

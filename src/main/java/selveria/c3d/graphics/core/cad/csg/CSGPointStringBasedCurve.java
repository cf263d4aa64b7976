/*
 * Curve defined by an ordered CSGPointString and turned into a CLHMesh with one face.
 * generateHyperObject builds a polygon face from all points but the last, and
 * generateHyperAxisObject builds a line strip through every point. has3DistinctPoints checks
 * whether the string holds at least three different vertices, and the two applyTransformation
 * methods rewrite each vertex in place through CAlgebra.matrixVectorMult. All of them read the
 * pointString field, which the constructor or setPointString sets.
 */
package selveria.c3d.graphics.core.cad.csg;

import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.core.ILHGenerator;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.LHMS.IMeshFaceType;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;

public abstract class CSGPointStringBasedCurve extends CSGCurve implements ILHGenerator {

	protected CSGPointString pointString;

	public CSGPointStringBasedCurve() {
		super();
	}

	public CSGPointStringBasedCurve(CSGPointString pString) {
		this.setPointString(pString);
	}

	public void setPointString(CSGPointString pString) {
		this.pointString = pString;
	}

	public CSGPointString getPointString() {
		return pointString;
	}

	/**
	 * Scans in order, keeping the first point, then the first point unequal to it, then the first
	 * point unequal to both, using CSGVertex.equals. For example A,A,B,A,C gives A,B,C and true,
	 * while A,B,A,B gives false.
	 */
	public boolean has3DistinctPoints() {

		if (this.pointString == null) {
			return false;

		}

		CSGVertex[] pointLists = this.pointString.getPoints();
		if ((pointLists == null) || (pointLists.length < 3)) {
			return false;

		}

		CSGVertex[] distinctPoints = new CSGVertex[3];
		distinctPoints[0] = pointLists[0];

		for (int i = 1; i < pointLists.length; i++) {
			if (distinctPoints[1] == null) {
				if (!pointLists[i].equals(distinctPoints[0])) {
					distinctPoints[1] = pointLists[i];

				}
			} else if ((!pointLists[i].equals(distinctPoints[0])) && (!pointLists[i].equals(distinctPoints[1]))) {
				distinctPoints[2] = pointLists[i];

				break;

			}
		}

		return (distinctPoints[0] != null) && (distinctPoints[1] != null) && (distinctPoints[2] != null);

	}

	@Override
	public CLHObject generateHyperObject(int reference, int dimensionType, boolean cacheEnabled) {
		CLHMesh hmesh = new CLHMesh(reference, dimensionType);

		CSGVertex[] pointList = pointString.getPoints();

		ArrayList<CLHMVertex> vertices = new ArrayList<CLHMVertex>();
		ArrayList<CLHMFace> faces = new ArrayList<CLHMFace>();
		ArrayList<Integer> fVertices = new ArrayList<Integer>();

		int s = pointList.length;

		// the last point is skipped and the remaining ones are added in reverse order
		for (int i = s - 2; i >= 0; i--) {
			final CSGVertex p = pointList[i];
			// Each mesh vertex keeps its index in the point array as its id, so for five points
			// the face lists ids 3,2,1,0.
			vertices.add(new CLHMVertex(i, reference, p.getX(), p.getY(), p.getZ()));

			fVertices.add(i);
		}

		CLHMFace face = new CLHMFace(0, reference, IMeshFaceType.POLYGON);

		// More than four points leaves at least four face vertices once the last point is dropped,
		// so the face is flagged concave; four points (three face vertices) leave it unflagged.
		if (pointList.length > 4) {
			face.setConcave(true);
		}

		face.setMyVertices(fVertices);
		faces.add(face);

		hmesh.setVertices(vertices);
		hmesh.setFaces(faces);

		return hmesh;
	}

	public CLHObject generateHyperAxisObject(int reference, int dimensionType, boolean cacheEnabled) {
		CLHMesh hmesh = new CLHMesh(reference, dimensionType);

		CSGVertex[] pointList = pointString.getPoints();

		ArrayList<CLHMVertex> vertices = new ArrayList<CLHMVertex>();
		ArrayList<CLHMFace> faces = new ArrayList<CLHMFace>();
		ArrayList<Integer> fVertices = new ArrayList<Integer>();

		// Unlike generateHyperObject, no point is dropped and ids run from 0 to n-1 in the
		// original order.
		int index = 0;
		for (CSGVertex p : pointList) {
			vertices.add(new CLHMVertex(index, reference, p.getX(), p.getY(), p.getZ()));
			fVertices.add(index);
			index++;
		}

		CLHMFace face = new CLHMFace(0, reference, IMeshFaceType.LINE_STRIP);

		face.setMyVertices(fVertices);
		faces.add(face);

		hmesh.setVertices(vertices);
		hmesh.setFaces(faces);

		return hmesh;
	}

	public void applyTransformation(CMat4 transform) {
		CSGVertex[] vertices = this.pointString.getPoints();
		float[] oldCoords;
		CSGVertex v;

		for (int i = 0; i < vertices.length; i++) {
			v = vertices[i];

			oldCoords = v.getCoord();

			float[] newCoords = CAlgebra.matrixVectorMult(transform.val, oldCoords);

			// Only the first three components of the product are written back.
			v.setX(newCoords[0]);
			v.setY(newCoords[1]);
			v.setZ(newCoords[2]);

		}

	}

	/**
	 * Takes the raw matrix array and stores the whole product with setCoord. Iterating
	 * getPointLists touches the same vertex objects whether or not the reverse flag is set.
	 */
	public void applyTransformation(float[] transform) {

		for (CSGVertex v : this.pointString.getPointLists()) {
			float[] oldCoords = v.getCoord();
			float[] newCoords = CAlgebra.matrixVectorMult(transform, oldCoords);
			v.setCoord(newCoords);
		}

	}

}

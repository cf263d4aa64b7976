/*
 * Closed contour stored as a growable list of CSGVertex, filled by addVertex or by setProperty
 * with the name "vertex". orient reverses the list in place to reach a requested winding and
 * records that in inverted. getSize and getCenter measure the vertices, and the update and
 * reposition methods rewrite every vertex coordinate in place. generatePointBasedCurve passes the
 * same list, without copying it, into the point string it gives a CSGPolygon.
 */
package selveria.c3d.graphics.core.cad.csg.common;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.curve.CSGPolygon;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.util.ArrayList;
import java.util.Collections;

public class CSGContour extends CSGCurve {

	/**
	 * Set to true once orient reverses the vertices; nothing in this class sets it back to false.
	 */
	private boolean inverted = false;

	/** Defines its vertices */
	private ArrayList<CSGVertex> vertices = null;

	/** Constructor */
	public CSGContour() {
		this.vertices = new ArrayList<CSGVertex>(3);
	}

	/** add a vertex to the contour */
	public void addVertex(CSGVertex vertex) {
		this.vertices.add(vertex);
	}

	public ArrayList<CSGVertex> getVertices() {
		return vertices;
	}

	public void setVertices(ArrayList<CSGVertex> vertices) {
		this.vertices = vertices;
	}

	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve() {
		CSGPointString pointString = new CSGPointString(vertices);
		return new CSGPolygon(pointString);
	}

	@Override
	public void setProperty(String propertyName, Object value) {
		// Property names match case-insensitively; any other name, or a value that is not a
		// CSGVertex, is ignored.
		if (propertyName.equalsIgnoreCase("vertex")) {
			if (value instanceof CSGVertex) {
				vertices.add((CSGVertex) value);
			}
		}
	}

	/**
	 * Returns the bounding box's maximum distance over all vertices, or 0 when the list is null or
	 * holds fewer than three vertices.
	 */
	public float getSize() {
		CBoundingBox bbox = new CBoundingBox();

		if (vertices != null && vertices.size() >= 3) {
			for (CSGVertex v : vertices) {
				bbox.checkBounding(v.getX(), v.getY(), v.getZ());
			}

			bbox.computeDistance();
			return bbox.getMaxDistance();
		}

		return 0;
	}

	public void orient(CAlgebra.Winding orientation) {
		// We only reverse if the vertices number is equal or greater than
		// three vertices
		if (vertices.size() < 3)
			return;

		// The current winding comes from CAlgebra.getWinding2f, and reversing the order flips it.
		if (CAlgebra.getWinding2f(vertices, true) != orientation) {
			// reverse the coord array
			Collections.reverse(vertices);
			inverted = true;
		}
	}

	public boolean isInverted() {
		return inverted;
	}

	@Override
	public void updateSpatialPosition(float[] matrix, float[] translation, double[] offset) {

		// Each vertex is multiplied by the matrix, then the translation is added, then the offset
		// is subtracted; a null argument skips its step. The double offset narrows to float in the
		// compound subtraction.
		for (CSGVertex v : vertices) {

			float[] oldCoords = v.getCoord();

			if (matrix != null)
				oldCoords = CAlgebra.matrixVectorMult(matrix, oldCoords);

			if (translation != null) {

				oldCoords[0] = oldCoords[0] + translation[0];

				oldCoords[1] = oldCoords[1] + translation[1];

				oldCoords[2] = oldCoords[2] + translation[2];

			}

			if (offset != null) {
				oldCoords[0] -= offset[0];

				oldCoords[1] -= offset[1];

				oldCoords[2] -= offset[2];
			}

			v.setCoord(oldCoords);

		}
	}

	@Override
	public void reposition(float scale, double[] offset) {
		for (CSGVertex v : vertices) {

			float[] oldCoords = v.getCoord();

			// Scales about the origin, then subtracts the offset; for example (1,2,3) with scale 2
			// and offset (1,1,1) becomes (1,3,5).
			if (scale != 1)
				for (int coordIndex = 0; coordIndex < 3; coordIndex++)
					oldCoords[coordIndex] *= scale;

			if (offset != null) {
				oldCoords[0] -= offset[0];

				oldCoords[1] -= offset[1];

				oldCoords[2] -= offset[2];
			}

			v.setCoord(oldCoords);

		}

	}

	@Override
	public void reposition(CVector3f translation, float[] orientation, float scale) {
		CMat4 matScale = null;
		if (scale != 1) {
			matScale = new CMat4().setToScaling(scale, scale, scale);
		}

		CMat4 matRotation = null;
		if (orientation != null) {
			CMat4 Rx = new CMat4().setToRotation(new CVector3f(1, 0, 0), orientation[0]);
			CMat4 Ry = new CMat4().setToRotation(new CVector3f(0, 1, 0), orientation[1]);
			CMat4 Rz = new CMat4().setToRotation(new CVector3f(0, 0, 1), orientation[2]);
			// The rotation matrix is identity times Rx, Ry and Rz in that order, with angles from
			// orientation[0..2]. Each vertex is then scaled, rotated and translated in that order.
			matRotation = new CMat4().mul(Rx).mul(Ry).mul(Rz);
		}

		for (CSGVertex v : vertices) {

			float[] oldCoords = v.getCoord();
			CVector3f vS = new CVector3f(oldCoords);

			if (matScale != null)
				vS.mul(matScale);
			if (matRotation != null)
				vS.mul(matRotation);
			if (translation != null)
				vS.add(translation);

			v.setCoord(vS.getCoord());
		}

	}

	public CSGVertex getCenter() {
		float[] c = CAlgebra.center(vertices);
		return new CSGVertex(c[0], c[1], c[2]);
	}

	@Override
	public CSGPointStringBasedCurve generatePointBasedCurve(boolean applyTransform) {
		return null;
	}

	/**
	 * A contour always reports itself closed.
	 */
	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	public void setClosed() {

	}

	@Override
	public void setResolution(int res) {

	}

}

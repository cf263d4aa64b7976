/*
 * Segment between two CSGVertex endpoints, with a selection flag. comparePoint and
 * comparePointPrecision return the opposite endpoint when a point matches one end. projectOnLine
 * and getPointDistance work against the infinite line through both ends. The update and reposition
 * methods move both endpoints in place, using the same steps as the point-string classes.
 */
package selveria.c3d.graphics.core.cad.csg.common;

import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

public class CSGLine {

	private CSGVertex point1;
	private CSGVertex point2;
	private boolean selected = false;

	public CSGLine() {
	}

	public CSGLine(CSGVertex p1, CSGVertex p2) {
		this.point1 = p1;
		this.point2 = p2;
	}

	public CSGLine(float[] p1, float[] p2) {
		this.point1 = new CSGVertex(p1);
		this.point2 = new CSGVertex(p2);
	}

	/**
	 * Takes the first two points of the string, so the string needs at least two.
	 */
	public void setFromPointString(CSGPointString pString) {
		CSGVertex[] vertices = pString.getPoints();
		this.point1 = vertices[0];
		this.point2 = vertices[1];
	}

	/**
	 * @return the point1
	 */
	public CSGVertex getPoint1() {
		return point1;
	}

	/**
	 * @param point1
	 *            the point1 to set
	 */
	public void setPoint1(CSGVertex point1) {
		this.point1 = point1;
	}

	/**
	 * @return the point2
	 */
	public CSGVertex getPoint2() {
		return point2;
	}

	/**
	 * @param point2
	 *            the point2 to set
	 */
	public void setPoint2(CSGVertex point2) {
		this.point2 = point2;
	}

	/**
	 * Uses exact == on all three coordinates and returns null when neither end matches. point1 is
	 * tested first, so a line whose ends both equal p returns point2.
	 */
	public CSGVertex comparePoint(CSGVertex p) {
		if (point1.getX() == p.getX() && point1.getY() == p.getY() && point1.getZ() == p.getZ()) {
			return point2;
		} else if (point2.getX() == p.getX() && point2.getY() == p.getY() && point2.getZ() == p.getZ()) {
			return point1;
		}

		return null;
	}

	/**
	 * Like comparePoint but uses Float.compare, which treats NaN as equal to NaN and tells 0.0
	 * apart from -0.0.
	 */
	public CSGVertex comparePointPrecision(CSGVertex p) {
		if (Float.compare(point1.getX(), p.getX()) == 0 && Float.compare(point1.getY(), p.getY()) == 0
				&& Float.compare(point1.getZ(), p.getZ()) == 0) {
			return point2;
		} else if (Float.compare(point2.getX(), p.getX()) == 0 && Float.compare(point2.getY(), p.getY()) == 0
				&& Float.compare(point2.getZ(), p.getZ()) == 0) {
			return point1;
		}

		return null;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Perpendicular distance from p to the infinite line; for example (1,1,0) against the line
	 * from (0,0,0) to (2,0,0) gives 1.
	 */
	public float getPointDistance(CSGVertex p) {
		float[] pProjected = this.projectOnLine(p.getCoord());
		return CAlgebra.norm(CAlgebra.computeVector(p.getCoord(), pProjected));
	}

	/**
	 * The result is not clamped to the segment: with ends (0,0,0) and (2,0,0), the point (3,1,0)
	 * projects to (3,0,0).
	 */
	public float[] projectOnLine(float[] pointCoord) {
		if (CAlgebra.checkEquality(pointCoord, point1.getCoord()) || CAlgebra.checkEquality(pointCoord, point2.getCoord()))
			return pointCoord;

		float[] v1 = CAlgebra.computeVector(point1.getCoord(), point2.getCoord());
		float[] v2 = CAlgebra.computeVector(point1.getCoord(), pointCoord);

		double[] v1d = new double[] { v1[0], v1[1], v1[2] };
		double[] v2d = new double[] { v2[0], v2[1], v2[2] };

		double dot = CAlgebra.dotd(v1d, v2d);
		double norm1 = CAlgebra.normd(v1d);
		double norm2 = CAlgebra.normd(v2d);

		// cosA is the cosine of the angle at point1 between the line direction and the direction
		// to the point.
		double cosA = dot / (norm1 * norm2);

		// A cosA of exactly 1 means the point already lies on the line beyond point1, and 0 means
		// it is perpendicular at point1, so both cases skip the general formula.
		if (cosA == 1) {
			return pointCoord;
		} else if (cosA == 0) {
			return this.point1.getCoord();
		}

		// The factor norm2*cosA/norm1 equals dot/norm1^2. For ends (0,0,0) and (2,0,0) with point
		// (1,1,0), dot 2 and norm1 2 give 0.5, so the projection is (1,0,0).
		double[] v2d_projected = CAlgebra.multd(v1d, (norm2 * cosA) / norm1);

		float[] pointCoord_projected = new float[] { (float) (point1.getX() + v2d_projected[0]),
				(float) (point1.getY() + v2d_projected[1]), (float) (point1.getZ() + v2d_projected[2]) };
		return pointCoord_projected;

	}

	/**
	 * Each endpoint is multiplied by the matrix, then the translation is added, then the offset is
	 * subtracted; a null argument skips its step.
	 */
	public void updateSpatialPosition(float[] matrix, float[] translation, double[] offset) {

		float[] p1Coord = point1.getCoord();
		float[] p2Coord = point2.getCoord();

		if (matrix != null) {
			p1Coord = CAlgebra.matrixVectorMult(matrix, p1Coord);
			p2Coord = CAlgebra.matrixVectorMult(matrix, p2Coord);

		}

		if (translation != null) {

			p1Coord[0] = p1Coord[0] + translation[0];

			p1Coord[1] = p1Coord[1] + translation[1];

			p1Coord[2] = p1Coord[2] + translation[2];

			p2Coord[0] = p2Coord[0] + translation[0];

			p2Coord[1] = p2Coord[1] + translation[1];

			p2Coord[2] = p2Coord[2] + translation[2];

		}

		if (offset != null) {
			p1Coord[0] -= offset[0];

			p1Coord[1] -= offset[1];

			p1Coord[2] -= offset[2];

			p2Coord[0] -= offset[0];

			p2Coord[1] -= offset[1];

			p2Coord[2] -= offset[2];

		}

		point1.setCoord(p1Coord);
		point2.setCoord(p2Coord);

	}
	
	/**
	 * Scales both ends about the origin when scale is not 1, then subtracts the offset.
	 */
	public void reposition(float scale, double[] offset) {

		float[] p1Coord = point1.getCoord();
		float[] p2Coord = point2.getCoord();

		if (scale != 1) {
			p1Coord[0] *= scale;
			p1Coord[1] *= scale;
			p1Coord[2] *= scale;
			
			p2Coord[0] *= scale;
			p2Coord[1] *= scale;
			p2Coord[2] *= scale;
		}

		if (offset != null) {
			p1Coord[0] -= offset[0];
			p1Coord[1] -= offset[1];
			p1Coord[2] -= offset[2];
			
			p2Coord[0] -= offset[0];
			p2Coord[1] -= offset[1];
			p2Coord[2] -= offset[2];
		}

		point1.setCoord(p1Coord);
		point2.setCoord(p2Coord);

	}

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
			// The rotation is identity times Rx, Ry and Rz; both ends are then scaled, rotated and
			// translated in that order.
			matRotation = new CMat4().mul(Rx).mul(Ry).mul(Rz);
		}

		CVector3f vS1 = new CVector3f(point1.getCoord());
		CVector3f vS2 = new CVector3f(point2.getCoord());

		if (matScale != null) {
			vS1.mul(matScale);
			vS2.mul(matScale);
		}
		if (matRotation != null) {
			vS1.mul(matRotation);
			vS2.mul(matRotation);
		}
		if (translation != null) {
			vS1.add(translation);
			vS2.add(translation);
		}

		point1.setCoord(vS1.getCoord());
		point2.setCoord(vS2.getCoord());

	}
}

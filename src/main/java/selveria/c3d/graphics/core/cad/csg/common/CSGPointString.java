/*
 * Ordered list of CSGVertex forming a curve's points. getPoints copies the list into a fresh
 * array, while getPointLists returns the live list, or a new reversed list when the reverse flag
 * is set. The flag and reverse() are independent: reverse() reorders the stored list itself. The
 * update and reposition methods rewrite every vertex in place.
 */
package selveria.c3d.graphics.core.cad.csg.common;

import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class CSGPointString {

	protected ArrayList<CSGVertex> points = new ArrayList<CSGVertex>();
	protected boolean reverse = false;

	public CSGPointString() {
	}

	/**
	 * Keeps the given list itself, so later changes through either reference are shared.
	 */
	public CSGPointString(ArrayList<CSGVertex> vertices) {
		this.points = vertices;
	}

	public CSGPointString(CSGVertex[] vertices) {
		this.setPoints(vertices);
	}

	/**
	 * Appends to the current points rather than replacing them; null leaves them unchanged.
	 */
	public void setPoints(CSGVertex[] vertices) {

		if (vertices != null) {
			this.points.addAll(Arrays.asList(vertices));
		}

	}

	public void addPoint(CSGVertex vertex) {
		this.points.add(vertex);
	}

	/**
	 * @return the num Points.
	 */
	public int getNumPoints() {
		return points.size();
	}

	/**
	 * @return the points
	 */
	public CSGVertex[] getPoints() {
		// The array is new on each call but holds the same vertex objects, so editing a vertex
		// through it changes this string.
		CSGVertex[] pointList = new CSGVertex[points.size()];
		points.toArray(pointList);
		return pointList;
	}

	@Override
	public String toString() {
		if (this.points == null)
			return "";

		// The format is <(p0),(p1),...>, with each point written by its own toString; an empty
		// list gives <>.
		String tmp = "<";
		int size = this.points.size();

		for (int i = 0; i < size; i++) {
			tmp += "(" + this.points.get(i).toString() + ")";
			if (i < (size - 1))
				tmp += ",";
		}
		tmp += ">";
		return tmp;
	}

	/**
	 * @param vertices
	 *            the points to set
	 */
	public void setPoints(ArrayList<CSGVertex> vertices) {
		// Replaces the list by reference, unlike the array overload, which appends.
		this.points = vertices;
	}

	/**
	 * @return the pointLists
	 */
	public ArrayList<CSGVertex> getPointLists() {
		if (reverse) {
			ArrayList<CSGVertex> pointList_reverse = new ArrayList<CSGVertex>();

			// Together the two loops yield the full reverse. For 5 points the first loop adds
			// indices 4,3 and the second adds 2,1,0; for one point only the second loop runs, and
			// for none neither runs.
			for (int i = points.size() - 1; i > points.size() / 2; i--) {
				pointList_reverse.add(points.get(i));
			}
			for (int i = Math.min(points.size() / 2, points.size() - 1); i >= 0; i--) {
				pointList_reverse.add(points.get(i));
			}
			return pointList_reverse;

		}
		return points;
	}

	public boolean isReverse() {
		return reverse;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	/**
	 * Reorders the stored list in place and leaves the reverse flag unchanged.
	 */
	public void reverse() {
		Collections.reverse(this.points);
	}

	public void removeLastPoint() {
		// Does nothing on an empty string.
		if (this.points.size() > 0)
			points.remove(this.points.size() - 1);
	}

	public void updateSpatialPosition(float[] matrix, float[] translation, double[] offset) {

		for (CSGVertex p : points) {

			float[] oldCoords = p.getCoord();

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

			p.setCoord(oldCoords);

		}
	}

	public void reposition(float scale, double[] offset) {
		for (CSGVertex p : points) {

			float[] oldCoords = p.getCoord();

			if (scale != 1) {
				oldCoords[0] *= scale;
				oldCoords[1] *= scale;
				oldCoords[2] *= scale;
			}

			if (offset != null) {
				oldCoords[0] -= offset[0];
				oldCoords[1] -= offset[1];
				oldCoords[2] -= offset[2];
			}

			p.setCoord(oldCoords);

		}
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
			matRotation = new CMat4().mul(Rx).mul(Ry).mul(Rz);
		}

		for (CSGVertex p : points) {

			float[] oldCoords = p.getCoord();
			CVector3f vS = new CVector3f(oldCoords);

			if (matScale != null)
				vS.mul(matScale);
			if (matRotation != null)
				vS.mul(matRotation);
			if (translation != null)
				vS.add(translation);

			p.setCoord(vS.getCoord());

		}

	}

}

package selveria.c3d.graphics.core.hyper.utils;

import selveria.c3d.graphics.core.cad.bool.common.CSGBooleanUtils;
import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;

import com.selveria.c3d.graphics.core.map.C3DHyperMapComponent;

import java.util.ArrayList;

public class C2DAlgebra {

	/**
	 * Check whether the 2d point lies inside the outline of the given component.
	 * @param hotspot
	 * @param coord
	 */
	public static boolean checkInside(C3DHyperMapComponent hotspot, float[] coord) {
		ArrayList<CSGVertex> vertices = hotspot.getVertices();
		// Fewer than three vertices enclose no area, so the point counts as outside.
		if (vertices.size() < 3)
			return false;
		CSGLoops loops = new CSGLoops(0);
		CSGContour contour = new CSGContour();
		contour.setVertices(vertices);
		loops.addContour(contour);
		// Uses the first vertex's z so the test point lies in the outline's plane.
		int pointPos = CSGBooleanUtils.pointPosition2D(loops.getContours().get(0), new CSGVertex(coord[0], coord[1], vertices.get(0).getZ()), 0.001f);
		// Only -1 means outside; every other result counts as inside.
		return pointPos != -1;
	}
	
	/**
	 * Return the dot product of two 2d vectors.
	 * @param vec1
	 * @param vec2
	 */
	public static float dot(float[] vec1, float[] vec2) {
		return vec1[0] * vec2[0] + vec1[1] * vec2[1];
	}
	
	/**
	 * Return the normalized version of this vector.
	 * @param vec
	 * @return A new vector since it should not affect the current one.
	 */
	public static float[] normalize(float[] vec) {
		float[] result = new float[2];
		float len = (float) Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1]);
		// A zero-length vector yields {0, 0}, not NaN; {3, 4} has length 5 and becomes {0.6, 0.8}.
		if (len > 0) {
			result[0] = vec[0] / len;
			result[1] = vec[1] / len;
		}
		return result;
	}
}

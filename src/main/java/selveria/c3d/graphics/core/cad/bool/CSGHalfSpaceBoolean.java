package selveria.c3d.graphics.core.cad.bool;

import selveria.c3d.graphics.core.cad.bool.common.CSGBooleanUtils;
import selveria.c3d.graphics.core.cad.bool.common.CSGPolyCut;
import selveria.c3d.graphics.core.cad.csg.common.CSGLine;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.cad.csg.surface.CSGPolygonArray;
import selveria.c3d.graphics.core.common.CPlane;

import java.util.ArrayList;

/**
 * The CSGHalfSpaceBoolean will cut a mesh by a plane producing a half space mesh.
 *
 */
public class CSGHalfSpaceBoolean {
	/**
	 * The spatial tolerance.
	 */
	private float spatialE = 0.00001f;
	
	/**
	 * The mesh.
	 */
	private CSGPolygonArray mesh = new CSGPolygonArray();

	/**
	 * The resulting mesh.
	 */
	private CSGPolygonArray newMesh = new CSGPolygonArray();

	/**
	 * A CSGHalfSpaceBoolean explicit constructor.
	 * 
	 * @param polyArray
	 */
	public CSGHalfSpaceBoolean(CSGPolygonArray polyArray) {
		// Loop references are copied into this object's own list, so cutting never alters
		// polyArray's list, although the loops themselves are shared.
		mesh.getLoops().addAll(polyArray.getLoops());
	}
	
	/**
	 * The cut procedure that will cut the mesh by the plane and retain the specified
	 * direction of the cut.
	 * 
	 * If direction is false, the polygon will be cut and only the portion of the polygon
	 * with the same side as the plane normal will be retained.
	 * 
	 * If direction is true, the polygon will be cut and only the portion of the polygon
	 * in the opposite side of the plane normal will be retained.
	 * 
	 * @param plane The plane which will cut the polygon.
	 * @param direction The direction of the halfspace, same side or opposite side.
	 */
	public void cut(CPlane plane, boolean direction) {
		// A single polycut collects every trim line, so one cap loop can close the cut surface.
		CSGPolyCut polycut = new CSGPolyCut();
		CSGLine line;
		CSGLoops loop;
		ArrayList<CSGLoops> loops = mesh.getLoops();

		if (direction) {
			for (int i = 0; i <= loops.size() - 1; i++) {
				// Loops with no derivable plane are dropped from the result.
				if (CSGBooleanUtils.getPlaneFromLoop(loops.get(i), spatialE) == null) {
					continue;
				}

				// Skip intersection lines that are already used as trim lines.
				line = CSGBooleanUtils.getIntersectionLoopAndPlane(loops.get(i), plane, spatialE);
				// A loop that does not cross the plane, or whose crossing repeats an existing trim
				// line, is kept whole only when it lies entirely on the retained side.
				if (line == null ||
					CSGBooleanUtils.lineInsideLines(line, polycut.getTrimLines())) {
					if (CSGBooleanUtils.checkIfLoopOppositeSideAsPlaneNormal(loops.get(i), plane)) {
						if (loops.get(i)!= null) {
							newMesh.addLoop(loops.get(i));
						}
					} 
					continue;
				}

				polycut.addTrimLine(line);
				loop = CSGBooleanUtils.
					getLoopOppositeSideAsPlaneNormal(loops.get(i), line, plane, spatialE);
				if (loop != null) {
					newMesh.addLoop(loop);
				}
			}
		} else {
			for (int i = 0; i <= loops.size() - 1; i++) {
				if (CSGBooleanUtils.getPlaneFromLoop(loops.get(i), spatialE) == null) {
					continue;
				}

				// Skip intersection lines that are already used as trim lines.
				line = CSGBooleanUtils.getIntersectionLoopAndPlane(loops.get(i), plane, spatialE);
				if (line == null || 
					CSGBooleanUtils.lineInsideLines(line, polycut.getTrimLines())) {
					if (CSGBooleanUtils.checkIfLoopSameSideAsPlaneNormal(loops.get(i), plane)) {
						if (loops.get(i)!= null) {
							newMesh.addLoop(loops.get(i));
						}
					} 
					continue;
				}

				polycut.addTrimLine(line);
				loop = CSGBooleanUtils.getLoopSameSideAsPlaneNormal(loops.get(i), line, plane, spatialE);
				if (loop != null) {
					newMesh.addLoop(loop);
				}
			}
		}
		
		// The cap is built on the retained side: Front when direction is true, Back when false. No
		// cap is added when nothing crossed the plane.
		if (polycut.getTrimLines().size() > 0) {
			polycut.setLoop(null);
			CSGLoops rightLoop;
			if (direction) {
				rightLoop = polycut.generateLoop(null, CPlane.PlaneSide.Front, spatialE);
			} else {
				rightLoop = polycut.generateLoop(null, CPlane.PlaneSide.Back, spatialE);
			}
			if (rightLoop != null) {
				newMesh.addLoop(rightLoop);
			}
		}
	}

	/**
	 * Gets the mesh.
	 * 
	 * @return mesh the mesh.
	 */
	public CSGPolygonArray getMesh() {
		// Empty until cut runs. A second cut appends to the same result.
		return newMesh;
	}

}

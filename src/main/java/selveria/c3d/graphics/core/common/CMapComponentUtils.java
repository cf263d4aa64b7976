/*
 * Tests whether a 3D component or a 2D shape touches, or lies within, a list of map components,
 * each given by an XY bounding box and loops. The public isInside methods first filter by Z range
 * (for components only) and by XY bounding box. They then pass each element or curve to a private
 * check that classifies points against the first contour of the map component's loops with
 * CSGBooleanUtils.pointPosition2D, ignoring Z. Touch mode returns true on the first hit, while
 * contained mode needs every element inside some map component. Solid reuse elements are
 * approximated by a lazily built unit cylinder held in a static field and shared by both reuse
 * checks.
 */
package selveria.c3d.graphics.core.common;

import selveria.c3d.graphics.core.cad.bool.common.CSGBooleanUtils;
import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGLine;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.CHyperMeshCache;
import selveria.c3d.graphics.core.hyper.CHyperObject;
import selveria.c3d.graphics.core.hyper.CHyperSolidReuse;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.common.C3DUnitReuseGenerator;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.graphics.core.map.C3DHyperMapComponent;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class CMapComponentUtils {
	/**
	 * Unit cylinder mesh built on the first reuse check and kept for every later call; its
	 * vertices are the template each reuse check places with the reuse's scale, rotation and
	 * translation.
	 */
	private static CHyperMesh unitCylinder = null;
	
	/**
	 * Tolerance passed to every pointPosition2D call in this class.
	 */
	static float EPSILON;
	
	/**
	 * With inside false, returns true as soon as any element touches any map component; with
	 * inside true, returns true when every element is contained in at least one map component.
	 * diregardZ picks the Z rule: true needs the component's Z range within [zFrom, zTo], false
	 * needs only overlap.
	 */
	public static boolean isInside(ArrayList<C3DHyperMapComponent> mapCompList, C3DHyperComponent component, 
			boolean inside, boolean diregardZ, double zFrom, double zTo) {
		
		// A component with no bounding box, or one that fails the Z rule, is never inside in
		// either mode.
		if (disregardComponentZAxis(component.getBoundingBox(), diregardZ, zFrom, zTo))
			return false;
		
		int countInside = 0;
		// Holds the elements already counted, so an element inside two overlapping map components
		// raises countInside by one, not two.
		ArrayList<CHyperObject> counted = new ArrayList<CHyperObject>();
		for (C3DHyperMapComponent comp : mapCompList) {
			
			CSGLoops loops = comp.getLoop();
			CBoundingBox box = comp.getBoundingBox();
			
			// A component outside the XY box of a map component skips that map component only.
			if (isBoundingBoxOutside(component.getBoundingBox(), box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY())) {
				continue;
			}
			
			// Elements that are not a mesh cache, mesh or solid reuse match no branch, so in
			// contained mode they keep countInside below the element count.
			for (CHyperObject el : component.getElements()) {
					
				if (!inside) {				
					if (el instanceof CHyperMeshCache) {
						if (checkMeshCacheTouch(loops, (CHyperMeshCache)el, diregardZ, zFrom, zTo))
							return true;
					}
					else if (el instanceof CHyperMesh) {
						if (checkMeshTouch(loops, (CHyperMesh)el, diregardZ, zFrom, zTo)) {
							return true;
						}
					}
					else if (el instanceof CHyperSolidReuse) {
						CHyperSolidReuse reuse = (CHyperSolidReuse)el;
						if (checkReuseTouch(loops, reuse, diregardZ, zFrom, zTo))
							return true;
					}
				} 
				else {
					// A mesh cache contained in one map component makes the whole component count
					// as inside at once, without the remaining elements being checked.
					if (el instanceof CHyperMeshCache) {
						
						if (checkMeshCacheContained(loops, (CHyperMeshCache)el, diregardZ, zFrom, zTo))
							return true;
					}
					else if (el instanceof CHyperMesh) {
						if (!counted.contains(el) && checkMeshContained(loops, (CHyperMesh)el, diregardZ, zFrom, zTo)) {
							counted.add(el);
							countInside ++;
						}
					}
					else if (el instanceof CHyperSolidReuse) {
						CHyperSolidReuse reuse = (CHyperSolidReuse)el;
						if (!counted.contains(el) && checkReuseContained(loops, reuse, diregardZ, zFrom, zTo)) {
							counted.add(el);
							countInside ++;
						}
					}
				}
			}
		}
		
		// countInside counts each element contained in some map component once and is compared
		// with the element count after the loop.
		if (inside && countInside == component.getElements().length)
			return true;
		
		return false;
	}
	
	/**
	 * Same scheme for a 2D shape, per curve: touch mode returns on the first touching curve, and
	 * contained mode needs every curve of shape.getCurves() contained in some map component. No Z
	 * filter is applied to the shape.
	 */
	public static boolean isInside(ArrayList<C3DHyperMapComponent> mapCompList, CHyperShape2D shape, 
			boolean inside, boolean diregardZ, double zFrom, double zTo) {
		
		int countInside = 0;		
		ArrayList<CSGCurve> counted = new ArrayList<CSGCurve>();
		for (C3DHyperMapComponent comp : mapCompList) {
			CBoundingBox box = comp.getBoundingBox();
			
			if (isBoundingBoxOutside(shape.getBoundingBox(), box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY())) {
				continue;
			}
			
			CSGLoops loops = comp.getLoop();
			
			for (CSGCurve curve : shape.getCurves()) {
				if (!inside) {
					if (checkCurveTouch(loops, curve, diregardZ, zFrom, zTo)) {
						return true;
					}
				} else {
					if (!counted.contains(curve) && checkCurveContained(loops, curve, diregardZ, zFrom, zTo)) {
						counted.add(curve);
						countInside ++;
					}
				}
			}
		}
		
		// countInside counts each curve contained in some map component once and is compared with
		// the curve count after the loop.
		if (inside && countInside == shape.getCurves().size())
			return true;
		
		return false;
	}
	
	/**
	 * Samples the curve as a point string and requires every sample to be inside or on the first
	 * contour; a sampling exception or a null point array counts as not contained.
	 */
	private static boolean checkCurveContained(CSGLoops loops, CSGCurve curve, boolean diregardZ, double zFrom, double zTo) {
		CSGVertex[] vertices = null;
		try {
			vertices = curve.generatePointBasedCurve().getPointString().getPoints();
		} catch (Exception e) {
			return false;
		}
		if (vertices == null)
			return false;
		CSGContour contour = loops.getContours().get(0);
		for (CSGVertex vertex : vertices) {
			if (CSGBooleanUtils.pointPosition2D(contour, vertex, EPSILON) == CSGBooleanUtils.OUTSIDE)
				return false;
		}
		return true;
	}

	/**
	 * Uses only X and Y of each mesh vertex; one vertex outside the first contour makes the mesh
	 * not contained.
	 */
	private static boolean checkMeshContained(CSGLoops loops, CHyperMesh mesh, boolean ignore, double zFrom, double zTo) {
		
		CHMVertex[] vertices = mesh.getVertices();
		if (vertices == null)
			return false;
		
		CSGContour contour = loops.getContours().get(0);
		for (CHMVertex vertex : vertices) {
			if (CSGBooleanUtils.pointPosition2D(contour, new CSGVertex(vertex.getX(), vertex.getY(), 0), EPSILON) == CSGBooleanUtils.OUTSIDE)
				return false;
		}
		return true;
	}
	
	private static boolean checkMeshCacheContained(CSGLoops loops, CHyperMeshCache hyperMeshCache, boolean ignore, double zFrom, double zTo) {
		CSGContour contour = loops.getContours().get(0);
        FloatBuffer bufI = hyperMeshCache.getVertices();
        int numVertices = hyperMeshCache.getNumVertices();
        
        if (bufI == null)
            return false;

        // Vertices are packed three floats each: X and Y are read into the test vertex and the
        // third float is skipped afterwards, so vertex i occupies floats 3i to 3i+2.
        for (int i = 0; i < numVertices; i++) {
        	CSGVertex vertex = new CSGVertex(bufI.get(), bufI.get(), 0);
        	if (CSGBooleanUtils.pointPosition2D(contour, vertex, EPSILON) == CSGBooleanUtils.OUTSIDE) {
                // Rewinding before each return leaves the buffer position at zero for the next
                // reader of this mesh cache.
                bufI.rewind();
                return false;
            }
        	bufI.get();
        }
        bufI.rewind();
		
		return true;
	}
	
	/**
	 * A curve touches when a segment between consecutive sample points meets the loops within
	 * 0.0001, or when the first sample point lies inside the first contour.
	 */
	private static boolean checkCurveTouch(CSGLoops loops, CSGCurve curve, boolean diregardZ, double zFrom, double zTo) {
		CSGVertex[] vertices = null;
		try {
			vertices = curve.generatePointBasedCurve().getPointString().getPoints();
		} catch (Exception e) {
			return false;
		}
		if (vertices == null)
			return false;
		// For n samples this builds segments from 0–1 up to (n-2)–(n-1); with fewer than two
		// samples no test runs and the result is false.
		for (int i = 0; i < vertices.length - 1; i++) {
			CSGLine segment = (i == vertices.length-1) ? new CSGLine(vertices[i], vertices[0]) : 
				new CSGLine(vertices[i], vertices[i + 1]);
			if (CSGBooleanUtils.isIntersectsLoopsAndSegment(loops, segment, 0.0001f)) {
				return true;
			}
			
			/** check first point */
			if (CSGBooleanUtils.pointPosition2D(loops.getContours().get(0), vertices[0], EPSILON) == CSGBooleanUtils.INSIDE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any vertex inside or on the first contour counts as touching, since only OUTSIDE is passed
	 * over; it uses the same three-float stride and rewind as the contained check.
	 */
	private static boolean checkMeshCacheTouch(CSGLoops loops, CHyperMeshCache hyperMeshCache, boolean diregardZ, double zFrom, double zTo) {
		CSGContour contour = loops.getContours().get(0);

        FloatBuffer bufI = hyperMeshCache.getVertices();
        int numVertices = hyperMeshCache.getNumVertices();
        
        if (bufI == null)
            return false;

        for (int i = 0; i < numVertices; i++) {
        	CSGVertex vertex = new CSGVertex(bufI.get(), bufI.get(), 0);
        	if (CSGBooleanUtils.pointPosition2D(contour, vertex, EPSILON) != CSGBooleanUtils.OUTSIDE) {
                bufI.rewind();
                return true;
            }
        	bufI.get();
        }
        bufI.rewind();
        return false;
	}

	/**
	 * Any mesh vertex whose XY position is not OUTSIDE the first contour makes the mesh touch.
	 */
	private static boolean checkMeshTouch(CSGLoops loops, CHyperMesh mesh, boolean diregardZ, double zFrom, double zTo) {
		
		CHMVertex[] vertices = mesh.getVertices();
		if (vertices == null)
			return false;
		
		CSGContour contour = loops.getContours().get(0);
		for (CHMVertex vertex : vertices) {
			if (CSGBooleanUtils.pointPosition2D(contour, new CSGVertex(vertex.getX(), vertex.getY(), 0), EPSILON) != CSGBooleanUtils.OUTSIDE)
				return true;
		}
		return false;
	}
	
	/**
	 * Interval test in XY only: the box is outside when it lies wholly left of, right of, below or
	 * above the range, and a null box counts as outside. Example: a box over X 5 to 8 against maxX
	 * 4 gives bbMinX 5 > 4, so outside. Boxes that only share an edge are not outside.
	 */
	public static boolean isBoundingBoxOutside(CBoundingBox box, double minX, double minY, double maxX, double maxY) {
        if (box == null) return true;
        
        float bbMinX = box.getLow()[0];
        float bbMinY = box.getLow()[1];
        float bbMaxX = box.getHigh()[0];
        float bbMaxY = box.getHigh()[1];
               
        return bbMinX > maxX || bbMaxX < minX || bbMaxY < minY || bbMinY > maxY;
	}
	
	/**
	 * Returns true when the component should be skipped. Example with zFrom 0, zTo 4 and a box
	 * over Z 2 to 6: with requireZ true the box must fit, and 6 > 4, so it is skipped. With
	 * requireZ false the four tests look for any overlap, and minZ 2 lies in [0, 4], so it is
	 * kept.
	 */
	private static boolean disregardComponentZAxis(CBoundingBox box, boolean requireZ, double zFrom, double zTo) {
		if (box == null)
			return true;
		
		float _minZ = (float)zFrom;
		float _maxZ = (float)zTo;

		float minZ = box.getLow()[2];
    	float maxZ = box.getHigh()[2];
		
		if (requireZ) {
			if (minZ >= _minZ && maxZ <= _maxZ )
				return false;
			else return true; 
		} else {
			/**
			 * disregard when the z ranges do not overlap at all
			 */
			if (!((minZ >= _minZ && minZ <= _maxZ) || (maxZ >= _minZ && maxZ <= _maxZ) ||
					(_maxZ >= minZ && _maxZ <= maxZ) || (_minZ >= minZ && _minZ <= maxZ))) {
				return true;
			}
		} 
		
		return false;
	}
	
	/**
	 * Approximates the reuse solid by the unit cylinder placed with the reuse's transform, and
	 * reports touch when any placed vertex is inside or on the first contour in XY.
	 */
	private static boolean checkReuseTouch(CSGLoops loops, CHyperSolidReuse reuse, boolean diregardZ, double zFrom, double zTo) {
		if (unitCylinder == null) {
			unitCylinder = C3DUnitReuseGenerator.generateUnitCylinder(5);
		}
		
		CSGContour contour = loops.getContours().get(0);
		CHMVertex[] vertices = unitCylinder.getVertices();
		
		/** translate */
		float[] t = reuse.getTranslate();
		/** scale */
		float[] s = reuse.getScale();
		
		// The rotation matrix is built from the quaternion once and stored on the reuse, so later
		// checks of the same reuse use the stored matrix.
		if (reuse.getMatrix() == null) {
			reuse.setMatrix(reuse.getQuat().toMatrix());
		}
		for (int i = 0; i < vertices.length; i++) {
			CHMVertex vertex = vertices[i];
			
			float[] coord = vertex.getCoords();
			/** scale vertex */
			coord[0] *= s[0] * 0.05f;
			coord[1] *= s[1] * 0.05f;
			coord[2] *= s[2];
			
			/** rotate vertex */
			float[] rotVec = CAlgebra.matrixVectorMult(reuse.getMatrix(), coord);

			/** translate vertex */
			rotVec[0] += t[0];
			rotVec[1] += t[1];
			rotVec[2] += t[2];
			
			// The Z of the placed vertex is dropped, so only its XY footprint is classified.
			if (CSGBooleanUtils.pointPosition2D(contour, new CSGVertex(rotVec[0], rotVec[1], 0), EPSILON) != CSGBooleanUtils.OUTSIDE)
				return true;
		}
		return false;
	}
	
	/**
	 * Uses the same placement as the touch check, but every placed vertex must avoid OUTSIDE for
	 * the reuse to count as contained.
	 */
	private static boolean checkReuseContained(CSGLoops loops, CHyperSolidReuse reuse, boolean diregardZ, double zFrom, double zTo) {
		if (unitCylinder == null) {
			unitCylinder = C3DUnitReuseGenerator.generateUnitCylinder(5);
		}
		
		CHMVertex[] vertices = unitCylinder.getVertices();
		CSGContour contour = loops.getContours().get(0);
		
		/** translate */
		float[] t = reuse.getTranslate();
		/** scale */
		float[] s = reuse.getScale();
		
		if (reuse.getMatrix() == null) {
			reuse.setMatrix(reuse.getQuat().toMatrix());
		}
		for (int i = 0; i < vertices.length; i++) {
			CHMVertex vertex = vertices[i];
			
			float[] coord = vertex.getCoords();
			/** scale vertex */
			coord[0] *= s[0] * 0.05f;
			coord[1] *= s[1] * 0.05f;
			coord[2] *= s[2];
			
			/** rotate vertex */
			float[] rotVec = CAlgebra.matrixVectorMult(reuse.getMatrix(), coord);

			/** translate vertex */
			rotVec[0] += t[0];
			rotVec[1] += t[1];
			rotVec[2] += t[2];
			
			if (CSGBooleanUtils.pointPosition2D(contour, new CSGVertex(rotVec[0], rotVec[1], 0), EPSILON) == CSGBooleanUtils.OUTSIDE)
				return false;
		}
		return true;
	}
}

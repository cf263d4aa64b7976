package selveria.c3d.graphics.core.cad.bool;

import selveria.c3d.graphics.core.cad.bool.common.CSGBooleanUtils;
import selveria.c3d.graphics.core.cad.bool.common.CSGPolyCut;
import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGLine;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.cad.csg.surface.CSGPolygonArray;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.utils.CLHMConverter;
import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Surface whose generated mesh is the first operand minus the second. The two polycut maps hold
 * working state for one subtractOpening call at a time and are cleared when it returns.
 */
public class CSGBooleanSubtraction extends CSGSurface{
	/**
	 * The hollow flag.
	 */
	private boolean hollow;

	/**
	 * The resolution.
	 */
	private int resolution;
	
	/**
	 * The polycuts.
	 */
	private HashMap<CSGLoops, CSGPolyCut> polycuts = new HashMap<CSGLoops, CSGPolyCut>();

	/**
	 * The list of polycuts for the opening.
	 */
	private HashMap<CSGLoops, CSGPolyCut> opPolycuts = new HashMap<CSGLoops, CSGPolyCut>();

	/**
	 * The first operand or host object.
	 */
	private CSGSurface firstOperand = null;

	/**
	 * The second operand or opening object.
	 */
	private CSGSurface secondOperand = null;
	
	/**
	 * CSGBooleanSubtraction explicit constructor.
	 */
	public CSGBooleanSubtraction() {
		
	}
	
	/**
	 * CSGBooleanSubtraction explicit constructor.
	 */
	public CSGBooleanSubtraction(CSGSurface firstOperand, CSGSurface secondOperand) {
		this.firstOperand = firstOperand;
		this.secondOperand = secondOperand;
	}
	
	/**
	 * Resets the polycuts and the opPolycuts.
	 */
	private void reset() {
		polycuts.clear();
		opPolycuts.clear();
	}	
		
	/**
	 * Subtracts every opening from the mesh, one after another.
	 * 
	 * @param mesh The host mesh.
	 * @param openArr The opening meshes.
	 * @param spatialE The spatial tolerance.
	 * @param angleE The angular tolerance.
	 * @return the resulting mesh.
	 */
	public CLHMesh subtractOpenings(CSGPolygonArray mesh, ArrayList<CSGPolygonArray> openArr,
			float spatialE, float angleE) {
		// Openings are applied one after another, each to the result of the previous one.
		CSGPolygonArray newMesh = mesh;
		CPlane chopPlane;
		CSGPolygonArray result = null;
	
		for (CSGPolygonArray openMesh : openArr) {
			// Check if the opening can be used as a half space cutter.
			chopPlane = halfSpaceCuttingPlane(newMesh, openMesh, spatialE, angleE);
			if (chopPlane != null) {
				// The Boolean is unboxed when passed to cut, so a null side would throw
				// NullPointerException there.
				Boolean side = CSGBooleanUtils.findHalfSpaceSide(openMesh, chopPlane, angleE);
				CSGHalfSpaceBoolean op = new CSGHalfSpaceBoolean(newMesh);
				op.cut(chopPlane, side);
				result = op.getMesh();
			} else {
				// When subtraction fails or returns null, newMesh stays as it was, so this opening
				// is skipped and the remaining openings still run.
				try { result = subtractOpening(newMesh, openMesh, spatialE, angleE); }
				catch (Exception e) { 
					e.printStackTrace();
					reset();
					result = null;
				}
			}
			if (result != null) {
				newMesh = result;
			}
		}

		// With an empty openArr the host mesh is converted unchanged.
		return (CLHMesh) newMesh.generateHyperObject(0, 0, true);
	}

	/**
	 * Determines if the opening is a half space cutting tool, along with the 
	 * plane to cut the mesh from the opening.
	 * 
	 * @param mesh The mesh object.
	 * @param openMesh The opening mesh object.
	 * @param spatialE The spatial tolerance.
	 * @param angleE The angular tolerance.
	 * @return the cutting plane, or null if the opening is not a half space cutter.
	 */
	private CPlane halfSpaceCuttingPlane(CSGPolygonArray mesh, CSGPolygonArray openMesh,
			float spatialE, float angleE) {
		ArrayList<CSGLoops> openLoops = openMesh.getLoops();
		ArrayList<CSGLoops> loops = mesh.getLoops();
		CPlane cuttingPlane = null;
		int sameCutLoopIdx = -1;
		CSGLine intersection;

		// The opening qualifies only if every opening loop that crosses a host loop is coplanar
		// with the first such loop. If nothing crosses, the result is null and the full
		// subtraction is used.
		for (CSGLoops loop2 : openLoops) {
			for (CSGLoops loop1 : loops) {
				intersection = CSGBooleanUtils.getLoopsIntersection(loop2, loop1, spatialE, angleE);
				if (intersection != null) {
					// The first crossing loop becomes the reference plane; continue avoids
					// comparing it with itself.
					if (sameCutLoopIdx == -1) {
						sameCutLoopIdx = openLoops.indexOf(loop2);
						continue;
					}

					if (!CSGBooleanUtils.coPlanar(openLoops.get(sameCutLoopIdx), loop2, spatialE, angleE)) {
						return null;
					}
				}
			}
		}

		if (sameCutLoopIdx != -1) {
			cuttingPlane = CSGBooleanUtils.getPlaneFromLoop(openLoops.get(sameCutLoopIdx), angleE);
		}

		return cuttingPlane;
	}

	/**
	 * Computes the boolean subtraction between 2 CSGMeshObjects, this
	 * procedure will eliminate the area of the openMesh that intersects the mesh.
	 * 
	 * @param mesh The mesh from which the second mesh will be subtracted.
	 * @param openMesh The operand or opening mesh.
	 * @param spatialE The tolerance used to determine if 2 points are the same.
	 * @param angleE The tolerance used to determine if 2 planes are the same.
	 * @return The resulting boolean operation.
	 */
	public CSGPolygonArray subtractOpening(CSGPolygonArray mesh,
			CSGPolygonArray openMesh, float spatialE, float angleE) throws Exception {
		ArrayList<CSGLoops> meshLoops = mesh.getLoops();
		ArrayList<CSGLoops> openLoops = openMesh.getLoops();
		ArrayList<CSGLoops> newLoops = new ArrayList<CSGLoops>();
		// A shallow copy, so removals below leave openMesh's own loop list intact.
		ArrayList<CSGLoops> nonUsedOpenLoops = (ArrayList<CSGLoops>) openLoops.clone();
		ArrayList<CSGLoops> meshUsed = new ArrayList<CSGLoops>();
		ArrayList<CSGLoops> openUsed = new ArrayList<CSGLoops>();
		CSGPolygonArray result = new CSGPolygonArray();
		HashMap<CSGLoops, CSGLoops> clippedOpenLoops = new HashMap<CSGLoops, CSGLoops>();
		boolean used;
		CSGLoops newLoop;

		// Pass 1: an opening loop lying inside a coplanar host face is merged into that face. If
		// the merge yields null, the opening loop is dropped and the host face is still marked
		// used, so it is not copied unchanged later.
		for (int i = 0; i < openLoops.size(); i++) {
			used = false;
			for (int j = 0; j < meshLoops.size(); j++) {
				if (CSGBooleanUtils.coPlanar(meshLoops.get(j), openLoops.get(i), spatialE, angleE)) {
					if (CSGBooleanUtils.isOpeningInsideMesh(meshLoops.get(j), openLoops.get(i), angleE)) {
						newLoop = CSGBooleanUtils.combineCoPlanarLoops(meshLoops.get(j), openLoops.get(i), angleE);
						if (newLoop != null) {
							newLoops.add(newLoop);
							nonUsedOpenLoops.remove(openLoops.get(i));
							meshUsed.add(meshLoops.get(j));
							openUsed.add(openLoops.get(i));
						} else {
							nonUsedOpenLoops.remove(openLoops.get(i));
							meshUsed.add(meshLoops.get(j));
						}
						used = true;
						break;
					}
				}
			}
			// An opening loop on no host face but inside the host mesh is kept whole as a wall of
			// the hole.
			if (!used) {
				if (CSGBooleanUtils.loopInsidePolyArray(openLoops.get(i), mesh, angleE)) {
					newLoops.add(openLoops.get(i));
					nonUsedOpenLoops.remove(openLoops.get(i));
				}
			}
		}

		// If some opening loops still need to cut the host, the merged ones are added back so they
		// also trim host faces. They are never clipped themselves, as the openUsed check below
		// shows.
		if (nonUsedOpenLoops.size() != 0 && openUsed.size() != 0) {
			nonUsedOpenLoops.addAll(openUsed);
		}
		
		CSGLine intersc;
		CSGLoops rtn;
		// Pass 2: each host loop outside the opening is trimmed by every non-coplanar opening loop
		// it crosses. Trim lines go both to the host loop's polycut and to the opening loop's
		// polycut.
		for (int i = 0; i < meshLoops.size(); i++) {
			if (!CSGBooleanUtils.loopInsidePolyArray(meshLoops.get(i), openMesh, angleE)) {
				boolean intersectedLoops = false;
				for (int j = 0; j < nonUsedOpenLoops.size(); j++) {
					if (!CSGBooleanUtils.coPlanar(meshLoops.get(i), nonUsedOpenLoops.get(j), 
							spatialE, angleE)) {
						intersc = CSGBooleanUtils.getLoopsIntersection(meshLoops.get(i), 
								nonUsedOpenLoops.get(j), spatialE, angleE);
						if (intersc != null) {
							if (polycuts.get(meshLoops.get(i)) == null) {
								polycuts.put(meshLoops.get(i), 
										new CSGPolyCut(meshLoops.get(i)));
								// Only the first crossing creates the polycut, and that marks the
								// host loop as rebuilt rather than copied.
								intersectedLoops = true;
							}
							polycuts.get(meshLoops.get(i)).
								addTrimLine(intersc, 
										CSGBooleanUtils.getPlaneFromLoop(nonUsedOpenLoops.get(j), angleE));
							if (opPolycuts.get(nonUsedOpenLoops.get(j)) == null) {
								opPolycuts.put(nonUsedOpenLoops.get(j), 
										new CSGPolyCut());
							}
							opPolycuts.get(nonUsedOpenLoops.get(j)).
								addTrimLine(intersc);
							CPlane.PlaneSide side;
							// An opening loop already clipped by an earlier host face is clipped
							// further, so successive host faces narrow it step by step.
							if (clippedOpenLoops.get(nonUsedOpenLoops.get(j)) != null) {
								side = CSGBooleanUtils.
									findSide(mesh, clippedOpenLoops.get(nonUsedOpenLoops.get(j)),
										meshLoops.get(i), true, spatialE, angleE);
							} else {
								side = CSGBooleanUtils.
									findSide(mesh, nonUsedOpenLoops.get(j),
										meshLoops.get(i), true, spatialE, angleE);
							}
							CPlane plane = CSGBooleanUtils.getPlaneFromLoop(meshLoops.get(i), angleE);
							if (openUsed.indexOf(nonUsedOpenLoops.get(j)) == -1) {
								if (clippedOpenLoops.get(nonUsedOpenLoops.get(j)) != null) {
									rtn = CSGBooleanUtils.cutLoopByPlane(
										clippedOpenLoops.get(nonUsedOpenLoops.get(j)),
										intersc, plane, side, angleE);
								} else {
									rtn = CSGBooleanUtils.cutLoopByPlane(
										nonUsedOpenLoops.get(j), intersc, plane, side, angleE);
								}
								// A null clip discards any earlier clipped version of this opening
								// loop.
								if (rtn != null) {
									clippedOpenLoops.put(nonUsedOpenLoops.get(j), rtn);
								} else {
									if (clippedOpenLoops.get(nonUsedOpenLoops.get(j)) != null) {
										clippedOpenLoops.remove(nonUsedOpenLoops.get(j));
									}
								}
							}
						}
					}
				}
				// Host loops that were neither cut nor merged pass through unchanged.
				if (!intersectedLoops && meshUsed.indexOf(meshLoops.get(i)) == -1) {
					newLoops.add(meshLoops.get(i));
				}
			}
		}
		
		for (CSGLoops loop : clippedOpenLoops.keySet()) {
			newLoops.add(reversed(clippedOpenLoops.get(loop)));
		}

		Iterator<CSGLoops> meshIter = polycuts.keySet().iterator();
		while (meshIter.hasNext()) {
			CSGLoops loop = meshIter.next();
			CSGPolyCut polycut = polycuts.get(loop);
			CSGLoops loop1 = null;
			CPlane plane = polycut.getPlane();
			CPlane.PlaneSide openSide1 = null;
			// The side comes from the first remaining opening loop that is not on the polycut's
			// plane.
			if (plane != null) {
				for (int i = 0; i < nonUsedOpenLoops.size(); i++) {
					if (!CSGBooleanUtils.getPlaneFromLoop(nonUsedOpenLoops.get(i), angleE)
							.isEqual(plane, angleE, true)) {
						loop1 = nonUsedOpenLoops.get(i);
						break;
					}
				}
				openSide1 = CSGBooleanUtils.findSide(loop1, plane, false, angleE);
			}
			CSGLoops lop = polycut.generateLoop(openMesh, openSide1, angleE);
			if (lop != null) {
				newLoops.add(lop);
			}
		}

		// Trim lines of coplanar opening loops are gathered into one polycut, and the other entry
		// is removed, so only one loop is generated per plane.
		for (int i = 0; i < nonUsedOpenLoops.size(); i++) {
			for (int j = 0; j < nonUsedOpenLoops.size(); j++) {
				if (i == j) {
					continue;
				}
				if (!CSGBooleanUtils.coPlanar(nonUsedOpenLoops.get(i), 
						nonUsedOpenLoops.get(j), spatialE, angleE)) {
					continue;
				}
				if (opPolycuts.get(nonUsedOpenLoops.get(i)) != null
					&&
					opPolycuts.get(nonUsedOpenLoops.get(j)) != null) {
					opPolycuts.get(nonUsedOpenLoops.get(i))
						.addTrimlines(opPolycuts.get(nonUsedOpenLoops.get(j))
										.getTrimLines());
					opPolycuts.remove(nonUsedOpenLoops.get(j));
				}
			}
		}
		
		// Each remaining opening polycut builds its loop against the host mesh.
		for (CSGLoops cutLoop : opPolycuts.keySet()) {
			CSGPolyCut polycut = opPolycuts.get(cutLoop);
			newLoop = polycut.generateLoop(mesh, null, angleE);
			if (newLoop != null) {
				newLoops.add(newLoop);
			}
		}
		
		result.getLoops().addAll(newLoops);
		reset(); //Reset the polycuts and opPolycuts objects.
		return result;
	}

	/**
	 * A copy of the loop with each contour's vertices in reverse order: a face taken from the
	 * opening bounds the hole it leaves, so it faces into the opening.
	 */
	private static CSGLoops reversed(CSGLoops loop) {
		CSGLoops reversedLoop = new CSGLoops(10);
		for (CSGContour contour : loop.getContours()) {
			ArrayList<CSGVertex> vertices = new ArrayList<CSGVertex>(contour.getVertices());
			Collections.reverse(vertices);
			reversedLoop.addContourFromVertices(vertices);
		}
		return reversedLoop;
	}

	/**
	 * Analyzes the final mesh to see if some loop was left forever or if 
	 * the mesh it is bigger than the operand, or if the operand is the
	 * resulting mesh.
	 * 
	 * @param mesh1 The mesh from which the second mesh was cut
	 * @param mesh2 The operand or cutter mesh.
	 * @return The correct result mesh.
	 */
	private CSGPolygonArray fixMeshResult(CSGPolygonArray mesh1, 
			CSGPolygonArray mesh2) {
		CBoundingBox boundingBox1 = CSGBooleanUtils.getBoundingBox(mesh1);
		CBoundingBox boundingBox2 = CSGBooleanUtils.getBoundingBox(mesh2); 
		CSGPolygonArray result = new CSGPolygonArray();

		// Return the operand unchanged if it is not bigger than the mesh.
		if (boundingBox2.getWidth() <= boundingBox1.getWidth() && 
			boundingBox2.getHeight() <= boundingBox1.getHeight() && 
			boundingBox2.getDepth() <= boundingBox1.getDepth()) {
			return mesh2;
		}

		// Keep only the operand loops whose first contour lies inside the
		// bounding box of mesh1.
		for (CSGLoops loop2 : mesh2.getLoops()) {
			// Loops without contours are dropped from the result.
			if (loop2.getContours() == null ||
				loop2.getContours().size() == 0) {
				continue;
			}

			boolean pass = true;
			for (CSGVertex vertex2 : loop2.getContours().get(0).getVertices()) {
				if (!boundingBox1.contains(vertex2.getCoord())) {
					pass = false;
					break;
				}
			}

			if (pass) {
				result.addLoop(loop2);
			}
		}

		return result;
	}

	/**
	 * @param firstOperand the firstOperand to set
	 */
	private void setFirstOperand(CSGSurface firstOperand) {
		this.firstOperand = firstOperand;
	}

	/**
	 * @param secondOperand the secondOperand to set
	 */
	private void setSecondOperand(CSGSurface secondOperand) {
		this.secondOperand = secondOperand;
	}
	
	/**
	 * Generates the hyperObject.
	 * 
	 * @param u
	 * @param v
	 * @param quads
	 * @return hyperObj
	 */
	@Override
	public CLHObject generateHyperObject(int u, int v, boolean quads) {
		CLHMesh hyperObj =  null;
		// Both operands are regenerated on every call with the same u, v and quads. An operand
		// left unset by the default constructor throws NullPointerException here.
		CSGPolygonArray polyArr1 = CLHMConverter
				.convertMeshToPolyArray((CLHMesh) firstOperand.generateHyperObject(u, v, quads));
		CSGPolygonArray polyArr2 = CLHMConverter
				.convertMeshToPolyArray((CLHMesh) secondOperand.generateHyperObject(u, v, quads));
		ArrayList<CSGPolygonArray> polyArrs = new ArrayList<CSGPolygonArray>();
		polyArrs.add(polyArr2);
		// The same value is used as both the spatial and the angular tolerance.
		hyperObj = subtractOpenings(polyArr1, polyArrs, 0.0001f,
				0.0001f);
		
		if(hyperObj != null){
			hyperObj.setOriginalGeometry(this);
		}
		
		return hyperObj;
	}

	
	/**
	 * @param m the resolution to set
	 */
	@Override
	public void setResolution(int m) {
		this.resolution = m;
	}

	public int getResolution(){
		return this.resolution;
	}
	
	/**
	 * @param hollow the hollow flag to set
	 */
	@Override
	public void setHollow(boolean hollow) {
		this.hollow = hollow;
	}

	public boolean getHollow() {
		return this.hollow;
	}

	public CSGSurface getFirstOperand(){
		return firstOperand;
	}
	
	public CSGSurface getSecondOperand(){
		return secondOperand;
	}

	/**
	 * Sets a property.
	 * 
	 * @param property The property name.
	 * @param value The property value.
	 */
	@Override
	public void setProperty(String property, Object value) {
		// Names match ignoring case. A null property throws, and unknown names or non-CSGSurface
		// values are ignored.
		if (property.equalsIgnoreCase("FirstOperand")) {
			if (value instanceof CSGSurface) {
				setFirstOperand((CSGSurface)value);
			}
		} else if (property.equalsIgnoreCase("SecondOperand")) {
			if (value instanceof CSGSurface) {
				setSecondOperand((CSGSurface)value);
			}
		}
	}

	/**
	 * Gets the operation name.
	 * 
	 * @return The operation name.
	 */
	@Override
	public String getName() {
		return "Boolean";
	}
	
	/**
	 * The reposition function; does nothing for a boolean subtraction.
	 * 
	 * @param radians
	 * @param rot
	 */
	@Override
	public void reposition(float radians, double[] rot) {
	}

	/**
	 * The reposition function; does nothing for a boolean subtraction.
	 * 
	 * @param centralPoint
	 * @param offSet
	 * @param scaleFactor 
	 */
	@Override
	public void reposition(CVector3f centralPoint, float[] offSet, float scaleFactor) {
	}

	/**
	 * Updates the spatial position; does nothing for a boolean subtraction.
	 * 
	 * @param c
	 * @param n
	 * @param t
	 */
	@Override
	public void updateSpatialPosition(float[] c, float[] n, double[] t) {
	}

}

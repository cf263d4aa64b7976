/*
 * Computes measured quantities (heights, radii, areas, perimeters and volumes) for CSG surface
 * primitives and returns each one as a "Component_quantities" property record built by
 * createQuantity. Cone, cylinder, sphere and torus use closed-form formulas on their parameters.
 * The other shapes are measured as polygons, built from a mesh by processMesh or from a profile
 * curve, through getPolygonArrayArea, getPolygonPerimeter and getPolyhedronVolume.
 * getPolygonArrayArea appends one doubled area per polygon to the shared polygonsAreas list, and
 * getPolyhedronVolume clears that list, refills it for its own array and reads it back by index,
 * so both must walk the polygons in the same order. Four sided extrusions also use
 * calculateExtrudedFourSidedArea, which sorts side areas by direction through setSideArea and four
 * instance fields.
 */
package selveria.c3d.graphics.core.cad.csg.quantifier;

import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGPolygon;
import selveria.c3d.graphics.core.cad.csg.surface.CSGBSplineSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGBrepSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGCone;
import selveria.c3d.graphics.core.cad.csg.surface.CSGCylinder;
import selveria.c3d.graphics.core.cad.csg.surface.CSGExtrudedSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGFace;
import selveria.c3d.graphics.core.cad.csg.surface.CSGPolygonArray;
import selveria.c3d.graphics.core.cad.csg.surface.CSGRevolvedSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGRuledSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGSkewedCone;
import selveria.c3d.graphics.core.cad.csg.surface.CSGSphere;
import selveria.c3d.graphics.core.cad.csg.surface.CSGSweptSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGTorus;
import selveria.c3d.graphics.core.cad.csg.surface.CSGTriangularArray;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHProperty;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import java.util.ArrayList;

/**
 * Each instance holds scratch state (polygonsAreas and the four side-area fields) that its methods
 * overwrite during a call, so calls on one instance from several threads would interleave those
 * writes.
 */
public class CCSGQuantityHelper {
	final double PI = Math.PI;
	/**
	 * The cast makes the division floating point; 1 / 3 in int arithmetic would be 0 and would
	 * zero every cone and sphere volume.
	 */
	final double THIRD = (double) 1 / 3;
	final double SIXTH = (double) 1 / 6;

	/**
	 * Gate for every public get...Quantities method: when false they return an empty list without
	 * reading their arguments. The no-argument constructor leaves it false.
	 */
	private boolean isCalcEnabled;

	/**
	 * Side areas of a four sided extrusion, keyed by the direction of each side's normal.
	 * setSideArea writes them and calculateExtrudedFourSidedArea zeroes them first and then copies
	 * them into its result.
	 */
	private double leftExtArea;
	private double rightExtArea;
	private double frontExtArea;
	private double backExtArea;

	/**
	 * Holds one entry per polygon measured by getPolygonArrayArea, in the same order. Each entry
	 * is twice that polygon's area, and negative for holes. getPolyhedronVolume reads entry i as
	 * the area of polygon i and then clears the list. Each volume call refills the list for its
	 * own polygon array first. Entries left by area calls that have no volume call stay until
	 * reset() or the next volume call.
	 */
	private ArrayList<Float> polygonsAreas;

	/**
	 * Quantities stay disabled with this constructor, because isCalcEnabled keeps its default
	 * false.
	 */
	public CCSGQuantityHelper() {
		this.polygonsAreas = new ArrayList<Float>();
	}

	public CCSGQuantityHelper(boolean isCalcEnabled) {
		this.polygonsAreas = new ArrayList<Float>();
		this.isCalcEnabled = isCalcEnabled;
	}

	/**
	 * Height is the distance between the top and bottom centres, and the radii are taken as
	 * absolute values, so negative parameters still give positive sizes.
	 */
	public ArrayList<CLHCompositeProperty> getConeQuantities(CSGCone unitCone) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			double r1 = Math.abs(unitCone.getTopRadius());
			double r2 = Math.abs(unitCone.getBottomRadius());
			double height = Math.abs(CAlgebra.computeLength(unitCone.getTopCenter().getCoord(),
					unitCone.getBottomCenter().getCoord()));

			double surfaceArea = getConeArea(r1, r2, height);
			double volume = getConeVolume(r1, r2, height);

			list.add(createQuantity("height", String.valueOf(height)));
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));
			list.add(createQuantity("volume", String.valueOf(volume)));

			// Only one radius is reported: the top one when the bottom radius is 0 (a cone with
			// its apex at the bottom), otherwise the bottom one, even when both are non-zero.
			if (r2 == 0) {
				list.add(createQuantity("radius_top", String.valueOf(r1)));
			} else {
				list.add(createQuantity("radius_bottom", String.valueOf(r2)));
			}
		}
		return list;
	}

	/**
	 * Example: radius 1 and height 2 give surface area 2π·1·2 + 2π·1 = 6π and volume 2π; the area
	 * counts both end caps.
	 */
	public ArrayList<CLHCompositeProperty> getCylinderQuantities(CSGCylinder unitCylinder) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			double radius = Math.abs(unitCylinder.getRadius());
			double height = Math.abs(unitCylinder.getHeight());

			double surfaceArea = getCylinderArea(radius, height);
			double volume = getCylinderVolume(radius, height);

			list.add(createQuantity("radius", String.valueOf(radius)));
			list.add(createQuantity("height", String.valueOf(height)));
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));
			list.add(createQuantity("volume", String.valueOf(volume)));
		}
		return list;
	}

	/**
	 * Example: radius 3 gives area 4π·9 = 36π and volume (4/3)π·27 = 36π.
	 */
	public ArrayList<CLHCompositeProperty> getSphereQuantities(CSGSphere unitSphere) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			double radius = Math.abs(unitSphere.getArcRadius());

			double surfaceArea = getSphereArea(radius);
			double volume = getSphereVolume(radius);

			// Both values are halved, so a semi-sphere reports half of the curved area with no
			// flat disc added: 18π and 18π for radius 3.
			if (unitSphere.isSemiSphere()) {
				surfaceArea /= 2;
				volume /= 2;
			}

			list.add(createQuantity("radius", String.valueOf(radius)));
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));
			list.add(createQuantity("volume", String.valueOf(volume)));
		}
		return list;
	}

	/**
	 * The polygons held by unitPolygonArray are used when there are any; otherwise baseMesh is
	 * converted, so baseMesh must be usable whenever the array is empty.
	 */
	public ArrayList<CLHCompositeProperty> getPolygonArrayrQuantities(CSGPolygonArray unitPolygonArray, CLHMesh baseMesh) {

		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {

			CSGPolygonArray csgMesh;
			if (unitPolygonArray.getPolygons().length != 0) {
				csgMesh = unitPolygonArray;
			} else {
				csgMesh = processMesh(baseMesh);
			}
			double surfaceArea = getPolygonArrayArea(csgMesh);
			double volume = getPolyhedronVolume(csgMesh);

			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));
			list.add(createQuantity("volume", String.valueOf(volume)));
		}
		return list;
	}

	/**
	 * Example: origin-to-circle-centre distance 5 and circle radius 2 give a = 1, inner radius 4
	 * and outer radius 6, so area π²(36 − 16) = 20π² and volume π²·10·4/4 = 10π².
	 */
	public ArrayList<CLHCompositeProperty> getTorusQuantities(CSGTorus unitTorus) {

		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			float[] circleCenter = unitTorus.getCircleCenter();
			double circleRadius = Math.abs(unitTorus.getCircleRadius());
			float[] origin = unitTorus.getOrigin();
			double r = Math.abs(CAlgebra.computeLength(origin, circleCenter));
			// Half of the circle radius is both subtracted from and added to the centre distance,
			// and the two results feed the torus formulas as inner and outer radius.
			double a = 0.5 * circleRadius;
			double sphereRadius_1 = r - a;
			double sphereRadius_2 = Math.abs(CAlgebra.computeLength(origin, circleCenter)) + a;


			double surfaceArea = getTorusArea(sphereRadius_1, sphereRadius_2);
			double volume = getTorusVolume(sphereRadius_1, sphereRadius_2);

			list.add(createQuantity("radius_major", String.valueOf(sphereRadius_2)));
			list.add(createQuantity("radius_minor", String.valueOf(sphereRadius_1)));
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));
			list.add(createQuantity("volume", String.valueOf(volume)));
		}
		return list;
	}

	/**
	 * The profile curve is sampled into a polygon. A profile of exactly four points is measured
	 * analytically along the extrusion vector, and any other profile is measured on the
	 * tessellated baseMesh.
	 */
	public ArrayList<CLHCompositeProperty> getExtrudedSurfaceQuantities(CSGExtrudedSurface unitSurface,
			CLHMesh baseMesh) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			CSGPolygon polygon = new CSGPolygon(unitSurface.getCurve().generatePointBasedCurve().getPointString());
			float[] vector = unitSurface.getVector();
			boolean isClosed = unitSurface.isClosedSurface();

			// four sided surface
			if (polygon.getNumPoints() == 4) {
				// Result layout: 0 top, 1 bottom, 2 left, 3 right, 4 front, 5 back, 6 sum of the
				// side areas, 7 profile perimeter. Entries equal to 0 are left out of the list
				// below.
				double[] areaArray = calculateExtrudedFourSidedArea(polygon, vector);

				if (areaArray[0] != 0) {
					list.add(createQuantity("area_top", String.valueOf(areaArray[0])));
				}
				if (areaArray[1] != 0) {
					list.add(createQuantity("area_bottom", String.valueOf(areaArray[1])));
				}
				if (areaArray[2] != 0) {
					list.add(createQuantity("area_left", String.valueOf(areaArray[2])));
				}
				if (areaArray[3] != 0) {
					list.add(createQuantity("area_right", String.valueOf(areaArray[3])));
				}
				if (areaArray[4] != 0) {
					list.add(createQuantity("area_front", String.valueOf(areaArray[4])));
				}
				if (areaArray[5] != 0) {
					list.add(createQuantity("area_back", String.valueOf(areaArray[5])));
				}
				if (areaArray[7] != 0) {
					list.add(createQuantity("perimeter", String.valueOf(areaArray[7])));
				}

				// Top and bottom share this value because the bottom is the same profile moved
				// along the vector.
				double topBottomArea = areaArray[0];

				// Volume and the capped surface area need a closed profile with both end faces.
				// The profile area is scaled by |n·v̂| so that multiplying by |v| gives area times
				// perpendicular height. Example: area 4, normal (0,0,1), vector (3,0,4): 4·0.8·5 =
				// 16 = 4·4.
				if (isClosed && unitSurface.isHasLowerFace() && unitSurface.isHasTopFace()) {
					if (areaArray[6] != 0) {
						list.add(createQuantity("surface_area", String.valueOf(areaArray[6] + (2 * topBottomArea))));
					}

					// volume
					double volume = getExtrudedVolume(topBottomArea
							* Math.abs(CAlgebra.dot(calculateSurfaceNormal(polygon), CAlgebra.normalize(vector))),
							vector);
					list.add(createQuantity("volume", String.valueOf(volume)));
				} else {
					if (areaArray[6] != 0) {
						list.add(createQuantity("surface_area", String.valueOf(areaArray[6])));
					}
				}
			} else {
				// Non-quad profiles are measured on the mesh. The mesh is the only source for
				// surface area and volume, and the profile polygon gives only area_profile and
				// perimeter.
				CSGPolygonArray polygonArray = processMesh(baseMesh);

				// surface area
				double surfaceArea = getPolygonArrayArea(polygonArray);
				list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));

				if (isClosed) {
					// Fewer than three points enclose no area, so profile area and perimeter are
					// skipped, but the volume check below still runs.
					if (polygon.getNumPoints() >= 3) {
						CSGPolygonArray ppa = new CSGPolygonArray();
						ppa.addPolygon(polygon);

						// profile
						double areaProfile = getPolygonArrayArea(ppa);
						list.add(createQuantity("area_profile", String.valueOf(areaProfile)));

						// perimeter
						double perimeterProfile = getPolygonPerimeter(ppa);
						list.add(createQuantity("perimeter", String.valueOf(perimeterProfile)));
					}
					// volume
					if (unitSurface.isHasLowerFace() && unitSurface.isHasTopFace()) {
						double volume = getPolyhedronVolume(polygonArray);
						list.add(createQuantity("volume", String.valueOf(volume)));
					}
				}
			}
		}
		return list;
	}

	/**
	 * Surface area and volume come from the mesh. Profile measures and volume are added only for a
	 * closed surface, and unlike extrusions no end-face flags are checked.
	 */
	public ArrayList<CLHCompositeProperty> getRevolvedSurfaceQuantities(CSGRevolvedSurface unitSurface,
			CLHMesh baseMesh) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			CSGPolygon polygon = new CSGPolygon(unitSurface.getCurve().generatePointBasedCurve().getPointString());

			boolean isClosed = unitSurface.isClosedSurface();

			CSGPolygonArray polygonArray = processMesh(baseMesh);

			// surface area
			double surfaceArea = getPolygonArrayArea(polygonArray);
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));

			if (isClosed) {
				if (polygon.getNumPoints() >= 3) {
					CSGPolygonArray ppa = new CSGPolygonArray();
					ppa.addPolygon(polygon);

					// profile
					double areaProfile = getPolygonArrayArea(ppa);
					list.add(createQuantity("area_profile", String.valueOf(areaProfile)));

					// perimeter
					double perimeterProfile = getPolygonPerimeter(ppa);
					list.add(createQuantity("perimeter", String.valueOf(perimeterProfile)));
				}
				// volume
				double volume = getPolyhedronVolume(polygonArray);
				list.add(createQuantity("volume", String.valueOf(volume)));
			}
		}
		return list;
	}

	/**
	 * isClosedSurface returns one flag per section, and volume is reported only when every section
	 * is closed and both end faces exist. An empty flag list counts as all closed.
	 */
	public ArrayList<CLHCompositeProperty> getSweptSurfaceQuantities(CSGSweptSurface unitSurface, CLHMesh baseMesh) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {

			ArrayList<Boolean> isClosed = unitSurface.isClosedSurface();

			CSGPolygonArray polygonArray = processMesh(baseMesh);

			// surface area
			double surfaceArea = getPolygonArrayArea(polygonArray);
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));

			boolean hasOpenSection = isClosed.contains(false);

			if (!hasOpenSection && unitSurface.isLowFace() && unitSurface.isTopFace()) {
				// volume
				double volume = getPolyhedronVolume(polygonArray);
				list.add(createQuantity("volume", String.valueOf(volume)));
			}
		}
		return list;
	}

	/**
	 * Each end curve is measured on its own when it has at least three points and is closed.
	 * Volume needs both ends closed, whatever their point counts.
	 */
	public ArrayList<CLHCompositeProperty> getRuledSurfaceQuantities(CSGRuledSurface unitSurface, CLHMesh baseMesh) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			CSGPolygon polygon_start = new CSGPolygon(
					unitSurface.getBeginningCurve().generatePointBasedCurve().getPointString());
			CSGPolygon polygon_end = new CSGPolygon(
					unitSurface.getEndingCurve().generatePointBasedCurve().getPointString());
			boolean isClosed_begin = polygon_start.isClosed();
			boolean isClosed_end = polygon_end.isClosed();

			CSGPolygonArray polygonArray = processMesh(baseMesh);

			// surface area
			double surfaceArea = getPolygonArrayArea(polygonArray);
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));

			if (polygon_start.getNumPoints() >= 3 && isClosed_begin) {
				CSGPolygonArray ppa = new CSGPolygonArray();
				ppa.addPolygon(polygon_start);

				// profile
				double areaProfile = getPolygonArrayArea(ppa);
				list.add(createQuantity("area_start", String.valueOf(areaProfile)));

				// perimeter
				double perimeterProfile = getPolygonPerimeter(ppa);
				list.add(createQuantity("perimeter_start", String.valueOf(perimeterProfile)));
			}

			if (polygon_end.getNumPoints() >= 3 && isClosed_end) {
				CSGPolygonArray ppa = new CSGPolygonArray();
				ppa.addPolygon(polygon_end);

				// profile
				double areaProfile = getPolygonArrayArea(ppa);
				list.add(createQuantity("area_end", String.valueOf(areaProfile)));

				// perimeter
				double perimeterProfile = getPolygonPerimeter(ppa);
				list.add(createQuantity("perimeter_end", String.valueOf(perimeterProfile)));
			}

			if (isClosed_begin && isClosed_end) {
				// volume
				double volume = getPolyhedronVolume(polygonArray);
				list.add(createQuantity("volume", String.valueOf(volume)));
			}
		}
		return list;
	}

	/**
	 * The mesh is measured as a closed solid with no openness check, so an open mesh still gets a
	 * volume value.
	 */
	public ArrayList<CLHCompositeProperty> getBSplineQuantities(CSGBSplineSurface unitSurface, CLHMesh baseMesh) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			CSGPolygonArray polygonArray = processMesh(baseMesh);

			// surface area
			double surfaceArea = getPolygonArrayArea(polygonArray);
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));

			// volume
			double volume = getPolyhedronVolume(polygonArray);
			list.add(createQuantity("volume", String.valueOf(volume)));
		}
		return list;
	}

	/**
	 * Same mesh-based measuring as the B-spline case: surface area and volume, with no openness
	 * check.
	 */
	public ArrayList<CLHCompositeProperty> getBrepSurfaceQuantities(CSGBrepSurface unitSurface, CLHMesh baseMesh) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			CSGPolygonArray polygonArray = processMesh(baseMesh);

			// surface area
			double surfaceArea = getPolygonArrayArea(polygonArray);
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));

			// volume
			double volume = getPolyhedronVolume(polygonArray);
			list.add(createQuantity("volume", String.valueOf(volume)));
		}
		return list;
	}

	/**
	 * A face reports area and the summed perimeter of every mesh polygon, with no volume. An edge
	 * shared by two polygons is counted once in each.
	 */
	public ArrayList<CLHCompositeProperty> getFaceQuantities(CSGFace unitFace, CLHMesh baseMesh) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			CSGPolygonArray polygonArray = processMesh(baseMesh);

			// surface area
			double surfaceArea = getPolygonArrayArea(polygonArray);

			// perimeter
			double perimeter = getPolygonPerimeter(polygonArray);
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));
			list.add(createQuantity("perimeter", String.valueOf(perimeter)));
		}
		return list;
	}

	/**
	 * Triangles from the mesh go through the same area and volume path as other polygons, each
	 * taking the three-vertex branch.
	 */
	public ArrayList<CLHCompositeProperty> getTriangularArrayQuantities(CSGTriangularArray unitTriArray,
			CLHMesh baseMesh) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			CSGPolygonArray polygonArray = processMesh(baseMesh);

			// surface area
			double surfaceArea = getPolygonArrayArea(polygonArray);

			// volume
			double volume = getPolyhedronVolume(polygonArray);

			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));
			list.add(createQuantity("volume", String.valueOf(volume)));
		}
		return list;
	}

	/**
	 * Area and volume come from the mesh, but height and the reported radius come from the
	 * primitive's parameters, using the same radius rule as getConeQuantities.
	 */
	public ArrayList<CLHCompositeProperty> getSkewedConeQuantities(CSGSkewedCone unitSkewedCone, CLHMesh baseMesh) {
		ArrayList<CLHCompositeProperty> list = new ArrayList<CLHCompositeProperty>();
		if (isCalcEnabled) {
			CSGPolygonArray polygonArray = processMesh(baseMesh);

			double surfaceArea = getPolygonArrayArea(polygonArray);
			double volume = getPolyhedronVolume(polygonArray);
			double r1 = Math.abs(unitSkewedCone.getTopRadius());
			double r2 = Math.abs(unitSkewedCone.getBottomRadius());

			list.add(createQuantity("height", String.valueOf((double) Math.abs(CAlgebra
					.computeLength(unitSkewedCone.getTopCenter().getCoord(), unitSkewedCone.getBottomCenter().getCoord()))
					)));
			list.add(createQuantity("surface_area", String.valueOf(surfaceArea)));
			list.add(createQuantity("volume", String.valueOf(volume)));

			if (r2 == 0) {
				list.add(createQuantity("radius_top", String.valueOf(r1)));
			} else {
				list.add(createQuantity("radius_bottom", String.valueOf(r2)));
			}
		}
		return list;
	}

	/**
	 * A zero radius means a cone: base disc plus lateral area πr·slant. Example r1 = 3, r2 = 0, h
	 * = 4: slant 5, area π·3·(3 + 5) = 24π. Otherwise it is a frustum: both discs plus π(r1 +
	 * r2)·slant, with slant √(h² + (r1 − r2)²).
	 */
	private double getConeArea(double r1, double r2, double h) {
		double area;
		if (r2 == 0) {
			area = PI * r1 * (r1 + Math.sqrt(Math.pow(h, 2) + Math.pow(r1, 2)));
		} else if (r1 == 0) {
			area = PI * r2 * (r2 + Math.sqrt(Math.pow(h, 2) + Math.pow(r2, 2)));
		} else {
			double temp;
			// Puts the larger radius in r1. The frustum formula's terms give the same value either
			// way.
			if (r1 < r2) {
				temp = r1;
				r1 = r2;
				r2 = temp;
			}
			area = PI * ((r1 * r1) + (r2 * r2) + ((r1 + r2) * Math.sqrt(Math.pow(h, 2) + Math.pow(r1 - r2, 2))));
		}
		return area;
	}

	/**
	 * Example: cone r = 3, h = 4 gives (1/3)π·9·4 = 12π. Frustum r1 = 2, r2 = 1, h = 3 gives 3π(4
	 * + 1 + 2)/3 = 7π.
	 */
	private double getConeVolume(double r1, double r2, double h) {
		double volume;
		if (r2 == 0) {
			volume = (THIRD * PI * Math.pow(r1, 2)) * h;
		} else if (r1 == 0) {
			volume = (THIRD * PI * Math.pow(r2, 2)) * h;
		} else {
			double temp;
			if (r1 < r2) {
				temp = r1;
				r1 = r2;
				r2 = temp;
			}
			volume = (h * PI * (Math.pow(r1, 2) + Math.pow(r2, 2) + (r1 * r2)) * THIRD);
		}
		return volume;
	}

	/**
	 * Lateral area 2πrh plus two end caps of πr² each.
	 */
	private double getCylinderArea(double r1, double h) {
		return (2 * PI * r1 * h) + (2 * PI * (Math.pow(r1, 2)));
	}

	private double getCylinderVolume(double r1, double h) {
		return (h * PI * Math.pow(r1, 2));
	}

	private double getSphereArea(double r1) {
		return (4 * PI * Math.pow(r1, 2));
	}

	private double getSphereVolume(double r1) {
		return ((4 * THIRD) * PI * Math.pow(r1, 3));
	}

	/**
	 * Torus area from inner radius r1 and outer radius r2, π²(r2² − r1²). This equals 4π²·R·a with
	 * R = (r1 + r2)/2 and a = (r2 − r1)/2.
	 */
	private double getTorusArea(double r1, double r2) {
		return (Math.pow(PI, 2) * (Math.pow(r2, 2) - Math.pow(r1, 2)));
	}

	/**
	 * Equals 2π²·R·a² with R = (r1 + r2)/2 and a = (r2 − r1)/2.
	 */
	private double getTorusVolume(double r1, double r2) {
		return (Math.pow(PI, 2) * (r2 + r1) * Math.pow(r2 - r1, 2)) / 4;
	}

	/**
	 * Shoelace area using only X and Y, so Z is ignored and a polygon tilted out of the XY plane
	 * gives its projected area. Needs a non-empty point list, because index 0 is read first.
	 */
	private double getPolygonArea2D(CSGPolygon polygon) {
		ArrayList<CSGVertex> vertices = new ArrayList<CSGVertex>(polygon.getPoints());
		int arrayCount = vertices.size();
		double area = 0;
		int j = 0, k = 2;

		// to make first and last points same.
		CSGVertex pFirst = vertices.get(0);
		CSGVertex pLast = vertices.get(arrayCount - 1);

		// Appends the first vertex to a copy of the list when the ends differ, and otherwise drops
		// the repeated end from the count, so the wrap-around terms below can index one past it.
		if (!(isVertexEqual(pFirst, pLast))) {
			vertices.add(vertices.get(0));
		} else {
			arrayCount--;
		}
		// Sums x_i·(y_{i+1} − y_{i−1}) for interior vertices, with j = i − 1 and k = i + 1. Unit
		// square (0,0),(1,0),(1,1),(0,1): i = 1 adds 1·(1 − 0), i = 2 adds 1·(1 − 0), i = 3 adds
		// 0.
		for (int i = 1; i < arrayCount; i++, j++, k++) {
			area += vertices.get(i).getX()
					* (vertices.get(k).getY() - vertices.get(j).getY());
		}
		// Index arrayCount holds vertex 0 again, so this adds the i = 0 term x_0·(y_1 − y_last).
		// For the square it adds 0, the total is 2, and the area is 1.
		area = area + (vertices.get(arrayCount).getX()
				* (vertices.get(1).getY() - vertices.get(arrayCount - 1).getY()));
		return Math.abs(area / 2);
	}

	/**
	 * Each polygon's contribution is twice its area from cross-product magnitudes, holes are
	 * subtracted, and the total is halved at the end. Works in full 3D, unlike getPolygonArea2D.
	 */
	private double getPolygonArrayArea(CSGPolygonArray unitPolygonArray) {
		double area = 0;
		ArrayList<CSGPolygon> unitPolygons = unitPolygonArray.getPolygonArray();
		int arrayCount = unitPolygons.size();

		for (int i = 0; i < arrayCount; i++) {
			CSGPolygon polygonUnit = unitPolygons.get(i);
			ArrayList<CSGVertex> unitVertexArray = polygonUnit.getPoints();
			int vertexCount = unitVertexArray.size();
			double partialArea = 0;

			// Degenerate polygons still add a 0 entry to polygonsAreas, so the list keeps one
			// entry per polygon.
			if (vertexCount < 3) {
				partialArea = 0;
			} else if (vertexCount == 4) {
				partialArea = fourPointsPolygonArea(polygonUnit);
				if (polygonUnit.isHole()) {
					partialArea = -partialArea;
				}
			} else if (vertexCount != 3) {
				int j;
				// Both branches give j = floor((n − 1)/2): n = 5 gives 2, n = 6 gives 2, n = 7
				// gives 3.
				if (vertexCount % 2 == 0) {
					j = (int) Math.floor((vertexCount - 1) * 0.5);
				} else {
					j = (int) Math.floor((vertexCount - 1) * 0.5);
				}

				partialArea = 0;
				for (int k = 1; k <= j - 1; k++) {
					int n;
					// For even n the last piece is the quad (v0, v_{2j−1}, v_{2j}, v_{n−1}). For
					// odd n, using v0 as v2c turns it into the triangle (v0, v_{2j−1}, v_{2j}).
					// Example n = 6, j = 2: quads v0..v3 and v0,v3,v4,v5.
					if (vertexCount % 2 == 0) {
						n = vertexCount - 1;
					} else {
						n = 0;
					}
					float[] v1a = unitVertexArray.get(0).getCoord();
					float[] v1b = unitVertexArray.get(2 * k).getCoord();
					float[] v1c = unitVertexArray.get(2 * k + 1).getCoord();
					float[] v2a = unitVertexArray.get(2 * k - 1).getCoord();
					float[] v2b = unitVertexArray.get(2 * j).getCoord();
					float[] v2c = unitVertexArray.get(n).getCoord();
					float[] v2d = unitVertexArray.get(2 * j - 1).getCoord();

					// Cross product of the diagonals v_{2k} − v0 and v_{2k+1} − v_{2k−1}.
					float[] twoTriangles = CAlgebra.cross(CAlgebra.sub(v1b, v1a), CAlgebra.sub(v1c, v2a));
					// In the last iteration the closing piece's vector is added before the norm is
					// taken, so the two pieces combine into one magnitude.
					if (k == j - 1) {
						twoTriangles = CAlgebra.add(twoTriangles,
								CAlgebra.cross(CAlgebra.sub(v2b, v1a), CAlgebra.sub(v2c, v2d)));
					}
					// The absolute value is taken per iteration, so each piece counts as positive
					// before the hole sign flips it.
					double trianglesArea = Math.abs(CAlgebra.norm(twoTriangles));
					if (polygonUnit.isHole()) {
						trianglesArea = -trianglesArea;
					}
					partialArea += trianglesArea;
				}
			} else {
				partialArea = trianglePolygonArea(polygonUnit);
				if (polygonUnit.isHole()) {
					partialArea = -partialArea;
				}
			}

			// Stored as float, so volumes computed from these entries lose precision compared with
			// the double total.
			polygonsAreas.add((float) partialArea);
			area += partialArea;
		}
		// Halving turns the sum of doubled areas into the real area.
		area = area * 0.5;
		return area;
	}

	/**
	 * Unit square: diagonals (1,1,0) and (−1,1,0) give a cross product of length 2, twice the
	 * area. The caller halves it.
	 */
	private double fourPointsPolygonArea(CSGPolygon polygonUnit1) {
		ArrayList<CSGVertex> vertices = polygonUnit1.getPoints();
		float[] P1 = vertices.get(0).getCoord();
		float[] P2 = vertices.get(1).getCoord();
		float[] P3 = vertices.get(2).getCoord();
		float[] P4 = vertices.get(3).getCoord();

		return Math.abs(CAlgebra.norm(CAlgebra.cross(CAlgebra.sub(P3, P1), CAlgebra.sub(P4, P2))));
	}

	/**
	 * Twice the triangle's area, halved later by getPolygonArrayArea.
	 */
	private double trianglePolygonArea(CSGPolygon polygonUnit1) {
		ArrayList<CSGVertex> vertices = polygonUnit1.getPoints();
		float[] P1 = vertices.get(0).getCoord();
		float[] P2 = vertices.get(1).getCoord();
		float[] P3 = vertices.get(2).getCoord();

		return Math.abs(CAlgebra.norm(CAlgebra.cross(CAlgebra.sub(P2, P1), CAlgebra.sub(P3, P1))));
	}

	/**
	 * Divergence theorem: V = (1/3)·Σ A_i·(p_i·n_i), with p_i any vertex of polygon i. The stored
	 * entries are 2A_i, so the sum is scaled by 1/6. Unit cube: the faces at x = 1, y = 1 and z =
	 * 1 each add 1·2, the others add 0, and 6/6 gives 1.
	 */
	private double getPolyhedronVolume(CSGPolygonArray polygonArray) {
		ArrayList<CSGPolygon> polygons = polygonArray.getPolygonArray();
		// Clearing first drops entries left by earlier area calls, so index i matches polygon i of
		// this array.
		polygonsAreas.clear();
		getPolygonArrayArea(polygonArray);

		// Normals are listed one per polygon in the same order, so both lists are read with the
		// same index i.
		ArrayList<float[]> polygonNormals = calculatePolygonSurfaceNormal(polygons);

		double volume = 0;

		for (int i = 0; i < polygons.size(); i++) {
			CSGPolygon polygon = polygons.get(i);
			ArrayList<CSGVertex> vertices = polygon.getPoints();
			// Polygons under three vertices have a 0 area entry and a placeholder normal, so
			// skipping them keeps the sum unchanged.
			if (vertices.size() < 3) {
				continue;
			}

			float[] polygonNormal = polygonNormals.get(i);

			float[] normal_vector;

			// The scale is the stored doubled area, matched by index, from the
			// getPolygonArrayArea call on this same array at the start of this method.
			normal_vector = CAlgebra.mult(polygonNormal, polygonsAreas.get(i));

			CSGVertex firstvertex = vertices.get(0);

			float[] tempvec = firstvertex.getCoord();

			// Hole entries are negative, so holes subtract their part.
			volume += CAlgebra.dot(tempvec, normal_vector);
		}

		// Leaves the shared list empty for the next caller.
		polygonsAreas.clear();
		volume *= this.SIXTH;
		// Face winding decides the sign of each normal, and the absolute value makes the result
		// positive when all faces wind the same way.
		volume = Math.abs(volume);

		return volume;
	}

	/**
	 * Normal from the first three vertices, cross(v1 − v0, v2 − v0) normalized, so it follows the
	 * polygon's winding.
	 */
	private ArrayList<float[]> calculatePolygonSurfaceNormal(ArrayList<CSGPolygon> polygons) {
		ArrayList<float[]> polygonNormals = new ArrayList<float[]>();

		for (int i = 0; i < polygons.size(); i++) {
			CSGPolygon polygon = polygons.get(i);

			ArrayList<CSGVertex> vertices = polygon.getPoints();

			// A placeholder is added rather than skipping, so this list stays index-aligned with
			// the polygons and with polygonsAreas.
			if (vertices.size() < 3) {
				float normal[] = new float[] { 0.0f, 0.0f, 1.0f };
				polygonNormals.add(normal);
				continue;
			}

			CSGVertex startPoint = vertices.get(0);

			float[] A = vertices.get(1).getCoord();
			float[] B = vertices.get(2).getCoord();
			float[] C = startPoint.getCoord();

			float[] normal = CAlgebra.cross(CAlgebra.sub(A, C), CAlgebra.sub(B, C));

			normal = CAlgebra.normalize(normal);

			polygonNormals.add(normal);
		}

		return polygonNormals;
	}

	/**
	 * Sums consecutive edge lengths and then the edge from the last point back to the first. Each
	 * polygon must have at least one point.
	 */
	private double getPolygonPerimeter(CSGPolygonArray unitPolygonArray) {
		ArrayList<CSGPolygon> polygonArray = unitPolygonArray.getPolygonArray();
		double perimeter = 0;

		for (int i = 0; i < polygonArray.size(); i++) {
			CSGPolygon polygon = polygonArray.get(i);
			ArrayList<CSGVertex> vertices = polygon.getPoints();
			// Number of edges between consecutive points: a four-point square has three here, and
			// the closing edge brings its perimeter to 4.
			int vertexCount = vertices.size() - 1;

			float[] startPoint = vertices.get(0).getCoord();

			double sum = 0;
			for (int j = 0; j < vertexCount; j++) {
				float[] pointA = vertices.get(j + 1).getCoord();
				float[] pointB = vertices.get(j).getCoord();
				float[] pointAB = CAlgebra.sub(pointA, pointB);

				float length = CAlgebra.norm(pointAB);

				sum += length;
			}

			// When the last point repeats the first, this closing edge has length 0 and adds
			// nothing.
			float[] vector = CAlgebra.sub(vertices.get(vertexCount).getCoord(), startPoint);
			float closingEdgeLength = CAlgebra.norm(vector);

			perimeter += sum + closingEdgeLength;
		}

		return perimeter;
	}

	/**
	 * Returns {profile area, side area, perimeter}. The side area is the sum of one quad per
	 * profile edge, each swept along vector.
	 */
	public double[] getExtrudedArea(CSGPolygon topPolygon, float vector[]) {
		double a, b, c = 0;

		// Unlike the perimeter and the side quads, this area is measured in the XY plane only.
		a = getPolygonArea2D(topPolygon);

		CSGPolygonArray ppa = new CSGPolygonArray();
		ppa.addPolygon(topPolygon);
		b = getPolygonPerimeter(ppa);

		ArrayList<CSGVertex> vertices = topPolygon.getPoints();
		CSGPolygonArray polygonArray = new CSGPolygonArray();
		ppa.removePolygon(topPolygon);

		double perimeter = 0;
		// Each quad has corners (p_i, p_{i+1}, p_{i+1}+v, p_i+v). Example: edge (0,0,0)–(1,0,0)
		// with v = (0,0,2) gives area 2.
		for (int i = 0; i < vertices.size() - 1; i++) {
			// four sides polygons
			CSGVertex th1 = vertices.get(i);
			CSGVertex th2 = vertices.get(i + 1);
			CSGVertex tb1 = new CSGVertex(CAlgebra.add(th2.getCoord(), vector));
			CSGVertex tb2 = new CSGVertex(CAlgebra.add(th1.getCoord(), vector));

			CSGPolygon quadPolygon = new CSGPolygon();
			quadPolygon.addVertex(th1);
			quadPolygon.addVertex(th2);
			quadPolygon.addVertex(tb1);
			quadPolygon.addVertex(tb2);

			polygonArray.addPolygon(quadPolygon);
			// The array holds just this quad, so the call returns its area alone. Each call also
			// appends an entry to polygonsAreas, which stays until a volume call or reset.
			perimeter = getPolygonArrayArea(polygonArray);
			polygonArray.removePolygon(quadPolygon);
			c += perimeter;
		}
		// closing polygon
		CSGVertex closeHead = vertices.get(vertices.size() - 1);
		CSGVertex closeEnd = vertices.get(0);
		CSGVertex closeEnd1 = new CSGVertex(CAlgebra.add(vertices.get(0).getCoord(), vector));
		CSGVertex closeHead1 = new CSGVertex(CAlgebra.add(vertices.get(vertices.size() - 1).getCoord(), vector));

		CSGPolygon closingPolygon = new CSGPolygon();
		closingPolygon.addVertex(closeHead);
		closingPolygon.addVertex(closeEnd);
		closingPolygon.addVertex(closeEnd1);
		closingPolygon.addVertex(closeHead1);

		polygonArray.addPolygon(closingPolygon);
		perimeter = getPolygonArrayArea(polygonArray);
		polygonArray.removePolygon(closingPolygon);
		c += perimeter;

		// Area is at index 0, side area at index 1 and perimeter at index 2.
		return new double[] { a, c, b };

	}

	/**
	 * Product of the area and the vector's length. Callers pass an area already scaled by the
	 * normal's cosine, so the product is an oblique prism's volume.
	 */
	public double getExtrudedVolume(double crossSectionArea, float vector[]) {
		double a = crossSectionArea, b;

		b = CAlgebra.norm(vector);
		return a * b;
	}

	/**
	 * Builds one polygon per mesh face by looking up each vertex index in the mesh's vertex list,
	 * keeping face order. An index outside that list throws.
	 */
	public CSGPolygonArray processMesh(CLHMesh v) {

		CSGPolygonArray polygonArray = new CSGPolygonArray();

		ArrayList<CLHMFace> faces = v.getFaces();
		ArrayList<CLHMVertex> vertices = v.getVertices();

		for (int i = 0; i < faces.size(); i++) {

			CLHMFace face = faces.get(i);

			ArrayList<Integer> vertexIndexArray = face.getMyVertices();
			CSGPolygon polygon = new CSGPolygon();
			// The hole flag carries over so that area and volume subtract hole faces.
			polygon.setHole(face.isHole());

			for (int j = 0; j < vertexIndexArray.size(); j++) {
				int index = vertexIndexArray.get(j);
				CLHMVertex vertex = vertices.get(index);
				float[] vertexCoordinate = vertex.getCoord();

				CSGVertex vtx = new CSGVertex(vertexCoordinate);
				polygon.addVertex(vtx);
			}

			polygonArray.addPolygon(polygon);
		}

		return polygonArray;
	}

	/**
	 * Computes the areas of a four sided profile extruded along a vector.
	 * 
	 * @param polygonUnit
	 *            the four sided profile
	 * @param endVector
	 *            the extrusion vector
	 * @return top, bottom, left, right, front and back areas, the side surface
	 *         area and the profile perimeter
	 */
	public double[] calculateExtrudedFourSidedArea(CSGPolygon polygonUnit, float[] endVector) {

		// The profile alone in the array gives its area, halved from the diagonal formula, and its
		// perimeter including the closing edge.
		CSGPolygonArray polygonArray = new CSGPolygonArray();
		polygonArray.addPolygon(polygonUnit);
		double topBottomArea = getPolygonArrayArea(polygonArray);
		double perimeter = getPolygonPerimeter(polygonArray);
		// Removing each polygon after measuring keeps the array to one polygon, so every area call
		// measures only the current quad.
		polygonArray.removePolygon(polygonUnit);

		ArrayList<CSGVertex> vertices = polygonUnit.getPoints();

		// four sides polygons
		CSGVertex e1 = vertices.get(0);
		CSGVertex e2 = vertices.get(1);
		CSGVertex e3 = new CSGVertex(CAlgebra.add(e2.getCoord(), endVector));
		CSGVertex e4 = new CSGVertex(CAlgebra.add(e1.getCoord(), endVector));

		CSGPolygon quadPolygon1 = new CSGPolygon();
		quadPolygon1.addVertex(e1);
		quadPolygon1.addVertex(e2);
		quadPolygon1.addVertex(e3);
		quadPolygon1.addVertex(e4);

		polygonArray.addPolygon(quadPolygon1);
		double area1 = getPolygonArrayArea(polygonArray);
		// The normal is taken from e1, e2 and e2+v, so its direction depends on the edge's
		// direction around the profile.
		float[] normal1 = calculateSurfaceNormal(quadPolygon1);
		polygonArray.removePolygon(quadPolygon1);

		e1 = vertices.get(2);
		e2 = vertices.get(3);
		e3 = new CSGVertex(CAlgebra.add(e2.getCoord(), endVector));
		e4 = new CSGVertex(CAlgebra.add(e1.getCoord(), endVector));

		CSGPolygon quadPolygon2 = new CSGPolygon();
		quadPolygon2.addVertex(e1);
		quadPolygon2.addVertex(e2);
		quadPolygon2.addVertex(e3);
		quadPolygon2.addVertex(e4);

		polygonArray.addPolygon(quadPolygon2);
		double area2 = getPolygonArrayArea(polygonArray);
		float[] normal2 = calculateSurfaceNormal(quadPolygon2);
		polygonArray.removePolygon(quadPolygon2);

		e1 = vertices.get(3);
		e2 = vertices.get(0);
		e3 = new CSGVertex(CAlgebra.add(e2.getCoord(), endVector));
		e4 = new CSGVertex(CAlgebra.add(e1.getCoord(), endVector));

		CSGPolygon quadPolygon3 = new CSGPolygon();
		quadPolygon3.addVertex(e1);
		quadPolygon3.addVertex(e2);
		quadPolygon3.addVertex(e3);
		quadPolygon3.addVertex(e4);

		polygonArray.addPolygon(quadPolygon3);
		double area3 = getPolygonArrayArea(polygonArray);
		float[] normal3 = calculateSurfaceNormal(quadPolygon3);
		polygonArray.removePolygon(quadPolygon3);

		e1 = vertices.get(1);
		e2 = vertices.get(2);
		e3 = new CSGVertex(CAlgebra.add(e2.getCoord(), endVector));
		e4 = new CSGVertex(CAlgebra.add(e1.getCoord(), endVector));

		CSGPolygon quadPolygon4 = new CSGPolygon();
		quadPolygon4.addVertex(e1);
		quadPolygon4.addVertex(e2);
		quadPolygon4.addVertex(e3);
		quadPolygon4.addVertex(e4);

		polygonArray.addPolygon(quadPolygon4);
		double area4 = getPolygonArrayArea(polygonArray);
		float[] normal4 = calculateSurfaceNormal(quadPolygon4);
		polygonArray.removePolygon(quadPolygon4);

		// Zeroed so that a direction no side maps to reports 0 instead of a previous call's value.
		this.leftExtArea = 0;
		this.rightExtArea = 0;
		this.frontExtArea = 0;
		this.backExtArea = 0;
		// When two sides map to the same direction, the later call overwrites the earlier area.
		setSideArea(endVector, normal1, area1);
		setSideArea(endVector, normal2, area2);
		setSideArea(endVector, normal3, area3);
		setSideArea(endVector, normal4, area4);

		// The sum counts every side, including any that setSideArea left unfiled.
		double surfaceArea = area1 + area2 + area3 + area4;

		double[] ret = new double[8];

		ret[0] = topBottomArea;
		ret[1] = topBottomArea; // bottom area
		ret[2] = this.leftExtArea;
		ret[3] = this.rightExtArea;
		ret[4] = this.frontExtArea;
		ret[5] = this.backExtArea;

		ret[6] = surfaceArea;

		ret[7] = perimeter;

		return ret;
	}

	private float[] calculateSurfaceNormal(CSGPolygon quad) {
		float[] normal = new float[3];

		ArrayList<CSGVertex> vertices = quad.getPoints();
		CSGVertex temp1 = vertices.get(0);
		CSGVertex temp2 = vertices.get(1);
		CSGVertex temp3 = vertices.get(2);

		float[] v1, v2;
		v1 = CAlgebra.sub(temp2.getCoord(), temp1.getCoord());
		v2 = CAlgebra.sub(temp3.getCoord(), temp1.getCoord());

		normal[0] = v1[1] * v2[2] - v1[2] * v2[1];
		normal[1] = v1[2] * v2[0] - v1[0] * v2[2];
		normal[2] = v1[0] * v2[1] - v1[1] * v2[0];

		normal = CAlgebra.normalize(normal);

		return normal;
	}

	/**
	 * Rotates the side normal so the extrusion vector becomes +z, then files the area under the
	 * dominant x or y axis. If |x| equals |y|, no field is written and it stays 0.
	 */
	private void setSideArea(float[] vector, float[] normal, double area) {
		// Only directions matter, so both vectors are normalized and the area is stored unchanged.
		float[] v1 = CAlgebra.normalize(vector);
		float[] v2 = CAlgebra.normalize(normal);

		// rotate the side normal into the frame where the extrusion vector is the z axis
		CQuaternion quaternion = new CQuaternion(v1, new float[] { 0, 0, 1 });
		float[] matrix = quaternion.toMatrix();
		float[] resultantNormal = CAlgebra.matrixVectorMult(matrix, v2);

		resultantNormal = CAlgebra.normalize(resultantNormal);

		// Classification uses the rotated normal's x and y only: dominant +x goes to right, −x to
		// left, +y to front and −y to back.
		if (Math.abs(resultantNormal[0]) > Math.abs(resultantNormal[1]) && resultantNormal[0] > 0.0f) {
			// right
			this.rightExtArea = area;
		} else if (Math.abs(resultantNormal[0]) > Math.abs(resultantNormal[1]) && resultantNormal[0] < 0.0f) {
			// left
			this.leftExtArea = area;
		} else if (Math.abs(resultantNormal[1]) > Math.abs(resultantNormal[0]) && resultantNormal[1] > 0.0f) {
			// front
			this.frontExtArea = area;
		} else if (Math.abs(resultantNormal[1]) > Math.abs(resultantNormal[0]) && resultantNormal[1] < 0.0f) {
			// back
			this.backExtArea = area;
		}

	}

	/**
	 * Exact float comparison with no tolerance, so a closing point off by rounding counts as a
	 * different vertex.
	 */
	private boolean isVertexEqual(CSGVertex pFirst, CSGVertex pLast) {

		if (pFirst.getX() == pLast.getX() && pFirst.getY() == pLast.getY() && pFirst.getZ() == pLast.getZ()) {
			return true;
		}
		return false;
	}

	/**
	 * Every quantity is a relational composite of four string properties: the name, the value text
	 * from String.valueOf, an empty unit and a fixed description.
	 */
	private CLHCompositeProperty createQuantity(String name, String value) {
		CLHCompositeProperty quantity = new CLHCompositeProperty("Component_quantities");
		quantity.setRelational(true);

		quantity.addProperty(new CLHProperty(CLHProperty.NAME, "String", name));
		quantity.addProperty(new CLHProperty("qty", "String", value));
		quantity.addProperty(new CLHProperty("unit", "String", ""));
		quantity.addProperty(new CLHProperty("desc", "String", "Computed By CGE"));

		return quantity;
	}

	/**
	 * Replaces the list with an empty one, dropping entries that area-only calls left behind.
	 */
	public void reset() {
		this.polygonsAreas = new ArrayList<Float>();
	}

}

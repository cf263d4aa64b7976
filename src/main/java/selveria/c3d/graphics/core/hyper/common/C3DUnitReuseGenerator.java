/*
 * Builds unit primitives from CSG surfaces, and both methods run the same pipeline. An arc at the
 * requested resolution becomes a point-based curve, and a surface is swept from that curve and
 * converted to a CLH object. CHPGenerator then adds a bounding box, face normals and a medial
 * axis. CHyperGenerator turns the object into a CHyperMesh under a temporary component with ID 0,
 * and vertex normals are computed last, on that finished mesh.
 */
package selveria.c3d.graphics.core.hyper.common;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGArc;
import selveria.c3d.graphics.core.cad.csg.surface.CSGExtrudedSurface;
import selveria.c3d.graphics.core.cad.csg.surface.CSGRevolvedSurface;
import selveria.c3d.graphics.core.cad.lhm.CLHComponent;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;
import selveria.c3d.graphics.core.hyper.utils.CVertexNormalGenerator;

public class C3DUnitReuseGenerator {


	public static CHyperMesh generateUnitCylinder(int segments){
		CSGCurve curve = new CSGArc(20.0f, 360.0f, 0.0f, new CQuaternion(0.0f, 0.0f, 0.0f, 1.0f), new float[] {0.0f, 0.0f, 0.0f});
		curve.setResolution(segments);
		CSGPointStringBasedCurve pointCurve = curve.generatePointBasedCurve();
		// The curve is extruded along the vector (0,0,1), with the surface closed and both lower
		// and top faces requested.
		CSGExtrudedSurface surf = new CSGExtrudedSurface(pointCurve, new float[] {0.0f, 0.0f, 1.0f});
		surf.setClosedSurface(true);
		surf.setResolution(segments);
		surf.setHasLowerFace(true);
		surf.setHasTopFace(true);

		CLHObject newObject = surf.generateHyperObject(0, 0, false);
		

		// Properties are filled in before generateHyperMesh runs; the cast that follows expects
		// the surface to have produced a CLHMesh.
		new CHPGenerator().generateProperties(newObject);
		//generate mesh
		CLHMesh newMesh = (CLHMesh) newObject;
		CLHComponent tmpComp = new CLHComponent(0);
		

		CHyperGenerator generator = new CHyperGenerator();
		CHyperMesh geomMesh = generator.generateHyperMesh(newMesh, tmpComp);
		
		//Generate vertex normals
		new CVertexNormalGenerator().generateMeshVertexNormals(geomMesh);

		return geomMesh;
	}

	public static CHyperMesh generateUnitSphere(int segments){
		CSGCurve curve = new CSGArc(20.0f, 180.0f, 0.0f, new CQuaternion(0.0f, 0.0f, 0.0f, 1.0f), new float[] {0.0f, 0.0f, 0.0f});
		curve.setResolution(segments);
		CSGPointStringBasedCurve pointCurve = curve.generatePointBasedCurve();
		CSGVertex startPoint = new CSGVertex(new float[] {0.0f, 0.0f, 0.0f});
		// Unlike the cylinder, this passes 180 instead of 360 to the arc and revolves the curve by
		// 360 about the origin instead of extruding it, with no faces requested.
		CSGRevolvedSurface surf = new CSGRevolvedSurface(pointCurve, 360.0f, startPoint, new float[] {0.0f, 0.0f, 0.0f});
		surf.setResolution(segments);

		CLHObject newObject = surf.generateHyperObject(0, 0, false);

		new CHPGenerator().generateProperties(newObject);
		//generate mesh
		CLHMesh newMesh = (CLHMesh) newObject;
		CLHComponent tmpComp = new CLHComponent(0);
		CHyperGenerator generator = new CHyperGenerator();
		CHyperMesh geomMesh = generator.generateHyperMesh(newMesh, tmpComp);
		
		//Generate vertex normals
		new CVertexNormalGenerator().generateMeshVertexNormals(geomMesh);

		return geomMesh;
	}


}

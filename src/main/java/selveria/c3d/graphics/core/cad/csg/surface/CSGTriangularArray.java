/*
 * Holds a list of CSGTriangle and turns it into a triangle mesh. generateMesh visits each
 * triangle's vertices in reverse order and reuses any earlier vertex with exactly equal
 * coordinates. Each triangle becomes one TRIANGLE face that indexes the shared vertex list.
 * Triangles come in through the constructor, setTriangles or setProperty("curve", ...), and every
 * transform method forwards to each triangle. numTriangles is stored apart from the list and is
 * never derived from it.
 */
package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGTriangle;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.LHMS.IMeshFaceType;
import selveria.c3d.graphics.core.common.CVector3f;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * implements a list of triangles that can produce 2D mesh
 * 
 * 
 */
public class CSGTriangularArray extends CSGSurface {
	/**
	 * Kept in insertion order with duplicates; this order fixes the face IDs in the mesh.
	 */
	private ArrayList <CSGTriangle> triangles=new ArrayList<CSGTriangle>();
	/**
	 * Count supplied by the caller; nothing here keeps it equal to triangles.size().
	 */
	private int numTriangles;

	public CSGTriangularArray() {
	}
	
	public CSGTriangularArray(int numTriangles) {
		this.numTriangles=numTriangles;
	}
	
	public CSGTriangularArray(int numTriangles, CSGTriangle[] triangleStrips) {
		this.numTriangles=numTriangles;
		setTriangles(triangleStrips);
	}

	/**
	 * Appends to the existing list rather than replacing it.
	 */
	public void setTriangles(CSGTriangle[] triangleStrips) {
		triangles.addAll(Arrays.asList(triangleStrips));
	}
	
	/**
	 * Returns a new array on each call, so reordering it leaves the list unchanged; the triangle
	 * objects themselves are shared.
	 */
	public CSGTriangle[] getTriangleStrips() {
		CSGTriangle [] myArray=new CSGTriangle[triangles.size()];
		triangles.toArray(myArray);
		return myArray;
	}
	
	public int getNumTriangles() {
		return numTriangles;
	}
	
	public void setNumTriangles(int numTriangles) {
		this.numTriangles=numTriangles;
	}
	

	@Override
	public void setResolution(int resolution) {
	}

	@Override
	public CLHObject generateHyperObject(int id, int group,boolean isHollow) {
		CLHObject clhObject = generateMesh(id, group);
		if (clhObject != null){
			clhObject.setOriginalGeometry(this);
			clhObject.addQuantityProperty(quantHelper.getTriangularArrayQuantities(this, (CLHMesh)clhObject));
		}
		return clhObject;
	}

	/**
	 * Vertex IDs are assigned from vertexCounter, so each ID equals its index in the vertex list.
	 * An empty triangle list yields a mesh with no vertices or faces.
	 */
	private CLHMesh generateMesh(int id, int group) {
		CLHMesh volObject=new CLHMesh(id,group);
		
		ArrayList<CLHMVertex> vertices=new ArrayList<CLHMVertex>();
		ArrayList<CLHMFace> faces=new ArrayList<CLHMFace>();

		int vertexCounter=0;
		int faceCounter=0;
		
		for (CSGTriangle csgTriangle:triangles){
			
			ArrayList<CSGVertex> csgVertices = csgTriangle.getVertices();
			
			ArrayList<Integer> faceVertexes=new ArrayList<Integer>();

			// Walking backwards reverses the winding, so triangle A,B,C becomes face C,B,A.
			for (int j = csgVertices.size() - 1; j >= 0; j--) {
				CSGVertex csgVertex = csgVertices.get(j);
			
				// Shares vertices between faces: two triangles on one edge produce IDs 0,1,2 for
				// the first, and the second reuses two of them and adds only ID 3.
				int vertexID = contains(vertices, csgVertex);
		
				if (vertexID == -1) {
					vertices.add(new CLHMVertex(vertexCounter, id, 
									csgVertex.getX(),
									csgVertex.getY(), 
									csgVertex.getZ()));
					
					faceVertexes.add(vertexCounter);
					vertexCounter++;
					
				} else  {
					faceVertexes.add(vertexID);
				} 
			}

			CLHMFace csgFace = new CLHMFace(faceCounter, id, IMeshFaceType.TRIANGLE);
			csgFace.setMyVertices(faceVertexes);
			faces.add(csgFace);
			faceCounter++;
			
		}
		volObject.setVertices(vertices);
		volObject.setFaces(faces);
		return volObject;
	}
	
	
	/**
	 * Linear search with exact float equality, returning the first match's ID or -1; coordinates
	 * that differ only by rounding stay separate vertices.
	 */
	private int contains(ArrayList<CLHMVertex> vertices,
			CSGVertex sceFlatObjVertex) {
		for (CLHMVertex clhvertex:vertices){
			if ((clhvertex.getX() == sceFlatObjVertex.getX()) && (clhvertex.getY() == sceFlatObjVertex.getY())
					&& (clhvertex.getZ() == sceFlatObjVertex.getZ())) {
				return clhvertex.getVertexID();
			}
		}
		return -1;
	}

	@Override
	public void setProperty(String key, Object value) {
		// The key is matched case-insensitively; other keys, and values that are not CSGTriangle,
		// are ignored.
		if(key.equalsIgnoreCase("curve") && value instanceof CSGTriangle){
			triangles.add((CSGTriangle) value);
		}
	}

	@Override
	public void setHollow(boolean isHollow) {
	}

	@Override
	public void updateSpatialPosition(float[] matTransform, float[] translation, double[] GRSOffset) {
		for (CSGTriangle csgTriangle:triangles){
			csgTriangle.updateSpatialPosition(matTransform,translation,GRSOffset);	
		}

	}

	@Override
	public void reposition(float scaleFactor, double[] GRSOffset) {
		for (CSGTriangle csgTriangle:triangles){
			csgTriangle.reposition(scaleFactor,GRSOffset);	
		}
	}

	@Override
	public void reposition(CVector3f translation, float[] rotation, float scaleFactor) {
		for (CSGTriangle csgTriangle:triangles){
			csgTriangle.reposition(translation,rotation,scaleFactor);	
		}
	}

	@Override
	public String getName(){
		return "Triangular Array";
	}
	
}

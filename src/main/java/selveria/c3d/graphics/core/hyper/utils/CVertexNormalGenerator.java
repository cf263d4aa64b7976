package selveria.c3d.graphics.core.hyper.utils;

import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.CHyperObject;
import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.HMS.IMeshFaceType;
import selveria.c3d.graphics.core.hyper.common.C3DNormal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The class that generates vertex normals
 */
public class CVertexNormalGenerator {

	/**
	 * Generate normal for each vertex in each mesh of the model
	 * @param model
	 */
	public void generateVertexNormals(C3DHyperModel model) {
		// Vertex normals
		Collection<C3DHyperComponent> comps = model.getComponents().values();
		for (C3DHyperComponent comp : comps) {
			CHyperObject[] objs = comp.getElements();
			// Can be null
			if (objs != null) {
				for (CHyperObject obj : objs) {
					if (obj instanceof CHyperMesh) {
						generateMeshVertexNormals((CHyperMesh) obj);
					}
				}
			}
		}
	}

	/**
	 * Generate the vertex normals for the given mesh.
	 * @param mesh
	 */
	public void generateMeshVertexNormals(CHyperMesh mesh) {
		CHMVertex[] vertices = mesh.getVertices();
		C3DNormal[] normals = new C3DNormal[vertices.length];
		for (CHMVertex vertex : vertices) {
			ArrayList<C3DNormal> adjacentNormals = getRelatedFaceNormals(vertex.getVertexID(), mesh);
			// The sum stays unnormalized here and is normalized on the next line. A null list
			// gives the default normal (0, 0, 1).
			C3DNormal normal = generateVertexNormal(adjacentNormals, false);
			normal.normalize();
			normal.setId(vertex.getVertexID()); // Need to set the correct id.
			// Vertex ids must be unique and within 0..vertices.length-1; a larger id throws, and a
			// repeated id leaves some slot null.
			normals[vertex.getVertexID()] = normal; // Just assume that the id is ordered
		}
		mesh.setNormals(normals);
	} 

	/**
	 * Generate the vertex normals for the given mesh from its cached triangles.
	 * @param mesh
	 */
	public void generateMeshVertexNormalsTri(CHyperMesh mesh) {
		CHMVertex[] vertices = mesh.getVertices();
		C3DNormal[] fNormals = mesh.getFaceNormals();
		
		// Leaves the mesh's existing normals untouched; the face normals only gate this method.
		if (fNormals == null || fNormals.length == 0)
			return;
		
		C3DNormal[] normals = new C3DNormal[vertices.length];

		// Get the cached triangles.
		ArrayList<CHMTriangle> cache = mesh.getCache();
		// With no cached triangles every vertex normal is null.
		if (cache.isEmpty()) {
			mesh.setNormals(normals);
			return;
		}
		HashMap<Integer, ArrayList<float[]>> vertexNormals = new HashMap<Integer, ArrayList<float[]>>();
		Iterator<CHMTriangle> it = cache.iterator();
		while (it.hasNext()) {
			CHMTriangle tri = it.next();
			float[] vector1 = CAlgebra.computeVector(tri.getVertices()[0].getCoords(), tri.getVertices()[1].getCoords());
			float[] vector2 = CAlgebra.computeVector(tri.getVertices()[0].getCoords(), tri.getVertices()[2].getCoords());
			// The edges from vertex 0 to 1 and from 0 to 2 fix the order, so the triangle's
			// winding decides which way the normal points.
			float[] normal = CAlgebra.cross(vector1, vector2);
			// All the vertices share the same normal.
			for (CHMVertex v : tri.getVertices()) {
				int index = v.getVertexID();
				if (vertexNormals.get(index) == null) {
					vertexNormals.put(index, new ArrayList<float[]>());
				}
				vertexNormals.get(index).add(normal);
			}
		}
		
		for (CHMVertex vertex : vertices) {
			ArrayList<float[]> normalList = vertexNormals.get(vertex.getVertexID());
			// Vertices in no cached triangle keep a null normal.
			if (normalList == null || normalList.size() < 1)
				continue;
			// Add all the normals together.
			float[] vnormal = new float[]{normalList.get(0)[0], normalList.get(0)[1], normalList.get(0)[2]};
			for (int i = 1; i < normalList.size(); i++) {
				float[] fNormal = normalList.get(i);
				vnormal = CAlgebra.add(vnormal, fNormal);
			}
			C3DNormal normal = new C3DNormal();
			normal.setCoord(CAlgebra.normalize(vnormal));
			normals[vertex.getVertexID()] = normal;
		}
		mesh.setNormals(normals);
	}

	/**
	 * Compute the related face normals for the given vertex id.
	 * 
	 * @param vertexID
	 * @param mesh
	 * @return null if the mesh has a face of type 6
	 */
	private ArrayList<C3DNormal> getRelatedFaceNormals(int vertexID, CHyperMesh mesh) {
		ArrayList<C3DNormal> result = new ArrayList<C3DNormal>(3);
		C3DNormal[] fnormals = mesh.getFaceNormals();
		CHMFace[] allFaces = mesh.getFaces();
		for (CHMFace face : allFaces) {
			// One face of this type anywhere in the mesh makes every vertex fall back to the
			// default, even vertices it does not use.
			if (face.getFaceType() == IMeshFaceType.LINE_STRIP) {
				// Fall back to the default normal.
				return null;
			}
			int[] vertices = face.getVertices();
			for (int v : vertices) {
				if (v == vertexID) {
					result.add(fnormals[face.getNormal()]);
					// Counts each face once even if it lists the vertex more than once.
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Generate the vertex normal by summing the adjacent face normals.
	 * @param adjacentNormals the list of normal that is related to the
	 * 	vertex for which we want to compute the vertex normal.
	 * @param weighted Whether the summed normal is normalized.
	 */
	private C3DNormal generateVertexNormal(ArrayList<C3DNormal> adjacentNormals, boolean weighted) {
		if (adjacentNormals == null) {
			return new C3DNormal(0, 0, 0.0f, 0.0f, 1.0f);
		}
		float[] total = new float[]{0.0f, 0.0f, 0.0f};
		for (C3DNormal normal : adjacentNormals) {
			float[] nValues = normal.getCoord();
			total[0] += nValues[0];
			total[1] += nValues[1];
			total[2] += nValues[2];
		}
		if (weighted) {
			total = CAlgebra.normalize(total);
		}
		return new C3DNormal(0, 0, total[0], total[1], total[2]);
	}
}

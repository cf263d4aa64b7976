/*
 * Fills in derived geometry for CAD objects before they become hyper meshes, with
 * generateProperties as the entry point. A CLHSolidReuse gets only a bounding box, made by
 * scaling, rotating and translating a unit box. A CLHMesh gets a vertex bounding box if it has
 * none, per-face normals, and a medial axis if it has none. The medial axis is read from the
 * bounding box, so it must come after the box. Objects of any other type are left unchanged.
 */
package selveria.c3d.graphics.core.hyper.common;

import selveria.c3d.graphics.core.cad.lhm.CLHComponent;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.CLHSolidReuse;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHBoundingBox;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHNormal;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.HMS.IMeshFaceType;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Common class of optimized structure, generate additional properties, help functions
 *
 */

public class CHPGenerator {

	private int maxBoundingBoxID = 0;
	
	public CHPGenerator(){}

	public void combineComponent(CLHComponent component){
		if (!component.isMeshSameLayer())
			return;
		if (component.getMeshes().size() > 1){
			
		}else{
			
		}
		
	}

	
	/**
	 * True when the scalar triple product pnt1 · (pnt2 × pnt3), written as the 3x3 determinant
	 * with the points as rows, is zero or negative; (1,0,0), (0,1,0), (0,0,1) gives 1, so false.
	 */
	private boolean orientation(float[] pnt1, float[] pnt2, float[] pnt3){
		return pnt1[0] * pnt2[1] * pnt3[2] + pnt1[1] * pnt2[2] * pnt3[0] + pnt1[2] * pnt2[0] * pnt3[1]
				- pnt1[0] * pnt2[2] * pnt3[1] - pnt1[1] * pnt2[0] * pnt3[2] - pnt1[2] * pnt2[1] * pnt3[0] <= 0.0f;
	}

	public void generateProperties(CLHObject hmObject){
		if (hmObject instanceof CLHSolidReuse){
			generateReuseBoundingBox((CLHSolidReuse)hmObject);
		}else if (hmObject instanceof CLHMesh) {
			CLHMesh mesh = (CLHMesh)hmObject;
			//generate bounding box of mesh
			if (mesh.getBoundingBox() == null)
				generateMeshBoundingBox(mesh);
			//generate normals of mesh faces
			generateMeshFaceNormals(mesh);

			if (hmObject.getMedialAxis() == null){
				//generate medial axis of mesh
				generateMedialAxis(hmObject);
			}
		}
	}

	/**
	 * The unit box spans -0.5..0.5 in x and y and 0..1 in z; it is scaled per axis, rotated by the
	 * reuse quaternion and translated, and both box IDs are the reuse ID.
	 */
	private void generateReuseBoundingBox(CLHSolidReuse reuse){
		float[] min = {-0.5f, -0.5f, -0.0f};
		float[] max = {0.5f, 0.5f, 1.0f};
		float[] scale = reuse.getScale();
		float[] translate = reuse.getTranslate();
		if (scale != null){
			max[0] = max[0] * scale[0];
			max[1] = max[1] * scale[1];
			max[2] = max[2] * scale[2];
			min[0] = min[0] * scale[0];
			min[1] = min[1] * scale[1];
			min[2] = min[2] * scale[2];
		}
		CQuaternion quat = reuse.getQuaternion();
		// A NaN quaternion is replaced by the identity (0,0,0,1) and written back, so later
		// readers of the reuse also see a usable rotation.
		if (quat.isNaN()){
			quat.setX(0.0f);
			quat.setY(0.0f);
			quat.setZ(0.0f);
			quat.setW(1.0f);
			reuse.setQuaternion(quat);
		}
		float[] quatM = quat.toMatrix();
		CLHBoundingBox boundingBox = new CLHBoundingBox(reuse.getReuseID(), reuse.getReuseID());
		// Every corner goes through checkBounding because rotation can move which one holds the
		// extreme values.
		for (int c = 0; c < 8; c++){
			// Bits of c pick min or max per axis, bit 0 for x, bit 1 for y, bit 2 for z; c = 5
			// (binary 101) gives (max x, min y, max z).
			float[] corner = {(c & 1) == 0 ? min[0] : max[0], (c & 2) == 0 ? min[1] : max[1], (c & 4) == 0 ? min[2] : max[2]};
			float[] rotated = CAlgebra.matrixVectorMult(quatM, corner);
			if (translate != null){
				rotated[0] = rotated[0] + translate[0];
				rotated[1] = rotated[1] + translate[1];
				rotated[2] = rotated[2] + translate[2];
			}
			boundingBox.checkBounding(rotated[0], rotated[1], rotated[2]);
		}
		reuse.setBoundingBox(boundingBox);
	}

	/**
	 * Gives each non-hole face with at least three vertices a unit normal, numbered in face order;
	 * LINE_STRIP faces are removed from the mesh and shorter faces are marked LINE_STRIP with no
	 * normal.
	 */
	private void generateMeshFaceNormals(CLHMesh mesh){
		//Return, if normals already present
		if (mesh.getNormalsPresent())
			return;
		int normalIndex = 0;
        ArrayList<CLHMFace> faces = mesh.getFaces();
	    ArrayList<CLHMVertex> vertices = mesh.getVertices();
        Iterator<CLHMFace> faceIt = faces.iterator();
        boolean checkedOrient = false;
        // List position of the current face, decremented after a removal so it keeps matching
        // positions for the backward inversion pass.
        int facePos = -1;
        while (faceIt.hasNext()){
        	CLHMFace face = faceIt.next();
        	facePos++;
        	//Skip holes
        	if (face.getHoleTo() != -1)
        		continue;
        	if (face.getFaceType() == IMeshFaceType.LINE_STRIP){
        		faceIt.remove();
        		facePos--;
        		continue;
        	}
        	ArrayList<Integer> faceVertices = face.getMyVertices();
        	if (faceVertices.size() < 3){
        		face.setFaceType(IMeshFaceType.LINE_STRIP);
        		continue;
        	}
        	// Samples the first, middle (size/2) and last vertex; for four vertices these are
        	// indices 0, 2 and 3.
        	CLHMVertex vert1 = vertices.get(faceVertices.get(0));
        	CLHMVertex vert3 = vertices.get(faceVertices.get(faceVertices.size() / 2));
        	CLHMVertex vert5 = vertices.get(faceVertices.get(faceVertices.size() - 1));
        	CVector3f vertex1 = new CVector3f(vert1.getCoord());
        	CVector3f vertex3 = new CVector3f(vert3.getCoord());
        	CVector3f vertex5 = new CVector3f(vert5.getCoord());
        	//Compute face normal as product of the vectors
        	CVector3f v16 = vertex5.tmp().sub(vertex1).normalize();
        	// The normal is (middle - first) × (last - first), normalized, so its direction
        	// follows the face's vertex order.
        	CVector3f v13 = vertex3.tmp2().sub(vertex1).normalize();
        	v13.cross(v16).normalize();
        	float[] coord;
        	coord = v13.getCoord();
        	// Each NaN component is replaced on its own, x and y by 0 and z by 1, so a fully NaN
        	// result becomes (0,0,1).
        	if (Float.isNaN(coord[0]))
        		coord[0] = 0.0f;
        	if (Float.isNaN(coord[1]))
        		coord[1] = 0.0f;
        	if (Float.isNaN(coord[2]))
        		coord[2] = 1.0f;
        	// A zero vector, as from collinear sample points, also falls back to (0,0,1).
        	if (Math.abs(coord[0]) == 0.0f && Math.abs(coord[1]) == 0.0f && Math.abs(coord[2]) == 0.0f){
        		coord[0] = 0.0f;
        		coord[1] = 0.0f;
        		coord[2] = 1.0f;
        	}
        	CLHNormal normal = new CLHNormal(normalIndex, mesh.getMeshID(), coord[0], coord[1], coord[2]);
            // Orientation is tested only until the first face that fails it; after that,
            // checkedOrient inverts every later face untested and the earlier faces are flipped
            // once below, so the whole mesh is reversed.
            if (mesh.isNeedInversion()){
            	float[] pnt1 = new float[] {vert1.getX(), vert1.getY(), vert1.getZ()};
            	float[] pnt3 = new float[] {vert3.getX(), vert3.getY(), vert3.getZ()};
            	float[] pnt5 = new float[] {vert5.getX(), vert5.getY(), vert5.getZ()};
            	if (checkedOrient || !orientation(pnt1, pnt3, pnt5)){
                    normal.invert();
                    //On the first inversion also invert normals of the faces handled before
                    if (!checkedOrient && facePos > 0){
                    	// Walks back over the list positions before this face.
                    	for (int i = facePos - 1; i >= 0; i--){
            				CLHMFace prevFace = faces.get(i);
            				if (prevFace.getHoleTo() != -1)
            					continue;
            				// Earlier faces with no normal, such as those marked LINE_STRIP, are
            				// passed over.
            				CLHNormal tmpNormal = prevFace.getNormal();
            				if (tmpNormal != null)
            					tmpNormal.invert();
            			}
                    }
                    checkedOrient = true;
                }
            }
            normal.normalize();
            face.setNormal(normal);
            normalIndex++;
        }	
	}
	
	private void generateMeshBoundingBox(CLHMesh mesh){
		CLHBoundingBox boundingBox = new CLHBoundingBox(mesh.getMeshID(), mesh.getMeshID());
		for (CLHMVertex vertex : mesh.getVertices())
			boundingBox.checkBounding(vertex.getX(), vertex.getY(), vertex.getZ());
		mesh.setBoundingBox(boundingBox);
	}

	/**
	 * Builds one axis along the longest bounding-box extent through the centre of the other two;
	 * strict comparisons let x win ties over y and y over z. Example: low (0,0,0), high (2,4,1)
	 * gives (1,0,0.5) to (1,4,0.5), distance 4.
	 */
	private void generateMedialAxis(CLHObject object){
		CLHBoundingBox boundingBox = object.getBoundingBox();		
		float[] min = boundingBox.getLow();
		float[] max = boundingBox.getHigh();
		float[] axis1 = new float[3];
		float[] axis2 = new float[3];
		float distance = max[0] - min[0];
		int index = 0;
		float maxDim = max[1] - min[1];
		if (maxDim > distance){
			distance = maxDim;
			index = 1;
		}
		maxDim = max[2] - min[2];
		if (maxDim > distance){
			distance = maxDim;
			index = 2;
		}
		if (index == 0){
			axis1[0] = min[0];
			axis1[1] = (max[1] + min[1])/2;
			axis1[2] = (max[2] + min[2])/2;
			axis2[0] = max[0];
			axis2[1] = (max[1] + min[1])/2;
			axis2[2] = (max[2] + min[2])/2;
		}else if(index == 1){
			axis1[0] = (max[0] + min[0])/2;
			axis1[1] = min[1];
			axis1[2] = (max[2] + min[2])/2;
			axis2[0] = (max[0] + min[0])/2;
			axis2[1] = max[1];	
			axis2[2] = (max[2] + min[2])/2;
		}else if(index == 2){
			axis1[0] = (max[0] + min[0])/2;
			axis1[1] = (max[1] + min[1])/2;
			axis1[2] = min[2];
			axis2[0] = (max[0] + min[0])/2;
			axis2[1] = (max[1] + min[1])/2;	
			axis2[2] = max[2];
		}
		CLHAxis newAxis = new CLHAxis(0);
			newAxis.setVert1(axis1[0], axis1[1], axis1[2]);
			newAxis.setVert2(axis2[0], axis2[1], axis2[2]);
			newAxis.setDistance(distance);
		CLHMedialAxis medAxis = new CLHMedialAxis(object.getObjectID(), object.getObjectID());
			medAxis.addAxis(newAxis);
		object.setMedialAxis(medAxis);
	}

	public int getMaxBoundingBoxID() {
		return maxBoundingBoxID;
	}

	public void setMaxBoundingBoxID(int maxBoundingBoxID) {
		this.maxBoundingBoxID = maxBoundingBoxID;
	}
}

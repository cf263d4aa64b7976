/*
 * Builds a hollow cylinder mesh, a ring with thickness, between a bottom and a top center point.
 * generateBaseDisc first lays out four vertex rings plus the cap and wall faces along +z at the
 * origin, with a height equal to the distance between the centers. generateHyperObject then
 * rotates every vertex so +z points from buttomCenter to topCenter, shifts it onto buttomCenter,
 * and on request attaches a one-segment medial axis. Both center arrays must be set before
 * generating, because the no-argument constructor leaves them null.
 */
package selveria.c3d.graphics.core.cad.csg.core;

import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.LHMS.IMeshFaceType;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import java.util.ArrayList;

public class CIHDisc extends CIHObject implements ILHGenerator {

	private float[] topCenter;
	private float[] buttomCenter;
	private float innerRadius;
	private float outerRadius;
	/**
	 * Segments per ring; each ring gets resolution + 1 vertices, so 16 gives 17 per ring and 68 in
	 * all.
	 */
	private int resolution = 16;

	public CIHDisc() {
		super();
	}

	public CIHDisc(float _innerRadius, float _outerRadius, float[] _topCenter, float[] _buttomCenter) {
		super();
		this.innerRadius = _innerRadius;
		this.outerRadius = _outerRadius;
		this.topCenter = _topCenter;
		this.buttomCenter = _buttomCenter;
	}

	public float[] getButtomCenter() {
		return buttomCenter;
	}

	public void setButtomCenter(float[] buttomCenter) {
		this.buttomCenter = buttomCenter;
	}

	public float getInnerRadius() {
		return innerRadius;
	}

	public void setInnerRadius(float innerRadius) {
		this.innerRadius = innerRadius;
	}

	public float getOuterRadius() {
		return outerRadius;
	}

	public void setOuterRadius(float outerRadius) {
		this.outerRadius = outerRadius;
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public float[] getTopCenter() {
		return topCenter;
	}

	public void setTopCenter(float[] topCenter) {
		this.topCenter = topCenter;
	}

	@Override
	public CLHObject generateHyperObject(int objID, int groupID, boolean _generatingMedialAxis) {
		// The disc is built in a local frame: axis along +z, bottom face at z = 0.
		CLHMesh mesh = generateBaseDisc(objID, groupID);
		ArrayList<CLHMVertex> vertices = mesh.getVertices();
		float[] vxVect = new float[3];
		vxVect[0] = topCenter[0] - buttomCenter[0];
		vxVect[1] = topCenter[1] - buttomCenter[1];
		vxVect[2] = topCenter[2] - buttomCenter[2];
		vxVect = CAlgebra.normalize(vxVect);
		float[] vyVect = { 0, 0, 1 };
		// Angle between +z and the unit axis. Example: for an axis along +x the dot product is 0,
		// theta is pi/2 and the rotation axis is z × x = +y, and a quarter turn about +y carries
		// +z onto +x.
		float theta = (float) Math.acos(CAlgebra.dot(vxVect, vyVect));
		float[] rotationAxis = CAlgebra.cross(vyVect, vxVect);
		rotationAxis = CAlgebra.normalize(rotationAxis);
		// Straight against +z the cross product is zero, so the half turn is taken about x.
		if (vxVect[2] < 0 && rotationAxis[0] == 0 && rotationAxis[1] == 0)
			rotationAxis[0] = 1;
		CQuaternion qRotate = new CQuaternion(
				(float) Math.sin(theta / 2) * rotationAxis[0],
				(float) Math.sin(theta / 2) * rotationAxis[1],
				(float) Math.sin(theta / 2) * rotationAxis[2],
				(float) Math.cos(theta / 2));
		qRotate.normalize();
		// A copy is inverted so the rotation can be applied as the sandwich q v q⁻¹.
		CQuaternion qRotateInv = new CQuaternion(qRotate.getX(), qRotate.getY(),
				qRotate.getZ(), qRotate.getW());
		qRotateInv.inverse();
		qRotateInv.normalize();
		for (CLHMVertex v : vertices) {
			float x = v.getX();
			float y = v.getY();
			float z = v.getZ();
			// Each vertex becomes a pure quaternion (w = 0) for the sandwich product.
			CQuaternion vT = new CQuaternion(x, y, z, 0);

			// mult is used for its effect on the receiver, so each vertex needs a fresh copy of
			// qRotate rather than reusing one instance.
			CQuaternion rotated = new CQuaternion(qRotate.getX(), qRotate.getY(), qRotate.getZ(), qRotate.getW());
			rotated.mult(vT);
			rotated.mult(qRotateInv);
			// Adding buttomCenter moves local z = 0 onto the bottom center, and the rotated height
			// lands on topCenter.
			v.setX(rotated.getX() + buttomCenter[0]);
			v.setY(rotated.getY() + buttomCenter[1]);
			v.setZ(rotated.getZ() + buttomCenter[2]);
		}
		mesh.setVertices(vertices);

		// The medial axis is attached only when the caller asks for it.
		if (_generatingMedialAxis) {
			generateMedialAxis(mesh);
		}
		return mesh;
	}

	/**
	 * Produces 4 × (resolution + 1) vertices and 2 + 2 × resolution faces: cap polygons with IDs 0
	 * and 1, outer wall quads from ID 2, then inner wall quads. With 16 that is 34 faces.
	 */
	private CLHMesh generateBaseDisc(int _objID, int _groupID) {
		CLHMesh mesh = new CLHMesh(_objID, _groupID);

		int nSamples = resolution;

		// Angular step; 16 samples give pi/8 per step.
		float angle = (float) (Math.PI * 2 / nSamples);
		ArrayList<CLHMFace> faces = new ArrayList<CLHMFace>();

		ArrayList<CLHMVertex> topOuterVertices = new ArrayList<CLHMVertex>();
		ArrayList<CLHMVertex> topInnerVertices = new ArrayList<CLHMVertex>();

		ArrayList<CLHMVertex> bottomOuterVertices = new ArrayList<CLHMVertex>();
		ArrayList<CLHMVertex> bottomInnerVertices = new ArrayList<CLHMVertex>();

		// Counter for bottom outer vertex IDs, starting at 0.
		int vertexCount = 0;

		// Starting vertex IDs per ring: bottom outer 0, bottom inner nSamples + 1, top outer 2 *
		// (nSamples + 1), top inner 3 * (nSamples + 1). With 16 they are 0, 17, 34 and 51.
		int vertextID = nSamples + 1;
		int facetID = (nSamples + 1) * 2;
		int quadID = (nSamples + 1) * 3;

		// Height of the piece: the distance between the two centers, so the top rings sit at z =
		// norm.
		float[] vVetical = new float[3];
		vVetical[0] = topCenter[0] - buttomCenter[0];
		vVetical[1] = topCenter[1] - buttomCenter[1];
		vVetical[2] = topCenter[2] - buttomCenter[2];
		float norm = CAlgebra.norm(vVetical);
		float theta = 0.0f;
		int loop = 0;
		// The loop runs nSamples + 1 times. The last sample, at about 2*pi, repeats the first
		// position under its own ID, so each ring is closed by an explicit vertex.
		while (loop <= nSamples) {
			float x = (float) (innerRadius * Math.cos(theta));
			float y = (float) (innerRadius * Math.sin(theta));
			bottomInnerVertices.add(new CLHMVertex(vertextID++, _objID, x, y, 0));
			topInnerVertices.add(new CLHMVertex(quadID++, _objID, x, y, norm));
			x = (float) (outerRadius * Math.cos(theta));
			y = (float) (outerRadius * Math.sin(theta));
			bottomOuterVertices.add(new CLHMVertex(vertexCount++, _objID, x, y, 0));
			topOuterVertices.add(new CLHMVertex(facetID++, _objID, x, y, norm));
			// theta is summed in float steps, so the closing vertex may sit very slightly off the
			// first one.
			theta += angle;
			loop++;
		}

		// Face 0 uses the lower rings: outer ring in reverse, then inner ring forward. This forms
		// one concave outline that runs around the hole.
		CLHMFace bottomFace = new CLHMFace(0, _objID, IMeshFaceType.POLYGON);
		bottomFace.setConcave(true);
		for (int i = bottomOuterVertices.size() - 1; i >= 0; --i)
		{
			bottomFace.addVertex(bottomOuterVertices.get(i).getVertexID());
		}

		for (CLHMVertex v : bottomInnerVertices) {
			bottomFace.addVertex(v.getVertexID());
		}
		faces.add(bottomFace);

		// Face 1 uses the upper rings in the opposite order: outer forward, inner in reverse.
		CLHMFace topFace = new CLHMFace(1, _objID, IMeshFaceType.POLYGON);
		topFace.setConcave(true);
		for (CLHMVertex v : topOuterVertices) {
			topFace.addVertex(v.getVertexID());
		}
		for (int i = topInnerVertices.size() - 1; i >= 0; --i)
		{
			topFace.addVertex(topInnerVertices.get(i).getVertexID());
		}
		faces.add(topFace);

		// Wall face IDs start right after the two caps.
		int faceID = 2;
		// Outer quad i joins columns i and i + 1. The duplicate closing vertex at index resolution
		// lets the last quad close the ring without wrapping the index.
		for (int i = 0; i < resolution; ++i) {
			CLHMFace face = new CLHMFace(faceID++, _objID, IMeshFaceType.QUAD);
			face.addVertex(bottomOuterVertices.get(i).getVertexID());
			face.addVertex(bottomOuterVertices.get(i + 1).getVertexID());
			face.addVertex(topOuterVertices.get(i + 1).getVertexID());
			face.addVertex(topOuterVertices.get(i).getVertexID());
			faces.add(face);
		}

		// Side faces on the inner wall follow, wound to face the hole.
		for (int i = 0; i < resolution; ++i) {
			CLHMFace face = new CLHMFace(faceID++, _objID, IMeshFaceType.QUAD);
			face.addVertex(bottomInnerVertices.get(i).getVertexID());
			face.addVertex(topInnerVertices.get(i).getVertexID());
			face.addVertex(topInnerVertices.get(i + 1).getVertexID());
			face.addVertex(bottomInnerVertices.get(i + 1).getVertexID());
			faces.add(face);
		}

		// The list runs top outer, top inner, bottom outer, bottom inner, which is not ID order,
		// since bottom outer holds IDs from 0.
		ArrayList<CLHMVertex> vertices = new ArrayList<CLHMVertex>();
		vertices.addAll(topOuterVertices);
		vertices.addAll(topInnerVertices);
		vertices.addAll(bottomOuterVertices);
		vertices.addAll(bottomInnerVertices);

		// Only the temporary ring lists are emptied; the vertex objects stay referenced by the
		// combined list.
		bottomInnerVertices.clear();
		bottomOuterVertices.clear();
		topInnerVertices.clear();
		topOuterVertices.clear();

		mesh.setVertices(vertices);
		mesh.setFaces(faces);

		return mesh;
	}

	/**
	 * Attaches a single axis segment from buttomCenter to topCenter, with its length stored as the
	 * distance, under the object's own ID.
	 */
	private void generateMedialAxis(CLHObject _lhObject) {

		float[] baseVector = new float[3];
		baseVector[0] = buttomCenter[0] - topCenter[0];
		baseVector[1] = buttomCenter[1] - topCenter[1];
		baseVector[2] = buttomCenter[2] - topCenter[2];

		float distance = (float) Math.sqrt(baseVector[0] * baseVector[0]
				+ baseVector[1] * baseVector[1] + baseVector[2] * baseVector[2]);

		CLHMedialAxis medialAxis = new CLHMedialAxis(_lhObject.getObjectID(), _lhObject.getObjectID());
		CLHAxis axis = new CLHAxis(0);
		axis.setVert1(buttomCenter[0], buttomCenter[1], buttomCenter[2]);
		axis.setVert2(topCenter[0], topCenter[1], topCenter[2]);
		axis.setDistance(distance);
		medialAxis.addAxis(axis);
		_lhObject.setMedialAxis(medialAxis);
	}
}

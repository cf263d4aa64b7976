package selveria.c3d.graphics.core.hyper.common;

import selveria.c3d.graphics.core.cad.lhm.CLHComponent;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHModel;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.CLHSolidReuse;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHBoundingBox;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.CHyperSolidReuse;
import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Generator of Hyper structures from low-level-models.
 */
public class CHyperGenerator {
	
	/**
	 * Offset added to every low-level component ID, in components, reuses and meshes alike. At 0
	 * the IDs pass through unchanged.
	 */
	private int maxComponentID = 0;

	/**
	 * This method generates the Hyper Model from the Low level Hyper Model
	 * @param model Low level hyper model
	 * @return C3DHyperModel Rich hyper model
	 */
	public C3DHyperModel generateHyperModel(CLHModel model){
		C3DHyperModel tempModel = new C3DHyperModel(model.getModelName(), model.getNumComponents());
		
		Iterator<CLHComponent> comp = model.getComponentList().iterator();
		while(comp.hasNext()){
			tempModel.addComponent(generateHyperComponent(comp.next(), tempModel));
		}
		return tempModel;		
	}
	
	/**
	 * This method generates the Hyper Component from the Low level Hyper component
	 * @param component Low-level hyper component
	 * @param model Rich hyper model
	 * @return C3DHyperComponent Rich hyper component
	 */
	public C3DHyperComponent generateHyperComponent(CLHComponent component, C3DHyperModel model){
		C3DHyperComponent tempComponent;
		// The same offset is also applied in generateHyperReuse and generateHyperMesh, so elements
		// keep their component's ID; change all three together. For example, offset 100 and
		// low-level ID 3 give 103.
		tempComponent = new C3DHyperComponent(maxComponentID+component.getComponentID(), component.getNumElements());
		CHyperSolidReuse tempReuse;
		String layerID;
		for (Iterator<CLHSolidReuse> iterator = component.getReuse().iterator(); iterator.hasNext();) {
			CLHSolidReuse lhReuse = iterator.next();
			tempReuse = generateHyperReuse(lhReuse, component);
			tempComponent.addElement(tempReuse);
			layerID = lhReuse.getLayerID();
			// The layer ID is copied only when present, so a null leaves the reuse's own default
			// in place.
			if (layerID != null)
				tempReuse.setLayerID(layerID);
		}
		for (Iterator<CLHMesh> iterator = component.getMeshes().iterator(); iterator.hasNext();) {
			CLHMesh lhMesh = iterator.next();
			CHyperMesh mesh = generateHyperMesh(lhMesh, component);
			tempComponent.addElement(mesh);
			layerID = lhMesh.getLayerID();
			if (layerID != null)
				mesh.setLayerID(layerID);
		}
		
		CLHBoundingBox lhBox = component.getBoundingBox();
		CBoundingBox hBox = new CBoundingBox(lhBox.getLow(), lhBox.getHigh());
		tempComponent.setBoundingBox(hBox);
		tempComponent.setLayer(component.getLayer());
		// The model may be null when a component is converted on its own; its layer is then not
		// registered anywhere.
		if(model != null)
			model.addLayer(component.getLayer());
		return tempComponent;
	}
	
	/**
	 * This method generates the Hyper Solid Reuse from the Low level solid reuse
	 * @param reuse Low-level solid reuse
	 * @param component Low-level hyper component
	 * @return CHyperSolidReuse Rich solid reuse
	 */
	private CHyperSolidReuse generateHyperReuse(CLHSolidReuse reuse, CLHComponent component){
		CHyperSolidReuse tempReuse;
		tempReuse = new CHyperSolidReuse(reuse.getObjectID(), maxComponentID + component.getComponentID(), 
				reuse.getUnitSolidID(), reuse.getScale(), reuse.getTranslate(), reuse.getRotate());
		tempReuse.setQuat(reuse.getQuaternion());
		tempReuse.setSamplingType(reuse.getSamplingType());
		// Medial-axis sampling takes an axis and no box. Every other sampling type falls through
		// to the bounding box, which then must be non-null.
		if(tempReuse.getSamplingType() == ISamplingType.MEDIAL_AXIS_SAMPLING){
			tempReuse.setMedialAxis(generateMedialAxis(reuse.getMedialAxis(), reuse));
		}
		else{
			CLHBoundingBox lhBox = reuse.getBoundingBox();
			CBoundingBox hBox = new CBoundingBox(lhBox.getBoxID(),reuse.getObjectID(), lhBox.getLow(), lhBox.getHigh());
			tempReuse.setBox(hBox);
		}
		return tempReuse;
	}
	
	/**
	 * This method generates the Hyper Mesh from the Low level mesh
	 * @param mesh Low-level mesh
	 * @param component Low-level hyper component
	 * @return CHyperMesh Rich mesh
	 */
	public CHyperMesh generateHyperMesh(CLHMesh mesh, CLHComponent component){
		CHyperMesh tempMesh = null;
		Iterator<CLHMVertex> vertexIterator;
		Iterator<CLHMFace> faceIterator;
		CLHMVertex vert;
		CLHMFace face;
		CHMFace tempFace;
		ArrayList<C3DNormal> fnormals = new ArrayList<C3DNormal>();

		tempMesh = new CHyperMesh(mesh.getObjectID(), maxComponentID + component.getComponentID(),
				mesh.getNumFaces(), mesh.getVertices().size());
		// Adding the vertices from the mesh
		vertexIterator = mesh.getVertices().iterator();
		while(vertexIterator.hasNext()){
			vert = vertexIterator.next();
			tempMesh.addVertex(new CHMVertex(vert.getVertexID(), vert.getX(), vert.getY(), vert.getZ()));
		}
		
		// adding the faces from the mesh
		int icounterFace = 0;
		faceIterator = mesh.getFaces().iterator();
		float[] n = null;

		while(faceIterator.hasNext()){
			face = faceIterator.next();
			tempFace = new CHMFace(face.getFaceID(), face.getFaceType(), face.getMyVertices().size());
			// Setting if the face is concave or convex
			tempFace.setConcave(face.isConcave());
			// Adding the normal to the face
			if(face.getNormal() != null){
				int normalId = -1;
				n = face.getNormal().getCoord();
				// With compression, faces whose normals are exactly equal share one entry. Without
				// it, every face with a normal adds its own.
				if(mesh.isCompressNormals())
					normalId = searchNormals(n, fnormals);
				if(normalId == -1){
					C3DNormal tempNormal = new C3DNormal(icounterFace, tempMesh.getMeshID(), n[0], n[1], n[2]);
					tempFace.setNormal(icounterFace);
					icounterFace++;
					fnormals.add(tempNormal);
				}
				else{
					tempFace.setNormal(normalId);
				}
			}
			
			// Adding the vertices
			Iterator<Integer> vids = face.getMyVertices().iterator();
			while(vids.hasNext()){
				int idv = vids.next().intValue();
				tempFace.addVertex(idv);
			}
			
			// Adding the face to the mesh, or as a hole of its parent face
			if(face.getHoleTo() == -1){
				tempMesh.addFace(tempFace);
			}
			else{
				CHMFace destination = tempMesh.getFace(face.getHoleTo());
				destination.addHole(tempFace);
			}
		}
		// Adding the normal arrays to the mesh
		C3DNormal[] temp = new C3DNormal[fnormals.size()];
		fnormals.toArray(temp);
		tempMesh.setFnormals(temp);
		// Setting the sampling operation
		tempMesh.setSamplingType(mesh.getSamplingType());
		if(tempMesh.getSamplingType() == ISamplingType.MEDIAL_AXIS_SAMPLING){
			CMedialAxis axis = generateMedialAxis(mesh.getMedialAxis(), mesh);
			tempMesh.setMedialAxis(axis);
		}
		// Setting the bounding box.
		CLHBoundingBox lhBox = mesh.getBoundingBox();
		// Unlike reuses, meshes may come without a bounding box, and then none is set.
		if(lhBox != null){
			CBoundingBox hBox = new CBoundingBox(lhBox.getBoxID(),mesh.getObjectID(), lhBox.getLow(), lhBox.getHigh());
			tempMesh.setBox(hBox);
		}
		return tempMesh;
	}
	
	/**
	 * This method searches for a face normal
	 * that can be reused.
	 * @param n C3D Normal of the face.
	 * @param fnor Array with the existing normals in the mesh.
	 * @return id of the matching existing normal, or -1 if there is none.
	 */
	private int searchNormals(float[] n, ArrayList<C3DNormal> fnor){
		int id = -1;
		Iterator<C3DNormal> normals = fnor.iterator();
		C3DNormal temp;
		while(normals.hasNext()){
			temp = normals.next();
			float[] x = temp.getCoord();
			// Components are compared exactly, so normals that differ only by rounding are not
			// merged.
			if(x[0] == n[0] && x[1] == n[1] && x[2] == n[2])
				return temp.getId();
		}
		return id;
	}
	
	/**
	 * This method generates the CMedialAxis from the low level axis
	 * @param error Low level Medial Axis
	 * @param object Object in which the axis is defined.
	 * @return CMedialAxis rich medial axis structure.
	 */
	private CMedialAxis generateMedialAxis(CLHMedialAxis error, CLHObject object){
		// N connected segments become N+1 vertices: the start of each segment plus the end of the
		// last one. For example, segments A-B and B-C give A, B, C.
		CMedialAxis temp = new CMedialAxis();
		ArrayList<CLHAxis> axisList;
		axisList = error.getMyAxis();
		CLHAxis segment;
		CAxisVertex[] vertices = new CAxisVertex[axisList.size()+1]; 
		if(axisList.size() == 1){
			segment = axisList.get(0);
			vertices[0] = new CAxisVertex(segment.getVert1());
			vertices[1] = new CAxisVertex(segment.getVert2());
		}
		else{
			for(int i=0;i<axisList.size();i++){
				segment = axisList.get(i);
				if( i == axisList.size()-1 ){
					vertices[i] = new CAxisVertex(segment.getVert1());
					vertices[i+1] = new CAxisVertex(segment.getVert2());
				}
				else{
					vertices[i] = new CAxisVertex(segment.getVert1());
				}
			}
		}

		temp.setAxis(vertices);
		return temp;
	}

	/**
	 * This method gets the current maximum id of a component.
	 * @return the offset added to the component ids
	 */
	public int getMaxComponentID() {
		return maxComponentID;
	}

	/**
	 * This method allows to set the maximum id of a component.
	 * @param maxComponentID Number of components to increase the id.
	 */
	public void setMaxComponentID(int maxComponentID) {
		this.maxComponentID = maxComponentID;
	}
}

/*
 * Gathers components into a model keyed by component ID and keeps aggregates over them: a union
 * bounding box, the least and greatest element distance, and a list of layer names. addComponent
 * only widens the box and the distance range. placeComponent triangulates meshes that are not
 * cached yet and stores vertex and triangle counts on the component, leaving the box and distances
 * alone. removeComponents rebuilds every aggregate from the components that remain. mergeModel
 * folds a second model's components, layers and ranges into this one.
 */
package selveria.c3d.graphics.core.hyper;

import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.utils.CVertexNormalGenerator;
import selveria.c3d.graphics.core.hyper.utils.tess.I3DTriangulator;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class C3DHyperModel {
	static final long serialVersionUID = 1L;

	private String modelName;
	private CBoundingBox modelBBox;
	private HashMap<Integer, C3DHyperComponent> components; // all components for this hypermodel indexed on the componentID
	/**
	 * Transparency starts at 0.75 in both constructors.
	 */
	private transient float transparency;
	private float maxDistance; // Maximum distance of Object in the model
	private float minDistance; // minimum distance of Object in the Model

	private transient int modelID; // -1 until assigned

	private ArrayList<String> layers;

	public C3DHyperModel() {
		modelName = "";
		modelBBox = new CBoundingBox();
		transparency = 0.75F;
		// Sentinels that the first element's distance replaces; with no elements they stay as they
		// are.
		maxDistance = -(Float.MAX_VALUE);
		minDistance = Float.MAX_VALUE;
		modelID = -1;
		components = new HashMap<Integer, C3DHyperComponent>();
		layers = new ArrayList<String>(3);
	}

	public C3DHyperModel(String mn, int numCompInit) {
		modelName = "";
		modelBBox = new CBoundingBox();
		transparency = 0.75F;
		maxDistance = -(Float.MAX_VALUE);
		minDistance = Float.MAX_VALUE;
		modelID = -1;
		modelName = mn;
		// With load factor 1.0 the map holds numCompInit entries without rehashing.
		components = new HashMap<Integer, C3DHyperComponent>(numCompInit, 1.0f);
		layers = new ArrayList<String>(3);
	}

	public int getModelID() {
		return modelID;
	}

	public void setModelID(int modelID) {
		this.modelID = modelID;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public CBoundingBox getModelBBox() {
		return modelBBox;
	}

	public void setModelBBox(CBoundingBox modelBBox) {
		this.modelBBox = modelBBox;
	}

	/**
	 * Replacing a component that has the same ID still only widens the box and range, never
	 * shrinks them. Layers are not recorded here; they are gathered in reComputeModel. The
	 * component's elements must be non-null.
	 */
	public void addComponent(C3DHyperComponent c3DHyperComponent) {
		components.put(c3DHyperComponent.getComponentID(), c3DHyperComponent);

		modelBBox.checkBounding((c3DHyperComponent.getBox()));

		CHyperObject[] elements = c3DHyperComponent.getElements();
		for (CHyperObject element : elements) {
			// check maxDistance
			if (element.getDistance() > maxDistance) {
				maxDistance = element.getDistance();
			}
			if (element.getDistance() < minDistance) {
				minDistance = element.getDistance();
			}
		}
	}

	/**
	 * Example: one mesh with 12 vertices and 20 triangles plus two reused solids at 8 vertices and
	 * 12 triangles each gives 28 vertices and 44 triangles. A cached mesh contributes its own
	 * vertex and face counts.
	 */
	public void placeComponent(C3DHyperComponent c3DHyperComponent, I3DTriangulator triangulate, CVertexNormalGenerator procNormal, int reuseElementVertexCount,
			int reuseElementCacheSize) {

		CHyperObject[] elements = c3DHyperComponent.getElements();
		int numCacheSize = 0, numVertices = 0;
		if (elements != null) {
			for (CHyperObject element : elements) {
				if (element instanceof CHyperMeshCache) {
					CHyperMeshCache meshCache = (CHyperMeshCache) element;
					numVertices += meshCache.getNumVertices();
					numCacheSize += meshCache.getNumFaces();
					continue;
				}
				if (element instanceof CHyperMesh) {
					CHyperMesh mesh = (CHyperMesh) element;
					ArrayList<CHMTriangle> triangles = mesh.getCache();
					if (triangles == null) {
						// mesh has not been triangulated yet -> triangulate,
						// cache it and generate its vertex normals
						triangles = triangulate.generateMesh(mesh);
						// An empty triangulation is not cached, so the mesh is triangulated again
						// on the next call.
						if (!triangles.isEmpty()) {
							mesh.setCache(triangles);
							procNormal.generateMeshVertexNormalsTri(mesh);
						}
					}
					if (triangles != null)
						numCacheSize += triangles.size();
					numVertices += mesh.getVertices().length;
				} else if (element instanceof CHyperSolidReuse) {
					numVertices += reuseElementVertexCount;
					numCacheSize += reuseElementCacheSize;
				}
			}
		}
		c3DHyperComponent.setTriCount(numCacheSize);
		c3DHyperComponent.setVertexCount(numVertices);
		components.put(c3DHyperComponent.getComponentID(), c3DHyperComponent);
	}

	/**
	 * IDs that are not in the map are skipped; the aggregates are then rebuilt from scratch.
	 */
	public void removeComponents(int[] arr) {
		for (int i : arr) {
			components.remove(i);
		}
		reComputeModel();
	}

	/**
	 * Layer names come from each element's layer ID and from each component's own layer,
	 * deduplicated, in map iteration order.
	 */
	private void reComputeModel() {
		modelBBox = new CBoundingBox();

		maxDistance = -(Float.MAX_VALUE);
		minDistance = Float.MAX_VALUE;
		layers = new ArrayList<String>(3);

		for (C3DHyperComponent c : components.values()) {

			modelBBox.checkBounding((c.getBox()));
			CHyperObject[] elements = c.getElements();
			if (elements != null)
			for (CHyperObject element : elements) {
				addLayer(element.getLayerID());
				if (element.getDistance() > maxDistance) {
					maxDistance = element.getDistance();
				}
				if (element.getDistance() < minDistance) {
					minDistance = element.getDistance();
				}
			}
			addLayer(c.getLayer());
		}
	}

	public CBoundingBox getBoundingBox(int elementID, int compID) {
		C3DHyperComponent comp = components.get(compID);
		if (comp != null) {
			return comp.getBoundingBox(elementID);
		}
		return null;
	}

	// returns the vertex at the given position of an element in a component
	public CHMVertex getVertex(int position, int elementID, int compID) {
		C3DHyperComponent comp = components.get(compID);
		if (comp == null)
			return null;
		return comp.getVertex(position, elementID);
	}

	public C3DHyperComponent getComponent(int compId) {
		return components.get(compId);
	}

	public float getTransparency() {
		return transparency;
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
	}

	public float getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(float maxDistance) {
		this.maxDistance = maxDistance;
	}

	public float getMinDistance() {
		return minDistance;
	}

	public void setMinDistance(float minDistance) {
		this.minDistance = minDistance;
	}

	public HashMap<Integer, C3DHyperComponent> getComponents() {
		return components;
	}

	/**
	 * The array follows HashMap iteration order, not component ID order.
	 */
	public C3DHyperComponent[] getComponentsArray() {
		C3DHyperComponent[] comps = new C3DHyperComponent[components.size()];

		Iterator<C3DHyperComponent> itr = components.values().iterator();
		int i = 0;
		while (itr.hasNext()) {
			comps[i++] = itr.next();
		}
		return comps;
	}

	public void setComponents(HashMap<Integer, C3DHyperComponent> components) {
		this.components = components;
	}

	public ArrayList<String> getLayers() {
		return layers;
	}

	public void setLayers(ArrayList<String> layers) {
		this.layers = layers;
	}

	/**
	 * Linear search by equals keeps the list free of duplicates.
	 */
	public void addLayer(String layer) {
		for (String s : layers) {
			if (s.equals(layer))
				return;
		}
		layers.add(layer);
	}

	public void updateElementVisibility(String layer, boolean visible) {
		for (C3DHyperComponent c : components.values()) {
			c.updateElementVisibility(layer, visible);
		}
	}

	/**
	 * Afterwards components and layers are null, so the model must not be used again.
	 */
	public void freeComponents() {
		// clear and release the component and layer collections
		if (components != null) {
			components.clear();
			components = null;
		}
		if (layers != null) {
			layers.clear();
			layers = null;
		}
	}

	/**
	 * Components with matching IDs are replaced by the other model's. Unlike addLayer, layers are
	 * appended as they are, so a name can appear twice.
	 */
	public void mergeModel(C3DHyperModel model) {
		modelBBox.checkBounding(model.getModelBBox());
		components.putAll(model.getComponents());
		layers.addAll(model.getLayers());

		if (model.getMaxDistance() > maxDistance) {
			maxDistance = model.getMaxDistance();
		}
		if (model.getMinDistance() < minDistance) {
			minDistance = model.getMinDistance();
		}
	}

	public int getNumComponents() {
		return components.size();
	}

	/**
	 * The answer comes from the first mesh or cached mesh found in iteration order; a model with
	 * neither counts as cached.
	 */
	public boolean isMeshCached() {
		for (C3DHyperComponent comp : components.values()) {
			CHyperObject[] elements = comp.getElements();
			if (elements != null) {
				for (CHyperObject element : elements) {
					if (element instanceof CHyperMeshCache) {
						return true;
					}
					if (element instanceof CHyperMesh) {
						return false;
					}
				}
			}
		}
		return true;
	}
}

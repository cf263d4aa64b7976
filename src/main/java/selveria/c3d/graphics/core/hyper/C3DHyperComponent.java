/*
 * Holds one renderable component: an array of elements, a bounding box, display flags (visibility,
 * transparency, color, layer) and selection state. Changes made through setProperty and
 * updateElementVisibility mark the owning C3DSpatialShell as edited, so the shell learns of them.
 * Elements are stored at their own object ID, or in the first empty slot when that ID falls
 * outside the array. A selection change tells the previous CSelection to drop the component when
 * needed, then reports the new state to the shell. compareTo sorts components farthest first by
 * the maximum distance of their bounding boxes.
 */
package selveria.c3d.graphics.core.hyper;

import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.common.CAxisVertex;
import selveria.c3d.graphics.core.hyper.common.CMedialAxis;
import selveria.c3d.graphics.core.hyper.shell.C3DSpatialShell;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.selection.core.base.CSelection;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.graphics.core.engine.base.I3DRenderingProperties;

public class C3DHyperComponent extends CComponent implements Comparable<C3DHyperComponent> {
		static final long serialVersionUID = 1L;
		private CBoundingBox box;
		private boolean visible;
		private boolean transparent;
		/**
		 * Shell that is told about edits and selection changes; it may be null, and every call on
		 * it is guarded.
		 */
		private C3DSpatialShell holder;
		private CColor3f app_color;
		/**
		 * Vertex and triangle totals are filled in by C3DHyperModel.placeComponent, not computed
		 * here.
		 */
		private int vertexCount;
		private int triCount; // total triangle count in this component
		private int position; // position index of this component
		private String layer; // layer to which this component belongs
		private boolean selected; // whether this component is currently selected
		private CSelection sHolder; // the selection holder whose selection list contains this component
		
		private int componentID;
		protected CHyperObject[] elements; // objects in this component

		/**
		 * Leaves elements null and componentID 0, so isEmpty reports true until setElements is
		 * called.
		 */
		public C3DHyperComponent() {
			box = new CBoundingBox();
			visible = true;
			transparent = false;
			holder = null;
			vertexCount = 0;
			triCount = 0;
			position = 0;
			layer = "Default";
			selected = false;
			sHolder = null;
		}

		public C3DHyperComponent(int compID, int numElements) {
			// The component's name is its numeric ID as a string.
			super(String.valueOf(compID));
			layer = "Default";
			visible = true;
			position = 0;
			transparent = false;
			componentID = compID;
			box = new CBoundingBox();
			elements = new CHyperObject[numElements];
			holder = null;
			vertexCount = 0;
			triCount = 0;
			position = 0;
			selected = false;
			sHolder = null;
		}

		public int getComponentID() {
			return componentID;
		}

		public void setComponentID(int compID) {
			// Keeps the inherited string ID in step with the integer ID.
			componentId = String.valueOf(compID);
			componentID = compID;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public CMedialAxis getMedialAxis(int objID) {
			return elements[objID].getMedialAxis();
		}

		/**
		 * Example: with four slots, slots 0 and 1 filled, and an element whose ID is 7, the
		 * element is renumbered to 2 and stored there. An ID inside the range overwrites that slot
		 * even if it is occupied. When no slot is free the element is dropped without notice.
		 */
		public void addElement(CHyperObject element) {
			if (elements.length <= element.getObjectID()) {
				// element ID does not index into the array
				// this is a new element to add
				int i = 0;
				for (; i < elements.length; i++) {
					if (elements[i] == null) {
						break;
					}
				}
				// no free slot left
				if (i >= elements.length) {
					return;
				}

				element.setObjectId(i);
				// add at first null element encountered
				elements[i] = element;
			} else {
				// id matches position
				elements[element.getObjectID()] = element;
			}
		}

		public void setBoundingBox(float xmin, float ymin, float zmin, float xmax, float ymax, float zmax) {
			box.setLow(xmin, ymin, zmin);
			box.setHigh(xmax, ymax, zmax);
		}

		@Override
		public CBoundingBox getBoundingBox() {
			return box;
		}

		public CBoundingBox getBoundingBox(int elementID) {
			// An element ID of -1 means no element; an empty slot also yields null.
			if (elementID == -1)
				return null;

			CHyperObject element = elements[elementID];
			if (element != null) {
				return element.getBox();
			}

			return null;
		}

		public CHyperObject getElement(int eid) {
			return elements[eid];
		}

		/**
		 * Unknown property names are ignored. A null COLOR resets to the default color, a null
		 * TRANSPARENT means opaque, and a null VISIBLE means visible.
		 */
		@Override
		public void setProperty(String propName, Object prop) {
			if (propName.equals("COLOR")) {
				if (prop == null) {
					setColor(null);
				} else {
					setColor((CColor3f) prop);
				}
				if (getHolder() != null) {
					// Color edits raise a separate flag on the shell, not the general edited flag.
					getHolder().setColorEdited(true);
				}
			} else if (propName.equals("TRANSPARENT")) {
				setTransparent(prop == null ? false : ((Boolean) prop).booleanValue());
				if (getHolder() != null) {
					getHolder().setEdited(true);
				}
			} else if (propName.equals("VISIBLE")) {
				setVisible(prop == null ? true : ((Boolean) prop).booleanValue());
				if (getHolder() != null) {
					getHolder().setEdited(true);
				}
			}
		}

		public C3DSpatialShell getHolder() {
			return holder;
		}

		public void setHolder(C3DSpatialShell holder) {
			this.holder = holder;
		}

		private void setColor(CColor3f color) {
			this.app_color = color;
		}

		private void setTransparent(boolean trans) {
			transparent = trans;
		}

		private void setVisible(boolean vis) {
			visible = vis;
		}

		public CHyperObject[] getElements() {
			return elements;
		}

		/**
		 * The layer is taken from the first element; a null or empty array, or a null first slot,
		 * leaves the current layer unchanged.
		 */
		public void setElements(CHyperObject[] elts) {
			elements = elts;

			if (elements == null || elements.length == 0 || elements[0] == null) {
				return;
			}
			this.setLayer(elements[0].getLayerID());
		}

		public void setBoundingBox(CBoundingBox bbox) {
			box = bbox;
		}

		public CBoundingBox getBox() {
			return box;
		}

		public void setBox(CBoundingBox box) {
			this.box = box;
		}

		public boolean isTransparent() {
			return transparent;
		}

		public boolean isVisible() {
			return visible;
		}

		/**
		 * True only when every element reports valid; an empty array counts as valid.
		 */
		public boolean isValid() {
			for (CHyperObject element : elements) {
				if (!element.isValid())
					return false;
			}
			return true;
		}

		public CColor3f getColor() {
			if (app_color != null) {
				return app_color;
			}
			return I3DRenderingProperties.DEFAULT_COLOR;
		}

		/**
		 * Mesh vertices are returned as stored. Vertices of a reused solid are copied into a new
		 * CHMVertex with ID 0 built from their coordinates. Any other element type, or a missing
		 * vertex, gives null.
		 */
		public CHMVertex getVertex(int vid, int objectID) {
			CHyperObject mesh = elements[objectID];
			CHMVertex vertex = null;
			if (mesh instanceof CHyperMesh) {

				vertex = ((CHyperMesh) mesh).getVertex(vid);
			} else if (mesh instanceof CHyperSolidReuse) {

				CAxisVertex v = ((CHyperSolidReuse) mesh).getVertex(vid);
				if (v != null) {
					float[] coord = v.getCoord();
					vertex = new CHMVertex(0, coord[0], coord[1], coord[2]);
				}
			}
			return vertex;
		}

		public void updateElementVisibility(String layer, boolean visible) {
			// Only a component whose layer matches is changed; the others keep their visibility.
			if (this.layer.equals(layer)) {
				setVisible(visible);
				if (getHolder() != null) {
					getHolder().setEdited(true);
				}
			}
		}

		/**
		 * Recomputes both boxes' distances first, then compares the other box to this one,
		 * reversing the order. Example: this box at max distance 5 and the other at 3 gives
		 * Float.compare(3, 5) = -1, so this component sorts first.
		 */
		@Override
		public int compareTo(C3DHyperComponent o) {

			this.getBoundingBox().computeDistance();
			o.getBoundingBox().computeDistance();
			float mDist = this.getBoundingBox().getMaxDistance();
			return Float.compare(o.getBoundingBox().getMaxDistance(), mDist);
		}

		/**
		 * Each element proposes its own closest vertex; the one nearest the ray array by
		 * CAlgebra.computeLength wins. The result is null when no element proposes one.
		 */
		public float[] getClosestVertex(float[] ray) {
			float leastDist = Float.MAX_VALUE;
			float[] ref = null;

			for (CHyperObject element : elements) {
				float[] vert = element.getClosestVertex(ray);

				if (vert != null) {
					float nDist = CAlgebra.computeLength(vert, ray);
					if (nDist < leastDist) {
						leastDist = nDist;
						ref = vert;
					}
				}
			}
			return ref;

		}

		public int getVertexCount() {
			return vertexCount;
		}

		protected void setVertexCount(int vertexCount) {
			this.vertexCount = vertexCount;
		}

		/**
		 * Returns the triangle count that placeComponent stored with setTriCount.
		 */
		public int getCacheCount() {
			return triCount;
		}

		protected void setTriCount(int cacheSize) {
			this.triCount = cacheSize;
		}

		public boolean isEmpty() {
			return elements == null || elements.length == 0;
		}

		public String getLayer() {
			return layer;
		}

		public void setLayer(String layer) {
			this.layer = layer;
		}

		public boolean isSelected() {
			return selected;
		}

		public CSelection getSelectionHolder() {
			return sHolder;
		}

		// selholder is the new selection holder; if it is missing or of a
		// different selection type than the current one, this component is
		// removed from the current holder's selection list
		public void setSelected(boolean sel, CSelection selholder, CComponent obj) {
			// The old holder is told to drop the selection only when the component was selected
			// and the new holder is null or of a different type. With the same type, the old
			// holder is left as it is. When obj is given, obj is removed in place of this
			// component.
			if (isSelected()) {
				if (sHolder != null) {
					// deselect the object in the old holder's selection list
					if (selholder == null || (sHolder.getType() != selholder.getType())) {
						// the holders are for different types of selection
						if (obj != null) {
							sHolder.updateObjectSelection(obj, false);
						} else {
							sHolder.updateObjectSelection(this, false);
						}
					}
				}
			}
			selected = sel;
			// The selection holder is cleared on every call, so a deselected component never keeps
			// one.
			sHolder = null;
			if (selected) {
				sHolder = selholder;
			}

			if (holder != null) {
				holder.setSelected(this, selected);
			}
		}
	}

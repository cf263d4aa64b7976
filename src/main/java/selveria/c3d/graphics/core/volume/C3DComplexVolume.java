/*
 * Holds a volume described by a vertex list plus a Z range from minZ to maxZ. It is loaded from
 * CComplexVolumeData by setVolumeData and then moved by the whole-volume and face handlers. Every
 * change to the vertices or the Z range ends in updateBoundingBox, so the shared box follows the
 * current shape. Most edits also flag the ES renderer, either for a geometry rebuild or for a
 * colour-only update. resetFromData replays setVolumeData on the stored data, which undoes those
 * edits.
 */
package selveria.c3d.graphics.core.volume;

import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.volume.opengl.es2.C3DVolumeRendererES;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CVolume;

import java.util.ArrayList;

public class C3DComplexVolume extends CVolume {
	private static final long serialVersionUID = 10807867L;

	/**
	 * Only X and Y of each vertex feed the bounding box; the vertical extent comes from minZ and
	 * maxZ instead.
	 */
	private ArrayList<CSGVertex> vertices;
	private CComplexVolumeData volumeData;
	private float minZ = 0;
	private float maxZ = 1;
	private CBoundingBox box = new CBoundingBox();
	
	/**
	 * Triangle list kept for callers through setCache and getCache; nothing in this class fills or
	 * clears it.
	 */
	private ArrayList <CHMTriangle> cache = null;
	
	protected C3DComplexVolume(int i_volumeId, IContextManager i_contextManager) {
		contextManager = i_contextManager;
		volumeId = i_volumeId;
	}

	public void setVolumeData(CComplexVolumeData vData) {
		volumeData = vData;
		setClassName(vData.getClassName());
		setComponentID(vData.getComponentID());
		setDescription(vData.getDesc());

		minZ = vData.getMinZ();
		maxZ = vData.getMaxZ();
		// Each CSGVertex is copied too, so moving a vertex here leaves the data untouched and
		// resetFromData can restore it.
		vertices = new ArrayList<CSGVertex>();
		for(CSGVertex v : vData.getVertices())
			vertices.add(new CSGVertex(v.getX(), v.getY(), v.getZ()));
		updateBoundingBox();
		
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setModified(true);
	}
	
	/**
	 * Rebuilds the box as the bounds of every vertex taken at both minZ and maxZ, so it covers the
	 * whole extruded outline; with null or empty vertices the box stays reset.
	 */
	private void updateBoundingBox() {
		box.reset();

		if (!isValid())
			return;
		
		for(CSGVertex v : vertices) {
			box.checkBounding(v.getX(), v.getY(), minZ);
			box.checkBounding(v.getX(), v.getY(), maxZ);
		}
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later changes to that list also change
	 * this volume; the renderer is not flagged here.
	 */
	public void setValues(ArrayList<CSGVertex> vertices, float minZ, float maxZ) {
		this.vertices = vertices;
		this.minZ = minZ;
		this.maxZ = maxZ;
		updateBoundingBox();
	}

	public float getMinZ() {
		return minZ;
	}

	public float getMaxZ() {
		return maxZ;
	}

	public void setMinZ(float z) {
		minZ = z;
		updateBoundingBox();		
	}	
	
	public void setMaxZ(float z) {
		maxZ = z;
		updateBoundingBox();		
	}
	
	public void setCache(ArrayList<CHMTriangle> cache) { this.cache = cache; }
	public ArrayList<CHMTriangle> getCache() { return cache; }

	public ArrayList<CSGVertex> getVertices() {
		return vertices;
	}

	@Override
	public boolean isValid() {
		return vertices != null && !vertices.isEmpty();
	}

	public int getVertexCount() {
		if (!isValid())
			return 0;
		else
			return vertices.size();
	}
	
	@Override
	public String getName() {
		if (volumeData == null) {
			return null;
		}
		return volumeData.getName();
	}

	@Override
	public CVolumeData getVolumeData() {
		return volumeData;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public synchronized void setColor(CColor3f color) {
		if (color == null) {
			this.color = new CColor3f(defaultColor.getColor());
		} else {
			this.color = color;
		}
	}

	/**
	 * Shifts every vertex in X and Y and the whole Z range by delta[2]; vertex Z values stay as
	 * they are, and vertices must already have been set.
	 */
	@Override
	public void updateAllFaces(float[] delta) {
		for(CSGVertex v : vertices) {
			v.setX(v.getX()+delta[0]);
			v.setY(v.getY()+delta[1]);
		}
		minZ += delta[2];
		maxZ += delta[2];
		
		updateBoundingBox();
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setModified(true);		
	}

	@Override
	public void updateSelectedFace(int selectedFace, float[] delta) {
		// Face 0 means no face is selected, so nothing moves.
		if(selectedFace == 0) return;

		// 1 moves the top face, 2 the bottom face
		if (selectedFace == 1) {
			maxZ += delta[2];
		} else if (selectedFace == 2) {
			minZ += delta[2];
		}
		
		// Keeps minZ at or below maxZ when one face is dragged past the other: with minZ 0 and
		// maxZ 1, moving face 1 by -2 gives maxZ -1, and the swap yields minZ -1 and maxZ 0.
		float oldMinZ = minZ;
		minZ = Math.min(oldMinZ, maxZ);
		maxZ = Math.max(oldMinZ, maxZ);
		
		updateBoundingBox();
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setModified(true);		
	}

	/**
	 * Sets both ends without the ordering step used by updateSelectedFace, so a minZ passed above
	 * maxZ stays that way.
	 */
	public void updateMinMax(float minZ, float maxZ) {
		setMinZ(minZ);
		setMaxZ(maxZ);
		updateBoundingBox();
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setModified(true);		
	}
	
	@Override
	public CBoundingBox getBoundingBox() {
		return box;
	}

	@Override
	public void setSelected(boolean select) {
		selected = select;
		
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setColorModified(true);
	}

	@Override
	public void setSelectedFace(int face) {
		selectedFace = face;

		if (renderer != null)
			((C3DVolumeRendererES)renderer).setColorModified(true);
	}

	@Override
	public void setProperty(String property, Object value) {
		super.setProperty(property, value);
		
		if (property.equals("COLOR")) {
			if (value == null) {
				setColor(defaultColor);			
			} else
				setColor((CColor3f)value);
			
			if (renderer != null)
				((C3DVolumeRendererES)renderer).setColorModified(true);
			
		} else if (property.equals("VISIBLE")) {
			// Hides the volume only when value is a Boolean false; null counts as visible.
			setHidden(value == null || ((Boolean)value).booleanValue() ? false : true);
			if (renderer != null)
				((C3DVolumeRendererES)renderer).setModified(true);
			
		} else if (property.equals("TRANSPARENT")) {
			boolean trans = value == null ? false : (Boolean)value;
			// Each true step lowers transparencyValue by 0.3 down to a floor of 0.1, and each
			// false step raises it up to a cap of 0.5; starting from 0.5, two true calls give 0.2
			// and then 0.1.
			if (trans) {
				transparencyValue -= 0.3f;
				if (transparencyValue <= 0.1f)
					transparencyValue = 0.1f;
					
			} else {
				transparencyValue += 0.3f;
				if (transparencyValue >= 0.5f)
					transparencyValue = 0.5f;				
			}
			
			if (renderer != null)
				((C3DVolumeRendererES)renderer).setColorModified(true);
		}
	}

	@Override
	public void resetFromData() {
		if (volumeData != null) {
			setVolumeData(volumeData);
		}
	}
}

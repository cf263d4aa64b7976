/*
 * Represents a box volume stored as two corners, low and high, plus an angle that turns the box
 * about the Z axis through its centre. The stored corners describe the box before rotation.
 * getPlanes and updateSelectedFace rotate the corners into place, and a side-face drag rotates its
 * result back before storing it. Corner changes go through setPoint1 and setPoint2, which flag
 * both this object and the ES renderer. resetFromData restores the corners and angle from the
 * CSimpleVolumeData the volume was built or set with.
 */
package selveria.c3d.graphics.core.volume;

import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CPlane;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.volume.opengl.es2.C3DVolumeRendererES;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CVolume;

public class C3DVolume extends CVolume {
	private static final long serialVersionUID = 10807867L;

	/**
	 * Rotation about Z used by getPlanes and updateSelectedFace; rotate wraps it with % 360, while
	 * setAngle stores any value.
	 */
	private float angle=0;

	/**
	 * Expected to hold the per-axis minimum (low) and maximum (high) corners; updateVolume
	 * restores that order, while setPoint1 and setPoint2 store whatever array they receive.
	 */
	private float low[];
	private float high[];

	private CSimpleVolumeData volumeData;

	protected C3DVolume(int i_volumeId, IContextManager i_contextManager) {
		contextManager = i_contextManager;
		volumeId = i_volumeId;
	}
	
	protected C3DVolume(CSimpleVolumeData i_volumeData, IContextManager i_contextManager, int i_volumeId) {
		this(i_volumeId, i_contextManager);
		desc = i_volumeData.getDesc();
		setClassName(i_volumeData.getClassName());
		setAngle(i_volumeData.getAngle());
		componentId = i_volumeData.getComponentID();
		low  = new float[] {i_volumeData.getX1(), i_volumeData.getY1(), i_volumeData.getZ1()};
		high = new float[] {i_volumeData.getX2(), i_volumeData.getY2(), i_volumeData.getZ2()};

		volumeData = i_volumeData;
		updateVolume(low, high); //make sure low holds the minimum and high the maximum corner
	}

	@Override
	public boolean isValid() {
		return (getPoint1() != null && getPoint2() != null);
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setColorModified(true);
	}

	@Override
	public void setSelectedFace(int face) {
		this.selectedFace = face;
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setColorModified(true);
	}

	@Override
	public String getName() {
		if (volumeData == null) {
			return null;
		}
		return volumeData.getName();
	}

	/**
	 * Returns the six face planes of the volume, rotated about the Z axis by the volume angle
	 * @return planes
	 */
	public CPlane[] getPlanes() {
		CMat4 rot = new CMat4().setToRotation(new CVector3f(0,0,1),getAngle());
		CPlane[] planes = new CPlane[6];

		CBoundingBox box = getBoundingBox();

		CVector3f c  = new CVector3f(box.getCenter());
		CVector3f h  = new CVector3f(box.getHigh());
		CVector3f l  = new CVector3f(box.getLow());
		// Both corners are turned about the box centre, so the +Z, +Y and +X planes pass through
		// the rotated high corner and the other three through the rotated low corner.
		CVector3f ch = h.sub(c).rot(rot).add(c);
		CVector3f cl = l.sub(c).rot(rot).add(c);

		// Index order is +Z, -Z, +Y, -Y, +X, -X, which differs from the face numbers 1 to 6
		// handled by updateSelectedFace.
		planes[0] = new CPlane(new CVector3f(0,0,1).rot(rot),ch);
		planes[1] = new CPlane(new CVector3f(0,0,-1).rot(rot),cl);
		planes[2] = new CPlane(new CVector3f(0,1,0).rot(rot),ch);
		planes[3] = new CPlane(new CVector3f(0,-1,0).rot(rot),cl);
		planes[4] = new CPlane(new CVector3f(1,0,0).rot(rot),ch);
		planes[5] = new CPlane(new CVector3f(-1,0,0).rot(rot),cl);

		return planes;
	}

	public float getAngle() { return angle; }

	public void setAngle(float nAngle) {
		angle = nAngle;
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setModified(true);
	}

	public float[] getPoint1() { return low; }

	public float[] getPoint2() { return high; }

	/**
	 * Ignores null; otherwise stores the array itself without sorting, then flags the renderer and
	 * this volume as modified.
	 */
	public void setPoint1(float[] nLow) {
		if (nLow == null)
			return;

		low = nLow;
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setModified(true);
		setModified(true);
	}

	public void setPoint2(float[] nHigh) {
		if (nHigh == null)
			return;

		high = nHigh;
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setModified(true);
		setModified(true);
	}
	
	/**
	 * Only horizontal movement counts: with width 800, a drag of 200 pixels adds 90 to the angle;
	 * Java's % keeps the sign, so the result lies between -360 and 360.
	 */
	public void rotate(float oldX, float oldY, float x, float y, float width, float height) {
		// horizontal drag across the full width turns the volume by 360 degrees
		this.setAngle((this.getAngle() + (x - oldX) * 360 / width) % 360);

		setModified(true);
	}

	
	/**
	 * Updates the descriptive fields and the angle only; the corners stay as they are.
	 */
	public void setVolumeData(CSimpleVolumeData vData) {
		volumeData = vData;
		setClassName(vData.getClassName());
		setComponentID(vData.getComponentID());
		setDescription(vData.getDesc());
		setAngle(vData.getAngle());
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
	public void updateSelectedFace(int faceNumber, float[] delta) {
		CMat4 rot = new CMat4();
		// deltaLength is how far a side face moves; its sign comes later from projecting delta
		// onto the face axis.
		float deltaLength = (new CVector3f(delta)).length();
		CVector3f l  = (new CVector3f(getLow()));
		CVector3f h  = (new CVector3f(getHigh()));
		CVector3f c  = new CVector3f().add(new CVector3f(getHigh())).add(new CVector3f(getLow())).mul(0.5f);

		// For a rotated box the corners are first turned about the centre into their displayed
		// positions, so side faces move in the rotated frame.
		if (angle != 0.0) {
			rot = new CMat4().setToRotation(0,0,1,angle);
			l = l.sub(c).mul(rot).add(c);
			h = h.sub(c).mul(rot).add(c);
		}

		// Top and bottom only shift the Z of the stored corners, which a rotation about Z leaves
		// unchanged.
		if (faceNumber == 1) {//TOP
			setPoint2(new float[]{high[0],high[1],high[2]+delta[2]});
		} else if (faceNumber == 2) {//BOTTOM
			setPoint1(new float[]{low[0],low[1],low[2]+delta[2]});
		} else if (faceNumber == 4) {//BACK
			// The axis is transformed by the inverse transpose of the rotation, then scaled to
			// deltaLength with the sign of its dot product with delta, so the axis sign cancels
			// out. At angle 0, face 4 with delta (0,2,0) gives (0,-1,0)·(-1)·2 = (0,2,0), which
			// moves the high corner 2 along +Y; a zero delta moves nothing.
			CVector3f direction = new CVector3f();

			direction.set(0,-1,0);
			direction.mul(rot.cpy().inv().tra());
			direction.normalize().mul(deltaLength*Math.signum( CAlgebra.dot(delta, direction.getCoord())));

			// The moved high corner and the fixed low corner define a new centre; both corners are
			// rotated back about it so the stored pair again describes the unrotated box.
			CVector3f newH = h.cpy().add(direction);
			CVector3f ch = newH.cpy().add(l).mul(0.5f);
			CMat4 invRot = rot.inv();

			newH = newH.sub(ch).mul(invRot).add(ch);
			CVector3f newL = l.cpy().sub(ch).mul(invRot).add(ch);

			setPoint2(newH.getCoord());
			setPoint1(newL.getCoord());
		} else if (faceNumber == 3) {//FRONT
			CVector3f direction = new CVector3f();

			direction.set(0,1,0);
			direction.mul(rot.cpy().inv().tra());
			direction.normalize().mul(deltaLength*Math.signum( CAlgebra.dot(delta, direction.getCoord())));

			CVector3f newL = l.cpy().add(direction);
			CVector3f cl = newL.cpy().add(h).mul(0.5f);
			CMat4 invRot = rot.inv();

			newL = newL.sub(cl).mul(invRot).add(cl);

			setPoint2(h.cpy().sub(cl).mul(invRot).add(cl).getCoord());
			setPoint1(newL.getCoord());
		} else if (faceNumber == 5) {//RIGHT
			CVector3f direction = new CVector3f();

			direction.set(1,0,0);
			direction.mul(rot.cpy().inv().tra());
			direction.normalize().mul(deltaLength*Math.signum( CAlgebra.dot(delta, direction.getCoord())));

			CVector3f newH = h.cpy().add(direction);
			CVector3f ch = newH.cpy().add(l).mul(0.5f);
			CMat4 invRot = rot.inv();

			newH = newH.sub(ch).mul(invRot).add(ch);
			CVector3f newL = l.cpy().sub(ch).mul(invRot).add(ch);

			setPoint2(newH.getCoord());
			setPoint1(newL.getCoord());
		} else if (faceNumber == 6) {//LEFT
			CVector3f direction = new CVector3f();
			direction.set(1,0,0);
			direction.mul(rot.cpy().inv().tra());
			direction.normalize().mul(deltaLength*Math.signum( CAlgebra.dot(delta, direction.getCoord())));

			CVector3f newL = l.cpy().add(direction);
			CVector3f cl = newL.cpy().add(h).mul(0.5f);
			CMat4 invRot = rot.inv();

			newL = newL.sub(cl).mul(invRot).add(cl);

			setPoint2(h.cpy().sub(cl).mul(invRot).add(cl).getCoord());
			setPoint1(newL.getCoord());
		}

		if (renderer != null)
			((C3DVolumeRendererES)renderer).setModified(true);
	}

	@Override
	public void updateAllFaces(float[] delta) {
		// Without both corners there is nothing to shift.
		if (low == null || high == null)
			return;

		setPoint1(new float[] {low[0]+delta[0], low[1]+delta[1], low[2]+delta[2]});		
		setPoint2(new float[] {high[0]+delta[0], high[1]+delta[1], high[2]+delta[2]});
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setModified(true);
	}

	/**
	 * Sorts the two corners per axis, so l (3,0,5) and h (1,2,4) become low (1,0,4) and high
	 * (3,2,5); null input leaves the box untouched.
	 */
	public void updateVolume(float[] l, float[] h) {
		if (l == null || h == null)
			return;

		float min[] = new float[3];
		float max[] = new float[3];
		
		min[0] = Math.min(l[0], h[0]);
		max[0] = Math.max(l[0], h[0]);
		
		min[1] = Math.min(l[1], h[1]);
		max[1] = Math.max(l[1], h[1]);
		
		min[2] = Math.min(l[2], h[2]);
		max[2] = Math.max(l[2], h[2]);
		
		setPoint1(min);
		setPoint2(max);
		if (renderer != null)
			((C3DVolumeRendererES)renderer).setModified(true);
	}

	/**
	 * The first call only seeds low and leaves isValid false until a second point arrives; each
	 * later call spans the box between the current low and the new point.
	 */
	public void setPointAndUpdate(float[] point) {
			if ( low == null )
				low = point;
			else
				updateVolume(new float[] {low[0], low[1], low[2]}, point);
	}

	@Override
	public synchronized void setColor(CColor3f color) {
		if (color == null) {
			this.color = new CColor3f(defaultColor.getColor());
		} else {
			this.color = color;
		}
	}

	public float[] getHigh() {		
		return high;	
	}

	public float[] getLow() {		
		return low;	
	}
	
	@Override
	public CBoundingBox getBoundingBox() {
		// Built anew on each call from the unrotated corners, so the angle is not reflected;
		// returns null until both corners exist.
		if (low != null && high != null)
			return new CBoundingBox(low, high);
		else
			return null;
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
			// Steps transparencyValue by 0.3 within the range 0.1 to 0.5, downward for true and
			// upward for false or null.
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
			// Assigns the fields directly, so the corners are not re-sorted and setModified is
			// skipped; the modified flag is cleared while the renderer is still told to rebuild.
			low  = new float[] {volumeData.getX1(), volumeData.getY1(), volumeData.getZ1()};
			high = new float[] {volumeData.getX2(), volumeData.getY2(), volumeData.getZ2()};
			angle = volumeData.getAngle();

			modified = false;
			if (renderer != null)
				((C3DVolumeRendererES)renderer).setModified(true);
		}
	}

}

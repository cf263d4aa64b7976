/*
 * Axis-aligned 3D box kept as two float[3] arrays, low and high, with cached maxDistance and
 * center. A new box starts empty, so the first point or box given to checkBounding sets both
 * bounds. The non-default constructors, box checkBounding and merge refresh both caches; the
 * per-axis setters and point checkBounding leave them stale. The array constructors and array
 * setters adopt the caller's arrays. Queries cover containment, exact equality, corner lists and
 * nearest-corner distance.
 */
package com.selveria.c3d.core.geometry;

import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.io.Serializable;

public class CBoundingBox implements Serializable {

	static final long serialVersionUID = 1L;

	/**
	 * Empty-box sentinels: the first checkBounding point, e.g. (1, 2, 3), becomes both low and
	 * high; isNAN reports boxes still holding them.
	 */
	private float low[] = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
	private float high[] = new float[]{-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
	/**
	 * Largest per-axis extent, set by computeDistance; 0 on a default-constructed box and
	 * untouched by the per-axis setters.
	 */
	private float maxDistance;
	/**
	 * Midpoint cache; getCenterX and its siblings compute from the bounds instead.
	 */
	private float[] center = new float[3];

	public CBoundingBox() {
	}

	/**
	 * Values are narrowed to float and written into this box's own arrays, so nothing is shared
	 * with the caller.
	 */
	public CBoundingBox(double minx, double miny, double minz, double maxx, double maxy, double maxz) {
		setLow((float)minx, (float)miny, (float)minz);
		setHigh((float)maxx, (float)maxy, (float)maxz);
		// 距離を計算
		computeDistance();
		// 中心を計算
		computeCenter();
	}

	// the two leading int arguments are not used
	public CBoundingBox(int ignored1, int ignored2, float minx, float miny, float minz, float maxx, float maxy, float maxz) {
		setLow(minx, miny, minz);
		setHigh(maxx, maxy, maxz);
		// 距離を計算
		computeDistance();
		// 中心を計算
		computeCenter();
	}

	// the two leading int arguments are not used
	public CBoundingBox(int ignored1, int ignored2, float[] lows, float[] highs) {
		// Both arrays are kept by reference and need at least three entries each.
		this.low = lows;
		this.high = highs;
		// 距離を計算
		computeDistance();
		// 中心を計算
		computeCenter();
	}

	public CBoundingBox(float[] lows, float[] highs) {
		this.low = lows;
		this.high = highs;
		// 距離を計算
		computeDistance();
		// 中心を計算
		computeCenter();
	}

	/**
	 * Extents are read from the bounds on each call, so they stay current after setters, unlike
	 * maxDistance.
	 */
	public double getWidth() {
		return getMaxX() - getMinX();
	}

	public double getHeight() {
		return getMaxY() - getMinY();
	}

	public double getDepth() {
		return getMaxZ() - getMinZ();
	}

	public final float getSize() {
		return CAlgebra.computeLength(low, high);
	}

	// copies the low/high arrays, so the clone shares no arrays with this box
	@Override
	public final CBoundingBox clone() {
		return new CBoundingBox(low.clone(), high.clone());
	}

	public float[] getHigh() {
		return high;
	}

	/**
	 * Writes into the current array, so any box sharing it through the array
	 * constructors changes as well.
	 */
	public void setHigh(final float x, final float y, final float z) {
		high[0] = x;
		high[1] = y;
		high[2] = z;
	}

	public float[] getLow() {
		return low;
	}

	public void setLow(final float x, final float y, final float z) {
		low[0] = x;
		low[1] = y;
		low[2] = z;
	}

	/**
	 * Restores the empty sentinels so the next checkBounding starts over.
	 */
	public final void reset() {
		setLow(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		setHigh(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
		this.center[0] = 0.0f;
		this.center[1] = 0.0f;
		this.center[2] = 0.0f;
	}

	/**
	 * Grows each bound independently, then refreshes both caches. Example: (0,0,0)-(1,1,1) with
	 * inbox (-1,0.5,0)-(0.5,2,1) becomes (-1,0,0)-(1,2,1).
	 */
	public void checkBounding(CBoundingBox inbox) {
		
		// A BoundingBoxを取得
		float[] larray = inbox.getLow();
		float[] harray = inbox.getHigh();
		
		if (larray[0] < low[0]) low[0] = larray[0];
		if (larray[1] < low[1]) low[1] = larray[1];
		if (larray[2] < low[2]) low[2] = larray[2];
		if (harray[0] > high[0]) high[0] = harray[0];
		if (harray[1] > high[1]) high[1] = harray[1];
		if (harray[2] > high[2]) high[2] = harray[2];
		
		// 距離を計算
		computeDistance();
		// 中心を計算
		computeCenter();
	}
	
	/**
	 * Public so callers can refresh maxDistance after per-axis setters; Math.abs counts inverted
	 * bounds as positive extents. Example: low (0,0,0), high (2,5,1) gives 5.
	 */
	public float computeDistance() {
		float dx = Math.abs(high[0] - low[0]);
		float dy = Math.abs(high[1] - low[1]);
		float dz = Math.abs(high[2] - low[2]);
		this.maxDistance = Math.max(Math.max(dx, dy), dz);
		return maxDistance;
	}
	
	private void computeCenter() {
		center[0] = (this.high[0] + this.low[0])/2;
		center[1] = (this.high[1] + this.low[1])/2;
		center[2] = (this.high[2] + this.low[2])/2;
	}

	public double getMinX() {
		return low[0];
	}

	public void setMinX(double minx) {
		low[0] = (float)minx;
	}

	public double getMinY() {
		return low[1];
	}

	public void setMinY(double miny) {
		low[1] = (float)miny;
	}

	public double getMinZ() {
		return low[2];
	}

	public void setMinZ(double minz) {
		low[2] = (float)minz;
	}

	public double getMaxX() {
		return high[0];
	}

	public void setMaxX(double maxx) {
		high[0] = (float)maxx;
	}

	public double getMaxY() {
		return high[1];
	}

	public void setMaxY(double maxy) {
		high[1] = (float)maxy;
	}

	public double getMaxZ() {
		return high[2];
	}

	public void setMaxZ(double maxz) {
		high[2] = (float)maxz;
	}

	public double getCenterX() {
		return (low[0] + high[0]) / 2;
	}

	public double getCenterY() {
		return (low[1] + high[1]) / 2;
	}

	public double getCenterZ() {
		return (low[2] + high[2]) / 2;
	}

	// extends the bounds to include the point; distance and center are not recomputed
	public void checkBounding(float x1, float y1, float z1) {
		if (x1 < low[0]) low[0] = x1;
		if (y1 < low[1]) low[1] = y1;
		if (z1 < low[2]) low[2] = z1;
		if (x1 > high[0]) high[0] = x1;
		if (y1 > high[1]) high[1] = y1;
		if (z1 > high[2]) high[2] = z1;
	}

	/**
	 * Neither box changes: the result gets its own arrays copied from this box, is then grown by
	 * bb, and ends with both caches refreshed.
	 */
	public CBoundingBox merge(CBoundingBox bb) {
		CBoundingBox rbb = new CBoundingBox();
		rbb.setLow(low[0], low[1], low[2]);
		rbb.setHigh(high[0], high[1], high[2]);
		rbb.checkBounding(bb);
		return rbb;
	}

	/**
	 * Bounds are inclusive, so a point on a face counts as inside.
	 */
	public boolean contains(double x, double y, double z) {
		if (x < this.low[0] || x > this.high[0]) return false;
		if (y < this.low[1] || y > this.high[1]) return false;
		if (z < this.low[2] || z > this.high[2]) return false;
		return true;
	}

	public boolean contains(float xyz[]) {
		return contains(xyz[0], xyz[1], xyz[2]);
	}

	/**
	 * Tests only bb's two extreme corners, which covers the whole of bb when its low is not above
	 * its high on any axis.
	 */
	public boolean contains(CBoundingBox bb) {
		return contains(bb.getHigh()) && contains(bb.getLow());
	}
	
	/**
	 * Smallest CVector3f.distance over all 64 corner pairs, allocating 16 vectors per call; the
	 * buffered overload avoids that.
	 */
	public float distance(CBoundingBox bb) {
		CVector3f[] vector3fs1 = this.getCorners();
		CVector3f[] vector3fs2 = bb.getCorners();
		
		float mdis = Float.MAX_VALUE;
		for (CVector3f v1 : vector3fs1) {
			for (CVector3f v2 : vector3fs2) {
				final float dis = v1.distance(v2);
				if (dis < mdis) mdis = dis;
			}
		}
		return mdis;
	}
	
	// buff must hold at least 16 vectors: this box's corners at 0..7, the other's at 8..15
	public float distance(CBoundingBox bb, CVector3f buff[]) {
		this.getCorners(buff, 0);
		bb.getCorners(buff, 8);
		float mdis = Float.MAX_VALUE;
		for (int i = 0; i < 8; i++) {
			CVector3f vector3f1 = buff[i];
			for (int j = 0; j < 8; j++) {
				final float dis = vector3f1.distance(buff[j+8]);
				if (dis < mdis) mdis = dis;
			}
		}
		return mdis;
	}

	/**
	 * Exclusive test against the box grown by offset on every side. Example: x bounds 0..10,
	 * offset 1: x=-0.5 passes, x=-1 and x=11 fail.
	 */
	public boolean contains(float x, float y, float z, float offset) {
		if (x <= low[0] - offset || x >= high[0] + offset) return false;
		if (y <= low[1] - offset || y >= high[1] + offset) return false;
		if (z <= low[2] - offset || z >= high[2] + offset) return false;
		return true;
	}

	/**
	 * Ignores z, testing only the x-y footprint with inclusive bounds.
	 */
	public boolean contains(float x, float y) {
		if (x < low[0] || x > high[0]) return false;
		if (y < low[1] || y > high[1]) return false;
		return true;
	}

	public float getMaxDistance() {
		return this.maxDistance;
	}
	
	public void setMaxDistance(float maxDistance) {
		this.maxDistance = maxDistance;
	}
	
	/**
	 * Recomputed on each call and returned as the live array.
	 */
	public float[] getCenter() {
		computeCenter();
		return center;
	}

	public void setCenter(float[] center) {
		this.center = center;
	}
	
	/**
	 * Adopts the array by reference and refreshes neither cache; setLow(float[]) does the same.
	 */
	public void setHigh(float[] highs) {
		this.high = highs;
	}
	
	public void setLow(float[] lows) {
		this.low = lows;
	}
	
	/**
	 * Corners 0-3 walk the low-z face from (low x, low y) through (high x, low y) and (high x,
	 * high y) to (low x, high y); 4-7 repeat this at high z, so corner i+4 lies above corner i.
	 */
	public CVector3f[] getCorners() {
		CVector3f[] result = { 
				new CVector3f(),
				new CVector3f(),
				new CVector3f(),
				new CVector3f(),
				new CVector3f(),
				new CVector3f(),
				new CVector3f(),
				new CVector3f()
				};
		
		result[0].set(low[0], low[1], low[2]);
		result[1].set(high[0], low[1], low[2]);
		result[2].set(high[0], high[1], low[2]);
		result[3].set(low[0], high[1], low[2]);
		result[4].set(low[0], low[1], high[2]);
		result[5].set(high[0], low[1], high[2]);
		result[6].set(high[0], high[1], high[2]);
		result[7].set(low[0], high[1], high[2]);
		
		return result;
	}
	
	/**
	 * Fills existing vectors in place, so result[start] through result[start+7] must be non-null.
	 */
	public void getCorners(CVector3f[] result, int start) {
		result[start + 0].set(low[0], low[1], low[2]);
		result[start + 1].set(high[0], low[1], low[2]);
		result[start + 2].set(high[0], high[1], low[2]);
		result[start + 3].set(low[0], high[1], low[2]);
		result[start + 4].set(low[0], low[1], high[2]);
		result[start + 5].set(high[0], low[1], high[2]);
		result[start + 6].set(high[0], high[1], high[2]);
		result[start + 7].set(low[0], high[1], high[2]);
	}
	
	public CVector3d[] getCorners3d() {
		CVector3d[] result = { 
				new CVector3d(),
				new CVector3d(),
				new CVector3d(),
				new CVector3d(),
				new CVector3d(),
				new CVector3d(),
				new CVector3d(),
				new CVector3d()
				};
		
		result[0].set(low[0], low[1], low[2]);
		result[1].set(high[0], low[1], low[2]);
		result[2].set(high[0], high[1], low[2]);
		result[3].set(low[0], high[1], low[2]);
		result[4].set(low[0], low[1], high[2]);
		result[5].set(high[0], low[1], high[2]);
		result[6].set(high[0], high[1], high[2]);
		result[7].set(low[0], high[1], high[2]);
		
		return result;
	}
	
	// true while any bound still holds its initial reset value
	public boolean isNAN() {
		if (this.low[0] == Float.MAX_VALUE ||
				this.low[1] == Float.MAX_VALUE ||
				this.low[2] == Float.MAX_VALUE) return true;
		if (this.high[0] == -Float.MAX_VALUE ||
				this.high[1] == -Float.MAX_VALUE ||
				this.high[2] == -Float.MAX_VALUE) return true;
		
		return false;
	}

	/**
	 * Exact float comparison of the six bounds; center and maxDistance are ignored.
	 */
	public boolean isEqual(CBoundingBox bb) {
		final float[] lows = bb.getLow();
		final float[] highs = bb.getHigh();
		if(lows[0] != this.low[0]) return false;
		if(lows[1] != this.low[1]) return false;
		if(lows[2] != this.low[2]) return false;
		
		if(highs[0] != this.high[0]) return false;
		if(highs[1] != this.high[1]) return false;
		if(highs[2] != this.high[2]) return false;
		return true;
	}

	/**
	 * Folds min and max in as two points through the point overload, so both caches keep their old
	 * values.
	 */
	public void checkBounding(float[] min, float[] max) {
		checkBounding(min[0], min[1], min[2]);
		checkBounding(max[0], max[1], max[2]);
	}
}

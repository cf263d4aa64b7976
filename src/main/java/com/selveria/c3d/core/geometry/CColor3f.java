/*
 * RGBA color held as four floats in one array, plus an int id that starts at -1. Setters store raw
 * values, while getters pass each channel through CAlgebra.constrainZeroAndOne. getColorId packs
 * the channels into an ARGB int, and equals and hashCode both use it, so colors that round to the
 * same 8-bit values compare equal and id is ignored.
 */
package com.selveria.c3d.core.geometry;

import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

public class CColor3f {
	private int id = -1;
	/**
	 * Red, green, blue, alpha; alpha stays 0 when a constructor gives only three channels, so
	 * CColor3f(1, 1, 1) packs as 0x00FFFFFF.
	 */
	private float[] value = new float[4];

	public CColor3f() {
	}

	public CColor3f(float r, float g, float b) {
		value[0] = r;
		value[1] = g;
		value[2] = b;
	}

	public CColor3f(float r, float g, float b, float a) {
		value[0] = r;
		value[1] = g;
		value[2] = b;
		value[3] = a;
	}

	// unpacks an ARGB int
	public CColor3f(int rgb) {
		// Each byte b becomes b/255, so 255 gives 1.
		value[0] = ((rgb >> 16) & 0x0ff) / 255.0f;
		value[1] = ((rgb >> 8) & 0x0ff) / 255.0f;
		value[2] = ((rgb >> 0) & 0x0ff) / 255.0f;
		value[3] = ((rgb >> 24) & 0x0ff) / 255.0f;
		CAlgebra.constrainZeroAndOne(value[0]);
		CAlgebra.constrainZeroAndOne(value[1]);
		CAlgebra.constrainZeroAndOne(value[2]);
		CAlgebra.constrainZeroAndOne(value[3]);
	}

	public CColor3f(float[] xyz) {
		this(xyz[0], xyz[1], xyz[2]);
	}

	public int getId() {
		return this.id;
	}

	public void setId(int index) {
		id = index;
	}

	// packs the color as an ARGB int
	public int getColorId() {
		// A channel of 1.0 gives 255.5, which truncates to 255. Values outside 0 to 255 are clipped, and
		// & 0xff keeps each channel in one byte.
		int r = (int)(this.value[0] * 255.0f + 0.5);
		int g = (int)(this.value[1] * 255.0f + 0.5);
		int b = (int)(this.value[2] * 255.0f + 0.5);
		int a = (int)(this.value[3] * 255.0f + 0.5);
		if (a > 255) a = 255;
		if (r > 255) r = 255;
		if (g > 255) g = 255;
		if (b > 255) b = 255;
		if (a < 0) a = 0;
		if (r < 0) r = 0;
		if (g < 0) g = 0;
		if (b < 0) b = 0;
		return ((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | ((b & 0xff));
	}

	public void setRed(float r) {
		value[0] = r;
	}

	public float getRed() {
		return CAlgebra.constrainZeroAndOne(value[0]);
	}

	public void setGreen(float g) {
		value[1] = g;
	}

	public float getGreen() {
		return CAlgebra.constrainZeroAndOne(value[1]);
	}

	public void setBlue(float b) {
		value[2] = b;
	}

	public float getBlue() {
		return CAlgebra.constrainZeroAndOne(value[2]);
	}

	public float getAlpha() {
		return CAlgebra.constrainZeroAndOne(value[3]);
	}

	public void setAlpha(float a) {
		value[3] = a;
	}

	/**
	 * Returns the live array, so writes through it change this color and its equality.
	 */
	public float[] getColor() {
		return value;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;

		if (!(obj instanceof CColor3f)) return false;

		final CColor3f ck = (CColor3f)obj;

		if (this.getColorId() != ck.getColorId()) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return this.getColorId();
	}

}

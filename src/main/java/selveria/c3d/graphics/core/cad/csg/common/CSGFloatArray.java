package selveria.c3d.graphics.core.cad.csg.common;

/**
 * A float array handed to setProperty, e.g. a vertex, a location or a matrix.
 */
public class CSGFloatArray {
	float[] value;

	public CSGFloatArray(float[] value) {
		this.value = value;
	}

	public float[] getValue() {
		return value;
	}
}

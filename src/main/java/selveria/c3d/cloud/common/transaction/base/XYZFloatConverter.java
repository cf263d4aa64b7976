/*
 * Uses the same x, y and z attribute layout as XYZConverter, but for a bare float array, which the
 * camera converter relies on for its vectors.
 */
package selveria.c3d.cloud.common.transaction.base;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class XYZFloatConverter implements Converter<Object> {
	
	private static final String X_ATTRIBUTE = "x";
	private static final String Y_ATTRIBUTE = "y";
	private static final String Z_ATTRIBUTE = "z";

	/**
	 * Narrows the return type from Object to float[], so callers get an array without a cast.
	 */
	@Override
	public float[] read(InputNode node) throws Exception {
		float x = Float.parseFloat(node.getAttribute(X_ATTRIBUTE).getValue());
		float y = Float.parseFloat(node.getAttribute(Y_ATTRIBUTE).getValue());
		float z = Float.parseFloat(node.getAttribute(Z_ATTRIBUTE).getValue());
		return new float[]{x, y, z};
	}

	@Override
	public void write(OutputNode node, Object value) throws Exception {
		float[] values = (float[]) value;
		// Removes any length attribute already on the node so that only x, y and z remain. The
		// array must hold at least three values.
		node.getAttributes().remove("length");
		node.setAttribute(X_ATTRIBUTE, values[0] + "");
		node.setAttribute(Y_ATTRIBUTE, values[1] + "");
		node.setAttribute(Z_ATTRIBUTE, values[2] + "");
	}

}

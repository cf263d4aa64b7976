/*
 * Maps a 3D vector to x, y and z float attributes on one element and back, parsing each value with
 * Float.parseFloat.
 */
package selveria.c3d.cloud.common.transaction.base;

import selveria.c3d.graphics.core.common.CVector3f;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class XYZConverter implements Converter<CVector3f> {
	
	private static final String X_ATTRIBUTE = "x";
	private static final String Y_ATTRIBUTE = "y";
	private static final String Z_ATTRIBUTE = "z";
	

	@Override
	public CVector3f read(InputNode node) throws Exception {
		float x = Float.parseFloat(node.getAttribute(X_ATTRIBUTE).getValue());
		float y = Float.parseFloat(node.getAttribute(Y_ATTRIBUTE).getValue());
		float z = Float.parseFloat(node.getAttribute(Z_ATTRIBUTE).getValue());
		// Builds the coordinates in x, y, z order, the same order write reads back from getCoord
		// indexes 0, 1 and 2.
		float[] xyz = new float[]{x, y, z};
		return new CVector3f(xyz);
	}

	@Override
	public void write(OutputNode node, CVector3f value) throws Exception {
		node.setAttribute(X_ATTRIBUTE, value.getCoord()[0] + "");
		node.setAttribute(Y_ATTRIBUTE, value.getCoord()[1] + "");
		node.setAttribute(Z_ATTRIBUTE, value.getCoord()[2] + "");
	}

}

/*
 * Maps a color to four float attributes, r, g, b and a, on a single element and back.
 */
package selveria.c3d.cloud.common.transaction.base;

import com.selveria.c3d.core.geometry.CColor3f;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class Color3FConverter implements Converter<CColor3f> {
	
	private static final String R_ATTRIBUTE = "r";
	private static final String G_ATTRIBUTE = "g";
	private static final String B_ATTRIBUTE = "b";
	private static final String A_ATTRIBUTE = "a";
	
	@Override
	public CColor3f read(InputNode node) throws Exception {
		float r = Float.parseFloat(node.getAttribute(R_ATTRIBUTE).getValue());
		float g = Float.parseFloat(node.getAttribute(G_ATTRIBUTE).getValue());
		float b = Float.parseFloat(node.getAttribute(B_ATTRIBUTE).getValue());
		float a = Float.parseFloat(node.getAttribute(A_ATTRIBUTE).getValue());
		// The array is ordered red, green, blue, alpha. All four attributes must be present, so
		// reading an element that lacks any of them throws.
		float[] rgb = new float[]{r, g, b, a};
		return new CColor3f(rgb);
	}

	@Override
	public void write(OutputNode node, CColor3f value) throws Exception {
		node.setAttribute(R_ATTRIBUTE, value.getRed() + "");
		node.setAttribute(G_ATTRIBUTE, value.getGreen() + "");
		node.setAttribute(B_ATTRIBUTE, value.getBlue() + "");
		node.setAttribute(A_ATTRIBUTE, value.getAlpha() + "");
	}

}

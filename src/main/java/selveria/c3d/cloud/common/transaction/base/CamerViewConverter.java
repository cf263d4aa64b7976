/*
 * Converts camera state held in a string-keyed map. Three float triples, under vp, vu and pr, are
 * written as child elements with x, y and z attributes through XYZFloatConverter. The field of
 * view is kept in the x attribute of a fov element.
 */
package selveria.c3d.cloud.common.transaction.base;

import java.util.HashMap;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class CamerViewConverter implements Converter<HashMap<String, Object>> {
	
	private static final XYZFloatConverter xyzConverter = new XYZFloatConverter();
	private static final String X_ATTRIBUTE = "x";

	@Override
	public HashMap<String, Object> read(InputNode node) throws Exception {
		HashMap<String, Object> cameraInfo = new HashMap<String, Object>();
		
		// Read expects vp, vu, pr and fov in the order write emits them. Values are stored as
		// float[] and Float so that write can cast them back.
		float[] vp = xyzConverter.read(node.getNext("vp"));
		cameraInfo.put("vp", vp);
		
		float[] vu = xyzConverter.read(node.getNext("vu"));
		cameraInfo.put("vu", vu);
		
		float[] pr = xyzConverter.read(node.getNext("pr"));
		cameraInfo.put("pr", pr);
		
		String fov = node.getNext("fov").getAttribute(X_ATTRIBUTE).getValue();
		cameraInfo.put("fov", Float.parseFloat(fov));
		
		return cameraInfo;
	}

	@Override
	public void write(OutputNode node, HashMap<String, Object> value) throws Exception {
		float[] vp = (float[]) value.get("vp");
		xyzConverter.write(node.getChild("vp"), vp);
		
		float[] vu = (float[]) value.get("vu");
		xyzConverter.write(node.getChild("vu"), vu);
		
		float[] pr = (float[]) value.get("pr");
		xyzConverter.write(node.getChild("pr"), pr);
		
		// Unboxes the stored value, so the map must hold a Float under fov: a missing key throws
		// NullPointerException and any other type throws ClassCastException.
		float fov = (Float) value.get("fov");
		node.getChild("fov").setAttribute(X_ATTRIBUTE, fov + "");
		
	}
	
}

/*
 * Converts a label annotation as a location element with x, y and z attributes, followed by a
 * relatedobject element naming the class and component the label acts on.
 */
package selveria.c3d.cloud.common.transaction.base;

import selveria.c3d.graphics.core.annotation.base.CLabelObject;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class LabelConverter implements Converter<CLabelObject> {
	
	private static final XYZConverter locationConverter = new XYZConverter();
	private static final String LOCATION_NODE = "location";
	private static final String RELATED_NODE = "relatedobject";
	private static final String CLASS_ATTRIBUTE = "class";
	private static final String COMPONENT_ATTRIBUTE = "component";

	@Override
	public CLabelObject read(InputNode node) throws Exception {
		CLabelObject label = new CLabelObject();
		// The location must come before relatedobject, matching the order write produces.
		label.setLocation(locationConverter.read(node.getNext(LOCATION_NODE)));
		// relatedobject is required: if it is absent, getNext returns null and reading its
		// attributes throws.
		InputNode relatedComponent = node.getNext(RELATED_NODE);
		
		label.setActsOn(relatedComponent.getAttribute(CLASS_ATTRIBUTE).getValue(), relatedComponent.getAttribute(COMPONENT_ATTRIBUTE).getValue());
		return label;
	}

	@Override
	public void write(OutputNode node, CLabelObject value) throws Exception {
		OutputNode locationNode = node.getChild(LOCATION_NODE);
		locationConverter.write(locationNode, value.getLocation());
		OutputNode relatedNode = node.getChild(RELATED_NODE);
		relatedNode.setAttribute(CLASS_ATTRIBUTE, value.getClassId());
		relatedNode.setAttribute(COMPONENT_ATTRIBUTE, value.getComponentId());
	}

}

/*
 * Converts a property list stored in a map under the key properties as a Vector of name and value
 * string pairs. Each pair is written as a property element with name and value attributes. Reading
 * rebuilds the Vector in document order and wraps it in a new map that holds only that key.
 */
package selveria.c3d.cloud.common.transaction.base;

import java.util.HashMap;
import java.util.Vector;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class PropertiesConverter implements Converter<HashMap<String, Object>> {
	
	private static final String PROPERTY_NODE = "property";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String VALUE_ATTRIBUTE = "value";

	@Override
	public HashMap<String, Object> read(InputNode node) throws Exception {
		Vector<String[]> properties = new Vector<String[]>();
		
		InputNode propertyNode = null;
		// Each property element adds its own pair, so duplicate names remain as separate entries
		// in their original order.
		while((propertyNode = node.getNext(PROPERTY_NODE)) != null) {
			String name = propertyNode.getAttribute(NAME_ATTRIBUTE).getValue();
			String value = propertyNode.getAttribute(VALUE_ATTRIBUTE).getValue();
			properties.addElement(new String[]{name, value});
		}
		
		HashMap<String, Object> propertiesMap = new HashMap<String, Object>();
		propertiesMap.put("properties", properties);
		return propertiesMap;
	}

	@Override
	public void write(OutputNode node, HashMap<String, Object> value) throws Exception {
		// Raw cast: each element must be a String[] whose index 0 is the name and index 1 the
		// value. A missing properties key writes nothing.
		Vector<String[]> properties = (Vector) value.get("properties");
		if(properties != null) {
			for(int i = 0; i < properties.size(); i++) {
				String[] property = properties.get(i);
				// Null pairs are skipped, so the written list can be shorter than the Vector.
				if(property != null) {
					String name = property[0];
					String val = property[1];
					
					OutputNode propertyNode = node.getChild(PROPERTY_NODE);
					propertyNode.setAttribute(NAME_ATTRIBUTE, name);
					propertyNode.setAttribute(VALUE_ATTRIBUTE, val);
				}
			}
		}
	}

}

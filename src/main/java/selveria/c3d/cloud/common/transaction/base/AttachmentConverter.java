/*
 * A Simple XML converter that writes a CCloudAttachment as an element with name and type
 * attributes and the content as the element value. It reads that same shape back into a new
 * attachment.
 */
package selveria.c3d.cloud.common.transaction.base;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

class AttachmentConverter implements Converter<CCloudAttachment> {

	@Override
	public CCloudAttachment read(InputNode node) throws Exception {

		String name = node.getAttribute("name").getValue();
		String type = node.getAttribute("type").getValue();

		// The element's text becomes the attachment content.
		return new CCloudAttachment(name, type, node.getValue());
	}

	@Override
	public void write(OutputNode node, CCloudAttachment attach) throws Exception {

		// Data mode writes the value as a CDATA section, so markup characters in the content are
		// not escaped.
		node.setData(true);
		node.setAttribute("name", attach.getName());
		node.setAttribute("type", attach.getType());
		node.setValue(attach.getContent());

	}

}

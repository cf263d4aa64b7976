/*
 * Models one change inside a cloud transaction as an XML entry element that the Simple XML
 * framework reads and writes. The entry type decides whether a key constraint is serialized. Field
 * values live in a map kept in insertion order and keyed by field name, and the private list
 * accessors turn that map into inline child elements and back. Optional attributes carry a
 * sequence number and key values, and an attachment is written as character data through a custom
 * converter.
 */
package selveria.c3d.cloud.common.transaction.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.convert.Convert;

/**
 * This class represents cloud transaction entry object
 * The entry types can be:
 * - insert : this indicate insert new row or object in c3d xml of first descendant parent class type
 * - update : this indicate update of an existing value to new value
 * - delete : this indicate delete of an existing value or xml object
 */
@Root(name="entry")
public class CCloudTransactionEntry
{
	@Attribute(name="type")
	private String entryType;
	
	@Attribute(name="key", required = false)
	private String entryKey;
	
	/**
	 * Marked transient so the map itself is never serialized; getEntries and setEntries expose its
	 * values as inline elements instead. The LinkedHashMap means write order follows insertion
	 * order.
	 */
	@Transient
	private Map<String, CCloudTransactionEntity> entryFieldsMap = new LinkedHashMap<String, CCloudTransactionEntity>();		
	
	/**
	 * Optional attribute; when it is absent on read, the field keeps its default of 0.
	 */
	@Attribute(name="seqNum", required = false)
	private int sequenceNumber;
	
	@Attribute(name="skey", required = false)
	private String sourceKey;
	
	@Attribute(name="dkey", required = false)
	private String destinationKey;
	
	private CCloudAttachment attachment;
	
	/**
	 * Transient on the field because the annotated getter and setter below carry the
	 * serialization.
	 */
	@Transient
	private CloudTransactionKeyConstraint keyConstraint;

	
	public CCloudTransactionEntry() {

	}

	public String getEntryType() {
		return entryType;
	}
	
	public void setEntryType(String entryType) {
		this.entryType = entryType;
	}
	
	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}		

	public Map<String, CCloudTransactionEntity> getEntryFieldsMap() {
		return entryFieldsMap;
	}

	public void setEntryFieldsMap(
			Map<String, CCloudTransactionEntity> entryFieldsMap) {
		this.entryFieldsMap = entryFieldsMap;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	public String getDestinationKey() {
		return destinationKey;
	}

	public void setDestinationKey(String destinationKey) {
		this.destinationKey = destinationKey;
	}

	/**
	 * The union picks the element name from the runtime subclass: a key field constraint is
	 * written as keyconstraint and a relation constraint as rclassconstraint.
	 */
	@ElementUnion({
		@Element(name="keyconstraint", type=CCloudTransactionKeyFieldConstraint.class, required=false),
		@Element(name="rclassconstraint", type=CCloudTransactionKeyRelationConstraint.class, required=false)
	})
	public CloudTransactionKeyConstraint getKeyConstraint() {
		// Only update and delete entries expose a constraint. For insert or any other type the
		// getter returns null, so the element is left out on write even if a constraint was set.
		// Because the constant is the receiver of equals, a null entry type gives null rather than
		// an exception.
		if(ICloudTransactionEntryType.TYPE_UPDATE.equals(this.getEntryType()) || ICloudTransactionEntryType.TYPE_DELETE.equals(this.getEntryType())) {
			return keyConstraint;
		} else {
			return null;
		}
	}

	@ElementUnion({
		@Element(name="keyconstraint", type=CCloudTransactionKeyFieldConstraint.class, required=false),
		@Element(name="rclassconstraint", type=CCloudTransactionKeyRelationConstraint.class, required=false)
	})
	public void setKeyConstraint(CloudTransactionKeyConstraint keyConstraint) {
		this.keyConstraint = keyConstraint;
	}
	
	@ElementList(inline=true, required=false)
	private void setEntries(List<CCloudTransactionEntity> entries) {
		if(entryFieldsMap != null) {
			for(CCloudTransactionEntity entity : entries) {
				// Entities are keyed by field name, so a later entity with the same name replaces
				// an earlier one; with two entities named color, only the second remains.
				entryFieldsMap.put(entity.getEntityFieldName(), entity);
			}
		}
	}
	
	@ElementList(inline=true, required=false)
	private List<CCloudTransactionEntity> getEntries() {
		// Builds a fresh list from the map values in insertion order, so the serializer gets a
		// list without a view onto the map.
		List<CCloudTransactionEntity> entriesList = new ArrayList<CCloudTransactionEntity>();
		entriesList.addAll(entryFieldsMap.values());
		
		return entriesList;
	}

	/**
	 * data=true writes the attachment as CDATA, and AttachmentConverter turns the object into text
	 * and back.
	 */
	@Element(data = true, name = "attachment", required = false)
	@Convert(AttachmentConverter.class)
	public CCloudAttachment getAttachment() {
		return attachment;
	}

	@Element(data = true, name = "attachment", required = false)
	@Convert(AttachmentConverter.class)
	public void setAttachment(CCloudAttachment attachment) {
		this.attachment = attachment;
	}

}

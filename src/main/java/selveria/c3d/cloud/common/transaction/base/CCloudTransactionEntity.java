/*
 * Records one changed field, serialized as a field element with a required name attribute and
 * optional newvalue and oldvalue CDATA elements. The setters accept any object but keep only its
 * toString() result.
 */
package selveria.c3d.cloud.common.transaction.base;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "field")
public class CCloudTransactionEntity
{
	@Attribute(name = "name")
	private String entityFieldName;
	@Element(name = "newvalue", data=true,required = false)
	private String newValue;
	@Element(name = "oldvalue", data=true, required = false)
	private String oldValue;

	public String getEntityFieldName()
	{
		return entityFieldName;
	}

	public void setEntityFieldName(String entityFieldName)
	{
		this.entityFieldName = entityFieldName;
	}

	public Object getOldValue()
	{
		return oldValue;
	}

	/**
	 * A null argument throws NullPointerException from toString, so leave a value absent by not
	 * calling the setter.
	 */
	public void setOldValue(Object oldValue)
	{
		this.oldValue = oldValue.toString();
	}

	/**
	 * Always returns a String or null, even though the declared type is Object.
	 */
	public Object getNewValue()
	{
		return newValue;
	}

	public void setNewValue(Object newValue)
	{
		this.newValue = newValue.toString();
	}

}

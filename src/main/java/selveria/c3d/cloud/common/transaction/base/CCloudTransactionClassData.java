/*
 * A transaction payload for one named class, serialized as a class element with a required name
 * attribute. Its CCloudTransactionEntry children are written inline, directly under the class
 * element with no wrapping list element. getType reports CLASS_TYPE.
 */
package selveria.c3d.cloud.common.transaction.base;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "class")
public class CCloudTransactionClassData extends ICloudTransactionData
{
	@Attribute(name = "name")
	private String className;
	@ElementList(inline=true)
	private ArrayList<CCloudTransactionEntry> transactionEntries = new ArrayList<CCloudTransactionEntry>();

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	/**
	 * Returns the live list, so callers can add entries without calling the setter.
	 */
	public ArrayList<CCloudTransactionEntry> getTransactionEntries()
	{
		return transactionEntries;
	}

	public void setTransactionEntries(ArrayList<CCloudTransactionEntry> transactionEntries)
	{
		this.transactionEntries = transactionEntries;
	}

	@Override
	public CCloudTransactionType getType()
	{
		return CCloudTransactionType.CLASS_TYPE;
	}

}

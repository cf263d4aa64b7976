package selveria.c3d.core.classcompositekey.base;

import java.util.ArrayList;

/**
 * The stored form of a class composite key: the class it belongs to, the name of its table, the
 * key field, the separator and the order of the fields that compose the key.
 */
public class CClassCompositeKeyData
{
	private String className;
	private String tableName;
	private String field;
	private String separator;
	private ArrayList<String> compositionOrder;

	public CClassCompositeKeyData()
	{
	}

	public CClassCompositeKeyData(String className, String tableName, String field, String separator, ArrayList<String> compositionOrder)
	{
		this.className = className;
		this.tableName = tableName;
		this.field = field;
		this.separator = separator;
		this.compositionOrder = compositionOrder;
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getField()
	{
		return field;
	}

	public void setField(String field)
	{
		this.field = field;
	}

	public String getSeparator()
	{
		return separator;
	}

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}

	public ArrayList<String> getCompositionOrder()
	{
		return compositionOrder;
	}

	public void setCompositionOrder(ArrayList<String> compositionOrder)
	{
		this.compositionOrder = compositionOrder;
	}
}

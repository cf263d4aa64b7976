package selveria.c3d.core.cclass.base;

import com.selveria.c3d.core.cclass.CClass;

/**
 * The stored form of a class: its name, description, parent class name and import flag.
 */
public class CClassData
{
	private String name;
	private String description;
	private String parentName;
	private boolean imported;

	public CClassData()
	{
	}

	public CClassData(String name, String description, String parentName)
	{
		this.name = name;
		this.description = description;
		this.parentName = parentName;
	}

	/**
	 * A class without a parent class gives a null parent name.
	 */
	public CClassData(CClass cclass)
	{
		this(cclass.getName(), cclass.getDescription(), cclass.getParentClass() == null ? null : cclass.getParentClass().getName());
		imported = cclass.isImported();
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getParentName()
	{
		return parentName;
	}

	public void setParentName(String parentName)
	{
		this.parentName = parentName;
	}

	public boolean isImported()
	{
		return imported;
	}

	public void setImported(boolean imported)
	{
		this.imported = imported;
	}
}

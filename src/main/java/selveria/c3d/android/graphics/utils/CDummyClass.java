/*
 * A CClass that carries only a changeable name, which toString also returns; it has no parent or
 * description and is not imported.
 */
package selveria.c3d.android.graphics.utils;

import com.selveria.c3d.core.cclass.CClass;

public class CDummyClass extends CClass
{		
	protected String name=null;
	public CDummyClass(String name){
		this.name=name;
	}

	/**
	 * With no parent, a CClassData built from this class stores a null parent name.
	 */
	public CClass getParentClass()
	{
		return null;
	}
	
		public String getDescription()
	{
		return null;
	}

	public String getName()
	{
		return name;
	}

	public boolean isImported()
	{
		return false;
	}
	public void setName(String name)
	{
		this.name=name;
	}

	public String toString()
	{
		return name;
	}

}

/*
 * Gives the XML binder each class data object's name as its key, and null for null or any other
 * object.
 */
package selveria.c3d.core.cclass.manager;

import selveria.c3d.core.cclass.base.CClassData;

import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;

class Mapper implements IXMLObjectMapper
{	
	@Override
	public String getKey(Object obj) 
	{
		if (obj == null)
			return null;
		
		if (obj instanceof CClassData)
			return ((CClassData) obj).getName();
			
		return null;
	}
}

/*
 * Adapts XMLObject rows to the generic table binder: it creates empty rows, reports id as the only
 * primary key, and forwards column reads and writes with upper-cased names, which XMLObject's
 * case-insensitive lookup accepts.
 */
package selveria.c3d.core.binder.table;

import com.selveria.c3d.core.binder.xml.IObjectMapper;

public class XMLObjectMapper implements IObjectMapper
{
	String keys[] = new String[1];

	public XMLObjectMapper()
	{
		keys[0] = XMLObject.KEY;
	}
	
	public Object newInstance()
	{
		return new XMLObject();
	}

	public String[] getPrimaryKeys()
	{
		return keys;
	}

	public void setAttribute(Object xmlObject, String attribute, String value)
	{
		XMLObject xo = (XMLObject)xmlObject;
		
		xo.setProperty(attribute.toUpperCase(), value);
	}

	public String getAttribute(Object xmlObject, String attribute)
	{
		XMLObject xo = (XMLObject)xmlObject;
		
		return xo.getProperty(attribute.toUpperCase());
	}
}

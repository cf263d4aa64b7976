/*
 * Holds one stored row of the chunked XML storage, with the three named columns id, order and xml.
 * Property names match case-insensitively; an unknown name is ignored on set and returns null on
 * get.
 */
package selveria.c3d.core.binder.table;

public class XMLObject
{
	public static final String KEY = "id";
	public static final String ORDER = "order";
	public static final String XML = "xml";

	protected String arrays[], values[];
	
	public XMLObject()
	{
		arrays = new String[3];
		values = new String[3];
		
		arrays[0] = KEY;
		arrays[1] = ORDER;
		arrays[2] = XML;
	}
	
	public void setProperty(String property, String value)
	{
		for (int i=0; i<arrays.length; i++)
		{
			if (property.equalsIgnoreCase(arrays[i]))
			{
				values[i] = value;
				return;
			}
		}
	}
	
	public String getProperty(String property)
	{
		for (int i=0; i<arrays.length; i++)
		{
			if (property.equalsIgnoreCase(arrays[i]))
				return values[i];
		}
		
		return null;
	}
}

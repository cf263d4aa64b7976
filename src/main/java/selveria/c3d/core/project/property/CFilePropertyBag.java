package selveria.c3d.core.project.property;

import com.selveria.c3d.core.project.CPropertyBag;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a set of properties; it is
 * also a property bag.  These properties are stored in a hashtable
 * and can be set and get values from the bag.  All the bag can be initialize
 * using a string array of "key|value", so you can initialize one property bag
 * with the information from another bag.
 */
public class CFilePropertyBag extends CPropertyBag
{
	/**
	 *  Hashtable with the properties.
	 *  
	 */
	Hashtable properties = new Hashtable(10,0.5f);
	
	/**
	 *  Bag ID.
	 *  
	 */
   String id;	
   
   /**
    * Set the ID
    * 
    */
   public void setPropertyBagId(String id)
   {
	   this.id = id;
   }
   
   /**
    * Return the ID
    * 
    */
   public String getPropertyBagId()
   {
	   return id;
   }
	
	/**
	 * Return the Properties Names
	 * 
	 */
	public String[] getPropertyNames()
	{
		Enumeration keys = properties.keys();
		Vector vect = new Vector(10,5);
		while (keys.hasMoreElements())
			vect.addElement(keys.nextElement());
		String[] props = new String[vect.size()];
		vect.copyInto(props);		
		return props;
	}	

	/**
	 * Returns a property
	 * 
	 */
	public String getProperty(String prop)
	{
		if (prop == null)
		  return null;
		// Names are upper-cased on the way in and out, so "Foo" and "FOO" find the same value. A
		// null name gives null.
		return (String)properties.get(prop.toUpperCase());
	}
	
	/**
	 * Set a new property
	 * 
	 */
	public void setProperty(String prop, String value)
	{
		if ((prop != null) &&
		    (value != null))
			properties.put(prop.toUpperCase(),value);
	}

	/**
	 * Set the Properties Strings
	 * 
	 * Example:
	 * 	String[] lines; //-> {"name1|value1","name2|value2"...}
	 * 	set.setPropertiesStrings(lines);
	 * 
	 * @param lines -> list of properties
	 */
	public void setPropertiesStrings(String lines[])
	{
		// The bag is always emptied first, so it ends up holding only the given lines.
		properties.clear();
		for (int i=0;i<lines.length;i++)
		{
			int pos = lines[i].indexOf('|');
			// Lines with no '|' are skipped; "a|" gives key "a" with an empty value. The split is at
			// the first '|', so "a|b|c" gives key "a" and value "b|c".
			if (pos != -1)
			{
				String prop = lines[i].substring(0,pos);
				String value = lines[i].substring(pos + 1);
				// Keys from lines are upper-cased, as in setProperty.
				properties.put(prop.toUpperCase(),value);
			}
		}			
	}
	
	/**
	 * Return an array of "key|value"
	 * 
	 */
	public String[] getPropertiesStrings()
	{
		Enumeration keys = properties.keys();
		Vector vect = new Vector(10,5);
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			vect.addElement(key + "|" + (String)properties.get(key));
				
		} 
		int size = vect.size();
		// An empty bag gives null here, while getPropertyNames gives an empty array.
		if (size == 0)
		  return null;
		String props[] = new String[size];
		vect.copyInto(props);		  
		
		return props;
	} 	
}

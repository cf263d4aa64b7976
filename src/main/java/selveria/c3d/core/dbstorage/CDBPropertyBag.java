package selveria.c3d.core.dbstorage;

import com.selveria.c3d.core.project.CPropertyBag;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of CPropertyBag backed by an htable
 */
public class CDBPropertyBag extends CPropertyBag {
	// property bag id
	String id;
	// Hashtable of properties
	Hashtable properties = new Hashtable(10, 0.5f);

	/**
	 * set the property bag id
	 */
	public void setPropertyBagId(String id) {
		this.id = id;
	}

	/**
	 * get the property bag id
	 */
	public String getPropertyBagId() {
		return id;
	}

	/**
	 * Get the property names from the bag
	 */
	public String[] getPropertyNames() {
		Enumeration keys = properties.keys();
		Vector v = new Vector(10, 5);
		while (keys.hasMoreElements()) {
			v.addElement(keys.nextElement());
		}
		String[] strings = new String[v.size()];
		v.copyInto(strings);
		return strings;
	}

	/**
	 * Get a particular property from the bag
	 */
	public String getProperty(String name) {
		if (name == null) {
			return null;
		}
		// Keys are stored upper-cased, so a lookup of "color" finds a value set under "Color"; a
		// null name finds nothing.
		return (String) properties.get(name.toUpperCase());
	}

	/**
	 * Set a particular property into the bag
	 */
	public void setProperty(String name, String value) {
		// Null names or values are ignored, since a Hashtable cannot hold null keys or values.
		if (name == null || value == null) {
			return;
		}
		properties.put(name.toUpperCase(), value);
	}

	/**
	 * Method called by XML table to set the property bag from its persistent
	 * "key|value" strings
	 */
	public void setPropertiesStrings(String[] propertyStrings) {
		// Loading replaces every existing property, and keys are stored exactly as read.
		properties.clear();
		for (int i = 0; i < propertyStrings.length; i++) {
			int index = propertyStrings[i].indexOf('|');
			// Entries with no '|' are skipped; "A|" gives key "A" with an empty value.
			if (index == -1) {
				continue;
			}
			// Only the first '|' splits, so "K|a|b" gives key "K" and value "a|b".
			String key = propertyStrings[i].substring(0, index);
			String value = propertyStrings[i].substring(index + 1);
			properties.put(key, value);
		}
	}

	/**
	 * Method called by XML table to get a persistent representation of property
	 * bag strings
	 */
	public String[] getPropertiesStrings() {
		Enumeration keys = properties.keys();
		Vector v = new Vector(10, 5);
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			v.addElement(key + "|" + (String) properties.get(key));
		}
		int size = v.size();
		// An empty bag yields null rather than an empty array.
		if (size == 0) {
			return null;
		}
		String[] strings = new String[size];
		v.copyInto(strings);
		return strings;
	}
}

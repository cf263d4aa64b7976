package com.selveria.c3d.core.dbstorage;

import com.selveria.c3d.core.project.CPropertyBag;
import com.selveria.c3d.core.project.property.CPropertyException;

/**
 * Property manager that saves the property bags to the database
 * It handles properties that are not acceded regularly
 *
 */
public interface IDBPropertyManager {
	public static final String ID = "DB_PROPERTY_MANAGER";
	
	public CPropertyBag getPropertyBag(String bagName);
	/**
	 * Only save declares CPropertyException; getPropertyBag declares no checked exception.
	 */
	public void save(CPropertyBag bag) throws CPropertyException;
}

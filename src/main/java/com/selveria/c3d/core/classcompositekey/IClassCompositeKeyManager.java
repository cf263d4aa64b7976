package com.selveria.c3d.core.classcompositekey;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.table.ITable;

import java.util.ArrayList;

/**
 * Interface for the composite key manager
 */

public interface IClassCompositeKeyManager
{
	/**
	 * Identifier constant for this manager. The composite key event codes are defined in
	 * CClassCompositeKeyManagerEvent, not here.
	 */
	public static final String ID = "CLASS_COMPOSITEKEY_MANAGER";
	/**
	 * Create the composite key and add it to the corresponding class
	 * 
	 * @param cclass The class to which the composite key has to be added
	 * @param table The table  for the class
	 * @param field The field to be set as the composite key
	 * @param separator The separator used
	 * @param compositionOrder The order of the field in the composite key
	 * @return The class composite key object
	 */
	public CClassCompositeKey setClassCompositeKey(CClass cclass, ITable table, String field, String separator,
			ArrayList<String> compositionOrder);
	/**
	 * Removes the class composite key
	 * 
	 * @param cclass The class from which the composite key has to be removed
	 */
	public void dropClassCompositeKey(CClass cclass);
	/**
	 * Removes the class composite key
	 * 
	 * @param className The class from which the composite key has to be removed
	 */
	public void dropClassCompositeKey(String className);
	/**
	 *Gets the class composite key
	 * 
	 * @param className The class for which the composite key has to be retrieved
	 * @return CClassCompositeKey
	 */
	public CClassCompositeKey getClassCompositeKey(String className);
	/**
	 * Gets the class composite key
	 * 
	 * @param cclass The class for which the composite key has to be retrieved
	 * @return CClassCompositeKey
	 */
	public CClassCompositeKey getClassCompositeKey(CClass cclass);
	/**
	 * Gets all the registered composite keys
	 * 
	 * @return All the registered composite keys
	 */
	public CClassCompositeKey[] getClassCompositeKeys();
	/**
	 * Adds the listener
	 * 
	 * @param listener The listener to be added
	 */
	public void addClassCompositeKeyManagerListener(IClassCompositeKeyManagerListener listener);
	/**
	 * Removes the listener
	 * 
	 * @param listener The listener to be removed
	 */
	public void removeClassCompositeKeyManagerListener(IClassCompositeKeyManagerListener listener);
}

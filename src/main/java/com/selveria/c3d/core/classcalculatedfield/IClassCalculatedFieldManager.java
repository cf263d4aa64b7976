package com.selveria.c3d.core.classcalculatedfield;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.table.ITable;

/**
 * Manager for the class calculated fields
 */

public interface IClassCalculatedFieldManager
{
	/**
	 * Identifier constant for this manager. The event type codes for calculated fields are defined
	 * in CClassCalculatedFieldManagerEvent, not here.
	 */
	public static final String ID = "CLASS_CALCULATEDFIELD_MANAGER";
	/**
	 * Creates a field in a class as a calculated field
	 * 
	 * @param cclass The class in which the calculated field has to be created
	 * @param table The table to which the class belongs to
	 * @param field The field to be set as calculated field
	 * @param expression The expression to be stored at the calculated field site
	 * @param javaScript The java script to be stored at the calculated field site
	 * @return The class calculated field
	 */
	public CClassCalculatedField setClassCalculatedField(CClass cclass, ITable table, String field, String expression, String javaScript);
	/**
	 * Removes the calculated field with class based criteria
	 * 
	 * @param cclass The class to be removed
	 */
	public void dropClassCalculatedField(CClass cclass);
	/**
	 * Removes the calculated field with string based criteria
	 * 
	 * @param className The class name to be removed
	 */
	public void dropClassCalculatedField(String className);
	/**
	 * Gets the class calculated fields for a class
	 * 
	 * @param className The class name of a class
	 * @return The list of class calculated field for the selected class
	 */
	public CClassCalculatedField[] getClassCalculatedFields(String className);
	/**
	 * Returns all class calculated fields
	 * 
	 * @return The list of all calculated field
	 */
	public CClassCalculatedField[] getClassCalculatedFields();
	/**
	 * Returns the class calculated fields for a class
	 * 
	 * @param cclass The class for which the calculated field is to be returned
	 * @return The list of class calculated field for the selected class
	 */
	public CClassCalculatedField[] getClassCalculatedFields(CClass cclass);
	/**
	 * Checks if the field is a calculated field based on class name criteria
	 * 
	 * @param className The class name in which the field is present
	 * @param fieldName The field name to be checked for
	 * @return If the type is a calculated field
	 */
	public boolean isCalculatedField(String className, String fieldName);
	/**
	 * Checks if the field is a calculated field based on class criteria
	 * 
	 * @param cclass The class in which the field is present
	 * @param fieldName The field name to be checked for
	 * @return If the type is a calculated field
	 */
	public boolean isCalculatedField(CClass cclass, String fieldName);
	/**
	 * Returns the expression at the calculated field site
	 * 
	 * @param cclass The class in which the field is present
	 * @param fieldName The field name to be checked for
	 * @return The expression at the calculated field site
	 */
	public String getCalculatedFieldExpression(CClass cclass, String fieldName);
	/**
	 * Returns the java script at the calculated field site
	 * 
	 * @param cclass The class in which the field is present
	 * @param fieldName The field name to be checked for
	 * @return The javascript at the calculated field site
	 */
	public String getCalculatedFieldJavaScript(CClass cclass, String fieldName);
	/**
	 * Adds the listener to the manager
	 * 
	 * @param listener The listener for addition
	 */
	public void addClassCalculatedFieldManagerListener(IClassCalculatedFieldManagerListener listener);
	/**
	 * Removes the listener from the manager
	 * 
	 * @param listener The listener whch has to be removed
	 */
	public void removeClassCalculatedFieldManagerListener(IClassCalculatedFieldManagerListener listener);	
}

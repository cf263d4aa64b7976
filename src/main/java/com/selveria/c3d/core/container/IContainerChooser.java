package com.selveria.c3d.core.container;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.dataobjects.CClassDataObjectsChooserException;
import com.selveria.c3d.core.geometry.CContainer;

/**
 * This interface controls a GUI object that display containers or sets of
 * containers. It returns an object or null if the user did not valide the
 * picking. The picking can be done oonly by selection of single containers or
 * sets of containers.
 */
public interface IContainerChooser {

	/**
	 * Lookup key read by CAppObject.getObject(Class).
	 */
	String ID = "CONTAINER_CHOOSER";

	/**
	 * Ready-made arrays for the type-array arguments of show.
	 */
	Class[] CLASSES = {CClass.class};
	Class[] CONTAINERS = {CContainer.class};
	/**
	 * Lets show return either a CClass or a CContainer.
	 */
	Class[] CLASSES_AND_CONTAINERS = {CClass.class, CContainer.class};

	/**
	 * Show the container chooser object
	 * 
	 * @param parentClass
	 *            the parent class the chooser should be based on; can be
	 *            null
	 * @param returnTypeList
	 *            array of the types of the objects that can be returned by the
	 *            picking -- it can be one type or more ; cannot be null
	 */
	Object show(CClass parentClass, Class[] requiredContainerList,  Class[] returnTypeList)
			throws CClassDataObjectsChooserException;

}

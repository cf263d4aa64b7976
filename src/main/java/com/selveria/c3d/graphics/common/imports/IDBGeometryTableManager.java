/*
 * Declares operations on database geometry tables: deleting container components and renaming a
 * container, both reporting failure with CDBGeometryTableManagerException.
 */
package com.selveria.c3d.graphics.common.imports;

import com.selveria.c3d.core.common.CDBGeometryTableManagerException;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;

import java.util.ArrayList;
import java.util.HashMap;

public interface IDBGeometryTableManager {

	public static final String ID = "DB_GEOMETRY_TABLE_MANAGER";
	
	/**
	 * Components arrive as a map from string keys to lists of strings, with the table and three
	 * field names passed separately.
	 */
	public void deleteContainerComponents(HashMap<String, ArrayList<String>> pContainerComponents, CSQLTable pComponentsTable,
			String pIdentificatorFieldName, String pVolumetricClassFieldName, String pContainerFieldName)
			throws CDBGeometryTableManagerException;

	public void editContainerName(String pNewName, String pOldName, String pContainerFieldName) throws CDBGeometryTableManagerException;
	
}

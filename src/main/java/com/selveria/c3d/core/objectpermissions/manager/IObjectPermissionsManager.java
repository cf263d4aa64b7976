/*
 * Service, identified by ID, that marks object names of a given Types kind as reserved or not,
 * optionally together with their dependencies, and sets or clears update and delete permission on
 * arbitrary objects. It answers canUpdate, canDelete, isReserved and isReservedButCanImport
 * queries. Overloads without a withDependencies flag leave that choice to the implementation.
 */
package com.selveria.c3d.core.objectpermissions.manager;

public interface IObjectPermissionsManager {

	public static final String ID = "OBJECT_PERMISSIONS_MANAGER";

	/**
	 * Each constant's text equals its own name, so toString and name() give the same string, for
	 * example CClass gives "CClass".
	 */
	public enum Types {
		
		CObjectPermissionsData 	("CObjectPermissionsData"),
		CClass 					("CClass"),
		CClassRelation 			("CClassRelation"),
		CClassView 				("CClassView"),
		C4DAnimation 			("C4DAnimation"),
		CIBox					("CIBox"),
		CSnippet 				("CSnippet"),
		CMethod 				("CMethod"),
		ITable 					("ITable"),
		CClassLayout 			("CClassLayout"),
		CUpdateContainerTemplate("CUpdateContainerTemplate"),
		IReport 				("IReport"),
		IView 					("IView"),
		Void					("Void");
		
		private final String text;
		Types(String t) { text = t; }
		@Override public String toString() { return text; }
		
	};
	
	
	
	public void setReserved(String name, Types type) throws Exception;
	
	public void setReserved(String name, Types type, boolean withDependencies) throws Exception;
	
	/**
	 * Class and relation variants take a second name, the base class or the source class,
	 * alongside the name being reserved.
	 */
	public void setReservedClassWithDependencies(String className, String baseClassName) throws Exception;
	
	public void setReservedRelationWithDependencies(String relName, String sourceClassName) throws Exception;
	
	public void setReservedWithDependencies(String name, Types type) throws Exception;

	public void setReservedClassWithDependencies(String className, String baseClassName, boolean withDependencies) throws Exception;
	
	public void setReservedRelationWithDependencies(String relName, String sourceClassName, boolean withDependencies) throws Exception;
	
	public void setReservedWithDependencies(String name, Types type, boolean withDependencies) throws Exception;
	

	
	
	public void setNonReserved(String name, Types type) throws Exception;
	
	
	
	
	public void setUpdatable(Object object) throws Exception;
	
	
	public void setNonUpdatable(Object object) throws Exception;
	
	
	public boolean canUpdate(Object object);
	
	
	public boolean canDelete(Object object);


	public void setDeletable(Object object) throws Exception;
	
	public void setNonDeletable(Object object) throws Exception;
	
	
	
	
	
	public boolean isReserved(String name, Types type);
	
	
	public boolean isReservedButCanImport(String name, Types type);
	
}

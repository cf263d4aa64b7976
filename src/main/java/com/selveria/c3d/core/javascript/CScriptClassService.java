/*
 * Declares creation, lookup, listing and deletion of script classes, plus creation of named
 * relations between them, with no logic of its own.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptClassService {

	/**
	 * Besides the new name, takes an existing CScriptClass and a project name; how they are used
	 * is up to the subclass.
	 */
	public abstract CScriptClass createClass(String name, CScriptClass scriptClass, String projectName);

	public abstract boolean deleteClass(CScriptClass scriptClass);

	public abstract CScriptClass getClass(String className);

	public abstract CScriptClass[] getClasses();

	/**
	 * The five createRelation overloads differ in whether source and destination are given as
	 * class objects or class names, and in which key fields are passed; each returns a
	 * CScriptRelation.
	 */
	public abstract CScriptRelation createRelation(String relationName, CScriptClass sourceClass, String foreignKey,
			String primaryKey);

	public abstract CScriptRelation createRelation(String relationName, String sourceClassName, String foreignKey,
			String primaryKey);

	public abstract CScriptRelation createRelation(String relationName, String sourceClasName,
			CScriptClass destinationClass, String destinationField);

	/**
	 * Only this overload takes a relation view name as well as the class names and keys.
	 */
	public abstract CScriptRelation createRelation(String relationName, String sourceClassName, String sourceForeignKey,
			String destinationClassName, String destinationForeignKey, String relationViewName);

	/**
	 * Only this overload takes three key fields and gives both source and destination as class
	 * objects.
	 */
	public abstract CScriptRelation createRelation(String relationName, CScriptClass sourceClass,
			String sourceForeignKey, String destinationForeignKey, CScriptClass destinationClass,
			String destinationClassForignKey);

}

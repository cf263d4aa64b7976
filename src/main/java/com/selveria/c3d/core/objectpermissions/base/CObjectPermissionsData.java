/*
 * Permission record for one named, typed object: update and reserve flags, an import-ignore flag,
 * and a dependency count that alone decides whether it can be deleted. Setters return this so
 * calls can be chained, and toString gives name$type, for example wall$CClass.
 */
package com.selveria.c3d.core.objectpermissions.base;

public class CObjectPermissionsData {

	private String type;
	private String name;
	private boolean isUpdatable;
	private boolean isReserved = false;
	
	private int numDependencies=0;
	private boolean ignoreAtModelImport = false;

	//** Constructors
	//****************************************************************************
	public CObjectPermissionsData() { }
	
	public CObjectPermissionsData(String name, String type, boolean isUpdatable, int numDependencies, boolean isReserved) {
		setType(type);
		// The name is trimmed and lower-cased, so " Wall " becomes "wall", and a null name throws
		// NullPointerException; setName does no such normalising.
		setName(name.trim().toLowerCase());
		setIsUpdatable(isUpdatable);
		setNumDependencies(numDependencies);
		setIsReserved(isReserved);
	}

	
	public CObjectPermissionsData(String name, String type) {
		this(name, type, true, 0, false);
	}
	
	
	
	//** public Methods
	//****************************************************************************
	public void setNumDependencies(int numDependencies) {
		this.numDependencies = numDependencies;
	}
	
	
	public int getNumDependencies() {
		return numDependencies;
	}
	
	
	public CObjectPermissionsData incDependencies() {
		numDependencies++;
		return this;
	}
	

	public CObjectPermissionsData decDependencies() {
		// Clamped at zero, so decrementing from 0 leaves 0 and unbalanced calls cannot make the
		// count negative.
		numDependencies = Math.max(0,numDependencies-1);
		return this;
	}
	
	
	public String getType() {
		return type;
	}
	
	
	public CObjectPermissionsData setType(String type) {
		this.type = type;
		return this;
	}
	

	public String getName() {
		return name;
	}


	public CObjectPermissionsData setName(String name) {
		this.name = name;
		return this;
	}


	public boolean getIsUpdatable() {
		return isUpdatable;
	}


	public CObjectPermissionsData setIsUpdatable(boolean isUpdatable) {
		this.isUpdatable = isUpdatable;
		return this;
	}

	
	public boolean getIsDeletable() {
		// After two incDependencies calls and one decDependencies call the count is 1, so this
		// returns false until one more decrement.
		return numDependencies==0;
	}


	public boolean getIsReserved() {
		return isReserved;
	}


	public CObjectPermissionsData setIsReserved(boolean isReserved) {
		this.isReserved = isReserved;
		return this;
	}

	
	public String toString() {
		return name+"$"+type;
	}

	
	public boolean isIgnoreAtModelImport() {
		return ignoreAtModelImport;
	}


	public CObjectPermissionsData setIgnoreAtModelImport(boolean ignoreAtModelImport) {
		this.ignoreAtModelImport = ignoreAtModelImport;
		return this;
	}
	
}

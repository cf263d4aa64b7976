package com.selveria.c3d.core.javascript.use;

/**
 * This service manages the "use" command of the script engine
 */
public abstract class CUseService {

	/**
	 * Takes the class as a String named cClass.
	 */
	public abstract void useClass(String cClass);

	/**
	 * Takes the same class String as useClass, plus cName.
	 */
	public abstract void useObject(String cClass, String cName);
}

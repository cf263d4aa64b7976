/*
 * Holds the table name constant for 2D shape properties.
 */
package com.selveria.c3d.graphics.common.imports;

public interface IDrawingTables {
	
	public static final String SHAPE2D_PROPERTIES_TABLE = "shape2d_properties";
}

package com.selveria.c3d.core.sql.tablesource;

/**
 * Represents an abstract data class for all internal views.
 * This is a view which does not appear in the database.
 * 
 */
public abstract class CSQLInternalView extends CSQLTable
{

}

package com.selveria.c3d.core.sql.tablesource;

/**
 * Base class for objects which can be used in the FROM part of a SELECT statement.
 */
public class CSQLAbstractTableSource {

}

/*
 * Abstract CSQLTable subtype that adds no members; subclasses implement every inherited abstract
 * method.
 */
package com.selveria.c3d.core.sql.tablesource;

public abstract class CSQLRemoteTable extends CSQLTable
{

}

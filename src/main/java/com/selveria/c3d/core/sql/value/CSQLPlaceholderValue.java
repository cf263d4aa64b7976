package com.selveria.c3d.core.sql.value;

/**
 * A place holder represents a constant value which is represented with a '?'
 * character in java.sql.Prepared Statement. such as, 'SELECT * from x WHERE y =
 * ?' This value could be any sort of constant value: a string, a number, a
 * boolean, etc.
 */
public class CSQLPlaceholderValue extends CSQLValue {

}

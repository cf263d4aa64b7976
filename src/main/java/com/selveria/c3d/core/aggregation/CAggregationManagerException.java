/*
 * Exception type that the aggregation manager methods declare they throw.
 */
package com.selveria.c3d.core.aggregation;

import com.selveria.c3d.core.exception.CException;

public class CAggregationManagerException extends CException {

}

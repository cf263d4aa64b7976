package com.selveria.c3d.core.scenario;

import com.selveria.c3d.core.exception.CException;

/**
 * Thrown by the operations of IProjectOpenTimelineHelper
 */
public class CProjectOpenTimelineHelperException extends CException
{
}

package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.exception.CException;

/**
 * Timeline engine exception class. Handle all exceptions for timeline engine
 * interface.
 */
public class CTimelineEngineException extends CException {

}

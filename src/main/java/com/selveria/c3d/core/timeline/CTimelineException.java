package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.exception.CException;

/**
 * Timeline exception class. Handle all exceptions for timeline interface.
 */
public class CTimelineException extends CException {

}

package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.exception.CException;

/**
 * Timeline manager exception class. Handle all exceptions for timeline manager
 * interface.
 */
public class CTimelineManagerException extends CException {

}

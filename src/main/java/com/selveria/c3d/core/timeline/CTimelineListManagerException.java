package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.exception.CException;

/**
 * Timeline list manager exception class. Handle all exceptions for timeline
 * list manager interface.
 */
public class CTimelineListManagerException extends CException {

}

package com.selveria.c3d.core.exception;

/**
 * An exception not welt handled but that must be already captured and handled by any UI or business layer 
 * To be added checked exceptions, that must be handled by any callers 
 *
 */
public interface ISoftException {

}

/*
 * Declares only an ID string constant for a file caching manager.
 */
package com.selveria.c3d.core.resource.cache;

public interface IFileCachingManager
{
   String ID = "FILE_CACHING_MANAGER";
}

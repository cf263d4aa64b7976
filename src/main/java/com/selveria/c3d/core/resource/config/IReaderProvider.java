/*
 * Declares a single method that hands out an IReader.
 */
package com.selveria.c3d.core.resource.config;

public interface IReaderProvider
{
   public IReader getReader();
}

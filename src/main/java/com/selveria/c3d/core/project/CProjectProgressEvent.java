package com.selveria.c3d.core.project;

/**
 * Progress of a project operation, handed to IProjectProgressListener. Nothing in the code reads
 * any member of it yet.
 */
public class CProjectProgressEvent
{
}

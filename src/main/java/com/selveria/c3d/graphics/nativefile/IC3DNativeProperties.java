/*
 * Fixed extensions for the four native file kinds, plus a maximum header size.
 */
package com.selveria.c3d.graphics.nativefile;

public interface IC3DNativeProperties {

    static final String BINARY_EXTENSION = ".c3d";
    static final String GEOMETRY_EXTENSION = ".c3dh";
    static final String GEOMETRY_CACHE_EXTENSION = ".c3dc";
    static final String DRAWING_EXTENSION = ".c3dd";
    
    static final int MAX_HEADER_SIZE = 100;
}

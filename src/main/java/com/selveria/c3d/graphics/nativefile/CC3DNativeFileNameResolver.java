/*
 * Builds native file names by appending one fixed extension from IC3DNativeProperties, without
 * checking for an existing one. For example, "part" becomes "part.c3dh" for geometry, and
 * "part.c3d" becomes "part.c3d.c3d".
 */
package com.selveria.c3d.graphics.nativefile;

public class CC3DNativeFileNameResolver {

    public static String resolveNativeFile(String filename) {
        return filename + IC3DNativeProperties.BINARY_EXTENSION;
    }

    public static String resolveNativeGeometryFile(String filename) {
        return filename + IC3DNativeProperties.GEOMETRY_EXTENSION;
    }

    public static String resolveNativeGeometryCacheFile(String filename) {
        return filename + IC3DNativeProperties.GEOMETRY_CACHE_EXTENSION;
    }
    
     public static String resolveNativeDrawingFile(String filename) {
        return filename + IC3DNativeProperties.DRAWING_EXTENSION;
    }
}

/*
 * Stand-in for JOGL's GLProfile, for a machine with no GPU and no display (stubs/, see README). The jar's class
 * loads the native GL libraries on first use; this one, found first on the class path, only names a profile and
 * answers the checks that the jar's GLSL array helpers make.
 */
package com.jogamp.opengl;

public class GLProfile {

    public static final String GL2ES2 = "GL2ES2";

    private final String name;

    private GLProfile(String name) {
        this.name = name;
    }

    public static GLProfile get(String profile) throws GLException {
        return new GLProfile(profile);
    }

    public String getName() {
        return name;
    }

    public boolean hasGLSL() {
        return true;
    }

    public boolean isValidArrayDataType(int index, int comps, int type, boolean isVertexAttribPointer, boolean throwException) {
        boolean valid = comps >= 1 && comps <= 4 && (type == GL.GL_FLOAT || type == GL.GL_BYTE || type == GL.GL_UNSIGNED_BYTE
                || type == GL.GL_SHORT || type == GL.GL_UNSIGNED_SHORT || type == GL.GL_FIXED || type == com.jogamp.opengl.GL2ES2.GL_INT
                || type == GL.GL_UNSIGNED_INT);
        if (!valid && throwException) {
            throw new GLException("Illegal array data: index " + index + ", components " + comps + ", type 0x" + Integer.toHexString(type));
        }
        return valid;
    }

    @Override
    public String toString() {
        return "GLProfile[" + name + "]";
    }
}

/*
 * Stand-in GL context of the stand-in GLWindow (stubs/, see README): no native context exists on this host. It is
 * made current on the calling thread, keeps the objects attached to it (ShaderUtil, the renderers' ShaderState) and
 * hands out a HostGL that takes the GL calls.
 */
package com.jogamp.newt.opengl;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLDebugListener;
import com.jogamp.opengl.GLDrawable;
import com.jogamp.opengl.GLProfile;

import java.nio.IntBuffer;

class HostGLContext extends GLContext {

    private GL gl;
    private boolean created;
    private int creationFlags;

    HostGLContext(GLWindow window, GLProfile profile) {
        gl = HostGL.create(this, window, profile);
    }

    @Override
    public synchronized int makeCurrent() {
        setCurrent(this);
        if (created) {
            return CONTEXT_CURRENT;
        }
        created = true;
        return CONTEXT_CURRENT_NEW;
    }

    @Override
    public void release() {
        if (isCurrent()) {
            setCurrent(null);
        }
    }

    @Override
    public synchronized void destroy() {
        release();
        created = false;
    }

    @Override
    public GL getGL() {
        return gl;
    }

    @Override
    public GL getRootGL() {
        return gl;
    }

    @Override
    public GL setGL(GL gl) {
        GL old = this.gl;
        this.gl = gl;
        return old;
    }

    @Override
    public GLDrawable setGLDrawable(GLDrawable readWrite, boolean setWriteOnly) {
        return null;
    }

    /**
     * Returns null, unlike JOGL, where a context made by a drawable gives back that drawable; no
     * drawable exists here.
     */
    @Override
    public GLDrawable getGLDrawable() {
        return null;
    }

    @Override
    public boolean isGLReadDrawableAvailable() {
        return false;
    }

    @Override
    public GLDrawable setGLReadDrawable(GLDrawable read) {
        return null;
    }

    @Override
    public GLDrawable getGLReadDrawable() {
        return null;
    }

    @Override
    public void copy(GLContext source, int mask) {
    }

    @Override
    public boolean isFunctionAvailable(String glFunctionName) {
        return gl.isFunctionAvailable(glFunctionName);
    }

    /**
     * Every extension reports as unavailable, and the extension counts and strings below are
     * empty, whatever a real context would offer.
     */
    @Override
    public boolean isExtensionAvailable(String glExtensionName) {
        return false;
    }

    @Override
    public int getPlatformExtensionCount() {
        return 0;
    }

    @Override
    public String getPlatformExtensionsString() {
        return "";
    }

    @Override
    public int getGLExtensionCount() {
        return 0;
    }

    @Override
    public String getGLExtensionsString() {
        return "";
    }

    @Override
    public int getContextCreationFlags() {
        return creationFlags;
    }

    @Override
    public void setContextCreationFlags(int flags) {
        creationFlags = flags;
    }

    @Override
    public int getDefaultVAO() {
        return 0;
    }

    @Override
    public int getBoundFramebuffer(int target) {
        return gl.getBoundFramebuffer(target);
    }

    @Override
    public int getDefaultDrawFramebuffer() {
        return 0;
    }

    @Override
    public int getDefaultReadFramebuffer() {
        return 0;
    }

    @Override
    public int getDefaultReadBuffer() {
        return GL.GL_BACK;
    }

    @Override
    public int getDefaultPixelDataType() {
        return GL.GL_UNSIGNED_BYTE;
    }

    @Override
    public int getDefaultPixelDataFormat() {
        return GL.GL_RGBA;
    }

    @Override
    public String getGLDebugMessageExtension() {
        return null;
    }

    @Override
    public boolean isGLDebugSynchronous() {
        return false;
    }

    @Override
    public void setGLDebugSynchronous(boolean synchronous) {
    }

    @Override
    public boolean isGLDebugMessageEnabled() {
        return false;
    }

    @Override
    public void enableGLDebugMessage(boolean enable) {
    }

    @Override
    public void addGLDebugListener(GLDebugListener listener) {
    }

    @Override
    public void removeGLDebugListener(GLDebugListener listener) {
    }

    @Override
    public void glDebugMessageControl(int source, int type, int severity, int count, IntBuffer ids, boolean enabled) {
    }

    @Override
    public void glDebugMessageControl(int source, int type, int severity, int count, int[] ids, int idsOffset, boolean enabled) {
    }

    @Override
    public void glDebugMessageInsert(int source, int type, int id, int severity, String buf) {
    }
}

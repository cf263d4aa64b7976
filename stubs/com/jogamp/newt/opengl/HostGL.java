/*
 * Stand-in GL of the stand-in GLWindow (stubs/, see README): a java.lang.reflect.Proxy that takes every GL call of
 * the renderers on a host with no GPU. Nothing is rasterised. It keeps the state that the callers read back: the
 * names it hands out, shader sources and program attachments, attribute and uniform locations (for names that the
 * attached shaders declare, -1 for others), buffer and framebuffer bindings, the viewport, enabled caps and the
 * clear values, which reads of pixels give back (nothing is drawn); queries that no state answers give the GL's defaults.
 */
package com.jogamp.newt.opengl;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2ES2;
import com.jogamp.opengl.GLArrayData;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

class HostGL implements InvocationHandler {

    private final GLContext context;
    private final GLWindow window;
    private final GLProfile profile;
    private int lastName;
    private int[] viewport;
    private int program;
    private float[] clearColor = new float[4];
    private float clearDepth = 1;
    private final Map<Integer, String> shaderSources = new HashMap<Integer, String>();
    private final Map<Integer, List<Integer>> programShaders = new HashMap<Integer, List<Integer>>();
    private final Map<Integer, Map<String, Integer>> attribLocations = new HashMap<Integer, Map<String, Integer>>();
    private final Map<Integer, Map<String, Integer>> uniformLocations = new HashMap<Integer, Map<String, Integer>>();
    private final Map<Integer, Integer> bindings = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> attribBuffers = new HashMap<Integer, Integer>();
    private final Set<Integer> enabled = new HashSet<Integer>();

    private HostGL(GLContext context, GLWindow window, GLProfile profile) {
        this.context = context;
        this.window = window;
        this.profile = profile;
    }

    static GL create(GLContext context, GLWindow window, GLProfile profile) {
        return (GL) Proxy.newProxyInstance(HostGL.class.getClassLoader(), new Class<?>[] { GL2ES2.class },
                new HostGL(context, window, profile));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] a) {
        String n = method.getName();
        switch (n) {
        case "toString":
            return "HostGL[" + profile + "]";
        case "hashCode":
            return System.identityHashCode(proxy);
        case "equals":
            return proxy == a[0];
        case "getContext":
            return context;
        case "getGLProfile":
            return profile;
        case "isFunctionAvailable":
            for (Method m : GL2ES2.class.getMethods()) {
                if (m.getName().equals(a[0])) {
                    return true;
                }
            }
            return false;
        case "glCreateShader":
        case "glCreateProgram":
            return ++lastName;
        case "glGenBuffers":
        case "glGenTextures":
        case "glGenFramebuffers":
        case "glGenRenderbuffers":
        case "glGenVertexArrays":
        case "glGenQueries":
            int[] names = new int[(Integer) a[0]];
            for (int i = 0; i < names.length; i++) {
                names[i] = ++lastName;
            }
            put(a, names);
            return null;
        case "glIsShader":
        case "glIsProgram":
        case "glIsBuffer":
        case "glIsTexture":
        case "glIsFramebuffer":
        case "glIsRenderbuffer":
            // Unlike real GL, which answers true only for a name created as that kind of object
            // (and, for buffers, textures, framebuffers and renderbuffers, only once it is bound),
            // this stub answers true for any name it has handed out, of any kind, even after a
            // delete call.
            return (Integer) a[0] > 0 && (Integer) a[0] <= lastName;
        case "glShaderSource":
            shaderSources.put((Integer) a[0], String.join("", (String[]) a[2]));
            return null;
        case "glAttachShader":
            programShaders.computeIfAbsent((Integer) a[0], k -> new ArrayList<Integer>()).add((Integer) a[1]);
            return null;
        case "glDetachShader":
            programShaders.getOrDefault(a[0], new ArrayList<Integer>()).remove(a[1]);
            return null;
        case "glUseProgram":
            program = (Integer) a[0];
            return null;
        case "glBindAttribLocation":
            attribLocations.computeIfAbsent((Integer) a[0], k -> new HashMap<String, Integer>()).put((String) a[2], (Integer) a[1]);
            return null;
        case "glGetAttribLocation":
            return location(attribLocations, "attribute|in", (Integer) a[0], (String) a[1]);
        case "glGetUniformLocation":
            return location(uniformLocations, "uniform", (Integer) a[0], (String) a[1]);
        case "glGetShaderiv":
            // Nothing is compiled here, so any non-empty source reports a successful compile,
            // where real GL reports errors; every other parameter, such as the info log length,
            // reads as 0.
            put(a, new int[] { (Integer) a[1] == GL2ES2.GL_COMPILE_STATUS && !shaderSources.getOrDefault(a[0], "").isEmpty() ? 1 : 0 });
            return null;
        case "glGetProgramiv":
            int pname = (Integer) a[1];
            // Link and validate succeed for any program that has ever had a shader attached, where
            // real GL links and reports errors; every other parameter reads as 0.
            boolean ok = (pname == GL2ES2.GL_LINK_STATUS || pname == GL2ES2.GL_VALIDATE_STATUS) && programShaders.containsKey(a[0]);
            put(a, new int[] { ok ? 1 : 0 });
            return null;
        case "glGetIntegerv":
            put(a, integer((Integer) a[0]));
            return null;
        case "glGetVertexAttribiv":
            put(a, new int[] { (Integer) a[1] == GL2ES2.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING ? attribBuffers.getOrDefault(a[0], 0) : 0 });
            return null;
        case "glGetBooleanv":
            if (a[1] instanceof byte[]) {
                ((byte[]) a[1])[(Integer) a[2]] = (byte) ((Integer) a[0] == GL2ES2.GL_SHADER_COMPILER ? 1 : 0);
            }
            return null;
        case "glBindBuffer":
        case "glBindFramebuffer":
        case "glBindRenderbuffer":
        case "glBindTexture":
            bindings.put((Integer) a[0], (Integer) a[1]);
            return null;
        case "getBoundBuffer":
        case "getBoundFramebuffer":
            return bindings.getOrDefault(a[0], 0);
        case "isVBOArrayBound":
            return bindings.getOrDefault(GL.GL_ARRAY_BUFFER, 0) != 0;
        case "isVBOElementArrayBound":
            return bindings.getOrDefault(GL.GL_ELEMENT_ARRAY_BUFFER, 0) != 0;
        case "glVertexAttribPointer":
            int index = a.length == 1 ? ((GLArrayData) a[0]).getLocation() : (Integer) a[0];
            attribBuffers.put(index, bindings.getOrDefault(GL.GL_ARRAY_BUFFER, 0));
            return null;
        case "glViewport":
            viewport = new int[] { (Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3] };
            return null;
        case "glEnable":
            enabled.add((Integer) a[0]);
            return null;
        case "glDisable":
            enabled.remove(a[0]);
            return null;
        case "glIsEnabled":
            return enabled.contains(a[0]);
        case "glCheckFramebufferStatus":
            // Every framebuffer reports complete, whatever is attached to it, unlike real GL,
            // which checks the attachments.
            return GL.GL_FRAMEBUFFER_COMPLETE;
        case "glGetString":
            return (Integer) a[0] == GL.GL_EXTENSIONS ? "" : (Integer) a[0] == GL2ES2.GL_SHADING_LANGUAGE_VERSION ? "1.00" : "host stand-in";
        case "glClearColor":
            clearColor = new float[] { (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3] };
            return null;
        case "glClearDepth":
        case "glClearDepthf":
            clearDepth = ((Number) a[0]).floatValue();
            return null;
        case "glReadPixels":
            if (a[6] instanceof Buffer) {
                readPixels((Integer) a[2] * (Integer) a[3], (Integer) a[4], (Buffer) a[6]);
            }
            return null;
        default:
        }
        if (n.startsWith("getGL") && method.getReturnType().isInstance(proxy)) {
            return proxy;
        }
        if (n.startsWith("getGL") && method.getParameterCount() == 0) {
            throw new GLException("Not a " + n.substring(3) + " implementation");
        }
        if (n.startsWith("isGL") && method.getParameterCount() == 0) {
            try {
                return Class.forName("com.jogamp.opengl." + n.substring(2)).isInstance(proxy);
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        // Any call not handled above does nothing and returns zero, false or null. Deletes free no
        // names, and glGetError reads 0, where real GL would act or report.
        return defaultValue(method.getReturnType());
    }

    /** The location of a name that the program's shaders declare as the given kind, -1 for others. */
    private int location(Map<Integer, Map<String, Integer>> locations, String kinds, int program, String name) {
        Map<String, Integer> known = locations.computeIfAbsent(program, k -> new HashMap<String, Integer>());
        if (known.containsKey(name)) {
            return known.get(name);
        }
        String plain = name.replaceAll("\\[.*", "");
        Pattern declared = Pattern.compile("\\b(" + kinds + ")\\b[^;{}]*\\b" + Pattern.quote(plain) + "\\b");
        for (Integer shader : programShaders.getOrDefault(program, new ArrayList<Integer>())) {
            if (declared.matcher(shaderSources.getOrDefault(shader, "")).find()) {
                int loc = 0;
                while (known.containsValue(loc)) {
                    loc++;
                }
                known.put(name, loc);
                return loc;
            }
        }
        return -1;
    }

    /** Nothing is rasterised here, so the pixels read are those that the last clear left. */
    private void readPixels(int count, int format, Buffer to) {
        for (int i = 0, at = to.position(); i < count; i++) {
            if (to instanceof ByteBuffer && format == GL.GL_RGBA) {
                for (int c = 0; c < 4 && at < to.limit(); c++) {
                    ((ByteBuffer) to).put(at++, (byte) Math.round(clearColor[c] * 255));
                }
            } else if (to instanceof FloatBuffer && format == GL2ES2.GL_DEPTH_COMPONENT && at < to.limit()) {
                ((FloatBuffer) to).put(at++, clearDepth);
            }
        }
    }

    /**
     * The limits below are fixed values, not a device's. The viewport falls back to the window's
     * current size until glViewport is called.
     */
    private int[] integer(int pname) {
        switch (pname) {
        case GL.GL_VIEWPORT:
            return viewport != null ? viewport : new int[] { 0, 0, window.getWidth(), window.getHeight() };
        case GL.GL_MAX_TEXTURE_SIZE:
        case GL.GL_MAX_RENDERBUFFER_SIZE:
            return new int[] { 4096 };
        case GL.GL_MAX_VIEWPORT_DIMS:
            return new int[] { 4096, 4096 };
        case GL2ES2.GL_MAX_VERTEX_ATTRIBS:
            return new int[] { 16 };
        case GL2ES2.GL_MAX_TEXTURE_IMAGE_UNITS:
        case GL2ES2.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS:
            return new int[] { 8 };
        case GL2ES2.GL_CURRENT_PROGRAM:
            return new int[] { program };
        case GL.GL_ARRAY_BUFFER_BINDING:
            return new int[] { bindings.getOrDefault(GL.GL_ARRAY_BUFFER, 0) };
        case GL.GL_ELEMENT_ARRAY_BUFFER_BINDING:
            return new int[] { bindings.getOrDefault(GL.GL_ELEMENT_ARRAY_BUFFER, 0) };
        case GL.GL_FRAMEBUFFER_BINDING:
            return new int[] { bindings.getOrDefault(GL.GL_FRAMEBUFFER, 0) };
        default:
            return new int[] { 0 };
        }
    }

    /** Writes values into the int[] (at the offset after it) or IntBuffer argument of a query. */
    private static void put(Object[] a, int[] values) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] instanceof int[]) {
                int[] to = (int[]) a[i];
                int off = (Integer) a[i + 1];
                for (int j = 0; j < values.length && off + j < to.length; j++) {
                    to[off + j] = values[j];
                }
                return;
            }
            if (a[i] instanceof IntBuffer) {
                IntBuffer to = (IntBuffer) a[i];
                for (int j = 0; j < values.length && to.position() + j < to.limit(); j++) {
                    to.put(to.position() + j, values[j]);
                }
                return;
            }
        }
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        return null;
    }
}

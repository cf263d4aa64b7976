/*
 * Stand-in for gluegen's AndroidVersion (stubs/, see README). The jar's takes every public field of
 * android.os.Build.VERSION_CODES for an int and prints a stack trace for each one that isn't, such as the field that
 * Robolectric adds to each class it instruments. This one, found first on the class path, reads the same values of
 * android.os.Build and names the SDK from the int fields alone; without android.os.Build it is not available, as the
 * jar's.
 */
package com.jogamp.common.os;

import java.lang.reflect.Field;

public class AndroidVersion {

    public static final boolean isAvailable;
    public static final String CPU_ABI;
    public static final Platform.CPUType CPU_TYPE;
    public static final Platform.ABIType ABI_TYPE;
    public static final String CPU_ABI2;
    public static final Platform.CPUType CPU_TYPE2;
    public static final Platform.ABIType ABI_TYPE2;
    public static final String CODENAME;
    public static final String INCREMENTAL;
    public static final String RELEASE;
    public static final int SDK_INT;
    public static final String SDK_NAME;

    static {
        Class<?> build = null, version = null, codes = null;
        try {
            ClassLoader cl = AndroidVersion.class.getClassLoader();
            build = Class.forName("android.os.Build", true, cl);
            version = Class.forName("android.os.Build$VERSION", true, cl);
            codes = Class.forName("android.os.Build$VERSION_CODES", true, cl);
        } catch (Throwable t) {
            build = null;
        }
        isAvailable = build != null;
        CPU_ABI = isAvailable ? (String) get(build, "CPU_ABI") : null;
        CPU_ABI2 = isAvailable ? (String) get(build, "CPU_ABI2") : null;
        CODENAME = isAvailable ? (String) get(version, "CODENAME") : null;
        INCREMENTAL = isAvailable ? (String) get(version, "INCREMENTAL") : null;
        RELEASE = isAvailable ? (String) get(version, "RELEASE") : null;
        SDK_INT = isAvailable ? (Integer) get(version, "SDK_INT") : -1;
        String name = isAvailable ? "SDK_" + SDK_INT : null;
        if (isAvailable)
            for (Field field : codes.getFields())
                if (field.getType() == int.class && SDK_INT == (Integer) get(codes, field.getName()))
                    name = field.getName().toUpperCase();
        SDK_NAME = name;
        CPU_TYPE = isAvailable ? Platform.CPUType.query(CPU_ABI) : null;
        ABI_TYPE = isAvailable ? Platform.ABIType.query(CPU_TYPE, CPU_ABI) : null;
        boolean second = CPU_ABI2 != null && CPU_ABI2.length() > 0;
        CPU_TYPE2 = second ? Platform.CPUType.query(CPU_ABI2) : null;
        ABI_TYPE2 = second ? Platform.ABIType.query(CPU_TYPE2, CPU_ABI2) : null;
    }

    private static Object get(Class<?> type, String field) {
        try {
            return type.getField(field).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}

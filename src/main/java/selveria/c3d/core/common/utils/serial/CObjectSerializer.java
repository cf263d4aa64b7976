/*
 * Converts between a fixed set of value types and CParsedObject records that hold a type tag and
 * the value as string parameters. getParsedObject maps a String, Integer, Boolean, Float, Double,
 * Long or CColor3f, and on a desktop also an AWT Color, to a tag and parameters, and returns null
 * for anything else. getObject reads such a record back, checks the parameter count for each tag,
 * and returns null for an unknown tag, a wrong count or a value that fails to parse. Colors are
 * always written with the java.c3d.Color tag as four float strings, while the java.lang.Color tag
 * is only read, as four integers from 0 to 255.
 */
package selveria.c3d.core.common.utils.serial;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.geometry.CColor3f;

import java.awt.Color;

public class CObjectSerializer extends CAppObject {

    /**
     * Dispatches on the tag by string comparison; a null tag throws inside the try, and the catch
     * turns that into a null result.
     */
    public static Object getObject(CParsedObject parsedObject) {
        String className = parsedObject.getClassName();
        String[] parameters = parsedObject.getParameters();
        try {
            if (className.equals("java.lang.String")) {
                // Each scalar tag needs exactly one parameter; a null, empty or longer array
                // returns null before any parsing.
                if ((parameters == null) || (parameters.length != 1)) {
                    return null;
                }

                return new String(parameters[0]);
            }

            if (className.equals("java.lang.Integer")) {
                if ((parameters == null) || (parameters.length != 1)) {
                    return null;
                }

                // A non-numeric string such as abc throws NumberFormatException, which the catch
                // below turns into null.
                return new Integer(parameters[0]);
            }

            if (className.equals("java.lang.Boolean")) {
                if ((parameters == null) || (parameters.length != 1)) {
                    return null;
                }

                // Boolean parsing never fails: only true in any letter case gives true, so yes or
                // 1 give false.
                return new Boolean(parameters[0]);
            }

            if (className.equals("java.lang.Float")) {
                if ((parameters == null) || (parameters.length != 1)) {
                    return null;
                }

                return new Float(parameters[0]);
            }

            if (className.equals("java.lang.Double")) {
                if ((parameters == null) || (parameters.length != 1)) {
                    return null;
                }

                return new Double(parameters[0]);
            }

            if (className.equals("java.lang.Long")) {
                if ((parameters == null) || (parameters.length != 1)) {
                    return null;
                }

                return new Long(parameters[0]);
            }

            if (className.equals("java.lang.Color")) {
                if ((parameters == null) || (parameters.length != 4)) {
                    return null;
                }

                // Each integer channel is scaled to a fraction, e.g. 255 gives 1.0 and 128 gives
                // about 0.502; a value that is not an integer throws and leads to null.
                return new CColor3f(Integer.parseInt(parameters[0]) / 255.0f,
                        Integer.parseInt(parameters[1]) / 255.0f,
                        Integer.parseInt(parameters[2]) / 255.0f,
                        Integer.parseInt(parameters[3]) / 255.0f);
            }

            if (className.equals("java.c3d.Color")) {
                if ((parameters == null) || (parameters.length != 4)) {
                    return null;
                }

                // Reads the four channel values back in the order getParsedObject writes them:
                // red, green, blue, alpha.
                return new CColor3f(Float.parseFloat(parameters[0]),
                        Float.parseFloat(parameters[1]),
                        Float.parseFloat(parameters[2]),
                        Float.parseFloat(parameters[3]));
            }
        } catch (Exception e) {
        }

        // Reached for an unknown tag or after any exception while parsing.
        return null;
    }

    /**
     * Uses the one-argument mapping and stores description as the property name; an unsupported
     * value still returns null.
     */
    public static CParsedObject getParsedObject(String description, Object o) {
        CParsedObject parsed = getParsedObject(o);
        if (parsed != null) {
            parsed.setPropertyName(description);
        }

        return parsed;
    }

    public static CParsedObject getParsedObject(Object o) {
        CParsedObject parsed = null;
        // Null has no tag, so it maps to null like an unsupported type.
        if (o == null) {
            return null;
        }

        // Scalar types store their toString form as the single parameter, which the matching
        // constructor in getObject parses back, e.g. Double 2.5 becomes the parameter 2.5.
        if (o instanceof java.lang.String) {
            parsed = new CParsedObject();
            parsed.setClassName("java.lang.String");
            parsed.setParameters(new String[]{
                        o.toString()
                    });
        } else if (o instanceof Integer) {
            parsed = new CParsedObject();
            parsed.setClassName("java.lang.Integer");
            parsed.setParameters(new String[]{
                        o.toString()
                    });
        } else if (o instanceof Boolean) {
            parsed = new CParsedObject();
            parsed.setClassName("java.lang.Boolean");
            parsed.setParameters(new String[]{
                        o.toString()
                    });
        } else if (o instanceof Float) {
            parsed = new CParsedObject();
            parsed.setClassName("java.lang.Float");
            parsed.setParameters(new String[]{
                        o.toString()
                    });
        } else if (o instanceof Double) {
            parsed = new CParsedObject();
            parsed.setClassName("java.lang.Double");
            parsed.setParameters(new String[]{
                        o.toString()
                    });
        } else if (o instanceof Long) {
            parsed = new CParsedObject();
            parsed.setClassName("java.lang.Long");
            parsed.setParameters(new String[]{
                        o.toString()
                    });
        } else if (o instanceof CColor3f) {
            parsed = new CParsedObject();
            parsed.setClassName("java.c3d.Color");
            CColor3f color = (CColor3f) o;
            parsed.setParameters(new String[]{
                        String.valueOf(color.getRed()),
                        String.valueOf(color.getGreen()),
                        String.valueOf(color.getBlue()),
                        String.valueOf(color.getAlpha())
                    });
        } else if (CSystemChecker.isDesktopArch() && (o instanceof Color)) {
            // AWT colors are only handled on a desktop environment
            CColor3f color = new CColor3f(((Color) o).getRGB());
            // The AWT color is first converted to a CColor3f through its packed RGB int, so it is
            // written exactly like a CColor3f value.
            parsed = new CParsedObject();
            parsed.setClassName("java.c3d.Color");
            parsed.setParameters(new String[]{
                        String.valueOf(color.getRed()),
                        String.valueOf(color.getGreen()),
                        String.valueOf(color.getBlue()),
                        String.valueOf(color.getAlpha())
                    });
        }

        // Stays null when no branch matched, including an AWT Color outside a desktop environment.
        return parsed;
    }
}

/*
 * Holds one serialized value as a type tag, a property name and string parameters, and converts it
 * to and from a single string. serialize joins tag, name and parameter block with the first-level
 * separator, and the parameters among themselves with the second-level separator. The string
 * constructor splits them again with CStringUtilities.decompose in the same order.
 */
package selveria.c3d.core.common.utils.serial;

import selveria.c3d.core.common.utils.CStringUtilities;

import java.util.Vector;

public class CParsedObject {

    String sep1 = "0xffg"; //indicates first-level separator
    String sep2 = "0xffe"; //indicates second-level separator
    String propertyName = null;
    String className = null;
    String[] parameters = null;

    public CParsedObject() {
    }

    public CParsedObject(String propertyName, String className, String[] parameters) {
        this.propertyName = propertyName;
        this.parameters = parameters;
        this.className = className;
    }

    /**
     * Expects the layout serialize produces (tag, property name, then the joined parameters), so
     * decompose must return at least three elements or get throws.
     */
    public CParsedObject(String serialized) {
        Vector elements = CStringUtilities.decompose(serialized, sep1);
        className = (String) elements.get(0);
        propertyName = (String) elements.get(1);
        deserializeParameters((String) elements.get(2));
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * A null property name is written as the text null by string concatenation; for Integer 5
     * named width the result is java.lang.Integer, sep1, width, sep1, 5.
     */
    public String serialize() {
        return className + sep1 + propertyName + sep1 + serializeParameters();
    }

    private String serializeParameters() {
        String buf = "";
        // Requires parameters to be set, since a null array throws here; an empty array yields an
        // empty parameter string.
        for (int i = 0; i < parameters.length; i++) {
            if (i != 0) {
                buf += sep2;
            }
            buf += parameters[i];
        }
        return buf;
    }

    private void deserializeParameters(String params) {
        Vector vParameters = CStringUtilities.decompose(params, sep2);
        parameters = new String[vParameters.size()];
        vParameters.copyInto(parameters);
    }
}

/*
 * Keeps the string value of a named property, together with its type string. The name is passed to
 * the base class through setPropName.
 */
package selveria.c3d.android.data.additionalproperties;

/**
 * Holds a string-typed property value.
 */
public class CPropertyStringObject extends CPropertyTypeObject {

    private String value;

    public CPropertyStringObject(String name, String value, String type) {
        this.value = value;
        this.type = type;
        setPropName(name);
    }

    public String getValue() {
        return value;
    }
}

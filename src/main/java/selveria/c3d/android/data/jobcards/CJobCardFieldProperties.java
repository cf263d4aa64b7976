/*
 * Serializable record for one job card field: its name, value, class type and id, read-only and
 * required flags, an edited flag, a counter and an optional type object. The second constructor
 * fills the value from the type object; the first leaves it null until setPropertyValue is called.
 * The edited flag starts false and is changed only through setEdited.
 */
package selveria.c3d.android.data.jobcards;

import selveria.c3d.android.data.additionalproperties.CPropertyDateObject;
import selveria.c3d.android.data.additionalproperties.CPropertyStringObject;
import selveria.c3d.android.data.additionalproperties.CPropertyTypeObject;

import java.io.Serializable;

public class CJobCardFieldProperties implements Serializable {
    private String propertyName;
    private String propertyValue;
    private String classType;
    private String classId;
    /**
     * Not set by either constructor, so it is 0 until setCounter is called.
     */
    private int counter;
    private boolean isEdited;
    private boolean readOnly;
    private boolean isRequired;
    private CPropertyTypeObject propType;

    /**
     * The value parameter is stored as the class type, not as propertyValue, so getPropertyValue
     * returns null on a field built here.
     */
    public CJobCardFieldProperties(String name, String value, String classId, boolean readOnly, boolean isRequired) {
        propertyName = name;
        classType = value;
        this.classId = classId;
        this.readOnly = readOnly;
        this.isRequired = isRequired;
        isEdited = false;
    }

    /**
     * type must not be null, because its getType is called below; the value parameter again goes
     * to classType.
     */
    public CJobCardFieldProperties(String name, String value, String classId, boolean readOnly, boolean isRequired,
            CPropertyTypeObject type) {
        propertyName = name;
        classType = value;
        this.classId = classId;
        this.readOnly = readOnly;
        this.isRequired = isRequired;
        propType = type;

        // The type string is compared ignoring case, so "Date" and "STRING" also match; any other
        // type leaves propertyValue null. A "date" type must be a CPropertyDateObject and a
        // "string" type a CPropertyStringObject, or the cast throws ClassCastException.
        if (type.getType().equalsIgnoreCase("date"))
            propertyValue = ((CPropertyDateObject) type).getDate();
        else if (type.getType().equalsIgnoreCase("string"))
            propertyValue = ((CPropertyStringObject) type).getValue();

        isEdited = false;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public String getClassType() {
        return classType;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public boolean isRequired() {
        return this.isRequired;
    }

    public String getClassId() {
        return this.classId;
    }

    public CPropertyTypeObject getPropType() {
        return this.propType;
    }

    public void setPropertyName(String value) {
        this.propertyName = value;
    }

    public void setPropertyValue(String value) {
        this.propertyValue = value;
    }

    public void setClassType(String value) {
        this.classType = value;
    }

    public void setReadOnly(boolean value) {
        this.readOnly = value;
    }

    public void setRequired(boolean value) {
        this.isRequired = value;
    }

    public void setClassId(String value) {
        this.classId = value;
    }

    public void setPropType(CPropertyTypeObject propType) {
        this.propType = propType;
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void setEdited(boolean value) {
        isEdited = value;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public int getCounter() {
        return counter;
    }
}

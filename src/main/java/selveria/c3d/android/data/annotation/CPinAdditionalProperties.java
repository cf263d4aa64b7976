/*
 * Describes one extra property attached to a pin: its name, display label, read-only and required
 * flags, the owning class and pin ids, and a typed value object. The constructor copies the value
 * into a plain string according to the typed object's type. isEdited starts false, so callers can
 * flag changes through setEdited.
 */
package selveria.c3d.android.data.annotation;

import selveria.c3d.android.data.additionalproperties.CPropertyDateObject;
import selveria.c3d.android.data.additionalproperties.CPropertyStringObject;
import selveria.c3d.android.data.additionalproperties.CPropertyTypeObject;

import java.io.Serializable;

public class CPinAdditionalProperties implements Serializable{

    private String             propertyName;
    private String             propertyValue;
    private String             label;
    private boolean            readOnly;
    private boolean            isRequired;
    private String             classId;
    private String             pinId;
    /**
     * Typed source of the value; propertyValue is a string copy taken at construction, and setting
     * either one later does not update the other.
     */
    private CPropertyTypeObject propType;
    private boolean            isEdited;

    public CPinAdditionalProperties(String propertyName, String label, boolean readOnly, boolean required, String classId, String pinId, CPropertyTypeObject value)
    {
        this.propertyName = propertyName;
        this.label        = label;
        this.readOnly     = readOnly;
        this.isRequired   = required;
        this.classId      = classId;
        this.pinId        = pinId;
        this.propType     = value;
        // The type match ignores case, so "Date" or "DATE" also select the date branch; the cast
        // assumes a date-typed object is a CPropertyDateObject.
        if(value.getType().equalsIgnoreCase("date")){
            propertyValue     = ((CPropertyDateObject)value).getDate();
        }
        else if(value.getType().equalsIgnoreCase("string")) {
            propertyValue = ((CPropertyStringObject) value).getValue();
        }
        // For a type that is neither date nor string, propertyValue is left null at this point.
        isEdited          = false;
    }


    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public String getLabel() {
        return label;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public String getClassId() {
        return classId;
    }

    public String getPinId() {
        return pinId;
    }

    public CPropertyTypeObject getPropType() {
        return propType;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * This does not touch isEdited; that flag changes only through setEdited.
     */
    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setRequired(boolean required) {
        isRequired = required;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setPinId(String pinId) {
        this.pinId = pinId;
    }

    public void setPropType(CPropertyTypeObject propType) {
        this.propType = propType;
    }

    public boolean isEdited() {
        return isEdited;
    }

    public void setEdited(boolean edited) {
        isEdited = edited;
    }
}

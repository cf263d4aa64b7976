package selveria.c3d.android.data.additionalproperties;

import java.io.Serializable;

/**
 * Base of the typed values of an additional property; type is "date", "string" or "list",
 * compared ignoring case.
 */
public abstract class CPropertyTypeObject implements Serializable {

    protected String type;
    private String propName;

    public String getType() {
        return type;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }
}

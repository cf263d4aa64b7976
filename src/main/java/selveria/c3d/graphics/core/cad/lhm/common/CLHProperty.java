/*
 * Holds one property as name, type and value strings, with names stripped of dots and values
 * trimmed on every set. The constants give shared property names and type labels. GUID, PARENT_ID,
 * PARENT_CLASS and NAME are not final, so any code can reassign them for all users.
 */
package selveria.c3d.graphics.core.cad.lhm.common;

/**
 * This class implements a single property associated with a component
 *
 */
public class CLHProperty {
    //OIM import support
    public static String GUID = "_guid";
    public static final String OBJECT_ID = "id";
    public static final String TAG_NAME = "TagName";
    public static final String OBJECT_NAME = "object";
    public static final String DESC = "desc";
    public static String PARENT_ID = "parent_id";
    public static String PARENT_CLASS = "parent_class";
    public static String NAME = "name";
    public static final String CAPTION = "Caption";
    public static final String UNIT = "unit";
    public static final String QUANTITY = "qty";

    public static final String STRING = "String";
    public static final String INTEGER = "Int";
    public static final String DOUBLE = "Double";

    private String name;
    private String type;
    private String value;

    //OIM import support
    private String oim_path;

    /**
     * Leaves name, type and value null; CLHCompositeProperty lookups call getName on each entry,
     * so a property built this way needs a name before being added there.
     */
    public CLHProperty()
    {

    }

    public CLHProperty(String name, String type, String value)
    {
        setName(name);
        setType(type);
        setValue(value);
    }

    //GETTERS
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getOimPath() {
        return oim_path;
    }

    //SETTERS
    public void setName(String name) {

        //remove every '.' from the name
        this.name = name.replace(".", "");
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Null is kept as null, while "  7 " is stored as "7".
     */
    public void setValue(String value) {
        this.value = value;
        if(value!=null)
            this.value = this.value.trim();
    }

    //only for OIM import support
    public void setOimPath(String oim_path) {this.oim_path = oim_path;}
}

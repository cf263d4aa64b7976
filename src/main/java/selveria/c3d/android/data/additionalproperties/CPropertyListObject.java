/*
 * Keeps the list of choices for a named lookup property, together with its type string. The list
 * is stored and returned as the same object.
 */
package selveria.c3d.android.data.additionalproperties;

import java.util.ArrayList;

/**
 * Holds the choices of a list-typed (lookup) property.
 */
public class CPropertyListObject extends CPropertyTypeObject {

    private ArrayList<String> list;

    public CPropertyListObject(String name, ArrayList<String> list, String type) {
        this.list = list;
        this.type = type;
        setPropName(name);
    }

    public ArrayList<String> getList() {
        return list;
    }
}

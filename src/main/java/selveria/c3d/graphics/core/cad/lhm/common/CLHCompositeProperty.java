/*
 * Groups named properties under a table name, with valid and relational flags. Names are matched
 * case-insensitively: single-property adds merge into an existing entry of the same name rather
 * than duplicating it, while the list overload appends everything as given. Lookups scan the list
 * in insertion order and return the first match or null.
 */
package selveria.c3d.graphics.core.cad.lhm.common;

import java.util.ArrayList;

/**
 *This class implements all the attributes associated with a component
 *
 */
public class CLHCompositeProperty {
    private ArrayList<CLHProperty> properties;
    private String tableName;
    private boolean valid;
    private boolean relational;

    public CLHCompositeProperty(String table)
    {
        properties = new ArrayList<CLHProperty>();
        tableName = "";
        valid = true; //by default valid
        relational = false;
        tableName = table;
    }


    public boolean isValid()
    {
        return this.valid;
    }

    public void setValid(boolean check)
    {
        this.valid = check;
    }

    public ArrayList<CLHProperty> getProperties() {
        return properties;
    }

    public void setProperties(ArrayList<CLHProperty> properties) {
        this.properties = properties;
    }

    /**
     * Keeps the given list itself, not a copy, and leaves the table name empty.
     */
    public CLHCompositeProperty(ArrayList<CLHProperty> list) {
        tableName = "";
        valid = true; //by default valid
        relational = false;
        this.properties = list;
    }

    /**
     * Appends every element with no duplicate check, unlike the single-property overloads.
     */
    public void addProperty(ArrayList<CLHProperty> prop)
    {
        for (CLHProperty x : prop)
            this.properties.add(x);
    }

    /**
     * When a property of the same name already exists, nothing is added. The existing value is
     * replaced only if it is null or empty and the new one is not: existing "" with new "5"
     * becomes "5", while existing "3" stays "3". The new value must be non-null whenever the
     * existing one is empty or null, because equalsIgnoreCase is called on it.
     */
    public void addProperty(CLHProperty prop)
    {
        boolean found = false;

        for (CLHProperty p : this.properties)
        {
            if (p.getName().equalsIgnoreCase(prop.getName()))
            {
                found = true;
                //value repair
                if (p.getValue() == null || p.getValue().equalsIgnoreCase(""))
                {
                    if (!prop.getValue().equalsIgnoreCase(""))
                        p.setValue(prop.getValue());
                }
                break;
            }
        }

        if (!found)
            this.properties.add(prop);
    }

    /**
     * With repair set, an existing same-named property always takes the new value, even if that
     * value is empty or null; without it, the first entry is kept unchanged.
     */
    public void addProperty(CLHProperty prop, boolean repair)
    {
        boolean found = false;

        for (CLHProperty p : this.properties)
        {
            if (p.getName().equalsIgnoreCase(prop.getName()))
            {
                found = true;
                //value repair
                if (repair)
                    p.setValue(prop.getValue());
                break;
            }
        }

        if (!found)
            this.properties.add(prop);
    }

    public CLHProperty getPropertyByName(String name)
    {
        for (CLHProperty p : this.properties)
            if (p.getName().equalsIgnoreCase(name))
                return p;
        return null;
    }

    /**
     * This method like CLHCompositeProperty.getPropertyByName but search by inclusion
     * @param name part of the property name, case insensitive
     * @return an instance of CLHProperty if exists
     */
    public CLHProperty getPropertyLikeName(String name)
    {
        name = name.toLowerCase();

        for (CLHProperty p : this.properties)
            if (p.getName().toLowerCase().contains(name))
                return p;
        return null;
    }

    /**
     * Indexes at or beyond the size are ignored, but a negative index still reaches
     * ArrayList.remove.
     */
    public void removeProperty(int index)
    {
        if (index < this.properties.size())
            this.properties.remove(index);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isRelational() {
        return relational;
    }

    public void setRelational(boolean relational) {
        this.relational = relational;
    }
}

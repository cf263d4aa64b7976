/*
 * Ties a named relation from one source component to a list of target strings. The list is never
 * null, and setTargets replaces it with a copy only when it is given a non-null array. The
 * convenience constructors pass null, so they start with an empty list. getTargets hands out a
 * fresh array, but returns null rather than an empty array when there are no targets.
 */
package selveria.c3d.graphics.core.cad.lhm.common;

import selveria.c3d.graphics.core.cad.lhm.CLHComponent;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *This class implements a set of target components with the same relation
 *
 */
public class CLHRelation
{
    private String name;
    private CLHComponent sourceComponent;
    private ArrayList<String> targets;

    public CLHRelation()
    {
        targets = new ArrayList<String>();
    }

    public CLHRelation(String name, CLHComponent sourceComponent, String[] targets)
    {
        this.targets = new ArrayList<String>();
        setName(name);
        setSourceComponent(sourceComponent);
        setTargets(targets);
    }

    public CLHRelation(String name)
    {
        this(name, null, null);
    }

    public CLHRelation(String name, CLHComponent sourceComponent)
    {
        this(name, sourceComponent, null);
    }

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public CLHComponent getSourceComponent()
    {
        return this.sourceComponent;
    }

    public void setSourceComponent(CLHComponent c)
    {
        this.sourceComponent = c;
    }

    /**
     * Callers must handle null here, since an empty target list yields null and not a zero-length
     * array.
     */
    public String[] getTargets()
    {
        if (targets.size() == 0)
            return null;

        String[] arr= new String[this.targets.size()];
        this.targets.toArray(arr);
        return arr;
    }

    /**
     * A null argument leaves the current targets untouched, so it cannot be used to clear them; a
     * non-null array replaces them with a copy.
     */
    public void setTargets(String[] targets)
    {
        if (targets != null)
            this.targets = new ArrayList<String>(Arrays.asList(targets));
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addTarget(String guid)
    {
        this.targets.add(guid);
    }
}

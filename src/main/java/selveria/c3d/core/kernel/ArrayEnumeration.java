/*
 * Walks an array element by element as a raw Enumeration, treating a null array as already
 * exhausted.
 */
package selveria.c3d.core.kernel;

import java.util.Enumeration;

class ArrayEnumeration implements Enumeration
{
    Object[]    array = null;
    int         index = 0;

    public ArrayEnumeration(Object[] array)
    {
        this.array = array;
    }

    public boolean hasMoreElements()
    {
        return (array != null && index < array.length) ;
    }

    public Object nextElement()
    {
        // Past the end this returns null instead of throwing.
        if (index >= array.length)
            return null;
        return array[index++];
    }

}

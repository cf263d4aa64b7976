/*
 * Contract for handling beans: reset, load an array of beans at once, or delete one bean.
 */
package com.selveria.c3d.core.daogenerics;

public interface IGenericDAOHandler<T> {

    void reset();

    void load(T[] loadSet) throws Exception;

    void delete(T bean) throws Exception;
}

package com.selveria.c3d.core.cclass;

import selveria.c3d.core.cclass.base.CClassData;

/**
 * Handler Manageru
 */
public interface IDAOHandler {
    /**
     * 
     * @param classdata
     */
    void delete(CClassData classdata);

    /**
     * 
     * @param data
     * @throws Exception
     */
    void load(CClassData[] data) throws Exception;

    /**
     *
     * @throws Exception
     */
    void reset() throws Exception;
}

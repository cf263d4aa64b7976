package com.selveria.c3d.core.cclass;

/**
 * Listener udalosti tridy IClassManagerListener, ktera obsahuje metodu obsluhy udalosti spravce trid.
 */
public interface IClassManagerListener {

    /**
     * Metoda indikuje zmenu.
     * 
     * @param event udalost
     */
    void classChanged(CClassManagerEvent event);
}

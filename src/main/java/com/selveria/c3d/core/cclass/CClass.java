package com.selveria.c3d.core.cclass;

/**
 * Objekty extenze CClass slouzi k vymezeni obsahu.
 */
public abstract class CClass {

    /**
     * Vraci jmeno tridy
     * 
     * @return jmeno tridy
     */
    public abstract String getName();

    /**
     * Vraci popis tridy
     * 
     * @return popis tridy
     */
    public abstract String getDescription();

    /**
     * Vraci rodicovskou tridu nebo NULL
     * 
     * @return rodicovska trida
     */
    public abstract CClass getParentClass();

    /**
     * Metoda vraci priznak, zda se jedna o importovanou tridu.
     * 
     * @return imported
     */
    public abstract boolean isImported();

}

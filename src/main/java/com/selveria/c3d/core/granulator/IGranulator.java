/*
 * Declares a service that holds the current granularity class, notifies registered listeners when
 * it changes, says whether a class can be toggled, and maps a selected component to the component
 * that stands for it at that granularity.
 */
package com.selveria.c3d.core.granulator;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.geometry.CComponent;

public interface IGranulator 
{
    static final String                     ID                  = "GRANULATOR";
    static final String                     CLASS_AUTO_SELECT   = "<auto>";
    
    public void                             addGranulatorListener( IGranulatorListener pGranulatorListener );
    
    public void                             removeGranulatorListener( IGranulatorListener pGranulatorListener );
    
    public CClass                           getClassGranularity();
    
    public boolean                          canBeToggled( CClass pClass );

    public void                             setClassGranularity( CClass pClass );

    public CComponent                        getGranularityContainer( CComponent pSelectedComponent );
}

package com.selveria.c3d.core.cclass;

import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.ibox.CIBox;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.updatecontainer.CUpdateContainerTemplate;

/**
 * IClassDefaultsManagerListener listener.
 */
public interface IClassDefaultsManagerListener {

    /**
     * Fired when default class table changed.
     * 
     * @param aClass
     * @param table
     */
    public void defaultClassTableChaned(CClass aClass, ITable table);

    /**
     * Fired when default template changed.
     * 
     * @param aClass
     * @param aTemplate
     */
    public void defaultClassTemplateChanged(CClass aClass, CUpdateContainerTemplate aTemplate);

    /**
     * Fired when default icon changed.
     * 
     * @param aClass
     * @param uri
     */
    public void defaultClassIconChanged(CClass aClass, String uri);

    /**
     * Fired when default IBox changed.
     * 
     * @param aClass
     * @param aIBox
     */
    void defaultClassIBoxChanged(CClass aClass, CIBox aIBox);

    /**
     * Fired when default classview changed.
     * 
     * @param aClass
     * @param aClassView
     */
    void defaultClassViewChanged(CClass aClass, CClassView aClassView);

}

package com.selveria.c3d.core.cclass;

import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.updatecontainer.CUpdateContainerTemplate;

/**
 * Interface for helpers that are used to create default template of class.
 */
public interface ICreateDefaultClassTemplateHelper {

   public String ID = "CREATE_DEFAULT_CLASS_TEMPLATE_HELPER";

   /**
    * The parameters named cclassName and tableName are objects, not names; any failure surfaces as
    * a checked Exception.
    */
   CUpdateContainerTemplate createDefaultClassTemplate(CClass cclassName, ITable tableName, CClassView classView) throws Exception;
}

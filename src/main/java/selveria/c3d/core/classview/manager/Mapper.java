/*
 * Gives the XML binder each CClassViewData record's name as its key, and null for null or any
 * other object.
 */
package selveria.c3d.core.classview.manager;

import selveria.c3d.core.classview.base.CClassViewData;

import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;

class Mapper implements IXMLObjectMapper {
    public String getKey(Object obj) {
        if(obj==null) {
            return null;
        }
        
        if (obj instanceof CClassViewData) {
            return ((CClassViewData)obj).getName();
        } else {
            return null;
        }
    }
}

/*
 * Abstract class relation whose subclasses must expose their relation as a CClassRelationData
 * record.
 */
package selveria.c3d.core.classrelation.base;

import com.selveria.c3d.core.classrelation.CClassRelation;

public abstract class CClassRelationIMP extends CClassRelation {
    
    public CClassRelationIMP(){
        super();
    }
    
    public abstract CClassRelationData getClassRelationData();
}

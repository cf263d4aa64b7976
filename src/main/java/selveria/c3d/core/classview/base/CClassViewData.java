/*
 * Holds the seven string properties that describe one class view: its name, the class it maps, the
 * serialized view definition, the key (given as an SQL expression string or as a field name), an
 * optional parent class view name and an inheritance constraint string. It is a plain mutable
 * holder with no validation, so any field may be null. Equality and hashing are value-based over
 * all fields, so two instances built from the same strings can stand in for each other as map keys
 * or set members.
 */
package selveria.c3d.core.classview.base;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CClassViewData 
{
    private String name;
    private String className;
    private String viewDefinition;
    private String keyExpressionString;
    private String keyFieldName;
    private String parentClassViewName; 
    private String inheritanceConstraintString; 

    public CClassViewData()
    {
    }
    
    /**
     * Routes every argument through its setter, so logic later added to a setter also applies at
     * construction. Arguments are stored as given, nulls included.
     */
    public CClassViewData(String name, String className, String viewDefinition, 
        String keyExpressionString, String keyFieldName, String parentClassViewName, String inheritanceConstraintString)
    {
        setName(name);
        setClassName(className);
        setViewDefinition(viewDefinition);
        setKeyExpressionString(keyExpressionString);
        setKeyFieldName(keyFieldName);
        setParentClassViewName(parentClassViewName);
        setInheritanceConstraintString(inheritanceConstraintString);
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public String getName()
    {
        return name;
    }

    public void setViewDefinition(String viewDefinition)
    {
        this.viewDefinition = viewDefinition;
    }
    
    public String getViewDefinition()
    {
        return viewDefinition;
    }
    
    public void setClassName(String className)
    {
        this.className = className;
    }
    
    public String getClassName()
    {
        return className;
    }
    
    public void setKeyExpressionString(String keyExpressionString)
    {
        this.keyExpressionString = keyExpressionString;
    }

    public String getKeyExpressionString()
    {
        return keyExpressionString;
    }

    public void setKeyFieldName(String keyFieldName)
    {
        this.keyFieldName = keyFieldName;
    }

    public String getKeyFieldName()
    {
        return keyFieldName;
    }
    
    public void setParentClassViewName(String parentClassViewName)
    {
        this.parentClassViewName = parentClassViewName;
    }

    public String getParentClassViewName()
    {
        return parentClassViewName;
    }
    
    public void setInheritanceConstraintString(String inheritanceConstraintString)
    {
        this.inheritanceConstraintString = inheritanceConstraintString;
    }

    public String getInheritanceConstraintString()
    {
        return inheritanceConstraintString;
    }
    
    /**
     * Equality compares all seven fields, so a field added to this class must also be appended
     * here and in hashCode.
     */
    public boolean equals(Object obj)
    {
        // A null argument is never equal, and the identity check that follows skips the field
        // comparison for the same instance.
        if(obj == null)
            return false;
        if(obj == this)
            return true;
        // Uses instanceof rather than an exact class check, so a subclass instance can compare
        // equal when all seven fields match.
        if(!(obj instanceof CClassViewData))
            return false;
        CClassViewData other = (CClassViewData) obj;
        return new EqualsBuilder().append(name, other.name).append(className, other.className).append(viewDefinition, other.viewDefinition).append(keyExpressionString, other.keyExpressionString).append(keyFieldName, other.keyFieldName).append(parentClassViewName, other.parentClassViewName).append(inheritanceConstraintString, other.inheritanceConstraintString).isEquals();
    }

    public int hashCode()
    {
        // HashCodeBuilder requires odd, non-zero seeds, which 17 and 31 are. Fields are appended
        // in the same order as in equals, so equal objects get equal hash codes.
        return new HashCodeBuilder(17, 31).append(name).append(className).append(viewDefinition).append(keyExpressionString).append(keyFieldName).append(parentClassViewName).append(inheritanceConstraintString).toHashCode();
    }    
}

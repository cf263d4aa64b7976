/*
 * Holds the default settings for one class as a mutable bean. The settings are a name, a class
 * view, a table, an update-container template, an ibox, an icon, and a flag for a new SQL table.
 * All seven fields take part in equals and hashCode, so instances with the same values count as
 * the same key. Changing a field after an instance has been stored in a hash-based collection
 * changes its hash. clear puts an instance back into the state the no-argument constructor leaves
 * it in.
 */
package selveria.c3d.core.cclass.base;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CClassDefaultsData {
    /**
     * Every string field starts as null and clear sets it back to null, so callers must allow for
     * unset values.
     */
    private String name = null;
    private String classViewName = null;
    
    private String tableName = null;
    
    private String updateContainerTemplateName = null;
    private String iboxName = null;
    private String icon = null;
    
    /**
     * False unless set, and clear resets it to false.
     */
    private boolean newSQLTable = false;
    
    public CClassDefaultsData() {
        super();
    }
    
    /**
     * Assigns through the setters rather than the fields, so a subclass override of a setter also
     * runs here. The classView and updateContainerTemplate arguments fill classViewName and
     * updateContainerTemplateName.
     */
    public CClassDefaultsData(String name, String classView, String tableName, String updateContainerTemplate, String iboxName, String icon, boolean newSQLTable) {
        super();
        this.setName(name);
        this.setClassViewName(classView);
        this.setTableName(tableName);
        this.setUpdateContainerTemplateName(updateContainerTemplate);
        this.setIboxName(iboxName);
        this.setIcon(icon);
        this.setNewSQLTable(newSQLTable);
        
    }

    public String getName() {
        return name;
    }

    public String getClassViewName() {
        return classViewName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getUpdateContainerTemplateName() {
        return updateContainerTemplateName;
    }

    public String getIboxName() {
        return iboxName;
    }

    public String getIcon() {
        return icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setClassViewName(String classViewName) {
        this.classViewName = classViewName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateContainerTemplateName(String updateContainerTemplateName) {
        this.updateContainerTemplateName = updateContainerTemplateName;
    }

    public void setIboxName(String iboxName) {
        this.iboxName = iboxName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean getNewSQLTable() {
        return newSQLTable;
    }

    public void setNewSQLTable(boolean newSQLTable) {
        this.newSQLTable = newSQLTable;
    }
    
    /**
     * Resets every field so one instance can be reused; afterwards it equals a freshly built
     * no-argument instance.
     */
    public void clear(){
        
        this.setName(null);
        this.setClassViewName(null);
        
        this.setTableName(null);
        
        this.setUpdateContainerTemplateName(null);
        this.setIboxName(null);
        this.setIcon(null);
        
        this.setNewSQLTable(false);
    }
    
    /**
     * Checks null, identity and type first, then compares all seven fields pairwise. EqualsBuilder
     * treats two null strings as equal, so two cleared instances are equal. A subclass instance
     * passes the instanceof test and is compared on these fields alone.
     */
    public boolean equals(Object object) {
        boolean retValue = false;
        
        if (object == null)
            return false;
        
        if (object == this)
            return true;
        
        if (!(object instanceof CClassDefaultsData))
            return false;
        
        CClassDefaultsData other = (CClassDefaultsData) object;
        if (new EqualsBuilder().append(name, other.name).append(classViewName, other.classViewName).append(tableName, other.tableName).append(updateContainerTemplateName, other.updateContainerTemplateName).append(iboxName, other.iboxName).append(icon, other.icon).append(newSQLTable, other.newSQLTable).isEquals()) {
            retValue = true;
        }
        
        return retValue;
    }
    
    /**
     * Every field is part of this value and of equals, so a new field must be appended here and
     * in equals as well.
     */
    @Override
    public int hashCode() {
        // 17 is the starting value and 31 the multiplier applied before each field is folded in,
        // in the same field order that equals uses.
        return new HashCodeBuilder(17,31).append(name).append(classViewName).append(tableName).append(updateContainerTemplateName).append(iboxName).append(icon).append(newSQLTable).toHashCode();
    }
}

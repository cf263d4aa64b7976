/*
 * Plain value holder for four relation default settings: a name, a table name, an update container
 * template name and a boolean flag. The values come from the four-argument constructor or the
 * setters. equals and hashCode compare all four values, so equal instances hash alike.
 */
package selveria.c3d.core.classrelation.base;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CClassRelationDefaultsData {

    /**
     * Strings start null and the flag starts false, as the field initializers set them.
     */
    public CClassRelationDefaultsData(){
        super();
    }

    public CClassRelationDefaultsData(String inName, String inTableName,
                                      String inUCTName, boolean inNewSQLTable){
        super();
        this.setName(inName);
        this.setTableName(inTableName);
        this.setUpdateContainerTemplateName(inUCTName);
        this.setNewSQLTable(inNewSQLTable);
    }

    private String name = null;
    private String tableName = null;
    private String updateContainerTemplateName = null;
    private boolean newSQLTable = false;

    public String getName(){
        return name;
    }

    public String getTableName(){
        return tableName;
    }

    public String getUpdateContainerTemplateName(){
        return updateContainerTemplateName;
    }

    public void setName(String inName){
        name = inName;
    }

    public void setTableName(String inTableName){
        tableName = inTableName;
    }

    public void setUpdateContainerTemplateName(String inUCTName){
        updateContainerTemplateName = inUCTName;
    }

    public boolean getNewSQLTable(){
        return newSQLTable;
    }

    public void setNewSQLTable(boolean newTable){
        newSQLTable = newTable;
    }

    public boolean equals(Object o){
        if(o == null){
            return false;
        }

        if(o == this){
            return true;
        }

        // A subclass instance can equal a plain instance that holds the same four values.
        if(!(o instanceof CClassRelationDefaultsData)){
            return false;
        }

        CClassRelationDefaultsData other = (CClassRelationDefaultsData) o;
        // The strings are compared null-safely and the boolean by value.
        if(new EqualsBuilder().append(name, other.name).append(tableName, other.tableName).append(updateContainerTemplateName, other.updateContainerTemplateName).append(newSQLTable, other.newSQLTable).isEquals()){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * All four fields feed the hash and equals, so a field added to the class must be appended
     * here and in equals as well.
     */
    public int hashCode(){
        return new HashCodeBuilder(17, 31). // two prime numbers
                append(name).
                append(tableName).
                append(updateContainerTemplateName).
                append(newSQLTable).
                toHashCode();
    }
}

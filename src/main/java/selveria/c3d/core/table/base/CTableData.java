/*
 * Holds a table's logical name, its SQL table (name plus temporary flag) and a binded name as a
 * mutable bean. Equality and hashing compare the SQL table's name and temporary flag field by
 * field rather than the SQL table object itself.
 */
package selveria.c3d.core.table.base;

import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CTableData
{
  private String name;
  private CSQLTableName sqlTableName;
  private String bindedName;

  /**
   * Leaves every field null, so equals and hashCode fail until setSQLTableName has been called.
   */
  public CTableData()
  {
  }

  public CTableData(String tableName, CSQLTableName sqlTableName, String bindedName)
  {
    setName(tableName);
    setSQLTableName(sqlTableName);
    this.bindedName = bindedName;
  }

  public void setSQLTableName(CSQLTableName newValue)
  {
    sqlTableName = newValue;
  }

  public CSQLTableName getSQLTableName()
  {
    return sqlTableName;
  }

  public void setName(String newValue)
  {
    name = newValue;
  }

  public String getName()
  {
    return name;
  }

  public void setBindedName(String newValue)
  {
    bindedName = newValue;
  }

  public String getBindedName()
  {
    return bindedName;
  }

  public boolean equals(Object obj)
  {
    if (obj == null)
      return false;

    if (obj == this)
      return true;

    if (!(obj instanceof CTableData))
      return false;

    CTableData other = (CTableData) obj;
    // Both sides need a SQL table set, as each one's name and flag are read; two null names or
    // binded names count as equal under EqualsBuilder.
    return new EqualsBuilder().append(getSQLTableName().getTableName(), other.getSQLTableName().getTableName()).append(getSQLTableName().getTemporary(), other.getSQLTableName().getTemporary()).append(getName(), other.getName()).append(getBindedName(), other.getBindedName()).isEquals();
  }

  /**
   * Requires the SQL table to be set, since its table name and temporary flag join the name and
   * binded name in the hash, as equals compares them.
   */
  public int hashCode()
  {
    return new HashCodeBuilder(17, 31).append(getSQLTableName().getTableName()).append(getSQLTableName().getTemporary()).append(getName()).append(getBindedName()).toHashCode();
  }

}

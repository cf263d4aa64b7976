/*
 * Describes one SQL column by name, type, owning view and nullable, writable and read-only flags,
 * held in plain setters and getters. createSQLFields reads result-set metadata and builds one such
 * field for each column, copying display size, precision and scale into a new type object.
 */
package selveria.c3d.core.common.field;

import com.selveria.c3d.core.database.dbengine.IResultSetMetaData;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

public class CSQLFieldIMP extends CSQLField
{
    protected String name;
    protected CSQLView sqlTableSource;
    protected CSQLType sqlType;
    protected boolean isNullable;
    protected boolean isReadOnly;
    protected boolean isWritable;

    /**
     * Leaves every field null or false, to be filled later through the setters.
     */
    public CSQLFieldIMP()
    {
    }

    public CSQLFieldIMP(String name, CSQLType csqltype, CSQLView csqlview, boolean nullable, boolean writable, boolean readOnly)
    {
        setName(name);
        setSQLType(csqltype);
        setSQLTableSource(csqlview);
        setNullable(nullable);
        setWritable(writable);
        setReadOnly(readOnly);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setSQLType(CSQLType csqltype)
    {
        sqlType = csqltype;
    }

    @Override
    public CSQLType getSQLType()
    {
        return sqlType;
    }

    public void setSQLTableSource(CSQLView csqlview)
    {
        sqlTableSource = csqlview;
    }

    @Override
    public CSQLView getSQLTableSource()
    {
        return sqlTableSource;
    }

    public void setNullable(boolean nullable)
    {
        isNullable = nullable;
    }

    @Override
    public boolean isNullable()
    {
        return isNullable;
    }

    public void setWritable(boolean writable)
    {
        isWritable = writable;
    }

    @Override
    public boolean isWritable()
    {
        return isWritable;
    }

    public void setReadOnly(boolean readOnly)
    {
        isReadOnly = readOnly;
    }

    @Override
    public boolean isReadOnly()
    {
        return isReadOnly;
    }

    @Override
    public String toString()
    {
        // Returns the column name, or null when none was set.
        return getName();
    }

    /**
     * Metadata columns are 1-based, so array slot i reads column i + 1; a three-column result
     * fills fields[0..2] from columns 1..3, each sharing the given view and with display size as
     * type length.
     */
    public static CSQLField[] createSQLFields(CSQLView csqlview, IResultSetMetaData iresultsetmetadata)
        throws Exception
    {
        int columnCount = iresultsetmetadata.getColumnCount();
        CSQLField fields[] = new CSQLField[columnCount];
        for(int i = 0; i < columnCount; i++)
        {
            String columnLabel = iresultsetmetadata.getColumnLabel(i + 1);
            int columnType = iresultsetmetadata.getColumnType(i + 1);
            int displaySize = iresultsetmetadata.getColumnDisplaySize(i + 1);
            int precision = iresultsetmetadata.getPrecision(i + 1);
            int scale = iresultsetmetadata.getScale(i + 1);
            boolean writable = iresultsetmetadata.isWritable(i + 1);
            boolean readOnly = iresultsetmetadata.isReadOnly(i + 1);
            // Only the columnNullable constant counts as nullable; any other returned value gives
            // false.
            boolean nullable = iresultsetmetadata.isNullable(i + 1) == IResultSetMetaData.columnNullable;
            CSQLType csqltype = new CSQLType(columnType);
            csqltype.setLength(displaySize);
            csqltype.setPrecision(precision);
            csqltype.setScale(scale);
            fields[i] = new CSQLFieldIMP(columnLabel, csqltype, csqlview, nullable, writable, readOnly);
        }

        return fields;
    }
}

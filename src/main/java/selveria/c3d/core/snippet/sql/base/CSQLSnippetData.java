/*
 * Holds the editable fields of an SQL snippet: name, caption and description, the target table,
 * the update type, parameters, the field-name lists for the SET and WHERE parts, an attachment
 * flag and a class name. Every accessor stores or returns its value unchanged, without checks or
 * copies.
 */
package selveria.c3d.core.snippet.sql.base;

import com.selveria.c3d.core.snippet.CAgentSpecificSnippetData;
import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.table.ITable;

import java.util.ArrayList;

public class CSQLSnippetData extends CAgentSpecificSnippetData
{
    public CSQLSnippetData(String name)
    {
        setName(name);
    }

    /**
     * Neither constructor fills the SET and WHERE field lists, the attachment flag or the class
     * name, so they start as null, null, false and null until their setters run.
     */
    public CSQLSnippetData(String name, String caption, String description,
        ITable table, String sqlUpdateType, CSnippetParameter[] parameters)
    {
        setName(name);
        setCaption(caption);
        setDescription(description);
        setSQLTable(table);
        setParameters(parameters);
        setSQLUpdateType(sqlUpdateType);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return (name);
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public String getCaption()
    {
        return (caption);
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return (description);
    }

    public void setSQLTable(ITable sqlTable)
    {
        this.sqlTable = sqlTable;
    }

    public ITable getSQLTable()
    {
        return (sqlTable);
    }

    /**
     * The value is free text here; no check ties it to the INSERT, UPDATE and DELETE constants in
     * ISQLUpdateTypes.
     */
    public void setSQLUpdateType(String sqlUpdateType)
    {
        this.sqlUpdateType = sqlUpdateType;
    }

    public String getSQLUpdateType()
    {
        return (sqlUpdateType);
    }

    public void setParameters(CSnippetParameter[] parameters)
    {
        this.parameters = parameters;
    }

    public CSnippetParameter[] getParameters()
    {
        return (parameters);
    }

    /**
     * Keeps the caller's list itself, so adding to it afterwards changes what
     * getSQLUpdateSetFieldNames returns.
     */
    public void setSQLUpdateSetFieldNames(ArrayList<String> sqlUpdateSetFieldNames)
    {
    	this.sqlUpdateSetFieldNames = sqlUpdateSetFieldNames; 
    }

    public ArrayList<String> getSQLUpdateSetFieldNames()
    {
    	return(sqlUpdateSetFieldNames);
    }

    /**
     * Stored by reference like the SET list; a null list stays null.
     */
    public void setSQLUpdateWhereFieldNames(ArrayList<String> sqlUpdateWhereFieldNames)
    {
    	this.sqlUpdateWhereFieldNames = sqlUpdateWhereFieldNames; 
    }

    public ArrayList<String> getSQLUpdateWhereFieldNames()
    {
    	return(sqlUpdateWhereFieldNames);
    }
    
    public boolean isWithAttachment() {
    	return withAttachment;
    }
    
    public void setWithAttachment(boolean withAttachment) {
    	this.withAttachment = withAttachment;
    }
    
    public String getClassName() {
		return className;
    }
	
    public void setClassName(String className) {
		this.className = className;
    }    

private String name;
    private String caption;
    private String description;
    private String sqlUpdateType;
    private ITable sqlTable;
    private ArrayList<String> sqlUpdateSetFieldNames;
    private ArrayList<String> sqlUpdateWhereFieldNames;
    private CSnippetParameter[] parameters;
	private boolean withAttachment;
	private String className;
}

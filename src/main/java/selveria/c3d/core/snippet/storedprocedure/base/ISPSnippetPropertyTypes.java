/*
 * Names the snippet property key that holds a stored procedure's name.
 */
package selveria.c3d.core.snippet.storedprocedure.base;

public interface ISPSnippetPropertyTypes
{
    public static final String STORED_PROCEDURE_NAME    =   "STORED_PROCEDURE_NAME";    
}

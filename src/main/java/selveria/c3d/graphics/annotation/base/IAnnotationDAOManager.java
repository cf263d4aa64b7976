/*
 * Contract for persisting annotations: preparing the annotation table, issuing new identifiers,
 * loading all annotations as a map keyed by string, computing caption strings per key from a SQL
 * view, field and constraint, and exporting, deleting or updating an annotation and its related
 * objects.
 */
package selveria.c3d.graphics.annotation.base;

import selveria.c3d.graphics.core.annotation.base.CAnnotation;

import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public interface IAnnotationDAOManager 
{    
	/**
	 * Fixed key string for this manager, distinct from the list manager's ID.
	 */
	public static final String ID = "ANNOTATION_DAO_MANAGER";	
	
	void setupAnnotationTable() throws Exception;	
	String getNewAnnotationId();    	
	HashMap<String,CAnnotation> loadAnnotations() throws Exception;	
	HashMap<String,String> computeAnnotationCaptions(CSQLView sqlView, CSQLField primSQLField, CSQLConstraint treeConstraint, String modificatorType) throws Exception;
	void exportAnnotation(CAnnotation annot, Vector<String[]> captionPropertiesList) throws Exception;
	void deleteAnnotation(CAnnotation annot) throws Exception;
	void editRelatedObjects(CAnnotation annot) throws Exception;
	String[] getAdditionalPropertiesList() throws Exception;
	void editPinAnnotation(String pinID, String uuid, String description, ArrayList<byte[]> byteList, ArrayList<String> filenameList);
}

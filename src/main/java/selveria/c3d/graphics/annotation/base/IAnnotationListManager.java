/*
 * Contract for an annotation list manager that keeps listeners, prepares or creates the annotation
 * class, and saves, loads, deletes and edits annotations; its load, caption, delete,
 * related-object, additional-properties and pin-edit methods have the same signatures as those of
 * IAnnotationDAOManager.
 */
package selveria.c3d.graphics.annotation.base;

import selveria.c3d.graphics.core.annotation.base.CAnnotation;

import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public interface IAnnotationListManager
{    
	final static String ID = "ANNOTATION_LIST_MANAGER";

	/**
	 * Listeners added here are of the IAnnotationListListener type, whose only callback takes a
	 * CAnnotationListEvent.
	 */
	void addAnnotationListListener(IAnnotationListListener l);
	void removeAnnotationListListener(IAnnotationListListener l);

	void setupAnnotationClass() throws Exception;
	void createAnnotationClass() throws Exception;
	String getNewAnnotationId();
	void saveAnnotation(CAnnotation annovation, Vector<String[]> additionalPropertiesList) throws Exception;	
	HashMap<String,CAnnotation> loadAnnotations() throws Exception;	
	HashMap<String,String> computeAnnotationCaptions(CSQLView sqlView, CSQLField primSQLField, CSQLConstraint treeConstraint
			, String modificatorType) throws Exception;
	void deleteAnnotation(CAnnotation annotation) throws Exception;
	void editRelatedObjects(CAnnotation annot) throws Exception;
	String[] getAdditionalPropertiesList() throws Exception;
	void editPinAnnotation(String pinID, String uuid, String description, ArrayList<byte[]> byteList, ArrayList<String> filenameList);


}

/*
 * Declares the operations an annotation manager provides: factory methods that build CAnnotation
 * objects of several kinds, registration of change listeners, lookup by name or as whole maps,
 * persistence calls that save, load, set up, remove or delete annotations and may throw, and
 * display control through showAnnotation and hideAll. The ID constant gives a fixed string key for
 * the manager.
 */
package selveria.c3d.graphics.core.annotation.base;

import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public interface I3DAnnotationManager {
    public static final String ID = "ANNOTATION_MANAGER";

    /**
     * Every create method takes a name and a color. Labels, comments, tags and pins also take text
     * and a position, issue dimensions take start and end points, and query annotations take a
     * filter string.
     */
    public CAnnotation createLabel(String name, String text, CVector3f position, CColor3f color);

    public CAnnotation createQueryAnnotation(String name, String filter, CColor3f color);

    public CAnnotation createComment(String name, String text, CVector3f position, CColor3f color);

    public CAnnotation createIssueDimension(String name, CVector3f start, CVector3f end, CColor3f color);

    public CAnnotation createTag(String name, String text, CVector3f position, CColor3f color);

    public CAnnotation createPinAnnotation(String name, String text, CVector3f position, CColor3f color);



    public void addAnnotationManagerListener(IAnnotationManagerListener listener);

    public void removeAnnotationManagerListener(IAnnotationManagerListener listener);

    /**
     * Visible and loaded annotations are returned as separate maps keyed by string.
     */
    public HashMap<String, CAnnotation> getVisibleAnnotations();

    public CAnnotation getAnnotation(String name);

    public HashMap<String, CAnnotation> getLoadedAnnotations();

    public void deleteAnnotations(ArrayList<CContainer> selected);

    public void saveAnnotation(CAnnotation anno, Vector<String[]> detailsList) throws Exception;

    /**
     * This overload also passes float arrays and a float alongside the details list.
     */
    public void saveAnnotation(CAnnotation comp, Vector<String[]> detailsList, float[] sf, float[] lx, float[] ly, float morder) throws Exception;

    public void editPinAnnotation(String id, String newText, String newStatus, ArrayList<byte[]> vec, ArrayList<String> metaData);

    public void editRelatedObjects(CAnnotation anno);

    public HashMap<String, CAnnotation> loadAnnotations() throws Exception;

    public void showAnnotation(CAnnotationContainer c);

    public void hideAll();

    public String[] getAdditionalPropertiesList();


    public void setupAnnotationClass() throws Exception;

    public void removeAnnotation(CAnnotation c) throws Exception;

    /**
     * Takes a view, a link field, a constraint and a text expression, returns a string-to-string
     * map and may throw.
     */
    public HashMap<String, String> computeAnnotationCaptions(CSQLView sqlView, CSQLField linkField, CSQLConstraint autoFilter, String annotaTextExp) throws Exception;


}

/*
 * Declares the context ID for a class dependency manager, string constants naming kinds of
 * dependency, and one method that gathers the dependencies of a class. Each constant's value is
 * spelled exactly like its name.
 */
package selveria.c3d.core.cclass.base;

import com.selveria.c3d.core.cclass.CClass;

import java.util.HashMap;

public interface IClassDependencyManager {
    
    //*****************************************************************
    //* ID
    //*****************************************************************
    public final static String ID = "CLASS_DEPENDENCY_MANAGER";
    
    //*****************************************************************
    //* Dependency Types
    //*****************************************************************
    public final static String TABLES 		= "TABLES";
    public final static String CLASS_VIEWS 	= "CLASS_VIEWS";
    public final static String CLASSES 		= "CLASSES";
    public final static String VOLUMES 		= "VOLUMES";
    public final static String LAYOUTS     	= "LAYOUTS";
    public final static String FORMS    	= "FORMS";
    public final static String MULTICLASSFORMS = "MULTICLASSFORMS";
    public final static String REPORTS	   	= "REPORTS";
    public final static String VIEWS 		= "VIEWS";
    public final static String OBJECTS 		= "OBJECTS";
    public final static String COLORIZATIONS= "COLORIZATIONS";
    public final static String ANNOTATIONS 	= "ANNOTATIONS";
    public final static String ANIMATIONS 	= "ANIMATIONS";
    /**
     * Class relations are split by direction into separate FROM and TO keys.
     */
    public final static String CLASS_RELATIONS_FROM = "CLASS_RELATIONS_FROM";
    public final static String CLASS_RELATIONS_TO = "CLASS_RELATIONS_TO";
    public final static String SNIPPETS 	= "SNIPPETS";
    public final static String METHODS 		= "METHODS";
    public final static String COUNTERS 	= "COUNTERS";
    public final static String IBOXES 		= "IBOXES";
    public final static String UPDATECONTAINER_TEMPLATE = "UPDATECONTAINER_TEMPLATE";
    public final static String CLASS_DEFAULTS = "CLASS_DEFAULTS";
    
    /**
     * Returns, for the given class, a map from a key string to an array of objects. The constants
     * above name the dependency kinds.
     */
    public HashMap<String,Object[]> getClassDependencies(CClass cclass);
    
    
}

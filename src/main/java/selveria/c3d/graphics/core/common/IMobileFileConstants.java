/*
 * Shared string names for tables, relations and classes, available to any class that implements
 * this interface or reads its fields.
 */
package selveria.c3d.graphics.core.common;

public interface IMobileFileConstants {

    String PROJECT_CLASS_RELATIONS_TABLE = "project_class_relations";
    String PROJECT_RELATIONS_METADATA_TABLE = "project_relations_metadata";
    String PROJECT_C3D_RELATION = "project_c3d_relation";
    String PROJECT_FORMS_TABLE = "project_forms";

    String CLASS_RELATION = "relates";
    String CLASS_VOLUMES = "volumes";


    String CLASS_ANNOTATIONS = "Annotation";

    String TABLE_RELATION = "table";

}

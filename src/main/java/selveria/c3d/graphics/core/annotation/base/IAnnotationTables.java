/*
 * Collects the fixed names of the annotation storage scheme: table names, the annotation class
 * name and column names for ids, text, type, location, size, status, authorship and media. Code
 * that builds or reads annotation records uses these constants instead of literal strings.
 */
package selveria.c3d.graphics.core.annotation.base;

public interface IAnnotationTables {

    public static final String ANNOTATION_OBEJCT_ID = "id";
    public static final String ANNOTATION_TEXT = "text";
    public static final String ANNOTATION_TYPE = "type";
    /**
     * Table names: the main properties table plus separate tables for dimensions, redlines,
     * queries, pin media, relations and details.
     */
    public static final String ANNOTATION_TABLE = "annotation_properties";
    public static final String ANNOTATION_DIMENSION_TABLE = "annotation_dimensions";
    public static final String ANNOTATION_REDLINE_TABLE = "annotation_redlines";
    public static final String ANNOTATION_QUERY_TABLE = "annotation_queries";
    public static final String ANNOTATION_PIN_MEDIA_TABLE = "annotation_pins_media";
    public static final String ANNOTATION_RELATION_TABLE = "annotation_relations";

    public static final String ANNOTATION_DETAILS_TABLE = "annotation_details";
    public static final String ANNOTATION_CLASS = "Annotation";
    /**
     * Column names for the x, y and z parts of a location.
     */
    public static final String ANNOTATION_LOC_X = "lx";
    public static final String ANNOTATION_LOC_Y = "ly";
    public static final String ANNOTATION_LOC_Z = "lz";
    public static final String ANNOTATION_SIZE = "size";
    /**
     * ANNOTATION_PIN_STATUS and ANNOTATION_STATUS hold the same string, so both refer to one
     * column name.
     */
    public static final String ANNOTATION_PIN_STATUS = "status";
    public static final String ANNOTATION_HEIGHT = "text_height";
    public static final String ANNOTATION_SUMMARY = "summary";
    public static final String ANNOTATION_CLASSIFICATION = "classification";
    public static final String ANNOTATION_STATUS = "status";
    public static final String ANNOTATION_LABEL_CAPTION = "label_caption";
    public static final String ANNOTATION_AUTHOR = "author";
    public static final String ANNOTATION_ASSIGNED_TO = "assignedTo";
    public static final String ANNOTATION_MEDIA = "media";
    /**
     * ANNOTATION_ALPHA maps to the column name "sizef".
     */
    public static final String ANNOTATION_ALPHA = "sizef";
    public static final String ANNOTATION_RESOLVED_BY = "resolvedBy";
    public static final String ANNOTATION_MEDIA_TYPE = "media_type";


}

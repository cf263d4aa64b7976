/*
 * Collects, as String constants, the names that the identifiers label as tables, fields, class ids
 * and relations. Every field is a compile-time constant, so compiled classes that use one hold a
 * copy of its value, and changing a value means recompiling each user. Many values carry the
 * project_ prefix, but several do not, and letter case varies between entries. Values therefore
 * have to be copied exactly as written and cannot be rebuilt from the identifier.
 */
package com.selveria.c3d.core.common;

public interface IProjectTableNames  {
	
	/**
	 * The value keeps a capital C after the prefix, unlike its lower-case neighbours.
	 */
	public static final String CATALOG_TABLE 						= "project_Catalog";
	public static final String FORM_TABLE 							= "project_forms";
	public static final String RELATIONS_TABLE 						= "project_relations";
	// for inter-class relations:
	public static final String CLASSRELATIONS_TABLE 				= "project_classrelations";
	public static final String RULES_TABLE 							= "project_rules";
	public static final String MODEL_RELATIONS_TABLE 				= "project_model_relations";
	public static final String DRAWING_RELATIONS_TABLE 				= "project_drawing_relations";
	/**
	 * This value has no project_ prefix, unlike RELATIONS_TABLE and the other relation tables
	 * above it.
	 */
	public static final String AGGREGATION_RELATIONS_TABLE			= "aggregation_relations";
	public static final String METHODS_TABLE 						= "project_methods";
	public static final String VARIABLES_TABLE 						= "project_variables";
	public static final String CLASSES_TABLE 						= "project_classes";
	public static final String CLASSLAYOUTS_TABLE 					= "project_classlayouts";
	public static final String IBOX_ROW_COLORIZATIONS 				= "project_IBoxRowColorizations";
	public static final String COUNTERS_TABLE 						= "project_counters";
	public static final String DND_RULES_TABLE 						= "project_dndrules";
	/**
	 * SCENARIOS_TABLE and PROJECT_SCENARIOS_TABLE differ only by the project_ prefix, so they are
	 * two distinct names.
	 */
	public static final String SCENARIOS_TABLE 						= "scenarios";
	public static final String PROJECT_SCENARIOS_TABLE 				= "project_scenarios";
	public static final String PROJECT_TIMELINES_TABLE				= "project_timelines";
	public static final String PROJECT_VERTICALS_TABLE  			= "project_verticals";
	public static final String IBOX_LAYOUTS_TABLE 					= "project_iboxlayouts";
	public static final String IBOXES_TABLE 						= "project_iboxes";
	public static final String IBOX_LAYOUTS_NODELINKS_TABLE 		= "project_iboxlayoutsnodelinks";
	public static final String TABLES_TABLE 						= "project_tables";
	public static final String CAMERAVIEWS_TABLE 					= "project_cameraviews";
	public static final String DATAVIEWS_TABLE 						= "project_dataviews";
	public static final String REPORTS_TABLE 						= "project_reports";
	public static final String SNIPPETS_TABLE 						= "project_snippets";
	/**
	 * This value is capitalised and plural, while COMPONENT_QUANTITIES_CLASS below is the singular
	 * Component.
	 */
	public static final String COMPONENTS_TABLE 					= "Components";
	public static final String RESOURCES_TABLE 						= "project_resources";
	public static final String CLASS_RESOURCES_TABLE 				= "class_resources";
	public static final String PROJECT_SETTINGS_TABLE	 			= "project_settings";		
	public static final String NATIVE_VISUAL_PROPERTIES_TABLE		= "project_native_visual_properties";		
	public static final String PROJECT_INFO_TABLE	 				= "project_info";
	/**
	 * The entries from here to CLOUD_PROJECT_OWNERS_TABLE use a cloud_ prefix instead of project_.
	 */
	public static final String CLOUD_PERMISSIONS_TABLE	 			= "cloud_permissions";	
	public static final String CLOUD_EVENTS_TABLE	 				= "cloud_events";		
	public static final String CLOUD_TRANSACTIONS_TABLE	 			= "cloud_transactions";	
	public static final String CLOUD_VBC_DOCUMENTS_TABLE   			= "cloud_vbc_documents";
	public static final String CLOUD_SHARED_FILES_TABLE 			= "cloud_sharedFiles";
	public static final String CLOUD_PROJECT_OWNERS_TABLE			= "cloud_project_owners";
	public static final String USER_VARIABLES_TABLE         		= "user_variables";
	public static final String CLASS_DEFAULTS_TABLE         		= "project_defaultclasses";		
	public static final String CLASSVIEW_DEFAULTS_TABLE     		= "project_defaultviewclasses";		
	public static final String CLASSRELATION_DEFAULTS_TABLE     	= "project_defaultrelationclasses";		
	public static final String CLASSVIEWS_TABLE     				= "project_classviews";		
	public static final String COMPONENT_COLORIZATIONS_TABLE		= "project_componentcolorizations";
	/**
	 * Component_Properties and Component_quantities differ in case after the underscore, so each
	 * must be used exactly as written.
	 */
	public static final String COMPONENT_PROPERTIES_TABLE			= "Component_Properties";
	public static final String COMPONENT_QUANTITIES					= "Component_quantities";
	/**
	 * Although it sits among table names, the identifier calls this a class. Its value matches
	 * neither COMPONENTS_TABLE (Components) nor COMPONENTFIELD (component).
	 */
	public static final String COMPONENT_QUANTITIES_CLASS			= "Component";
	public static final String VOLUMES_TABLE						= "project_volumes";
	public static final String VOLUMES_DETAILS_TABLE				= "project_volumes_details";
	public static final String VOLUMETRICCLASSES_TABLE              = "project_volumetricclasses";
	public static final String ANIMATIONS_TABLE						= "project_4danimations";
	public static final String UPDATECONTAINERTEMPLATES_TABLE		= "project_updateContainerTemplates";
	public static final String MULTICLASS_FORM_TABLE                = "project_MultiClassForms";
	public static final String TIMELINECONTROLLEDTABLES_TABLE		= "project_timeline_controlled_tables";
	public static final String VBC_TEMPLATES_TABLE     	            = "project_vbc_templates";		
	public static final String VBC_TEMPLATE_TABLES_TABLE            = "project_vbc_templatetables";
	public static final String VBC_TEMPLATE_VIEWS_TABLE             = "project_vbc_templateviews";
	/**
	 * This is a bare "drawing", with no prefix and no _TABLE suffix, unlike
	 * DRAWING_RELATIONS_TABLE and DRAWING_LOADABLE_INSTANCES.
	 */
	public static final String DRAWING								= "drawing";
	public static final String COLOR_PALETTES_TABLE  					= "project_colorPalettes";
	public static final String COLOR_PALETTES_ENTRIES_TABLE  			= "project_colorPaletteEntries";
	public static final String SHAPE2D_TABLE							= "Shapes2d";
	public static final String SHAPE2D_PROPERTIES_TABLE					= "Shape2d_Properties";
	/**
	 * This holds the same value as NEW_COLOR_PALETTES further down, so both constants resolve to
	 * one name.
	 */
	public static final String NEW_COLOR_PALETTES_TABLE					= "project_newColorPalettes";
	public static final String VISUAL_PROPERTIES_TABLE					= "project_visual_properties";
	public static final String ACTIVITIES_TABLE	 			    		= "project_activities";		
	public static final String ACTIVITY_FOLLOWERS_TABLE	 				= "project_activities_followers";	
	public static final String ACTIVITY_REPLIES_TABLE	 				= "project_activities_replies";	
	public static final String CLIPPING_PLANES                         = "project_planes";
	/**
	 * The identifier marks this as a field name, although it sits in the table list.
	 */
	public static final String VISIBLEFIELD                       	   = "visible";
	/**
	 * schema_version carries no project_ prefix.
	 */
	public static final String UPGRADE_TABLE                           = "schema_version";
	public static final String LOADABLE_INSTANCES					   = "project_loadable_instances";
	public static final String DRAWING_LOADABLE_INSTANCES			   = "project_drawing_loadable_instances";
	
    /**
     * This repeats NEW_COLOR_PALETTES_TABLE's value, so either constant yields the same name.
     */
    public static final String NEW_COLOR_PALETTES					   = "project_newColorPalettes";
    /**
     * AGGREGATION_TABLE, AGGREGATION_RELATIONS_TABLE and AGGREGATION_INDEX are three different
     * names, and only two of them start with project_.
     */
    public static final String AGGREGATION_TABLE=	"project_aggregations" ;
	
	/**
	 * The FIELD-suffixed constants from here to COLORFIELD all have lower-case values.
	 */
	public static final String RELATIONNAMEFIELD = "relationname";
    public static final String RELATEDCLASSFIELD = "relatedclass";	
	public static final String RELATEDCOMPONENTFIELD = "relatedcomponent";	
	public static final String TRANSPARENTFIELD = "transparent";
	/**
	 * _COMPONENT_IDFIELD and COMPONENT_IDFIELD differ only by the leading underscore, in both
	 * identifier and value.
	 */
	public static final String _COMPONENT_IDFIELD = "_component_id";
	public static final String COMPONENT_IDFIELD = "component_id";
	public static final String CLASSFIELD = "class";
	public static final String COMPONENTFIELD = "component";
	public static final String COLORFIELD = "color";
	
	
	public static final String RELATIONID = "relation_id";
	
	public static final String SHAPE2D_IDFIELD = "shape2d_id";
	//2D Shapes
	public static final String SHAPECLASSID = "Shape2d";
	public static final String SHAPE2DFIELD = "shape2d";
	/**
	 * This mirrors the component pair above: shape2d_id and _shape2d_id differ only by the leading
	 * underscore.
	 */
	public static final String _SHAPE2D_IDFIELD = "_shape2d_id";
	
	public static final String SHAPE2D_QUANTITIES					= "Shape2d_quantities";
	/**
	 * This holds Shape2d, the same value as SHAPECLASSID.
	 */
	public static final String SHAPE2D_QUANTITIES_CLASS				= "Shape2d";
	
	public static final String AGGREGATION_INDEX = "project_aggregation_index";
	public static final String OBJECT_PERMISSIONS_TABLE	= "project_objectpermissionstable";
	public static final String PROJECT_C3D_RELATION = "project_c3d_relation";
	
	/**
	 * This is the same value as IModelConstants.CLASSID.
	 */
	public static final String MODEL													= "Model";
	/**
	 * MODELRELATIONNAME, LAYOUTRELATIONNAME, DEFAULT_RELATION_NAME, TIMELINERELATIONNAME,
	 * VOLUMERELATIONNAME and CAMERAVIEWRELATIONNAME all use has_ values, while
	 * ANNOTATION_RELATION_NAME uses annotates.
	 */
	public static final String MODELRELATIONNAME											= "has_model";
	public static final String LAYOUTRELATIONNAME										= "has_classlayout";
	public static final String DEFAULT_RELATION_NAME 									= "has_a";
	public static final String ANNOTATION_RELATIONS = "annotation_relations";
	public static final String ANNOTATION_RELATION_NAME = "annotates";
	/**
	 * The identifier has no TABLE, FIELD or RELATIONNAME suffix, unlike its neighbours.
	 */
	public static final String RELOADPROLOGENGINE = "reload_prolog_engine";
    public static final String TIMELINERELATIONNAME			= "has_timeline";
	public static final String TIMELINEIDFIELD = "timeline_id";
	/**
	 * TIMELINES_TABLE is timelines, which is distinct from PROJECT_TIMELINES_TABLE's
	 * project_timelines.
	 */
	public static final String TIMELINES_TABLE = "timelines";
    public static final String VOLUMERELATIONNAME											= "has_volume";
	public static final String CAMERAVIEWRELATIONNAME											= "has_cameraview";
	public static final String ANNOTATION_DIMENSION = "annotation_dimensions";
	public static final String ANNOTATION_REDLINE = "annotation_redlines";
	public static final String ANNOTATION_PROPERTIES = "annotation_properties";
	public static final String ANNOTATION_QUERY = "annotation_queries";
	public static final String ANNOTATION_DETAILS_TABLE = "annotation_details";
	public static final String MODEL_CLASS = "model_class";
	public static final String MODEL_ID = "model_id";
	/**
	 * This value is camel-cased tableName, unlike the snake_case values around it.
	 */
	public static final String C3D_RELATION_TABLE_NAME = "tableName";
	public static final String C3D_RELATION_RELATION_NAME = "relation_name";
	/**
	 * SRC_KEY pairs with DEST_KEY, and CLASS_NAME_SOURCE pairs with CLASS_NAME_DESTINATION.
	 */
	public static final String SRC_KEY =  "src_key";
	public static final String DEST_KEY =  "dest_key";
	public static final String CLASS_NAME_SOURCE =  "class_name_src";
	public static final String CLASS_NAME_DESTINATION =  "class_name_dest";
    
}

/*
 * Table and column names, lookup type values and date patterns for the pin metadata, lookup,
 * properties and verification tables and the planner task tables. Only string constants are
 * declared, so implementing or importing the interface adds no behaviour.
 */
package selveria.c3d.graphics.annotation.common;

public interface IMobileAdditionalTables 
{
	String PIN_ADDITIONAL_METADATA_TABLE = "pin_additional_metadata";
	/**
	 * Several column names such as variable and class repeat across tables, so the constant's
	 * prefix, not its value, tells which table it belongs to.
	 */
	String METADATA_VARIABLE = "variable";
	String METADATA_LABEL = "label";
	String METADATA_CLASS = "class";
	String METADATA_REQUIRED = "required";
	String METADATA_READ_ONLY = "read_only";

	String PIN_ADDITIONAL_LOOKUP_TABLE = "pin_additional_lookup";
	String LOOKUP_TYPE = "type";
	String LOOKUP_VARIABLE = "variable";
	String LOOKUP_VALUE = "value";
	String LOOKUP_FORMAT = "format";
	
	/**
	 * Lowercase lookup type values; the planner equivalents below are capitalised, so a
	 * case-sensitive comparison must use the set belonging to the table being read.
	 */
	String LOOKUP_STRING = "string";
	String LOOKUP_LIST = "list";
	String LOOKUP_DATE = "date";
	String PIN_ADDITIONAL_PROPERTIES_TABLE = "pin_additional_properties";
	String PROPERTIES_PIN_ID = "pin_id";

	String PIN_VERIFICATION_TABLE = "pin_verification_table";
	/**
	 * Date pattern in the style of java.text.SimpleDateFormat: four-digit year, two-digit month
	 * and two-digit day joined by hyphens; PLANNER_DATE_FORMAT holds the same pattern.
	 */
	String PIN_DATE_FORMAT = "yyyy-MM-dd";
	String VERIFICATION_PIN_ID = "id";
	String VERIFICATION_CLASS_ID = "class_id";
	String VERIFICATION_STATUS = "status";
	String VERIFICATION_USERNAME = "username";
	String VERIFICATION_CLASS = "class";
	String VERIFICATION_VARIABLE = "variable";
	String DUMMY_ID = "dummy";
	String PLANNER_APPLICATION = "PLANNER";

	String PLANNER_TASKS_LOOKUP_TABLE = "planner_tasks_lookup";
	String PLANNER_LOOKUP_DATE = "Date";
	String PLANNER_LOOKUP_LIST = "List";
	String PLANNER_LOOKUP_STRING = "String";
	String PLANNER_LOOKUP_TYPE = "Type";
	String PLANNER_LOOKUP_VARIABLE = "variable";
	String PLANNER_LOOKUP_VALUE = "value"; 
	String PLANNER_LOOKUP_FORMAT = "format";

	String PLANNER_TASKS_METADATA_TABLE = "planner_tasks_meta";
	String PLANNER_METADATA_CLASS_ID = "class_id";
	/**
	 * Capitalised Class, unlike the lowercase class columns of the pin tables.
	 */
	String PLANNER_METADATA_CLASS = "Class";
	String PLANNER_METADADA_VARIABLE = "variable";	
	String PLANNER_METADATA_REQUIRED = "Required";
	String PLANNER_METADATA_READ_ONLY = "readOnly";

	String PLANNER_TASKS_TABLE = "planner_tasks_properties";
	String PLANNER_TASKS_ACTIVITY_ID = "ActivityID";
	String PLANNER_TASKS_OPERATION_ID = "OperationID";
	String PLANNER_TASKS_TASK_ID = "TaskID";
	String PLANNER_TASKS_LABEL = "Label";
	String PLANNER_TASKS_ITERATION = "Iteration";
	String PLANNER_TASKS_CREW = "Crew";
	String PLANNER_TASKS_DAYS = "Days";
	String PLANNER_TASKS_SITE_ENG = "SiteEngineer";
	String PLANNER_TASKS_QC = "QC";
	String PLANNER_TASKS_PROGRESS = "Progress";
	String PLANNER_TASKS_CODE = "ReasonCode";
	String PLANNER_TASKS_COMMENTS = "Comments";
	String PLANNER_TASKS_DONE = "Done";
	String PLANNER_TASKS_DATE = "JobcardDate";

	String PLANNER_TASKS_RELATIONS_TABLE = "planner_tasks_relation";
	String PLANNER_TASKS_RELATIONS_TASK_ID = "task_id";
	String PLANNER_TASKS_RELATIONS_RELATION = "Relation";
	String PLANNER_TASKS_RELATIONS_ID = "id";
	String PLANNER_TASKS_RELATIONS_CLASS = "class";
	
	String PLANNER_CLASSNAME = "cloud_jobcard"; 
	String PLANNER_DATE_FORMAT = "yyyy-MM-dd";
}

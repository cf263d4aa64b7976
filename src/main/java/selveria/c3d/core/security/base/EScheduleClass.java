/*
 * Lists schedule record kinds as plain constants with no attached data.
 */
package selveria.c3d.core.security.base;

public enum EScheduleClass {
	WBS,
	Activity,
	Resource,
	Calendar,
	Calendar_Holidays,
	Activity_Code,
	Resource_Code,
	Resource_Code_Type,
    Resource_Curve,
	Activity_Code_Type,
	Predecessor_Links,
	Successor_Links, 
	Activity_Resource_Assignment,
	
}

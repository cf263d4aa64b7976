package selveria.c3d.android.testdata;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The standard model "Office" as a Planner file (CTestModels.Builder): project.info names the
 * application "Planner", and the database holds the job card tables with the columns
 * CJobCardManager reads.
 * <ul>
 * <li>planner_tasks_properties: TaskID T1 "Pour slab" (Status Open, Due 2024-05-01,
 * Component 1) and T2 "Fit windows" (Status Done, Component 2), and a "dummy" row that gets no card;</li>
 * <li>planner_tasks_meta: one row a field, Ref read-only, Status required;</li>
 * <li>planner_tasks_lookup: Status a list (Open, Done), Comment and Ref strings, Due a date;</li>
 * <li>planner_tasks_relation: each task to its component.</li>
 * </ul>
 */
public final class CPlannerModel {

	private CPlannerModel() {
	}

	/** Writes the Planner model into dir as name + ".c3dm", with the given cloud file id. */
	public static File write(File dir, String name, String fileId) throws Exception {
		Map<String, String> info = new LinkedHashMap<String, String>(CTestModels.MODEL_INFO);
		info.put("file.id", fileId);
		info.put("file.application", "Planner");
		CTestModels.Builder b = new CTestModels.Builder(name, false).info(info)
				.sql("CREATE TABLE planner_tasks_properties (TaskID VARCHAR(50), Label VARCHAR(100), SiteEngineer VARCHAR(100), "
						+ "Crew VARCHAR(100), Status VARCHAR(50), Comment VARCHAR(200), Due VARCHAR(50), Ref VARCHAR(50))")
				.sql("CREATE TABLE planner_tasks_meta (variable VARCHAR(50), Class VARCHAR(50), class_id VARCHAR(50), readOnly BIT, Required BIT)")
				.sql("CREATE TABLE planner_tasks_lookup (variable VARCHAR(50), value VARCHAR(100), Type VARCHAR(20))")
				.sql("CREATE TABLE planner_tasks_relation (task_id VARCHAR(50), Relation VARCHAR(50), class VARCHAR(50), id VARCHAR(50))")
				.sql("INSERT INTO planner_tasks_properties VALUES (?, ?, ?, ?, ?, ?, ?, ?)", "T1", "Pour slab", "Sam", "Crew A", "Open", null, "2024-05-01 08:00:00.0", "A-1")
				.sql("INSERT INTO planner_tasks_properties VALUES (?, ?, ?, ?, ?, ?, ?, ?)", "T2", "Fit windows", "Sam", "Crew B", "Done", "late", null, "A-2")
				.sql("INSERT INTO planner_tasks_properties (TaskID) VALUES (?)", "dummy");
		for (String field : new String[] { "Label", "SiteEngineer", "Crew", "Status", "Comment", "Due", "Ref" })
			b.sql("INSERT INTO planner_tasks_meta VALUES (?, ?, ?, ?, ?)", field, "Task", "TaskID", field.equals("Ref") ? 1 : 0, field.equals("Status") ? 1 : 0);
		b.sql("INSERT INTO planner_tasks_lookup VALUES (?, ?, ?)", "Status", "Open", "List")
				.sql("INSERT INTO planner_tasks_lookup VALUES (?, ?, ?)", "Status", "Done", "List")
				.sql("INSERT INTO planner_tasks_lookup VALUES (?, ?, ?)", "Comment", "", "String")
				.sql("INSERT INTO planner_tasks_lookup VALUES (?, ?, ?)", "Ref", "", "String")
				.sql("INSERT INTO planner_tasks_lookup VALUES (?, ?, ?)", "Due", "", "Date");
		for (int i = 1; i <= 2; i++)
			b.sql("INSERT INTO planner_tasks_relation VALUES (?, ?, ?, ?)", "T" + i, "has_a", "Component", "" + i);
		return b.write(dir);
	}
}

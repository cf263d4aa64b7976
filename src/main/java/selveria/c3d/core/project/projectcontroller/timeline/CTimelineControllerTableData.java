/*
 * Holds one timeline registration as a plain bean: the table name, the column carrying the
 * scenario key, and whether the table may be dropped once empty, mirroring the control table's
 * three columns.
 */
package selveria.c3d.core.project.projectcontroller.timeline;

public class CTimelineControllerTableData {
	private String tableName;
	private String timelineFieldName;
	private boolean deleteIfEmpty;
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(final String tableName) {
		this.tableName = tableName;
	}
	public String getTimelineFieldName() {
		return timelineFieldName;
	}
	public void setTimelineFieldName(final String timelineFieldName) {
		this.timelineFieldName = timelineFieldName;
	}
	public boolean getDeleteIfEmpty() {
		return deleteIfEmpty;
	}
	public void setDeleteIfEmpty(final boolean deleteIfEmpty) {
		this.deleteIfEmpty = deleteIfEmpty;
	}
}

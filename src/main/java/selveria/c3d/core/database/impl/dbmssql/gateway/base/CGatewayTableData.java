package selveria.c3d.core.database.impl.dbmssql.gateway.base;

/**
 * The stored form of a gateway table: its name, and either the linked table's name or the select
 * that gives its rows.
 */
public class CGatewayTableData{
	private String name;
	private String tableName;
	private String selectString;

	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name=name;
	}
	public String getTableName(){
		return tableName;
	}
	public void setTableName(String tableName){
		this.tableName=tableName;
	}
	public String getSelectString(){
		return selectString;
	}
	public void setSelectString(String selectString){
		this.selectString=selectString;
	}
}

package selveria.c3d.core.database.impl.dbmssql.gateway.base;

/**
 * The stored form of a gateway (an MS SQL linked server): the adapter that links it, its name,
 * host, catalog, login and its gateway tables.
 */
public class CGatewayData{
	private String adapterName;
	private String name;
	private String IP;
	private String catalog;
	private String userName;
	private String password;
	private CGatewayTableData[] gatewayTables;

	public String getAdapterName(){
		return adapterName;
	}
	public void setAdapterName(String adapterName){
		this.adapterName=adapterName;
	}
	public String getName(){
		return name;
	}
	public void setName(String name){
		this.name=name;
	}
	public String getIP(){
		return IP;
	}
	public void setIP(String IP){
		this.IP=IP;
	}
	public String getCatalog(){
		return catalog;
	}
	public void setCatalog(String catalog){
		this.catalog=catalog;
	}
	public String getUserName(){
		return userName;
	}
	public void setUserName(String userName){
		this.userName=userName;
	}
	public String getPassword(){
		return password;
	}
	public void setPassword(String password){
		this.password=password;
	}
	public CGatewayTableData[] getGatewayTables(){
		return gatewayTables;
	}
	public void setGatewayTables(CGatewayTableData[] gatewayTables){
		this.gatewayTables=gatewayTables;
	}
}

/*
 * Holds one calculated field definition as plain strings: the owning class and table, the field
 * name, its expression and the JavaScript form of that expression.
 */
package selveria.c3d.core.classcalculatedfield.base;

public class CClassCalculatedFieldData {
	String className;
	String tableName;
	String field;
	String expression;
	String javaScript;
	
	/**
	 * The setters run in a different order than the parameters. This has no effect, because each
	 * setter sets only its own field.
	 */
	public CClassCalculatedFieldData(String className, String tableName, String field, String expression,String javaScript){
		setClassName(className);
		setField(field);
		setTableName(tableName);
		setExpression(expression);
		setJavaScript(javaScript);
	}
	
	public CClassCalculatedFieldData(){
		
	}
	
	public String getClassName() {
		return className;
	}
	public String getTableName() {
		return tableName;
	}
	public String getField() {
		return field;
	}
	public String getExpression() {
		return expression;
	}
	public String getJavaScript() {
		return javaScript;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public void setField(String field) {
		this.field = field;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	public void setJavaScript(String javaScript) {
		this.javaScript = javaScript;
	}
	
	/**
	 * Resets every field to null so the instance can be reused.
	 */
	public void clear(){
		setClassName(null);
		setTableName(null);
		setField(null);
		setExpression(null);
		setJavaScript(null);
	}

}

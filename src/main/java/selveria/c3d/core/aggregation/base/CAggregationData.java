package selveria.c3d.core.aggregation.base;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Holds one aggregation's definition. Equality and hashing cover every field, including the
 * derived class relation name.
 */
public class CAggregationData{

	private String name;
	private int isSystem;
	private String parentClassName;
	private String childClassName;
	private String sqlSelectString;
	private String primaryKey;
	private String aggregationKey;
	private String classRelationName;
	private boolean withModels;

	/**
	 * Creates a new instance of the CAggregationData
	 */
	public CAggregationData() {
	}

	/**
	 * Creates a new instance of the CAggregationData
	 * 
	 * @param name the name of the aggregation
	 * @param isSystem the system flag
	 * @param parentClassName parent class
	 * @param childClassName child class
	 * @param sqlSelectString query string
	 * @param primaryKey primary key of the child class query
	 * @param aggregationKey the aggregation key
	 */
	public CAggregationData(String name, int isSystem,
			String parentClassName, String childClassName,
			String sqlSelectString, String primaryKey, String aggregationKey,
			boolean withModels) {
		super();
		this.setName(name);
		this.setIsSystem(isSystem);
		this.setParentClassName(parentClassName);
		this.setChildClassName(childClassName);
		this.setSqlSelectString(sqlSelectString);
		this.setPrimaryKey(primaryKey);
		this.setAggregationKey(aggregationKey);
		// Derived as child + "_" + parent, so child "Order" and parent "Customer" give
		// "Order_Customer". It is set only here, so later calls to setChildClassName or
		// setParentClassName leave it unchanged.
		this.setClassRelationName(childClassName+"_"+parentClassName);
		this.setWithModels(withModels);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the isSystem
	 */
	public int getIsSystem() {
		return isSystem;
	}

	/**
	 * @param isSystem
	 *            the isSystem to set
	 */
	public void setIsSystem(int isSystem) {
		this.isSystem = isSystem;
	}

	/**
	 * @return the parentClassName
	 */
	public String getParentClassName() {
		return parentClassName;
	}

	/**
	 * @param parentClassName
	 *            the parentClassName to set
	 */
	public void setParentClassName(String parentClassName) {
		this.parentClassName = parentClassName;
	}

	/**
	 * @return the childClassName
	 */
	public String getChildClassName() {
		return childClassName;
	}

	/**
	 * @param childClassName
	 *            the childClassName to set
	 */
	public void setChildClassName(String childClassName) {
		this.childClassName = childClassName;
	}

	/**
	 * @return the sqlSelectString
	 */
	public String getSqlSelectString() {
		return sqlSelectString;
	}

	/**
	 * @param sqlSelectString
	 *            the sqlSelectString to set
	 */
	public void setSqlSelectString(String sqlSelectString) {
		this.sqlSelectString = sqlSelectString;
	}

	/**
	 * @return the primaryKey
	 */
	public String getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * @param primaryKey
	 *            the primaryKey to set
	 */
	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	/**
	 * @return the aggregationKey
	 */
	public String getAggregationKey() {
		return aggregationKey;
	}

	/**
	 * @param aggregationKey
	 *            the aggregationKey to set
	 */
	public void setAggregationKey(String aggregationKey) {
		this.aggregationKey = aggregationKey;
	}

	/**
	 * @return the classRelationName
	 */
	public String getClassRelationName() {
		return classRelationName;
	}

	/**
	 * @param classRelationName the classRelationName to set
	 */
	public void setClassRelationName(String classRelationName) {
		this.classRelationName = classRelationName;
	}

	/**
	 * @return the withModels
	 */
	public boolean isWithModels() {
		return withModels;
	}

	/**
	 * @param withModels the withModels to set
	 */
	public void setWithModels(boolean withModels) {
		this.withModels = withModels;
	}

	/**
	 * Equality compares each of the nine fields that hashCode appends.
	 * A null argument returns false before the type check.
	 */
	@Override
	public boolean equals(Object o) {
		if(o==null){ return false;}
		if(o==this){ return true;}
		if(!(o instanceof CAggregationData)){ return false;}
		final CAggregationData instance = (CAggregationData)o;
		return new EqualsBuilder().append(name, instance.name).append(isSystem, instance.isSystem).append(parentClassName, instance.parentClassName).append(childClassName, instance.childClassName).append(sqlSelectString, instance.sqlSelectString).append(primaryKey, instance.primaryKey).append(aggregationKey, instance.aggregationKey).append(classRelationName, instance.classRelationName).append(withModels, instance.withModels).isEquals();
	}

	/**
	 * All nine fields feed the hash, so any setter call changes it. Do not mutate an instance
	 * while it is a key in a HashMap or an element of a HashSet.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 31).append(name).append(isSystem).append(parentClassName).append(childClassName).append(sqlSelectString).append(primaryKey).append(aggregationKey).append(classRelationName).append(withModels).toHashCode();
	}

}

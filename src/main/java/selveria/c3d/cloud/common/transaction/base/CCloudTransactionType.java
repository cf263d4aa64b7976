/*
 * Lists the three transaction kinds, each carrying a display string that toString returns and
 * findByStr matches against.
 */
package selveria.c3d.cloud.common.transaction.base;

/**
 * This Enum class is used to define cloud transaction Types.
 */
public enum CCloudTransactionType {
	
	CLASS_TYPE ("Class"), 
	ANNOTATION_TYPE ("Annotation"), 
	RELATION_TYPE ("Relation");
	
	private String name;
	
	private CCloudTransactionType(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}

	/**
	 * Linear, case-sensitive match on the display string, so "class" or null returns null rather
	 * than CLASS_TYPE.
	 */
	public static CCloudTransactionType findByStr(String name) {
		for(CCloudTransactionType type : CCloudTransactionType.values()) {
			if(type.toString().equals(name)) {
				return type;
			}
		}
		return null;
	}
	
}

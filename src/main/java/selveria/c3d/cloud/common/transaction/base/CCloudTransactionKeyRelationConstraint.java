/*
 * Key constraint that names a related class. The name is held in a required relatedclass child
 * element, and the entry writes this constraint under rclassconstraint.
 */
package selveria.c3d.cloud.common.transaction.base;

import org.simpleframework.xml.Element;

public class CCloudTransactionKeyRelationConstraint extends
		CloudTransactionKeyConstraint {
	
	/**
	 * Required, so reading a constraint without relatedclass fails.
	 */
	@Element(name="relatedclass", required=true)
	private String relatedClass;

	public CCloudTransactionKeyRelationConstraint() {

	}
	
	public CCloudTransactionKeyRelationConstraint(String relatedClass) {
		this.relatedClass = relatedClass;
	}
	
	public String getRelatedClass() {
		return relatedClass;
	}
	
	public void setRelatedClass(String relatedClass) {
		this.relatedClass = relatedClass;
	}
	
	
}

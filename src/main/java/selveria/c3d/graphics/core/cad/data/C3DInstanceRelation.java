package selveria.c3d.graphics.core.cad.data;

/**
 * A relation between two instances: the parent (class and id) and the child (class and id) it
 * points at, with the relation's type, e.g. "annotates".
 */
public class C3DInstanceRelation {
	private String parent;
	private String parentId;
	private String child;
	private String childId;
	private String type;

	public C3DInstanceRelation(String parent, String parentId, String child, String childId) {
		this.parent = parent;
		this.parentId = parentId;
		this.child = child;
		this.childId = childId;
	}

	public String getChild() {
		return child;
	}

	public String getChildId() {
		return childId;
	}

	public void setType(String type) {
		this.type = type;
	}
}

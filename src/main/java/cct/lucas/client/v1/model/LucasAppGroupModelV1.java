package cct.lucas.client.v1.model;

/**
 * An application group: its alias within the application and the user group behind it.
 */
public class LucasAppGroupModelV1 {

	private String alias;
	private LucasGroupModelV1 group;

	public String getAlias() {
		return alias;
	}

	public LucasGroupModelV1 getGroup() {
		return group;
	}
}

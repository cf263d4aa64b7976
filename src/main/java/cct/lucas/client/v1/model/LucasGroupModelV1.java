package cct.lucas.client.v1.model;

/**
 * A Lucas user group.
 */
public class LucasGroupModelV1 {

	private String name;

	public String getName() {
		return name;
	}
}

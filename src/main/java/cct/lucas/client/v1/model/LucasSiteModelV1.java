package cct.lucas.client.v1.model;

/**
 * The site an application belongs to.
 */
public class LucasSiteModelV1 {

	private Long id;

	public Long getId() {
		return id;
	}
}

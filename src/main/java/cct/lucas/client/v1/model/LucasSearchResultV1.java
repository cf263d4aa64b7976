package cct.lucas.client.v1.model;

import java.util.List;

/**
 * One page of a v1 search: the total number of matches and the objects on the page.
 */
public class LucasSearchResultV1<T> {

	private Long totalCount;
	private List<T> objects;

	public Long getTotalCount() {
		return totalCount;
	}

	public List<T> getObjects() {
		return objects;
	}
}

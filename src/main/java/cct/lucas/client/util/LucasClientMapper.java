package cct.lucas.client.util;

import com.google.gson.Gson;

/**
 * Copies one model into another by its JSON form, so fields of the same name carry over.
 */
public class LucasClientMapper {

	private static final Gson GSON = new Gson();

	public static <T> T map(Class<T> targetClass, Object source) {
		if (source == null) {
			return null;
		}
		return GSON.fromJson(GSON.toJsonTree(source), targetClass);
	}
}

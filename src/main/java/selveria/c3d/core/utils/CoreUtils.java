package selveria.c3d.core.utils;

import com.google.gson.Gson;

/**
 * Helpers shared by the core's managers.
 */
public class CoreUtils
	{
	/**
	 * Returns a copy of the object made through a JSON round trip, so it shares no mutable state
	 * with the original. Null gives null.
	 */
	public static Object deepCopy(Object object)
		{
		if (object == null)
			return null;
		Gson gson = new Gson();
		return gson.fromJson(gson.toJson(object), object.getClass());
		}
	}

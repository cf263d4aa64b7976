/*
 * Gson factory that writes any subtype of a base type with a JSONCLASSTYPE property holding its
 * fully qualified class name, and reads that property back to choose the concrete class. create
 * returns an adapter only for types assignable to the base type. That adapter leaves field-level
 * work to the delegate Gson would use without this factory and keeps delegates in maps. It is
 * wrapped with nullSafe, so null values are written and read as JSON null.
 */
package selveria.c3d.core.binder.base;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CAutoTypeAdapterFactory<T> implements TypeAdapterFactory {
	private final Class<?> baseType;
	/**
	 * The label property is written first in each object and removed before the delegate reads. A
	 * subtype field of the same name would replace the label on write.
	 */
	private final String typeFieldName = "JSONCLASSTYPE";

	public CAutoTypeAdapterFactory(Class<T> baseType) {
		this.baseType = baseType;
	}

	public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
		if (type == null || !baseType.isAssignableFrom(type.getRawType())) {
			return null;
		}

		// Both maps live inside one create call, so each adapter Gson builds has its own; read
		// keys are labels as found in the JSON.
		final Map<String,TypeAdapter<?>> labelToDelegate = new LinkedHashMap<String,TypeAdapter<?>>();
		final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate
			= new LinkedHashMap<Class<?>, TypeAdapter<?>>();

		return new TypeAdapter<R>() {
			public R read(JsonReader in) throws IOException,
				JsonParseException {
				JsonElement readElement = Streams.parse(in);
				// Removing the label from the parsed tree means the delegate sees only the
				// subtype's own fields; a non-object element makes getAsJsonObject throw.
				JsonElement labelJsonElement = readElement.getAsJsonObject()
					.remove(typeFieldName);
				if (labelJsonElement == null) {
					throw new JsonParseException("cannot deserialize "
						+ baseType
						+ " because it does not define a field "
						+ "named " + typeFieldName);
				}
				
				String label = labelJsonElement.getAsString();
				TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label);
				if (delegate == null) {
					// getDelegateAdapter skips this factory, so the concrete class gets Gson's
					// ordinary adapter instead of recursing back into this one.
					delegate = (TypeAdapter<R>) gson.
						getDelegateAdapter(CAutoTypeAdapterFactory.this,
					TypeToken.get(getObjectClass(label)));
					labelToDelegate.put(label, delegate);
				}
				
				return delegate.fromJsonTree(readElement);
			}

			public void write(JsonWriter out, R value) 
				throws IOException, JsonParseException {

				Class<?> srcType = value.getClass();
				if (baseType.isInstance(value)) {
					TypeAdapter<R> delegate = (TypeAdapter<R>)gson.
						getDelegateAdapter(
						CAutoTypeAdapterFactory.this, TypeToken.get(srcType));
					subtypeToDelegate.put(srcType, delegate);
				}

				String label = srcType.getName();
				
				TypeAdapter<R> delegate = (TypeAdapter<R>)subtypeToDelegate.get(srcType);
				
				JsonObject valueJsonObject = delegate.toJsonTree(value).getAsJsonObject();
				JsonObject jsonObject = new JsonObject();
				// The label goes in first and the delegate's fields are copied after it, so a
				// pkg.Circle with field r=2 is written as {"JSONCLASSTYPE":"pkg.Circle","r":2}.
				jsonObject.add(typeFieldName, new JsonPrimitive(label));

				for (Map.Entry<String, JsonElement> entry
					: valueJsonObject.entrySet()) {

					jsonObject.add(entry.getKey(), entry.getValue());
				}

				Streams.write(jsonObject, out);
			}
		}.nullSafe();
	}

	public Class<?> getObjectClass(String objName) {
		Class<?> objClass;
		try {
			// Loads the named class with this factory's class loader without running its static
			// initializers; an unknown name becomes a JsonParseException.
			objClass = Class.forName(objName, false,
				CAutoTypeAdapterFactory.class.getClassLoader());
		} catch (ClassNotFoundException ex) {
			throw new JsonParseException(ex.getMessage());
		}
		// Rejects a label naming a class that is neither the base type nor one of its subtypes.
		if (!baseType.isAssignableFrom(objClass)) {
			throw new JsonParseException("cannot deserialize "
				+ baseType + " as " + objName
				+ " because it is not a subtype of " + baseType);
		}
		return objClass;
	}
}

package selveria.c3d.core.generics.event;

/**
 * An event of a given type about one object, its source.
 */
public class CGenericEvent<T>
	{
	private int type;

	private T source;

	public CGenericEvent(int type, T source)
		{
		this.type = type;
		this.source = source;
		}

	public int getType()
		{
		return type;
		}

	public T getSource()
		{
		return source;
		}
	}

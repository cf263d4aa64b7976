/*
 * Declares build, which returns an IManagerDataType from a T value.
 */
package selveria.c3d.core.generics.manager;

public interface IManagerDataType<T>
	{
	IManagerDataType<T> build(T data);
	}

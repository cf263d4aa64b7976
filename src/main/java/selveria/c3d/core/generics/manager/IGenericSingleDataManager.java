/*
 * Generic manager whose managed type and data type are the same D.
 */
package selveria.c3d.core.generics.manager;

public interface IGenericSingleDataManager<D> extends IGenericManager<D, D>
	{
	}

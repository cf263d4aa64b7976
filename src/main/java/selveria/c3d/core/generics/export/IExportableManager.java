package selveria.c3d.core.generics.export;

/**
 * <p>
 * This interface enables a manager to export the data objects it has managed
 * </p>
 */
public interface IExportableManager<T, D>
	{
	/**
	 * <p>
	 * Gets the data object representation of the specified managed object
	 * </p>
	 * 
	 * @param managerObject
	 *          the object this manager is handling
	 * @return the data object representing the managed object
	 */
	D toData(T managerObject);
	}

package selveria.c3d.core.generics.manager;

import selveria.c3d.core.generics.event.CGenericEvent;

/**
 * <p>
 * This class is used by managers to notify their listeners that a data object has
 * been added, updated or removed, or that the manager has been reset
 * </p>
 */
public class CManagerEvent<T> extends CGenericEvent<T>
	{
	/**
	 * <p>
	 * Indicates a data object has been added to a manager
	 * </p>
	 */
	public final static int DATA_ADDED = 0;
	
	/**
	 * <p>
	 * Indicates a data object has been removed from a manager
	 * </p>
	 */
	public final static int DATA_REMOVED = 1;
	
	  /**
	   * <p>
	   * Indicates a data object has been updated from a manager
	   * </p>
	   */
	  public final static int DATA_UPDATED = 2;

	
	/**
   * <p>
   * Indicates the manager has been reset
   * </p>
   */
  public final static int DATA_RESET = 3;
	
	/**
	 * The type is one of DATA_ADDED through DATA_RESET. DATA_RESET events from CAbstractManager
	 * carry a null source.
	 */
	public CManagerEvent(int type, T source)
		{
		super(type, source);
		}
	}

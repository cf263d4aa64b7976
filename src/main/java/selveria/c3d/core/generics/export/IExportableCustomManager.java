package selveria.c3d.core.generics.export;

import com.selveria.c3d.core.binder.xml.ITableBinder;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;

/**
 * <p>
 * This class enables a manager to export the data objects it has managed using a custom
 * DB table
 * </p>
 */
public interface IExportableCustomManager<T>
	{
	/**
	 * Accepts any number of objects, including none, through the varargs parameter.
	 */
	void export(ITableBinder tableBinder, IViewComposer viewComposer, IDBEngine dbEngine, T ...t);
	}

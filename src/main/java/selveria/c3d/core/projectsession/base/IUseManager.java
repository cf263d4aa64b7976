/*
 * Declares the operations that save project objects through a use manager, list the project heap's
 * object groups, gather the components tied to a class and supply the ordering used when saving
 * batches.
 */
package selveria.c3d.core.projectsession.base;

import com.selveria.c3d.core.cclass.CClass;

import java.util.ArrayList;
import java.util.Comparator;

public interface IUseManager {

	public static final String ID = "USE_MANAGER";

	public Object[] getProjectHeapObjects();

	public void useObject(Object object) throws Exception;

	public String useObjects(ArrayList<Object> objects) throws Exception;

	public void useAllObjects(ArrayList<Object> objects) throws Exception;

	public void useClassRelatedComponents(Object object) throws Exception;

	public ArrayList<Object> getSysClassChildrenList(CClass cClass)
			throws Exception;

	public Comparator<Object> getObjectComparator();

}

/*
 * Walks the dependency graph of one root object, as reported by a source manager, and records
 * which reachable objects a destination manager does not yet define or rejects as incompatible.
 * The constructor runs the whole walk, so results are ready as soon as findRelatedObjects returns;
 * the two lists are then read through the getters.
 */
package selveria.c3d.core.projectsession.common;

import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;

import java.util.ArrayList;

public class CRelatedObjects {

    private ArrayList notDefinedObjects = new ArrayList();
    private IDataObjectsCentralManager sourcedoc, destinationdoc;
    private ArrayList incompatibleObjects = new ArrayList();
    private Object rootObject;

    private CRelatedObjects(IDataObjectsCentralManager sourcedoc, IDataObjectsCentralManager destinationdoc, Object object) throws Exception {
        this.sourcedoc = sourcedoc;
        this.destinationdoc = destinationdoc;
        this.rootObject = object;
        find(object, true);
    }

    public static CRelatedObjects findRelatedObjects(IDataObjectsCentralManager sourcedoc, IDataObjectsCentralManager destinationdoc, Object object) throws Exception {

        return new CRelatedObjects(sourcedoc, destinationdoc, object);

    }

    public ArrayList getIncompatibleObjects() {
        return incompatibleObjects;
    }

    public ArrayList getNotDefinedObjects() {
        return notDefinedObjects;
    }

    /**
     * Objects the destination does not handle are ignored along with their dependencies, and a
     * defined object ends its branch. An incompatible object is recorded, yet its dependencies are
     * still followed because isDefined stays false. The root (main) is never put in the
     * not-defined list and is skipped when met again as a dependency. Every other visited object
     * is listed before its dependencies are walked, and listed objects are not visited again,
     * which stops cycles through them.
     */
    private void find(Object object, boolean main) throws Exception {
        if (!destinationdoc.handles(object)) {
            return;
        }

        boolean isDefined = false;
        try {
            isDefined = destinationdoc.isDataObjectDefined(object);
        } catch (CDataObjectException e) {
            // type 1: object incompatible with the destination
            if (e.getType() == CDataObjectException.INCOMPATIBLE) {
                if (!incompatibleObjects.contains(object)) {
                    incompatibleObjects.add(object);
                }
            } else {
                throw e;
            }
        }

        if (isDefined) {
            return;
        }

        if (!main) {
            if (!notDefinedObjects.contains(object)) {
                notDefinedObjects.add(object);
            }
        }
        try {
            Object[] objects = sourcedoc.getDependencies(object);
            if (objects == null) {
                return;
            }
            for (int i = 0; i < objects.length; i++) {
                if (!notDefinedObjects.contains(objects[i])
                        && !(objects[i] == rootObject || (rootObject != null && rootObject.equals(objects[i])))) {
                    find(objects[i], false);
                }
            }
        } catch (CDataObjectException e) {
            throw e;
        }
    }
}

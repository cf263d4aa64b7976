/*
 * Callbacks for model deletion: with no IDs, a list, or one component ID.
 */
package selveria.c3d.core.kernel.admin;

import java.util.List;

public interface IDeleteModelManagerListener {

    public void modelsDeleted();

    public void modelsDeleted(List<String> componentIDs);

    public void modelDeleted(String componentID);
}

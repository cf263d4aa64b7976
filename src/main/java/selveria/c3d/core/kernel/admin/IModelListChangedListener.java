/*
 * Callback that gets the current model count when the model list changes.
 */
package selveria.c3d.core.kernel.admin;

public interface IModelListChangedListener {

    public void modelListChanged(int currentModelNumber);
}

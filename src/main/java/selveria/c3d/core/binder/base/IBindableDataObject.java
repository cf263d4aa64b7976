/*
 * Declares no members; implementing it only marks a class as this type.
 */
package selveria.c3d.core.binder.base;

public interface IBindableDataObject {
}

/*
 * Declares an empty public command class with no fields or methods.
 */
package selveria.c3d.core.heap.command;

public class CDefineVariableCommand {
}

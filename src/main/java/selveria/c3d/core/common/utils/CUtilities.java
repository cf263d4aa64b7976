/*
 * Walks the superclass chain of classToCheck to decide whether it strictly extends superClass.
 */
package selveria.c3d.core.common.utils;

public class CUtilities {

    public static boolean isSuperClassOf(Class superClass, Class classToCheck) {
        boolean isSuprt = false;
        if (classToCheck == null) {
            return false;
        }
        // A class does not count as its own superclass. Interfaces never match, since
        // getSuperclass does not return them.
        if (superClass.equals(classToCheck)) {
            return false;
        }
        Class candidate = classToCheck.getSuperclass();
        while (candidate != null) {
            if (candidate.equals(superClass)) {
                isSuprt = true;
                break;
            }
            candidate = candidate.getSuperclass();
        }
        return isSuprt;
    }


}

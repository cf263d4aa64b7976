/*
 * Declares the suffix appended to class view names to form SQL view names.
 */
package selveria.c3d.core.classview.base;

public interface IClassViewConstants 
{
    //  View name suffixes
    static public final String VIEW_SUFFIX = "_CV_View";
}

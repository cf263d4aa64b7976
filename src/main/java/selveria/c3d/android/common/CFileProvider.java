/*
 * Subclass of the support-library FileProvider that adds no behavior.
 */
package selveria.c3d.android.common;

import android.support.v4.content.FileProvider;

public class CFileProvider extends FileProvider {
}

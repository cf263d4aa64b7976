/*
 * Contract for a development inspector found under DEV_INSPECTOR through the ID field that
 * CSessionManager.getObject(Class) reads; inspect takes an addon-to-objects map shaped like the
 * manager's order, together with the manager.
 */
package selveria.c3d.core.session;

import com.selveria.c3d.core.resource.config.CReaderObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IDevInspector {

	public static final String ID = "DEV_INSPECTOR";

	void finishedReadingFiles();
	void inspectFile(String fileName);
	void inspectSubFiles(List<String> subfiles);

	void testDependency(String source, String target);
	void inspect(Map<String, ArrayList<Object>> order, CSessionManager con);

	void currentFileReaders(HashMap<String, List<CReaderObject>> ini);
}

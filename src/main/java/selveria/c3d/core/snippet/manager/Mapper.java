package selveria.c3d.core.snippet.manager;

import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.snippet.CSnippetData;

/** Maps snippet data objects to their names as keys for XML binding */
class Mapper implements IXMLObjectMapper {

	@Override
	public String getKey(Object obj) {
		// A snippet data object is keyed by its name. Any other object, including null, has no
		// key.
		if (obj == null) {
			return null;
		}
		if (obj instanceof CSnippetData) {
			return ((CSnippetData)obj).getName();
		}
		return null;
	}

}

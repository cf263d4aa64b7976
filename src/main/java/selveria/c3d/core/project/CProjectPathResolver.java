/*
 * Builds a project path from three parts: the optional prefix read from the configuration's "path"
 * attribute, the encoded server name, and the encoded project name. Spaces in the server name
 * become hyphens. In the project name, spaces and hyphens both end up as underscores. For example,
 * prefix "/data", server "My Server" and project "a-b c" give "/dataMy-Server/a_b_c", with no
 * separator added after the prefix. The init method fails unless SERVER_MANAGER is present in the
 * context.
 */
package selveria.c3d.core.project;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.project.IProjectPathResolver;
import com.selveria.c3d.core.resource.config.CReaderObject;

/**
 * It contains the logic to resolve a project path.
 * 
 */
public class CProjectPathResolver extends CAppObject implements
		IProjectPathResolver {

	private IContextObject serverManager;

	private String path;

	public void init() throws Exception {
		super.init();

		// obtain the server manager
		this.serverManager = getContextObject("SERVER_MANAGER");

		if (serverManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SERVER_MANAGER");
			throw ex;
		}

		CReaderObject reader = getCurrentReaderObject();

		if (reader != null) {
			path = reader.getAttribute("path");
		}

	}

	/* interface implementation */
	public String getProjectPath(String serverName, String projectName) {

		// A null name contributes an empty segment, so two nulls give just the prefix plus "/".
		String projectNamePath = (projectName != null) ? encode(projectName)
				: "";
		// get the server path
		String contextPath = (serverName != null) ? encode(serverName) : "";

		String completePath = contextPath + "/"
				+ projectNamePath.replaceAll("-", "_");

		return ((path != null) ? path : "") + completePath;
	}

	private String encode(String theString) {
		char[] chars = theString.toCharArray();
		String ret = new String(chars);
		// Only spaces are replaced; no other character is escaped.
		return ret.replace(" ", "-");
	}

}

/*
 * Reads the about.txt resource once, during construction, through the context's resource manager
 * and keeps the version and reference strings found there. The getters only return these cached
 * values. If reading fails, the stack trace is printed and each field keeps its empty-string
 * default.
 */
package selveria.c3d.core.common.utils;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IResourceManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CCodeVersionUtilities {

	private String version = "", fullVersion = "",reference="";
	private IContextObject resourceManager;

	public CCodeVersionUtilities(IContextObject resourceManager) {
		this.resourceManager = resourceManager;
		initializeApplicationInfo();
	}

	private void initializeApplicationInfo() {
		try {
			
			InputStream inputStream = ((IResourceManager) resourceManager.getObject()).getInputStream("resources//base//about.txt");
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line = reader.readLine();
			while (line != null) {
				if (line.contains("Version:")) {
					// Cuts at a fixed offset of 8, the length of "Version:", so the label must
					// start the line. For example, "Version: V2.1#45" gives fullVersion "V2.1#45"
					// and version "2.1".
					fullVersion = line.substring(8).trim();
					version = (fullVersion.contains("#")) ? fullVersion.substring(0, fullVersion.indexOf("#")) : fullVersion;
					if(version != null && version.startsWith("V")){
						version=version.substring(1);
					}
				}
				if(line.contains("Reference:")){
					// Cuts at a fixed offset of 10, the length of "Reference:", so this label must
					// also start the line.
					reference=line.substring(10).trim();
				}
				line = reader.readLine();
			}
			inputStream.close();
		} catch (Exception ex1) {
			ex1.printStackTrace();
		}
	}

	public String getVersion() {
		return version;
	}

	public String getFullVersion() {
		return fullVersion;
	}

	public String getReference() {
		return reference;
	}
}

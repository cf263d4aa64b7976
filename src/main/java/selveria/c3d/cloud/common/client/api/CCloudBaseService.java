/*
 * Base for cloud service objects: init just defers to CAppObject, and a static helper reads a
 * Retrofit Response body into a byte array.
 */
package selveria.c3d.cloud.common.client.api;

import com.selveria.c3d.core.context.CAppObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.client.Response;

public abstract class CCloudBaseService extends CAppObject {

	@Override
	public void init() throws Exception {
		super.init();
	}

	/**
	 * Reads the body one byte at a time until read() returns -1; on IOException it prints the
	 * trace, closes the stream if it was opened, and returns null, so callers must check for null.
	 */
	public static byte[] convertResponseToByteArray(Response response) {
		InputStream is = null;
		try {
			is = response.getBody().in();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int i = is.read();
			while (i != -1) {
				baos.write(i);
				i = is.read();
			}

			is.close();
			return baos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
			return null;
		}
	}
}

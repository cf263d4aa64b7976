/*
 * Returns a new version 1 or version 2 API object cast to the caller's chosen type, or null for
 * any other version.
 */
package cct.lucas.client.android;

public class LucasClientTest {

	@SuppressWarnings("unchecked")
	public <T> 	T getLucasServerRestAPI(int apiVersion) { 
		if (apiVersion == 1) {
			return (T) new LucasServerRestApiV1();
		} else if (apiVersion == 2) {
			return (T) new LucasServerRestApiV2();
		}
		return null;
	}
}

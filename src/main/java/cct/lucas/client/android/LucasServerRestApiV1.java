/*
 * Version 1 API type whose isTGTExpired method takes nothing and does nothing.
 */
package cct.lucas.client.android;

public class LucasServerRestApiV1 {

	public void isTGTExpired() {
	}

}

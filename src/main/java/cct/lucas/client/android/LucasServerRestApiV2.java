/*
 * Version 2 API type whose isTGTExpired method takes nothing and does nothing.
 */
package cct.lucas.client.android;

public class LucasServerRestApiV2 {

	public void isTGTExpired() {
	}
}

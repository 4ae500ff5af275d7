/*
 * Stand-in for Google Play's licensing server, which can't be reached from here: it refuses every
 * licence check. No key, salt or setting makes it pass.
 */
package com.google.android.vending.licensing;

public class LicensingServer {
	public static boolean checkAccess(String packageName, String publicKey, byte[] salt) {
		return false;
	}
}

/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.appstate;

// one key of the old cloud save
public class AppState {
	private final int key;
	private final byte[] localData;

	public AppState(int key, byte[] localData) {
		this.key = key;
		this.localData = localData;
	}

	public int getKey() {
		return key;
	}

	public byte[] getLocalData() {
		return localData;
	}
}

/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
	byte[] data;

	SnapshotContents(byte[] data) {
		this.data = data;
	}

	public boolean writeBytes(byte[] content) {
		data = content.clone();
		return true;
	}

	public byte[] readFully() throws IOException {
		return data.clone();
	}
}

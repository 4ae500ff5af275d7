/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games.snapshot;

// a named cloud save
public class Snapshot {
	final String name;
	private final SnapshotContents contents;
	private final SnapshotMetadata metadata = new SnapshotMetadata();

	Snapshot(String name, byte[] data) {
		this.name = name;
		contents = new SnapshotContents(data);
	}

	public SnapshotContents getSnapshotContents() {
		return contents;
	}

	public SnapshotMetadata getMetadata() {
		return metadata;
	}
}

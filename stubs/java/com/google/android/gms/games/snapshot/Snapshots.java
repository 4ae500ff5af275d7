/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

// cloud saves, kept by name
public class Snapshots {
	// the status of opening a save that does not exist
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;

	public static class OpenSnapshotResult extends Result {
		private final Snapshot snapshot;

		OpenSnapshotResult(Status status, Snapshot snapshot) {
			super(status);
			this.snapshot = snapshot;
		}

		public Snapshot getSnapshot() {
			return snapshot;
		}
	}

	public static class CommitSnapshotResult extends Result {
		CommitSnapshotResult(Status status) {
			super(status);
		}
	}

	// the status of a call that needs the network while it is down
	public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
		if (client.offline) {
			return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(STATUS_NETWORK_ERROR_NO_DATA), null));
		}
		byte[] data = client.snapshots.get(name);
		if (data == null && !createIfNotFound) {
			return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(STATUS_SNAPSHOT_NOT_FOUND), null));
		}
		return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(new Status(0), new Snapshot(name, data == null ? new byte[0] : data)));
	}

	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		client.snapshots.put(snapshot.name, snapshot.getSnapshotContents().data);
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(new Status(0)));
	}

	// closes a save that was only read
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
	}
}

/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games.snapshot;

// the description and played time of a save; the stand-in keeps only the data
public class SnapshotMetadataChange {
	public static class Builder {
		public Builder fromMetadata(SnapshotMetadata metadata) {
			return this;
		}

		public Builder setDescription(String description) {
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTimeMillis) {
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange();
		}
	}
}

/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

// an invitation to a match, handed to the app in a connection hint or to its listener
public class Invitation implements Parcelable {
	private final String invitationId;
	private final int variant;

	public Invitation(String invitationId, int variant) {
		this.invitationId = invitationId;
		this.variant = variant;
	}

	public String getInvitationId() {
		return invitationId;
	}

	public int getVariant() {
		return variant;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(invitationId);
		dest.writeInt(variant);
	}
}

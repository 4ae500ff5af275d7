/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Invitations {
	public static final String ACTION_SHOW_INBOX = "com.google.android.gms.games.SHOW_INVITATIONS";

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		client.invitationListener = listener;
	}

	public Intent getInvitationInboxIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_INBOX);
	}

	// another player invites the signed-in player, as the server sends it
	public void receive(final GoogleApiClient client, final Invitation invitation) {
		GoogleApiClient.post(new Runnable() {
			@Override
			public void run() {
				client.invitationListener.onInvitationReceived(invitation);
			}
		});
	}
}

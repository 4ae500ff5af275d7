/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class Players {
	public static class LoadPlayersResult extends Result {
		private final PlayerBuffer players;

		LoadPlayersResult(Status status, PlayerBuffer players) {
			super(status);
			this.players = players;
		}

		public PlayerBuffer getPlayers() {
			return players;
		}
	}

	public Player getCurrentPlayer(GoogleApiClient client) {
		return client.player;
	}

	// the first pageSize players that the signed-in player can invite
	public PendingResult<LoadPlayersResult> loadInvitablePlayers(GoogleApiClient client, int pageSize, boolean forceReload) {
		PlayerBuffer players = new PlayerBuffer();
		players.addAll(client.invitablePlayers.subList(0, Math.min(pageSize, client.invitablePlayers.size())));
		return new PendingResult<LoadPlayersResult>(new LoadPlayersResult(new Status(0), players));
	}
}

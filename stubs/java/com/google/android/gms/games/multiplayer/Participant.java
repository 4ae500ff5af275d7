/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

// a player in a room
public class Participant {
	private final Player player;

	public Participant(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}

	public String getDisplayName() {
		return player.getDisplayName();
	}
}

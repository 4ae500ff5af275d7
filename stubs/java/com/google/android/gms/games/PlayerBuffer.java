/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games;

import java.util.ArrayList;

public class PlayerBuffer extends ArrayList<Player> {
	// frees the players' data
	public void release() {
		clear();
	}
}

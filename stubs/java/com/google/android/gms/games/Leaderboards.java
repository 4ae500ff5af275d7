/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Leaderboards {
	public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW);
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent(ACTION_SHOW).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		client.records.add("submitScore " + leaderboardId + " " + score);
	}
}

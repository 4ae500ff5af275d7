/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class Achievements {
	public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW);
	}

	public void setSteps(GoogleApiClient client, String achievementId, int numSteps) {
		client.records.add("setSteps " + achievementId + " " + numSteps);
	}

	public void unlock(GoogleApiClient client, String achievementId) {
		client.records.add("unlock " + achievementId);
	}
}

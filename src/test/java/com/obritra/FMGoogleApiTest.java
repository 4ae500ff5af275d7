/*
 * Drives FMGoogleApi inside a Robolectric Host and checks what reaches the engine. Native calls
 * are recorded as text in ShadowOriginJNIFunctions.calls, and the client here records its own
 * actions in client.records. Each test starts from a fresh Host that has been idled, and because
 * host.idle runs the posted callbacks, most asserts come right after it. The tests cover sign-in
 * and its failures, the Games screens and their request codes, score and achievement reports, room
 * creation and its auto-match bounds, match data, cloud save and load, and calls refused while
 * signed out.
 */
package com.obritra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Achievements;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Leaderboards;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.Multiplayer;

import host.Host;
import host.ShadowOriginJNIFunctions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FMGoogleApiTest {
	/**
	 * Each engine call is stored as text such as "originOnCloudEvent(1)". Asserts check either
	 * that one call is contained or the exact list.
	 */
	private final List<String> engine = ShadowOriginJNIFunctions.calls;
	private Host host;
	private FMGoogleApi api;
	private GoogleApiClient client;

	@Before
	public void start() {
		host = new Host();
		host.idle();
		api = host.activity.googleApi;
		client = api.googleApiClient;
	}

	private void logIn() {
		api.logIn();
		host.idle();
		// Clearing after sign-in drops the sync calls, so the exact-list asserts that follow see
		// only the calls of the step under test.
		engine.clear();
	}

	// a room with the friend in it, connected; returns the room id
	private String matchWithFriend() {
		logIn();
		// Invites one friend, with 2 to 4 players and variant 7.
		api.automatch(new String[] { "friend1" }, 2, 4, 7);
		host.idle();
		// Has the friend join the room on the client side. That fires the room callbacks that make
		// the match connected.
		Games.RealTimeMultiplayer.connectOthers(client, "friend1");
		host.idle();
		// Returns the room id so that tests can match the "leave <id>" and send records.
		return client.room.getRoomId();
	}

	private Intent assertStarted(String action, int requestCode) {
		// Takes the next activity started for a result, so each call consumes one start.
		ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	private int criteria(String key) {
		// Reads the auto-match bundle the room was created with. Use it only when the room has
		// criteria, because the all-invited case yields null.
		return client.room.getAutoMatchCriteria().getInt(key);
	}

	@Test
	public void logInSyncsPlayerFriendsInvitationAndOldCloud() throws Exception {
		client.invitablePlayers.add(new Player("friend1", "Ann"));
		// App states 0 and 1 are joined in that order into oldCloud.dat at sign-in, giving {1, 2,
		// 3}.
		client.appStates.put(0, new byte[] { 1, 2 });
		client.appStates.put(1, new byte[] { 3 });
		Bundle hint = new Bundle();
		hint.putParcelable(Multiplayer.EXTRA_INVITATION, new Invitation("inv1", 3));
		// An invitation in the connection hint is passed to the engine as an invite right after
		// sign-in.
		client.connectionHint = hint;
		api.logIn();
		host.idle();
		assertTrue(api.connected);
		assertEquals("Local Player", api.getCurrentPlayerName());
		assertTrue(engine.contains("originSyncLocalPlayer(player_local, Local Player)"));
		assertTrue(engine.contains("originSyncFriendsList([friend1], [Ann])"));
		assertTrue(engine.contains("originOnReceivedInvite(inv1, 3)"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(OriginNativeActivity.getResourceDir(), "oldCloud.dat").toPath()));
	}

	@Test
	public void friendsNamesAreMadeAscii() {
		// Accents are dropped (é to e, ë to e). The fi ligature becomes "fi" and the modifier
		// apostrophe disappears. Each character with no ASCII form becomes one "?", so the two CJK
		// characters give "??".
		client.invitablePlayers.add(new Player("id\u00e9", "Zo\u00eb"));
		client.invitablePlayers.add(new Player("id2", "\u65e5\u672c"));
		client.invitablePlayers.add(new Player("id3", "\ufb01\u02bcsh"));
		api.logIn();
		host.idle();
		assertTrue(engine.contains("originSyncFriendsList([ide, id2, id3], [Zoe, ??, fish])"));
	}

	@Test
	public void logOutSignsOutAndEndsTheMatch() {
		String roomId = matchWithFriend();
		api.logOut();
		host.idle();
		assertFalse(api.connected);
		assertFalse(client.isConnected());
		// Logging out also leaves the open room, not just the Google session.
		assertTrue(client.records.contains("leave " + roomId));
		assertFalse(api.hasMatch());
	}

	@Test
	public void signInFailureIsResolvedOrShownAndSuspensionLogsOut() {
		// Error 4 with a resolution: the api starts the resolution activity with request code 1002
		// and marks the resolution as in progress.
		client.nextConnectFailure = new ConnectionResult(4, true);
		api.logIn();
		host.idle();
		assertTrue(host.activity.resolvingGoogleApiError);
		Intent resolution = assertStarted(ConnectionResult.ACTION_RESOLVE, 1002);
		// RESULT_OK goes through OriginNativeActivity.onActivityResult. That call reconnects, and
		// the player sync follows.
		shadowOf(host.activity).receiveResult(resolution, Activity.RESULT_OK, null);
		host.idle();
		assertFalse(host.activity.resolvingGoogleApiError);
		assertTrue(engine.contains("originSyncLocalPlayer(player_local, Local Player)"));

		// A suspended connection logs the player out in the engine and leaves the current player
		// id empty.
		client.suspend(1);
		assertTrue(engine.contains("originLogOutPlayer()"));
		assertEquals("", api.getCurrentPlayerId());

		// Error 8 has no resolution, so a dialog naming the code is shown instead.
		client.nextConnectFailure = new ConnectionResult(8, false);
		api.logIn();
		host.idle();
		assertEquals("Google Play services error 8", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void screensShowLeaderboardsAchievementsAndInvitations() {
		logIn();
		// An empty id opens all leaderboards, so no id extra is set. A named id is passed as the
		// extra.
		api.showLeaderboard("");
		assertNull(assertStarted(Leaderboards.ACTION_SHOW, 1004).getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
		api.showLeaderboard("lb1");
		assertEquals("lb1", assertStarted(Leaderboards.ACTION_SHOW, 1004).getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
		api.showAchievements();
		assertStarted(Achievements.ACTION_SHOW, 1003);
		api.showInvitations();
		assertStarted(Invitations.ACTION_SHOW_INBOX, 1005);
	}

	@Test
	public void scoresAndAchievementsAreReported() {
		logIn();
		api.reportScore("lb1", 1200);
		// Each report records setSteps, and a value of 100 also records an unlock after it.
		api.reportAchievement("a1", 40);
		api.reportAchievement("a2", 100);
		assertEquals("[submitScore lb1 1200, setSteps a1 40, setSteps a2 100, unlock a2]", client.records.toString());
	}

	@Test
	public void automatchCreatesARoomWithTheInvitedFriend() {
		logIn();
		api.automatch(new String[] { "friend1" }, 2, 4, 7);
		host.idle();
		assertEquals("create variant 7 inviting [friend1]", client.records.get(0));
		// The friend takes one of the three other seats. So auto-match looks for at most 4 - 1 - 1
		// = 2 players and at least 1.
		assertEquals(1, criteria(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS));
		assertEquals(2, criteria(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS));
		// one room at a time
		api.automatch(new String[0], 2, 4, 7);
		// The second call is ignored while a room exists, so nothing new is recorded.
		assertEquals(1, client.records.size());
	}

	@Test
	public void automatchCriteriaFollowMinMaxAndInvitedPlayers() {
		logIn();
		// No invites and 2 to 4 players: the others number 1 to 3.
		api.automatch(new String[0], 2, 4, 1);
		host.idle();
		assertEquals(1, criteria(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS));
		assertEquals(3, criteria(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS));
		// Drops the room so that the next automatch is not refused as a second room.
		api.appCloseManualOnLeftRoom();

		api.automatch(new String[0], 6, 9, 1);
		host.idle();
		// With 6 to 9 players the others would number 5 to 8. Both bounds come out held at 3.
		assertEquals(3, criteria(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS));
		assertEquals(3, criteria(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS));
		api.appCloseManualOnLeftRoom();

		// the invited friends fill every spot: no auto-matching
		api.automatch(new String[] { "f1", "f2", "f3" }, 2, 4, 1);
		host.idle();
		assertNull(client.room.getAutoMatchCriteria());
	}

	@Test
	public void automatchWhileLeavingARoomCreatesTheRoomOnceLeft() {
		String roomId = matchWithFriend();
		// endMatch starts leaving. The automatch right after it only records the leave for now,
		// and the room is created once idle delivers the left-room callback. No match end reaches
		// the engine.
		api.endMatch();
		api.automatch(new String[0], 2, 2, 7);
		assertEquals("leave " + roomId, client.records.get(client.records.size() - 1));
		host.idle();
		assertEquals("create variant 7 inviting []", client.records.get(client.records.size() - 1));
		assertFalse(engine.contains("originOnMatchEnd(1)"));
	}

	@Test
	public void invitationsAreJoinedAndOpenTheInbox() {
		logIn();
		// A received invitation opens the inbox with request code 1005 rather than joining.
		// Joining happens only through joinInvitationMatch.
		Games.Invitations.receive(client, new Invitation("inv2", 1));
		host.idle();
		assertStarted(Invitations.ACTION_SHOW_INBOX, 1005);
		api.joinInvitationMatch("inv2");
		host.idle();
		assertEquals("join inv2", client.records.get(0));
	}

	@Test
	public void endMatchLeavesTheRoom() {
		String roomId = matchWithFriend();
		api.endMatch();
		host.idle();
		assertTrue(client.records.contains("leave " + roomId));
		assertFalse(api.hasMatch());
		// A match the player ends does not reach the engine as originOnMatchEnd(1).
		assertFalse(engine.contains("originOnMatchEnd(1)"));
	}

	@Test
	public void roomEventsReachTheEngine() {
		matchWithFriend();
		// The engine gets participant ids, here the player id with a p_ prefix. The state is 2 on
		// connect and 1 after a disconnect.
		assertTrue(engine.contains("originPlayerChangedState(p_friend1, 2)"));
		assertTrue(engine.contains("originSyncLocalPlayer(p_player_local, Local Player)"));
		// The arguments are participant ids, display names and player ids, in that order.
		assertTrue(engine.contains("originOnRoomConnected([p_friend1], [friend1], [friend1])"));
		assertTrue(api.hasMatch());

		Games.RealTimeMultiplayer.receive(client, "friend1", new byte[] { 5, 6 });
		host.idle();
		assertTrue(engine.contains("originOnMatchDataReceived(p_friend1, [5, 6])"));

		Games.RealTimeMultiplayer.disconnectOthers(client, "friend1");
		host.idle();
		assertTrue(engine.contains("originPlayerChangedState(p_friend1, 1)"));
	}

	@Test
	public void matchDataIsSentToTheOthers() {
		String roomId = matchWithFriend();
		client.records.clear();
		// Reliable data with no targets goes to each other participant by id. Unreliable data with
		// no targets is one send to "others". Given targets are used as they are.
		api.sendMatchData(new byte[] { 1 }, true, null);
		api.sendMatchData(new byte[] { 2 }, false, null);
		api.sendMatchData(new byte[] { 3 }, false, new String[] { "p_friend1" });
		assertEquals("[reliable " + roomId + " p_friend1 [1], unreliable " + roomId + " others [2], unreliable "
				+ roomId + " p_friend1 [3]]", client.records.toString());
	}

	@Test
	public void cloudSaveStoresTheData() throws Exception {
		logIn();
		api.saveToCloud(new byte[] { 7, 8 }, false);
		// The upload finishes asynchronously, hence the idleUntil with a 10 s limit. Afterwards
		// the pending count is back at 0.
		assertTrue(host.idleUntil(() -> engine.contains("originOnCloudEvent(1)"), 10000));
		// The snapshot is named after the package.
		assertArrayEquals(new byte[] { 7, 8 }, client.snapshots.get("com.obritra.spacerunner"));
		assertEquals(0, api.uploadResultsPending);
	}

	@Test
	public void cloudSaveRefusesTooMuchDataAndWhileBusy() throws Exception {
		logIn();
		// One byte over 1048576 is refused at once with event 7. Exactly 1048576 is stored whole.
		api.saveToCloud(new byte[1048577], false);
		assertEquals("[originOnCloudEvent(7)]", engine.toString());
		api.saveToCloud(new byte[1048576], false);
		assertTrue(host.idleUntil(() -> engine.contains("originOnCloudEvent(1)"), 10000));
		assertEquals(1048576, client.snapshots.get("com.obritra.spacerunner").length);

		// an upload in progress
		api.uploadResultsPending = 1;
		api.saveToCloud(new byte[1], false);
		assertEquals("[originOnCloudEvent(7), originOnCloudEvent(1), originOnCloudEvent(6)]", engine.toString());
	}

	@Test
	public void cloudSaveThatCannotOpenTheSnapshotFailsAndIsNoLongerBusy() throws Exception {
		logIn();
		// The snapshot cannot be opened while offline. Event 0 arrives, and the pending count
		// returns to 0, so later saves are not refused as busy.
		client.offline = true;
		api.saveToCloud(new byte[] { 1 }, false);
		assertTrue(host.idleUntil(() -> engine.contains("originOnCloudEvent(0)"), 10000));
		assertEquals(0, api.uploadResultsPending);
	}

	@Test
	public void cloudLoadGivesTheSave() {
		client.snapshots.put("com.obritra.spacerunner", new byte[] { 4, 5 });
		logIn();
		api.loadFromCloud();
		host.idle();
		assertEquals("[originOnCloudData([4, 5])]", engine.toString());
	}

	@Test
	public void cloudLoadWithoutSaveFallsBackToTheOldCloudCache() throws Exception {
		logIn();
		// With no snapshot, loading falls back to oldCloud.dat in the resource folder. Once that
		// file is deleted too, an empty array is given.
		try (FileOutputStream old = new FileOutputStream(new File(OriginNativeActivity.getResourceDir(), "oldCloud.dat"))) {
			old.write(9);
		}
		api.loadFromCloud();
		host.idle();
		new File(OriginNativeActivity.getResourceDir(), "oldCloud.dat").delete();
		api.loadFromCloud();
		host.idle();
		assertEquals("[originOnCloudData([9]), originOnCloudData([])]", engine.toString());
	}

	@Test
	public void callsWhileSignedOutAreRefused() {
		// While signed out, a score report does nothing, achievements show a toast, a save gives
		// event 2, a load gives event 5 and match data is dropped. The client records nothing.
		api.reportScore("lb1", 10);
		api.showAchievements();
		assertEquals("You must be connected to Google Play Services to see achievements!", ShadowToast.getTextOfLatestToast());
		api.saveToCloud(new byte[1], false);
		api.loadFromCloud();
		api.sendMatchData(new byte[1], true, null);
		assertEquals("[originOnCloudEvent(2), originOnCloudEvent(5)]", engine.toString());
		assertTrue(client.records.isEmpty());

		// automatch asks to sign in, and the match must be asked for again
		api.automatch(new String[0], 2, 4, 1);
		host.idle();
		assertEquals("Error: You must be logged in.", ShadowToast.getTextOfLatestToast());
		// Instead of creating a room, automatch starts a sign-in. After idle the api is connected,
		// but still no room exists.
		assertTrue(api.connected);
		assertTrue(client.records.isEmpty());
	}
}

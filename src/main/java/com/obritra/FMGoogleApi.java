/*
 * Connects the native game layer to Google Play Games: sign-in, leaderboards, achievements,
 * real-time multiplayer rooms and cloud saves. One GoogleApiClient, built in the constructor, is
 * shared by every method, and results go back to native code through static OriginJNIFunctions
 * calls. The connection callbacks set the connected flag and player identity that the public
 * actions check first. Room state moves through the room listener callbacks: automatch or
 * joinInvitationMatch mark a creation as pending, onRoomCreated and onJoinedRoom record the room,
 * onRoomConnected hands the participants to native code, and endMatch with onLeftRoom tears it
 * down, replaying a request that arrived during a leave. Cloud saves write one snapshot on a
 * background task; loads read it and can fall back to a local copy of older app-state data.
 */
package com.obritra;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppState;
import com.google.android.gms.appstate.AppStateBuffer;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class FMGoogleApi implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, RoomUpdateListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener, OnInvitationReceivedListener {
	/**
	 * Log tag used by every log call in this class.
	 */
	public static final String TAG = "googleapi";

	/**
	 * Set true by logIn and false by logOut; nothing in this class reads it.
	 */
	public boolean shouldBeLoggedIn;
	
	/**
	 * The single client shared by all calls; it is built once in the constructor with this object
	 * as its connection and failure listener.
	 */
	public GoogleApiClient googleApiClient;
	/**
	 * Starts at 4 and is replaced by the service's reported key count in onConnected; it sizes the
	 * per-key array when old app-state data is cached.
	 */
	public int MAX_KEYS = 4; 
	
	/**
	 * A nonzero value marks a cloud save in progress, and saveToCloud refuses new saves until the
	 * background task sets it back to 0.
	 */
	public int uploadResultsPending = 0;
	/**
	 * Read only by processUploadResults: -1 means no error was recorded, and success is reported
	 * only when the uploaded byte count equals the requested count.
	 */
	public int uploadErrorType = -1;
	public int numBytesUploaded = 0;
	public int numBytesToUpload = 0;
	
	/**
	 * Set on connect and cleared on suspension; the room code compares Player ids against it to
	 * find the local participant.
	 */
	private Player currentPlayer = null;
	private String currentPlayerId = null;
	private String currentRoomId = null;
	/**
	 * Minimum participant count for the current room, taken from its auto-match criteria and
	 * defaulting to 2.
	 */
	private int currentRoomMinPlayers = 2;
	private ArrayList<String> currentParticipantIds = null;
	private HashMap<String, Player> currentPlayers = null;
	/**
	 * Set by endMatch; a leave counts as in progress only if leavingRoomTime is under 5000 ms old,
	 * so a stale flag stops blocking new matches after that window.
	 */
	private boolean leavingRoom = false;
	private long leavingRoomTime = 0;
	/**
	 * True only between onRoomConnected and the next leave or room reset; hasMatch and
	 * sendMatchData depend on it.
	 */
	private boolean currentRoomConnected = false;
	/**
	 * True from a create or join request until any room callback arrives, letting endMatch cancel
	 * a room that has no id yet.
	 */
	private boolean pendingRoomCreation = false;
	
	/**
	 * Arguments of an automatch call that arrived during a leave, replayed by onLeftRoom once the
	 * old room is gone.
	 */
	private boolean tryToCreateRoomOnLeave = false;
	private String[] recreatePlayersToInvite = null;
	private int recreateMinPlayers = 0;
	private int recreateMaxPlayers = 0;
	private int recreateGroupId = 0;
	
	/**
	 * Invitation deferred the same way; onLeftRoom replays it only when no automatch is pending.
	 */
	private boolean tryToCreateInvitationRoomOnLeave = false;
	private String recreateInvitationId = "";
	
	/**
	 * Guards loadFromCloud so only one snapshot read runs at a time; every branch of its callback
	 * clears it.
	 */
	public boolean downloadBusy = false;
	/**
	 * Set in onConnected and cleared on suspension, a successful sign-out, or a failed key-count
	 * query; most public actions check it together with googleApiClient.isConnected().
	 */
	public boolean connected = false;

	/**
	 * Starts true because the builder already registers this object as connection callbacks, so
	 * the first registerCallbacks call does not add it twice.
	 */
	private boolean registeredCallbacks = true;
	
	/**
	 * Builds the client with the app-state, Games, Plus and Drive APIs and their scopes, using the
	 * activity held in OriginNativeActivity.nativeActivity as the context; connecting is left to
	 * logIn.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	FMGoogleApi()
	{
		googleApiClient = (new GoogleApiClient.Builder(OriginNativeActivity.nativeActivity))
				// request access to the app state API
				.addApi(AppStateManager.API)
				
				// request access to top-level achievement and leaderboard APIs
				.addApi(Games.API)
				
				// request access to the Google+ APIs
				.addApi(Plus.API)

				// request access to the Drive APIs
				.addApi(Drive.API)

				// request access to app state
				.addScope(AppStateManager.SCOPE_APP_STATE)

				// request access to basic achievement and leaderboard APIs...
				.addScope(Games.SCOPE_GAMES)

				// ...and the Google+ login scope
				.addScope(Plus.SCOPE_PLUS_LOGIN)

				// request access to the Drive APPFOLDER
				.addScope(Drive.SCOPE_APPFOLDER)

				// listen for connection events
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.build();
	}
	
	/**
	 * Callbacks are registered again before connecting because a successful logOut unregisters
	 * them; without that, onConnected would not run after a second login.
	 */
	public void logIn()
	{
		Log.d(TAG, "logging in");
		shouldBeLoggedIn = true;
		registerCallbacks();
		googleApiClient.connect();
	}
	
	/**
	 * The flag keeps registration idempotent, so repeated logIn calls add the listener only once.
	 */
	public void registerCallbacks()
	{
		if (!registeredCallbacks)
		{
			registeredCallbacks = true;
			googleApiClient.registerConnectionCallbacks(this);
		}
	}
	
	public void unregisterCallbacks()
	{
		if (registeredCallbacks)
		{
			registeredCallbacks = false;
			googleApiClient.unregisterConnectionCallbacks(this);
		}
	}
	
	/**
	 * Ends any room first, so the leave goes out while the client is still connected, then signs
	 * out asynchronously.
	 */
	public void logOut()
	{
		Log.d(TAG, "logging out");
		shouldBeLoggedIn = false;
		endMatch(); // end any pending global matches currently active
		PendingResult<Status> signOutResult = Games.signOut(googleApiClient);
		// Only a successful sign-out clears the connected flag, disconnects and unregisters; on
		// failure the client stays connected and registered.
		signOutResult.setResultCallback(new ResultCallback<Status>() {

			@Override
			public void onResult(Status status) {
				if (status.isSuccess())
				{
					Log.e(TAG, "logged out successfully");
					connected = false;
					googleApiClient.disconnect();
					unregisterCallbacks();
				}
				else
					Log.e(TAG, "error logging out");
			}
			
		});
	}
	
	private String getOldCloudDataFilePath()
	{
		// One fixed file under the resource directory holds the cached legacy app-state bytes; its
		// existence alone marks the caching as done.
		return OriginNativeActivity.getResourceDir() + "/oldCloud.dat";
	}
	
	private void deleteLocalOldCloudData()
	{
		File outFile = new File( getOldCloudDataFilePath() );
		outFile.delete();
	}
	
	private boolean oldCloudDataExists()
	{
		File inFile = new File( getOldCloudDataFilePath() );
		return inFile.exists();
	}
	
	/**
	 * Copies the legacy app-state keys into a local file once per install, so loadFromCloud can
	 * still return them when no snapshot exists.
	 */
	private void tryToCacheOldCloudData()
	{
		if (oldCloudDataExists())
		{
			Log.d(TAG, "already cached old cloud data");
			return;
		}
		
		AppStateManager.list(googleApiClient).setResultCallback( new ResultCallback<AppStateManager.StateListResult>() {

			@Override
			public void onResult(AppStateManager.StateListResult result) {
				Log.d(TAG, "downloading old cloud data: " + result.getStatus());
				if (!result.getStatus().isSuccess())
				{
					// An empty file is written even on failure, so oldCloudDataExists returns true
					// and the list request is not repeated on later connections.
					Log.e(TAG, "old cloud error, writing log anyway: " + result.toString());
					// write a blank file so we don't check on start up again
					FileOutputStream outStream;
					try {
						outStream = new FileOutputStream(getOldCloudDataFilePath());
						outStream.close();
						Log.d(TAG, "successfully cached old cloud file");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return;
				}
				
				int totalBytes = 0;
				
				// Slots are indexed by the key number the service returns, not by buffer order, so
				// the keys are joined in key order whatever order they arrive in.
				byte[][] byteArr = new byte[MAX_KEYS][];
				AppStateBuffer outBuff = result.getStateBuffer();				
				for (int i = 0; i < outBuff.getCount(); i++)
				{
					AppState cState = outBuff.get(i);
					int key = cState.getKey();
					Log.d(TAG, "old cloud downloaded key: " + key);
					byte[] curBytes = cState.getLocalData();
					if (curBytes != null)
					{
						Log.d(TAG, "old cloud downloaded key: " + cState.getKey() + ", num bytes: " + curBytes.length);
						totalBytes += curBytes.length;
						byteArr[key] = curBytes;
					}
					else
					{
						Log.d(TAG, "old cloud downloaded key: " + cState.getKey() + ", num bytes: null");
					}
				}
				// Keys are appended from 0 upward and copying stops at the first key with no data;
				// for keys 0 and 1 holding 300 and 200 bytes, the file gets 500 bytes, key 0
				// first.
				byte[] totalData = new byte[totalBytes];
				
				int offset = 0;
				for (int i = 0; i < MAX_KEYS; i++)
				{
					if (byteArr[i] == null || byteArr[i].length == 0)
						break;
					System.arraycopy(byteArr[i], 0, totalData, offset, byteArr[i].length);
					offset += byteArr[i].length;
				}
				Log.d(TAG, "successfully got " + totalData.length + " bytes of old cloud");
				
				try {
					FileOutputStream outStream = new FileOutputStream(getOldCloudDataFilePath());
					outStream.write(totalData);
					outStream.close();
					Log.d(TAG, "successfully cached old cloud file");
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	/**
	 * Returns an empty string instead of null before connection or after suspension, for the
	 * native caller.
	 */
	public String getCurrentPlayerId()
	{
		return currentPlayerId == null ? "" : currentPlayerId;
	}
	
	public String getCurrentPlayerName()
	{
		return currentPlayer == null ? "" : currentPlayer.getDisplayName();
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "connected to google api");
		connected = true;
		// The player id is cached here and passed to native code; onRoomConnected later overwrites
		// currentPlayerId with the local participant id.
		currentPlayer = Games.Players.getCurrentPlayer(googleApiClient);
		currentPlayerId = currentPlayer.getPlayerId();
		OriginJNIFunctions.originSyncLocalPlayer(currentPlayerId, currentPlayer.getDisplayName());
		Log.d(TAG, "local player: " + currentPlayerId + ", " + currentPlayer.getDisplayName());
		
		MAX_KEYS = AppStateManager.getMaxNumKeys(googleApiClient);
		// When the reported key count is 2, the method marks the client as not connected and
		// returns, skipping friends, the invitation listener and old-data caching.
		if (MAX_KEYS == 2)
		{
			Log.e(TAG, "couldn't get max number of keys");
			connected = false;
			return;
		}
		
		// get friends list (first 25 invitable players)
		Log.d(TAG, "loading friends list...");
		// Asks for at most 25 invitable players, with forceReload false; the result arrives on the
		// callback below.
		PendingResult<Players.LoadPlayersResult> friendsResult = Games.Players.loadInvitablePlayers(googleApiClient, 25, false);
		friendsResult.setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {

			@Override
			public void onResult(Players.LoadPlayersResult result) {
				Log.d(TAG, "loaded friends list result: " + result.toString());
				Log.d(TAG, "loaded friends list result: " + result.getStatus());
				// Any nonzero status code is treated as failure and nothing is sent to native
				// code.
				if (result.getStatus().getStatusCode() != 0)
				{
					Log.e(TAG, "error loading friends list: " + result.getStatus().getStatusCode() + ", " + result.getStatus());
				}
				else
				{
					PlayerBuffer invitablePlayers = result.getPlayers();
					Iterator<Player> itr = invitablePlayers.iterator();
					ArrayList<String> friendsPlayerIdArr = new ArrayList<String>();
					ArrayList<String> friendsDisplayNameArr = new ArrayList<String>();
					while (itr.hasNext())
					{
						Player p = itr.next();
						String playerId = p.getPlayerId();
						String displayName = p.getDisplayName();
						/* Removing any possibility of unicode support in one pass */
						 
						if((playerId!=null)&&(displayName!=null))
						{
							/* Taking all 3rd party combining characters and making them independent */
							String pattern_string =  "[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]+";
							try{						 		
							 		// NFKD splits accented letters into base letter plus combining
							 		// mark; the regex then strips combining marks, modifier
							 		// letters and modifier symbols, and the ASCII round trip turns
							 		// any remaining non-ASCII character into '?'. For example
							 		// "José" becomes "Jose".
							 		playerId = Normalizer.normalize(playerId, Normalizer.Form.NFKD);
							 		playerId = playerId.replaceAll(pattern_string, "");		 
							 		playerId = new String(playerId.getBytes("ascii"), "ascii");
							 		
							 		displayName = Normalizer.normalize(displayName, Normalizer.Form.NFKD);
							 		displayName = displayName.replaceAll(pattern_string, "");
							 		displayName = new String(displayName.getBytes("ascii"), "ascii");
								}
								catch(UnsupportedEncodingException e){ Log.e(TAG, "error normalizing friend names"); }
								
								Log.d(TAG, "got friend from api: " + playerId + ", " + displayName);
							
							friendsPlayerIdArr.add(playerId);
							friendsDisplayNameArr.add(displayName);
						}
					}
					// The buffer is released once ids and names are copied into plain strings,
					// since the Player objects are no longer used after this.
					invitablePlayers.release();
					
					String[] friendsPlayerIdStrings = friendsPlayerIdArr.toArray(new String[friendsPlayerIdArr.size()]);
					String[] friendsDisplayNameStrings = friendsDisplayNameArr.toArray(new String[friendsDisplayNameArr.size()]);
					// Native code is called only when at least one friend passed the null checks,
					// so an empty result leaves the native list untouched.
					if (friendsPlayerIdStrings != null && friendsDisplayNameStrings != null && friendsPlayerIdStrings.length > 0 && friendsDisplayNameStrings.length > 0 && friendsPlayerIdStrings.length == friendsDisplayNameStrings.length)
					{
						OriginJNIFunctions.originSyncFriendsList(friendsPlayerIdStrings, friendsDisplayNameStrings);
					}
				}
			}
			
		});
		
		// register callback for receiving new invitations
		Games.Invitations.registerInvitationListener( googleApiClient, this );
		
		// check if the user was invited from a notification
		if (connectionHint != null) {
			// A connection started from an invitation notification carries the Invitation in the
			// hint bundle; it is handed to native code rather than joined here.
			Invitation inv =
				connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
	
			if (inv != null) {
				// pass the invitation on to native code
				Log.d(TAG, "started by invite: " + inv.getInvitationId() + ", " + inv.getVariant());
				OriginJNIFunctions.originOnReceivedInvite(inv.getInvitationId(), inv.getVariant());
			}
		}
		
		// Runs last, after every early return above, so caching happens only on a fully successful
		// connection.
		tryToCacheOldCloudData();
	}
	
	/**
	 * Reads EXTRA_MIN_AUTOMATCH_PLAYERS when the room has auto-match criteria; a room with only
	 * invited players keeps the default of 2.
	 */
	private void updateCurrentRoom(Room currentRoom)
	{
		currentRoomId = currentRoom.getRoomId();
		
		// default to 2 unless the auto-match criteria say otherwise
		currentRoomMinPlayers = 2;
		Bundle autoMatchParams = currentRoom.getAutoMatchCriteria();
		if (autoMatchParams != null)
		{
			currentRoomMinPlayers = autoMatchParams.getInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS);
		}
	}

	/**
	 * Rebuilds the participant-id to Player map from scratch each time; a value can be null, and
	 * the code that reads the map counts a null Player as not the local player.
	 */
	private void updateMatchPlayers(Room currentRoom)
	{
		currentParticipantIds = currentRoom.getParticipantIds();
		currentPlayers = new HashMap<String, Player>();
		for (String curId : currentParticipantIds)
		{
			currentPlayers.put(curId, currentRoom.getParticipant(curId).getPlayer());
		}
		if (waitingForMorePlayers())
		{
			Log.e(TAG, "still waiting");
		}
	}
	
	// resets all room state without leaving the room
	public void appCloseManualOnLeftRoom()
	{
		// Clearing both deferred-replay flags drops any queued automatch or invitation;
		// leavingRoomTime and the stored recreate arguments are left as they are.
		pendingRoomCreation = false;
		currentRoomId = null;
		currentParticipantIds = null;
		currentPlayers = null;
		currentRoomConnected = false;
		leavingRoom = false;
		tryToCreateRoomOnLeave = false;
		tryToCreateInvitationRoomOnLeave = false;
	}
	
	public boolean hasMatch()
	{
		// note: it is possible to not be connected yet but have an active room id.
		// this happens when we are in the room creation process.
		// we need to not allow starting a room until we leave though to keep all of our room counting straight.
		return currentRoomId != null && currentRoomConnected;
	}
	
	// recreatePlayersToInvite is the other people in game to invite.
	// minPlayers deals with auto-match (how many to look for beyond those specifically added). 
	// maxPlayers is the max number of players in the match.
	// groupId is used as the room variant, so only matches with the same group are auto-matched.
	// if we are trying to automatch, but we are in the middle of leaving a room, set recreate variables and restart match after we leave.
	public void automatch(String[] recreatePlayersToInvite, int recreateMinPlayers, int recreateMaxPlayers, int recreateGroupId)
	{
		// Starts a connection attempt before giving up, so a later call may succeed; this call
		// itself still returns without matching.
		if (!connected || !googleApiClient.isConnected())
		{
			googleApiClient.connect();
			Log.e(TAG, "trying to automatch, but not connected to google play services");
			OriginNativeActivity.showToast("Error: You must be logged in.", true);
			return;
		}
		
		// defer while an existing room is being left
		if (leavingRoom && System.currentTimeMillis() - leavingRoomTime < 5000L)
		{
			// Only a leave started less than 5000 ms ago defers the request; after that window the
			// leave counts as stale and a new room may be attempted.
			Log.d(TAG, "trying to create a match, but currently leaving a room. will try to create once old room is done");
			tryToCreateRoomOnLeave = true;
			this.recreatePlayersToInvite = recreatePlayersToInvite;
			this.recreateMinPlayers = recreateMinPlayers;
			this.recreateMaxPlayers = recreateMaxPlayers;
			this.recreateGroupId = recreateGroupId;
			return;
		}
		
		// Covers rooms still connecting too, since currentRoomId is set on creation before the
		// room is connected.
		if (currentRoomId != null)
		{
			Log.d(TAG, "trying to create a match, but already have room");
			return;
		}
		
		// make sure to take into account invited players when we start/match make
		// min is at least 1 automatched player and no more than 3 automatched players
		int minAutomatch = recreateMinPlayers - 1;
		// Counts exclude the local player and are clamped to 1..3. Example: min 2, max 4 and one
		// invited friend give minAutomatch 1, maxAutomatch 3, newMaxAutomatchPlayers 2, so the
		// criteria ask for 1 to 2 opponents.
		int maxAutomatch = recreateMaxPlayers - 1; // note: we will be using this to look into how many open automatch spots there are.
		if(minAutomatch < 1) minAutomatch = 1;
		else if(minAutomatch > 3) minAutomatch = 3;
		if(maxAutomatch < 1) maxAutomatch = 1; // note: max num automatched players must be at least 1, since we are automatching as a last resort in this function
		else if(maxAutomatch > 3) maxAutomatch = 3;
		int numFriendsToInvite = recreatePlayersToInvite.length;
		int newMaxAutomatchPlayers = maxAutomatch - numFriendsToInvite; // given who we have invited in our initial group, what are remaining availble positions for automatched players?
		// Lowers the minimum to the open slots; with max 4 and three friends invited,
		// newMaxAutomatchPlayers is 0, minAutomatch becomes 0 and the criteria are skipped below.
		if(newMaxAutomatchPlayers < minAutomatch) minAutomatch = newMaxAutomatchPlayers;
		
		Log.e(TAG, "matching:");
		Log.e(TAG, "   group id: " + recreateGroupId);
		for (int i = 0; i < recreatePlayersToInvite.length; i++)
			Log.e(TAG, "   inviting: " + recreatePlayersToInvite[i]);
		Log.e(TAG, "   automatching: num opponents: " + minAutomatch + " - " + newMaxAutomatchPlayers);
		
		// This object receives room, message and status callbacks; the group id becomes the
		// variant, so only rooms with the same variant are auto-matched together.
		RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this)
			.setMessageReceivedListener(this)
			.setRoomStatusUpdateListener(this)
			.setVariant(recreateGroupId);
		if(numFriendsToInvite > 0)
			roomConfigBuilder.addPlayersToInvite(recreatePlayersToInvite);
		if(minAutomatch > 0) // skip auto-matching when the invited friends fill every spot
			roomConfigBuilder.setAutoMatchCriteria(RoomConfig.createAutoMatchCriteria(minAutomatch, newMaxAutomatchPlayers, 0));
		// The pending flag lets endMatch cancel before a room id exists; onRoomCreated then
		// performs that deferred leave.
		currentRoomConnected = false;
		pendingRoomCreation = true;
		Games.RealTimeMultiplayer.create(googleApiClient, roomConfigBuilder.build());
		
	}
	
	public void showLeaderboard(String leaderboardId)
	{
		if (!connected || !googleApiClient.isConnected())
		{
			Log.e(TAG, "trying to showLeaderboard, but not connected to Google Play Services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to view leaderboards!", true);
			return;
		}
		
		// An empty id opens the list of all leaderboards; any other id opens that single board.
		if (leaderboardId.equals(""))
		{
			Log.d(TAG, "showing all leaderboards");
			Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient);
			// Launched for result through the native activity with request code 1004; handling the
			// result is left to that activity.
			OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1004);
		}
		else
		{
			Log.d(TAG, "showing leaderboard: " + leaderboardId);
			Intent intent = Games.Leaderboards.getLeaderboardIntent(googleApiClient, leaderboardId);
			OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1004);
		}
	}
	
	public void showAchievements()
	{
		if (!connected || !googleApiClient.isConnected())
		{
			Log.e(TAG, "trying to showAchievements, but not connected to google play services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to see achievements!", true);
			return;
		}
		
		Log.d(TAG, "showing achievements");
		Intent intent = Games.Achievements.getAchievementsIntent(googleApiClient);
		OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1003);
	}

	public void showInvitations()
	{
		if (!connected || !googleApiClient.isConnected())
		{
			Log.e(TAG, "trying to showInvites, but not connected to google play services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to see invitations!", true);
			return;
		}
		
		Intent intent = Games.Invitations.getInvitationInboxIntent(googleApiClient);
		OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1005);
	}
	
	public void reportScore(String leaderboardId, int score)
	{
		if (!connected || !googleApiClient.isConnected())
		{
			Log.e(TAG, "trying to reportScore, but not connected to google play services");
			return;
		}
		
		// Null or empty ids are rejected before submission; the score goes out without waiting for
		// a result.
		if (leaderboardId == null || leaderboardId.length() == 0)
		{
			Log.e(TAG, "trying to reportScore, but leaderboard id is null: " + leaderboardId);
			return;
		}
		
		Log.d(TAG, "reporting score: " + leaderboardId + " : " + score);
		Games.Leaderboards.submitScore(googleApiClient, leaderboardId, score);
	}
	
	public void reportAchievement(String achievementId, int percentComplete)
	{
		if (!connected || !googleApiClient.isConnected())
		{
			Log.e(TAG, "trying to reportAchievement, but not connected to google play services");
			return;
		}
		
		Log.d(TAG, "reporting achievement: " + achievementId + " : " + percentComplete + "%");
		// At 100 or above, the steps are set and the achievement is also unlocked; below that,
		// only the step count is set to the percentage.
		if (percentComplete >= 100)
		{
			Games.Achievements.setSteps(googleApiClient, achievementId, percentComplete);
			Games.Achievements.unlock(googleApiClient, achievementId);
		}
		else
			Games.Achievements.setSteps(googleApiClient, achievementId, percentComplete);
	}
	
	public void endMatch()
	{
		Log.d(TAG, "ending global match...");
		// A leave started within the last 5000 ms is not repeated; an older one counts as stale,
		// so the leave is sent again.
		if (leavingRoom && System.currentTimeMillis() - leavingRoomTime < 5000L)
		{
			Log.d(TAG, "api end match, but already leaving room.");
			return;
		}
		
		if (currentRoomId == null)
		{
			// With no room id, a pending creation is marked for cancellation by setting
			// leavingRoom; onRoomCreated sees it and leaves the new room.
			if (pendingRoomCreation)
			{
				Log.d(TAG, "api end match, but room has not been created yet. Will cancel once room is created.");
				leavingRoomTime = System.currentTimeMillis();
				leavingRoom = true;
			}
			else
			{
				Log.d(TAG, "api end match, but matching has not been started");
			}
			return;
		}
		
		// The connected flag drops before the leave call, so hasMatch is false and sendMatchData
		// stops sending while the leave is in flight.
		leavingRoomTime = System.currentTimeMillis();
		leavingRoom = true;
		currentRoomConnected = false;
		Games.RealTimeMultiplayer.leave(googleApiClient, this, currentRoomId);
	}
	
	public void joinInvitationMatch(String invitationId)
	{
		Log.d(TAG, "joining invitation match: " + invitationId);
		// Unlike automatch and endMatch, this check has no 5000 ms window, so any set leavingRoom
		// defers the join until onLeftRoom.
		if (leavingRoom)
		{
			Log.d(TAG, "trying to join an invitation match, but currently leaving a room. will try to create once old room is done");
			tryToCreateInvitationRoomOnLeave = true;
			recreateInvitationId = invitationId;
			return;
		}
		
		// Queues the invitation and leaves the current room; onLeftRoom then calls this method
		// again with the stored id.
		if (currentRoomId != null)
		{
			Log.d(TAG, "trying to join an invitation match, but already have room. leave room, then join");
			tryToCreateInvitationRoomOnLeave = true;
			recreateInvitationId = invitationId;
			endMatch();
			return;
		}
		
		// Joining by invitation uses no auto-match criteria or variant; the invitation decides the
		// room.
		RoomConfig.Builder roomConfigBuilder = RoomConfig.builder(this)
				.setMessageReceivedListener(this)
				.setRoomStatusUpdateListener(this)
				.setInvitationIdToAccept(invitationId);
		currentRoomConnected = false;
		pendingRoomCreation = true;
		Games.RealTimeMultiplayer.join(googleApiClient, roomConfigBuilder.build());
	}
	
	public boolean waitingForMorePlayers()
	{
		Log.e(TAG, "CHECK: " + currentParticipantIds.size() + " < " + currentRoomMinPlayers);
		// Needs currentParticipantIds to be set, so it is only called after a room update.
		// Example: 2 participants with a minimum of 3 returns true.
		return currentParticipantIds.size() < currentRoomMinPlayers;
	}
	
	public void saveToCloud(byte[] byteArr, boolean notifyUser)
	{
		if (!connected)
		{
			Log.e(TAG, "trying to save to cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(2);
			return;
		}
		
		// Payloads over 1048576 bytes (1 MiB) are rejected with event 7 before any service call.
		if (byteArr.length > 1048576)
		{
			Log.e(TAG, "trying to save to cloud, but data is more than 1 MB");
			OriginJNIFunctions.originOnCloudEvent(7);
			return;
		}
		
		// A save already running reports event 6 and returns, so two snapshot writes never overlap
		// through this method.
		if (uploadResultsPending > 0)
		{
			Log.e(TAG, "trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(6);
			return;
		}
		
		Log.d(TAG, "saving to cloud: " + byteArr.length + " bytes");
		
        // These resets feed the progress fields read by processUploadResults; uploadResultsPending
        // is set to 1 just after as the busy marker for this single-snapshot save.
        uploadResultsPending = MAX_KEYS;
        uploadErrorType = -1;
        numBytesUploaded = 0;
        numBytesToUpload = byteArr.length;
        
        // GOOGLE PLAY GAME SERVICES CODE
        uploadResultsPending = 1;
        
		new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the UI thread because await() blocks; the snapshot named by the app id
                // is created when missing (third argument true).
                Snapshots.OpenSnapshotResult open = Games.Snapshots.open(
                			googleApiClient, OriginNativeActivity.getAppId(), true).await();
                if (!open.getStatus().isSuccess()) {
                	Log.e(TAG, "Could not open Snapshot for migration.");
                	// with no snapshot to write to, the save fails and is no longer busy
                	if (open.getSnapshot() == null) {
                		OriginJNIFunctions.originOnCloudEvent(0);
                		uploadResultsPending = 0;
                		return false;
                	}
                }


               Snapshot snapshot = open.getSnapshot();
               SnapshotContents contents = snapshot.getSnapshotContents();

                // The whole payload replaces the snapshot contents in one write, so each save
                // stores the full data set rather than a delta.
                contents.writeBytes(byteArr);

                // Commit keeps the existing metadata, sets the description to the app name and the
                // played time to 0, and closes the snapshot in the same call.
                Snapshots.CommitSnapshotResult commit = Games.Snapshots.
                        commitAndClose(googleApiClient, snapshot,
                                 new SnapshotMetadataChange.Builder() 
                                    .fromMetadata(snapshot.getMetadata())
                                    .setDescription(OriginNativeActivity.getAppName())
                                    .setPlayedTimeMillis(0)
                                    .build()).await();

                // Native code gets event 1 after a committed write and event 0 otherwise; the busy
                // marker is cleared in both cases.
                if (!commit.getStatus().isSuccess()) {
                		Log.e(TAG, "Failed to commit Snapshot.");
                		OriginJNIFunctions.originOnCloudEvent(0);
                } else {
                		OriginJNIFunctions.originOnCloudEvent(1);
                }

                // upload finished, no longer busy
                uploadResultsPending = 0;
                return true;
            }

            @Override
            protected void onPreExecute() {
                Log.d(TAG, "starting cloud save");
            }
        }.execute();
	}
	
	/**
	 * Reports once pending results reach 0: event 1 when all bytes are counted as uploaded, else
	 * the stored error type, else event 0 for an unexplained shortfall.
	 */
	private void processUploadResults()
	{
		// SAVE STATES
		if (uploadResultsPending <= 0)
		{
			if (numBytesUploaded == numBytesToUpload)
				OriginJNIFunctions.originOnCloudEvent(1);
			else if (uploadErrorType != -1)
				OriginJNIFunctions.originOnCloudEvent(uploadErrorType);
			else
			{
				Log.e(TAG, "num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
				OriginJNIFunctions.originOnCloudEvent(0);
			}
		}
	}
	
	public void loadFromCloud()
	{
		if (!connected)
		{
			Log.e(TAG, "trying to load from cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(5);
			return;
		}
		
		// Any running load makes this call report event 6 and return without touching the busy
		// flag.
		if (downloadBusy)
		{
			Log.e(TAG, "trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(6);
			return;
		}
		
		Log.d(TAG, "starting cloud load");
		
		// Set before the asynchronous open, so a second call made before the callback runs is
		// turned away.
		downloadBusy = true;
		
		// The open does not create a missing snapshot (third argument false), so an empty cloud
		// arrives as a failed status that the callback checks.
		Games.Snapshots.open(googleApiClient, OriginNativeActivity.getAppId(), false).setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
			
			@Override
			public void onResult(Snapshots.OpenSnapshotResult openRes) {
				if (!openRes.getStatus().isSuccess())
				{
					// Status code 4000 makes the callback return the cached legacy bytes, or an
					// empty array when no cache file exists.
					if (openRes.getStatus().getStatusCode() == 4000)
					{
						// no snapshot yet: fall back to the cached old cloud data
						if (oldCloudDataExists())
						{
							Log.d(TAG, "new cloud is empty, but has old cloud data");
							
							File f = new File(getOldCloudDataFilePath());
							// The buffer is sized from the file length, so an empty cache file
							// from a failed caching attempt yields a zero-length array.
							byte[] bFile = new byte[(int) f.length()]; 
							
							DataInputStream dis;
							try {
								dis = new DataInputStream(new FileInputStream(f));
								dis.readFully(bFile);
								dis.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							OriginJNIFunctions.originOnCloudData(bFile);
						}
						else
						{
							OriginJNIFunctions.originOnCloudData(new byte[0]);
						}
					}
					else if (openRes.getStatus().getStatusCode() == 4004)
					{
						// read whatever the returned snapshot holds
						Snapshot saveSnapshot = openRes.getSnapshot();
						// For status code 4004 the contents of the snapshot that came back are
						// read and delivered anyway; a read error delivers an empty array.
						byte[] gotCloudData;
						try {
							gotCloudData = saveSnapshot.getSnapshotContents().readFully();

						} catch (IOException e) {
							Log.e(TAG, "Exception reading snapshot: " + e.getMessage());
							gotCloudData = new byte[0];
						}
						
						OriginJNIFunctions.originOnCloudData(gotCloudData);
					}
					else
					{
						// Any other failure code reports event 3 instead of data.
						Log.e(TAG, "cloud save fail: " + openRes.getStatus().getStatusCode() + " : " + openRes.getStatus().getStatusMessage());
						OriginJNIFunctions.originOnCloudEvent(3);
					}
					// Reached by every failure branch above, so a failed load never leaves the
					// busy flag set.
					downloadBusy = false;
					return;
				}
				
				// everything is good. return the cloud data!
				byte[] gotCloudData;
				Snapshot saveSnapshot = openRes.getSnapshot();
				try {
					gotCloudData = saveSnapshot.getSnapshotContents().readFully();

				} catch (IOException e) {
					Log.e(TAG, "Exception reading snapshot: " + e.getMessage());
					gotCloudData = new byte[0];
				}
				
				// The snapshot was opened only to read, so it is discarded instead of committed,
				// which releases it without changing the stored data.
				Games.Snapshots.discardAndClose(googleApiClient, saveSnapshot);
				OriginJNIFunctions.originOnCloudData(gotCloudData);
				downloadBusy = false;

			}
		});
	}
	
	public void sendMatchData(byte[] dataArr, boolean reliable, String[] playerIds)
	{
		if (!hasMatch())
		{
			Log.e(TAG, "error, trying to send data but current room is null");
			return;
		}
		
		// Reliable messages go to one recipient at a time, each call given a sent-callback that
		// does nothing with the result.
		if (reliable)
		{
			// num players default is everyone
			int numPlayers = currentParticipantIds.size();
			// A non-null playerIds list picks recipients by participant id; null means every
			// participant in the room.
			if (playerIds != null)
				numPlayers = playerIds.length;
			
			for (int i = 0; i < numPlayers; i++)
			{
				// who we are sending to is selected player id list OR everyone
				String sendToPlayerId;
				if (playerIds == null)
					sendToPlayerId = currentParticipantIds.get(i);
				else
					sendToPlayerId = playerIds[i];
				
				Player p = currentPlayers.get(sendToPlayerId);
				// The local player is found by comparing Player ids; ids missing from the map give
				// a null Player and still get the message.
				boolean isSelf = p == null ? false : p.getPlayerId().equals(currentPlayer.getPlayerId());
				if (!isSelf) 
					Games.RealTimeMultiplayer.sendReliableMessage(googleApiClient, new RealTimeMultiplayer.ReliableMessageSentCallback() {
						@Override
						public void onRealTimeMessageSent(int statusCode, int tokenId,
								String recipientParticipantId) {
						}
					}, dataArr, currentRoomId, sendToPlayerId);
			}
		}
		else
		{
			// if we are sending to everyone, we can just say send to all, which is a special call
			if (playerIds == null)
				Games.RealTimeMultiplayer.sendUnreliableMessageToOthers(googleApiClient, dataArr, currentRoomId);
			else
			{
				// num players default is everyone
				int numPlayers = currentParticipantIds.size();
				// This branch runs only when playerIds is non-null, so the count and recipients
				// always come from that list.
				if (playerIds != null)
					numPlayers = playerIds.length;
				
				for (int i = 0; i < numPlayers; i++)
				{
					// who we are sending to is selected player id list OR everyone
					String sendToPlayerId;
					if (playerIds == null)
						sendToPlayerId = currentParticipantIds.get(i);
					else
						sendToPlayerId = playerIds[i];
					
					Player p = currentPlayers.get(sendToPlayerId);
					boolean isSelf = p == null ? false : p.getPlayerId().equals(currentPlayer.getPlayerId());
					if (!isSelf)
						Games.RealTimeMultiplayer.sendUnreliableMessage(googleApiClient, dataArr, currentRoomId, sendToPlayerId);
				}
			}
		}
	}
	
	////////// EVENT LISTENERS
	
	@Override
	public void onInvitationReceived(Invitation invitation) {
		Log.d(TAG, "got invitation: " + invitation.getInvitationId());
		// Opens the invitation inbox UI at once, which needs a connected client.
		showInvitations();
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
	}

	public void onPause() {
	}
	
	public void onResume() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "connection failed");
		
		// The activity's resolvingGoogleApiError flag blocks stacked resolution flows or dialogs;
		// both branches set it and this class never clears it.
		if(!OriginNativeActivity.nativeActivity.resolvingGoogleApiError)
		{
			if (result.hasResolution()) {
				try {
					Log.d(TAG, "error when trying to connect, but google play services can resolve it");
					OriginNativeActivity.nativeActivity.resolvingGoogleApiError = true;
					// Resolution starts an activity for result with request code 1002; the outcome
					// comes back through that activity.
					result.startResolutionForResult(OriginNativeActivity.nativeActivity, 1002);
				} catch (IntentSender.SendIntentException e) {
					// There was an error with the resolution intent. Try again.
					googleApiClient.connect();
				}
			} else {
				// no resolution. show an error dialog with the given error code
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), OriginNativeActivity.nativeActivity, 0);
				// The error dialog can be null for some codes, so it is shown only when one was
				// built.
				if (errorDialog != null)
					errorDialog.show();
				Log.e(TAG, "developer error when trying to connect: " + result.toString());
				OriginNativeActivity.nativeActivity.resolvingGoogleApiError = true;
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "connection suspended");
		// Only the player identity and the connected flag are cleared; room and upload state stay
		// as they were.
		connected = false;
		currentPlayer = null;
		currentPlayerId = null;
		OriginJNIFunctions.originLogOutPlayer();
	}

	@Override
	public void onConnectedToRoom(Room room) {
		Log.d(TAG, "onConnectedToRoom");
	}

	@Override
	public void onDisconnectedFromRoom(Room room) {
		Log.d(TAG, "onDisconnectedFromRoom");
	}

	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		pendingRoomCreation = false;

		// Any nonzero status ends the match for native code with code 1 and leaves room state
		// untouched.
		if (statusCode != 0) {
			Log.e(TAG, "onJoinedRoom, error: " + statusCode);
			OriginJNIFunctions.originOnMatchEnd(1);
			return;
		}

		Log.d(TAG, "onJoinedRoom: " + room.getRoomId());
		// The room and its players are recorded, but hasMatch stays false until onRoomConnected.
		updateCurrentRoom(room);
		updateMatchPlayers(room);
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		// Room state is cleared before any replay below, so automatch and joinInvitationMatch see
		// no current room.
		pendingRoomCreation = false;
		currentRoomId = null;
		currentParticipantIds = null;
		currentPlayers = null;
		currentRoomConnected = false;

		// A leave this class did not start is reported to native code as match end 1; a requested
		// leave only clears the flag.
		if (!leavingRoom)
		{
			Log.d(TAG, "onLeftRoom (disconnect event)");
			OriginJNIFunctions.originOnMatchEnd(1);
		}
		else
		{
			Log.d(TAG, "onLeftRoom (endMatch was manually called)");
			leavingRoom = false;
		}
		
		// An automatch waiting on the leave wins over a waiting invitation; each flag is cleared
		// before its replay so the replay cannot loop.
		if (tryToCreateRoomOnLeave)
		{
			Log.d(TAG, "pending a recreate, so restart match");
			tryToCreateRoomOnLeave = false;
			automatch(recreatePlayersToInvite, recreateMinPlayers, recreateMaxPlayers, recreateGroupId);
		}
		else if (tryToCreateInvitationRoomOnLeave)
		{
			Log.d(TAG, "pending a recreate, so restart invitation match");
			tryToCreateInvitationRoomOnLeave = false;
			joinInvitationMatch(recreateInvitationId);
		}
	}

	@Override
	public void onP2PConnected(String participantId) {
		Log.d(TAG, "onP2PConnected");
	}

	@Override
	public void onP2PDisconnected(String participantId) {
		Log.d(TAG, "onP2PDisconnected");
	}

	@Override
	public void onPeerDeclined(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeerDeclined");
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeerInvitedToRoom");
	}

	@Override
	public void onPeerJoined(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeerJoined");
		ListIterator<String> itr = peerIds.listIterator();
		while (itr.hasNext())
		{
			Log.d(TAG, "peer joined: " + itr.next());
		}
	}

	@Override
	public void onPeerLeft(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeerLeft");
		
		ListIterator<String> itr = peerIds.listIterator();
		while (itr.hasNext())
		{
			Log.d(TAG, "peer left: " + itr.next());
		}
	}

	@Override
	public void onPeersConnected(Room room, List<String> peerIds) {
		Log.d(TAG, "onPeersConnected");
		ListIterator<String> itr = peerIds.listIterator();
		while (itr.hasNext())
		{
			String peerId = itr.next();
			Log.d(TAG, "peer connected: " + peerId);
			// Each newly connected peer is reported to native code with state 2, then the player
			// map is rebuilt from the room.
			OriginJNIFunctions.originPlayerChangedState(peerId, 2);
		}
		
		updateMatchPlayers(room);
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> peerIds) {
		// called when peers drop out of the room, e.g. when a player leaves the app.
		Log.d(TAG, "onPeersDisconnected");
		ListIterator<String> itr = peerIds.listIterator();
		while (itr.hasNext())
		{
			String peerId = itr.next();
			Log.d(TAG, "peer disconnected: " + peerId);
			// Each dropped peer is reported with state 1 before the map is rebuilt.
			OriginJNIFunctions.originPlayerChangedState(peerId, 1);
		}
		
		updateMatchPlayers(room);
	}

	@Override
	public void onRealTimeMessageReceived(RealTimeMessage message) {
		// Passes the sender's participant id and raw bytes straight to native code without
		// checking them.
		OriginJNIFunctions.originOnMatchDataReceived(message.getSenderParticipantId(), message.getMessageData());
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		Log.d(TAG, "onRoomAutoMatching");
	}

	@Override
	public void onRoomConnected(int statusCode, Room room) {
		pendingRoomCreation = false;
		
		if (statusCode != 0) {
			Log.e(TAG, "onRoomConnected, error: " + statusCode);
			OriginJNIFunctions.originOnMatchEnd(1);
			return;
		}

		
		Log.d(TAG, "onRoomConnected: " + room.getRoomId());
		updateCurrentRoom(room);
		updateMatchPlayers(room);
		// Set only after both updates, so sendMatchData never sees a connected room with stale
		// participants.
		currentRoomConnected = true;
		
		// we have connected to a room!
		// do native call here
		int numPlayers = currentParticipantIds.size();
		// Arrays hold one less than the participant count because the local player is left out of
		// them.
		String participantIds[] = new String[numPlayers-1];
		String playerIds[] = new String[numPlayers-1];
		String playerDisplayNames[] = new String[numPlayers-1];
		Iterator<String> itr = room.getParticipantIds().iterator();
		int counter = 0;
		while (itr.hasNext())
		{
			String curParticipantId = itr.next();
			Player p = currentPlayers.get(curParticipantId);
			// Non-self participants fill the arrays in room order; an empty player id is sent for
			// participants with no Player.
			boolean isSelf = p == null ? false : p.getPlayerId().equals(currentPlayer.getPlayerId());
			if (!isSelf)
			{
				participantIds[counter] = curParticipantId;
				playerDisplayNames[counter] = room.getParticipant(curParticipantId).getDisplayName();
				playerIds[counter] = p == null ? "" : p.getPlayerId(); 
				counter++;
			}
			else
			{
				// Swaps the stored player id for the local participant id inside this room and
				// syncs it to native code.
				currentPlayerId = curParticipantId;
				OriginJNIFunctions.originSyncLocalPlayer(currentPlayerId, currentPlayer.getDisplayName());
			}
		}

		// All three arrays are index-aligned: entry i of each describes the same remote
		// participant.
		OriginJNIFunctions.originOnRoomConnected(participantIds, playerDisplayNames, playerIds);
	}

	@Override
	public void onRoomConnecting(Room room) {
		Log.d(TAG, "onRoomConnecting");
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) {
		// Cleared first so a later endMatch uses the room id instead of marking a cancellation.
		pendingRoomCreation = false;

		if (statusCode != 0) {
			Log.e(TAG, "onRoomCreated, error: " + statusCode);
			OriginJNIFunctions.originOnMatchEnd(1);
			return;
		}
		
		Log.d(TAG, "onRoomCreated: " + room.getRoomId());
		updateCurrentRoom(room);
		// Participants are cleared because the room is not connected yet; onRoomConnected fills
		// them.
		currentParticipantIds = null;
		currentRoomConnected = false;
		
		// An endMatch that ran during creation set leavingRoom, so the newly created room is left
		// at once; onLeftRoom then clears that flag.
		if (leavingRoom)
		{
			Log.d(TAG, "match was cancelled before room finished getting created, so leaving room now");
			currentRoomConnected = false;
			Games.RealTimeMultiplayer.leave(googleApiClient, this, currentRoomId);
		}
	}
	
}

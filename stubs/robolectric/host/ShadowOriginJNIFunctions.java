/*
 * Stand-in for the native game engine, which is not here: a Robolectric shadow that answers the
 * natives of OriginJNIFunctions, recording each call with its arguments and logging it under the
 * tag "engine".
 */
package host;

import android.util.Log;

import com.obritra.OriginJNIFunctions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the engine's natives but does none of their work: each call is only recorded in
 * calls and logged. Arguments are printed with Arrays.deepToString minus its outer brackets, so
 * originOnMatchEnd(3) is kept as "originOnMatchEnd(3)" and a byte or String array shows its
 * elements, as in "[1, 2]".
 */
@Implements(OriginJNIFunctions.class)
public class ShadowOriginJNIFunctions {
	public static final String TAG = "engine";

	// the calls received since the engine was loaded, as "name(arguments)"
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private static void call(String name, Object... args) {
		String allArgs = Arrays.deepToString(args);
		String call = name + "(" + allArgs.substring(1, allArgs.length() - 1) + ")";
		calls.add(call);
		Log.i(TAG, call);
	}

	@Implementation
	protected static void originStart() {
		call("originStart");
	}

	@Implementation
	protected static void originOnMatchEnd(int reason) {
		call("originOnMatchEnd", reason);
	}

	@Implementation
	protected static void originOnMatchMakingError(String message) {
		call("originOnMatchMakingError", message);
	}

	@Implementation
	protected static void originOnMatchDataReceived(String senderId, byte[] data) {
		call("originOnMatchDataReceived", senderId, data);
	}

	@Implementation
	protected static void originOnRoomConnected(String[] participantIds, String[] displayNames, String[] playerIds) {
		call("originOnRoomConnected", participantIds, displayNames, playerIds);
	}

	@Implementation
	protected static void originOnReceivedInvite(String invitationId, int variant) {
		call("originOnReceivedInvite", invitationId, variant);
	}

	@Implementation
	protected static void originLocalPlayerChangedState(String playerId, String playerName, int state) {
		call("originLocalPlayerChangedState", playerId, playerName, state);
	}

	@Implementation
	protected static void originPlayerChangedState(String playerId, int state) {
		call("originPlayerChangedState", playerId, state);
	}

	@Implementation
	protected static void originSyncLocalPlayer(String playerId, String displayName) {
		call("originSyncLocalPlayer", playerId, displayName);
	}

	@Implementation
	protected static void originSyncFriendsList(String[] playerIds, String[] displayNames) {
		call("originSyncFriendsList", playerIds, displayNames);
	}

	@Implementation
	protected static void originLogOutPlayer() {
		call("originLogOutPlayer");
	}

	@Implementation
	protected static void originOnCloudEvent(int event) {
		call("originOnCloudEvent", event);
	}

	@Implementation
	protected static void originOnCloudData(byte[] data) {
		call("originOnCloudData", data);
	}
}

package com.obritra;

/**
 * Calls into the native game engine. The engine library, loaded by OriginNativeActivity,
 * implements them.
 */
public class OriginJNIFunctions {
	// the expansion files are in place: the engine takes over
	public static native void originStart();

	public static native void originOnMatchEnd(int reason);
	public static native void originOnMatchMakingError(String message);
	public static native void originOnMatchDataReceived(String senderId, byte[] data);
	public static native void originOnRoomConnected(String[] participantIds, String[] displayNames, String[] playerIds);
	public static native void originOnReceivedInvite(String invitationId, int variant);
	public static native void originLocalPlayerChangedState(String playerId, String playerName, int state);
	public static native void originPlayerChangedState(String playerId, int state);
	public static native void originSyncLocalPlayer(String playerId, String displayName);
	public static native void originSyncFriendsList(String[] playerIds, String[] displayNames);
	public static native void originLogOutPlayer();
	public static native void originOnCloudEvent(int event);
	public static native void originOnCloudData(byte[] data);
}

/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

import java.util.Arrays;
import java.util.List;

/**
 * Rooms of real-time matches. The answers come on the main looper after the call returns, as the
 * service's do; the calls at the end are what the other players cause.
 */
public class RealTimeMultiplayer {
	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	private int numRooms = 0;
	private int numMessages = 0;

	public void create(GoogleApiClient client, RoomConfig config) {
		client.records.add("create variant " + config.variant + " inviting " + Arrays.toString(config.playersToInvite));
		open(client, config, true);
	}

	public void join(GoogleApiClient client, RoomConfig config) {
		client.records.add("join " + config.invitationId);
		open(client, config, false);
	}

	// a room with the local player and the invited players in it
	private void open(GoogleApiClient client, final RoomConfig config, final boolean created) {
		final Room room = new Room("room" + (++numRooms), config.autoMatchCriteria);
		room.add(client.player);
		for (String playerId : config.playersToInvite) {
			room.add(new Player(playerId, playerId));
		}
		client.room = room;
		client.roomConfig = config;
		GoogleApiClient.post(new Runnable() {
			@Override
			public void run() {
				if (created) {
					config.roomUpdateListener.onRoomCreated(0, room);
				} else {
					config.roomUpdateListener.onJoinedRoom(0, room);
				}
			}
		});
	}

	public void leave(GoogleApiClient client, final RoomUpdateListener listener, final String roomId) {
		client.records.add("leave " + roomId);
		client.room = null;
		GoogleApiClient.post(new Runnable() {
			@Override
			public void run() {
				listener.onLeftRoom(0, roomId);
			}
		});
	}

	public int sendReliableMessage(GoogleApiClient client, final ReliableMessageSentCallback callback, byte[] messageData,
			String roomId, final String recipientParticipantId) {
		client.records.add("reliable " + roomId + " " + recipientParticipantId + " " + Arrays.toString(messageData));
		final int tokenId = ++numMessages;
		GoogleApiClient.post(new Runnable() {
			@Override
			public void run() {
				callback.onRealTimeMessageSent(0, tokenId, recipientParticipantId);
			}
		});
		return tokenId;
	}

	public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId, String recipientParticipantId) {
		client.records.add("unreliable " + roomId + " " + recipientParticipantId + " " + Arrays.toString(messageData));
		return 0;
	}

	public int sendUnreliableMessageToOthers(GoogleApiClient client, byte[] messageData, String roomId) {
		client.records.add("unreliable " + roomId + " others " + Arrays.toString(messageData));
		return 0;
	}

	// other players connect to the room, and with them the room is connected
	public void connectOthers(final GoogleApiClient client, String... playerIds) {
		final List<String> participantIds = participants(playerIds);
		for (String playerId : playerIds) {
			client.room.add(new Player(playerId, playerId));
		}
		final Room room = client.room;
		GoogleApiClient.post(new Runnable() {
			@Override
			public void run() {
				client.roomConfig.roomStatusUpdateListener.onPeersConnected(room, participantIds);
				client.roomConfig.roomUpdateListener.onRoomConnected(0, room);
			}
		});
	}

	// other players drop out of the room
	public void disconnectOthers(final GoogleApiClient client, String... playerIds) {
		final List<String> participantIds = participants(playerIds);
		for (String participantId : participantIds) {
			client.room.remove(participantId);
		}
		final Room room = client.room;
		GoogleApiClient.post(new Runnable() {
			@Override
			public void run() {
				client.roomConfig.roomStatusUpdateListener.onPeersDisconnected(room, participantIds);
			}
		});
	}

	// another player sends the local player a message
	public void receive(final GoogleApiClient client, String senderPlayerId, byte[] messageData) {
		final RealTimeMessage message = new RealTimeMessage(Room.participantId(senderPlayerId), messageData);
		GoogleApiClient.post(new Runnable() {
			@Override
			public void run() {
				client.roomConfig.messageReceivedListener.onRealTimeMessageReceived(message);
			}
		});
	}

	private static List<String> participants(String... playerIds) {
		String[] ids = new String[playerIds.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Room.participantId(playerIds[i]);
		}
		return Arrays.asList(ids);
	}
}

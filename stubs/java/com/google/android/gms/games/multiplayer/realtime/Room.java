/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Room {
	private final String roomId;
	private final Bundle autoMatchCriteria;
	private final LinkedHashMap<String, Participant> participants = new LinkedHashMap<String, Participant>();

	Room(String roomId, Bundle autoMatchCriteria) {
		this.roomId = roomId;
		this.autoMatchCriteria = autoMatchCriteria;
	}

	public String getRoomId() {
		return roomId;
	}

	public Bundle getAutoMatchCriteria() {
		return autoMatchCriteria;
	}

	public ArrayList<String> getParticipantIds() {
		return new ArrayList<String>(participants.keySet());
	}

	public Participant getParticipant(String participantId) {
		return participants.get(participantId);
	}

	// a player is known in a room by a participant id of its own
	static String participantId(String playerId) {
		return "p_" + playerId;
	}

	void add(Player player) {
		participants.put(participantId(player.getPlayerId()), new Participant(player));
	}

	void remove(String participantId) {
		participants.remove(participantId);
	}
}

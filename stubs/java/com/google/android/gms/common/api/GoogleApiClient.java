/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connection to the service. It holds what the service keeps for its signed-in player: the
 * invitable players, app state, snapshots, the room, and a record of the scores, achievements and
 * messages sent.
 */
public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient client = new GoogleApiClient();

		public Builder(Context context) {
		}

		public Builder addApi(String api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failedListener = listener;
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}

	public Player player = new Player("player_local", "Local Player");
	public final List<Player> invitablePlayers = new ArrayList<Player>();
	public final Map<Integer, byte[]> appStates = new HashMap<Integer, byte[]>();
	public final Map<String, byte[]> snapshots = new ConcurrentHashMap<String, byte[]>();
	public final List<String> records = new CopyOnWriteArrayList<String>();
	public OnInvitationReceivedListener invitationListener;
	public Room room;
	public RoomConfig roomConfig;

	// a test's own settings: the hint of the next connect, its failure, and a network that is down
	public Bundle connectionHint;
	public ConnectionResult nextConnectFailure;
	public boolean offline;

	private final List<ConnectionCallbacks> callbacks = new CopyOnWriteArrayList<ConnectionCallbacks>();
	private OnConnectionFailedListener failedListener;
	private boolean connected;

	// signs the player in, or fails as a test asked
	public void connect() {
		post(new Runnable() {
			@Override
			public void run() {
				ConnectionResult failure = nextConnectFailure;
				nextConnectFailure = null;
				if (failure != null) {
					failedListener.onConnectionFailed(failure);
					return;
				}
				connected = true;
				for (ConnectionCallbacks c : callbacks) {
					c.onConnected(connectionHint);
				}
			}
		});
	}

	// the service drops the connection
	public void suspend(int cause) {
		connected = false;
		for (ConnectionCallbacks c : callbacks) {
			c.onConnectionSuspended(cause);
		}
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void registerConnectionCallbacks(ConnectionCallbacks listener) {
		callbacks.add(listener);
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
		callbacks.remove(listener);
	}

	// the service's answers come on the main looper
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}

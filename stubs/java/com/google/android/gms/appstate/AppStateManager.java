/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Map;

// the old cloud save: a few keys of data per player
public final class AppStateManager {
	public static final String API = "appstate";
	public static final String SCOPE_APP_STATE = "appstate";

	public static class StateListResult extends Result {
		private final AppStateBuffer stateBuffer;

		StateListResult(Status status, AppStateBuffer stateBuffer) {
			super(status);
			this.stateBuffer = stateBuffer;
		}

		public AppStateBuffer getStateBuffer() {
			return stateBuffer;
		}
	}

	public static int getMaxNumKeys(GoogleApiClient client) {
		return 4;
	}

	public static PendingResult<StateListResult> list(GoogleApiClient client) {
		AppStateBuffer buffer = new AppStateBuffer();
		for (Map.Entry<Integer, byte[]> state : client.appStates.entrySet()) {
			buffer.add(new AppState(state.getKey(), state.getValue()));
		}
		return new PendingResult<StateListResult>(new StateListResult(new Status(0), buffer));
	}
}

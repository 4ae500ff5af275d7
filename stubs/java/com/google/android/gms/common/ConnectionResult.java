/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

// why a connect failed
public class ConnectionResult {
	public static final String ACTION_RESOLVE = "com.google.android.gms.RESOLVE_ERROR";

	private final int errorCode;
	private final boolean hasResolution;

	public ConnectionResult(int errorCode, boolean hasResolution) {
		this.errorCode = errorCode;
		this.hasResolution = hasResolution;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return hasResolution;
	}

	// shows the screen that resolves the error; its answer comes to onActivityResult
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startActivityForResult(new Intent(ACTION_RESOLVE), requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + ", hasResolution=" + hasResolution + "}";
	}
}

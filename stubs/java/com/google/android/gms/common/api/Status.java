/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.common.api;

public class Status {
	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode == 0;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return isSuccess() ? "success" : "error " + statusCode;
	}

	@Override
	public String toString() {
		return "Status{" + getStatusMessage() + "}";
	}
}

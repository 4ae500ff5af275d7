/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.common.api;

// an answer of the service: given on the main looper to a callback, or at once by await()
public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		GoogleApiClient.post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}

/*
 * Stand-in for the APK expansion downloader library (not served by a registry here): a small
 * replacement with only what the app calls.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

// the app's handle on the downloader service
public interface IDownloaderService {
	// registers the client's messenger; the service answers with its current state
	void onClientUpdated(Messenger clientMessenger);
}

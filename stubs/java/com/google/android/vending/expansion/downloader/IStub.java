/*
 * Stand-in for the APK expansion downloader library (not served by a registry here): a small
 * replacement with only what the app calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

// the client's end of the connection to the downloader service
public interface IStub {
	Messenger getMessenger();

	void connect(Context c);
}

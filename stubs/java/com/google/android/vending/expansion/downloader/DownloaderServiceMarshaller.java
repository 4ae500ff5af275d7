/*
 * Stand-in for the APK expansion downloader library (not served by a registry here): a small
 * replacement with only what the app calls.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
	// sent to the service's messenger, with replyTo set to the client's messenger
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

	public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
		return new IDownloaderService() {
			@Override
			public void onClientUpdated(Messenger clientMessenger) {
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
				try {
					serviceMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e("downloader", "downloader service is gone", e);
				}
			}
		};
	}
}

/*
 * Stand-in for the APK expansion downloader library (not served by a registry here): a small
 * replacement with only what the app calls. The licence check asks the licensing server stand-in,
 * which always refuses, so no download is ever made.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicensingServer;

import java.util.ArrayList;

public abstract class DownloaderService extends Service {
	public static final String TAG = "downloader";

	private int state = IDownloaderClient.STATE_IDLE;
	private final ArrayList<Messenger> clients = new ArrayList<Messenger>();

	// a client registers here and is told the current state
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			clients.add(msg.replyTo);
			sendState(msg.replyTo);
		}
	});

	// the app's licence key and salt
	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setState(IDownloaderClient.STATE_FETCHING_URL);
		if (!LicensingServer.checkAccess(getPackageName(), getPublicKey(), getSALT())) {
			Log.e(TAG, "licence refused");
			setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void setState(int newState) {
		state = newState;
		for (Messenger client : clients) {
			sendState(client);
		}
	}

	private void sendState(Messenger client) {
		try {
			client.send(Message.obtain(null, 0, state, 0));
		} catch (RemoteException e) {
			Log.e(TAG, "client is gone", e);
		}
	}
}

/*
 * Stand-in for the APK expansion downloader library (not served by a registry here): a small
 * replacement with only what the app calls.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
	public static final int LVL_CHECK_REQUIRED = 1;

	/**
	 * Starts the downloader service. No download has been recorded yet, so the service checks the
	 * licence first.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		context.startService(new Intent(context, serviceClass));
		return LVL_CHECK_REQUIRED;
	}

	// the service sends a DownloadProgressInfo as the message's object, a state change as arg1
	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
		return new IStub() {
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.obj instanceof DownloadProgressInfo) {
						client.onDownloadProgress((DownloadProgressInfo) msg.obj);
					} else {
						client.onDownloadStateChanged(msg.arg1);
					}
				}
			});

			private final ServiceConnection connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					client.onServiceConnected(new Messenger(service));
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};

			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
				c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}
		};
	}
}

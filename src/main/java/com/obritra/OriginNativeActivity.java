/*
 * Hosts the native engine and prepares what it needs before starting it. onCreate stores the
 * activity in the static nativeActivity field, builds the two expansion-file dialogs, the Google
 * API wrapper and the Wi-Fi Direct group manager, and then starts the expansion-file download. The
 * static helpers all reach the app through nativeActivity, so they work only after onCreate has
 * run. startOrigin is where the download path ends: it unpacks first when needed, and calls
 * originStart only when nothing is left to unpack. The two dialogs are kept exclusive, because
 * showing one dismisses the other.
 */
package com.obritra;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obritra.spacerunner.BuildConfig;

import java.io.File;

/**
 * The game's activity. The engine library named by the manifest's android.app.lib_name runs in
 * it once the expansion files are in place.
 */
public class OriginNativeActivity extends NativeActivity {
	public static final String TAG = "origin_activity";

	/**
	 * Set in onCreate. getResourceDir, getAppName and the UI helpers dereference it, so calling
	 * any of them earlier throws.
	 */
	public static OriginNativeActivity nativeActivity = null;
	public static AlertDialog obbTryAgainDialog = null;
	private static AlertDialog obbMessageDialog = null;

	/**
	 * Cleared in onActivityResult when the resolution's answer comes back, whatever that answer
	 * is.
	 */
	public boolean resolvingGoogleApiError = false;

	public FMGoogleApi googleApi;
	public WifiGroupManager wifiGroupManager;
	public ObbDownloader obbDownloader;

	static {
		System.loadLibrary("origin");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nativeActivity = this;

		// Neither dialog can be cancelled, so the player cannot dismiss it with back. Only the
		// code below hides them.
		obbMessageDialog = new AlertDialog.Builder(this).setMessage("").setCancelable(false).create();
		obbTryAgainDialog = new AlertDialog.Builder(this).setMessage("").setCancelable(false)
				.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs the whole download and check path again on the same downloader.
						obbDownloader.download();
					}
				}).create();

		googleApi = new FMGoogleApi();

		WifiP2pManager wifiManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
		WifiP2pManager.Channel wifiChannel = wifiManager.initialize(this, getMainLooper(), null);
		wifiGroupManager = new WifiGroupManager(wifiManager, wifiChannel);
		// The manager serves as both the DNS-SD service listener and the TXT record listener, so
		// groups found on this channel reach it.
		wifiManager.setDnsSdResponseListeners(wifiChannel, wifiGroupManager, wifiGroupManager);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(wifiGroupManager, filter);

		obbDownloader = new ObbDownloader();
		// Started last, after googleApi and wifiGroupManager exist, because this path ends in
		// startOrigin and the engine.
		obbDownloader.download();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(wifiGroupManager);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		googleApi.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		googleApi.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the answer to a google api error resolution started by FMGoogleApi
		if (requestCode == 1002) {
			// Cleared whatever the result so that a later error can be resolved again. Only
			// RESULT_OK retries the connection.
			resolvingGoogleApiError = false;
			if (resultCode == RESULT_OK) {
				googleApi.googleApiClient.connect();
			}
		}
	}

	// called once the expansion files are verified: unpacks them if needed, then starts the engine
	public void startOrigin() {
		// Each call either unpacks or starts the engine, never both. The engine starts only on a
		// call where no unpack is needed.
		if (obbDownloader.checkIfUnpackNeeded()) {
			obbDownloader.unpack();
		} else {
			Log.d(TAG, "starting origin");
			obbMessageDialog.dismiss();
			OriginJNIFunctions.originStart();
		}
	}

	// the folder the expansion files are unpacked into
	public static String getResourceDir() {
		File dir = new File(nativeActivity.getFilesDir(), "res");
		// mkdirs makes sure the folder exists before callers write into it. The trailing separator
		// lets callers append a file name directly.
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getAppId() {
		return BuildConfig.APPLICATION_ID;
	}

	public static String getAppName() {
		return nativeActivity.getApplicationInfo().loadLabel(nativeActivity.getPackageManager()).toString();
	}

	// the ui helpers below are called from the engine and background threads too

	public static void showToast(final String message, final boolean longDuration) {
		// Posted to the UI thread, because Toasts and dialogs must be touched there.
		nativeActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(nativeActivity, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void showObbMessage(final String message) {
		nativeActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The try-again dialog is hidden first, so only one of the two expansion-file
				// dialogs is ever shown.
				obbTryAgainDialog.dismiss();
				obbMessageDialog.setMessage(message);
				obbMessageDialog.show();
			}
		});
	}

	public static void showObbTryAgainMessage(final String message) {
		nativeActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				obbMessageDialog.dismiss();
				obbTryAgainDialog.setMessage(message);
				obbTryAgainDialog.show();
			}
		});
	}
}

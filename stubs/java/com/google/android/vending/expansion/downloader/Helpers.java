/*
 * Stand-in for the APK expansion downloader library (not served by a registry here): a small
 * replacement with only what the app calls.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
	private static final int[] STATE_STRINGS = { R.string.state_unknown, R.string.state_idle,
			R.string.state_fetching_url, R.string.state_connecting, R.string.state_downloading,
			R.string.state_completed, R.string.state_paused_network_unavailable,
			R.string.state_paused_by_request, R.string.state_paused_wifi_disabled_need_cellular_permission,
			R.string.state_paused_need_cellular_permission, R.string.state_paused_roaming,
			R.string.state_paused_sdcard_unavailable, R.string.state_failed_unlicensed,
			R.string.state_failed_fetching_url, R.string.state_failed_canceled, R.string.state_failed };

	// main.<version>.<package>.obb or patch.<version>.<package>.obb
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	// the file's path in the obb folder, where expansion files are delivered
	public static String generateSaveFileName(Context c, String fileName) {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + File.separator + fileName;
	}

	// true when the file is in the obb folder with exactly the given size
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		return state > 0 && state < STATE_STRINGS.length ? STATE_STRINGS[state] : STATE_STRINGS[0];
	}
}

/*
 * Stand-in for Google Play games services (a sign-in service and a game server, not served by a
 * registry here): a plain stand-in with only what the app calls. It keeps what it is given.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}

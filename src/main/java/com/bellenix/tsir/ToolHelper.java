/*
 * Network helpers for activities: netIsAvail answers from the connectivity service's active
 * network, and setNetworkMethod shows a two-button dialog whose Settings button opens the system's
 * wireless settings while Cancel only dismisses it.
 */
package com.bellenix.tsir;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class ToolHelper {

	/**
	 * True when the system reports an active network that is connected.
	 */
	public static boolean netIsAvail(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts the same as no active network, so the method
		// returns false instead of throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Asks the user to open the system's network settings.
	 */
	public static void setNetworkMethod(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Network")
				.setMessage("No network is available. Open the network settings?")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Showing the dialog needs a context that can hold windows, such as an activity.
		builder.create().show();
	}
}

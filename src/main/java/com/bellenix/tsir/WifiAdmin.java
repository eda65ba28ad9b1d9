package com.bellenix.tsir;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the networks that the system's last WiFi scan found.
 */
public class WifiAdmin {
	private WifiManager wifiManager;

	public WifiAdmin(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The SSID of each scan result, in the system's order.
	 */
	public ArrayList<String> getScanResultList() {
		ArrayList<String> names = new ArrayList<String>();
		List<ScanResult> results = wifiManager.getScanResults();
		if (results == null) {
			return names; // no scan has results yet
		}
		for (ScanResult result : results) {
			names.add(result.SSID);
		}
		return names;
	}
}

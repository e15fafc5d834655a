/*
 * Static helpers for external storage, hex text, network state and the navigation bar. None of
 * them keeps state.
 */
package com.lanratra.ibraceletplus.sport9.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

public class SysUtils {
	/** Creates the folder under external storage; returns its path, or "" when it can't be made. */
	public static String createSDCardDir(String path) {
		File dir = new File(Environment.getExternalStorageDirectory(), path);
		// An existing folder is reused without calling mkdirs. If a plain file has that name,
		// mkdirs fails and "" is returned.
		if (dir.isDirectory() || dir.mkdirs()) {
			return dir.getAbsolutePath();
		}
		return "";
	}

	/** Text of hex digits, two per character, e.g. "5631" gives "V1". */
	public static String hexStr2Str(String hexStr) {
		// An odd-length input drops its last digit, so five digits give two bytes. A non-hex pair
		// throws NumberFormatException, and the bytes are decoded with the platform default
		// charset.
		byte[] bytes = new byte[hexStr.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexStr.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(bytes);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no active network, which counts as unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Whether the system shows an on-screen navigation bar. */
	public static boolean hasNavBar(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
		// getIdentifier returns 0 when the resource is absent, and the id > 0 test skips the
		// lookup that would then throw.
		return id > 0 && res.getBoolean(id);
	}
}

/*
 * Formats a duration; for example, 3725 seconds gives 01:02:05. Hours are not wrapped, so 90000
 * gives 25:00:00.
 */
package com.lanratra.ibraceletplus.sport9.util;

public class DateUtil {
	/** Elapsed seconds as "HH:mm:ss". */
	public static String getTime(long seconds) {
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}

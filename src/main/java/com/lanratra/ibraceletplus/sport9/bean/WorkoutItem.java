/*
 * A plain mutable holder with no validation. Both fields stay at zero until set, and the
 * timestamp's unit is whatever the caller stores.
 */
package com.lanratra.ibraceletplus.sport9.bean;

/**
 * One one-second sample of a workout: the counts made in that second and when it was taken.
 */
public class WorkoutItem {
	private int count;
	private long timestamp;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}

package com.nokia.mid.ui;

/**
 * Stand-in for the phone's device API (no light or vibra here): it keeps what it was last told.
 */
public class DeviceControl {
	public static int lightLevel = -1;
	public static long vibraDuration;

	/**
	 * Nothing lights or vibrates here; each call only stores its last value.
	 */
	public static void setLights(int num, int level) {
		lightLevel = level;
	}

	public static void startVibra(int freq, long duration) {
		vibraDuration = duration;
	}
}

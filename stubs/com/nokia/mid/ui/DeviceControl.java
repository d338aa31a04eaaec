/*
 * Stand-in for the phone's Nokia UI API, which no registry serves. The emulated phone has no
 * backlight: the level asked for is only kept.
 */
package com.nokia.mid.ui;

public final class DeviceControl {
	private static int lightLevel = 100;

	public static void setLights(int light, int level) {
		lightLevel = level;
	}
}

/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: hands out the DirectGraphics
 * that draws onto a MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}

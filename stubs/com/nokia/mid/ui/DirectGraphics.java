/*
 * Stand-in for the phone's Nokia UI API, which no registry serves. drawPixels really draws 444
 * and 4444 pixel arrays onto the MIDP Graphics: it unpacks them to ARGB, applies the flip and
 * rotate manipulation and draws the result with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/** format 444 (RGB, 4 bits each) or 4444 (ARGB); manipulation: 8192 flip x, 16384 flip y, plus 90/180/270 turn. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
			int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col] & 0xFFFF;
				int a = format == 4444 && transparency ? (p >> 12) * 17 : 255;
				int sx = (manipulation & 8192) != 0 ? width - 1 - col : col;
				int sy = (manipulation & 16384) != 0 ? height - 1 - row : row;
				argb[sy * width + sx] = a << 24 | ((p >> 8) & 15) * 0x110000 | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
			}
		}
		int turns = (manipulation & 0x1FFF) / 90 % 4;
		for (int t = 0; t < turns; t++) {
			// one quarter turn counter-clockwise
			int[] turned = new int[argb.length];
			for (int row = 0; row < height; row++)
				for (int col = 0; col < width; col++)
					turned[(width - 1 - col) * height + row] = argb[row * width + col];
			argb = turned;
			int w = width;
			width = height;
			height = w;
		}
		// As on the phone, only the part inside the clip is drawn; the emulator's drawRGB throws for
		// pixels off the screen.
		int cx = Math.max(x, graphics.getClipX()), cy = Math.max(y, graphics.getClipY());
		int cr = Math.min(x + width, graphics.getClipX() + graphics.getClipWidth());
		int cb = Math.min(y + height, graphics.getClipY() + graphics.getClipHeight());
		if (cr <= cx || cb <= cy)
			return;
		graphics.drawRGB(argb, (cy - y) * width + (cx - x), width, cx, cy, cr - cx, cb - cy, true);
	}
}

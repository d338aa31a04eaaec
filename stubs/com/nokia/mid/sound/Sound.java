/*
 * Stand-in for the phone's Nokia sound API, which no registry serves. The emulated phone has no
 * speaker for it: a sound keeps its data and volume and plays silently.
 */
package com.nokia.mid.sound;

public class Sound {
	private final byte[] data;
	private int gain = 255;
	private boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		playing = data != null;
	}

	public void stop() {
		playing = false;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}
}

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

/**
 * Test helper: starts one packaged MIDlet suite in headless MicroEmulator and works it as a user
 * does. Keys go in through the emulator's display; the screen, the canvas's static state and the
 * record stores come out. Record stores are files under a fresh home, so they outlive a restart.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static {
		try {
			System.setProperty("java.awt.headless", "true");
			System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	final String suite, midletClass;
	final int width, height;
	MIDlet midlet;
	Class<?> game;

	/** suite: jar name under target/ without ".jar"; canvasClass: the class whose static fields hold the game. */
	Phone(String suite, String midletClass, String canvasClass, int width, int height) throws Exception {
		this.suite = suite;
		this.midletClass = midletClass;
		this.width = width;
		this.height = height;
		start(canvasClass);
	}

	private void start(String canvasClass) throws Exception {
		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "" + width, "" + height, "--appclasspath",
				"target/" + suite + ".jar", midletClass });
		midlet = MIDletBridge.getCurrentMIDlet();
		game = Class.forName(canvasClass, true, midlet.getClass().getClassLoader());
		await("the canvas is shown", () -> current() != null && game.isInstance(current()), 10000);
	}

	/** Leaves the MIDlet as the phone does (destroyApp) and starts it again from the same jar. */
	void restart() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		Thread.sleep(300);
		start(game.getName());
	}

	/** Leaves the MIDlet and forgets every record store, so the next Phone starts as on a new phone. */
	void close() throws Exception {
		if (running())
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		Thread.sleep(300);
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++)
				stores[j].delete();
		}
	}

	/** The phone pauses the MIDlet (pauseApp), as for a call. */
	void pause() {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	/** The phone starts the paused MIDlet again (startApp). */
	void resume() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** True while the game's MIDlet is still the one running (false once it has left). */
	boolean running() {
		try {
			return MIDletBridge.getCurrentMIDlet() == midlet;
		} catch (NullPointerException gone) {
			return false;
		}
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	void press(int key) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(120);
		display().keyReleased(key);
		Thread.sleep(120);
	}

	void press(int key, int times) throws InterruptedException {
		for (int i = 0; i < times; i++)
			press(key);
	}

	void hold(int key, int millis) throws InterruptedException {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(120);
	}

	Object get(String field) throws Exception {
		Field f = game.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	int getInt(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	boolean is(String field) throws Exception {
		return (Boolean) get(field);
	}

	void set(String field, Object value) throws Exception {
		Field f = game.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Waits until the game's loop has begun a new frame (its clock, currentTime, has moved on), so
	 * what the frame that was running did, such as dropping the keys pressed meanwhile, is done.
	 */
	void nextFrame() throws Exception {
		int time = getInt("currentTime");
		await("the next frame", () -> getInt("currentTime") != time, 5000);
	}

	/** Waits until the condition holds; fails naming what was awaited. */
	void await(String what, Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting until " + what);
			Thread.sleep(20);
		}
	}

	/**
	 * The screen as the phone shows it: ARGB, row by row, width pixels a row. It is read on the
	 * display's event thread, between two paints, so no half-drawn frame is seen.
	 */
	int[] screen() {
		final int[] shown = new int[width * height];
		final CountDownLatch read = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage().getRGB(shown, 0, width, 0, 0, width, height);
				read.countDown();
			}
		});
		try {
			if (!read.await(5, TimeUnit.SECONDS))
				throw new AssertionError("the screen could not be read");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return shown;
	}

	/** True when the pixel at x,y differs from the one at bx,by (a background point), on one screen read. */
	boolean differs(int x, int y, int bx, int by) {
		int[] shown = screen();
		return shown[y * width + x] != shown[by * width + bx];
	}

	/** Number of distinct colours in the rectangle, a measure of how much is drawn there. */
	int colours(int x, int y, int w, int h) {
		int[] s = screen();
		java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				seen.add(s[j * width + i]);
		return seen.size();
	}

	/** Record 1 of a record store, or null when the store or record is absent. */
	byte[] record(String store) throws Exception {
		String[] names = RecordStore.listRecordStores();
		if (names == null || !java.util.Arrays.asList(names).contains(store))
			return null;
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}
}

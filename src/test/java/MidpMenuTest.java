import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The menu jobs of the MIDP version, each worked through the real MIDlet as a user does. */
public class MidpMenuTest {
	// Menu ids and item ids of the game's data.
	static final int MAIN = 0, OPTIONS = 1, PAUSE = 2, HOW_TO_PLAY = 3, HELP = 4, ABOUT = 5, WORLDS = 9, LEVELS = 10,
			AWARDS = 11, SCORES = 12;
	static final int NEW_GAME = 1, OPTIONS_ITEM = 3, HELP_ITEM = 4, EXIT = 5, AWARDS_ITEM = 6,
			RESET_SCORES = 7, SCORES_ITEM = 8, SOUND = 10, DELETE_ALL = 11, QUIT = 13, LIGHTS = 17, VOLUME = 18,
			ABOUT_ITEM = 19, ENDLESS = 20, HOW_TO_PLAY_ITEM = 22, RESET_PROGRESS = 25;
	static final int WHITE = 0xffffff, DARK_SEGMENT = 0x444444;

	Phone p;

	@After
	public void close() throws Exception {
		if (p != null)
			p.close();
	}

	@Test
	public void mainMenuIsDrawnWholeAndOffersItsItems() throws Exception {
		p = Midp.toMainMenu();
		// Without a saved game Continue stays hidden.
		assertArrayEquals(new int[] { NEW_GAME, ENDLESS, AWARDS_ITEM, SCORES_ITEM, OPTIONS_ITEM, HELP_ITEM, EXIT }, Midp.items(p));
		// The cursor wraps from the top to Exit and back.
		p.press(Phone.UP);
		until(EXIT, () -> Midp.item(p));
		p.press(Phone.DOWN);
		until(NEW_GAME, () -> Midp.item(p));
		// A submenu shows its title at the top instead of the logo.
		Midp.choose(p, OPTIONS_ITEM);
		p.await("the options", () -> Midp.menu(p) == OPTIONS, 3000);
		assertTrue("title", pixels(0xffe080, 0, 12) > 0);
		assertEquals("no logo", 0, pixels(0xf08000, 0, 34));
	}

	@Test
	public void optionsShowTheirValuesTakeEffectAndAreKept() throws Exception {
		p = Midp.toMainMenu();
		Midp.choose(p, OPTIONS_ITEM);
		p.await("the options", () -> Midp.menu(p) == OPTIONS, 3000);
		assertArrayEquals(new int[] { SOUND, VOLUME, LIGHTS, RESET_SCORES, RESET_PROGRESS, DELETE_ALL }, Midp.items(p));
		byte[] options = (byte[]) p.get("saveData");

		// Sound: "On" turns to "Off" (one letter more), the option byte and the store follow.
		int soundOn = rowPixels(WHITE);
		p.press(Phone.SELECT);
		until((byte) 0, () -> options[0]);
		assertEquals(0, stored("ropt")[0]);
		int soundOff = rowPixels(WHITE);
		assertTrue("Sound shows Off: " + soundOn + " -> " + soundOff, soundOff > soundOn);

		// Volume: right raises it by 8, left lowers it; the bar shows one lit segment per 8.
		p.press(Phone.DOWN);
		until(VOLUME, () -> Midp.item(p));
		assertEquals(48, options[2]);
		int dark48 = rowPixels(DARK_SEGMENT);
		p.press(Phone.RIGHT);
		until((byte) 56, () -> options[2]);
		p.press(Phone.LEFT, 2);
		until((byte) 40, () -> options[2]);
		assertEquals("2 of 8 segments dark at 48, 3 at 40", dark48 * 3, rowPixels(DARK_SEGMENT) * 2);
		// A volume above zero turns the sound back on.
		assertEquals(1, options[0]);
		assertEquals(40, stored("ropt")[2]);

		// Lights: off in the option byte, the store and the phone's backlight.
		p.press(Phone.DOWN);
		until(LIGHTS, () -> Midp.item(p));
		int lightsOn = rowPixels(WHITE);
		p.press(Phone.SELECT);
		until((byte) 0, () -> options[1]);
		assertEquals(0, stored("ropt")[1]);
		int lightsOff = rowPixels(WHITE);
		assertTrue("Lights shows Off", lightsOff > lightsOn);
		Class<?> device = Class.forName("com.nokia.mid.ui.DeviceControl", true, p.game.getClassLoader());
		java.lang.reflect.Field level = device.getDeclaredField("lightLevel");
		level.setAccessible(true);
		until(0, () -> level.getInt(null));

		// After a restart the volume and the lights are as they were left.
		p.restart();
		Midp.toMainMenu(p);
		byte[] kept = (byte[]) p.get("saveData");
		assertEquals(40, kept[2]);
		assertEquals(0, kept[1]);
		Midp.choose(p, OPTIONS_ITEM);
		p.await("the options", () -> Midp.menu(p) == OPTIONS, 3000);
		Midp.moveTo(p, LIGHTS);
		assertEquals("Lights still shows Off", lightsOff, rowPixels(WHITE));
	}

	@Test
	public void highScoresShowBothTablesAndTheRowsAGameWrote() throws Exception {
		p = Midp.toMainMenu();
		Midp.choose(p, SCORES_ITEM);
		p.await("the high scores", () -> Midp.menu(p) == SCORES, 3000);
		// Table 0 (endless) with its default rows, read from and written to store 4200.
		assertEquals(0, p.getInt("selectedEntry"));
		assertTrue(text().startsWith("1. ANN 50,000\n2. BOB 30,000"));
		assertEquals(50000, table("4200").scores[0]);
		// Right and left switch between the tables.
		slide(Phone.RIGHT, 1);
		assertTrue(text().startsWith("1. ANN 600,000\n2. BOB 500,000"));
		assertEquals("BOB", table("4201").names[1]);
		slide(Phone.LEFT, 0);
		assertTrue(text().contains("5. EVE 5,000"));

		// A finished game puts its row at the top of table 1 (store 4201); the table shows it.
		Table story = table("4201");
		story.insert(0, 700000, "ZED");
		story.store("4201");
		slide(Phone.LEFT, 1);
		assertTrue(text().startsWith("1. ZED 700,000\n2. ANN 600,000"));
		assertTrue(text().contains("5. DAN 200,000"));
	}

	@Test
	public void awardsShowIconNameAndTargetPageByPage() throws Exception {
		p = Midp.toMainMenu();
		// The first award won, as a finished game leaves it in the option bytes.
		((byte[]) p.get("saveData"))[17] = 1;
		Midp.choose(p, AWARDS_ITEM);
		p.await("the awards", () -> Midp.menu(p) == AWARDS, 3000);
		assertEquals(0, p.getInt("selectedEntry"));
		assertEquals("You finished Meadow.", text());
		assertEquals("won icon", 20, pixels(0xffd700, 25, 1));
		assertTrue("award name drawn under the icon", pixels(WHITE, 40, 12) > 0);

		slide(Phone.RIGHT, 1);
		assertEquals("Finish Forest.", text());
		assertEquals("locked icon", 20, pixels(0x606060, 25, 1));
		assertEquals(0, pixels(0xffd700, 25, 1));
		slide(Phone.LEFT, 0);
		slide(Phone.LEFT, 18);
		assertEquals("Finish all 60 levels in one run.", text());
		slide(Phone.LEFT, 17);
		assertEquals("Clear 5,000 cells in all.", text());
		for (int entry = 16; entry >= 6; entry--)
			slide(Phone.LEFT, entry);
		assertEquals("Score 20,000 points in Meadow.", text());
	}

	@Test
	public void helpAndAboutScrollTheirLinesSmoothly() throws Exception {
		p = Midp.toMainMenu();
		Midp.choose(p, HELP_ITEM);
		p.await("the help menu", () -> Midp.menu(p) == HELP, 3000);
		assertArrayEquals(new int[] { HOW_TO_PLAY_ITEM, ABOUT_ITEM }, Midp.items(p));
		Midp.choose(p, HOW_TO_PLAY_ITEM);
		p.await("how to play", () -> Midp.menu(p) == HOW_TO_PLAY, 3000);
		assertTrue(text().startsWith("Drop the falling cells"));
		assertTrue(text().endsWith("Right soft key: pause."));
		assertTrue("more lines than the page holds", p.getInt("topLineCount") > 2);
		int arrowY = p.getInt("textBoxY") - 4;
		assertEquals("no up arrow at the top", 0, pixels(0xffff40, arrowY, 1));

		// Down glides one line on over a quarter second, Up glides back.
		int line = ((short[]) p.get("lineTops"))[1] << 10;
		List<Integer> seen = glide(Phone.DOWN, line);
		assertTrue("passes between the lines: " + seen, seen.stream().anyMatch(v -> v > 0 && v < line));
		until(1, () -> p.getInt("topLine"));
		assertEquals("up arrow", 9, pixels(0xffff40, arrowY, 1));
		seen = glide(Phone.UP, 0);
		assertTrue("passes between the lines: " + seen, seen.stream().anyMatch(v -> v > 0 && v < line));
		// Down as far as it goes stops at the last line that still fills the page.
		int last = ((short[]) p.get("lineTops"))[p.getInt("topLineCount") - 1] << 10;
		p.press(Phone.DOWN, p.getInt("topLineCount") + 2);
		p.await("the end of the text", () -> p.getInt("scrollPos") == last, 2000);

		back(HELP, HOW_TO_PLAY_ITEM);
		Midp.choose(p, ABOUT_ITEM);
		p.await("about", () -> Midp.menu(p) == ABOUT, 3000);
		assertEquals("A falling cells puzzle.\nVersion 1.0", text());
		assertEquals("one page", 1, p.getInt("topLineCount"));
		p.press(Phone.DOWN);
		Thread.sleep(300);
		assertEquals(0, p.getInt("scrollPos"));
	}

	@Test
	public void resetScoresAsksThenRestoresBothTables() throws Exception {
		p = Midp.toMainMenu();
		Midp.choose(p, SCORES_ITEM);
		p.await("the high scores", () -> Midp.menu(p) == SCORES, 3000);
		slide(Phone.RIGHT, 1);
		back(MAIN, SCORES_ITEM);
		// Rows that games have written.
		for (String store : new String[] { "4200", "4201" }) {
			Table t = table(store);
			t.insert(0, 900000, "ZED");
			t.store(store);
		}
		Midp.choose(p, OPTIONS_ITEM);
		p.await("the options", () -> Midp.menu(p) == OPTIONS, 3000);
		Midp.choose(p, RESET_SCORES);
		p.await("the question", () -> p.is("confirmOpen"), 2000);
		assertEquals("Reset scores?", p.get("confirmText"));
		p.press(Phone.RIGHT_SOFT);
		until(false, () -> p.is("confirmOpen"));
		assertEquals("ZED", table("4200").names[0]);

		Midp.choose(p, RESET_SCORES);
		p.await("the question", () -> p.is("confirmOpen"), 2000);
		p.press(Phone.SELECT);
		until(false, () -> p.is("confirmOpen"));
		assertEquals(OPTIONS, Midp.menu(p));
		assertEquals(50000, table("4200").scores[0]);
		assertEquals("ANN", table("4200").names[0]);
		assertEquals(600000, table("4201").scores[0]);
		assertEquals(100000, table("4201").scores[4]);
	}

	@Test
	public void continueFollowsTheSaveAndResetProgressClearsIt() throws Exception {
		p = Midp.toMainMenu();
		byte[] options = (byte[]) p.get("saveData");
		startLevelOne();
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> !p.is("inGame") && Midp.menu(p) == PAUSE, 3000);
		// Resetting is not offered during a game.
		Midp.choose(p, OPTIONS_ITEM);
		p.await("the options", () -> Midp.menu(p) == OPTIONS, 3000);
		assertArrayEquals(new int[] { SOUND, VOLUME, LIGHTS, DELETE_ALL }, Midp.items(p));
		back(PAUSE, OPTIONS_ITEM);
		Midp.choose(p, QUIT);
		p.await("the main menu", () -> !p.is("gameLoaded") && Midp.menu(p) == MAIN, 5000);

		// Some progress to lose, and the saved game.
		options[4] = 23;
		options[17] = 1;
		Midp.choose(p, OPTIONS_ITEM);
		p.await("the options", () -> Midp.menu(p) == OPTIONS, 3000);
		Midp.choose(p, RESET_PROGRESS);
		p.await("the question", () -> p.is("confirmOpen"), 2000);
		assertEquals("Reset all progress?", p.get("confirmText"));
		p.press(Phone.SELECT);
		until(false, () -> p.is("confirmOpen"));
		byte[] progress = stored("ropt");
		for (int i = 4; i <= 37; i++)
			assertEquals("option byte " + i, 0, progress[i]);
		p.press(Phone.RIGHT_SOFT);
		p.await("the main menu", () -> Midp.menu(p) == MAIN, 3000);
		assertArrayEquals(new int[] { NEW_GAME, ENDLESS, AWARDS_ITEM, SCORES_ITEM, OPTIONS_ITEM, HELP_ITEM, EXIT }, Midp.items(p));
		// New game goes straight to the worlds, only the first of which is open.
		Midp.choose(p, NEW_GAME);
		p.await("the worlds", () -> Midp.menu(p) == WORLDS, 3000);
		assertEquals(1, p.getInt("unlockedPages"));
	}

	@Test
	public void deleteAllDataAsksDeletesTheStoresAndLeaves() throws Exception {
		p = Midp.toMainMenu();
		Midp.choose(p, SCORES_ITEM);
		p.await("the high scores", () -> Midp.menu(p) == SCORES, 3000);
		back(MAIN, SCORES_ITEM);
		startLevelOne();
		assertNotNull(p.record("4200"));
		assertNotNull(p.record("savegame"));
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> Midp.menu(p) == PAUSE, 3000);
		Midp.choose(p, OPTIONS_ITEM);
		p.await("the options", () -> Midp.menu(p) == OPTIONS, 3000);
		Midp.choose(p, DELETE_ALL);
		p.await("the question", () -> p.is("confirmOpen"), 2000);
		assertEquals("Delete all data?", p.get("confirmText"));
		p.display().keyPressed(Phone.SELECT);
		p.await("the MIDlet to leave", () -> !p.running(), 3000);
		assertNull(p.record("4200"));
		assertNull(p.record("savegame"));
		// The options written on the way out are a new phone's: no saved game is promised.
		assertEquals(0, p.record("ropt")[37]);
	}

	@Test
	public void exitAsksThenLeaves() throws Exception {
		p = Midp.toMainMenu();
		// The right soft key at the main menu asks too; No stays.
		p.press(Phone.RIGHT_SOFT);
		p.await("the question", () -> p.is("confirmOpen"), 2000);
		assertEquals("Exit?", p.get("confirmText"));
		p.press(Phone.RIGHT_SOFT);
		until(false, () -> p.is("confirmOpen"));
		assertTrue(p.running());
		Midp.choose(p, EXIT);
		p.await("the question", () -> p.is("confirmOpen"), 2000);
		p.display().keyPressed(Phone.SELECT);
		p.await("the MIDlet to leave", () -> !p.running(), 3000);
	}

	@Test
	public void backReturnsFromEverySubmenuToItsParent() throws Exception {
		p = Midp.toMainMenu();
		int[][] paths = { { OPTIONS_ITEM, OPTIONS }, { AWARDS_ITEM, AWARDS }, { SCORES_ITEM, SCORES }, { HELP_ITEM, HELP },
				{ NEW_GAME, WORLDS } };
		for (int[] path : paths) {
			Midp.choose(p, path[0]);
			p.await("menu " + path[1], () -> Midp.menu(p) == path[1], 3000);
			if (path[1] == HELP) {
				for (int[] page : new int[][] { { HOW_TO_PLAY_ITEM, HOW_TO_PLAY }, { ABOUT_ITEM, ABOUT } }) {
					Midp.choose(p, page[0]);
					p.await("menu " + page[1], () -> Midp.menu(p) == page[1], 3000);
					back(HELP, page[0]);
				}
			}
			if (path[1] == WORLDS) {
				p.press(Phone.SELECT);
				p.await("the levels", () -> Midp.menu(p) == LEVELS, 3000);
				p.press(Phone.RIGHT_SOFT);
				p.await("the worlds", () -> Midp.menu(p) == WORLDS, 3000);
			}
			back(MAIN, path[0]);
		}
		// In a game the pause menu is the root: its submenus return to it.
		startLevelOne();
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> Midp.menu(p) == PAUSE, 3000);
		Midp.choose(p, OPTIONS_ITEM);
		p.await("the options", () -> Midp.menu(p) == OPTIONS, 3000);
		back(PAUSE, OPTIONS_ITEM);
	}

	/** Awaits the value the program should come to (keys are handled a frame later), then asserts it. */
	void until(Object expected, java.util.concurrent.Callable<Object> actual) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (!expected.equals(actual.call()) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(expected, actual.call());
	}

	/** Right soft key: awaits the parent menu with its cursor on the item that was chosen. */
	void back(int parent, int item) throws Exception {
		p.press(Phone.RIGHT_SOFT);
		p.await("menu " + parent, () -> Midp.menu(p) == parent, 3000);
		assertEquals(item, Midp.item(p));
	}

	/** New game, the first world, its first level: the game starts (and saves). */
	void startLevelOne() throws Exception {
		Midp.choose(p, NEW_GAME);
		p.await("the worlds", () -> Midp.menu(p) == WORLDS, 3000);
		p.press(Phone.SELECT);
		p.await("the levels", () -> Midp.menu(p) == LEVELS, 3000);
		p.press(Phone.SELECT);
		p.await("the game", () -> p.is("inGame") && p.get("floorTiles") != null, 10000);
		// Keys pressed while the game is being entered are dropped at its end, as on the phone.
		Thread.sleep(500);
	}

	/** The text the showing page or table has laid out. */
	String text() throws Exception {
		return (String) p.get("layoutText");
	}

	/** Left or right in awards or high scores: awaits the entry and the end of the slide. */
	void slide(int key, int entry) throws Exception {
		p.press(key);
		p.await("entry " + entry, () -> p.getInt("selectedEntry") == entry && p.getInt("slideDirection") == 0, 3000);
	}

	/** Presses the key and samples the text scroll until it has come to rest at the target. */
	List<Integer> glide(int key, int target) throws Exception {
		List<Integer> seen = new ArrayList<Integer>();
		p.display().keyPressed(key);
		long end = System.currentTimeMillis() + 2000;
		int v;
		do {
			Thread.sleep(5);
			seen.add(v = p.getInt("scrollPos"));
		} while (v != target && System.currentTimeMillis() < end);
		p.display().keyReleased(key);
		assertEquals(target, v);
		return seen;
	}

	/** Pixels of one colour in the selected row of a list menu. */
	int rowPixels(int colour) throws Exception {
		return pixels(colour, p.getInt("cursorBarY"), 10);
	}

	/**
	 * Pixels of one colour in the screen's rows y to y + h - 1, once the latest key has been drawn.
	 * The game draws frame after frame onto the shown screen, so a look may catch one half drawn:
	 * the most of several looks counts.
	 */
	int pixels(int colour, int y, int h) throws Exception {
		Thread.sleep(300);
		int most = 0;
		for (int look = 0; look < 8; look++) {
			int[] shown = p.screen();
			int count = 0;
			for (int i = y * 128; i < (y + h) * 128; i++)
				if (near(colour, shown[i]))
					count++;
			most = Math.max(most, count);
			Thread.sleep(20);
		}
		return most;
	}

	/** The colour drawn for a picture of colour rgb (pictures keep 5-6-5 bits a colour). */
	static boolean near(int rgb, int shown) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((rgb >> shift & 255) - (shown >> shift & 255)) > 8)
				return false;
		return true;
	}

	/** A record store's record 1, read once the program has had time to write it. */
	byte[] stored(String store) throws Exception {
		Thread.sleep(300);
		return p.record(store);
	}

	Table table(String store) throws Exception {
		byte[] record = stored(store);
		assertNotNull(store, record);
		return new Table(record);
	}

	/** A score table record as the game keeps it: 25 ints (score, rank, 0, time, tie; 5 each), 10 strings. */
	static final class Table {
		int[] scores = new int[25];
		String[] names = new String[10];

		Table(byte[] record) throws Exception {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			for (int i = 0; i < 25; i++)
				scores[i] = in.readInt();
			for (int i = 0; i < 10; i++)
				names[i] = in.readUTF();
		}

		/** Moves the rows from slot down by one and puts the new row in slot. */
		void insert(int slot, int score, String name) {
			for (int from = 3; from >= slot; from--) {
				for (int column = 0; column < 5; column++)
					scores[from + 1 + column * 5] = scores[from + column * 5];
				names[from + 1] = names[from];
				names[from + 6] = names[from + 5];
			}
			scores[slot] = score;
			names[slot] = name;
			names[slot + 5] = "";
			for (int i = 0; i < 5; i++)
				scores[i + 5] = i + 1;
		}

		void store(String store) throws Exception {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 25; i++)
				out.writeInt(scores[i]);
			for (int i = 0; i < 10; i++)
				out.writeUTF(names[i]);
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
			} finally {
				rs.closeRecordStore();
			}
		}
	}
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The menu jobs of the large-screen version, each worked as a user works it. Text shows as boxes:
 * font 3 draws a white box every 9 px, so a line of n characters is 9n - 2 px wide.
 */
public class LargeMenuTest {
	static final int WHITE = 0xFFFFFFFF, ROW = 19, MAIN_TOP = 127, SUB_TOP = 50;
	// Main menu rows while no game is saved (Continue hidden).
	static final int NEW_GAME = 0, OPTIONS = 2, AWARDS = 3, SCORES = 4, HELP = 5, EXIT = 6;
	Phone p;

	@After
	public void leave() throws Exception {
		if (p != null)
			p.close();
	}

	@Test
	public void mainMenuSlidesInAndShowsContinueOnlyWithASavedGame() throws Exception {
		p = quiet();
		// The rows slide in from the right, each 50 ms after the one above: Exit, the last, stands
		// centred only once its 500 + 6 * 50 ms have passed (the ease reaches it in the last one).
		until("Exit centred", () -> left(text(p.screen(), MAIN_TOP + 6 * ROW)) == 176 - 9 * 4 / 2 + 1);
		assertTrue("Exit slid in", p.getInt("currentTime") - p.getInt("menuStartTime") >= 500 + 6 * 50 - 1);
		String[] rows = { "New game", "Endless", "Options", "Awards", "High scores", "Help", "Exit" };
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], 9 * rows[i].length() - 2, width(text(MAIN_TOP + i * ROW)));
		assertEquals("no Continue", 0, width(text(MAIN_TOP + 7 * ROW)));
	}

	@Test
	public void optionsShowTakeEffectAndAreKeptAcrossARestart() throws Exception {
		p = Large.toMainMenu(); // with sound
		assertNotNull("menu music plays", p.get("musicPlayer"));
		select(OPTIONS);
		shows(1);
		assertEquals("Sound : On", 9 * 10 - 2, width(text(SUB_TOP)));
		assertEquals("volume 32 of 64", 4, litSegments());
		p.press(Phone.SELECT);
		until("the sound is off and stored", () -> stored(0) == 0);
		assertEquals("Sound : Off", 9 * 11 - 2, width(text(SUB_TOP)));
		select(1, false);
		p.press(Phone.RIGHT);
		until("volume 40 stored", () -> stored(1) == 40);
		assertEquals(5, litSegments());
		p.press(Phone.LEFT, 2);
		until("volume 24 stored", () -> stored(1) == 24);
		assertEquals(3, litSegments());

		p.restart();
		Large.toMainMenu(p, Phone.RIGHT_SOFT); // no to sound this time: the volume stays
		assertNull("no menu music", p.get("musicPlayer"));
		select(OPTIONS);
		shows(1);
		assertEquals("Sound : Off", 9 * 11 - 2, width(text(SUB_TOP)));
		assertEquals(3, litSegments());

		p.restart();
		Large.toMainMenu(p, Phone.SELECT); // yes to sound: the stored volume stays
		assertEquals(24, ((byte[]) p.get("saveData"))[1]);
		select(OPTIONS);
		shows(1);
		assertEquals("Sound : On", 9 * 10 - 2, width(text(SUB_TOP)));
		assertEquals(3, litSegments());
	}

	@Test
	public void highScoresShowTheDefaultTablesAndSwitchWithLeftRight() throws Exception {
		p = quiet();
		select(SCORES);
		shows(12);
		assertEquals("Endless mode", 9 * 12 - 2, width(text(43)));
		assertEquals("five rows", 5, lines(88, 394));
		assertScores(p.record("4200"), 50000, 30000, 20000, 10000, 5000);
		p.press(Phone.RIGHT);
		until("the story table", () -> p.getInt("detailIndex") == 1 && p.getInt("slideState") == 0);
		assertEquals("Story mode", 9 * 10 - 2, width(text(43)));
		assertEquals("five rows", 5, lines(88, 394));
		assertScores(p.record("4201"), 600000, 500000, 325000, 200000, 100000);
		p.press(Phone.LEFT);
		until("the endless table", () -> p.getInt("detailIndex") == 0 && p.getInt("slideState") == 0);
		assertEquals("Endless mode", 9 * 12 - 2, width(text(43)));
	}

	@Test
	public void awardsShowPictureNameAndGoalPageByPage() throws Exception {
		p = quiet();
		select(AWARDS);
		shows(11);
		assertColour("locked picture", 0x505050, pixel(176, 60));
		assertEquals("Meadow complete", 9 * 15 - 2, width(text(96)));
		assertEquals("Clear every level of Meadow.", 9 * 28 - 2, width(text(firstLine(140))));
		p.press(Phone.LEFT);
		until("the last page", () -> p.getInt("detailIndex") == 18 && p.getInt("slideState") == 0);
		assertEquals("Grand finale", 9 * 12 - 2, width(text(96)));
		assertEquals("Play all 60 levels from level 1.", 9 * 32 - 2, width(text(firstLine(140))));
		p.press(Phone.RIGHT);
		until("the first page", () -> p.getInt("detailIndex") == 0 && p.getInt("slideState") == 0);
		p.press(Phone.RIGHT);
		until("the second page", () -> p.getInt("detailIndex") == 1 && p.getInt("slideState") == 0);
		assertEquals("Forest complete", 9 * 15 - 2, width(text(96)));
		assertEquals("Clear every level of Forest.", 9 * 28 - 2, width(text(firstLine(140))));
	}

	@Test
	public void helpAndAboutPagesScrollWithUpAndDown() throws Exception {
		p = quiet();
		select(HELP);
		shows(4);
		select(0);
		shows(5);
		boolean[] top = textRows();
		assertEquals("down arrow", WHITE, pixel(176, 400));
		assertTrue("no up arrow", pixel(176, 44) != WHITE);
		scroll(Phone.DOWN, 1);
		scroll(Phone.DOWN, 2);
		assertEquals("up arrow", WHITE, pixel(176, 44));
		assertFalse("the text moved up", Arrays.equals(top, textRows()));
		scroll(Phone.UP, 1);
		scroll(Phone.UP, 0);
		assertEquals(0, p.getInt("scrollPixels"));
		assertArrayEquals("back at the top", top, textRows());

		p.press(Phone.RIGHT_SOFT);
		shows(4);
		select(3);
		shows(3);
		assertEquals("about text and version line", 4, lines(SUB_TOP, 395));
		p.press(Phone.DOWN);
		Thread.sleep(400);
		assertEquals("a page that fits stays", 0, p.getInt("scrollPixels"));
	}

	@Test
	public void resetScoresAsksThenWritesTheDefaultTables() throws Exception {
		p = quiet();
		store("4200", scores(77777, "ZED")); // as a game left it
		select(SCORES);
		shows(12);
		assertEquals("ZED", ((String[]) p.get("scoreNames"))[0]);
		p.press(Phone.RIGHT_SOFT);
		shows(0);
		select(OPTIONS);
		shows(1);
		select(2);
		until("the question", () -> p.is("confirmOpen"));
		p.press(Phone.SELECT);
		until("back in the options", () -> !p.is("confirmOpen") && Large.menu(p) == 1);
		assertScores(p.record("4200"), 50000, 30000, 20000, 10000, 5000);
		assertScores(p.record("4201"), 600000, 500000, 325000, 200000, 100000);
	}

	@Test
	public void resetProgressAsksThenForgetsTheSavedGame() throws Exception {
		p = quiet();
		startGame();
		quitGame();
		assertEquals(8, p.getInt("entryCount"));
		select(OPTIONS + 1); // below Continue
		shows(1);
		select(3);
		until("the question", () -> p.is("confirmOpen"));
		p.press(Phone.SELECT);
		until("no saved game any more", () -> stored(36) == 0);
		assertEquals("no last level", 0, p.record("ropt")[35]);
		p.press(Phone.RIGHT_SOFT);
		shows(0);
		assertEquals("no Continue", 7, p.getInt("entryCount"));
	}

	@Test
	public void deleteAllDataAsksThenDeletesEverythingAndLeaves() throws Exception {
		p = quiet();
		startGame();
		quitGame();
		select(SCORES + 1); // below Continue; makes the score record
		shows(12);
		p.press(Phone.RIGHT_SOFT);
		shows(0);
		select(OPTIONS + 1);
		shows(1);
		select(4);
		until("the question", () -> p.is("confirmOpen"));
		pressToLeave(Phone.SELECT);
		assertNull(p.record("savegame"));
		assertNull(p.record("4200"));
		byte[] options = p.record("ropt");
		assertTrue("no progress kept", options == null || options[36] == 0 && options[35] == 0);
		p = quiet();
		assertEquals("no Continue after a new start", 7, p.getInt("entryCount"));
	}

	@Test
	public void exitAsksThenLeavesThroughDestroyApp() throws Exception {
		p = quiet();
		select(EXIT);
		until("the question", () -> p.is("confirmOpen"));
		p.press(Phone.RIGHT_SOFT);
		until("No keeps the menu", () -> !p.is("confirmOpen"));
		assertTrue(p.running());
		p.press(Phone.RIGHT_SOFT); // Back on the main menu asks the same
		until("the question", () -> p.is("confirmOpen"));
		pressToLeave(Phone.SELECT);
	}

	@Test
	public void backFromEverySubmenuReturnsToItsParent() throws Exception {
		p = quiet();
		int[][] fromMain = { { OPTIONS, 1 }, { AWARDS, 11 }, { SCORES, 12 }, { HELP, 4 }, { NEW_GAME, 9 } };
		for (int[] sub : fromMain)
			back(sub[0], sub[1], 0);
		select(HELP);
		shows(4);
		int[][] fromHelp = { { 0, 5 }, { 1, 6 }, { 2, 7 }, { 3, 3 } };
		for (int[] sub : fromHelp)
			back(sub[0], sub[1], 4);
		p.press(Phone.RIGHT_SOFT);
		shows(0);
		select(NEW_GAME);
		shows(9);
		back(0, 10, 9);
		p.press(Phone.RIGHT_SOFT);
		shows(0);

		startGame();
		pause();
		back(1, 8, 2); // Options in a game
		back(2, 4, 2); // Help in a game
		p.press(Phone.RIGHT_SOFT); // Back on the pause menu resumes the game
		until("the game again", () -> p.is("inGame"));
	}

	/** Opens the row of the menu shown, checks the submenu, goes back and checks the parent. */
	void back(int row, int submenu, int parent) throws Exception {
		select(row);
		shows(submenu);
		p.press(Phone.RIGHT_SOFT);
		shows(parent);
		assertEquals("selection kept", row, p.getInt(parent == 9 ? "listRow" : "selectedIndex"));
	}

	/** Moves the cursor to the row and picks it. */
	void select(int row) throws Exception {
		select(row, true);
	}

	void select(int row, boolean pick) throws Exception {
		String cursor = Large.menu(p) == 9 || Large.menu(p) == 10 ? "listRow" : "selectedIndex";
		for (int i = 0; i < 12 && p.getInt(cursor) != row; i++) {
			int before = p.getInt(cursor);
			p.press(before < row ? Phone.DOWN : Phone.UP);
			until("the cursor moves", () -> p.getInt(cursor) != before);
		}
		assertEquals(row, p.getInt(cursor));
		if (pick)
			p.press(Phone.SELECT);
	}

	/** One line up or down in a text page, until the text stands still at that line. */
	void scroll(int key, int line) throws Exception {
		p.press(key);
		until("line " + line, () -> p.getInt("scrollLine") == line && (p.getInt("scrollPixels") & 1023) == 0
				&& (line == 0) == (p.getInt("scrollPixels") == 0));
	}

	/** New game, the first world, its first level: the game starts. */
	void startGame() throws Exception {
		select(p.getInt("entryCount") == 8 ? 1 : NEW_GAME);
		if (p.getInt("entryCount") == 8) {
			until("the question", () -> p.is("confirmOpen"));
			p.press(Phone.SELECT);
		}
		shows(9);
		select(0);
		shows(10);
		select(0);
		until("the game", () -> p.is("inGame") && p.is("sessionActive") && !p.is("loadingVisible"));
		Thread.sleep(500); // keys pressed while it loads are dropped
	}

	void pause() throws Exception {
		p.press(Phone.RIGHT_SOFT);
		shows(2);
		assertFalse(p.is("inGame"));
	}

	/** Pause, Quit game, Yes: back in the main menu. */
	void quitGame() throws Exception {
		pause();
		select(3);
		until("the question", () -> p.is("confirmOpen"));
		p.press(Phone.SELECT);
		until("the main menu again", () -> !p.is("inGame") && !p.is("sessionActive") && Large.menu(p) == 0);
	}

	/** Presses a key that leaves the MIDlet (no release: the MIDlet is gone by then); its game thread ends too. */
	void pressToLeave(int key) throws Exception {
		Thread game = (Thread) p.get("gameThread");
		p.display().keyPressed(key);
		until("the MIDlet has left", () -> !p.running());
		until("the game thread has ended", () -> !game.isAlive());
	}

	/** To the main menu without sound (the emulator's music player takes seconds to fail without a sound device). */
	static Phone quiet() throws Exception {
		return Large.toMainMenu(Large.start(), Phone.RIGHT_SOFT);
	}

	/** A byte of the stored options, -1 while none are stored. */
	int stored(int index) throws Exception {
		byte[] options = p.record("ropt");
		return options == null ? -1 : options[index];
	}

	void shows(int menu) throws Exception {
		until("menu " + menu, () -> Large.menu(p) == menu && !p.is("confirmOpen"));
	}

	void until(String what, Callable<Boolean> condition) throws Exception {
		p.await(what, condition, 5000);
	}

	/** The screen once two whole frames 50 ms apart agree, so it no longer moves. */
	int[] screen() throws Exception {
		int[] last = p.screen();
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			int[] now = p.screen();
			if (Arrays.equals(last, now))
				return now;
			last = now;
		}
		return last;
	}

	int pixel(int x, int y) throws Exception {
		return screen()[y * 352 + x];
	}

	/** Which rows from y 50 to 394 hold white (x 22..329, clear of the side arrows). */
	boolean[] textRows() throws Exception {
		int[] s = screen();
		boolean[] rows = new boolean[345];
		for (int j = 0; j < rows.length; j++)
			for (int i = 22; i < 330 && !rows[j]; i++)
				rows[j] = s[(50 + j) * 352 + i] == WHITE;
		return rows;
	}

	/** Lines of white text between y0 and y1. */
	int lines(int y0, int y1) throws Exception {
		boolean[] rows = textRows();
		int count = 0;
		for (int y = y0; y < y1; y++)
			if (rows[y - 50] && (y == y0 || !rows[y - 51]))
				count++;
		return count;
	}

	/** The top of the first line of white text from y on. */
	int firstLine(int y) throws Exception {
		boolean[] rows = textRows();
		while (y < 394 && !rows[y - 50])
			y++;
		return y;
	}

	int[] text(int y) throws Exception {
		return text(screen(), y);
	}

	/** The leftmost and rightmost white pixel of the 16 px text band from y (x 22..329); {-1,-1} when none. */
	static int[] text(int[] s, int y) {
		int min = -1, max = -1;
		for (int j = y; j < y + 16; j++)
			for (int i = 22; i < 330; i++)
				if (s[j * 352 + i] == WHITE) {
					if (min < 0 || i < min)
						min = i;
					max = Math.max(max, i);
				}
		return new int[] { min, max };
	}

	static int left(int[] band) {
		return band[0] < 0 ? 352 : band[0];
	}

	static int width(int[] band) {
		return band[0] < 0 ? 0 : band[1] - band[0] + 1;
	}

	/** Lit segments of the volume bar, the options' second row: "Volume : " then 8 segments of 11 px. */
	int litSegments() throws Exception {
		int[] s = screen();
		int lit = 0;
		int barX = 176 - (9 * 9 + 88) / 2 + 9 * 9;
		for (int i = 0; i < 8; i++)
			if (s[(SUB_TOP + ROW + 8) * 352 + barX + i * 11 + 5] == WHITE)
				lit++;
		return lit;
	}

	/** Images come through 16-bit palettes, so a colour shows up to 7 off in each channel. */
	static void assertColour(String what, int rgb, int shown) {
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(what + " " + Integer.toHexString(shown), Math.abs((rgb >> shift & 255) - (shown >> shift & 255)) < 8);
	}

	static void assertScores(byte[] record, int... expected) throws Exception {
		assertNotNull(record);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
		int[] values = new int[25];
		for (int i = 0; i < 25; i++)
			values[i] = in.readInt();
		assertArrayEquals(expected, Arrays.copyOf(values, 5));
		assertArrayEquals("ranks", new int[] { 1, 2, 3, 4, 5 }, Arrays.copyOfRange(values, 5, 10));
		for (String name : new String[] { "ANNA", "BEN", "CARL", "DORA", "EMIL" })
			assertEquals(name, in.readUTF());
	}

	/** A score table as a game leaves it: a new entry on top of the defaults. */
	static byte[] scores(int top, String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int[] values = { top, 50000, 30000, 20000, 10000, 1, 2, 3, 4, 5 };
		for (int i = 0; i < 25; i++)
			out.writeInt(i < values.length ? values[i] : 0);
		String[] names = { name, "ANNA", "BEN", "CARL", "DORA" };
		for (int i = 0; i < 10; i++)
			out.writeUTF(i < 5 ? names[i] : "");
		return bytes.toByteArray();
	}

	static void store(String name, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		if (rs.getNumRecords() == 0)
			rs.addRecord(data, 0, data.length);
		else
			rs.setRecord(1, data, 0, data.length);
		rs.closeRecordStore();
	}
}

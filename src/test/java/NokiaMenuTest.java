/*
 * Runs the Nokia MIDlet's menus the way a user would. Each test starts the game through
 * Nokia.toMainMenu and keeps the Phone in p. It presses keys and polls the canvas's static fields
 * with await until the expected menu, cursor row or flag appears. It then checks the screen pixels
 * and the "ropt", "4200" and "4201" record stores. After each test, leave() closes the phone,
 * which deletes every record store, so no test sees another's scores or options.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The menu jobs of the Nokia version, each run as a user runs it. */
public class NokiaMenuTest {
	// Menu items (gen/nokia/menus.txt).
	static final int CONTINUE = 0, NEW_GAME = 1, SOUND = 2, BACKLIGHT = 3, OPTIONS = 4, EXIT = 5, HELP = 6, RESET_SCORES = 7,
			AWARDS = 8, HIGH_SCORES = 10, DELETE_ALL = 11, QUIT_GAME = 13, RULES = 17, ENDLESS = 20, ABOUT = 21, RESET_PROGRESS = 25;
	/**
	 * Opaque ARGB values compared against screen() pixels: the cursor bar's colour and the icon's
	 * colour for a won or unwon award.
	 */
	static final int ORANGE = 0xFFFF8800, AWARD_WON = 0xFFFFDD00, AWARD_NOT_WON = 0xFF666666;

	/**
	 * Assigned by each test and reassigned when a test starts a fresh phone, so leave() closes
	 * whichever phone is current.
	 */
	Phone p;

	@After
	public void leave() throws Exception {
		// p is still null when a test fails before its phone starts, so there is nothing to close.
		if (p != null)
			p.close();
	}

	byte[] options() throws Exception {
		return (byte[]) p.get("optionBytes");
	}

	String text() throws Exception {
		return (String) p.get("laidOutText");
	}

	int pixel(int x, int y) {
		// Indexes a 128-pixel-wide row-major screen, so (64, 27) reads index 27*128+64 = 3520;
		// each call takes a new screen read.
		return p.screen()[y * 128 + x];
	}

	/** True when some pixel of row y between x0 and x1 is white (text shows as white boxes). */
	boolean white(int y, int x0, int x1) {
		// Reads the screen once, so every pixel tested comes from the same frame.
		int[] s = p.screen();
		for (int x = x0; x < x1; x++)
			if (s[y * 128 + x] == 0xFFFFFFFF)
				return true;
		return false;
	}

	/** Width of the orange highlight bar on the cursor's row (its top rows, above the text). */
	int highlightWidth() throws Exception {
		int y = p.getInt("menuHighlightY");
		int[] s = p.screen();
		// left starts past the last column and right before the first, so a row with no orange
		// leaves right at -1 and the width is 0.
		int left = 128, right = -1;
		for (int x = 0; x < 128; x++)
			if (s[y * 128 + x] == ORANGE) {
				left = Math.min(left, x);
				right = x;
			}
		// Orange pixels from x 10 through 50 give 50-10+1 = 41.
		return right < 0 ? 0 : right - left + 1;
	}

	/**
	 * Also checks that the parent menu put the cursor back on the row it was opened from.
	 */
	void back(int menu, int slot) throws Exception {
		p.press(Phone.RIGHT_SOFT);
		p.await("back in menu " + menu + " at row " + slot, () -> Nokia.menu(p) == menu && p.getInt("curSlot") == slot, 5000);
	}

	void open(int item, int menu) throws Exception {
		Nokia.choose(p, item);
		p.await("menu " + menu, () -> Nokia.menu(p) == menu, 5000);
	}

	/** Answers the open confirm box with select (yes). */
	void confirm() throws Exception {
		// Pressing before the box shows could send the key to the menu underneath instead.
		p.await("the confirm box", () -> p.is("confirmShowing"), 5000);
		p.press(Phone.SELECT);
	}

	/** Answers the open confirm box with select (yes) where yes leaves the MIDlet, so no key comes up. */
	void yesAndLeave() throws Exception {
		p.await("the confirm box", () -> p.is("confirmShowing"), 5000);
		// press() would send a release and sleep after the MIDlet has left, so only the press is
		// sent.
		p.display().keyPressed(Phone.SELECT);
	}

	@Test
	public void mainMenuIsDrawnWholeAndShowsContinueOnlyWithASavedGame() throws Exception {
		p = Nokia.toMainMenu();
		assertFalse("no Continue without a saved game", Arrays.stream(Nokia.items(p)).anyMatch(i -> i == CONTINUE));
		assertEquals(NEW_GAME, Nokia.item(p));
		// The bar grows to the new row's width: sample it while the animation runs.
		p.await("the highlight has settled", () -> p.getInt("currentTime") > p.getInt("highlightEnd"), 5000);
		int settled = p.getInt("highlightEnd");
		p.display().keyPressed(Phone.DOWN);
		Set<Integer> widths = new HashSet<Integer>();
		long end = System.currentTimeMillis() + 3000;
		// Keeps sampling for up to 3 s while the new animation has not started yet, or while the
		// clock has not passed its end.
		while (System.currentTimeMillis() < end && (p.getInt("highlightEnd") == settled || p.getInt("currentTime") <= p.getInt("highlightEnd"))) {
			// Only samples taken once the cursor is on ENDLESS count, so the old row's bar width
			// is left out.
			if (Nokia.item(p) == ENDLESS)
				widths.add(highlightWidth());
			Thread.sleep(10);
		}
		p.display().keyReleased(Phone.DOWN);
		// After the animation the bar has its final width, which is added as one more distinct
		// width.
		Thread.sleep(200);
		widths.add(highlightWidth());
		assertTrue("the highlight grows through several widths: " + widths, widths.size() >= 3);

		// In play the options leave out the resets; back in the menus they offer them again.
		Nokia.choose(p, NEW_GAME);
		// Menu numbers as these awaits name them: 9 is worlds, 10 is levels, and 2 further down is
		// the pause menu.
		p.await("worlds", () -> Nokia.menu(p) == 9, 5000);
		p.press(Phone.SELECT);
		p.await("levels", () -> Nokia.menu(p) == 10, 5000);
		p.press(Phone.SELECT);
		p.await("in game, its first box shown", () -> p.is("inGame") && p.is("hasDialog"), 20000);
		p.press(Phone.RIGHT_SOFT);
		p.await("pause menu", () -> !p.is("inGame") && Nokia.menu(p) == 2, 10000);
		open(OPTIONS, 1);
		int[] inPlay = Nokia.items(p);
		assertFalse("reset scores hidden in play", Arrays.stream(inPlay).anyMatch(i -> i == RESET_SCORES));
		assertFalse("reset progress hidden in play", Arrays.stream(inPlay).anyMatch(i -> i == RESET_PROGRESS));
		// Row 1 of the pause menu is the Options row just left.
		back(2, 1);
		Nokia.choose(p, QUIT_GAME);
		confirm();
		// gameSetUp must also be false, so the later options list is built with no game in
		// progress.
		p.await("main menu again", () -> !p.is("inGame") && !p.is("gameSetUp") && Nokia.menu(p) == 0, 20000);
		open(OPTIONS, 1);
		int[] inMenu = Nokia.items(p);
		assertTrue("reset scores back after play", Arrays.stream(inMenu).anyMatch(i -> i == RESET_SCORES));
		assertTrue("reset progress back after play", Arrays.stream(inMenu).anyMatch(i -> i == RESET_PROGRESS));
	}

	@Test
	public void optionsSwitchSoundAndBacklightAndKeepThem() throws Exception {
		p = Nokia.toMainMenu();
		// Byte 0 of the options is sound and byte 1 is backlight; 1 means on.
		assertEquals(1, options()[0]);
		open(OPTIONS, 1);
		assertEquals(SOUND, Nokia.item(p));
		p.await("the highlight has settled", () -> p.getInt("currentTime") > p.getInt("highlightEnd"), 5000);
		int on = highlightWidth();
		p.press(Phone.SELECT);
		p.await("sound off", () -> options()[0] == 0, 3000);
		// The change is written to record 1 of "ropt" at once, not only when the MIDlet leaves.
		assertEquals(0, p.record("ropt")[0]);
		p.await("the row reads Off, wider than On", () -> highlightWidth() > on, 3000);

		p.press(Phone.DOWN);
		p.await("backlight row", () -> Nokia.item(p) == BACKLIGHT, 3000);
		assertEquals(1, options()[1]);
		// The light level starts at 100, the stub's starting value, and drops to 0 once backlight
		// is switched off.
		assertEquals(100, light());
		p.press(Phone.SELECT);
		p.await("backlight off", () -> options()[1] == 0, 3000);
		assertEquals(0, p.record("ropt")[1]);
		assertEquals(0, light());

		// restart keeps the record store files, so the switched-off backlight must come back from
		// "ropt".
		p.restart();
		p.await("options read back", () -> p.get("optionBytes") != null && p.is("inIntro"), 15000);
		assertEquals(0, options()[1]);
		p.await("the light stays off", () -> light() == 0, 10000);
	}

	/** The level the phone's backlight was last set to. */
	int light() throws Exception {
		// The class is loaded through the game's class loader, so the static field read is the one
		// the game's calls set.
		Class<?> c = Class.forName("com.nokia.mid.ui.DeviceControl", true, p.game.getClassLoader());
		java.lang.reflect.Field f = c.getDeclaredField("lightLevel");
		f.setAccessible(true);
		return f.getInt(null);
	}

	@Test
	public void soundOffInPlayStopsTheSound() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.choose(p, ENDLESS);
		p.await("in game, its first box shown", () -> p.is("inGame") && p.is("hasDialog"), 20000);
		Object[] sounds = (Object[]) p.get("sounds");
		// A sound is playing (the level-complete jingle in slot 0).
		Object jingle = sounds[0];
		// Started by reflection on the sound object's own class, so the stub's playing flag
		// becomes true before the test pauses.
		jingle.getClass().getMethod("play", int.class).invoke(jingle, 1);
		// A current sound id; switching sound off must reset it to -1 as well as stop the jingle.
		p.set("soundId", 4);
		p.press(Phone.RIGHT_SOFT);
		p.await("pause menu", () -> !p.is("inGame") && Nokia.menu(p) == 2, 10000);
		open(OPTIONS, 1);
		p.press(Phone.SELECT);
		p.await("sound off", () -> options()[0] == 0, 3000);
		assertEquals(-1, p.getInt("soundId"));
		java.lang.reflect.Field playing = jingle.getClass().getDeclaredField("playing");
		playing.setAccessible(true);
		assertFalse("the jingle stopped", playing.getBoolean(jingle));
	}

	@Test
	public void highScoresShowBothTablesAndTheStoredRows() throws Exception {
		p = Nokia.toMainMenu();
		open(HIGH_SCORES, 12);
		// The endless table (record "4200") opens first at detailIndex 0; the story table is page
		// 1 (record "4201").
		p.await("endless table", () -> text() != null && text().contains("50,000"), 5000);
		assertEquals(0, p.getInt("detailIndex"));
		assertTrue(text(), text().contains("Anna") && text().contains("5,000") && !text().contains("600,000"));
		assertArrayEquals(new int[] { 50000, 30000, 20000, 10000, 5000 }, Nokia.scores(p.record("4200")));
		p.press(Phone.RIGHT);
		// Waiting first for the slide to start keeps the next await from passing on the state it
		// had before the key took effect.
		p.await("the page slides", () -> p.getInt("slideState") != 0, 3000);
		p.await("story table", () -> p.getInt("detailIndex") == 1 && p.getInt("slideState") == 0, 5000);
		assertTrue(text(), text().contains("600,000") && text().contains("100,000") && text().contains("Eve"));
		assertArrayEquals(new int[] { 600000, 500000, 325000, 200000, 100000 }, Nokia.scores(p.record("4201")));
		p.press(Phone.LEFT);
		p.await("endless table again", () -> p.getInt("detailIndex") == 0 && p.getInt("slideState") == 0, 5000);

		// A row a finished story game wrote shows in the story table.
		Nokia.writeRecord("4201", Nokia.scoreTable(new int[] { 700000, 600000, 500000, 325000, 200000 },
				new String[] { "Zed", "Anna", "Ben", "Cleo", "Dan" }));
		p.press(Phone.RIGHT);
		p.await("story table", () -> p.getInt("detailIndex") == 1 && p.getInt("slideState") == 0, 5000);
		assertTrue(text(), text().contains("Zed") && text().contains("700,000"));
		// Row 3 of the main menu is High scores.
		back(0, 3);
	}

	@Test
	public void awardsShowNineteenPagesWithIconNameAndTarget() throws Exception {
		p = Nokia.toMainMenu();
		// Award 6 (World 1 score) won: the game keeps that in its options, stored in "ropt" on the way out.
		options()[16 + 6] = 1;
		p.restart();
		Nokia.toMainMenu(p);
		open(AWARDS, 11);
		// 12 + 2 + 3 + 10 = row 27, at the icon's middle.
		int iconY = 12 + 2 + 3 + 10; // the middle of the icon under the title
		p.await("first award", () -> "Finish all levels of World 1.".equals(text()), 5000);
		p.await("its icon: not won", () -> pixel(64, iconY) == AWARD_NOT_WON, 5000);
		// Left on the first page wraps round to the last, index 18.
		p.press(Phone.LEFT);
		p.await("the last award", () -> p.getInt("detailIndex") == 18 && p.getInt("slideState") == 0, 5000);
		assertEquals("Finish all 60 levels in one go.", text());
		Set<String> texts = new HashSet<String>();
		texts.add(text());
		// From page 18, Right wraps to 0. Pages 0 to 17 then arrive in order, and next is a final
		// copy the lambda can capture.
		for (int page = 0; page < 18; page++) {
			int next = page;
			p.press(Phone.RIGHT);
			p.await("award " + next, () -> p.getInt("detailIndex") == next && p.getInt("slideState") == 0, 5000);
			texts.add(text());
			if (page == 6) {
				assertEquals("You scored 30,000 points in World 1!", text());
				p.await("its icon: won", () -> pixel(64, iconY) == AWARD_WON, 5000);
			}
			if (page == 12)
				assertEquals("Reach multiplier x4.", text());
			if (page == 17)
				assertEquals("Clear 10,000 cells.", text());
		}
		// The 19 texts, page 18 included, must all differ.
		assertEquals("19 awards, each its own text", 19, texts.size());
		// Row 12+2+3+20+6 = 43, checked from x 30 up to 97.
		p.await("the name under the icon", () -> white(12 + 2 + 3 + 20 + 6, 30, 98), 3000);
		back(0, 2);
	}

	@Test
	public void helpAndAboutPagesScrollLineByLine() throws Exception {
		p = Nokia.toMainMenu();
		open(HELP, 8);
		open(RULES, 3);
		p.await("rules text", () -> text() != null && text().startsWith("Pieces of three"), 5000);
		// pageIndex counts lines scrolled, not screens.
		assertTrue("the rules take more than one screen", p.getInt("pageCount") > 1);
		assertEquals(0, p.getInt("pageIndex"));
		p.press(Phone.DOWN);
		p.await("one line down", () -> p.getInt("pageIndex") == 1, 3000);
		// 20 presses are more than the remaining lines, so the index must stop at pageCount - 1.
		p.press(Phone.DOWN, 20);
		p.await("stops at the last line", () -> p.getInt("pageIndex") == p.getInt("pageCount") - 1, 3000);
		p.press(Phone.UP);
		p.await("one line up", () -> p.getInt("pageIndex") == p.getInt("pageCount") - 2, 3000);
		back(8, 0);
		open(ABOUT, 4);
		p.await("about text", () -> text() != null && text().startsWith("Puzzle"), 5000);
		p.await("title drawn", () -> white(6, 40, 88), 3000);
		back(8, 3);
	}

	@Test
	public void backReturnsToTheParentWithTheCursorWhereItWas() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.choose(p, NEW_GAME);
		p.await("worlds", () -> Nokia.menu(p) == 9, 5000);
		p.press(Phone.DOWN);
		p.await("world 2", () -> p.getInt("listCursor") == 1, 3000);
		p.press(Phone.SELECT);
		// A locked world leaves the list open. The pause gives a menu change time to show if one
		// were to happen.
		Thread.sleep(300);
		assertEquals("world 2 is locked", 9, Nokia.menu(p));
		p.press(Phone.UP);
		p.await("world 1", () -> p.getInt("listCursor") == 0, 3000);
		p.press(Phone.SELECT);
		p.await("levels", () -> Nokia.menu(p) == 10, 5000);
		p.press(Phone.DOWN, 2);
		p.await("level 3", () -> p.getInt("listCursor") == 2, 3000);
		p.press(Phone.SELECT);
		Thread.sleep(300);
		assertFalse("level 3 is locked", p.is("leavingMenu"));
		p.press(Phone.RIGHT_SOFT);
		// listCursor + listTop is 0 only with world 1 back at the top, where the worlds list was
		// left.
		p.await("worlds again", () -> Nokia.menu(p) == 9 && p.getInt("listCursor") + p.getInt("listTop") == 0, 5000);
		back(0, 0);
		assertEquals(NEW_GAME, Nokia.item(p));
		open(OPTIONS, 1);
		p.press(Phone.DOWN, 2);
		p.await("third row", () -> p.getInt("curSlot") == 2, 3000);
		back(0, 4);
		open(HELP, 8);
		p.press(Phone.DOWN);
		p.await("controls row", () -> p.getInt("curSlot") == 1, 3000);
		p.press(Phone.SELECT);
		p.await("controls page", () -> Nokia.menu(p) == 6, 5000);
		back(8, 1);
		back(0, 5);
	}

	@Test
	public void resetScoresAndProgress() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.writeRecord("4200", Nokia.scoreTable(new int[] { 90000, 50000, 30000, 20000, 10000 },
				new String[] { "Zed", "Anna", "Ben", "Cleo", "Dan" }));
		open(OPTIONS, 1);
		Nokia.choose(p, RESET_SCORES);
		confirm();
		// The endless table returns to its starting rows, with 50,000 on top; the story table
		// stays at its own starting rows.
		p.await("scores reset", () -> Nokia.scores(p.record("4200"))[0] == 50000, 5000);
		assertArrayEquals(new int[] { 600000, 500000, 325000, 200000, 100000 }, Nokia.scores(p.record("4201")));
		assertFalse(p.is("confirmShowing"));
		assertEquals(1, Nokia.menu(p));

		byte[] progress = options();
		// The progress bytes 3 to 35 are set directly in the live options array; the loop below
		// expects all of them to be 0 afterwards.
		progress[3] = 23; // levels up to 24 open
		progress[16] = 1; // an award won
		progress[35] = 24;
		Nokia.choose(p, RESET_PROGRESS);
		p.await("asks first", () -> p.is("confirmShowing"), 5000);
		assertEquals("Reset all progress? Levels and awards will be locked again.", p.get("pendingText"));
		// Until yes is pressed, the progress is unchanged.
		assertEquals(23, options()[3]);
		p.press(Phone.SELECT);
		p.await("progress reset", () -> p.record("ropt")[3] == 0 && !p.is("confirmShowing"), 5000);
		byte[] stored = p.record("ropt");
		for (int i = 3; i < 36; i++)
			assertEquals("byte " + i, 0, stored[i]);
		// Byte 1, the backlight setting, survives the progress reset.
		assertEquals(1, stored[1]);
		assertEquals(1, p.getInt("levelPageCount"));
	}

	@Test
	public void deleteAllDataAndExit() throws Exception {
		p = Nokia.toMainMenu();
		open(HIGH_SCORES, 12);
		// Opening the high scores is what writes the score records this test then expects deleted.
		p.await("score tables stored", () -> p.record("4200") != null, 5000);
		back(0, 3);
		// Progress the game keeps in its options: levels up to 24 open, an award won.
		options()[3] = 23;
		options()[16] = 1;
		open(OPTIONS, 1);
		Nokia.choose(p, DELETE_ALL);
		p.await("asks first", () -> p.is("confirmShowing"), 5000);
		// Right soft answers no, and the MIDlet keeps running.
		p.press(Phone.RIGHT_SOFT);
		p.await("no: the box closes", () -> !p.is("confirmShowing"), 3000);
		assertTrue(p.running());
		Nokia.choose(p, DELETE_ALL);
		yesAndLeave();
		p.await("the MIDlet has left", () -> !p.running(), 5000);
		assertNull(p.record("4200"));
		assertNull(p.record("4201"));
		// The next start is a new phone's: nothing open, nothing won.
		p = Nokia.toMainMenu();
		assertEquals(0, options()[3]);
		assertEquals(0, options()[16]);
		assertEquals(1, options()[1]);
	}

	@Test
	public void exitAsksThenLeaves() throws Exception {
		p = Nokia.toMainMenu();
		// Right soft on the main menu asks whether to exit.
		p.press(Phone.RIGHT_SOFT);
		p.await("asks first", () -> p.is("confirmShowing"), 5000);
		p.press(Phone.RIGHT_SOFT);
		p.await("no: the box closes", () -> !p.is("confirmShowing"), 3000);
		assertTrue(p.running());
		assertEquals(0, Nokia.menu(p));
		Nokia.choose(p, EXIT);
		yesAndLeave();
		p.await("the MIDlet has left", () -> !p.running(), 5000);
	}
}

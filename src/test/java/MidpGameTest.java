/*
 * Drives the MIDP game through its menus and keys and checks what it does. Each test calls
 * start(), which reaches the main menu through the shared Midp helpers with the sound option byte
 * cleared. It then writes game fields by name through Phone, such as board cells, queued colours,
 * level number and score, and waits for the states that should follow. Waits use timeouts because
 * the game runs its own frames. The one Phone is kept in a field so close() can shut it after
 * every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game itself in the MIDP version, driven through its menus and keys. */
public class MidpGameTest {
	private Phone p;

	/**
	 * Runs after each test. p stays null if the test failed before start() assigned it, so the
	 * check avoids a NullPointerException that would hide the first failure.
	 */
	@After
	public void close() throws Exception {
		if (p != null)
			p.close();
	}

	/** The main menu with the sound off, so no player holds the game up. */
	private Phone start() throws Exception {
		// p is assigned before saveData is touched, so close() still runs if the next line throws.
		// Byte 0 of saveData is the sound switch that the options menu flips.
		p = Midp.toMainMenu();
		((byte[]) p.get("saveData"))[0] = 0;
		return p;
	}

	/**
	 * The tests write into this array and then expect the game to act on those cells, so they need
	 * the array the game itself reads.
	 */
	private int[] cells() throws Exception {
		return (int[]) p.get("blocks");
	}

	/** Empties every coloured cell, keeping the walls. */
	private void clearBoard() throws Exception {
		// Only values 1 to 99 are cleared. Zero and negative cells stay, and so do values of 100
		// and above, which includes the 1100 cells that fillTop writes.
		int[] b = cells();
		for (int i = 0; i < 240; i++)
			if (b[i] > 0 && b[i] < 100)
				b[i] = 0;
	}

	/** Fills the top rows with cells that count down before they take part, as a full board does. */
	private void fillTop() throws Exception {
		int[] b = cells();
		// Cells 16 to 47, 32 in all. Only empty cells get 1100, so anything already there is left
		// as it was.
		for (int i = 16; i < 48; i++)
			if (b[i] == 0)
				b[i] = 1100;
	}

	private void quitFromPause() throws Exception {
		p.press(Phone.RIGHT_SOFT);
		// Menu 2 is the pause menu. Three presses of Down from its first row reach the row that
		// leaves the game.
		p.await("the pause menu", () -> Midp.menu(p) == 2, 5000);
		p.press(Phone.DOWN, 3);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("inGame") && Midp.menu(p) == 0, 10000);
	}

	@Test
	public void newGameGoesThroughWorldAndLevel() throws Exception {
		start();
		p.press(Phone.SELECT);
		p.await("the worlds", () -> Midp.menu(p) == 9, 5000);
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		// The assertion follows Select directly, so it checks that the menu has not already
		// changed. The level check below waits 300 ms first, which gives the game a frame to
		// react.
		assertEquals("world 2 is locked", 9, Midp.menu(p));
		p.press(Phone.UP);
		p.press(Phone.SELECT);
		p.await("the levels", () -> Midp.menu(p) == 10, 5000);
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		Thread.sleep(300);
		assertEquals("level 2 is locked", 10, Midp.menu(p));
		assertFalse(p.is("inGame"));
		p.press(Phone.UP);
		p.press(Phone.SELECT);
		Midp.dialog(p);
		assertEquals(1, p.getInt("levelNumber"));
		assertEquals("the mode 1 intro", 4, p.getInt("mode"));
		// saveData byte 37 marks that a saved game exists. The last-level test expects it back at
		// 0.
		assertEquals("a new game is saved at once", 1, ((byte[]) p.get("saveData"))[37]);

		quitFromPause();
		// The saved game makes Continue the first row, so one Down reaches New game. That is why
		// New game now asks first.
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		assertTrue("New game asks first when a save exists", p.is("confirmOpen"));
		assertEquals(((String[]) p.get("stringTable"))[98], p.get("confirmText"));
		p.press(Phone.SELECT);
		p.await("the worlds after yes", () -> Midp.menu(p) == 9, 5000);
	}

	@Test
	public void piecesMoveLandAndGroupsPop() throws Exception {
		start();
		Midp.newGame(p);
		// a blast (34) in a group of four of colour 3 with a colour 4 cell beside it; three cells of
		// colour 1 on the right and one of colour 2 that stays; the next piece is 1, 1, 2
		int[] b = cells();
		clearBoard();
		b[225] = 34;
		b[227] = b[229] = b[231] = b[233] = 3;
		b[210] = 4;
		b[235] = b[237] = b[239] = 1;
		b[222] = 2;
		// Slots 3 to 5 hold the piece queued next. After play() they have moved into slots 0 to 2,
		// as the assertion below shows.
		int[] next = (int[]) p.get("nextPieces");
		next[3] = 1;
		next[4] = 1;
		next[5] = 2;
		Midp.play(p);
		assertEquals("the group popped", 0, b[229]);
		assertEquals("the blast took the cell beside it", 0, b[210]);
		assertTrue(p.getInt("gameScore") > 0);
		// 24 is the cell where a new piece appears. Right and left move it by one cell, to 25 and
		// back.
		assertEquals(24, p.getInt("pieceCell"));
		assertArrayEquals(new int[] { 1, 1, 2 }, java.util.Arrays.copyOf(next, 3));

		Midp.tap(p, Phone.RIGHT);
		p.await("moved right", () -> p.getInt("pieceCell") == 25, 2000);
		Midp.tap(p, Phone.LEFT);
		p.await("moved left", () -> p.getInt("pieceCell") == 24, 2000);
		Midp.tap(p, Phone.UP);
		// Each Up changes the sign of pieceTurn and reorders the three colours: 1,1,2 becomes
		// 2,1,1 and then 1,2,1. Select instead swaps slots 1 and 2.
		p.await("flipped", () -> p.getInt("pieceTurn") == -1, 2000);
		assertArrayEquals(new int[] { 2, 1, 1 }, java.util.Arrays.copyOf(next, 3));
		Midp.tap(p, Phone.UP);
		p.await("flipped back", () -> p.getInt("pieceTurn") == 1, 2000);
		assertArrayEquals(new int[] { 1, 2, 1 }, java.util.Arrays.copyOf(next, 3));
		Midp.tap(p, Phone.SELECT);
		p.await("swapped", () -> next[1] == 1 && next[2] == 2, 2000);
		Midp.tap(p, Phone.SELECT);
		p.await("swapped back", () -> next[1] == 2 && next[2] == 1, 2000);

		// the preview shows the queued piece: its first cell in colour 2, then in colour 1
		p.await("the piece is below the preview", () -> p.getInt("pieceCell") >= 40, 10000);
		// Pixel (63, 13) on the 128-pixel-wide screen lies in the preview. The 300 ms waits let a
		// frame draw each colour before it is sampled.
		next[3] = 2;
		Thread.sleep(300);
		int shown = p.screen()[13 * 128 + 63];
		next[3] = 1;
		Thread.sleep(300);
		assertTrue("the preview is drawn", p.screen()[13 * 128 + 63] != shown);

		// three groups in a row before: this fourth one raises the difficulty to 2
		p.set("chainStreak", 3);
		int score = p.getInt("gameScore");
		int budget = p.getInt("levelBonus");
		Midp.tap(p, Phone.DOWN);
		assertTrue(p.is("fastDrop"));
		p.await("the piece has landed and popped five cells", () -> b[239] == 0 && b[216] == 0, 10000);
		p.await("the piece's left cell stays", () -> b[231] == 2, 3000);
		assertEquals(2, p.getInt("difficulty"));
		p.await("the pickup flies into the preview", () -> next[3] == 33, 10000);
		p.await("the points counted", () -> p.getInt("pendingPoints") == 0, 5000);
		assertEquals("5 cells x 20 x chain 1 x difficulty 2", 200, p.getInt("gameScore") - score);
		assertEquals("the gauge budget shrinks by the cells", budget - 5, p.getInt("levelBonus"));
		p.await("the gauge drains", () -> p.getInt("progress") < 50, 5000);
	}

	/** A colour bomb takes every colour of a full queue, a cell far off too, and leaves the queue empty. */
	@Test
	public void aColourBombEmptiesAFullColourQueue() throws Exception {
		start();
		Midp.newGame(p);
		int[] b = cells();
		clearBoard();
		b[227] = b[229] = b[233] = 3;
		b[231] = 36;
		b[237] = 1;
		b[239] = 3; // apart from the group, of a colour not queued: the level goes on
		byte[] queue = (byte[]) p.get("bombColors");
		// The eight bytes of bombColors are already all filled. Cell 237 holds colour 1, which is
		// in the queue, so the bomb takes it. Cell 239 holds colour 3, which is not queued, so it
		// stays.
		System.arraycopy(new byte[] { 1, 2, 4, 5, 6, 7, 8, 1 }, 0, queue, 0, 8); // eight groups matched before
		Midp.play(p);
		assertEquals("the bomb went off", 0, b[231]);
		assertEquals("the far cell of a queued colour went too", 0, b[237]);
		assertEquals(3, b[239]);
		assertArrayEquals(new byte[8], queue);
	}

	@Test
	public void clearedLevelTalliesAwardsAndGoesOn() throws Exception {
		start();
		Midp.newGame(p);
		// the tenth level, in mode 2 with the key already in the bottom row: its end brings the
		// area award and the first tier
		p.set("levelNumber", 10);
		p.set("levelType", 2);
		cells()[231] = 39;
		// The level-complete dialog (23), or the tally (19 to 22, then 27) it may have gone on to.
		boolean[] banner = { false };
		// The lambda runs on every poll. It records any moment the award banner is showing,
		// because the banner can come and go between polls. It presses Select only on dialogs
		// below mode 19, so the tally of modes 19 to 22 and 27 is left to run on its own.
		p.await("the level-complete dialog", () -> {
			banner[0] |= p.getInt("awardBannerTime") > 0;
			int mode = p.getInt("mode");
			if (p.is("dialogActive") && p.getInt("dialogStep") == 2 && mode < 19)
				p.press(Phone.SELECT);
			return p.is("dialogActive") && (mode >= 19 && mode <= 23 || mode == 27);
		}, 30000);
		// Every cell ends as 0 or 100, so no coloured cell is left and the key cell 39 is gone.
		for (int c : cells())
			assertTrue("the board was cleared and the key has left", c == 0 || c == 100);
		assertTrue("an award banner was shown", banner[0]);
		assertEquals("area award 1", 1, ((byte[]) p.get("saveData"))[17]);
		p.await("the tally has run", () -> p.getInt("mode") == 27, 20000);
		// 104 × 25 = 2600, and that equals the whole score, so the bonus is all that was scored.
		assertEquals("the gauge is paid at 25 a unit", 104 * 25, p.getInt("bonusAmount"));
		assertEquals(2600, p.getInt("gameScore"));
		p.press(Phone.SELECT);
		p.await("the tier dialog", () -> p.getInt("mode") == 17 && p.getInt("dialogStep") == 2, 10000);
		assertEquals(1, ((byte[]) p.get("saveData"))[11]);
		p.press(Phone.SELECT);
		p.await("the next level's header", () -> p.getInt("mode") == 3 && p.getInt("dialogStep") == 2, 15000);
		assertEquals(11, p.getInt("levelNumber"));
		assertTrue(((String) p.get("headerText")) != null);
		Midp.play(p);
	}

	@Test
	public void pauseResumesOrQuitsAndSaves() throws Exception {
		start();
		Midp.newGame(p);
		Midp.play(p);
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> Midp.menu(p) == 2 && !p.is("inGame"), 5000);
		// The board and the piece cell are copied here, before Resume, to show that pausing
		// changes neither.
		int[] board = cells().clone();
		int row = p.getInt("pieceCell");
		p.press(Phone.SELECT);
		p.await("play again", () -> p.is("inGame"), 5000);
		assertArrayEquals(board, cells());
		assertEquals(row, p.getInt("pieceCell"));

		// The phone pausing and starting the MIDlet again and again ends on the pause menu, which
		// answers keys; Resume goes on with the same level and score.
		p.set("gameScore", 1234);
		// Ten pause and resume pairs in a row must still end on a pause menu that answers keys.
		for (int i = 0; i < 10; i++) {
			p.pause();
			p.resume();
		}
		p.await("paused by the phone", () -> Midp.menu(p) == 2 && !p.is("inGame"), 5000);
		p.press(Phone.DOWN);
		p.await("the pause menu answers", () -> p.getInt("selectedItem") == 1, 3000);
		p.press(Phone.UP);
		p.press(Phone.SELECT);
		p.await("play again", () -> p.is("inGame"), 5000);
		assertEquals(1234, p.getInt("gameScore"));
		assertEquals(1, p.getInt("levelNumber"));
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> Midp.menu(p) == 2 && !p.is("inGame"), 5000);
		p.press(Phone.DOWN, 3);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("inGame") && Midp.menu(p) == 0, 10000);
		byte[] save = p.record("savegame");
		assertNotNull(save);
		// The saved record begins with the score as a big-endian int: 1234 is stored as the bytes
		// 0, 0, 4, 210.
		assertEquals(1234, (save[0] & 0xff) << 24 | (save[1] & 0xff) << 16 | (save[2] & 0xff) << 8 | save[3] & 0xff);
		assertEquals(1, p.record("ropt")[37]);
	}

	@Test
	public void continueResumesTheSavedGame() throws Exception {
		start();
		Midp.newGame(p);
		Midp.play(p);
		p.set("gameScore", 4321);
		p.set("levelNumber", 7);
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> Midp.menu(p) == 2 && !p.is("inGame"), 5000);
		int[] board = cells().clone();
		p.press(Phone.DOWN, 3);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("inGame") && Midp.menu(p) == 0, 10000);
		assertEquals("Continue is the first row now", 0, p.getInt("selectedItem"));
		p.press(Phone.SELECT);
		Midp.dialog(p);
		assertEquals(7, p.getInt("levelNumber"));
		assertEquals(4321, p.getInt("gameScore"));
		for (int i = 0; i < 240; i++)
			assertEquals("cell " + i, Math.max(board[i], 0), cells()[i]);
	}

	/** Endless after the scores were reset while the endless table was the one shown. */
	@Test
	public void endlessPlaysAgainstTheClockUntilTheBoardFills() throws Exception {
		start();
		// Item 8 shows the scores at entry 0, the endless table. The later reset therefore happens
		// while that table was the one last shown.
		Midp.choose(p, 8);
		p.await("the endless table", () -> Midp.menu(p) == 12 && p.getInt("selectedEntry") == 0, 3000);
		p.press(Phone.RIGHT_SOFT);
		p.await("the main menu", () -> Midp.menu(p) == 0, 3000);
		Midp.choose(p, 3);
		p.await("the options", () -> Midp.menu(p) == 1, 3000);
		Midp.choose(p, 7);
		p.await("the reset question", () -> p.is("confirmOpen"), 3000);
		p.press(Phone.SELECT);
		p.await("the scores reset", () -> !p.is("confirmOpen"), 3000);
		p.press(Phone.RIGHT_SOFT);
		p.await("the main menu", () -> Midp.menu(p) == 0, 3000);
		Midp.choose(p, 20);
		Midp.dialog(p);
		assertTrue(p.is("endlessMode"));
		assertEquals("the endless intro", 6, p.getInt("mode"));
		Midp.play(p);
		p.await("the clock runs", () -> p.getInt("endlessTime") > 500, 5000);
		// Setting the clock 100 ms short of 15 s makes the first bump come within one poll instead
		// of after the full wait.
		p.set("endlessTime", 14900);
		p.await("a bump after 15 s", () -> p.getInt("endlessStep") == 1, 5000);
		assertEquals(68, p.getInt("baseFallSpeed"));
		p.set("endlessStep", 3);
		// With three bumps already counted, the next one is the fourth, and the check expects it
		// to bring the colour count to 6.
		p.set("endlessTime", 59900);
		p.await("every fourth bump adds a colour", () -> p.getInt("colorCount") == 6, 5000);

		p.set("gameScore", 6000); // more than the lowest endless score, 5000
		fillTop();
		p.await("the board floods", () -> p.getInt("mode") == 12 && p.is("isGameOver"), 20000);
		assertTrue(p.is("runOver"));
		Midp.dialog(p);
		p.press(Phone.SELECT);
		p.await("the name entry", () -> p.is("enteringName"), 10000);
		p.press(Phone.SELECT);
		p.await("back in the menus", () -> !p.is("inGame") && Midp.menu(p) >= 0, 10000);
		// After this run the top row still holds 50000, so the 6000 score went to a lower row.
		assertEquals("the endless table's top row", 50000, ((int[]) p.get("scoreTable"))[0]);
	}

	@Test
	public void gameOverRetriesOrEntersANameForTheTable() throws Exception {
		start();
		Midp.newGame(p);
		Midp.play(p);
		fillTop();
		p.await("game over", () -> p.getInt("mode") == 12 && p.is("isGameOver"), 20000);
		Midp.dialog(p);
		p.press(Phone.SELECT);
		p.await("the same level again", () -> p.getInt("mode") == 0 && !p.is("isGameOver"), 10000);
		assertEquals(1, p.getInt("levelNumber"));

		p.set("gameScore", 700000);
		fillTop();
		p.await("game over again", () -> p.getInt("mode") == 12 && p.is("isGameOver"), 20000);
		Midp.dialog(p);
		p.press(Phone.RIGHT_SOFT);
		p.await("the name entry", () -> p.is("enteringName"), 10000);
		// Two presses of '2', then Right, then '3' give a name of two characters. The assertion
		// checks only its length.
		p.press('2', 2);
		p.press(Phone.RIGHT);
		p.press('3');
		String name = (String) p.get("nameInput");
		assertEquals(2, name.length());
		p.press(Phone.SELECT);
		p.await("the score table", () -> !p.is("inGame") && Midp.menu(p) == 12, 10000);
		int[] table = (int[]) p.get("scoreTable");
		assertEquals(700000, table[0]);
		assertEquals(name, ((String[]) p.get("nameTable"))[0]);
	}

	@Test
	public void lastLevelEndsWithTheCredits() throws Exception {
		start();
		Midp.newGame(p);
		p.set("levelNumber", 60);
		clearBoard();
		p.await("the credits", () -> {
			if (p.is("dialogActive") && p.getInt("dialogStep") == 2 && (p.getInt("mode") < 19 || p.getInt("mode") == 27))
				p.press(Phone.SELECT);
			return p.getInt("mode") == 15;
		}, 30000);
		// Subtraction binds tighter than the shift, so the bound is 123 << 11 = 251904.
		p.await("the credits scroll", () -> p.getInt("endingMode") == 3 && p.getInt("endingY") < 128 - 5 << 11, 10000);
		p.press(Phone.SELECT);
		p.await("the fade ends the game", () -> !p.is("inGame"), 15000);
		assertEquals(0, p.getInt("endingMode"));
		// After the credits the saved-game flag is 0 again, so Continue is no longer promised.
		assertEquals(0, ((byte[]) p.get("saveData"))[37]);
	}
}

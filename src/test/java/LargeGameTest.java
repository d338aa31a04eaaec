import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game of the large-screen version, one job a test, played through the keys. */
public class LargeGameTest {
	Phone p;

	@After
	public void close() throws Exception {
		if (p != null)
			p.close();
	}

	/** Pixels of exactly this colour in a band of rows. */
	int count(int colour, int y, int h) {
		int[] shown = p.screen();
		int n = 0;
		for (int i = y * 352; i < (y + h) * 352; i++)
			if ((shown[i] & 0xffffff) == colour)
				n++;
		return n;
	}

	@Test
	public void newGamePicksWorldAndLevelAndAsksWhenASaveExists() throws Exception {
		p = Large.toMainMenu();
		((byte[]) p.get("saveData"))[3] = 12; // levels up to 13 reached: worlds 1 and 2 open
		p.press(Phone.SELECT);
		p.await("the world list", () -> Large.menu(p) == 9, 5000);
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		p.await("the level list of world 2", () -> Large.menu(p) == 10 && p.getInt("listPage") == 1, 5000);
		Thread.sleep(500);
		// Rows are 19 px apart from y 88: level 13 is written in white body glyphs, level 14 greyed.
		assertTrue("open level in body text", count(0xffffff, 88 + 2 * 19, 19) > 0);
		assertEquals("locked level greyed", 0, count(0xffffff, 88 + 3 * 19, 19));
		assertTrue(p.colours(0, 88 + 3 * 19, 352, 19) > 1);
		p.press(Phone.DOWN, 2);
		p.press(Phone.SELECT);
		p.await("level 13 begins", () -> p.is("inGame") && p.is("dialogShown"), 20000);
		assertEquals(13, p.getInt("levelNo"));
		assertEquals("the game is saved", 1, ((byte[]) p.get("saveData"))[36]);
		assertNotNull(p.record("savegame"));
		// Quit through the pause menu, then New game asks before it drops the saved game.
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> Large.menu(p) == 2, 5000);
		p.press(Phone.DOWN, 3);
		p.press(Phone.SELECT);
		p.await("Quit asks", () -> p.is("confirmOpen"), 5000);
		p.press(Phone.SELECT);
		p.await("the main menu with Continue", () -> !p.is("inGame") && Large.menu(p) == 0, 10000);
		Thread.sleep(500);
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		p.await("New game asks", () -> p.is("confirmOpen"), 5000);
		p.press(Phone.SELECT);
		p.await("the world list", () -> Large.menu(p) == 9, 5000);
	}

	@Test
	public void playMovesTheFallingPiecePopsGroupsAndCounts() throws Exception {
		p = Large.toMainMenu();
		Large.newGame(p, 1);
		// While the intro shows, five gems of colour 1 lie in a row at the bottom, three others
		// apart; three groups have matched before, so this fourth one raises the difficulty.
		Large.setBoard(p, 225, 1, 227, 1, 229, 1, 231, 1, 233, 1, 235, 2, 237, 3, 239, 2);
		p.set("groupStreak", 3);
		Large.ok(p);
		p.await("the group pops", () -> Large.board(p)[225] == 0, 10000);
		assertEquals("difficulty", 2, p.getInt("difficultyLevel"));
		// The group check negates the cells it visits for a moment, so the gem is read once it settles.
		p.await("the gem of colour 2 stays", () -> Large.board(p)[235] == 2, 5000);
		// 5 gems, first round, difficulty 2: 5 * 20 * 1 * 2 points; the bar drains by 5 of 104.
		p.await("the score", () -> p.getInt("gameScore") == 200, 5000);
		p.await("the bar", () -> p.getInt("timeLeft") == 99 && p.getInt("timeBarLength") == 99 * 133 / 104, 5000);
		// Five gems leave a pickup (33, a plain special) that flies into the first next-piece slot;
		// the first one is explained.
		p.await("the pickup lands", () -> ((int[]) p.get("pieceCells"))[3] == 33 && p.getInt("animationState") == 28, 10000);
		// A blast (34) in a group of colour 3 takes the gem of colour 2 next to it as well.
		Large.setBoard(p, 225, 3, 227, 3, 229, 3, 231, 34, 235, 2, 237, 3, 239, 2);
		Large.ok(p);
		p.await("the blast", () -> Large.board(p)[231] == 0 && Large.board(p)[235] == 0, 10000);
		p.await("the gem of colour 3 stays", () -> Large.board(p)[237] == 3, 5000);
		// The next piece falls at cell 24; it moves, turns, swaps and drops fast.
		Large.play(p);
		int[] piece = ((int[]) p.get("pieceCells")).clone();
		int column = p.getInt("pieceCell") & 15;
		Large.tap(p, Phone.LEFT);
		assertTrue("moved left", (p.getInt("pieceCell") & 15) < column);
		Large.tap(p, Phone.UP);
		assertEquals("turned", -1, p.getInt("pieceOrientation"));
		int[] turned = (int[]) p.get("pieceCells");
		assertEquals(piece[2], turned[0]);
		assertEquals(piece[0], turned[2]);
		Large.tap(p, Phone.SELECT);
		assertEquals("swapped", piece[2], ((int[]) p.get("pieceCells"))[0]);
		assertEquals(piece[0], ((int[]) p.get("pieceCells"))[1]);
		p.hold(Phone.DOWN, 200);
		p.await("landed", () -> p.getInt("pieceCell") == -1 || p.getInt("pieceCell") == 24, 5000);
	}

	/** A colour bomb takes every colour of a full queue, a gem far off too, and leaves the queue empty. */
	@Test
	public void aColourBombEmptiesAFullColourQueue() throws Exception {
		p = Large.toMainMenu();
		Large.newGame(p, 1);
		byte[] queue = (byte[]) p.get("clearedColors");
		for (int i = 0; i < 8; i++)
			queue[i] = (byte) (i % 7 + 1); // eight groups of colours 1 to 7 matched before
		// a gem of colour 8, not queued, keeps the level going
		Large.setBoard(p, 225, 3, 227, 3, 229, 3, 231, 36, 239, 1, 237, 8);
		Large.ok(p);
		p.await("the bomb went off", () -> Large.board(p)[231] == 0 && Large.board(p)[239] == 0, 10000);
		assertArrayEquals(new byte[8], queue);
	}

	@Test
	public void aClearedLevelEndsWithItsAwardTallyAndTheNextLevel() throws Exception {
		p = Large.toMainMenu();
		Large.newGame(p, 10);
		// Level 10 (mode 1) is cleared by its last group of four.
		Large.setBoard(p, 229, 1, 231, 1, 233, 1, 235, 1);
		Large.ok(p);
		p.await("the banner of the first world's award", () -> p.getInt("awardBannerTime") > 0, 15000);
		assertEquals(0, p.getInt("awardBannerIndex"));
		assertEquals(1, p.record("ropt")[16]);
		p.await("the results", () -> p.getInt("animationState") >= 19 && p.is("dialogShown"), 10000);
		// The bar left, 140 - 4, pays 25 points a unit at difficulty 1, on top of the 80 of the group.
		p.await("the tally ends and waits", () -> p.getInt("animationState") == 27, 20000);
		assertEquals(136 * 25, p.getInt("tallyValue"));
		assertEquals(80 + 136 * 25, p.getInt("gameScore"));
		p.press(Phone.SELECT);
		p.await("the new tier", () -> p.getInt("animationState") == 17 && p.is("dialogShown"), 10000);
		assertEquals(1, ((byte[]) p.get("saveData"))[10]);
		p.press(Phone.SELECT);
		p.await("level 11 scrolls in", () -> p.getInt("animationState") == 2, 5000);
		p.await("level 11's header", () -> p.getInt("animationState") == 3 && p.is("dialogShown"), 15000);
		assertEquals(11, p.getInt("levelNo"));
		assertEquals("Level 2-1", p.get("message"));
		// Level 11 cleared the same way: select skips its tally and pays the same bonus, once.
		Large.setBoard(p, 229, 1, 231, 1, 233, 1, 235, 1);
		Large.ok(p);
		p.await("level 11's results", () -> p.getInt("animationState") >= 19 && p.getInt("animationState") <= 23 && p.is("dialogShown"), 15000);
		int score = p.getInt("gameScore");
		p.press(Phone.SELECT);
		p.await("the tally skipped", () -> p.getInt("animationState") == 27, 10000);
		assertEquals("the bonus was paid by the skip", 0, p.getInt("timeBonus"));
		assertEquals(score + (144 - 4) * 25, p.getInt("gameScore"));
	}

	@Test
	public void pauseShowsItsMenuResumesTheSameBoardAndQuitSaves() throws Exception {
		p = Large.toMainMenu();
		Large.newGame(p, 1);
		Large.play(p);
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> Large.menu(p) == 2 && !p.is("inGame"), 5000);
		int[] board = Large.board(p).clone();
		int piece = p.getInt("pieceCell");
		p.await("the menu's cursor bar is drawn", () -> p.differs(176, p.getInt("selectionY") + 3, 10, 300), 5000);
		p.press(Phone.DOWN);
		assertEquals(1, p.getInt("selectedIndex"));
		p.press(Phone.UP);
		p.press(Phone.SELECT);
		p.await("the game again", () -> p.is("inGame"), 5000);
		assertArrayEquals(board, Large.board(p));
		assertEquals(piece, p.getInt("pieceCell"));
		// The phone pausing the MIDlet opens the pause menu too, and the game waits until the
		// MIDlet is started again; again and again, it ends on the pause menu, which answers keys,
		// and Resume goes on with the same level and score.
		p.set("gameScore", 1234);
		p.pause();
		assertTrue(p.is("appPaused"));
		assertEquals(2, Large.menu(p));
		for (int i = 0; i < 10; i++) {
			p.resume();
			p.pause();
		}
		p.resume();
		p.await("the pause menu again", () -> Large.menu(p) == 2 && !p.is("inGame") && !p.is("appPaused"), 5000);
		p.press(Phone.DOWN);
		p.await("the pause menu answers", () -> p.getInt("selectedIndex") == 1, 3000);
		p.press(Phone.UP);
		p.press(Phone.SELECT);
		p.await("the game again", () -> p.is("inGame"), 5000);
		assertEquals(1234, p.getInt("gameScore"));
		assertEquals(1, p.getInt("levelNo"));
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> Large.menu(p) == 2 && !p.is("inGame"), 5000);
		// Quit asks, saves the game and goes back to the main menu, now with Continue.
		p.press(Phone.DOWN, 3);
		p.press(Phone.SELECT);
		p.await("Quit asks", () -> p.is("confirmOpen"), 5000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("inGame") && Large.menu(p) == 0, 10000);
		byte[] saved = p.record("savegame");
		assertEquals(992, saved.length);
		assertEquals("level", 1, saved[7]);
		assertEquals(1, p.record("ropt")[36]);
		assertEquals(0, ((short[]) p.get("config"))[2158]);
	}

	@Test
	public void continueResumesTheSavedLevelScoreAndBoard() throws Exception {
		p = Large.toMainMenu();
		Large.newGame(p, 3);
		Large.play(p);
		p.set("gameScore", 4321);
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> Large.menu(p) == 2, 5000);
		int[] board = Large.board(p).clone();
		p.press(Phone.DOWN, 3);
		p.press(Phone.SELECT);
		p.await("Quit asks", () -> p.is("confirmOpen"), 5000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("inGame") && Large.menu(p) == 0, 10000);
		Thread.sleep(500);
		assertEquals("Continue is the first item", 0, p.getInt("selectedIndex"));
		p.press(Phone.SELECT);
		p.await("the saved game", () -> p.is("inGame") && p.is("dialogShown"), 20000);
		assertEquals(3, p.getInt("levelNo"));
		assertEquals(4321, p.getInt("gameScore"));
		assertArrayEquals(board, Large.board(p));
		Large.play(p);
	}

	@Test
	public void endlessRunsOnTimeWithBumpsUntilTheBoardFills() throws Exception {
		p = Large.toMainMenu();
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		p.await("endless begins", () -> p.is("inGame") && p.is("endlessMode") && p.is("dialogShown"), 20000);
		assertEquals(5, p.getInt("colorCount"));
		assertEquals(64, p.getInt("baseFallSpeed"));
		Large.play(p);
		p.await("the clock runs", () -> p.getInt("endlessTime") > 300, 5000);
		// Every 15 s the pieces fall faster; every fourth time a colour comes in instead.
		p.set("endlessTime", 14900);
		p.await("the first bump", () -> p.getInt("baseFallSpeed") == 68, 5000);
		p.set("speedBumps", 3);
		p.set("endlessTime", 59900);
		p.await("a sixth colour", () -> p.getInt("colorCount") == 6, 5000);
		// A gem stuck in the top rows: the next piece has no room, the game is over.
		Large.board(p)[35] = 25;
		p.hold(Phone.DOWN, 1000);
		p.await("the game is over", () -> p.getInt("animationState") == 12 && p.is("dialogShown"), 20000);
		assertTrue(p.is("boardFalling"));
		Large.ok(p);
		p.await("back in the menus", () -> !p.is("inGame") && Large.menu(p) == 0, 10000);
		assertEquals("no save in endless play", null, p.record("savegame"));
	}

	@Test
	public void gameOverFloodsOffersRetryAndQuitsIntoNameEntryAndTheTable() throws Exception {
		p = Large.toMainMenu();
		Large.newGame(p, 1);
		// A locked gem stuck in row 2 leaves the next piece no room.
		Large.setBoard(p, 35, 25, 225, 1, 227, 2, 229, 3);
		Large.start(p);
		p.await("the game is over", () -> p.getInt("animationState") == 12 && p.is("dialogShown"), 15000);
		p.await("the flood empties the board", () -> {
			for (int cell : Large.board(p))
				if (cell != 0 && cell != 100)
					return false;
			return true;
		}, 10000);
		// OK retries the level from a score of 0.
		p.press(Phone.SELECT);
		p.await("the level again", () -> p.getInt("animationState") == 0 && !p.is("boardFalling") && !p.is("dialogShown"), 10000);
		assertEquals(1, p.getInt("levelNo"));
		assertEquals(0, p.getInt("gameScore"));
		Large.play(p);
		Large.board(p)[35] = 25;
		p.hold(Phone.DOWN, 1000);
		p.await("the game is over again", () -> p.getInt("animationState") == 12 && p.is("dialogShown"), 15000);
		// Quit with a score for the table: a name is asked for, typed on the keypad.
		p.set("gameScore", 777777);
		p.set("pendingPoints", 0); // no points still pending from the last drop
		p.press(Phone.RIGHT_SOFT);
		p.await("name entry", () -> p.is("nameEntryActive"), 10000);
		Thread.sleep(300);
		p.press('5');
		p.press(Phone.RIGHT);
		p.press('5', 2);
		assertEquals("JK", p.get("inputText"));
		p.press(Phone.SELECT);
		p.await("the story's score table", () -> !p.is("inGame") && Large.menu(p) == 12 && p.getInt("detailIndex") == 1, 10000);
		assertEquals("JK", ((String[]) p.get("scoreNames"))[0]);
		assertEquals(777777, ((int[]) p.get("scores"))[0]);
		assertNotNull(p.record("4201"));
		assertEquals("the game's save is dropped", 0, p.record("ropt")[36]);
	}

	@Test
	public void theLastLevelEndsInTheCredits() throws Exception {
		p = Large.toMainMenu();
		Large.newGame(p, 60);
		Large.setBoard(p, 229, 1, 231, 1, 233, 1, 235, 1);
		Large.ok(p);
		p.await("the tally waits", () -> p.getInt("animationState") == 27, 30000);
		p.press(Phone.SELECT);
		p.await("the credits", () -> p.getInt("animationState") == 15 && p.getInt("endingPhase") == 3, 10000);
		int y = p.getInt("endingTextY");
		Thread.sleep(1500);
		assertTrue("the text moves up", p.getInt("endingTextY") < y);
		p.await("the text is drawn", () -> count(0xffffff, p.getInt("endingTextY") >> 11, 416 - (p.getInt("endingTextY") >> 11)) > 0, 5000);
		// OK skips to the end: the screen fades to black and the menus come back.
		p.press(Phone.SELECT);
		p.await("black", () -> p.getInt("endingFadeStep") == 4, 5000);
		p.await("back in the menus", () -> !p.is("inGame") && Large.menu(p) == 0, 10000);
		assertEquals("the story is over, no game to continue", 0, p.record("ropt")[36]);
	}
}

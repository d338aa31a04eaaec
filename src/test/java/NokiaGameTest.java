import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The game itself in the Nokia version: one test a job, each driving the real MIDlet by its keys. */
public class NokiaGameTest {
	private Phone p;

	@After
	public void close() throws Exception {
		if (p != null)
			p.close();
	}

	private static int cell(int row, int column) {
		return Nokia.cell(row, column);
	}

	/** New game opens the world list, then the level list with locked levels greyed; select starts the level. */
	@Test
	public void newGameOpensWorldsThenLevels() throws Exception {
		p = Nokia.toMainMenu();
		((byte[]) p.get("optionBytes"))[3] = 12; // levels up to 13 were reached before
		Nokia.choose(p, 1);
		p.await("the world list", () -> Nokia.menu(p) == 9, 5000);
		Nokia.pickRow(p, 2); // world 3 is locked: select does nothing
		Nokia.pickRow(p, 1); // (keys are taken in turn, so the list still shows when the cursor moves up)
		p.await("the level list of world 2", () -> Nokia.menu(p) == 10 && p.getInt("levelPage") == 1, 5000);
		// rows 0..2 (levels 11..13) are open: the cursor bar is orange; row 3 is locked: grey
		// (the bar of row r stands at y 44 + 12 r with the 12-pixel font)
		p.await("an orange bar on level 11", () -> shows(44, ORANGE) && !shows(44, GREY), 5000);
		p.press(Phone.DOWN, 3);
		p.await("a grey bar on level 14", () -> p.getInt("listCursor") == 3 && shows(44 + 3 * 12, GREY), 5000);
		p.press(Phone.SELECT); // does nothing
		p.press(Phone.UP);
		p.await("the cursor on level 13", () -> p.getInt("listCursor") == 2, 3000);
		assertFalse(p.is("inGame"));
		assertEquals(10, Nokia.menu(p));
		p.press(Phone.SELECT);
		p.await("level 13 starts", () -> p.is("inGame") && p.getInt("levelNumber") == 13, 10000);
		assertEquals(12, p.getInt("startLevel"));
	}

	/** After a game was saved, New game first asks, then opens the world list. */
	@Test
	public void newGameAsksWhenAGameIsSaved() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 1);
		Nokia.quitToMenu(p);
		assertEquals(1, ((byte[]) p.get("optionBytes"))[36]);
		Nokia.choose(p, 1);
		p.await("the question", () -> p.is("confirmShowing"), 3000);
		assertEquals("the question stands over the main menu", 0, Nokia.menu(p));
		p.press(Phone.SELECT);
		p.await("the world list", () -> Nokia.menu(p) == 9 && !p.is("confirmShowing"), 3000);
	}

	/** The piece falls; Left/Right move it (held, it repeats), Up flips it, the swap key swaps its colours, Down drops it fast. */
	@Test
	public void pieceMovesFlipsSwapsAndDrops() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 1);
		p.press(Phone.SELECT);
		p.await("a piece", () -> p.getInt("pieceCell") > -1, 10000);
		int start = p.getInt("pieceCell");
		p.await("the piece falls a row", () -> p.getInt("pieceCell") >= start + 16, 5000);
		int at = p.getInt("pieceCell");
		p.press(Phone.LEFT);
		p.await("the piece moves left", () -> p.getInt("pieceCell") % 16 < at % 16, 3000);
		int left = p.getInt("pieceCell") % 16;
		p.display().keyPressed(Phone.RIGHT);
		p.await("held right repeats", () -> p.getInt("pieceCell") % 16 >= left + 4, 5000);
		p.display().keyReleased(Phone.RIGHT);
		int[] piece = ((int[]) p.get("pieceKinds")).clone();
		tap(Phone.SELECT); // a short tap: held, the key would act again after 150 ms
		p.await("colours swapped", () -> ((int[]) p.get("pieceKinds"))[1] == piece[2] && ((int[]) p.get("pieceKinds"))[2] == piece[1], 3000);
		tap(Phone.UP);
		p.await("the piece flipped", () -> p.getInt("pieceDirection") == -1, 3000);
		assertEquals(piece[0], ((int[]) p.get("pieceKinds"))[2]); // the top cell went to the side
		int before = cells();
		p.display().keyPressed(Phone.DOWN);
		p.await("fast fall", () -> p.is("fastDrop") && p.getInt("fallSpeed") > p.getInt("baseFallSpeed"), 3000);
		p.await("the piece lands", () -> p.getInt("pieceCell") == -1, 10000);
		p.display().keyReleased(Phone.DOWN);
		assertEquals("the piece's three cells stand on the board", before + 3, cells());
	}

	/**
	 * Groups of four or more of one colour pop, with chains; score = cleared x 20 x chain x difficulty;
	 * the bar drains by the cleared cells; the fourth group in a row raises the difficulty; five
	 * cleared at once spawn a pickup that flies into the next piece.
	 */
	@Test
	public void groupsPopInChainsAndScore() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 1);
		int[] grid = Nokia.clearBoard(p);
		for (int column = 7; column <= 15; column += 2)
			grid[cell(14, column)] = 1; // five of colour 1 on the bottom row
		grid[cell(14, 1)] = grid[cell(14, 3)] = grid[cell(14, 5)] = 2; // three of colour 2 beside them
		grid[cell(13, 8)] = 2; // lies on the colour 1 cells; falls next to the colour 2 ones after they pop
		grid[cell(13, 4)] = 3; // a lone cell that keeps the level going
		p.set("streakCount", 2); // two groups matched in the drops before
		int bar = p.getInt("barValue");
		p.press(Phone.SELECT);
		p.await("the chain popped and counted", () -> p.getInt("chainCount") == 2 && p.getInt("pendingPoints") == 0
				&& Nokia.count(p, -2) == 0 && p.getInt("totalScore") > 100, 10000);
		// 5 cells x 20 x chain 1 x difficulty 1, then 4 cells x 20 x chain 2 x difficulty 2
		assertEquals(5 * 20 * 1 * 1 + 4 * 20 * 2 * 2, p.getInt("totalScore"));
		assertEquals(2, p.getInt("difficulty"));
		p.await("the bar drains by 9", () -> p.getInt("barValue") == bar - 9, 5000);
		p.await("the pickup reaches the next piece", () -> java.util.Arrays.stream((int[]) p.get("pieceKinds")).anyMatch(v -> v == 33), 10000);
		p.await("its first-time dialog", () -> p.getInt("screenId") == 28 && p.is("hasDialog"), 5000);
	}

	/**
	 * Specials pop with the group they join: the joker (33) counts as any colour, the blast (34)
	 * clears the cells around it, the column blast (35) three columns, the colour bomb (36) every cell
	 * of its group's colour.
	 */
	@Test
	public void specialsAct() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 1);
		int[] grid = Nokia.clearBoard(p);
		// bottom row: column blast in a group of colour 5, blast in a group of colour 1
		grid[cell(14, 1)] = grid[cell(14, 3)] = grid[cell(14, 7)] = 5;
		grid[cell(14, 5)] = 35;
		grid[cell(14, 9)] = grid[cell(14, 11)] = grid[cell(14, 15)] = 1;
		grid[cell(14, 13)] = 34;
		grid[cell(13, 4)] = 6; // over the column blast's columns
		grid[cell(13, 10)] = 7; // next to the blast
		grid[cell(13, 2)] = 3; // far from both, but of the bomb's colour
		// a shelf of wall in row 9 carries row 8: a joker in a group of colour 2, a bomb in one of colour 3
		for (int column = 2; column <= 14; column += 2)
			grid[cell(9, column)] = 100;
		grid[cell(8, 1)] = grid[cell(8, 5)] = grid[cell(8, 7)] = 2;
		grid[cell(8, 3)] = 33;
		grid[cell(8, 9)] = grid[cell(8, 13)] = grid[cell(8, 15)] = 3;
		grid[cell(8, 11)] = 36;
		p.press(Phone.SELECT);
		p.await("every cell popped", () -> cells() == 0, 15000);
		for (int v = 33; v <= 36; v++)
			assertEquals(0, Nokia.count(p, v));
	}

	/** A colour bomb takes every colour of a full queue, a cell far off too, and leaves the queue empty. */
	@Test
	public void aColourBombEmptiesAFullColourQueue() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 1);
		int[] grid = Nokia.clearBoard(p);
		grid[cell(14, 1)] = grid[cell(14, 3)] = grid[cell(14, 7)] = 3;
		grid[cell(14, 5)] = 36;
		grid[cell(14, 13)] = 8;
		byte[] queue = (byte[]) p.get("bombColorQueue");
		for (int i = 0; i < 8; i++)
			queue[i] = (byte) (i + 1); // eight groups of colours 1 to 8 matched before
		p.press(Phone.SELECT);
		p.await("every cell popped", () -> cells() == 0, 15000);
		assertArrayEquals(new byte[8], queue);
	}

	/**
	 * Clearing every colour ends the level: the tally pours the bar into the bonus (25 a unit) and the
	 * bonus into the score; a key then leads on to the next level's header. Skipping the tally with
	 * select pays the same bonus, once.
	 */
	@Test
	public void clearingTheBoardEndsTheLevelWithItsTally() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 1);
		int[] grid = Nokia.clearBoard(p);
		for (int column = 1; column <= 7; column += 2)
			grid[cell(14, column)] = 2;
		p.press(Phone.SELECT);
		p.await("the level-complete dialog", () -> p.getInt("screenId") >= 19 && p.getInt("screenId") <= 23 && p.is("hasDialog"), 15000);
		int bar = 100 + 4 * 1 - 4; // the bar of level 1 less the four cells cleared
		assertEquals(80, p.getInt("totalScore"));
		p.await("the bar poured into the bonus", () -> p.getInt("screenId") >= 20 && p.getInt("screenId") <= 22, 10000);
		assertEquals(0, p.getInt("barValue"));
		assertEquals(bar * 25, p.getInt("bonusPoints"));
		p.await("the bonus added to the score", () -> p.getInt("screenId") == 27, 10000);
		assertEquals(80 + bar * 25, p.getInt("totalScore"));
		p.press(Phone.SELECT);
		p.await("the next level's header", () -> p.getInt("screenId") == 3 && p.is("hasDialog"), 15000);
		assertEquals(2, p.getInt("levelNumber"));

		grid = Nokia.clearBoard(p);
		for (int column = 1; column <= 7; column += 2)
			grid[cell(14, column)] = 2;
		p.press(Phone.SELECT);
		p.await("level 2's level-complete dialog", () -> p.getInt("screenId") >= 19 && p.getInt("screenId") <= 23 && p.is("hasDialog"), 15000);
		int score = p.getInt("totalScore");
		p.press(Phone.SELECT);
		p.await("the tally skipped", () -> p.getInt("screenId") == 27, 10000);
		assertEquals("the bonus was paid by the skip", 0, p.getInt("levelBonus"));
		assertEquals(score + (100 + 4 * 2 - 4) * 25, p.getInt("totalScore"));
	}

	/** In a key level, the key reaching the bottom row ends the level though colours are left. */
	@Test
	public void bringingTheKeyDownEndsTheLevel() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 4);
		assertEquals(2, p.getInt("levelType"));
		int[] grid = Nokia.clearBoard(p);
		for (int column = 7; column <= 13; column += 2)
			grid[cell(14, column)] = 1;
		grid[cell(13, 8)] = 39; // the key lies on them
		grid[cell(14, 1)] = 3;
		p.press(Phone.SELECT);
		p.await("the key on the bottom row", () -> {
			int[] g = (int[]) p.get("cellGrid");
			for (int c = 224; c < 240; c++)
				if (g[c] == 39)
					return true;
			return false;
		}, 10000);
		p.await("the level-complete dialog", () -> p.getInt("screenId") >= 19 && p.getInt("screenId") <= 23 && p.is("hasDialog"), 15000);
		assertEquals(4, p.getInt("levelNumber"));
	}

	/**
	 * A level type's intro shows the first time only, each level opens with its header; the world's
	 * award banner slides in when level 10 is done, and the door dialog follows the tenth level.
	 */
	@Test
	public void introsHeadersAwardsAndDoorShow() throws Exception {
		p = Nokia.toMainMenu();
		((byte[]) p.get("optionBytes"))[3] = 9;
		Nokia.choose(p, 1);
		p.await("the world list", () -> Nokia.menu(p) == 9, 5000);
		Nokia.pickRow(p, 0);
		p.await("the level list", () -> Nokia.menu(p) == 10, 5000);
		Nokia.pickRow(p, 9);
		p.await("the intro of the level type", () -> p.getInt("screenId") == 4 && p.is("hasDialog"), 15000);
		assertEquals(1, ((byte[]) p.get("optionBytes"))[4]);
		p.press(Phone.SELECT);
		p.await("the level header", () -> p.getInt("screenId") == 3 && p.is("hasDialog"), 10000);
		assertEquals("Level 1-10", p.get("headerText"));
		int[] grid = Nokia.clearBoard(p);
		for (int column = 1; column <= 7; column += 2)
			grid[cell(14, column)] = 2;
		p.press(Phone.SELECT);
		p.await("the award banner", () -> p.getInt("awardBannerTime") > 0 && p.getInt("bannerAward") == 0, 15000);
		assertEquals(1, ((byte[]) p.get("optionBytes"))[16]);
		p.await("the banner stands in the middle", () -> p.getInt("awardBannerY") >> 11 == 54 && p.screen()[64 * 128 + 64] == 0xffffdd00, 5000);
		p.await("the tally done", () -> p.getInt("screenId") == 27, 20000);
		p.press(Phone.SELECT);
		p.await("the door dialog", () -> p.getInt("screenId") == 17 && p.is("hasDialog"), 15000);
		assertEquals(1, ((byte[]) p.get("optionBytes"))[10]);
		p.press(Phone.SELECT);
		p.await("level 11's header, no intro again", () -> p.getInt("screenId") == 3 && p.is("hasDialog") && p.getInt("levelNumber") == 11, 15000);
		assertEquals("Level 2-1", p.get("headerText"));
	}

	/**
	 * The right soft key in play, or the phone pausing the MIDlet, opens the pause menu; Resume goes
	 * on with the same board; Quit game saves the story game and returns to the menus.
	 */
	@Test
	public void pauseResumesOrQuits() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 2);
		p.press(Phone.SELECT);
		p.await("a piece", () -> p.getInt("pieceCell") > -1, 10000);
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> !p.is("inGame") && Nokia.menu(p) == 2, 5000);
		int[] board = ((int[]) p.get("cellGrid")).clone();
		int piece = p.getInt("pieceCell");
		Thread.sleep(1000);
		assertEquals("the piece waits", piece, p.getInt("pieceCell"));
		Nokia.choose(p, 12);
		p.await("the game again", () -> p.is("inGame"), 5000);
		assertTrue(java.util.Arrays.equals(board, (int[]) p.get("cellGrid")));
		p.await("the piece falls on", () -> p.getInt("pieceCell") != piece, 5000);

		p.pause();
		p.await("the pause menu on a phone pause", () -> !p.is("inGame") && Nokia.menu(p) == 2, 5000);
		p.resume();
		int[] before = ((int[]) p.get("cellGrid")).clone();
		Nokia.choose(p, 13);
		p.await("the quit question", () -> p.is("confirmShowing"), 3000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("gameSetUp") && Nokia.menu(p) == 0, 10000);
		byte[] save = p.record("savegame");
		assertNotNull(save);
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(save));
		in.readInt(); // score
		assertEquals(2, in.readInt()); // level
		for (int i = 0; i < 6; i++)
			in.readInt();
		for (int i = 0; i < 240; i++)
			assertEquals(Math.max(before[i], 0), in.readInt());
		assertEquals(1, p.record("ropt")[36]);
		assertEquals(0, Nokia.item(p)); // Continue shows first
	}

	/** With a saved game, Continue resumes its level, score and board; so does starting the phone's game again. */
	@Test
	public void continueResumesTheSavedGame() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 3);
		int[] grid = Nokia.clearBoard(p);
		for (int column = 1; column <= 7; column += 2)
			grid[cell(14, column)] = 2;
		grid[cell(14, 11)] = grid[cell(14, 13)] = 1;
		grid[cell(14, 15)] = 3;
		p.press(Phone.SELECT);
		p.await("the group scored", () -> p.getInt("totalScore") == 80, 10000);
		p.await("a piece", () -> p.getInt("pieceCell") > -1, 10000);
		int[] board = ((int[]) p.get("cellGrid")).clone();
		Nokia.quitToMenu(p);
		assertEquals(0, Nokia.item(p));
		p.press(Phone.SELECT);
		p.await("the saved game", () -> p.is("inGame") && p.getInt("screenId") == 3 && p.is("hasDialog"), 15000);
		assertEquals(3, p.getInt("levelNumber"));
		assertEquals(80, p.getInt("totalScore"));
		assertTrue(java.util.Arrays.equals(board, (int[]) p.get("cellGrid")));

		p.restart(); // a saved game is taken up again at start, past the intro
		p.await("the sound prompt", () -> p.is("inIntro") && p.is("confirmShowing"), 15000);
		p.press(Phone.SELECT);
		p.await("the saved game", () -> p.is("inGame") && p.getInt("screenId") == 3 && p.is("hasDialog"), 20000);
		assertEquals(3, p.getInt("levelNumber"));
		assertEquals(80, p.getInt("totalScore"));
	}

	/**
	 * Endless play shows its time; every 15 s the fall speeds up, every fourth time a colour more
	 * comes instead; a full board ends it.
	 */
	@Test
	public void endlessSpeedsUpAndEndsWhenFull() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.choose(p, 20);
		p.await("the endless intro", () -> p.getInt("screenId") == 6 && p.is("hasDialog") && p.is("endlessGame"), 15000);
		p.press(Phone.SELECT);
		p.await("the endless header", () -> p.getInt("screenId") == 3 && p.is("hasDialog"), 5000);
		p.press(Phone.SELECT);
		p.await("a piece", () -> p.getInt("pieceCell") > -1, 10000);
		p.await("the time counts", () -> p.getInt("endlessTime") > 1000, 5000);
		p.await("the time shown", () -> p.colours(0, 116, 30, 11) > 1 && hasColour(0, 116, 30, 11, 0xffffee66), 3000);
		int speed = p.getInt("baseFallSpeed");
		assertEquals(5, p.getInt("colorsInPlay"));
		pauseAnd(() -> p.set("endlessTime", 14500));
		p.await("the first bump", () -> p.getInt("levelBumps") == 1, 5000);
		assertEquals(speed + 4, p.getInt("baseFallSpeed"));
		assertEquals(5, p.getInt("colorsInPlay"));
		pauseAnd(() -> {
			p.set("levelBumps", 3);
			p.set("endlessTime", 59500);
		});
		p.await("the fourth bump", () -> p.getInt("levelBumps") == 4, 5000);
		assertEquals(6, p.getInt("colorsInPlay"));
		assertEquals(6, ((int[]) p.get("colorPool"))[5]);
		pauseAnd(this::fillBoard);
		p.await("the board floods", () -> p.is("flooding") && p.getInt("screenId") == 12 && p.is("hasDialog"), 15000);
		p.press(Phone.SELECT);
		p.await("the menus", () -> !p.is("gameSetUp") && Nokia.menu(p) == 0, 15000);
	}

	/**
	 * When the top rows block a new piece the board floods; the story asks: select retries the level
	 * from its start, the right soft key quits and clears the saved game.
	 */
	@Test
	public void gameOverRetriesOrQuits() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 2);
		p.press(Phone.SELECT);
		p.await("a piece", () -> p.getInt("pieceCell") > -1, 10000);
		pauseAnd(this::fillBoard);
		p.await("the board floods and asks", () -> p.is("flooding") && p.getInt("screenId") == 12 && p.is("hasDialog"), 15000);
		p.press(Phone.SELECT);
		p.await("level 2 again", () -> p.getInt("levelNumber") == 2 && !p.is("flooding") && !p.is("hasDialog")
				&& p.getInt("screenId") == 0, 10000);
		assertTrue("a fresh board", cells() < 40);
		assertEquals(0, p.getInt("totalScore"));
		p.await("a piece", () -> p.getInt("pieceCell") > -1, 10000);
		pauseAnd(this::fillBoard);
		p.await("the board floods and asks", () -> p.is("flooding") && p.getInt("screenId") == 12 && p.is("hasDialog"), 15000);
		p.press(Phone.RIGHT_SOFT);
		p.await("the menus", () -> !p.is("gameSetUp") && Nokia.menu(p) == 0, 15000);
		assertEquals(0, p.record("ropt")[36]);
		assertEquals(1, Nokia.item(p)); // no Continue
	}

	/**
	 * A score that makes the table asks a name: digit keys cycle their letters (again within a second),
	 * Right ends a letter, the right soft key deletes, 8 letters at most, select is OK; the table
	 * then shows the name. The scores were reset while the endless table was the one shown.
	 */
	@Test
	public void aHighScoreAsksTheName() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.choose(p, 10);
		p.await("the endless table", () -> Nokia.menu(p) == 12 && p.getInt("detailIndex") == 0, 5000);
		p.press(Phone.RIGHT_SOFT);
		p.await("the main menu", () -> Nokia.menu(p) == 0, 5000);
		Nokia.choose(p, 4);
		p.await("the options", () -> Nokia.menu(p) == 1, 5000);
		Nokia.choose(p, 7);
		p.await("the reset question", () -> p.is("confirmShowing"), 5000);
		p.press(Phone.SELECT);
		p.await("the scores reset", () -> !p.is("confirmShowing"), 5000);
		p.press(Phone.RIGHT_SOFT);
		p.await("the main menu", () -> Nokia.menu(p) == 0, 5000);
		Nokia.choose(p, 20);
		Nokia.toHeader(p);
		p.press(Phone.SELECT);
		p.await("a piece", () -> p.getInt("pieceCell") > -1, 10000);
		pauseAnd(() -> {
			p.set("totalScore", 6000); // more than the lowest endless score, 5000
			fillBoard();
		});
		p.await("the board floods", () -> p.getInt("screenId") == 12 && p.is("hasDialog"), 15000);
		p.press(Phone.SELECT);
		p.await("the name entry", () -> p.is("nameEntryActive"), 10000);
		type('2', '2', '3', '3', '6', '6'); // B, E (another key ends the B), N
		assertEquals("BEN", p.get("entryText"));
		type('9');
		p.press(Phone.RIGHT_SOFT);
		assertEquals("BEN", p.get("entryText"));
		type('2');
		p.press(Phone.RIGHT);
		type('2'); // a letter ended by Right: the same key starts a new one
		assertEquals("BENAA", p.get("entryText"));
		type('4', '5', '7');
		assertEquals("BENAAGJP", p.get("entryText"));
		type('9'); // an eighth place takes the last letter
		assertEquals("BENAAGJW", p.get("entryText"));
		p.press(Phone.RIGHT_SOFT, 5);
		assertEquals("BEN", p.get("entryText"));
		p.press(Phone.SELECT);
		p.await("the endless score table", () -> !p.is("gameSetUp") && Nokia.menu(p) == 12, 15000);
		assertEquals(0, p.getInt("detailIndex"));
		assertEquals("BEN", ((String[]) p.get("scoreNames"))[4]); // fifth, under the defaults 50000..10000
		assertEquals(6000, ((int[]) p.get("scoreData"))[4]);
		assertNotNull(p.record("4200"));
	}

	/** After level 60 the credits scroll by, fade out, and the name entry follows. */
	@Test
	public void creditsFollowLevel60() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 60);
		int[] grid = Nokia.clearBoard(p);
		for (int column = 1; column <= 7; column += 2)
			grid[cell(14, column)] = 2;
		p.set("totalScore", 150000); // enough for the story table
		p.press(Phone.SELECT);
		p.await("the tally done", () -> p.getInt("screenId") == 27, 30000);
		p.press(Phone.SELECT);
		p.await("the credits", () -> p.getInt("screenId") == 15 && p.getInt("endStage") == 3, 15000);
		int offset = p.getInt("creditsY");
		p.await("the text scrolls up", () -> p.getInt("creditsY") < offset - 2048 * 3, 5000);
		p.set("creditsLine", p.getInt("textLineCount") - 1); // the lines before the last have gone by
		p.await("the fade", () -> {
			if (p.getInt("endStage") == 3 && p.getInt("creditsY") > 0)
				p.set("creditsY", 0); // the last line at the top
			return p.getInt("endStage") == 4;
		}, 10000);
		p.await("the name entry", () -> p.is("nameEntryActive") && p.getInt("screenId") == 11, 10000);
		type('2');
		p.press(Phone.SELECT);
		p.await("the story score table", () -> !p.is("gameSetUp") && Nokia.menu(p) == 12, 15000);
		assertEquals(1, p.getInt("detailIndex"));
		assertEquals("A", ((String[]) p.get("scoreNames"))[4]);
	}

	private void type(char... keys) throws InterruptedException {
		for (char key : keys)
			p.press(key);
	}

	/** Fills every place of the board with cells of colours the falling piece lacks, no two neighbours alike. */
	private void fillBoard() throws Exception {
		int[] piece = (int[]) p.get("pieceKinds");
		int[] colours = new int[5];
		for (int c = 1, n = 0; n < 5; c++)
			if (c != piece[0] && c != piece[1] && c != piece[2])
				colours[n++] = c;
		int[] grid = (int[]) p.get("cellGrid");
		for (int i = 0; i < 240; i++)
			if (grid[i] != 100 && (i / 16 + i % 16) % 2 == 1)
				grid[i] = colours[(i % 16 + 3 * (i / 16)) % 5];
	}

	private interface Step {
		void run() throws Exception;
	}

	/** Pauses the game with the right soft key, does the step while it stands, and resumes it. */
	private void pauseAnd(Step step) throws Exception {
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> !p.is("inGame") && Nokia.menu(p) == 2, 5000);
		step.run();
		Nokia.choose(p, 12);
		p.await("the game again", () -> p.is("inGame"), 5000);
	}

	private boolean hasColour(int x, int y, int w, int h, int rgb) {
		int[] s = p.screen();
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				if (s[j * 128 + i] == rgb)
					return true;
		return false;
	}

	/** Presses and lets go of the key at once. */
	private void tap(int key) {
		p.display().keyPressed(key);
		p.display().keyReleased(key);
	}

	/** Number of cells on the board other than walls. */
	private int cells() throws Exception {
		int n = 0;
		for (int v : (int[]) p.get("cellGrid"))
			if (v != 0 && v != 100)
				n++;
		return n;
	}

	private static final int ORANGE = 0xffff8800, GREY = 0xff888888;

	/** True when the screen row at y + 7 (the middle of a cursor bar at y) holds the colour. */
	private boolean shows(int y, int rgb) {
		int[] s = p.screen();
		for (int x = 0; x < 128; x++)
			if (s[(y + 7) * 128 + x] == rgb)
				return true;
		return false;
	}
}

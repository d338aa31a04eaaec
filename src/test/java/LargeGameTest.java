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
		p.await("level 13 begins", () -> p.is("inGame") && p.is("inMenu"), 20000);
		assertEquals(13, p.getInt("levelNo"));
		assertEquals("the game is saved", 1, ((byte[]) p.get("saveData"))[36]);
		assertNotNull(p.record("savegame"));
		// Quit through the pause menu, then New game asks before it drops the saved game.
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> Large.menu(p) == 2, 5000);
		p.press(Phone.DOWN, 3);
		p.press(Phone.SELECT);
		p.await("Quit asks", () -> p.is("inMenu2"), 5000);
		p.press(Phone.SELECT);
		p.await("the main menu with Continue", () -> !p.is("inGame") && Large.menu(p) == 0, 10000);
		Thread.sleep(500);
		p.press(Phone.DOWN);
		p.press(Phone.SELECT);
		p.await("New game asks", () -> p.is("inMenu2"), 5000);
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
		p.set("cooldown2", 3);
		Large.ok(p);
		p.await("the group pops", () -> Large.board(p)[225] == 0, 10000);
		assertEquals("difficulty", 2, p.getInt("coins"));
		assertEquals(2, Large.board(p)[235]);
		// 5 gems, first round, difficulty 2: 5 * 20 * 1 * 2 points; the bar drains by 5 of 104.
		p.await("the score", () -> p.getInt("menuWidth") == 200, 5000);
		p.await("the bar", () -> p.getInt("dashLength") == 99 && p.getInt("bonusStep") == 99 * 133 / 104, 5000);
		// Five gems leave a pickup (33, a plain special) that flies into the first next-piece slot;
		// the first one is explained.
		p.await("the pickup lands", () -> ((int[]) p.get("directions"))[3] == 33 && p.getInt("animationState") == 28, 10000);
		// A blast (34) in a group of colour 3 takes the gem of colour 2 next to it as well.
		Large.setBoard(p, 225, 3, 227, 3, 229, 3, 231, 34, 235, 2, 237, 3, 239, 2);
		Large.ok(p);
		p.await("the blast", () -> Large.board(p)[231] == 0 && Large.board(p)[235] == 0, 10000);
		assertEquals(3, Large.board(p)[237]);
		// The next piece falls at cell 24; it moves, turns, swaps and drops fast.
		Large.play(p);
		int[] piece = ((int[]) p.get("directions")).clone();
		int column = p.getInt("columnPos") & 15;
		p.press(Phone.LEFT);
		assertTrue("moved left", (p.getInt("columnPos") & 15) < column);
		p.press(Phone.UP);
		assertEquals("turned", -1, p.getInt("expGain"));
		int[] turned = (int[]) p.get("directions");
		assertEquals(piece[2], turned[0]);
		assertEquals(piece[0], turned[2]);
		p.press(Phone.SELECT);
		assertEquals("swapped", piece[2], ((int[]) p.get("directions"))[0]);
		assertEquals(piece[0], ((int[]) p.get("directions"))[1]);
		p.hold(Phone.DOWN, 200);
		p.await("landed", () -> p.getInt("columnPos") == -1 || p.getInt("columnPos") == 24, 5000);
	}
}

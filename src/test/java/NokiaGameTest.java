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
		((byte[]) p.get("achievementFlags"))[3] = 12; // levels up to 13 were reached before
		Nokia.choose(p, 1);
		p.await("the world list", () -> Nokia.menu(p) == 9, 5000);
		Nokia.pickRow(p, 2); // world 3 is locked: nothing happens
		Thread.sleep(500);
		assertEquals(9, Nokia.menu(p));
		Nokia.pickRow(p, 1);
		p.await("the level list of world 2", () -> Nokia.menu(p) == 10 && p.getInt("levelPage") == 1, 5000);
		// rows 0..2 (levels 11..13) are open: the cursor bar is orange; row 3 is locked: grey
		p.await("an orange bar on level 11", () -> shows(44, ORANGE) && !shows(44, GREY), 5000);
		p.press(Phone.DOWN, 3);
		p.await("a grey bar on level 14", () -> p.getInt("listCursor") == 3 && shows(44 + 3 * 12, GREY), 5000);
		p.press(Phone.SELECT);
		Thread.sleep(500);
		assertFalse(p.is("frameSkip"));
		Nokia.pickRow(p, 2);
		p.await("level 13 starts", () -> p.is("frameSkip") && p.getInt("bounceIndex") == 13, 10000);
		assertEquals(12, p.getInt("startLevel"));
	}

	/** After a game was saved, New game first asks, then opens the world list. */
	@Test
	public void newGameAsksWhenAGameIsSaved() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 1);
		Nokia.quitToMenu(p);
		assertEquals(1, ((byte[]) p.get("achievementFlags"))[36]);
		Nokia.choose(p, 1);
		p.await("the question", () -> p.is("backKeyHandled"), 3000);
		assertEquals(9 - 9, Nokia.menu(p));
		p.press(Phone.SELECT);
		p.await("the world list", () -> Nokia.menu(p) == 9 && !p.is("backKeyHandled"), 3000);
	}

	/** The piece falls; Left/Right move it (held, it repeats), Up flips it, the swap key swaps its colours, Down drops it fast. */
	@Test
	public void pieceMovesFlipsSwapsAndDrops() throws Exception {
		p = Nokia.toMainMenu();
		Nokia.startLevel(p, 1);
		p.press(Phone.SELECT);
		p.await("a piece", () -> p.getInt("gridPos") > -1, 10000);
		int start = p.getInt("gridPos");
		p.await("the piece falls a row", () -> p.getInt("gridPos") >= start + 16, 5000);
		int at = p.getInt("gridPos");
		p.press(Phone.LEFT);
		p.await("the piece moves left", () -> p.getInt("gridPos") % 16 < at % 16, 3000);
		int left = p.getInt("gridPos") % 16;
		p.hold(Phone.RIGHT, 600);
		assertTrue("held right repeats", p.getInt("gridPos") % 16 >= left + 4);
		int[] piece = ((int[]) p.get("nextPieces")).clone();
		p.press(Phone.SELECT);
		p.await("colours swapped", () -> ((int[]) p.get("nextPieces"))[1] == piece[2] && ((int[]) p.get("nextPieces"))[2] == piece[1], 3000);
		p.press(Phone.UP);
		p.await("the piece flipped", () -> p.getInt("bossRange") == -1, 3000);
		assertEquals(piece[0], ((int[]) p.get("nextPieces"))[2]); // the top cell went to the side
		int before = cells();
		p.display().keyPressed(Phone.DOWN);
		p.await("fast fall", () -> p.is("pauseRequested") && p.getInt("fallSpeed") > p.getInt("baseFallSpeed"), 3000);
		p.await("the piece lands", () -> p.getInt("gridPos") == -1, 10000);
		p.display().keyReleased(Phone.DOWN);
		assertEquals("the piece's three cells stand on the board", before + 3, cells());
		p.await("the next piece", () -> p.getInt("gridPos") > -1, 10000);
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

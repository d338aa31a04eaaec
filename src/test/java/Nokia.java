import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** Test helper for the Nokia version: starts it and brings it to the main menu as a user does. */
final class Nokia {
	static Phone toMainMenu() throws Exception {
		Phone p = new Phone("puzzle-nokia", "MainMidlet", "GameCanvas", 128, 128);
		toMainMenu(p);
		return p;
	}

	/** Brings a phone just started (or restarted) to the main menu: sound prompt yes, intro skipped. */
	static void toMainMenu(Phone p) throws Exception {
		p.await("the sound prompt", () -> p.is("inIntro") && p.is("confirmShowing"), 15000);
		p.nextFrame(); // the start drops the keys pressed until its first frame
		p.press(Phone.SELECT);
		p.await("the intro", () -> p.is("introStarted"), 10000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("inIntro") && menu(p) == 0, 20000);
		// The menu is set up (and keys pressed meanwhile dropped) before its cursor bar shows.
		cursorBarShown(p);
	}

	/** Waits until the list menu showing now has its cursor bar on screen. */
	static void cursorBarShown(Phone p) throws Exception {
		p.await("the cursor bar on screen",
				() -> p.getInt("menuHighlightY") > 0 && p.screen()[p.getInt("menuHighlightY") * p.width + 64] == 0xFFFF8800, 10000);
	}

	/** The menu showing now (-1 while the menu stack is being built). */
	static int menu(Phone p) throws Exception {
		int depth = p.getInt("curMenu");
		return depth < 0 ? -1 : ((int[]) p.get("menuIds"))[depth];
	}

	/** The item under the cursor of a list menu. */
	static int item(Phone p) throws Exception {
		return ((int[]) p.get("itemIndexes"))[p.getInt("curSlot")];
	}

	/** The items a list menu shows, top to bottom. */
	static int[] items(Phone p) throws Exception {
		return java.util.Arrays.copyOf((int[]) p.get("itemIndexes"), p.getInt("itemCount"));
	}

	/** Moves the cursor of the list menu showing now down to the item and selects it. */
	static void choose(Phone p, int item) throws Exception {
		cursorBarShown(p);
		for (int i = 0; i < 20 && item(p) != item; i++) {
			int slot = p.getInt("curSlot");
			p.press(Phone.DOWN);
			p.await("the cursor leaves row " + slot, () -> p.getInt("curSlot") != slot, 3000);
		}
		p.press(Phone.SELECT);
	}

	/** Puts record 1 of a record store in place of what is there, as the game writes it. */
	static void writeRecord(String store, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** A score table record ("4200", "4201"): 5 scores, places, zeros, times, tie flags, then names and "" x5. */
	static byte[] scoreTable(int[] scores, String[] names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < 5; i++)
			out.writeInt(scores[i]);
		for (int i = 0; i < 5; i++)
			out.writeInt(i + 1);
		for (int i = 0; i < 15; i++)
			out.writeInt(0);
		for (int i = 0; i < 5; i++)
			out.writeUTF(names[i]);
		for (int i = 0; i < 5; i++)
			out.writeUTF("");
		return bytes.toByteArray();
	}

	/** The scores (first 5 ints) of a score table record. */
	static int[] scores(byte[] table) throws Exception {
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(table));
		int[] scores = new int[5];
		for (int i = 0; i < 5; i++)
			scores[i] = in.readInt();
		return scores;
	}

	/** In the world or level list, moves the cursor to the row (from the top) and selects it. */
	static void pickRow(Phone p, int row) throws Exception {
		for (int i = 0; p.getInt("listTop") + p.getInt("listCursor") != row; i++) {
			if (i > 20)
				throw new AssertionError("row " + row + " not in the list");
			int at = p.getInt("listTop") + p.getInt("listCursor");
			p.press(at < row ? Phone.DOWN : Phone.UP);
			p.await("the list cursor moves", () -> p.getInt("listTop") + p.getInt("listCursor") != at, 3000);
		}
		p.press(Phone.SELECT);
	}

	/**
	 * From the main menu starts story level 1..60 as a user does (New game, its world, its level; the
	 * levels before it are marked as reached) and closes the first-time mode intro; returns while the
	 * level's header shows, the board standing still.
	 */
	static void startLevel(Phone p, int level) throws Exception {
		byte[] options = (byte[]) p.get("optionBytes");
		if (options[3] < level - 1)
			options[3] = (byte) (level - 1);
		choose(p, 1);
		if (p.is("confirmShowing"))
			p.press(Phone.SELECT);
		p.await("the world list", () -> menu(p) == 9, 5000);
		pickRow(p, (level - 1) / 10);
		p.await("the level list", () -> menu(p) == 10, 5000);
		pickRow(p, (level - 1) % 10);
		toHeader(p);
	}

	/** Closes a first-time intro and waits for the level header (state 3). */
	static void toHeader(Phone p) throws Exception {
		p.await("a level dialog", () -> p.is("inGame") && p.is("hasDialog") && p.getInt("screenId") >= 3
				&& p.getInt("screenId") <= 6, 20000);
		if (p.getInt("screenId") != 3) {
			p.press(Phone.SELECT);
			p.await("the level header", () -> p.getInt("screenId") == 3 && p.is("hasDialog"), 10000);
		}
	}

	/** The board with everything but the walls taken off (to be filled while a dialog holds the game). */
	static int[] clearBoard(Phone p) throws Exception {
		int[] grid = (int[]) p.get("cellGrid");
		for (int i = 0; i < 240; i++)
			if (grid[i] != 100)
				grid[i] = 0;
		return grid;
	}

	/** Cell index of row 0..14 and column 0..15 (a cell stands where exactly one of them is odd). */
	static int cell(int row, int column) {
		return row * 16 + column;
	}

	/** Number of board cells holding the value. */
	static int count(Phone p, int value) throws Exception {
		int n = 0;
		for (int v : (int[]) p.get("cellGrid"))
			if (v == value)
				n++;
		return n;
	}

	/** Pauses the game with the right soft key and quits to the menus through the pause menu. */
	static void quitToMenu(Phone p) throws Exception {
		p.press(Phone.RIGHT_SOFT);
		p.await("the pause menu", () -> !p.is("inGame") && menu(p) == 2, 5000);
		choose(p, 13);
		p.await("the quit question", () -> p.is("confirmShowing"), 3000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("gameSetUp") && p.getInt("curMenu") >= 0 && menu(p) == 0, 10000);
	}
}

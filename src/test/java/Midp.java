/** Test helper for the MIDP version: starts it and brings it to the main menu as a user does. */
final class Midp {
	static Phone toMainMenu() throws Exception {
		Phone p = new Phone("puzzle-midp", "GameMidlet", "GameScreen", 128, 128);
		toMainMenu(p);
		return p;
	}

	/** Answers the sound prompt and leaves the intro of a phone just started (or restarted). */
	static void toMainMenu(Phone p) throws Exception {
		p.await("the sound prompt", () -> p.is("introRunning") && p.is("confirmOpen"), 15000);
		// The start drops the keys pressed until its first frame, as a phone does.
		p.nextFrame();
		p.press(Phone.SELECT);
		p.await("the intro", () -> p.is("introStarted"), 10000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("introRunning") && menu(p) == 0, 20000);
		p.nextFrame(); // the menu is built, and the keys pressed meanwhile dropped, in the frame that took the key
	}

	/** The menu showing now (-1 for the moment a new menu stack is being built). */
	static int menu(Phone p) throws Exception {
		int depth = p.getInt("menuLevel");
		return depth < 0 ? -1 : ((int[]) p.get("menuStack"))[depth];
	}

	/** A key pressed and let go at once, so the game sees one press and no held key. */
	static void tap(Phone p, int key) throws Exception {
		p.display().keyPressed(key);
		p.display().keyReleased(key);
		Thread.sleep(150);
	}

	/** From the main menu: a new game at level 1 of world 1 (no save yet), to its first dialog. */
	static void newGame(Phone p) throws Exception {
		p.press(Phone.SELECT);
		p.await("the worlds", () -> menu(p) == 9, 5000);
		p.press(Phone.SELECT);
		p.await("the levels", () -> menu(p) == 10, 5000);
		p.press(Phone.SELECT);
		dialog(p);
	}

	/** Waits until a dialog of the game has slid into place. */
	static void dialog(Phone p) throws Exception {
		p.await("a dialog in place", () -> p.is("inGame") && p.is("dialogActive") && p.getInt("dialogStep") == 2, 10000);
	}

	/** Answers the dialogs until the game is in play with a piece falling. */
	static void play(Phone p) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !(p.getInt("mode") == 0 && p.getInt("pieceCell") > -1 && !p.is("dialogActive"));) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for play");
			if (p.is("dialogActive") && p.getInt("dialogStep") == 2)
				p.press(Phone.SELECT);
			Thread.sleep(50);
		}
	}

	/** The item ids the list menu showing now offers, top to bottom (hidden items left out). */
	static int[] items(Phone p) throws Exception {
		return java.util.Arrays.copyOf((int[]) p.get("menuItems"), p.getInt("itemCount"));
	}

	/** The item under the cursor of a list menu. */
	static int item(Phone p) throws Exception {
		return ((int[]) p.get("menuItems"))[p.getInt("selectedItem")];
	}

	/** Moves the cursor down to the item as a user does, a row a key. */
	static void moveTo(Phone p, int item) throws Exception {
		for (int i = 0; item(p) != item; i++) {
			if (i > 10)
				throw new AssertionError("item " + item + " not in menu " + menu(p));
			int row = p.getInt("selectedItem");
			p.press(Phone.DOWN);
			p.await("the cursor to move", () -> p.getInt("selectedItem") != row, 3000);
		}
	}

	/** Moves the cursor down to the item and picks it with the select key. */
	static void choose(Phone p, int item) throws Exception {
		moveTo(p, item);
		p.press(Phone.SELECT);
	}
}

/** Test helper for the MIDP version: starts it and brings it to the main menu as a user does. */
final class Midp {
	static Phone toMainMenu() throws Exception {
		Phone p = new Phone("puzzle-midp", "GameMidlet", "GameScreen", 128, 128);
		toMainMenu(p);
		return p;
	}

	/** Answers the sound prompt and leaves the intro of a phone just started (or restarted). */
	static void toMainMenu(Phone p) throws Exception {
		p.await("the sound prompt", () -> p.is("fireOnHide") && p.is("autoFireDisabled"), 15000);
		// The start drops the keys pressed until its first frame, as a phone does.
		Thread.sleep(500);
		p.press(Phone.SELECT);
		p.await("the intro", () -> p.is("dialogReady"), 10000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("fireOnHide") && menu(p) == 0, 20000);
	}

	/** The menu showing now (-1 for the moment a new menu stack is being built). */
	static int menu(Phone p) throws Exception {
		int depth = p.getInt("targetX");
		return depth < 0 ? -1 : ((int[]) p.get("fontStyles"))[depth];
	}

	/** The item ids the list menu showing now offers, top to bottom (hidden items left out). */
	static int[] items(Phone p) throws Exception {
		return java.util.Arrays.copyOf((int[]) p.get("menuItems"), p.getInt("carryOver"));
	}

	/** The item under the cursor of a list menu. */
	static int item(Phone p) throws Exception {
		return ((int[]) p.get("menuItems"))[p.getInt("targetY")];
	}

	/** Moves the cursor down to the item as a user does, a row a key. */
	static void moveTo(Phone p, int item) throws Exception {
		for (int i = 0; item(p) != item; i++) {
			if (i > 10)
				throw new AssertionError("item " + item + " not in menu " + menu(p));
			int row = p.getInt("targetY");
			p.press(Phone.DOWN);
			p.await("the cursor to move", () -> p.getInt("targetY") != row, 3000);
		}
	}

	/** Moves the cursor down to the item and picks it with the select key. */
	static void choose(Phone p, int item) throws Exception {
		moveTo(p, item);
		p.press(Phone.SELECT);
	}
}

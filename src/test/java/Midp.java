/** Test helper for the MIDP version: starts it and brings it to the main menu as a user does. */
final class Midp {
	static Phone toMainMenu() throws Exception {
		Phone p = new Phone("puzzle-midp", "GameMidlet", "GameScreen", 128, 128);
		p.await("the sound prompt", () -> p.is("fireOnHide") && p.is("autoFireDisabled"), 15000);
		p.press(Phone.SELECT);
		p.await("the intro", () -> p.is("dialogReady"), 10000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("fireOnHide") && menu(p) == 0, 20000);
		return p;
	}

	/** The menu showing now. */
	static int menu(Phone p) throws Exception {
		int depth = p.getInt("targetX");
		return depth < 0 ? -1 : ((int[]) p.get("fontStyles"))[depth];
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
		p.await("a dialog in place", () -> p.is("accumulating") && p.is("helpOpen") && p.getInt("dialogStep") == 2, 10000);
	}

	/** Answers the dialogs until the game is in play with a piece falling. */
	static void play(Phone p) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !(p.getInt("mode") == 0 && p.getInt("cursorRow") > -1 && !p.is("helpOpen"));) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for play");
			if (p.is("helpOpen") && p.getInt("dialogStep") == 2)
				p.press(Phone.SELECT);
			Thread.sleep(50);
		}
	}
}

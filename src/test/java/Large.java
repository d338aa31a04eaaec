/** Test helper for the large-screen version: starts it and brings it to the main menu as a user does. */
final class Large {
	static Phone toMainMenu() throws Exception {
		return toMainMenu(start(), Phone.SELECT);
	}

	/** A fresh start of the large version, at its sound prompt. */
	static Phone start() throws Exception {
		return new Phone("puzzle-large", "Script", "GameView", 352, 416);
	}

	/** Answers the sound prompt with the key (SELECT yes, RIGHT_SOFT no) and leaves the title. */
	static Phone toMainMenu(Phone p, int answer) throws Exception {
		p.await("the sound prompt", () -> p.is("inMenu2"), 15000);
		Thread.sleep(500); // the prompt's layout clears the keys once more before it is shown
		p.press(answer);
		p.await("the title is drawn", () -> p.is("canStartGame"), 10000);
		p.display().keyPressed(Phone.SELECT); // released once the menu shows, so its first frames can be seen
		p.await("the main menu", () -> !p.is("canPause") && menu(p) == 0, 30000);
		p.display().keyReleased(Phone.SELECT);
		return p;
	}

	/** The menu showing now, -1 while none is. */
	static int menu(Phone p) throws Exception {
		int depth = p.getInt("activeIndex");
		return depth < 0 ? -1 : ((int[]) p.get("menuStack"))[depth];
	}
}

/** Test helper for the large-screen version: starts it and brings it to the main menu as a user does. */
final class Large {
	static Phone toMainMenu() throws Exception {
		Phone p = new Phone("puzzle-large", "Script", "GameView", 352, 416);
		p.await("the sound prompt", () -> p.is("inMenu2"), 15000);
		p.press(Phone.SELECT);
		p.await("the title is drawn", () -> p.is("canStartGame"), 10000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("canPause") && menu(p) == 0, 10000);
		return p;
	}

	/** The menu showing now, -1 while none is. */
	static int menu(Phone p) throws Exception {
		int depth = p.getInt("activeIndex");
		return depth < 0 ? -1 : ((int[]) p.get("menuStack"))[depth];
	}
}

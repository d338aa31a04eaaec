/** Test helper for the Nokia version: starts it and brings it to the main menu as a user does. */
final class Nokia {
	static Phone toMainMenu() throws Exception {
		Phone p = new Phone("puzzle-nokia", "MainMidlet", "GameCanvas", 128, 128);
		p.await("the sound prompt", () -> p.is("hasBackKey") && p.is("backKeyHandled"), 15000);
		p.press(Phone.SELECT);
		p.await("the intro", () -> p.is("saveLoc"), 10000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("hasBackKey") && menu(p) == 0, 20000);
		return p;
	}

	/** The menu showing now. */
	static int menu(Phone p) throws Exception {
		return ((int[]) p.get("comboCounts"))[p.getInt("curMenu")];
	}
}

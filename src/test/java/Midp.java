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
		return ((int[]) p.get("fontStyles"))[p.getInt("targetX")];
	}
}

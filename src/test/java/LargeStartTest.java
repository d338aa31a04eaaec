import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The large-screen version starts, answers the sound prompt, leaves the title and shows the main menu. */
public class LargeStartTest {
	@Test
	public void startsToTheMainMenu() throws Exception {
		Phone p = new Phone("puzzle-large", "Script", "GameView", 352, 416);
		p.await("the sound prompt", () -> p.is("inMenu2"), 15000);
		p.press(Phone.SELECT);
		assertEquals(1, ((byte[]) p.get("saveData"))[0]);
		p.await("the title is drawn", () -> p.is("canStartGame"), 10000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("canPause") && Large.menu(p) == 0, 10000);
		Thread.sleep(1500);
		int[] shown = p.screen();
		int background = shown[300 * 352 + 10];
		assertTrue("logo drawn", p.colours(0, 0, 352, 110) > 1);
		assertTrue("cursor bar drawn", shown[(p.getInt("selectionY") + 3) * 352 + 176] != background);
		assertTrue("soft-key bar drawn", shown[410 * 352 + 176] != background);
		int row = p.getInt("selectedIndex");
		p.press(Phone.DOWN);
		assertEquals(row + 1, p.getInt("selectedIndex"));
		p.press(Phone.UP);
		assertEquals(row, p.getInt("selectedIndex"));
	}
}

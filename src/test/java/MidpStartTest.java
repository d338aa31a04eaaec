import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDP version starts, answers the sound prompt, plays or skips its intro and shows the main menu. */
public class MidpStartTest {
	@Test
	public void startsToTheMainMenu() throws Exception {
		Phone p = Midp.toMainMenu();
		assertEquals(1, ((byte[]) p.get("saveData"))[0]);
		Thread.sleep(1000);
		int[] shown = p.screen();
		int background = shown[100 * 128 + 4];
		assertTrue("logo drawn", shown[15 * 128 + 64] != background);
		assertTrue("cursor bar drawn", shown[(p.getInt("ammo") + 1) * 128 + 42] != background);
		assertTrue("soft-key bar drawn", shown[124 * 128 + 64] != background);
		int row = p.getInt("targetY");
		p.press(Phone.DOWN);
		assertEquals(row + 1, p.getInt("targetY"));
		p.press(Phone.UP);
		assertEquals(row, p.getInt("targetY"));
	}
}

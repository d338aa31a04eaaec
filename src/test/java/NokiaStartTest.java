import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Nokia version starts, answers the sound prompt, plays or skips its intro and shows the main menu. */
public class NokiaStartTest {
	@Test
	public void startsToTheMainMenu() throws Exception {
		Phone p = Nokia.toMainMenu();
		assertEquals(1, ((byte[]) p.get("optionBytes"))[0]);
		p.await("logo drawn", () -> p.differs(64, 15, 4, 100), 5000);
		p.await("cursor bar drawn", () -> p.differs(40, p.getInt("menuHighlightY") + 2, 4, 100), 5000);
		p.await("soft-key bar drawn", () -> p.differs(64, 124, 4, 100), 5000);
		int row = p.getInt("curSlot");
		p.press(Phone.DOWN);
		p.await("the cursor moves down", () -> p.getInt("curSlot") == row + 1, 3000);
		p.press(Phone.UP);
		p.await("the cursor moves up", () -> p.getInt("curSlot") == row, 3000);
	}
}

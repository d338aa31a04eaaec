import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDP version starts, answers the sound prompt, plays or skips its intro and shows the main menu. */
public class MidpStartTest {
	@Test
	public void startsToTheMainMenu() throws Exception {
		Phone p = Midp.toMainMenu();
		assertEquals(1, ((byte[]) p.get("saveData"))[0]);
		p.await("logo drawn", () -> p.differs(64, 15, 4, 100), 5000);
		p.await("cursor bar drawn", () -> p.differs(42, p.getInt("cursorBarY") + 1, 4, 100), 5000);
		p.await("soft-key bar drawn", () -> p.differs(64, 124, 4, 100), 5000);
		int row = p.getInt("selectedItem");
		p.press(Phone.DOWN);
		p.await("the cursor moves down", () -> p.getInt("selectedItem") == row + 1, 3000);
		p.press(Phone.UP);
		p.await("the cursor moves up", () -> p.getInt("selectedItem") == row, 3000);
	}
}

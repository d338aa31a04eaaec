import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The large-screen version starts, answers the sound prompt, leaves the title and shows the main menu. */
public class LargeStartTest {
	@Test
	public void startsToTheMainMenu() throws Exception {
		Phone p = Large.start();
		p.await("the sound prompt", () -> p.is("confirmOpen"), 15000);
		p.nextFrame(); // the prompt's layout clears the keys once more before it is shown
		p.press(Phone.SELECT);
		assertEquals(1, ((byte[]) p.get("saveData"))[0]);
		p.await("the title is drawn", () -> p.is("canStartGame"), 10000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("onTitle") && Large.menu(p) == 0, 10000);
		p.await("logo drawn", () -> p.colours(0, 0, 352, 110) > 1, 5000);
		p.await("cursor bar drawn", () -> p.differs(176, p.getInt("selectionY") + 3, 10, 300), 5000);
		p.await("soft-key bar drawn", () -> p.differs(176, 410, 10, 300), 5000);
		int row = p.getInt("selectedIndex");
		p.press(Phone.DOWN);
		p.await("the cursor moves down", () -> p.getInt("selectedIndex") == row + 1, 3000);
		p.press(Phone.UP);
		p.await("the cursor moves up", () -> p.getInt("selectedIndex") == row, 3000);
	}
}

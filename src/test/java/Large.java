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
		p.await("the sound prompt", () -> p.is("confirmOpen"), 15000);
		p.nextFrame(); // the prompt's layout clears the keys once more before it is shown
		p.press(answer);
		p.await("the title is drawn", () -> p.is("canStartGame"), 10000);
		p.press(Phone.SELECT);
		p.await("the main menu", () -> !p.is("onTitle") && menu(p) == 0, 30000);
		p.nextFrame(); // the menu is built, and the keys pressed meanwhile dropped, in the frame that took the key
		return p;
	}

	/** The menu showing now, -1 while none is. */
	static int menu(Phone p) throws Exception {
		int depth = p.getInt("menuDepth");
		return depth < 0 ? -1 : ((int[]) p.get("menuStack"))[depth];
	}

	/**
	 * From the main menu with no saved game: New game, then level n (1..60) picked in the world and
	 * level lists, where the lists open on the last level played; waits for the level's first dialog.
	 */
	static void newGame(Phone p, int level) throws Exception {
		byte[] options = (byte[]) p.get("saveData");
		if (options[3] < level - 1)
			options[3] = (byte) (level - 1);
		options[35] = (byte) level;
		p.press(Phone.SELECT);
		p.await("the world list", () -> menu(p) == 9, 5000);
		p.press(Phone.SELECT);
		p.await("the level list", () -> menu(p) == 10, 5000);
		p.press(Phone.SELECT);
		p.await("the level's first dialog", () -> p.is("inGame") && p.is("dialogShown"), 20000);
	}

	/** Answers the game's dialogs with OK until none shows. */
	static void ok(Phone p) throws Exception {
		p.await("no dialog", () -> {
			if (p.is("dialogShown"))
				p.press(Phone.SELECT);
			return !p.is("dialogShown");
		}, 20000);
	}

	/** Answers the level's opening dialogs (states 3 to 6) with OK until play begins. */
	static void start(Phone p) throws Exception {
		p.await("play begins", () -> {
			int state = p.getInt("animationState");
			if (state >= 3 && state <= 6 && p.is("dialogShown"))
				p.press(Phone.SELECT);
			return state < 3 || state > 6;
		}, 20000);
	}

	/** Answers the game's dialogs with OK until a piece falls. */
	static void play(Phone p) throws Exception {
		p.await("a falling piece", () -> {
			if (p.is("dialogShown"))
				p.press(Phone.SELECT);
			return p.getInt("animationState") == 0 && !p.is("dialogShown") && p.getInt("pieceCell") > -1;
		}, 20000);
	}

	/** A quick tap: pressed and released within one frame, so no key repeat can follow. */
	static void tap(Phone p, int key) throws Exception {
		p.display().keyPressed(key);
		p.display().keyReleased(key);
		Thread.sleep(250);
	}

	/** The board, 16 columns by 15 rows; writing to it changes the game's board. */
	static int[] board(Phone p) throws Exception {
		return (int[]) p.get("boardCells");
	}

	/** Empties the board but for its walls (100), then puts the given cells: pairs of cell, value. */
	static void setBoard(Phone p, int... cells) throws Exception {
		int[] board = board(p);
		int[] offsetsY = (int[]) p.get("cellOffsetY"), offsetsX = (int[]) p.get("cellOffsetX");
		for (int i = 0; i < 240; i++) {
			if (board[i] != 100)
				board[i] = 0;
			offsetsY[i] = offsetsX[i] = 0;
		}
		for (int i = 0; i < cells.length; i += 2)
			board[cells[i]] = cells[i + 1];
		p.set("inputLocked", true);
	}
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Script extends MIDlet {
	private static GameView gameCanvas;
	private static Display display;
	public Script() {
		// Fetched outside the try, so the display is still set if building the canvas throws.
		display = Display.getDisplay(this);
		try {
			gameCanvas = new GameView(this);
			// start the canvas' worker
			GameView.gameThread.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	public final void startApp()  {
		// Shown again only when it is not showing: MicroEmulator posts hideNotify after showNotify
		// for the canvas already current, which would leave the game paused.
		if (display.getCurrent() != gameCanvas)
			display.setCurrent(gameCanvas);
		GameView.appPaused = false;
	}
	public final void pauseApp() {
		// The canvas stays null if construction threw.
		if (gameCanvas != null) {
			gameCanvas.hideNotify();
		}
		notifyPaused();
		GameView.appPaused = true;
	}
	public final void destroyApp(boolean unconditional) {
		if (gameCanvas != null) {
			GameView.stopThread();
		}
		// Static fields are cleared so no references remain after destruction.
		gameCanvas = null;
		if (display != null) {
			display.setCurrent(null);
		}
		display = null;
		notifyDestroyed();
	}
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
	private static a gameCanvas;
	private static Display display;
	public S() {
		// Fetched outside the try, so the display is still set if building the canvas throws.
		display = Display.getDisplay(this);
		try {
			gameCanvas = new a(this);
			// start the canvas' worker
			a.a_21.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	public final void startApp()  {
		display.setCurrent(gameCanvas);
		// clear the paused flag
		a.a_19 = false;
	}
	public final void pauseApp() {
		// The canvas stays null if construction threw.
		if (gameCanvas != null) {
			gameCanvas.hideNotify();
		}
		notifyPaused();
		// set the paused flag
		a.a_19 = true;
	}
	public final void destroyApp(boolean unconditional) {
		if (gameCanvas != null) {
			a.a();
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

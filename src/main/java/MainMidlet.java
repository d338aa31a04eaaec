/*
 * Runs a GameCanvas as a MIDlet: the constructor builds the canvas and starts its game thread,
 * startApp shows it, pauseApp tells it it is hidden, and destroyApp shuts the game down before
 * exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
    private static GameCanvas canvas;
    private static Display display;
    
    public final void startApp()
    {
    	display.setCurrent(canvas);
    }
    
    public final void pauseApp()
    {
        // The canvas stays null if its constructor threw.
        if (canvas != null)
            canvas.hideNotify();
        notifyPaused();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        GameCanvas.shutdown();
        display.setCurrent(null);
        notifyDestroyed();
    }
    
    public MainMidlet()
    {
        display = Display.getDisplay(this);
        try
        {
        	canvas = new GameCanvas(this);
            GameCanvas.gameThread.start();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
}

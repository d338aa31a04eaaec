import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
  extends MIDlet
{
  private static GameScreen canvas;
  private static Display display;
  
  public GameMidlet()
  {
    display = Display.getDisplay(this);
    try
    {
      // If this fails, canvas stays null; pauseApp and destroyApp check for that.
      canvas = new GameScreen(this);
      GameScreen.gameThread.start();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void startApp()
  {
    // Shown again only when it is not showing: MicroEmulator posts hideNotify after showNotify
    // for the canvas already current, which would leave the game paused.
    if (display.getCurrent() != canvas)
      display.setCurrent(canvas);
    GameScreen.suspended = false;
  }
  
  public void pauseApp()
  {
    if (canvas != null) {
      canvas.hideNotify();
    }
    notifyPaused();
    GameScreen.suspended = true;
  }
  
  public void destroyApp(boolean unconditional)
  {
    if (canvas != null) {
      GameScreen.shutdown();
    }
    // The fields are static, so clearing them drops the references after destroy.
    canvas = null;
    if (display != null) {
      display.setCurrent(null);
    }
    display = null;
    notifyDestroyed();
  }
}

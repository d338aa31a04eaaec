import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class S
  extends MIDlet
{
  private static a canvas;
  private static Display display;
  
  public S()
  {
    display = Display.getDisplay(this);
    try
    {
      // If this fails, canvas stays null; pauseApp and destroyApp check for that.
      canvas = new a(this);
      a.a_22.start();
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void startApp()
  {
    display.setCurrent(canvas);
    a.a_20 = false;
  }
  
  public void pauseApp()
  {
    if (canvas != null) {
      canvas.hideNotify();
    }
    notifyPaused();
    a.a_20 = true;
  }
  
  public void destroyApp(boolean unconditional)
  {
    if (canvas != null) {
      a.a();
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable
{
    private static boolean isScrolling;

    private static int dashLength;
    private static int cooldown2;

    private static int abilityCount;
    private static int selectedIndex2;

    private static int coins;
    private static int keys;
    private static int lastState;

    private static int animFrame;
    private static boolean hasBackground;
    private static int panelY;

    public static Thread gameThread;

    private static int levelNo;
    private static int levelTimer2;
    private static int menuWidth;
    private static int energy;

    private static int npcIndex;

    private static Script midlet;

    private static GameView instance;

    private static int lastTick = -1;
    private static Graphics graphics2;

    private static byte[] compressedData;
    private static byte[] saveData2;
    private static short[][] levelData;
    private static int barH;

    private static int[] boardCells;
    private static boolean battleActive;

    private static String[] stringTable = new String[146];

    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream recordWriter;

 /**
  * The record is 8 ints followed by 240 board cells, 992 bytes in all, and loadGame reads them
  * back in this same order. Nothing is written while a battle is active.
  */
 private static void saveGame()
 {
  if (battleActive) return;
  try
  {
   saveBuffer= new ByteArrayOutputStream();
   recordWriter = new DataOutputStream(saveBuffer);
   recordWriter.writeInt(menuWidth);
   recordWriter.writeInt(levelNo);
   recordWriter.writeInt(coins);
   recordWriter.writeInt(keys);
   recordWriter.writeInt(levelTimer2);
   recordWriter.writeInt(cooldown2);
   recordWriter.writeInt(energy);
   recordWriter.writeInt(dashLength);
   // negative cells are stored as 0
   for (int j = 0; j < 240; j++)
   {
    if (boardCells[j] < 0)
    {
     recordWriter.writeInt(0);
    }
    else
    {
     recordWriter.writeInt(boardCells[j]);
    }
   }
  }
  catch (Exception savePackException) {}
  byte[] bytes = saveBuffer.toByteArray();
  saveBuffer = null;
  recordWriter = null;
  writeRecord("savegame", bytes);
  // Flags that a save exists and keeps its level number in the options data, which loadOptions and
  // updateToggles then pick up.
  saveData2[36] = 1;
  saveData2[35] = (byte) levelNo;
  loadOptions();
  updateToggles();
 }
 private static ByteArrayInputStream loadBuffer;
 private static DataInputStream dataStream;
 private static boolean loadGame()
 {
  // A missing record means no save, so this returns false; any stored record gives true.
  byte[] bytes = readRecord("savegame");
  if (bytes == null) return false;
  try
  {
   loadBuffer= new ByteArrayInputStream(bytes);
   dataStream= new DataInputStream(loadBuffer);
   menuWidth = dataStream.readInt();
   levelNo = dataStream.readInt();
   coins = dataStream.readInt();
   keys = dataStream.readInt();
   levelTimer2 = dataStream.readInt();
   cooldown2 = dataStream.readInt();
   energy = dataStream.readInt();
   dashLength = dataStream.readInt();
   for (int k = 0; k < 240; k++) boardCells[k] = dataStream.readInt();
   loadBuffer= null;
   dataStream = null;
  }
  catch (Exception unpackException) {}
  return true;
 }
 private static void resetSaveFlag()
 {
  saveData2[36] = 0;
  updateToggles();
 }

 private static void drawProgress()
 {
  String dots = "";
  if (isScrolling)
  {
   switch (animFrame)
   {
    case 0:
     dots = ".";
     break;
    case 1:
     dots = "..";
     break;
    case 2:
     dots = "...";
     break;
   }
   if (hasBackground)
   {
    drawFrame(2, 176, 0, 17, 0);
   }
   else
   {
    graphics2.setColor(1010612);
    graphics2.fillRect(0, 0, 352, 416);
   }
   // Centres the label as if three dots were always shown, so the text stays put while the dots
   // grow from one to three.
   int halfW = measureString(5, new StringBuffer().append(stringTable[18]).append("...").toString()) >> 1;
   drawStyledString(5, stringTable[18], 176 - halfW, 208, 36);
   drawStyledString(5, dots, 176 - halfW + measureString(5, stringTable[18]), 208, 36);
  }
  else
  {
   graphics2.setColor(1010612);
   graphics2.fillRect(0, 0, 352, 416);
   // Five 22-pixel squares 33 pixels apart, centred on x = 176; the middle one (j = 2) spans 165
   // to 187. The square at animFrame is brightest, and its neighbours use the middle shade.
   for (int j = 0; j < 5; j++)
   {
    if (j == animFrame)
    {
     graphics2.setColor(16241540);
    }
    else
    {
     if (j - 1 == animFrame || j + 1 == animFrame)
     {
      graphics2.setColor(15837269);
     }
     else
     {
      graphics2.setColor(15498790);
     }
    }
    graphics2.fillRect(((j - 2) * 33 + 176 - 11), 197, 22, 22);
   }
  }
 }

 public GameView()
 {
  // Passing false keeps key events delivered to the canvas.
  super(false);
 }

 public GameView(Script midletRef)
 {
  super(false);
  midlet = midletRef;
  instance = this;
  setFullScreenMode(true);
  // The thread is only created here and is not started.
  gameThread = new Thread(this);
 }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. instance is the canvas used for repainting and for the key events sent from
 * hideNotify and showNotify. The board has 240 cells in 16 columns and 15 rows: cell >> 4 is the row
 * and cell & 15 the column.
 */
public final class GameView extends GameCanvas implements Runnable {
  private static short[][] paletteTable;
  private static Image[] images = new Image[812];
  private static int frameCounter = 0;
  private static Player musicPlayer;
  private static boolean palettesLoaded = false;
  private static Font boldSmallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private static Font boldLargeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static int currentFontId = -1;
  private static int fontFrame = -1;
  private static Graphics fontGraphics = null;
  /** Current clip rectangle */
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int frameNumber;
  private static int currentTime;
  private static int elapsedTotal;
  private static int frameDelta;
  private static boolean cursorVisible;
  private static int blinkTime;
  private static boolean timerFlag;
  private static int realTime;
  private static int previousTime;
  private static int historyCount;
  private static int averageFrameTime;
  private static int startTime;
  private static int[] frameHistory = new int[4];
  private static byte[] saveData;
  /** Bitmap font metrics: widths and glyph offsets */
  private static byte[] charWidths;
  /** Bitmap font tables */
  private static short[] config;
  private static int[] configValues;
  private static boolean loadingVisible;
  private static boolean showLoadingDots;
  private static boolean loadingBanner;
  private static int dotPhase;
  private static DataInputStream resourceStream;
  private static String[] stringTable = new String[146];
  private static int[] keyQueue = new int[20];
  private static boolean[] keyState = new boolean[110];
  private static boolean[] keyQueuePressed = new boolean[20];
  private static int keyQueueLength = 0;
  private static boolean keyArrived;
  /** Graphics context used for drawing */
  private static Graphics graphics;
  private static boolean paintRequested = false;
  private static boolean paintDone;
  private static boolean inGame;
  private static boolean loadingFrame;
  public static boolean appPaused;
  private static boolean skipStep;
  private static GameView instance;
  private static int lastKeyTime;
  private static Object lock = new Object();
  private static boolean onTitle;
  private static boolean confirmOpen;
  private static int menuType;
  private static int visibleRows;
  private static int boxY;
  private static int dialogReturnIndex;
  private static int runCount;
  private static int scrollFocus;
  private static int iconCount;
  private static int scrollLineCount;
  /** Top of each laid-out line */
  private static short[] lineTops = new short[210];
  private static String inputText;
  private static int nameEntryLabel;
  private static boolean nameEntryActive;
  private static int maxNameLength;
  private static int lastCharKey;
  private static int lastCharMillis;
  private static int charCycleIndex;
  private static byte[] charOffsets;
  private static byte[] charTable;
  private static boolean inputConfirmed;
  private static boolean gamePaused;
  private static int awardBannerTime;
  private static int awardBannerFrame;
  private static int awardBannerIndex;
  private static int awardBannerY;
  private static String tallyText;
  private static int flightFrame;
  private static int flightX;
  private static int flightY;
  private static int pendingPoints;
  private static int levelNo;
  private static int pieceCell;
  private static int animationState;
  private static boolean quitChosen;
  private static boolean fastDrop;
  private static boolean endlessMode;
  private static int lastTurnTime;
  private static int worldBannerY;
  private static boolean inputLocked;
  private static byte levelEndPhase;
  private static int flashTimeLeft;
  private static int gradientTop;
  private static int gradientBottom;
  private static int gradientSteps;
  private static int endingPhase;
  private static int endingTextY;
  private static int endingFadeStep;
  private static int hurryY;
  private static int hurryTime;
  private static int endingLine;
  private static boolean dialogShown;
  private static int dialogState;
  private static boolean overlayFirst;
  private static int dialogAnimTime;
  private static int lastLoadingStep;
  private static int loadingStep;

	private static byte[] pixelBytes = new byte[446550];
	private static int[] slotTransforms = new int[2*406];
	private static Object[] soundData;
	private static byte storedVolume;
	private static int barBounce;
	private static boolean sessionActive;
	private static Script midlet;
	public static Thread gameThread;
	private static boolean enteringGame;
	private static boolean canStartGame;
	private static boolean menusReady;
	private static int confirmItem;
	private static String dialogText;
	private static int[] menuStack = new int[5];
	private static int[] selectionStack = new int[5];
	private static int[] menuEntries = new int[20];
	private static int menuDepth;
	private static int selectedIndex;
	private static int entryCount;
	private static int menuTitle;
	private static int scrollTop;
	private static int pendingMenu;
	private static int initialMenu;
	private static int selectionY;
	private static int confirmRow;
	private static int savedScrollFocus;
	/** Highlighted areas (3 entries each) from layoutText */
	private static short[] highlightAreas = new short[210];
	private static int pageCount;
	private static int[] milestones;
	private static boolean menuMusicPending;
	private static int detailIndex;
	private static int pickedLevel;
	private static int listPage;
	private static int listRow;
	private static int listTop;
	private static int listPageCount;
	private static int listLastUnlocked;
	private static int fadeAlpha;
	private static int slideStartTime;
	private static int slideBase;
	private static int slideState;
	private static int slideHoldUntil;
	private static int slideTarget;
	private static int subEvent;
	private static int batchWidth;
	private static int menuStartTime;
	private static boolean backFromLevels;
	private static boolean resumeSaved;
	private static boolean needContinueWarning;

    /** Set while a long text layout is running */
    private static boolean layoutBusy;

    /** Scroll position of the text box, in 1/1024 pixels */
    private static int scrollPixels;

    /** Text of the current layout */
    private static String layoutString;

    /** Word runs (6 entries each) and style codes (negative) from layoutText */
    private static short[] textRuns = new short[1260];

    /** Icons (4 entries each) from layoutText */
    private static short[] textIcons = new short[16];

    private static int highlightEnd;

    private static int lineCount;

    private static int textBoxHeight;

    private static int textHeight;

    private static int baseWidth;

    private static int savedLayoutId;

    private static int pageSize;

    private static int pageTotal;

    private static int lastScrollLine;

    private static int savedFontId;

    private static int savedMaxWidth;

    private static int savedMaxHeight;

    private static String savedText;

    private static boolean savedCenter;

    private static int savedBoxX;

    private static int savedBoxY;

    private static int savedBoxWidth;

    private static int savedBoxHeight;

    private static int savedAnchorX;

    private static int savedAnchorY;

    private static int boxX;

    private static int boxWidth;

    private static int boxHeight;

    private static int anchorX;

    private static int anchorY;

    /** Widest laid-out line */
    private static int textWidth;

    private static int textFont;

    private static int scrollLine;

    /** Set once layoutText has finished */
    private static boolean layoutDone;

    private static Random random;

    private static boolean leavingGame;

    private static int rankedTable;

    private static int textSpecial;
    private static DataInputStream dataStream;
    private static boolean fullScreenDialog;
    private static int[] scores;
    private static String[] scoreNames;
    private static int detailHeaderHeight;
    private static int barItem;
    private static int barBounceEnd;
    private static int lastBarWidth;
    // Particle table: nine fields of 400 slots each (x, y, vx, vy, ax, ay, param, timer, type)
    private static int[] particles;
    /**
     * Number of live particles. Slots 0 to particleCount - 1 of each 400-slot field block are in
     * use, and addParticle keeps it at or below 400.
     */
    private static int particleCount;
    private static int drainStart;
    private static int pickupSlot;
    private static int pickupSpecial;
    private static boolean pickupsWaiting;
    private static int[] pickupSlots;
    private static int pickupCount;
    private static int flightStart;
    private static int controlX1;
    private static int controlX2;
    private static int controlY1;
    private static int controlY2;
    private static int decorationsGone;
    private static int decorationExitTime;
    private static boolean floaterToggle;
    private static int flashBlend;
    private static int flashLength;
    private static int flashTopColor;
    private static int flashBottomColor;
    private static int flashFromTop;
    private static int flashFromBottom;
    private static int flashKind;
    private static int[] floaters;
    private static int[] popups;
    private static int popupCount;
    private static int flightStartX;
    private static int flightStartY;
    private static int flightEndX;
    private static int flightEndY;
    private static int bonusTime;
    private static boolean bonusActive;
    private static boolean boardFalling;
    private static int timeFull;
    private static int drainPending;
    private static int tallyValue;
    private static int timeBonus;
    private static int levelPoints;
    private static int[] boardCells;
    private static int[] cellOffsetY;
    private static int[] cellOffsetX;
    private static int[] pieceCells;
    private static int[] colorIds;
    private static int awardsWaiting;
    private static int colorCount;
    private static int difficultyLevel;
    private static int levelMode;
    private static int baseFallSpeed;
    private static int dropCounter;
    private static int endlessTime;
    private static int speedBumps;
    private static int[] leftWalls;
    private static int[] rightWalls;
    private static int[] previousRightWalls;
    private static int[] previousLeftWalls;
    private static int extraRows;
    private static int groupStreak;
    private static int drainDone;
    private static int tallyTimer;
    private static boolean timeUp;
    private static byte[] levelRecords;
    private static boolean worldMusicPending;
    private static boolean matchedThisDrop;
    private static int flashTimer;
    private static boolean risingCellsLeft;
    private static int scrollOffset;
    private static int leftWallInset;
    private static int rightWallInset;
    private static int minExtraRows;
    private static int chainShown;
    private static int timeLeft;
    private static int timeBarLength;
    private static int labelX;
    private static int labelY;
    private static int chainFadeTime;
    private static int[] decorationSlots;
    private static int decorationCount;
    private static int wallSeed;
    private static int previousWallSeed;
    private static int iconFlightTime;
    
    private static int gameScore;
    
    private static int[] cellSlides;
    
    private static int fallStep;
    
    private static int slideX;
    
    private static int pieceOrientation;
    
    private static int boardX;
    
    private static int boardY;
    
    private static int boardOffsetY;
    
    private static int iconX;
    
    private static int iconY;
    
    private static int scoreRight;
    
    private static int hudRowY;
    
    private static int endingFadeTime;
    
    private static int wallPattern;
    
    private static boolean usePreviousSeed;
    
    private static int oldIconX;
    
    private static int newIconY;
    
    private static boolean resultsShown;
    
    private static int resultsWidth;
    
    private static int resultsHeight;
    
    private static int resultsLeft;
    
    private static int shownLevelPoints;
    
    private static int resultsTop;
    
    private static int resultsRowGap;
    
    private static int dialogScroll;
    
    private static boolean resultsCompact;
    
    private static int dialogTop;
    
    private static int dialogRestY;
    
    private static int dialogStep;
    
    private static int dialogCount;
    
    private static boolean dialogReady;
    
    private static boolean messageSet;
    
    private static String message;
    
    private static int dimStep;
    
    private static int idleTicks;
    private static int worldScore;
    private static boolean hasBackground;
    private static int startLevel;

    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream recordWriter;
 private static ByteArrayInputStream loadBuffer;

  /** Transform codes 0 to 7 of the resources as MIDP Sprite transforms. */
  private static final int[] TRANSFORMS = { 0, 5, 3, 6, 2, 1, 4, 7 };
  /** Text scroll phase: start offset, start time, length in ms and distance in 1/1024 pixels. */
  private static int scrollStart;
  private static int scrollPhaseStart;
  private static int scrollPhaseLength;
  private static int scrollDelta;
  /** Scroll focus to bring back after a dialog. */
  private static int savedFocus;
  /** Score table now held in scores and scoreNames. */
  private static int scoreTableId;
  /** Pending points still moving into the score, in steps of 5 time units per point. */
  private static int scoreDrift;
  /** Awards unlocked during the game whose banner has not shown yet. */
  private static boolean[] awardPending;
  /** Cells per colour, counted by refreshColors. */
  private static int[] colorHits;
  /** Time bonus drained so far in state 19, in 1/1024 units. */
  private static int drainAmount;
  /** Title animation: phase, time in the phase, unspent physics time, y and speed in 16.16. */
  private static boolean introStarted;
  private static int introPhase;
  private static int introTime;
  private static int introTick;
  private static int introY;
  private static int introSpeed;
  /** Chain shown when the last drop's chain started to fade from the HUD. */
  private static int chainDisplayMax;
  /** Wait in ms before counted-down rising cells become colours. */
  private static int riseDelay;
  /** Fall speed of the piece now falling: the level's, raised while dropping fast. */
  private static int fallSpeed;
  /** Cell where the last piece landed; column 2 turns the settling side round. */
  private static int lastPieceCell;
  /** A special went off during this drop, so no pickup is left. */
  private static boolean specialTriggered;
  /** Rising cells already counted down for this spawn. */
  private static boolean extraSpawnDone;
  /** Rounds of matches in this drop, a factor of the points. */
  private static int chainCount;
  /** Colour of the group countConnected met a colour bomb in (8 for colour 0), else 0. */
  private static byte matchedColor;
  /** Colours of the groups matched, oldest first, waiting for a colour bomb. */
  private static byte[] clearedColors;

  /**
   * Font ids below 3 in the low 7 bits are device fonts, and Graphics applies their anchor. Ids 3
   * and above are bitmap fonts, whose anchor is applied here by moving x and y first. Bit 1024
   * adds a black outline.
   */
  private static void drawStyledString(int flags, String text, int x, int y, int anchor) {
    if ((flags & 127) >= 3) {
      x -= getAlignOffsetX(anchor, measureString(flags, text));
      y -= getAlignOffsetY(anchor, getFontHeight(flags));
    }
    Graphics g = graphics;
    int fontId = flags & 127;
    // The font is only set again when the target, the frame or the font changes.
    if (fontGraphics != g || fontFrame != frameNumber || currentFontId != fontId) {
      fontGraphics = g;
      fontFrame = frameNumber;
      currentFontId = fontId;
      g.setFont(getFont(fontId));
    }
    int oldColor = graphics.getColor();
    graphics.setColor(0);
    // Outline: the text is drawn in black one pixel off in each direction.
    if ((flags & 1024) != 0) {
      if ((flags & 127) >= 3) drawString(flags & 127, text, x - 1, y); else graphics.drawString(text, x - 1, y, anchor);
      if ((flags & 127) >= 3) drawString(flags & 127, text, x, y - 1); else graphics.drawString(text, x, y - 1, anchor);
      if ((flags & 127) >= 3) drawString(flags & 127, text, x + 1, y); else graphics.drawString(text, x + 1, y, anchor);
      if ((flags & 127) >= 3) drawString(flags & 127, text, x, y + 1); else graphics.drawString(text, x, y + 1, anchor);
    }
    graphics.setColor(oldColor);
    if ((flags & 127) >= 3) {
      drawString(flags & 127, text, x, y);
      return;
    }
    graphics.drawString(text, x, y, anchor);
  }

  private static int measureString(int flags, String str) {
    if ((flags & 127) >= 3) {
      int fontId = flags & 127;
      int width = 0;
      // Bitmap width is the sum of per-glyph widths. config[35 + fontId - 3] is where that font's
      // widths start in charWidths.
      for (int i = 0; i < str.length(); i++) width += charWidths[config[35 + (fontId - 3)] + glyphIndex(fontId, str.charAt(i))];
      return width;
    } else {
      return getFont(flags).stringWidth(str);
    }
  }

  private static Font getFont(int fontId) {
    int masked = fontId & 127;
    switch (masked) {
      case 0:
        return boldSmallFont;
      case 1:
        return boldFont;
      case 16:
        return systemFont;
      case 2:
        return boldLargeFont;
      default:
        // Bitmap fonts draw through images; setFont(null) means the default font, which some
        // phones only accept when passed as such.
        return Font.getDefaultFont();
    }
  }

  private static int getFontHeight(int flags) {
    int fontId = flags & 127;
    // Bitmap font heights sit in charWidths from 3573 on, one per font from id 3. Ids below 3
    // other than 0, 1, 2 and 16 give -1.
    if (fontId >= 3) return charWidths[3573 + (fontId - 3)];
    switch (fontId) {
      case 0:
        return boldSmallFont.getHeight();
      case 1:
        return boldFont.getHeight();
      case 16:
        return systemFont.getHeight();
      case 2:
        return boldLargeFont.getHeight();
    }
    return -1;
  }

  private static void setClipRect(int x, int y, int w, int h) {
    clipX = x;
    clipY = y;
    clipWidth = w;
    clipHeight = h;
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Restarts the smoothed clock at the real time since startTime and empties the history, so the
   * average builds up again from zero.
   */
  private static void resetTimer() {
    frameNumber = 0;
    historyCount = 0;
    frameDelta = 0;
    elapsedTotal = 0;
    timerFlag = false;
    currentTime = (int) System.currentTimeMillis() - startTime;
    for (int i = 0; i < 4; i++) frameHistory[i] = 0;
    cursorVisible = true;
    blinkTime = 0;
  }

  private static void updateTimer() {
    frameNumber++;
    previousTime = currentTime;
    realTime = (int) System.currentTimeMillis() - startTime;
    int diff = realTime - previousTime;
    // frameHistory holds the last four real timestamps, and historyCount counts how many are filled,
    // up to 4.
    for (int j = 0; j < 3; j++) frameHistory[j] = frameHistory[j + 1];
    frameHistory[3] = realTime;
    if (historyCount < 4) historyCount++;
    // Average over the filled span: timestamps 0, 30, 60, 90 give (90 - 0) / 3 = 30 ms per frame.
    // With one sample the average is 0.
    if (historyCount > 1) averageFrameTime = (realTime - frameHistory[4 - historyCount]) / (historyCount - 1); else averageFrameTime = 0;
    // Advance by the average frame time, then pull a quarter of the way toward the real clock.
    frameDelta = currentTime;
    currentTime += averageFrameTime;
    currentTime += (realTime - currentTime) >> 2;
    // For example, currentTime 1000, an average of 30 and a real time of 1050 give 1030, then 1030
    // + (20 >> 2) = 1035, so frameDelta is 35.
    frameDelta = currentTime - frameDelta;
    // If the real time is more than a second away from the last smoothed time in either direction,
    // a fixed 10 ms step is used instead.
    if (diff < -1000 || diff > 1000) frameDelta = 10;
    // Smoothing can pull time back, but the step is never negative, and elapsedTotal only advances
    // while inGame.
    if (frameDelta < 0) frameDelta = 0;
    if (inGame) elapsedTotal += frameDelta;
    if (currentTime - blinkTime > 300) {
      cursorVisible = !cursorVisible;
      blinkTime = currentTime;
    }
  }

  private static void saveOptions() {
    writeRecord("ropt", saveData);
  }

  private static void tickFrame(int ticks, int step) {
    if (!loadingVisible) {
      return;
    }
    updateTimer();
    // If the clock restarted behind lastLoadingStep, lastLoadingStep is moved a second back so the
    // next check fires at once.
    if (lastLoadingStep > currentTime) lastLoadingStep = currentTime - 1000;
    if (currentTime - lastLoadingStep > 500) {
      if (showLoadingDots) {
        // Frames cycle 0 to 3 with the dots and 0 to 5 otherwise, one step per half second, and
        // waitForFrame draws each step.
        if (++loadingStep > 3) loadingStep = 0;
      } else {
        if (++loadingStep > 5) loadingStep = 0;
      }
      waitForFrame();
      lastLoadingStep = currentTime;
    }
  }

  public final void hideNotify() {
    // config[18] - 50 cancels the shift that keyPressed adds, so the event is stored as
    // config[18]. The same event is sent on both hide and show.
    if (onTitle && !confirmOpen) instance.keyPressed(config[18] - 50);
    stopAllSounds();
    if (inGame) showMenus();
    appPaused = true;
  }

  public final void showNotify() {
    // Keys held when the canvas was hidden never get a release, so all key state is cleared on
    // return.
    clearKeys();
    skipStep = true;
    if (onTitle && !confirmOpen) instance.keyPressed(config[18] - 50);
    appPaused = false;
  }

  /**
   * Reads record 1 only. A missing store is not created here; it and any other failure give null.
   */
  private static byte[] readRecord(String record) {
    RecordStore rs = null;
    byte[] ret = null;
    try {
      rs = RecordStore.openRecordStore(record, false);
      ret = rs.getRecord(1);
    } catch (Exception e) {
    }
    try {
      if (rs != null) rs.closeRecordStore();
    } catch (Exception e) {
    }
    return ret;
  }

  private static boolean writeRecord(String name, byte[] data) {
    RecordStore rs = null;
    boolean ok = true;
    try {
      rs = RecordStore.openRecordStore(name, true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      baos.write(data, 0, data.length);
      byte[] bytes = baos.toByteArray();
      // A new store gets its first record as id 1. Later writes overwrite record 1, so each store
      // holds one blob.
      if (rs.getNumRecords() == 0) rs.addRecord(bytes, 0, bytes.length); else rs.setRecord(1, bytes, 0, bytes.length);
    } catch (Exception e) {
      ok = false;
    }
    // The store is closed whether or not the write failed. ok is false on any failure.
    try {
      if (rs != null) rs.closeRecordStore();
    } catch (Exception e) {
    }
    return ok;
  }

  private static void deleteAllRecords() {
    String[] records = RecordStore.listRecordStores();
    // The list is null while no store exists yet.
    for (int i = 0; records != null && i < records.length; i++) {
      try {
        RecordStore.deleteRecordStore(records[i]);
      } catch (Exception e) {
      }
    }
    // stopThread writes the options once more on the way out: the defaults, so no progress returns.
    saveData = new byte[37];
    saveData[1] = 32;
    exitApp();
  }

  private static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      } catch (Exception e) {
      }
      resourceStream = null;
    }
  }

  private static void openResource(String file, long offset) {
    try {
      tickFrame(4, (int) offset);
      // Any previous stream is closed first. If opening fails, resourceStream is left null.
      closeResource();
      DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream('/' + file));
      while (offset > 0) offset -= is.skip(offset);
      resourceStream = is;
    } catch (Exception e) {
    }
  }

  private static void readFully(int offset, int length, byte[] data) {
    try {
      int len;
      // read may return fewer bytes than asked, so it loops until length bytes are in. Any error
      // is rethrown through rethrow.
      while (length > 0) {
        len = resourceStream.read(data, offset, length);
        offset += len;
        length -= len;
      }
    } catch (Throwable t) {
      throw GameView.<RuntimeException>rethrow(t);
    }
  }

  private static byte[] loadChunk(int id, int offset, int length, byte[] data) {
    // A buffer that is large enough is reused, so the result can be longer than length. Only the
    // first length bytes are filled, from file 'b' plus the id (id 7 reads "b7").
    if (data == null || data.length < length) {
      data = new byte[length];
    }
    try {
      if (false) {
        throw (IOException) null;
      }
      openResource('b' + String.valueOf(id), offset);
      readFully(0, length, data);
      closeResource();
    } catch (IOException e) {
    }
    return data;
  }

  private static void clearStrings(int groupId) {
    // A group's strings run from stringTable[config[1246 + g]] up to before config[1246 + g + 1].
    // Clearing them makes the next loadStrings read the group again.
    for (int i = config[1246 + groupId]; i < config[1246 + (groupId + 1)]; i++) {
      stringTable[i] = null;
    }
  }

  private static void loadStrings(int groupId) {
    // A group counts as loaded when its first string is present.
    if (stringTable[config[1246 + groupId]] != null) {
      return;
    }
    try {
      // The group's strings are stored one after another as UTF entries in "l", starting at
      // configValues[groupId].
      openResource("l", configValues[groupId]);
      for (int i = config[1246 + groupId]; i < config[1246 + (groupId + 1)]; i++) {
        stringTable[i] = resourceStream.readUTF();
      }
      closeResource();
    } catch (Exception e) {
    }
  }

  /**
   * Only the first "%" plus index is replaced, and a template without it comes back unchanged. "Hi
   * %1" with "Bo" and 1 gives "Hi Bo".
   */
  private static String replacePlaceholder(String template, String replacement, int index) {
    String needle = '%' + String.valueOf(index);
    int pos;
    if ((pos = template.indexOf(needle)) == -1) {
      return template;
    }
    return template.substring(0, pos) + replacement + template.substring(pos + needle.length(), template.length());
  }

  private static void clearKeys() {
    keyQueueLength = 0;
    for (int i = 0; i < 110; i++) keyState[i] = false;
  }

  public final void keyPressed(int keyCode) {
    lastKeyTime = (int) System.currentTimeMillis();
    synchronized (lock) {
      lock.notifyAll();
    }
    // Key codes are stored shifted by 50 so that negative device codes fit the tables.
    // Only codes -50 to 59 are kept. 59 + 50 = 109 is the last slot of keyState.
    if (keyCode + 50 >= 110 || keyCode < -50) return;
    keyArrived = true;
    // At 19 queued events, the queue and every held key are dropped before this event is stored,
    // so the 20-slot arrays never overflow.
    if (keyQueueLength >= 19) {
      clearKeys();
    }
    keyCode += 50;
    // keyQueue holds the shifted code and keyQueuePressed holds whether it was a press, so
    // processKeys can replay presses and releases in arrival order.
    keyQueue[keyQueueLength] = keyCode;
    keyQueuePressed[keyQueueLength] = true;
    keyQueueLength++;
  }

  public final void keyReleased(int keyCode) {
    if (keyCode + 50 >= 110 || keyCode < -50) return;
    keyArrived = true;
    if (keyQueueLength >= 19) {
      clearKeys();
    }
    keyCode += 50;
    keyQueue[keyQueueLength] = keyCode;
    keyQueuePressed[keyQueueLength] = false;
    keyQueueLength++;
  }

  /**
   * Applies the queued events in order and empties the queue. While a name is being typed, keys go
   * to text entry instead of the game.
   */
  private static void processKeys() {
    int key;
    for (int i = 0; i < keyQueueLength; i++) {
      key = keyQueue[i];
      if (keyQueuePressed[i]) {
        keyState[key] = true;
        if (nameEntryActive) {
          // Multi-tap text entry on the number keys.
          if (matchesKey(key, 46)) {
            lastCharKey = -1;
          } else {
            int keyIndex;
            // Stored codes 98 to 107 are the digit keys 48 to 57 plus 50. Pressing '5' arrives as
            // 53, is stored as 103 and gives keyIndex 5.
            if ((keyIndex = ((keyIndex = key - 98) >= 0 && keyIndex <= 9 ? keyIndex : -1)) != -1) {
              // A different digit, or the same one after a second or more, starts a new character.
              // If the text is already maxNameLength long, its last character gives way, so the length
              // never passes maxNameLength.
              if ((lastCharKey != keyIndex) || (currentTime - lastCharMillis >= 1000)) {
                charCycleIndex = 0;
                if (inputText.length() == maxNameLength) {
                  inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText += (char) charTable[charOffsets[keyIndex] + charCycleIndex];
              } else {
                // The same digit within a second cycles through that key's letters, from
                // charTable[charOffsets[k]] up to before charOffsets[k + 1]. The result replaces
                // the last character typed.
                if (++charCycleIndex == charOffsets[keyIndex + 1] - charOffsets[keyIndex]) {
                  charCycleIndex = 0;
                }
                if (inputText.length() > 0) {
                  inputText = inputText.substring(0, inputText.length() - 1);
                }
                inputText += (char) charTable[charOffsets[keyIndex] + charCycleIndex];
              }
              lastCharMillis = currentTime;
              lastCharKey = keyIndex;
            } else if (matchesKey(key, 262162)) {
              inputConfirmed = true;
            } else if (matchesKey(key, 131105)) {
              if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                charCycleIndex = 0;
                cursorVisible = true;
              }
              // Deleting forgets the last key, so the next digit always starts a fresh character.
              lastCharMillis = currentTime;
              lastCharKey = -1;
            }
          }
        } else {
          if (scrollFocus != 0) {
            boolean handled;
            if ((scrollFocus & 1) == 1) {
              if (matchesKey(key, 131086)) {
                scrollText(4);
                handled = true;
              } else if (matchesKey(key, 131088)) {
                scrollText(2);
                handled = true;
              } else {
                handled = false;
              }
            } else {
              handled = false;
            }
            if (handled) continue;
          }
          if (!inGame) {
            handleKey(key);
          } else {
            if (dialogShown) {
              if (animationState != 22 && animationState != 27) {
                if (animationState != 23 && (animationState < 19 || animationState > 22)) {
                  if (matchesKey(key, 262152)) {
                    dialogState = -1;
                    dialogAnimTime = 0;
                    if (animationState == 12) quitChosen = endlessMode;
                  }
                  if (animationState == 12 && !endlessMode && matchesKey(key, 43)) {
                    dialogState = -1;
                    dialogAnimTime = 0;
                    quitChosen = true;
                  }
                } else if (matchesKey(key, 262152)) {
                  skipTally();
                }
              } else if (pendingPoints == 0 && flightFrame == -1 && awardBannerTime == 0) {
                hideDialog();
                setState(26);
              } else if (matchesKey(key, 262152)) {
                skipTally();
              }
            }
            if (endingPhase >= 3) {
              if (matchesKey(key, 262152)) {
                endingPhase = 4;
              }
            } else if (matchesKey(key, 43) && 12 != animationState) {
              gamePaused = true;
              if (levelNo != 60 || (animationState < 18 || animationState > 23) && animationState != 27 && levelEndPhase <= 0) {
                showMenus();
              }
            } else if (!dialogShown && (animationState == 0 || 15 == animationState) && awardBannerTime == 0) {
              if (11 != animationState) {
                if (15 == animationState && matchesKey(key, 44)) {
                  nextState(15);
                } else if (!endlessMode && matchesKey(key, 44)) {
                  setState(10);
                } else if (!inputLocked && pieceCell > -1) {
                  if (matchesKey(key, 131076)) {
                    shiftLeft();
                  }
                  if (matchesKey(key, 131078)) {
                    shiftRight();
                  }
                  if (matchesKey(key, 131074)) {
                    fastDrop = true;
                  }
                  if (matchesKey(key, 131072)) {
                    flipPiece();
                    lastTurnTime = elapsedTotal;
                  }
                  if (matchesKey(key, 131084)) {
                    swapPieceCells();
                    lastTurnTime = elapsedTotal;
                  }
                }
              }
            }
          }
        }
      } else if (keyState[key]) {
        keyState[key] = false;
      }
    }
    keyQueueLength = 0;
  }

  // Codes of 65536 and above hold a count in the high bits and an offset into config
  // in the low bits, listing the key codes that stand for the action.
  private static boolean isKeyHeld(int keyCode) {
    // The listed codes are shifted codes. Entries of 110 or more can never be held and are passed
    // over.
    if (keyCode >= 65536) {
      for (int i = 0; i < keyCode >> 16; i++) {
        short k;
        if ((k = config[(keyCode & (char) -1) + i]) < 110 && keyState[k]) {
          return true;
        }
      }
      return false;
    } else if (keyCode < 110) {
      return keyState[keyCode];
    } else {
      return false;
    }
  }

  private static boolean matchesKey(int keyCode, int mask) {
    if (mask < 65536) {
      return keyCode == mask;
    }
    // Mask 131086 is 2 << 16 | 14, so the key is compared with config[14] and config[15]. Mask
    // 262152 is 4 << 16 | 8 and checks config[8] to config[11]. The key codes compared here are
    // already shifted by 50.
    for (int i = 0; i < mask >> 16; i++) {
      if (config[(mask & (char) -1) + i] == keyCode) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets paintRequested so that the next paint draws, then blocks in serviceRepaints until that paint has
   * run.
   */
  private void repaintAndWait() {
    paintDone = false;
    paintRequested = true;
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics g) {
    // Clearing the cached id makes the first styled string of each paint set the font on the new
    // Graphics.
    currentFontId = -1;
    // Only paints requested through repaintAndWait draw anything.
    if (!paintRequested) {
      return;
    }
    paintRequested = false;
    graphics = g;
    if (loadingFrame) {
      if (loadingBanner) {
        String str = stringTable[18];
        // One to three dots, advancing on each loading frame.
        for (int dot = 0; dot < 1 + dotPhase % 3; dot++) {
          str = str + '.';
        }
        dotPhase++;
        int textWidth = measureString(0, stringTable[18] + "...");
        // The box is the text width plus a quarter, so 80 px of text gives 100. It is centred on x
        // 176, half the 352-pixel width, with a black copy one pixel left and two down behind it.
        int panelWidth = textWidth + (textWidth >> 2);
        int currentHeight = boldSmallFont.getHeight();
        int y = 208 - (currentHeight >> 1) - currentHeight;
        graphics.setColor(0);
        graphics.fillRect(176 - (panelWidth >> 1) - 1, y + 2, panelWidth, currentHeight << 1);
        graphics.setColor(1010612);
        graphics.fillRect(176 - (panelWidth >> 1), y, panelWidth, currentHeight << 1);
        graphics.setColor(16757760);
        graphics.drawRect(176 - (panelWidth >> 1), y, panelWidth, currentHeight << 1);
        drawStyledString(0, str, 176 - (measureString(0, stringTable[18] + "...") >> 1), 208, 36);
        loadingBanner = false;
      } else {
        drawProgress();
      }
    } else if (nameEntryActive) {
      int lineHeight = 52;
      int blockHeight = 104 + getFontHeight(3);
      // Subtraction binds before >>, so the block is centred in the height above the bottom line.
      // With a font height of 20: (416 - 20 - 124) >> 1 = 136.
      int y = 416 - getFontHeight(3) - blockHeight >> 1;
      // If the font is taller than the 52 px spacing, or the block does not fit, lines are spaced
      // by the font height instead.
      if (getFontHeight(3) > 52 || 416 - getFontHeight(3) < blockHeight) {
        lineHeight = getFontHeight(3);
        int compactHeight = lineHeight * 2 + getFontHeight(3);
        y = 416 - getFontHeight(3) - compactHeight >> 1;
      }
      drawMenuBackground();
      drawStyledString(3, stringTable[132], 176, y, 17);
      y += lineHeight;
      drawStyledString(3, stringTable[133], 176, y, 17);
      y += lineHeight;
      drawStyledString(3, inputText, 176, y, 17);
      if (cursorVisible) {
        drawStyledString(3, "_", 176 + (measureString(3, inputText) >> 1), y, 20);
      }
      drawLabels(nameEntryLabel, 99);
    } else if (!inGame) {
      renderScreen();
    } else {
      if (flashTimeLeft == 0) {
        setThemeColors();
      }
      fillGradient(52, 0, 248, 416, gradientTop, gradientBottom, gradientSteps);
      drawFloaters();
      drawDecorations();
      drawWalls();
      drawBoard();
      drawPopups();
      if (levelNo != 60 || (animationState < 18 || animationState > 23) && animationState != 27 && levelEndPhase <= 0) {
        if (!dialogShown && !endlessMode && 15 != animationState) {
          drawFrame(22, 2, 414, 36, 0);
        }
        if (15 != animationState && 12 != animationState) {
          drawFrame(23, 350, 414, 40, 0);
        }
      }
      drawNextPiece();
      if (!endlessMode) {
        drawTimeBar();
      }
      drawHud();
      if (overlayFirst) {
        drawDialog();
      }
      if (animationState == 19 || animationState == 20 || animationState == 21 || animationState == 22) {
        if (flightFrame == 0 && animationState == 22) {
          // flightX and flightY carry positions in 16.16 fixed point. awardBannerY and worldBannerY
          // use 11 and 14 fraction bits.
          drawStyledString(6, tallyText, flightX >> 16, flightY >> 16, 20);
        }
        if (flightFrame > 0) {
          if (animationState == 20) {
            drawFrame(flightFrame, flightX >> 16, flightY >> 16, 36, 0);
            drawFrame(62, (flightX >> 16) - 19 + 3, (flightY >> 16) - getFontHeight(6) / 2 + 8, 36, 0);
          } else {
            drawFrame(flightFrame, flightX >> 16, flightY >> 16, 20, 0);
          }
        }
      }
      drawFallingPiece();
      drawParticles();
      if (awardBannerTime > 0) {
        drawStyledString(3, stringTable[23 + awardBannerIndex], 176, awardBannerY >> 11, 33);
        drawFrame(awardBannerFrame, 176, awardBannerY >> 11, 17, 0);
      }

      if (animationState == 2) {
        // The banner shows when levelNo - 1 enters a new block of ten, for example at 11, 21 and
        // 31. For 12, both sides give the same value.
        if (((levelNo - 1) / 10 % 3 + 1) % 3 != ((levelNo - 2) / 10 % 3 + 1) % 3) {
          drawStyledString(5, stringTable[129], 176, worldBannerY >> 14, 33);
        }
      }
      if (animationState == 25) {
        if (flightFrame != -1) {
          drawSprite(flightFrame, flightX >> 16, flightY >> 16);
        }
      }
      if (endingPhase >= 3) {
        if (endingPhase != 4) {
          drawText(3, 0, endingTextY >> 11, lineTops[endingLine]);
        }
        // Above step 3 the screen is filled black. At step 3 or below, drawDimTiles gets the
        // step minus one.
        if (endingFadeStep > 3) {
          graphics.setColor(0);
          graphics.fillRect(0, 0, 352, 416);
        } else {
          drawDimTiles(endingFadeStep - 1);
        }
      }
      if (hurryTime > -1) {
        drawStyledString(3, stringTable[145], 176, hurryY, 17);
      }
      drawLabels(-1, -1);
      if (!overlayFirst) {
        drawDialog();
      }
    }
    // Tells waitForFrame that the frame is finished.
    paintDone = true;
  }

  /**
   * Does nothing while a frame is still pending. Otherwise it asks for a paint in loading mode and
   * yields until paint sets paintDone again.
   */
  private static void waitForFrame() {
    if (!paintDone) {
      return;
    }
    skipStep = false;
    loadingFrame = true;
    instance.repaintAndWait();
    do {
      try {
        Thread.yield();
      } catch (Exception e) {
      }
    } while (!paintDone);
    loadingFrame = false;
  }
	
	public static void stopThread() {
		gameThread = null;
		stopAllSounds();
		saveOptions();
	}
	
	private static void exitApp() {
		midlet.destroyApp(false);
	}
	
	private static void showMenus() {
		stopAllSounds();
		inGame = false;
		initMenus();
	}	
		
	private static void initMenus() {
		
		if (onTitle) {
			loadSpriteGroup(1);
			loadStrings(1);
			saveData[0] = 0;
			askConfirm(9);
			return;
		}
		enteringGame = false;
		menuDepth = -1;
		if (sessionActive) {
			// initialMenu is used once and then reset to -1.
			if (initialMenu != -1) {
				pushMenu(initialMenu);
				initialMenu = -1;
			} else {
				pushMenu(2);
			}
			stopAllSounds();
			return;
		}
		loadStrings(2);
		loadSounds(1);
		// One-time setup; menusReady keeps later calls from resetting this state.
		if (!menusReady) {
			needContinueWarning = true;
			menuStartTime = currentTime;
			dialogReturnIndex = -1;
			resetSessionTotals();
			subEvent = -1;
			batchWidth = 0;
			if (levelNo < 1) {
				levelNo = 1;
			}
			detailIndex = 0;
			pickedLevel = 0;
			listPage = 0;
			listRow = 0;
			listTop = 0;
			listPageCount = 1;
			listLastUnlocked = 0;
			fadeAlpha = 0;
			slideStartTime = 0;
			slideBase = 0;
			slideState = 0;
			slideHoldUntil = 0;
			slideTarget = 0;
			backFromLevels = false;
			computePageCount();
			if (milestones == null) {
				int chunkId = configValues[79];
				int chunkOffset = configValues[80];
				int chunkSize = configValues[81];
				int[] values = new int[chunkSize >> 2];
				byte[] bytes = loadChunk(chunkId, chunkOffset, chunkSize, null);
				// pack every four bytes into one big-endian int
				for (int i = 0; i < chunkSize; i += 4) {
					values[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) + ((bytes[i + 2] & 0xff) << 8)
							+ (bytes[i + 3] & 0xff);
				}
				milestones = values;
			}
			if (saveData[36] == 1) {
				resumeSaved = true;
				enteringGame = true;
			}
			playSound(4, 200, 0);
			menusReady = true;
		}
		pushMenu(0);
		// pendingMenu is pushed on top of menu 0 and then cleared.
		if (pendingMenu != -1) {
			pushMenu(pendingMenu);
			pendingMenu = -1;
		}
	}

	// Opens the confirm dialog for an item that needs one; returns true when the action may go on.
	private static boolean askConfirm(int itemId) {
		short confirmFlag = config[2156 + ((itemId << 2) + 1)];
		if (!confirmOpen && confirmFlag == 1) {
			confirmOpen = true;
			confirmItem = itemId;
			savedScrollFocus = scrollFocus;
			dialogReturnIndex = -1;
			String confirmText = null;
			if ( itemId == 1 ) {
				confirmText = stringTable[96];
			} else {
				confirmText = itemId == 24 ? stringTable[97] : null;
			}
			dialogText = confirmText;
			if ( dialogText == null ) {
				dialogText = replacePlaceholder( stringTable[3], stringTable[config[2156 + ( ( itemId << 2 ) + 3 )]], 1 );
			}
			layoutBox( 3, "\u0016" + dialogText, 11, getContentTop(), 330, 408 - getFontHeight(3) - 1 - getContentTop(),
					confirmOpen ? 23 : 0, confirmOpen ? 44 : 0, 15, false );
			setScrollFocus(-1, false);
			confirmRow = 0;
			return false;
		} else {
			return true;
		}
	}

	private static void handleAction(int itemId, int action) {
		short type = config[2156 + (itemId << 2)];
		short itemValue = config[2156 + ((itemId << 2) + 1)];
		if (type == 1 && action == 1) {
			pushMenu(itemValue);
		}
		if (type == 4 && action == 1) {
			// Flips a 0/1 option byte: 0 becomes 1 and 1 becomes 0.
			saveData[itemValue] = (byte) (1 - saveData[itemValue]);
			saveOptions();
			if (itemValue == 0)
				stopAllSounds();
		}
		// Action 1 adds 100, action 2 adds 1, action 3 subtracts 1. When option 0 ends at 0, all
		// sounds stop.
		if (type == 5) {
			if (action == 1) {
				adjustVolume(itemValue, 100);
			}
			if (action == 2) {
				adjustVolume(itemValue, 1);
			}
			if (action == 3) {
				adjustVolume(itemValue, -1);
			}
			if (itemValue == 0 && saveData[itemValue] == 0)
				stopAllSounds();
			saveOptions();
		}
		if (type == 2 && action == 1 && askConfirm(itemId)) {
			if (itemId == 11) enteringGame = true;
			if (itemId == 5) exitApp();
			if (itemId == 13) popMenu();
			if (itemId == 14) {
				// confirmOpen is still true here, so askConfirm returns true and the confirmed item's
				// action runs instead of reopening the dialog; clearing the flag before this call
				// would show the dialog again.
				handleAction( confirmItem, 1 );
				confirmOpen = false;
				setScrollFocus(savedScrollFocus, false);
			}
			if (itemId == 15) {
				confirmOpen = false;
				setScrollFocus(savedScrollFocus, false);
			}
			if ( itemId == 10 ) {
				deleteAllRecords();
			}
			if ( itemId == 7 ) {
				resetScoreTables();
			}
			if ( itemId == 9 ) {
				saveData[1] = storedVolume;
				// A zero value is replaced by 32.
				if (saveData[1] == 0) {
					saveData[1] = 32;
				}
				saveData[0] = 1;
				setVolume( saveData[ 1 ] );
				loadSounds(1);
			}
		}
		if (type == 3 && action == 1 && askConfirm(itemId)) {
			backFromLevels = false;
			if ( itemId == 1 ) {
				// For example saveData[3] = 23 allows 3 pages in menu 9.
				listPageCount = saveData[ 3 ] / 10 + 1;
				pushMenu(9);
			}
			if (itemId == 0) {
				endlessMode = false;
				resumeSaved = true;
				enteringGame = true;
			}
			if (itemId == 19) {
				endlessMode = true;
				resumeSaved = false;
				enteringGame = true;
			}
			if (itemId == 12) {
				enteringGame = true;
				quitToMenus();
			}
			if ( itemId == 24 ) {
				// Clears saveData[3] through saveData[35].
				for ( int i = 0; i < 33; i++ ) {
					saveData[ i + 3 ] = 0;
				}
				resetScoreTables();
				levelNo = 1;
				resetSaveFlag();
				computePageCount();
				saveOptions();
				return;
			}
		}
	}

	private static void handleKey(int keyCode) {
		// While enteringGame is set, all key input is ignored.
		if (enteringGame) {
			return;
		}
		if (confirmOpen) {
			if (matchesKey(keyCode, 262162)) {
				playSound(1, 128, 1);
				handleAction(14, 1);
			}
			if (matchesKey(keyCode, 43)) {
				playSound(1, 128, 1);
				handleAction(15, 1);
			}
			if (matchesKey(keyCode, 131086) && --confirmRow < 0) {
				confirmRow = 0;
			}
			// Keeps confirmRow within 0 to pageCount-1.
			if (matchesKey(keyCode, 131088) && ++confirmRow >= pageCount - 1) {
				confirmRow = pageCount - 1;
			}
			return;
		}
		if (onTitle) {
			if (canStartGame && matchesKey(keyCode, 327704)) {
				// onTitle is cleared first; otherwise initMenus would take the title branch again.
				onTitle = false;
				unloadSpriteGroup(1);
				clearStrings(1);
				initMenus();
				clearKeys();
			}
			return;
		}
		switch (menuType) {
			case 0:
			case 5: {
				int movement = 0;
				if (matchesKey(keyCode, 131086)) {
					movement = -1;
					playSound(2, 128, 1);
				}
				if (matchesKey(keyCode, 131088)) {
					movement = 1;
					playSound(2, 128, 1);
				}
				// skip disabled entries
				while (movement != 0) {
					cursorVisible = true;
					blinkTime = currentTime;
					if ((selectedIndex += movement) < 0) {
						selectedIndex = entryCount - 1;
					}
					if (selectedIndex >= entryCount) {
						selectedIndex = 0;
					}
					short flag = config[2156 + ((menuEntries[selectedIndex] << 2) + 2)];
					if (flag == 0) {
						movement = 0;
					}
				}
				int itemIndex = menuEntries[selectedIndex];
				if (!matchesKey(keyCode, 262162) && !matchesKey(keyCode, 131101) && !matchesKey(keyCode, 131103)) {
					break;
				}
				int action = 1;
				if (matchesKey(keyCode, 262162)) {
					playSound(1, 128, 1);
				} else if (matchesKey(keyCode, 131101)) {
					action = 2;
				} else if (matchesKey(keyCode, 131103)) {
					action = 3;
				}
				handleAction(itemIndex, action);
				break;
			}
			case 2: {
				int menuId = menuStack[menuDepth];
				pageInput: {
					switch (menuId) {
						case 9:
						case 10:
							if (matchesKey(keyCode, 262152)) {
								if (menuId == 10 && isLockedRow(listRow)) {
									break;
								}
								playSound(1, 1, 1);
								if (menuId == 9) {
									if (listRow + listTop >= listPageCount) {
										// Leaves the whole labelled block, so none of the shared
										// key sounds below play; the plain breaks in this switch
										// leave only the switch, so those sounds still run.
										break pageInput;
									}
									listPage = listRow + listTop;
									pushMenu(10);
								} else {
									endlessMode = false;
									resumeSaved = false;
									// The picked entry is page times ten plus the row; for example
									// page 2 with listRow 3 and listTop 1 gives 24.
									pickedLevel = listPage * 10 + listRow + listTop;
									enteringGame = true;
								}
							}
							if (matchesKey(keyCode, 43)) {
								if (menuId == 10) {
									// Leaving menu 10 sets backFromLevels, so layoutMenu puts menu 9's
									// cursor back on the page the player came from instead of on
									// saveData[35].
									backFromLevels = true;
								} else {
									backFromLevels = false;
								}
								popMenu();
							}
							if (matchesKey(keyCode, 131074)) {
								int limit = 10;
								if (menuId == 9) {
									limit = 6;
								}
								// With R as the number of visible rows (font heights 16 and 20
								// give (416-24-88-2)/19 = 15), the list scrolls while the cursor
								// sits in the last two rows and R + listTop is still below
								// limit; otherwise the cursor row moves.
								if (listTop + (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2)
										/ (getFontHeight(3) + 3) < limit && listRow >= (416 - (8 + getFontHeight(3))
										- (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2) / (getFontHeight(3) + 3) - 2) {
									listTop++;
								} else {
									listRow++;
								}
							}
							if (matchesKey(keyCode, 131072)) {
								if (listTop > 0 && listRow <= 1) {
									listTop--;
									break;
								}
								listRow--;
							}
							break;
						case 11:
						case 12:
							if (matchesKey(keyCode, 43)) {
								popMenu();
								setScrollFocus(0, true);
							}
							if (matchesKey(keyCode, 131078)) {
								// Only a press after an earlier one (slideState already above 0)
								// sets slideHoldUntil to 400 past currentTime.
								if (slideState > 0) slideHoldUntil = currentTime + 400;
								slideTarget++;
								slideState = 1;
							}
							if (matchesKey(keyCode, 131076)) {
								if (slideState > 0) slideHoldUntil = currentTime + 400;
								slideTarget--;
								slideState = 3;
							}
							break;
						default:
							break;
					}
					if (matchesKey(keyCode, 43)) {
						playSound(0, 1, 1);
					}
					if (matchesKey(keyCode, 131076) || matchesKey(keyCode, 131078)
							|| matchesKey(keyCode, 131074) || matchesKey(keyCode, 131072)) {
						playSound(2, 1, 1);
					}
				}
				if (matchesKey(keyCode, 131086) || matchesKey(keyCode, 131088)) {
					cursorVisible = true;
					blinkTime = currentTime;
				}
				return;
			}
			default:
				break;
		}
		// On the first menu level Back runs item 5 outside a game and item 11 inside one; on
		// deeper levels it runs item 13.
		if (matchesKey(keyCode, 43)) {
			playSound(0, 128, 1);
			if (menuDepth == 0) {
				if (!sessionActive) {
					handleAction(5, 1);
					return;
				}
				handleAction(11, 1);
			} else {
				handleAction(13, 1);
			}
		}
	}

	private static void layoutMenu() {
		int menuId = menuStack[menuDepth];
		short recordOffset = config[menuId + 2140];
		menuType = config[recordOffset + 2067];
		menuTitle = config[2067 + (recordOffset + 1)];
		entryCount = 0;
		scrollTop = 0;
		setScrollFocus(0, false);
		int itemHeight = getFontHeight(3) + 3;

		//to fill screen
		visibleRows = (408 - getFontHeight(3) - 1 - getContentTop()) / itemHeight;
		
		// Keeps selectedIndex inside rows scrollTop to scrollTop+visibleRows-1; for example 18 rows
		// with selectedIndex 20 give scrollTop 3.
		while ( scrollTop > selectedIndex ) {
			scrollTop--;
		}
		while ( scrollTop + visibleRows <= selectedIndex ) {
			scrollTop++;
		}
		
		visibleRows = (408 - getFontHeight(3) - 1 - getContentTop()) / (getFontHeight(3) + 3);
		if (menuType == 0 || menuType == 5) {
			int firstAvailItem = -1;

			// Items with id -1, or whose third field is 2, are left out. menuEntries has room for
			// 20 entries.
			for (int i = 3; i < config[2067 + (recordOffset + 2)] + 3; i++) {
				
				short itemId = config[2067 + (recordOffset + i)];
				if (itemId != -1 && config[2156 + ((itemId << 2) + 2)] != 2) {
					menuEntries[entryCount] = itemId;
					if (firstAvailItem == -1 && config[2156 + ((itemId << 2) + 2)] == 0) 
					firstAvailItem = entryCount;
					entryCount++;
				}                       
			}
			// If the restored selection lands on an entry whose third field isn't 0, it moves to
			// the first entry whose third field is 0, when one exists.
			if (config[2156 + ((menuEntries[selectedIndex] << 2) + 2)] != 0 && firstAvailItem > -1) {
				selectedIndex = firstAvailItem;
			}
		} else if (menuType == 1) {
			String combinedText = "";
			
			short textType = config[2067 + (recordOffset + 2)];
			short labelId = config[2067 + (recordOffset + 3)];
			
			switch (textType) {
				case 1:
					combinedText = stringTable[labelId];
					if ( menuId == 3 ) {
						combinedText = combinedText + "\n\n" + stringTable[ 52 ];
					}
					break;
				case 2: 
					if (labelId < 256) {
						combinedText = scoreTableText( labelId );
					}
					break;
				default:
					break;
			}
			layoutBox( 3, combinedText, 11, getContentTop(), 330, 408 - getFontHeight(3) - 1 - getContentTop(), 0, 0, 15, false );
			setScrollFocus( -1, false );
			entryCount++;
		} else if (menuType == 2) {
			dialogReturnIndex = -1;
                        
			switch (menuId) {
				case 9:
				case 10: {
	                int limit = 10;                         
	                byte lastLevel = saveData[35];
	                if (menuStack[menuDepth] == 9) {                                
	                    // For example saveData[35] = 23 opens menu 9 on page (23-1)/10 = 2 and
	                    // menu 10 on row (23-1)%10 = 2.
	                    if ( !backFromLevels )                                                                                            
	                        listRow = ( lastLevel - 1 ) / 10;
	                    else {
		                    listRow = ( listPage * 10 + listTop + listRow ) / 10;                
	                    }                           
	                    limit = 6;
	                } else if (( backFromLevels ) && 
	                    	( ( lastLevel - 1 ) / 10 != listRow + listTop )) {
	                        listRow = 0;
	                        listTop = 0;
	                } else listRow = ( lastLevel - 1 ) % 10;
	
	                listTop = 0;
	                // keep the selected row inside the visible rows
	                if (listRow >= ( 416 - ( 8 + getFontHeight(3) ) - ( 16 + getFontHeight(5) + ( 8 + getFontHeight(3) ) + 2 + 25 + 1 ) - 2 ) / 
	                        ( getFontHeight(3) + 3 ) - 1) {
	                    listTop = listRow - ( ( 416 - ( 8 + getFontHeight(3) ) - ( 16 + getFontHeight(5) + ( 8 + getFontHeight(3) ) + 2 + 25 + 1 ) - 2 )
	                            / ( getFontHeight(3) + 3 ) - 2 );
	                    if ( ( listRow = ( 416 - ( 8 + getFontHeight(3) ) - ( 16 + getFontHeight(5) + ( 8 + getFontHeight(3) ) + 2 + 25 + 1 ) - 2 )
	                            / ( getFontHeight(3) + 3 ) - 2 ) + listTop >= limit - 1 ) {
	                        listRow = ( 416 - ( 8 + getFontHeight(3) ) - ( 16 + getFontHeight(5) + ( 8 + getFontHeight(3) ) + 2 + 25 + 1 ) - 2 ) / ( getFontHeight(3) + 3 )
	                                - 1;
	                        listTop = limit - ( 416 - ( 8 + getFontHeight(3) ) - ( 16 + getFontHeight(5) + ( 8 + getFontHeight(3) ) + 2 + 25 + 1 ) - 2 )
	                                / ( getFontHeight(3) + 3 );
	                    }
	                }
	                computePageCount();
					break;
				}
				case 11:
	                buildAwardText();
					break;
                                        
				case 12:
	                buildScoreText();
					break;

				default:
					break;
			}
		}
		if (menuMusicPending) {
			menuMusicPending = false;	
			playSound(4, 200, 0);
		}
		updateCursorPosition();
	}
        
	/**
	 * menuStack and selectionStack hold 5 levels. initMenus sets menuDepth to -1, so the first
	 * push lands at 0. The current selection is saved before moving up a level.
	 */
	private static void pushMenu(int menuId) {
		if (menuDepth >= 0) {
			selectionStack[menuDepth] = selectedIndex;
		}
		menuDepth++;
		menuStack[menuDepth] = menuId;
		selectedIndex = 0;
		layoutMenu();
	}

	/**
	 * Restores the selection saved when the level above was pushed; handleKey pops through item 13
	 * only when menuDepth isn't 0.
	 */
	private static void popMenu() {
		menuDepth--;
		selectedIndex = selectionStack[menuDepth];
		layoutMenu();
	}
	
	/**
	 * Returns the item's position within the menu's item list, or -1 when it isn't listed.
	 */
	private static int findItemIndex( int menuId, int itemId ) {
		short offset = config[menuId + 2140];
		for ( int i = 0; i < config[2067 + (offset + 2)]; i++ ) {
			if ( config[2067 + (offset + 3 + i)] == itemId ) {
				return i;
			}
		}
		return -1;
	}
	
	private static int measureItemWidth( int index ) {
		int labelWidth = 0;
		int item = menuEntries[ selectedIndex ] << 2;
		short value = config[2156 + (item + 1)];
		StringBuffer label;
		(label = new StringBuffer()).append( stringTable[ config[ 2156 + (item + 3)] ] );
		if ( config[item + 2156] == 4 ) {
			label.append( " : " );                        
			label.append( saveData[ value ] != 0 ? stringTable[ 9 ] : stringTable[ 10 ] );
		} else if ( config[item + 2156] == 5 ) {
			label.append( " : " );
			int w = measureString( 3, label.toString()) + 88 + 2 + 5;
			int h;
			// The half font height is forced odd; for example height 16 gives 9, adding 18 to the
			// width.
			if ( ( ( h = getFontHeight( 3 ) >> 1 ) & 1 ) == 0 ) h++;
			return w + h * 2;
		}
		labelWidth = measureString( 3, label.toString());
		return labelWidth;        
	}
	
	/**
	 * selectionY is -1 (no cursor) for layouts other than 0 and 5 and while a dialog is open. For
	 * example header 40, row 3, scrollTop 1 and row height 19 give 40 + 2*19 = 78.
	 */
	private static void updateCursorPosition() {
		if (menuType != 0 && menuType != 5) {
			selectionY = -1;
		} else {
			int itemHeight = getFontHeight(3) + 3;
			selectionY = getContentTop() + (selectedIndex - scrollTop) * itemHeight;
		}
		if ( confirmOpen ) {
			selectionY = -1;
		}               
	}
	
	private static void showScrollArrows(boolean up, boolean down) {
		if(loadingBanner) return;       
	    drawScrollArrows( up, down );
	}

	
	/**
	 * A label of -1 is skipped. Anchor 20 is TOP|LEFT at x 5 and anchor 24 is TOP|RIGHT at x 347.
	 */
	private static void drawLabels( int left, int right ) {
	    if ( loadingBanner ) return;       
	    frameCounter = 0;
	    graphics.setColor(0xF7D384);
	    if ( left != -1 ) {
	        drawStyledString( 3, stringTable[ left ], 5, 416 - getFontHeight(3), 20);
	    }                
	    if ( right != -1 ) {
	        drawStyledString( 3, stringTable[ right ], 347, 416 - getFontHeight(3), 24);
	    }
	}

    /**
     * Lays out text into word runs, icons and line positions for a box
     * of the given width and height.
     */
    private static void layoutText(int layoutId, int fontId, String text, int maxWidth, int maxHeight,
                                   boolean remember, boolean center) {
        scrollLine = 0;
        lineCount = 0;
        clearKeys();
        scrollPixels = 0;
        beginTimedPhase(0, 0);
        int startTime = (int) System.currentTimeMillis();
        layoutDone = false;
        // With remember set, the call arguments are kept in separate fields in addition to the
        // working ones below.
        if (remember) {
            savedLayoutId = layoutId;
            savedFontId = fontId;
            savedMaxWidth = maxWidth;
            savedMaxHeight = maxHeight;
            savedText = text;
            savedCenter = center;
        }
        baseWidth = layoutId;
        layoutString = null;
        layoutString = text;
        textBoxHeight = maxHeight;
        runCount = 0;
        scrollLineCount = 0;
        textWidth = 0;
        int runPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(fontId);
        int spaceWidth = measureString(fontId, " ");
        int lineHeight = 0;
        int align = center ? 2 : 0;
        lineTops[0] = 0;
        int lineNo = 1;
        int penX = 0;
        int rightEdge = maxWidth;
        int iconPos = 0;
        int wrapLeft = 0;
        int wrapRight = rightEdge;
        int floatBottom = -1;
        int iconVFrom = 0;
        int iconHFrom = 0;
        int wordWidth = 0;
        int runVFrom = 0;
        boolean alignChanged = false;
        int runHFrom = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        int length = text.length();
        highlightEnd = 0;
        boolean highlightOpen = false;
        short highlightLine = 0;
        short highlightY = 0;
        while (pos < length) {
            // After 250 ms of layout, the method waits for a frame so the screen keeps updating.
            // This is skipped only when both sessionActive and inGame are set.
            if ((!sessionActive || !inGame && sessionActive) && (int) (System.currentTimeMillis() - startTime) > 250) {
                layoutBusy = true;
                waitForFrame();
                startTime = (int) System.currentTimeMillis();
            }
            char c = text.charAt(pos);
            pos++;
            boolean lineBreak = false;
            switch (c) {
                case '\n':
                    // A newline moves lineY so that, once the break adds lineHeight, the next line
                    // starts exactly at floatBottom. Clearing floatBottom then restores the full
                    // width.
                    if (lineY < floatBottom - lineHeight) {
                        lineY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    lineBreak = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    int tagStart = pos - 1;
                    int tagValue = 0;
                    // Every tag character must be followed by decimal digits and a ':'. A tag with
                    // no ':' runs past the end of the text and throws, and the digits are not
                    // checked. For example, "12:" gives 1*10+2 = 12.
                    for (; text.charAt(pos) != ':'; pos++) {
                        tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if (c != '\u0019' && c != '\u001c') {
                        if (c == '\u001b') {
                            // color change
                            textRuns[runPos++] = (short) -(tagValue + 1 + 16383);
                            break;
                        }
                        // font change
                        textRuns[runPos++] = (short) -(tagValue + 1);
                        fontId = fontForTag(tagValue);
                        spaceWidth = measureString(fontId, " ");
                        fontHeight = getFontHeight(fontId);
                        // A font change at the start of a segment sets the line height from the
                        // new font instead of the old one.
                        if (penX == segmentStart) {
                            lineHeight = fontHeight;
                        }
                        break;
                    }
                    // icon size packed as width << 16 | height
                    int size = menuStack[menuDepth] == 6 ? (tagValue == 1 ? 2228246 : 2621462)
                            : (animationState != 28 && animationState != 17 && menuStack[menuDepth] != 7
                            && (!endlessMode || animationState != 3))
                            ? (tagValue == 10 ? getFrameWidth(71) << 16 | getFrameHeight(71) : 0)
                            : getFrameWidth(71) << 16 | getFrameHeight(71);
                    int iconWidth = size >> 16 & 0xffff;
                    int iconHeight = size & 0xffff;
                    if (c == '\u0019') {
                        // icon inside the line
                        itemX = penX;
                        // If the icon overflows the line, the pen and pos return to the tag and the
                        // line breaks, so the icon is retried on the next line. An icon wider than
                        // the whole box is placed anyway, otherwise it would be retried forever.
                        if ((penX += iconWidth) > rightEdge && maxWidth >= iconWidth) {
                            penX = itemX;
                            pos = tagStart;
                            lineBreak = true;
                            break;
                        }
                        textIcons[iconPos++] = (short) tagValue;
                        textIcons[iconPos++] = (short) itemX;
                        textIcons[iconPos++] = (short) lineY;
                        textIcons[iconPos++] = (short) iconHeight;
                        if (lineHeight < iconHeight) {
                            lineHeight = iconHeight;
                        }
                        segmentEnd = penX;
                        if (pos == length) {
                            lineBreak = true;
                        }
                        break;
                    }
                    // floating icon, placed only at the start of a line
                    if (penX == 0) {
                        switch (align) {
                            case 0:
                                itemX = 0;
                                wrapLeft = iconWidth;
                                penX = iconWidth;
                                break;
                            case 1: {
                                int left = maxWidth - iconWidth;
                                itemX = left;
                                wrapRight = left;
                                rightEdge = left;
                                break;
                            }
                            case 2:
                                itemX = (maxWidth - iconWidth) / 2;
                                lineHeight = iconHeight;
                                lineBreak = true;
                                // A centred float gets its own rows. One extra line top is added
                                // for each font height it covers: with fontHeight 10 and
                                // iconHeight 25, the tops are lineY+10 and lineY+20, and the break
                                // then adds lineY+25.
                                for (int offset = fontHeight; offset < iconHeight; offset += fontHeight) {
                                    lineTops[lineNo] = (short) (lineY + offset);
                                    lineNo++;
                                }
                                break;
                            default:
                                break;
                        }
                        segmentStart = penX;
                        // Lines stay narrowed by wrapLeft and wrapRight until lineY passes this
                        // bottom, which leaves a 2 pixel gap below the icon.
                        floatBottom = lineY + iconHeight + 2;
                        textIcons[iconPos++] = (short) tagValue;
                        textIcons[iconPos++] = (short) itemX;
                        textIcons[iconPos++] = (short) lineY;
                        textIcons[iconPos++] = (short) iconHeight;
                        // The float is excluded from the later alignment and vertical-centring
                        // passes, so it keeps the x and y it was given here.
                        iconVFrom = iconPos;
                        iconHFrom = iconPos;
                        break;
                    }
                    lineBreak = true;
                    pos = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // alignment change
                    alignChanged = true;
                    nextAlign = c - 20;
                    // Leaving centred alignment, or going from right to left in a centred layout,
                    // while the segment already holds text ends the line so the segments do not
                    // overlap.
                    if (center && align == 1 && nextAlign == 0 && penX > segmentStart) {
                        lineBreak = true;
                    }
                    if (align == 2 && nextAlign != 2 && penX > segmentStart) {
                        lineBreak = true;
                    }
                    break;
                case '\u0018':
                    // start or end of a highlighted area
                    if (highlightOpen) {
                        highlightAreas[highlightEnd++] = highlightLine;
                        highlightAreas[highlightEnd++] = highlightY;
                        // The highlight height runs from its start to the bottom of the current
                        // line, plus 2. Starting at y 20 and closing on a line at y 40 that is 12
                        // high gives 40-20+12+2 = 34.
                        highlightAreas[highlightEnd++] = (short) (lineY - highlightY + lineHeight + 2);
                        highlightOpen = false;
                        break;
                    }
                    highlightLine = (short) (lineNo - 1);
                    highlightY = (short) lineY;
                    highlightOpen = true;
                    break;
                case ' ':
                    // A space widens the line only after content in the segment, so leading spaces
                    // are dropped. A run of spaces collapses into one.
                    if (penX > segmentStart) {
                        penX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {
                    }
                    break;
                default: {
                    pos--;
                    int wordStart = pos;
                    int lastFit = -1;
                    int room = rightEdge - penX;
                    boolean breakAfter = false;
                    int fullRoom = wrapRight - wrapLeft;
                    // The run grows word by word across spaces and is measured as one string,
                    // which keeps kerning consistent. It stops at a newline, tab, any tag code
                    // from 19 to 28, or the end of the text.
                    for (; pos <= length; pos++) {
                        int ch = pos == length ? -1 : text.charAt(pos);
                        if (ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1) {
                            int w = measureString(fontId, text.substring(wordStart, pos));
                            if (w > room) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // The run falls back to the last word that fit. The line is
                                    // forced to break afterwards when the overflowing part is
                                    // narrower than a full line.
                                    if (ch == 32 && w - wordWidth < fullRoom) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // The first word does not fit in the remaining room but would fit
                                // on an empty line, so the line breaks and the word is read again.
                                if (room < fullRoom && w < fullRoom) {
                                    pos = wordStart;
                                    lineBreak = true;
                                    break;
                                }
                                // word wider than the line: split it
                                pos = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = measureString(fontId, text.substring(wordStart, pos));
                                for (; partWidth < room; partWidth = measureString(fontId, text.substring(wordStart, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                // If not even one character fits, the line breaks when that
                                // character would fit on a full line. Otherwise one character is
                                // taken anyway so the loop always makes progress.
                                if (wordStart == --pos) {
                                    if (partWidth < fullRoom) {
                                        lineBreak = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = measureString(fontId, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = w;
                            // A run that ends at a non-space delimiter leaves its trailing spaces
                            // out of both the length and the width. Those spaces are then handled
                            // by the ' ' case.
                            if (ch != 32) {
                                for (; text.charAt(pos - 1) == ' '; pos--) {
                                }
                                int trimmedWidth = 0;
                                if (pos > wordStart) {
                                    trimmedWidth = measureString(fontId, text.substring(wordStart, pos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    if (!lineBreak) {
                        itemX = penX;
                        segmentEnd = penX += wordWidth;
                        // Each word run takes 6 entries: text start, length, x, y, width and
                        // height. The tables have fixed sizes: 210 runs including style codes, 210
                        // line tops, 4 icons and 70 highlights. Going past any of them throws.
                        // Every value is cast to short, so text indexes and coordinates must stay
                        // within 32767.
                        textRuns[runPos++] = (short) wordStart;
                        textRuns[runPos++] = (short) (pos - wordStart);
                        textRuns[runPos++] = (short) itemX;
                        textRuns[runPos++] = (short) lineY;
                        textRuns[runPos++] = (short) wordWidth;
                        textRuns[runPos++] = (short) fontHeight;
                        if (breakAfter) {
                            lineBreak = true;
                        }
                        if (lineHeight < fontHeight) {
                            lineHeight = fontHeight;
                        }
                    }
                    break;
                }
            }
            if (pos == length) {
                lineBreak = true;
            }
            if (alignChanged || lineBreak) {
                // shift the finished segment horizontally for its alignment
                if (textWidth < penX) {
                    textWidth = penX;
                }
                if (align != 0) {
                    // The offset for right alignment is the free room. Centring takes half of it,
                    // rounded up: rightEdge 100 and segmentEnd 61 give 39, and centring gives
                    // (39+1)/2 = 20.
                    int shift = rightEdge - segmentEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    // Style codes take one entry and runs take six. runHFrom only moves forward,
                    // so each entry is shifted once.
                    while (runHFrom < runPos) {
                        if (textRuns[runHFrom] >= 0) {
                            textRuns[runHFrom + 2] += shift;
                            runHFrom += 6;
                            continue;
                        }
                        runHFrom++;
                    }
                    for (; iconHFrom < iconPos; iconHFrom += 4) {
                        textIcons[iconHFrom + 1] += shift;
                    }
                    if (align == 1) {
                        textWidth = rightEdge;
                        penX = segmentStart;
                        rightEdge = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        penX = segmentEnd;
                    } else {
                        penX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                } else {
                    // Left-aligned segments are not shifted, so the markers just skip ahead to the
                    // current ends.
                    runHFrom = runPos;
                    iconHFrom = iconPos;
                }
                segmentStart = penX;
                alignChanged = false;
                align = nextAlign;
            }
            if (lineBreak) {
                // center the line's items vertically and start a new line
                while (runVFrom < runPos) {
                    if (textRuns[runVFrom] >= 0) {
                        // Each item is centred in its line by integer halving. lineHeight 13 and
                        // height 10 move the item down by 1.
                        textRuns[runVFrom + 3] += (lineHeight - textRuns[runVFrom + 5]) / 2;
                        runVFrom += 6;
                        continue;
                    }
                    runVFrom++;
                }
                for (; iconVFrom < iconPos; iconVFrom += 4) {
                    textIcons[iconVFrom + 2] += (lineHeight - textIcons[iconVFrom + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = fontHeight;
                // Once the line is below any float, the full width returns. Otherwise the next
                // line starts inside the float's margins.
                if (lineY > floatBottom) {
                    penX = 0;
                    rightEdge = maxWidth;
                    wrapLeft = 0;
                    wrapRight = maxWidth;
                } else {
                    penX = wrapLeft;
                    rightEdge = wrapRight;
                }
                segmentStart = penX;
                segmentEnd = penX;
                lineTops[lineNo] = (short) lineY;
                lineNo++;
            }
        }
        // The line tops continue below a float at the end of the text, so textHeight covers the
        // whole icon.
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            lineTops[lineNo] = (short) lineY;
            lineNo++;
        }
        textHeight = lineY;
        runCount = runPos;
        iconCount = iconPos;
        lineCount = lineNo;
        // This scans back from the last line top to find the highest line from which the rest of
        // the text still fits in maxHeight. scrollLineCount - 1 is the last useful scroll line, and it is 1
        // when all the text fits.
        while (lineNo > 1) {
            lineNo--;
            if (lineTops[lineCount - 1] - lineTops[lineNo - 1] > maxHeight) {
                lineNo++;
                break;
            }
        }
        scrollLineCount = lineNo;
        // drawText draws nothing until this flag is set. A repaint during the waitForFrame above
        // therefore never draws half-built tables.
        layoutDone = true;
        layoutBusy = false;
    }

    /**
     * Draws the laid-out text, clipped to the text box
     */
    private static void drawText(int fontId, int x, int y, int scroll) {
        if (!layoutDone) {
            return;
        }
        int color = graphics.getColor();
        int baseFont = fontId;
        int runIdx = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        int clipRight = oldClipX + oldClipWidth;
        int clipBottom = oldClipY + oldClipHeight;
        int top = y - 1;
        // The clip covers the box height minus the vertical inset of anchorY on both sides. With y
        // 50, boxHeight 100 and anchorY-boxY 10, this gives 49 to 49+100-20+2 = 131. It is
        // intersected with the current clip and with x 0 to 352.
        int bottom = top + boxHeight - ((anchorY - boxY) << 1) + 2;
        int newLeft = 0 > oldClipX ? 0 : oldClipX;
        int newTop = top > oldClipY ? top : oldClipY;
        setClipRect(newLeft, newTop, (352 < clipRight ? 352 : clipRight) - newLeft,
                (bottom < clipBottom ? bottom : clipBottom) - newTop);
        while (runIdx < runCount) {
            if (textRuns[runIdx] >= 0) {
                int rowY;
                // A run is drawn while any part of it is inside 0..textBoxHeight after scrolling. Runs
                // are stored top to bottom, so the first run below the box ends the loop.
                if ((rowY = textRuns[runIdx + 3] - scroll) > -textRuns[runIdx + 5] && rowY <= textBoxHeight) {
                    int drawY = rowY + y;
                    int drawX = x + textRuns[runIdx + 2];
                    short start = textRuns[runIdx];
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawStyledString(fontId, layoutString.substring(start, start + textRuns[runIdx + 1]), drawX, drawY, 20);
                } else if (rowY >= 0) {
                    break;
                }
                runIdx += 6;
                continue;
            }
            int code;
            if ((code = -textRuns[runIdx] - 1) < 16383) {
                fontId = code == 0 ? baseFont : fontForTag(code);
            } else {
                code -= 16383;
                // Code 0 brings back the colour that was set when drawText was entered.
                graphics.setColor(code == 0 ? color : code == 2 ? 5499391 : 16777215);
            }
            runIdx++;
        }
        for (int idx = 0; idx < iconCount; idx += 4) {
            int rowY;
            if ((rowY = textIcons[idx + 2] - scroll) >= -textIcons[idx + 3] && rowY < textBoxHeight) {
                int drawX = x + textIcons[idx + 1];
                short iconId = textIcons[idx];
                int drawY = rowY + y;
                if (iconId == 10) {
                    drawSprite(33 + textSpecial - 1, drawX, drawY);
                }
                if (menuStack[menuDepth] == 6) {
                    if (iconId == 1) {
                        drawFrame(22, drawX, drawY, 20, 0);
                    } else {
                        drawFrame(23, drawX, drawY, 20, 0);
                    }
                } else if (animationState == 28 || animationState == 17 || menuStack[menuDepth] == 7
                        || endlessMode && animationState == 3) {
                    drawSprite(iconId + 33, drawX, drawY);
                }
            } else if (rowY >= 0) {
                break;
            }
        }
        // The clip and colour are restored, including after an early stop that skipped later style
        // codes.
        setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics.setColor(color);
    }

    /**
     * Lays out text inside a box and positions the box
     */
    private static void layoutBox(int style, String label, int boxLeft, int boxTop, int width, int height,
                                  int insetX, int insetY, int mode, boolean remember) {
        // insetX and insetY are taken off twice, once per side, to get the inner size. The text
        // is laid out 2 pixels narrower than that.
        int innerHeight = height - (insetY << 1);
        int innerWidth = width - (insetX << 1);
        int fontId = 3;
        layoutText(-1, fontId, label, innerWidth - 2, innerHeight, remember, true);
        if ((pageSize = innerHeight / getFontHeight(fontId)) < 1) {
            pageSize = 1;
        }
        pageTotal = lineCount;
        pageCount = 1;
        // This counts pages. A new page starts one line before the first line whose top is
        // textBoxHeight or more below the current page start. scrollLine is only scratch here and is
        // reset below.
        for (int i = 1; i < lineCount; i++) {
            if (lineTops[i] - lineTops[scrollLine] >= textBoxHeight) {
                scrollLine = i - 1;
                pageCount++;
            }
        }
        lastScrollLine = scrollLineCount - 1;
        boxX = boxLeft + insetX;
        boxY = boxTop + insetY;
        boxWidth = width - (insetX << 1);
        boxHeight = height - (insetY << 1);
        anchorX = boxX;
        anchorY = boxY;
        int contentHeight;
        if ((contentHeight = textHeight) < boxHeight) {
            anchorY += (boxHeight - contentHeight) >> 1;
        }
        // Mode bits 4 and 8 shrink the box vertically to the text, and only when the text fits one
        // page. Bits 1 and 2 shrink it horizontally. Both bits of a pair centre the box, for
        // example width 100, insetX 5 and textWidth 60 give extra 30, x+15 and an inner width of
        // 60.
        if (mode != 0) {
            if (pageCount == 1) {
                int extraHeight = height - (insetY << 1) - contentHeight;
                if ((mode & 4) != 0 && (mode & 8) != 0) {
                    boxY += extraHeight >> 1;
                    boxHeight -= extraHeight;
                } else if ((mode & 4) != 0) {
                    boxY = anchorY = boxY + boxHeight - contentHeight;
                    boxHeight = contentHeight;
                } else if ((mode & 8) != 0) {
                    anchorY = boxY;
                    boxHeight = contentHeight;
                }
            }
            int extraWidth = width - (insetX << 1) - textWidth;
            if ((mode & 1) != 0 && (mode & 2) != 0) {
                boxX += extraWidth >> 1;
                boxWidth -= extraWidth;
            } else if ((mode & 1) != 0) {
                boxX += extraWidth >> 1;
                boxWidth -= extraWidth >> 1;
            } else if ((mode & 2) != 0) {
                boxWidth -= extraWidth >> 1;
            }
        }
        // The insets are added back so cursor* describes the outer box again.
        boxX -= insetX;
        boxY -= insetY;
        boxWidth += insetX << 1;
        boxHeight += insetY << 1;
        textFont = 3;
        scrollLine = 0;
        // The final box geometry is also copied into the saved fields. This is the same
        // flag that made layoutText keep its arguments.
        if (remember) {
            savedBoxX = boxX;
            savedBoxY = boxY;
            savedBoxWidth = boxWidth;
            savedBoxHeight = boxHeight;
            savedAnchorX = anchorX;
            savedAnchorY = anchorY;
        }
    }

    /**
     * Scrolls the text by one line
     *
     * @param direction 2 for down, 4 for up
     */
    private static boolean scrollText(int direction) {
        // scrollPixels is in 1/1024 pixels, so a nonzero low 10 bits means it sits between line
        // tops. Moving up mid-phase aims at the current scrollLine line top instead of stepping a
        // line.
        if (direction == 4 && (scrollPixels & 1023) != 0 && isDurationOver() == false) {
            beginTimedPhase(250, -(scrollPixels - (lineTops[scrollLine] << 10)));
            return true;
        }
        if (direction == 2) {
            scrollLine++;
            // Both ends are clamped and return false with no scroll. Any direction other than 2 or
            // 4 re-targets the current line.
            if (scrollLine > lastScrollLine) {
                scrollLine = lastScrollLine;
                return false;
            }
        } else if (direction == 4) {
            scrollLine--;
            if (scrollLine < 0) {
                scrollLine = 0;
                return false;
            }
        }
        beginTimedPhase(250, (lineTops[scrollLine] << 10) - scrollPixels);
        return true;
    }

    /**
     * Move window to the position
     *
     * @param x abs position
     * @param y abs position
     */
    private static void moveTo(int x, int y) {
        int dx = x - anchorX;
        int dy = y - anchorY;
        // The cursor moves by the same offset as the anchor, so the box keeps its inset around the
        // text.
        anchorX = x;
        anchorY = y;
        boxX += dx;
        boxY += dy;
    }

    /**
     * Runs the text input dialog until it closes and returns the entered text
     */
    private static String enterName(String title, String initialText, int lengthLimit, int mode) {
        nameEntryLabel = 98;
        charTable = loadChunk(0, 0, 51, null);
        charOffsets = loadChunk(0, 51, 11, null);
        maxNameLength = 8;
        inputText = initialText;
        charCycleIndex = 0;
        nameEntryActive = true;
        inputConfirmed = false;
        lastCharKey = -1;
        lastCharMillis = currentTime;
        // inGame is cleared for the dialog and restored on exit. layoutText reads it to decide
        // whether to yield.
        boolean savedInGame = inGame;
        inGame = false;
        clearKeys();
        skipStep = true;
        while (!inputConfirmed && gameThread != null) {
            // While appPaused is set, the loop waits in 100 ms steps and still exits if gameThread is
            // cleared.
            while (appPaused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.repaintAndWait();
            // After the repaint, the thread yields until the paint has finished and a whole yield
            // passed with no new key event.
            do {
                keyArrived = false;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            } while (!paintDone || keyArrived);
            skipStep = false;
        }
        // The character tables loaded on entry are held only while the dialog runs.
        charTable = null;
        charOffsets = null;
        nameEntryActive = false;
        inGame = savedInGame;
        return inputText;
    }

    /**
     * Returns the glyph index of a character in a bitmap font, or 0 if it is missing
     */
    private static int glyphIndex(int f, char ch) {
        int min = 0;
        // Font ids start at 3, and f-3 indexes the per-font tables. The glyph count is the next
        // font's start minus this one's, so config[50+f-2] must exist.
        int max = config[50 + (f + 1 - 3)] - config[50 + (f - 3)];
        int cur = 0;
        for (int i = min; i < max; i++) {
            cur = config[55 + (config[50 + (f - 3)] + i)];
            if (cur == ch) {
                return i;
            }
        }

        // A character that is not found uses glyph 0, so an unknown character still draws and
        // advances.
        return 0;
    }

    /**
     * Draws a string with a bitmap font
     */
    private static void drawString(int f, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int j = glyphIndex(f, s.charAt(i));
            short frame = config[2261 + (config[2256 + (f - 3)] + j)];
            // Frames are stored plus one, so 0 means the glyph has no image. Its width is still
            // added below.
            if (frame > 0) {
                drawFrame(frame - 1, x + charWidths[1191 + (config[40 + (f - 3)] + j)],
                        y + charWidths[2382 + (config[45 + (f - 3)] + j)], 20, 0);
            }
            x += charWidths[config[35 + (f - 3)] + j];
        }

    }

    /**
     * Absolute integer
     */
    private static int abs(int i) {
        // -Integer.MIN_VALUE overflows back to itself, so that one input stays negative.
        if (i < 0) {
            return -i;
        }
        return i;
    }

    /**
     * Random integer generator
     */
    private static int nextRandom() {
        // The generator is created on first use.
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    /**
     * Fills a vertical gradient from topColor towards bottomColor in the given number of steps
     */
    private static void fillGradient(int x, int y, int width, int height, int topColor, int bottomColor, int steps) {
        // Nothing is drawn when the rectangle lies wholly outside 352x416 or has a negative size.
        // A steps of 0 divides by zero.
        if (x < 352 && x + width >= 0 && y < 416 && y + height >= 0 && width >= 0 && height >= 0) {
            // Band height and colour steps are in 8.8 fixed point. For height 100 and steps 4 the step is
            // 6400, which is 25 pixels, and each band is filled 26 high, so rounding leaves no
            // gaps.
            int bandStep = (height << 8) / steps;
            int bandHeight = (bandStep >> 8) + 1;
            int r1 = topColor >> 16 & 0xff;
            int g1 = topColor >> 8 & 0xff;
            int b1 = topColor & 0xff;
            int r2 = bottomColor >> 16 & 0xff;
            int g2 = bottomColor >> 8 & 0xff;
            int b2 = bottomColor & 0xff;
            int redStep = ((r2 - r1) << 8) / steps;
            int greenStep = ((g2 - g1) << 8) / steps;
            int blueStep = ((b2 - b1) << 8) / steps;
            int red = r1 << 8;
            int green = g1 << 8;
            int blue = b1 << 8;
            for (int j = y << 8; j < (y + height) << 8; j += bandStep) {
                int line = j >> 8;
                if (line >= 416) {
                    break;
                }
                // This takes the integer part of each channel. From red 0 towards 255 in 4 steps,
                // the bands are 0, 63, 127 and 191, so bottomColor itself is never reached.
                graphics.setColor((red << 8 & 0xff0000) | (green & 0xff00) | ((blue >> 8) & 0xff));
                graphics.fillRect(x, j >> 8, width, bandHeight);
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }
        }
    }

    /**
     * Splits a digit string into groups of three joined by a separator
     */
    private static String joinGroups(String digits, String joiner) {
        StringBuffer buffer = new StringBuffer();
        int digitCount = digits.length();
        // The short leading group goes first, so "1234567" with "," gives "1,234,567". A length
        // that is a multiple of 3 starts with an empty group and no separator.
        int headLength = digitCount % 3;
        buffer.append(digits.substring(0, headLength));
        for (int start = headLength; start < digitCount; start += 3) {
            if (start > 0) {
                buffer.append(joiner);
            }
            buffer.append(digits.substring(start, start + 3));
        }

        return buffer.toString();
    }

    /**
     * Formats a number with grouped digits
     */
    private static String formatGrouped(int value, String separator) {
        return joinGroups(value + "", separator);
    }

    /**
     * Saves or reloads state, stops sounds and resets the active menu
     */
    private static void quitToMenus() {
        if (saveData[36] != 0) {
            // This runs before saving when levelEndPhase is positive or animationState is 19 to 23.
            if (levelEndPhase > 0 || animationState >= 19 && animationState <= 23) {
                skipTally();
            }
            saveGame();
        } else {
            saveOptions();
        }
        stopAllSounds();
        // -1 means no new high score. Otherwise the score menu opens on the table it went into.
        if (rankedTable > -1) {
            if (endlessMode) {
                slideTarget = 0;
            } else {
                slideTarget = 1;
            }
            detailIndex = rankedTable;
            pendingMenu = 12;
        }
        leavingGame = true;
    }

    /**
     * All layout assumes a fixed 352 x 416 screen. A full-screen dialog replaces everything except
     * the bottom bar, which drawTitleBar(0) draws last in every case.
     */
    private static void drawScreen() {
        if (fullScreenDialog) {
            graphics.setColor(1010612);
            graphics.fillRect(0, 0, 352, 416);
            drawPanel(boxX, boxY, boxWidth, boxHeight);
        }
        else {
            drawMenuBackground();
            if (!confirmOpen) {
                if (menuStack[menuDepth] == 0) {
                    drawFrame(0, 176, 2, 17, 0);
                }
                else if (menuTitle != -1) {
                    drawStyledString(5, stringTable[menuTitle], 176, 3, 17);
                }
                // On menu types 0 and 5 the selection bar appears only after input has been
                // idle for 500 ms.
                if ((menuType == 0 || menuType == 5) && currentTime - menuStartTime >= 500) {
                    int barY = selectionY - 1;
                    drawSelectionBar(barY);
                }
            }
        }
        drawTitleBar(0);
    }

    private static void drawListPage(int menu) {
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        int offset = 0;
        int leftLabel = -1;
        int rightLabel = -1;
        Object tag = null;
        switch (menu) {
            case 9:
            case 10: {
                // Visible rows = (416 - bottom bar (8 + font 3 height) - list header - 2) / row
                // height (font 3 height + 3). maxRow is the index of the last visible row.
                int maxRow = (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2) / (getFontHeight(3) + 3) - 1;
                // Menu 9 shows at most six entries, so its cursor is capped at row 5.
                if (menuStack[menuDepth] == 9 && (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2)
                        / (getFontHeight(3) + 3) - 1 >= 6) {
                    maxRow = 5;
                }
                if (listRow > maxRow) {
                    listRow = maxRow;
                }
                // Menu 10 pages hold ten entries, rows 0 to 9.
                if (menuStack[menuDepth] == 10 && listRow >= 10) {
                    listRow = 9;
                }
                if (listRow < 0 || listPage >= listPageCount) {
                    listRow = 0;
                }
                // listEnd is one past the last drawn entry. It is capped at 10 for menu 10 and at
                // 6 for menu 9.
                int listEnd = (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2) / (getFontHeight(3) + 3) + listTop;
                int lastUnlocked = listLastUnlocked;
                if (menu == 10) {
                    if (listEnd >= 10) {
                        listEnd = 10;
                    }
                    drawTitleBar(1);
                    drawStyledString(3, stringTable[59 + listPage], 176, 16 + getFontHeight(5) + ((8 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)), 17);
                }
                else {
                    if (listEnd >= 6) {
                        listEnd = 6;
                    }
                    // In menu 9 an entry counts as unlocked only while its index is below
                    // listPageCount.
                    lastUnlocked = listPageCount - 1;
                }
                int barY = 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1 + listRow * (getFontHeight(3) + 3) - 1 - 1;
                drawSelectionBar(barY);
                for (int row = listTop; row < listEnd; row++) {
                    String line;
                    if (menu == 10) {
                        line = replacePlaceholder(stringTable[81], new StringBuffer().append(row + 1).toString(), 1);
                    }
                    else {
                        line = stringTable[row + 59];
                    }
                    // Entries past the last unlocked one are drawn in font 4 instead of font 3.
                    if (row > lastUnlocked) {
                        drawStyledString(4, line, 176, 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1 + (row - listTop) * (getFontHeight(3) + 3), 17);
                    }
                    else {
                        drawStyledString(3, line, 176, 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1 + (row - listTop) * (getFontHeight(3) + 3), 17);
                    }
                }
                boolean canScrollUp = false;
                boolean canScrollDown = false;
                if (listTop > 0) {
                    canScrollUp = true;
                }
                if (menu == 10) {
                    if (listTop < 10 - (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2) / (getFontHeight(3) + 3)) {
                        canScrollDown = true;
                    }
                }
                else if (listTop + (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2) / (getFontHeight(3) + 3) < 6) {
                    canScrollDown = true;
                }
                showScrollArrows(canScrollUp, canScrollDown);
                // The left label appears only when the highlighted entry is unlocked.
                if (lastUnlocked >= listTop + listRow) {
                    leftLabel = 4;
                }
                rightLabel = 5;
                break;
            }
            case 11:
            case 12: {
                if (menu != 11) {
                    int scrollOffset = getSlideOffset(slideState);
                    moveTo(scrollOffset + 11, 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1);
                    drawTitleBar(1);
                    drawStyledString(3, stringTable[21 + detailIndex], 176, 16 + getFontHeight(5) + ((8 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)), 17);
                    drawSideArrows(true, true, 16 + getFontHeight(5) + ((8 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)) + (getFontHeight(3) >> 1) - 16, 11, scrollOffset);
                }
                // scrollPixels is kept in 1/1024 pixel units, so 3072 is drawn as a 3-pixel
                // scroll.
                drawText(textFont, anchorX, anchorY, scrollPixels >> 10);
                boolean canScrollUp = false;
                if (scrollLine > 0 || scrollPixels > 0) {
                    canScrollUp = true;
                }
                boolean canScrollDown = false;
                if (scrollLine < scrollLineCount - 1) {
                    canScrollDown = true;
                }
                showScrollArrows(canScrollUp, canScrollDown);
                rightLabel = 5;
                break;
            }
            default:
                break;
        }
        drawLabels(leftLabel, rightLabel);
    }

    /**
     * Returns the y where each menu's content starts. The upper scroll arrow is placed there.
     */
    private static int getContentTop() {
        if (confirmOpen) {
            return 27;
        }
        if (menuStack[menuDepth] == 0 && !confirmOpen) {
            return 127;
        }
        if (menuStack[menuDepth] == 11) {
            return 8 + (getFontHeight(5) + 6) + detailHeaderHeight + 2 + 25 + 1;
        }
        if (menuStack[menuDepth] != 12 && menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9) {
            return 3 + getFontHeight(5) + 25 + 2;
        }
        return 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1;
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        int upY = getContentTop();
        int downY = 416 - getFontHeight(3) + (getFontHeight(3) - 25) / 2;
        // Inside a dialog the arrows sit 9 + 25 pixels in from the dialog's top and bottom edges.
        if (dialogShown) {
            upY = boxY + 9 + 25;
            downY = boxY + boxHeight - 9 - 25;
        }
        if (up) {
            drawFrame(3, 176, upY, 33, 0);
        }
        if (down) {
            drawFrame(4, 176, downY, 17, 0);
        }
    }

    private static void drawSelectionBar(int y) {
        int changed = 0;
        if (menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9) {
            // barItem holds the last selection. A different value restarts the 400 ms bounce
            // of the bar width.
            if (menuEntries[selectedIndex] != barItem) {
                changed = 1;
            }
        }
        else if (listTop + listRow != barItem) {
            changed = 1;
        }
        if (changed != 0) {
            if (menuStack[menuDepth] == 9) {
                barBounce = 352 - lastBarWidth;
            }
            else {
                barBounce = measureItemWidth(3) - lastBarWidth;
            }
            if (lastBarWidth == -1) {
                barBounce = 0;
            }
            if (menuStack[menuDepth] == 9) {
                lastBarWidth = measureString(3, stringTable[59 + listTop + listRow]);
            }
            else {
                lastBarWidth = measureItemWidth(3);
            }
            barBounce = 10;
            if (menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9) {
                barItem = menuEntries[selectedIndex];
            }
            else {
                barItem = listTop + listRow;
            }
            barBounceEnd = currentTime + 400;
        }
        int locked = 0;
        int barWidth = measureItemWidth(3);
        if (menuStack[menuDepth] == 9) {
            barWidth = measureString(3, stringTable[59 + listTop + listRow]);
        }
        // For menu 9, entries at or past listPageCount are drawn as locked.
        if (menuStack[menuDepth] == 9 && listTop + listRow >= listPageCount) {
            locked = 1;
        }
        if (menuStack[menuDepth] == 10) {
            barWidth = measureString(3, replacePlaceholder(stringTable[81], new StringBuffer().append(listTop + listRow + 1).toString(), 1));
            if (isLockedRow(listRow)) {
                locked = 1;
            }
        }
        // Bounce the bar width during the 400 ms after the selection changed
        if (barBounceEnd - currentTime < 400 && barBounceEnd - currentTime >= 0) {
            // With barBounce 10 and a base width w, the first 200 ms grow the bar from w - 10 to w
            // + 5. The next 100 ms shrink it to w - 5, and the last 100 ms bring it back to w.
            if (currentTime < barBounceEnd - 200) {
                barWidth = barWidth + (barBounce >> 1) - (barBounceEnd - 200 - currentTime) * (barBounce + (barBounce >> 1)) / 200;
            }
            else if (currentTime < barBounceEnd - 200 + 100) {
                barWidth = barWidth + (barBounce >> 1) + (barBounceEnd - 200 - currentTime) * barBounce / 100;
            }
            else if (currentTime < barBounceEnd) {
                barWidth -= (barBounceEnd - currentTime) * (barBounce >> 1) / 100;
            }
        }
        // The bar body is tiled from frames every 5 pixels, centred on x = 176, then capped at
        // both ends. Locked selections use frames 10 to 12 in place of 7 to 9.
        for (int x = 176 - (barWidth >> 1); x < 176 + (barWidth >> 1); x += 5) {
            if (locked == 0) {
                drawFrame(9, x, y, 20, 0);
            }
            else {
                drawFrame(12, x, y, 20, 0);
            }
        }
        if (locked == 0) {
            drawFrame(9, 176 + (barWidth >> 1), y, 24, 0);
            drawFrame(8, 176 + (barWidth >> 1), y, 20, 0);
            drawFrame(7, 176 - (barWidth >> 1), y, 24, 0);
            return;
        }
        drawFrame(12, 176 + (barWidth >> 1), y, 24, 0);
        drawFrame(11, 176 + (barWidth >> 1), y, 20, 0);
        drawFrame(10, 176 - (barWidth >> 1), y, 24, 0);
    }

    private static void drawMenuBackground() {
        // The gradient background is skipped on menu types 0 and 5, on list menus 9 and 10, and
        // while the confirm dialog is open. Those get the frame 2 header instead.
        if (menuType != 0 && menuType != 5 && menuStack[menuDepth] != 10 && menuStack[menuDepth] != 9 && !confirmOpen) {
            fillGradient(0, 0, 352, 416 - getFontHeight(3), 1416637, 18788, 64);
            if (menuStack[menuDepth] == 11) {
                graphics.setColor(0);
                graphics.fillRect(0, getFontHeight(5) + 6 - 1, 352, 1);
                for (int x = 0; x < 352; x += 8) {
                    drawFrame(1, x, getFontHeight(5) + 6, 20, 0);
                }
                fillGradient(0, 8 + (getFontHeight(5) + 6), 352, detailHeaderHeight, 15705381, 15498279, 32);
                graphics.setColor(0);
                graphics.fillRect(0, 8 + (getFontHeight(5) + 6) + detailHeaderHeight, 352, 2);
                // A positive value in saveData[16 + detailIndex] selects a picture frame offset by
                // that value. Zero shows frame 24.
                if (saveData[16 + detailIndex] > 0) {
                    drawFrame(25 + detailIndex + saveData[16 + detailIndex] - 1, 176, getFontHeight(5) + 6 + 8, 17, 0);
                }
                else {
                    drawFrame(24, 176, getFontHeight(5) + 6 + 8, 17, 0);
                }
                drawStyledString(3, stringTable[23 + detailIndex], 176, getFontHeight(5) + 6 + 8 + 56 + 6, 17);
                int scrollOffset = getSlideOffset(slideState);
                moveTo(scrollOffset + 11, 8 + (getFontHeight(5) + 6) + detailHeaderHeight + 2 + 25 + 1);
                drawSideArrows(true, true, getFontHeight(5) + 6 + 8 + 56, 11, scrollOffset);
            }
        }
        else {
            drawFrame(2, 176, 0, 17, 0);
        }
        if (confirmOpen) {
            drawPanel(boxX, boxY, boxWidth, boxHeight);
        }
    }

    private static void drawTitleBar(int position) {
        int fontHeight = getFontHeight(3);
        int y = 416 - fontHeight;
        if (position == 1) {
            // Position 1 puts the bar just under the list header and draws a 2-pixel black rule
            // below it. Position 0 puts it at the bottom edge.
            y = 16 + getFontHeight(5) + 8;
        }
        fillGradient(0, y, 352, fontHeight, 15705381, 15498279, 16);
        for (int x = 0; x < 352; x += 8) {
            drawFrame(1, x, y, 36, 0);
        }
        if (position == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 16 + getFontHeight(5) + (8 + getFontHeight(3)), 352, 2);
        }
    }

    private static void computePageCount() {
        // Entries come in pages of ten, with saveData[3] treated as the index of the last unlocked
        // entry. With saveData[3] = 23 there are 3 pages. On page 2, remaining is 24 - 20 = 4, so
        // rows 0 to 3 are unlocked. Earlier pages report 10, which no row index reaches.
        listPageCount = saveData[3] / 10 + 1;
        int remaining = saveData[3] + 1 - listPage * 10;
        if (listPage < listPageCount - 1) {
            listLastUnlocked = 10;
            return;
        }
        listLastUnlocked = remaining - 1;
    }

    private static void buildAwardText() {
        StringBuffer buffer = new StringBuffer();
        String text = "";
        // Detail entries wrap between 0 and 18, giving 19 entries.
        if (detailIndex >= 19) {
            detailIndex = 0;
        }
        else if (detailIndex < 0) {
            detailIndex = 18;
        }
        byte unlocked = saveData[16 + detailIndex];
        // Each text id range uses a pair of templates: one for locked (saveData value 0) and one
        // six ids later for unlocked. Entries 6 to 17 read milestones[detailIndex - 6], indices 0
        // to 11.
        int textId = 23 + detailIndex;
        if (textId >= 23 && textId <= 28) {
            if (unlocked == 0) {
                text = replacePlaceholder(stringTable[84], new StringBuffer().append(stringTable[59 + detailIndex]).toString(), 1);
            }
            else {
                text = replacePlaceholder(stringTable[90], new StringBuffer().append(stringTable[59 + detailIndex]).toString(), 1);
            }
        }
        else if (textId >= 29 && textId <= 34) {
            // For ids 29 to 34, the locked and unlocked templates take the name and the formatted
            // value in opposite placeholder slots.
            if (unlocked == 0) {
                String firstPart = replacePlaceholder(stringTable[85], new StringBuffer().append(stringTable[59 + (detailIndex - 6)]).toString(), 1);
                text = replacePlaceholder(firstPart,
                        new StringBuffer().append(formatGrouped(milestones[detailIndex - 6], stringTable[20])).toString(), 2);
            }
            else {
                String firstPart = replacePlaceholder(stringTable[91], new StringBuffer().append(formatGrouped(milestones[detailIndex - 6], stringTable[20])).toString(), 1);
                text = replacePlaceholder(firstPart,
                        new StringBuffer().append(stringTable[59 + (detailIndex - 6)]).toString(), 2);
            }
        }
        else if (textId >= 35 && textId <= 36) {
            if (unlocked == 0) {
                text = replacePlaceholder(stringTable[86], new StringBuffer().append(milestones[detailIndex - 6]).toString(), 1);
            }
            else {
                text = replacePlaceholder(stringTable[92], new StringBuffer().append(milestones[detailIndex - 6]).toString(), 1);
            }
        }
        else if (textId >= 37 && textId <= 38) {
            if (unlocked == 0) {
                text = replacePlaceholder(stringTable[87], new StringBuffer().append(milestones[detailIndex - 6]).toString(), 1);
            }
            else {
                text = replacePlaceholder(stringTable[93], new StringBuffer().append(milestones[detailIndex - 6]).toString(), 1);
            }
        }
        else if (textId >= 39 && textId <= 40) {
            if (unlocked == 0) {
                text = replacePlaceholder(stringTable[88], new StringBuffer().append(formatGrouped(milestones[detailIndex - 6], stringTable[20])).toString(), 1);
            }
            else {
                text = replacePlaceholder(stringTable[94], new StringBuffer().append(formatGrouped(milestones[detailIndex - 6], stringTable[20])).toString(), 1);
            }
        }
        else if (textId == 41) {
            if (unlocked == 0) {
                text = stringTable[89];
            }
            else {
                text = stringTable[95];
            }
        }
        buffer.append(text);
        // detailHeaderHeight must be set before layoutBox and moveTo below, since both
        // positions depend on it.
        detailHeaderHeight = 6 + getFontHeight(3) + 56 + 6;
        int textTop = 8 + detailHeaderHeight + 2 + 12 + getFontHeight(3) + 2;
        layoutBox(3, buffer.toString(), 11, textTop + 1 + 25, 330, 416 - (8 + (getFontHeight(5) + 6) + detailHeaderHeight + 2 + 25 + 1) - 8 - getFontHeight(3) - 1, 0, 0,
                0, true);
        moveTo(11, 8 + (getFontHeight(5) + 6) + detailHeaderHeight + 2 + 25 + 1);
        setScrollFocus(-1, true);
    }

    private static void buildScoreText() {
        StringBuffer buffer = new StringBuffer();
        // The score view has two tables, so detailIndex wraps between 0 and 1.
        if (detailIndex >= 2) {
            detailIndex = 0;
        }
        else if (detailIndex < 0) {
            detailIndex = 1;
        }
        loadScores(detailIndex);
        // Template 79 takes rank, name and formatted score in placeholders 1, 2 and 3. The loop
        // reads five entries of scores and scoreNames after loadScores.
        for (int i = 0; i < 5; i++) {
            buffer.append(replacePlaceholder(replacePlaceholder(replacePlaceholder(stringTable[79], new StringBuffer().append(i + 1).toString(), 1), scoreNames[i], 2),
                    new StringBuffer().append(formatGrouped(scores[i], stringTable[20])).toString(), 3));
        }
        layoutBox(3, buffer.toString(), 11, 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1, 330,
                416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 1, 0, 0, 0, true);
        moveTo(11, 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1);
        setScrollFocus(-1, true);
    }

    // Slide states: 1 and 3 move the old page out, 2 and 4 bring the new page in
    private static int getSlideOffset(int direction) {
        // Direction 0 returns offset 0 without touching any slide state.
        if (direction == 0) {
            return 0;
        }
        // slideTarget wraps at both ends: 0 to 18 for detail items, and 0 to 1 for menu 12's score
        // tables.
        int lastItem = 18;
        if (menuStack[menuDepth] == 12) {
            lastItem = 1;
        }
        if (slideTarget < 0) {
            slideTarget = lastItem;
        }
        else if (slideTarget > lastItem) {
            slideTarget = 0;
        }
        // A slideStartTime of 0 means no slide is running, so this call starts one in the
        // requested direction.
        if (slideStartTime == 0) {
            slideState = direction;
            slideBase = 0;
            slideStartTime = currentTime;
        }
        // A slide covers the full 352-pixel width in 200 ms; after 100 ms the offset is 176.
        int offset = 352 * (currentTime - slideStartTime) / 200;
        // If the clock reads earlier than the slide start during an incoming phase, the slide ends
        // at once.
        if (currentTime < slideStartTime && (slideState == 2 || slideState == 4)) {
            slideState = 0;
            slideStartTime = 0;
            slideBase = 0;
            offset = 0;
        }
        if (currentTime > slideHoldUntil) {
            slideHoldUntil = 0;
        }
        // While slideHoldUntil lies in the future, phases do not advance and detailIndex stays
        // pinned to slideTarget.
        if (slideHoldUntil == 0) {
            if (slideState == 1) {
                // Past 352 pixels the old page is fully out. The new content is built, and phase 2
                // starts from 352 so that 352 - offset runs down to 0.
                if (-offset < -352) {
                    detailIndex = slideTarget;
                    if (menuStack[menuDepth] == 12) {
                        buildScoreText();
                    }
                    else {
                        buildAwardText();
                    }
                    slideState = 2;
                    slideBase = 352;
                    offset = 0;
                    slideStartTime = currentTime;
                }
            }
            else if (slideState == 2) {
                if (-offset < -352) {
                    slideState = 0;
                    slideStartTime = 0;
                    slideBase = 0;
                    offset = 0;
                }
            }
            else if (slideState == 3) {
                // This mirrors phase 1: phase 4 starts at -352 and returns -352 + offset.
                if (offset > 352) {
                    detailIndex = slideTarget;
                    if (menuStack[menuDepth] == 12) {
                        buildScoreText();
                    }
                    else {
                        buildAwardText();
                    }
                    slideState = 4;
                    slideBase = -352;
                    offset = 0;
                    slideStartTime = currentTime;
                }
            }
            else if (slideState == 4 && offset > 352) {
                slideState = 0;
                slideStartTime = 0;
                slideBase = 0;
                offset = 0;
            }
        }
        if (slideHoldUntil > 0) {
            detailIndex = slideTarget;
        }
        // Phases 1 and 2 move left (base minus offset), while phases 3 and 4 move right.
        if (slideState != 1 && slideState != 2) {
            return slideBase + offset;
        }
        return slideBase - offset;
    }

    private static void updateToggles() {
        // saveData[36] chooses between two value pairs for config entries 2158 and 2161.
        if (saveData[36] == 0) {
            config[2158] = 2;
            config[2161] = 0;
            return;
        }
        config[2158] = 0;
        config[2161] = 1;
    }

    private static boolean isLockedRow(int row) {
        if (row + listTop > listLastUnlocked) {
            return true;
        }
        return false;
    }

    private static void drawSideArrows(boolean showLeft, boolean showRight, int y, int x, int scrollOffset) {
        // The side arrows spread outward by one pixel per 7 pixels of slide, so an offset of 70
        // moves each arrow 10 pixels.
        int shift = abs(scrollOffset) / 7;
        drawFrame(5, 11 - shift, y, 20, 0);
        drawFrame(6, shift + 341, y, 24, 0);
    }

    private static int lerp(int from, int to, int step, int steps) {
        // steps must not be 0. Step 0 yields from, and step == steps yields to.
        return (from * (steps - step) + to * step) / steps;
    }

    private static int easeLerp(int from, int to, int step, int steps) {
        // This remaps step onto a curve that starts slowly. With steps 10, step 5 becomes (10 - 5)
        // / 3 = 1 and step 10 stays 10. Integer division truncates the small negative values near
        // the start to 0.
        return lerp(from, to, (step * 4 * step / steps - step) / 3, steps);
    }

    private static void removeParticle(int index) {
        // The last live particle is moved into the freed slot in all nine fields. Order is not
        // kept, and index must be below particleCount.
        particleCount--;
        for (int field = 0; field < 9; field++) {
            particles[index + field * 400] = particles[particleCount + field * 400];
        }
    }

    private static void removeParticlesOfType(int type) {
        for (int i = 0; i < particleCount; i++) {
            // Field block 3200 holds the particle type.
            if (particles[i + 3200] == type) {
                removeParticle(i--);
            }
        }
    }

    private static void drawParticles() {
        int drawn = 0;
        for (int i = 0; i < particleCount; i++) {
            switch (particles[i + 3200]) {
                case 4:
                    // Positions are 16.16 fixed point, so >> 16 gives whole pixels. For type 4,
                    // param is the frame to draw.
                    drawFrame(particles[i + 2400], particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                    break;
                case 6:
                    // Type 6 steps up from frame 740 while timer is above half of param. With
                    // param 654 and timer 490, 4 * 163 / 327 = 1 gives frame 741. param must be at
                    // least 2 or the halving divides by zero.
                    if (particles[i + 2800] > particles[i + 2400] >> 1) {
                        drawFrame(740 + 4 * (particles[i + 2800] - (particles[i + 2400] >> 1)) / (particles[i + 2400] >> 1), particles[i] >> 16,
                                particles[i + 400] >> 16, 3, 0);
                        break;
                    }
                    drawFrame(740, particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                    break;
                case 7:
                    if (particles[i + 2800] >= particles[i + 2400] >> 1) {
                        drawFrame(740, particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                        break;
                    }
                    // Type 7 covers the lower half: timer 0 draws frame 743, and timer near half
                    // draws 740.
                    drawFrame(743 - 4 * particles[i + 2800] / (particles[i + 2400] >> 1), particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                    break;
                case 8:
                    if (particles[i + 2800] > particles[i + 2400] >> 1) {
                        drawFrame(65, particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                        break;
                    }
                    drawFrame(65 + 3 * (particles[i + 2800] - (particles[i + 2400] >> 1)) / (particles[i + 2400] >> 1), particles[i] >> 16,
                            particles[i + 400] >> 16, 3, 0);
                    break;
                case 9: {
                    int mirror = 0;
                    // Type 9 passes transform 5 when the vertical velocity field is positive.
                    if (particles[i + 1200] > 0) {
                        mirror = 5;
                    }
                    drawFrame(particles[i + 2400], particles[i] >> 16, particles[i + 400] >> 16, 3, mirror);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static boolean addParticle(int x, int y, int velocityX, int velocityY, int accelX, int accelY, int param, int timer, int type) {
        // Once all 400 slots are in use, returns false and stores nothing.
        if (particleCount == 400) {
            return false;
        }
        // Positions are stored shifted into 16.16 fixed point. Velocities and accelerations are
        // stored as given.
        particles[particleCount] = x << 16;
        particles[particleCount + 400] = y << 16;
        particles[particleCount + 800] = velocityX;
        particles[particleCount + 1200] = velocityY;
        particles[particleCount + 1600] = accelX;
        particles[particleCount + 2000] = accelY;
        particles[particleCount + 2400] = param;
        particles[particleCount + 2800] = timer;
        particles[particleCount + 3200] = type;
        particleCount++;
        return true;
    }

    private static int launchParticle(int fromX, int fromY, int toX, int toY, int extra) {
        int duration;
        // The duration is (distance << 16) / (distance * 100), which is 655 for any nonzero
        // distance whose shift does not overflow. X is used unless its distance is zero. When both
        // distances are zero, 0 is returned and no particle is added.
        if ((toX - fromX) * 100 != 0) {
            duration = -((fromX << 16) - (toX << 16)) / ((toX - fromX) * 100);
        }
        else {
            if ((toY - fromY) * 100 == 0) {
                return 0;
            }
            duration = -((fromY << 16) - (toY << 16)) / ((toY - fromY) * 100);
        }
        // The particle gets a random sideways acceleration, and its starting X velocity is shifted
        // against it in proportion to the duration.
        int spread = nextRandom() % 24000 - 12000;
        int timer = duration;
        int accelX = spread;
        int velocityY = (toY - fromY) * 100;
        int velocityX = (toX - fromX) * 100 - (spread * duration >> 9);
        int startY = fromY;
        // param and timer both start at the duration, which type 6 uses to pick its frames.
        addParticle(fromX, startY, velocityX, velocityY, accelX, 0, timer, timer, 6);
        return duration;
    }

    
    private static int computeSlope(int fromX, int fromY, int toX, int toY, int unused1, int unused2) {
      int scale = 166;
      // When fromX and toX differ, the result is (toX - fromX)·65536 / ((toX - fromX)·166), about
      // 394 at any distance; for example, 10 apart gives 655360 / 1660 = 394. dy is used only when
      // the x values match.
      int dx = (toX - fromX) * scale;
      int dy = (toY - fromY) * scale;
      int slope;
      if (dx != 0) {
         slope = -((fromX << 16) - (toX << 16)) / (dx);
      } else {
         // Identical points return 0 without emitting a particle.
         if (dy == 0)
            return 0;
         slope = -((fromY << 16) - (toY << 16)) / (dy);
      }
      addParticle(fromX, fromY, dx, dy, 0, 0, 739, slope, 9);
      return slope;
   }

    private static void emitParticle(int x, int y, int vx, int vy, int unused, int scale, int duration) {
      addParticle(x, y, vx, vy, 0, scale, duration, duration, 7);
   }

    private static void emitBurst(int x, int y, int duration) {
      // When nextRandom is non-negative the jitter is -6..5. emitSpray uses -3..2 and
      // emitSprayScaled -3..3.
      addParticle(x + nextRandom() % 12 - 6, y + nextRandom() % 12 - 6, 0, 0, 0, 1024, duration, duration, 8);
   }

    private static void emitSpray(int x, int y, int vx, int vy, int duration) {
      addParticle(x + nextRandom() % 6 - 3, y + nextRandom() % 6 - 3, vx, vy, 0, 1024, duration, duration, 8);
   }

    private static void emitSprayScaled(int x, int y, int vx, int vy, int unused, int scale, int duration) {
      addParticle(x + nextRandom() % 7 - 3, y + nextRandom() % 7 - 3, vx, vy, 0, scale, duration, duration, 8);
   }

    private static void playWorldMusic() {
      if (worldMusicPending) {
         stopAllSounds();
         // The theme index changes every ten levels: levels 1-10 give 1 (sound 7), 11-20 give 2
         // (sound 8) and 21-30 give 0 (sound 6).
         if ((((levelNo - 1) / 10) % 3 + 1) % 3 == 0)
            playSound(6, 200, 0);
         else if ((((levelNo - 1) / 10) % 3 + 1) % 3 == 1)
            playSound(7, 200, 0);
         else if ((((levelNo - 1) / 10) % 3 + 1) % 3 == 2)
            playSound(8, 200, 0);
         // Cleared so the music starts once each time it is asked for.
         worldMusicPending = false;
      }
   }

    private static void resetLevel() {
      timeUp = false;

      // Slots 0, 3 and 6 are the first fields of three triples.
      for(int slot = 0; slot < 9; slot += 3)
         pickupSlots[slot] = -1;

      iconFlightTime = -1;
      flightFrame = -1;
      pickupCount = 0;
      awardsWaiting = 0;
      hurryY = 416;
      hurryTime = -1;
      endingPhase = 0;
      decorationsGone = 0;
      decorationExitTime = -1;
      dropCounter = 0;
      hideDialog();
      pickupsWaiting = false;
      awardBannerTime = 0;
      pickupSlot = 0;
      quitChosen = false;
      popupCount = 0;
      chainFadeTime = 0;
      boardFalling = false;
      endStreakBonus(true);
      levelEndPhase = 0;
      flashTimer = 0;
      // << binds looser than +, so this is 100 + 4·(levelNo + 1), e.g. 120 for levelNo 4.
      timeFull = 100 + (levelNo + 1 << 2);
      previousWallSeed = wallSeed;
      wallSeed = Integer.MAX_VALUE - nextRandom() % 65535;
      timeBonus = timeFull;
      timeLeft = timeFull;
      timeBarLength = 133;
      drainDone = 0;
      tallyValue = 0;
      drainPending = 0;
      levelPoints = 0;

      // Snapshot the previous level's wall rows before they are reloaded. The depth count further
      // down compares them with the new ones.
      for(int col = 0; col < 8; ++col) {
         previousLeftWalls[col] = leftWalls[col];
         previousRightWalls[col] = rightWalls[col];
      }

      if (resumeSaved && !endlessMode) {
         loadGame();
         resumeSaved = false;

         for(int cell = 0; cell < 240; ++cell)
            if (boardCells[cell] > 0 && boardCells[cell] < 100) {
               resumeSaved = true;
               break;
            }

         // Saved cells in 1..99 mean an unfinished level. Decrementing here cancels the ++levelNo
         // at the end, so the same level number comes back.
         if (resumeSaved)
            --levelNo;
         timeFull = 100 + (levelNo + 1 << 2);
         if (resumeSaved) {
            // Scales the step by the share left, e.g. timeLeft 60 of timeFull 120 gives 66.
            timeBarLength = timeLeft * 133 / timeFull;
            timeBonus = timeLeft;
         } else {
            timeBonus = timeFull;
            timeLeft = timeFull;
            timeBarLength = 133;
         }
      }

      if (!endlessMode) {
         int level = levelNo % 60 + 1;

         for(int cell = 0; cell < 240; ++cell) {
            if (!resumeSaved)
               boardCells[cell] = 0;

            cellOffsetX[cell] = 0;
            cellOffsetY[cell] = 0;
         }

         for(int color = 0; color < 8; ++color)
            colorIds[color] = color + 1;

         // Each level is a 140-byte record. Bytes 0-2 are levelMode, colorCount and baseFallSpeed, bytes
         // 4-123 are the 120 tile cells, 124-131 are the left wall types and 132-139 the right
         // ones. levelNo % 60 + 1 cycles through 60 records.
         levelMode = levelRecords[(level - 1) * 140];
         colorCount = levelRecords[(level - 1) * 140 + 1];
         baseFallSpeed = levelRecords[(level - 1) * 140 + 2];
         int dataIndex = 1;
         if (!resumeSaved)
            for(int cell = 0; cell < 240; ++cell)
               // only cells whose row and column parity differ hold tiles
               if (((cell >> 4 & 1) != 0 || (cell & 1) != 0) && ((cell >> 4 & 1) != 1 || (cell & 1) != 1)) {
                  // dataIndex starts at 1, so tiles are read from record offset 4. A negative byte
                  // becomes 1000 minus it (-5 gives 1005), and values 9-16 or 17-24 fold down to
                  // 0-7.
                  boardCells[cell] = levelRecords[(level - 1) * 140 + 3 + dataIndex];
                  if (boardCells[cell] < 0)
                     boardCells[cell] = 1000 - boardCells[cell];
                  if (boardCells[cell] < 17 && boardCells[cell] >= 9)
                     boardCells[cell] -= 9;
                  if (boardCells[cell] < 25 && boardCells[cell] >= 17)
                     boardCells[cell] -= 17;
                  ++dataIndex;
               }

         int rowDataIndex = 121;
         for(int row = 0; row < 8; ++row) {
            leftWalls[row] = levelRecords[(level - 1) * 140 + 3 + rowDataIndex];
            rightWalls[row] = levelRecords[(level - 1) * 140 + 3 + rowDataIndex + 8];
            ++rowDataIndex;
         }

         int leftShift = 0;
         int rightShift = 0;

         for(int row = 0; row < 8; ++row) {
            if (leftWalls[row] == 1 && leftShift != 0) {
               // Each wall row covers two board rows: row·32, and the row above it, hence -16.
               // leftShift is the current inset; type 2 raises it and type 3 lowers it.
               fillWallCells((row << 1 << 4) - 16 + (leftShift << 1) - 1, -1);
               fillWallCells((row << 1 << 4) + (leftShift << 1) - 1, -1);
            }

            if (leftWalls[row] == 2) {
               fillWallCells((row << 1 << 4) - 16 + (leftShift << 1), -1);
               fillWallCells((row << 1 << 4) + (leftShift << 1) + 1, -1);
               ++leftShift;
            }

            if (leftWalls[row] == 3) {
               --leftShift;
               if (leftShift != 0) {
                  fillWallCells((row << 1 << 4) - 16 + (leftShift << 1), -1);
                  fillWallCells((row << 1 << 4) + (leftShift << 1) - 1, -1);
               }
            }

            if (rightWalls[row] == 4 && rightShift != 0) {
               fillWallCells((row << 1 << 4) - 16 + (rightShift << 1) - 1, 1);
               fillWallCells((row << 1 << 4) + (rightShift << 1) - 1, 1);
            }

            if (rightWalls[row] == 5) {
               fillWallCells((row << 1 << 4) - 16 + (rightShift << 1), 1);
               fillWallCells((row << 1 << 4) + (rightShift << 1) + 1, 1);
               ++rightShift;
            }

            if (rightWalls[row] == 6) {
               --rightShift;
               if (rightShift != 0) {
                  fillWallCells((row << 1 << 4) - 16 + (rightShift << 1), 1);
                  fillWallCells((row << 1 << 4) + (rightShift << 1) - 1, 1);
               }
            }
         }

         // each row picks a wall variant different from the row before
         int prevVariant = 0;
         int variant = 0;

         for(int row = 0; row < 8; ++row) {
            // prevVariant == variant holds on entry, so each row redraws at least once. Type 1
            // rows pick from three variants and other rows from two; the variant is added as 6 per
            // step.
            if (leftWalls[row] == 1)
               while(prevVariant == variant)
                  variant = nextRandom() % 3;
            else
               while(prevVariant == variant)
                  variant = nextRandom() % 2;

            leftWalls[row] += variant * 6;
            prevVariant = variant;
         }

         prevVariant = 0;
         variant = 0;

         for(int row = 0; row < 8; ++row) {
            if (rightWalls[row] == 4)
               while(prevVariant == variant)
                  variant = nextRandom() % 3;
            else
               while(prevVariant == variant)
                  variant = nextRandom() % 2;

            rightWalls[row] += variant * 6;
            prevVariant = variant;
         }

         if (!resumeSaved) {
            for(int cell = 16; cell < 240; cell += 32)
               boardCells[cell] = 100;

            // Offset 0 was just set to 100, so the scan always stops. It finds the rightmost wall
            // cell in columns 0-8 and extends it by one when the next cell is an edge cell.
            for(int cell = 16; cell < 240; cell += 32) {
               int offset = 8;
               while (offset >= 0) {
                  if (boardCells[cell + offset] != 100) {
                     offset--;
                     continue;
                  }

                  if (isEdgeCell(cell + offset + 1))
                     boardCells[cell + offset + 1] = 100;
                  break;
               }
            }
         }

         refreshColors();
         // Records ending in 4, 5 or 6 force levelMode to 2. On a fresh board they also put tile 39
         // at cell 40, which is board row 2, column 8.
         if (level % 10 == 4 || level % 10 == 5 || level % 10 == 6) {
            if (!resumeSaved && levelMode != 2)
               boardCells[40] = 39;
            levelMode = 2;
         }

         int color = 0;

         for(int cell = 0; cell < 240; ++cell)
            if (boardCells[cell] >= 40 && boardCells[cell] <= 43) {
               if (colorCount >= 4) {
                  // redraw until no neighbour shares the color
                  int matches = 4;

                  while(matches > 0) {
                     color = colorIds[nextRandom() % colorCount];
                     matches = 0;
                     // Neighbours are cell - 2 on the same row, and cell - 17 and cell - 15 on the
                     // row above. Colours are compared modulo 8, so the +24 variant counts as its
                     // base colour.
                     if ((boardCells[cell - 2] - 1) % 8 == (color - 1) % 8)
                        ++matches;
                     if ((boardCells[cell - 1 - 16] - 1) % 8 == (color - 1) % 8)
                        ++matches;
                     if ((boardCells[cell + 1 - 16] - 1) % 8 == (color - 1) % 8)
                        ++matches;
                  }
               } else
                  color = colorIds[nextRandom() % colorCount];

               // Placeholder 43 keeps a +24 offset on its colour; 40-42 become plain colours.
               if (boardCells[cell] == 43)
                  color += 24;

               boardCells[cell] = color;
            }
      } else {
         previousWallSeed = wallSeed;
         wallSeed = Integer.MAX_VALUE - nextRandom() % 65535;
         endlessTime = 0;
         speedBumps = 0;

         for(int cell = 0; cell < 240; ++cell) {
            boardCells[cell] = 0;
            cellOffsetX[cell] = 0;
            cellOffsetY[cell] = 0;
         }

         levelMode = 0;
         colorCount = 5;
         baseFallSpeed = 64;

         for(int index = 0; index < 8; ++index)
            colorIds[index] = 0;

         for(int index = 0; index < colorCount; ++index)
            colorIds[index] = index + 1;

         int color = 0;

         // Endless boards fill only rows 11-14 (cells 176-239), from five colours, with exact-match
         // neighbour checks.
         for(int cell = 176; cell < 240; ++cell) {
            if (((cell >> 4 & 1) != 0 || (cell & 1) != 0) && ((cell >> 4 & 1) != 1 || (cell & 1) != 1)) {
               int matches = 4;

               while(matches > 0) {
                  color = colorIds[nextRandom() % colorCount];
                  matches = 0;
                  if (boardCells[cell - 2] == color)
                     ++matches;
                  if (boardCells[cell - 1 - 16] == color)
                     ++matches;
                  if (boardCells[cell + 1 - 16] == color)
                     ++matches;
               }

               boardCells[cell] = color;
            }
         }

         for(int row = 0; row < 8; ++row) {
            leftWalls[row] = 1;
            rightWalls[row] = 4;
         }

         for(int cell = 16; cell < 240; cell += 32)
            boardCells[cell] = 100;
      }

      if (previousLeftWalls != null) {
         int leftDepth = 0;
         int rightDepth = 0;

         for(int row = 0; row < 8; ++row) {
            if (previousLeftWalls[row] == 2)
               ++leftDepth;
            else if (previousLeftWalls[row] == 3)
               --leftDepth;

            if (previousRightWalls[row] == 5)
               ++rightDepth;
            else if (previousRightWalls[row] == 6)
               --rightDepth;
         }

         // extraRows is the larger of the two depths, raised to at least 1 just below.
         if (rightDepth > leftDepth)
            extraRows = rightDepth;
         else
            extraRows = leftDepth;

         minExtraRows = 1;
         if (minExtraRows > extraRows)
            extraRows = minExtraRows;

         // Adds 12 when levelNo starts a new block of ten, i.e. its theme index differs from the
         // previous level's; levelNo 10 gives 2 against 1.
         if ((levelNo / 10 % 3 + 1) % 3 != ((levelNo - 1) / 10 % 3 + 1) % 3)
            extraRows += 12;

         int leftShift = 0;
         int rightShift = 0;

         for(int row = 0; row < 8; ++row) {
            if (leftWalls[row] == 2)
               ++leftShift;
            if (leftWalls[row] == 3)
               --leftShift;

            if (rightWalls[row] == 5)
               ++rightShift;
            else if (rightWalls[row] == 6)
               --rightShift;
         }

         leftWallInset = leftShift << 5;
         rightWallInset = -rightShift << 5;
         int frameWidth = getFrameWidth(702);
         int x = leftWallInset + 52 - frameWidth - frameWidth / 2;
         int maxX = rightWallInset + 52 + 248 - frameWidth / 2;
         decorationCount = 0;

         // Entries are triples of x << 9, 396 and a frame id that alternates 702 and 705. One tile
         // is placed past maxX before the loop stops.
         for(int slot = 0; slot < decorationSlots.length; slot += 3) {
            decorationSlots[slot] = x << 9;
            decorationSlots[slot + 1] = 396;
            ++decorationCount;

            if ((slot & 1) == 0)
               decorationSlots[slot + 2] = 702;
            else
               decorationSlots[slot + 2] = 705;

            if (x > maxX)
               break;
            x += frameWidth;
         }
      }

      if (levelNo > saveData[3])
         saveData[3] = (byte)levelNo;

      // The increment comes after the best-level record, so saveData[3] holds the index that was
      // just prepared.
      ++levelNo;
      // Guards the modulo below, which would throw ArithmeticException when there are zero
      // colours.
      if (colorCount < 1) {
         pieceCells[3] = 0;
         pieceCells[4] = 0;
         pieceCells[5] = 0;
         resumeSaved = false;
      } else {
         pieceCells[3] = colorIds[nextRandom() % colorCount];
         pieceCells[4] = colorIds[nextRandom() % colorCount];
         pieceCells[5] = colorIds[nextRandom() % colorCount];
      }

      groupStreak = 0;
      pieceCell = -1;
      difficultyLevel = 1;
      matchedThisDrop = false;
      risingCellsLeft = true;
      inputLocked = true;
      // Saved only after every field above is set.
      saveGame();
   }

    private static void fillWallCells(int start, int dir) {
      if (start < 0)
         return;

      if (dir == -1) {
         // Fills toward column 1 and never writes column 0. A negative start, which comes from row
         // 0 minus 16, is ignored.
         for(int cell = start; (cell & 15) > 0; --cell)
            boardCells[cell] = 100;
         return;
      }

      if (dir == 1) {
         int count = 0;

         // mirror the fill from the right end of the row
         for(int cell = start; (cell & 15) > 0; --cell) {
            // Fills as many cells as start lies from column 0, counted from column 15 inward; a
            // start in column 3 fills columns 15, 14 and 13.
            boardCells[(start / 16 << 4) + 15 - count] = 100;
            ++count;
         }
         return;
      }
   }

    private static void startFlash(int theme) {
      flashKind = 1;
      switch(theme) {
      case 1:
         // Theme 1 returns before the background and colour setup, so it changes only flashKind.
         return;
      case 2:
         flashTopColor = 2738688;
         flashBottomColor = 14221124;
         break;
      case 3:
         flashTopColor = 2555903;
         flashBottomColor = 10959;
         flashLength = 1016;
         break;
      case 4:
         flashTopColor = 2555903;
         flashBottomColor = 10959;
         flashLength = 1016;
         break;
      case 5:
         flashTopColor = 16739793;
         flashBottomColor = 16385032;
         flashLength = 1200;
         break;
      case 6:
         switch((levelNo / 10 % 3 + 1) % 3) {
         case 0:
            flashTopColor = 13106765;
            flashBottomColor = 5151751;
            break;
         case 1:
            flashTopColor = 16775563;
            flashBottomColor = 15949824;
            break;
         case 2:
            flashTopColor = 16634706;
            flashBottomColor = 16760491;
            break;
         default:
            break;
         }

         flashKind = 2;
         flashLength = 3000;
         break;
      case 7:
         flashTopColor = 16776960;
         flashBottomColor = 16580515;
         flashLength = 300;
         flashKind = 3;
         break;
      default:
         break;
      }

      flashTimeLeft = flashLength;
      setThemeColors();
      flashFromTop = gradientTop;
      flashFromBottom = gradientBottom;
      flashBlend = 0;
   }

    private static void endStreakBonus(boolean reset) {
      bonusActive = false;
      chainShown = 0;
      bonusTime = 0;
      if (!reset) {
         // Decays by 4 per call and is floored at 0.
         groupStreak -= 4;
         if (groupStreak < 0)
            groupStreak = 0;

         // Returns after the first unlock, so one call grants at most one.
         if (difficultyLevel == milestones[6]) {
            tryUnlock(28, difficultyLevel);
            return;
         }
         if (difficultyLevel == milestones[7])
            tryUnlock(29, difficultyLevel);
      }
   }

    private static void drawPopups() {
      if (!timeUp) {
         for(int index = 0; index < popupCount; ++index)
            drawStyledString(6, formatGrouped(popups[index + 60], stringTable[20]), popups[index + 20] >> 16, (popups[index + 40] >> 16) + (scrollOffset >> 10), 17);
      }

   }

    private static void spawnFloaters(boolean initial) {
      int theme = ((levelNo - 1) / 10 % 3 + 1) % 3;
      if (animationState == 2) {
         // In state 2 the scroll distance is 416 + 52·(extraRows + 1). The first half keeps the
         // previous block's theme, and nothing spawns until three quarters; for 520 the marks are
         // 260 and 390.
         if (abs(scrollOffset >> 10) <= 4 * (416 + 52 * (extraRows + 1)) / 8)
            theme = ((levelNo - 2) / 10 % 3 + 1) % 3;
         else if (abs(scrollOffset >> 10) <= 6 * (416 + 52 * (extraRows + 1)) / 8)
            return;
      }

      int nextY = 0;

      // Six slots, each holding a sprite id, x, and y << 14.
      for(int slot = 0; slot < 18; slot += 3)
         if (floaters[slot] == 0 || initial) {
            int variant = 0;
            if ((nextRandom() & 1) == 0)
               variant = 1;

            switch(theme) {
            case 0:
               floaters[slot] = variant + 744;
               break;
            case 1:
               floaters[slot] = variant + 756;
               break;
            case 2:
               floaters[slot] = variant + 768;
               break;
            default:
               break;
            }

            if (!initial) {
               floaters[slot + 1] = nextRandom() % 248 + 52;
               // 6815744 is 416 << 14, the bottom edge in the same fixed point.
               floaters[slot + 2] = 6815744;

               // drop the new one if it overlaps an identical sprite near the top
               for(int other = 0; other < 18; other += 3)
                  if (other != slot && floaters[other] != 0 && floaters[other] == floaters[slot] && floaters[other + 2] > 416 - 2 * getFrameHeight(floaters[slot]) << 14
                        && floaters[other + 1] > floaters[slot + 1] - getFrameWidth(floaters[slot]) && floaters[other + 1] < floaters[slot + 1] + getFrameWidth(floaters[slot]))
                     floaters[slot] = 0;

               floaterToggle = !floaterToggle;
               continue;
            }

            int height = getFrameHeight(floaters[slot]);
            // Initial spawns stack downward, each starting within half a frame height of the last.
            int y = nextY + nextRandom() % (height >> 1);
            floaters[slot + 1] = nextRandom() % 248 + 52;
            floaters[slot + 2] = y << 14;
            nextY = y + (height >> 1);
         }

   }

    private static void setupTrajectory(int startX, int startY, int endX, int endY, int target) {
      flightFrame = target;
      flightX = startX << 16;
      flightY = startY << 16;
      flightStartX = startX;
      flightStartY = startY;
      flightEndX = endX;
      flightEndY = endY;
      // Both middle control points share one random x in 0..351 and one random y in 0..415.
      controlX2 = controlX1 = nextRandom() % 352;
      controlY2 = controlY1 = nextRandom() % 416;
      flightStart = elapsedTotal;
   }

    private static void updateTrajectory() {
      long t;
      if ((t = elapsedTotal - flightStart) < 1024L) {
         // cubic Bezier over 1024 ticks
         long tSquared = t * t;
         long tCubed = tSquared * t;
         long rest = 1024L - t;
         long restSquared = rest * rest;
         long restCubed = restSquared * rest;
         // t runs 0..1023, so the four weights sum to 1024^3 = 2^30. Shifting by 8 and then 6
         // leaves 2^16, which gives the same 16.16 fixed point that setupTrajectory sets; at t = 0
         // the result is flightStartX << 16. long is needed because 2^30 times a coordinate
         // overflows int.
         flightX = (int)((restCubed * flightStartX >> 8) + (3 * t * restSquared * controlX1 >> 8)
               + (3 * tSquared * rest * controlX2 >> 8) + (tCubed * flightEndX >> 8) >> 6);
         flightY = (int)((restCubed * flightStartY >> 8) + (3 * t * restSquared * controlY1 >> 8) + (3 * tSquared * rest * controlY2 >> 8) + (tCubed * flightEndY >> 8) >> 6);
      } else {
         flightFrame = -1;
         int value;
         if (animationState == 20) {
            tallyValue *= difficultyLevel;
            value = labelX + (measureString(3, new StringBuffer().append(tallyValue).toString()) >> 1);

            for(int index = 0; index < 12; ++index)
               emitParticle(value, labelY + (getFontHeight(4) >> 1), nextRandom() % 7 - 3 << 11, nextRandom() % 7 - 4 << 11, 0, 512, 600 + nextRandom() % 300);

            for(int index = 0; index < 16; ++index)
               emitSpray(value, labelY + (getFontHeight(4) >> 1), nextRandom() % 5 - 2 << 9, nextRandom() % 5 - 3 << 11, 700 + nextRandom() % 100);

            setState(21);
         } else if (animationState == 22) {
            pendingPoints += tallyValue;
            accumulateScore(true);
         } else if (animationState == 25) {
            // Nothing happens while pickupCount is 0, and flightFrame stays -1.
            if (pickupCount == 0) {
               return;
            }

            animationState = 0;
            --pickupCount;
            pieceCells[pickupSlot + 3] = pickupSlots[pickupSlot * 3];
            pickupSlots[pickupSlot * 3] = 0;
            if (pickupCount < 1) {
               pickupsWaiting = false;
            }

            animationState = 0;
            playSound(18, 1, 1);
            // + binds tighter than <<, so this is 1 << (pickupSpecial + 1). Adding it when the bit is
            // clear sets that bit, so state 28 is entered only the first time.
            value = 1 << pickupSpecial + 1;
            if ((saveData[11] & value) != value) {
               saveData[11] += (byte)value;
               setState(28);
            }
         }

      }
   }

    private static void skipTally() {
      animationState = 22;
      flightFrame = -1;
      tallyTimer = 0;
      pendingPoints += timeBonus;
      tallyValue = timeBonus;
      // The bonus is added and passed to accumulateScore before pendingPoints and timeBonus are
      // zeroed.
      accumulateScore(true);
      timeBonus = 0;
      pendingPoints = 0;
      drainStart = 0;
      timeBarLength = 0;
      drainPending = 0;
   }
    
    private static void drawHud() {
        // State 15 draws none of the panel.
        if (15 == animationState) return;
        if (endlessMode) drawFrame(66, 145, 63, 40, 0);
        else  drawFrame(52, 145, 63, 40, 0);
        drawFrame(66, 145 + 62, 63, 36, 4);
        // Twelve strips 12 pixels apart grow upward from y 133 and downward from y 219.
        for(int row = 0;row < 12;row++) {
            if (!endlessMode) drawFrame(53, 133 - row * 12, 63, 40, 0);
            else  drawFrame(67, 133 - row * 12, 63, 40, 0);
            drawFrame(67, 133 + 86 + row * 12, 63, 36, 0);
        }
        scoreRight = 133;
        hudRowY = 42;
        if (!isBlinking() || !timeUp) {
            // Font 3 text is raised by half the height difference between fonts 3 and 6, so it
            // stays level with where font 6 text would sit.
            if (pendingPoints > 0) drawStyledString(3, formatGrouped(gameScore, stringTable[20]), scoreRight, hudRowY - getFontHeight(3) / 2 - (getFontHeight(3) - getFontHeight(6)) / 2, 24);
            else  drawStyledString(6, formatGrouped(gameScore, stringTable[20]), scoreRight, hudRowY - getFontHeight(6) / 2, 24);
        }
        int filled;
        // At most four slots can show as filled, whatever groupStreak holds.
        if ((filled = groupStreak) >= 4) filled = 4;
        int slot;
        // Slot x is 219 + 15 * slot, so slots sit at 219, 234, 249 and 264; the highlighted frame
        // 70 is drawn one pixel further left.
        for(slot = 0;slot < 4;slot++) if (difficultyLevel == 8) drawFrame(69, 133 + 86 + slot * 14 + slot, hudRowY, 6, 0);
        else if (chainShown > 0) {
            if (chainShown > slot) {
                if (bonusTime > 0 && isBlinking()) drawFrame(70, 133 + 86 + slot * 14 + slot - 1, hudRowY, 6, 0);
                else  drawFrame(69, 133 + 86 + slot * 14 + slot, hudRowY, 6, 0);
            }
            else  drawFrame(68, 133 + 86 + slot * 14 + slot, hudRowY, 6, 0);
        }
        else if (filled > slot) {
            if (isBlinking() && flashTimer > 0 && (slot == filled - 1 || filled == 4)) drawFrame(70, 133 + 86 + slot * 14 + slot - 1, hudRowY, 6, 0);
            else  drawFrame(69, 133 + 86 + slot * 14 + slot, hudRowY, 6, 0);
        }
        else  drawFrame(68, 133 + 86 + slot * 14 + slot, hudRowY, 6, 0);
        // The loop leaves slot at 4, so this lands at 279, just past the last slot.
        int slotEnd = 133 + 86 + slot * 14 + slot;
        drawFrame(62, slotEnd, hudRowY + 8, 36, 0);
        slotEnd = slotEnd - 3;
        iconX = slotEnd + 19;
        iconY = hudRowY + getFontHeight(6) / 2;
        if (iconFlightTime > -1) {
            drawFrame(54 + difficultyLevel - 2, oldIconX, iconY, 36, 0);
            drawFrame(54 + difficultyLevel - 1, iconX, newIconY, 36, 0);
        }
        else  drawFrame(54 + difficultyLevel - 1, iconX, iconY, 36, 0);
        if (endlessMode) {
            // endlessTime is split into minutes and zero-padded seconds; 65000 gives "1" and "05".
            int seconds = endlessTime / 1000 % 60;
            String clock = replacePlaceholder(replacePlaceholder(stringTable[143], new StringBuffer().append(endlessTime / 1000 / 60).toString(), 1), seconds < 10 ? new StringBuffer("0").append(seconds).toString() : new StringBuffer().append(seconds).toString(), 2);
            drawStyledString(6, clock, 1, 415, 36);
        }
    }
    
    private static void drawNextPiece() {
        int x = 161;
        int y = 1;
        for(int index = 0;index < 3;index++) {
            // The layout offsets build on each other, but only for entries that are non-zero.
            if (pieceCells[index + 3] != 0) {
                if (index == 1) {
                    x = x - 16;
                    y = y + 26;
                }
                else if (index == 2) x = x + 31;
                drawSprite(pieceCells[index + 3], x, y);
            }
        }
    }
    
    private static void drawWallRow(int frame, int x, int y) {
        int variant;
        // The variant cycles 1, 2, 0 every ten levels; level 11 gives 2 while level 9 gives 1. In
        // state 2, rows at or above the second layer's start keep the previous level's variant
        // while the levels differ.
        if ((variant = ((levelNo - 1) / 10 % 3 + 1) % 3) != ((levelNo - 2) / 10 % 3 + 1) % 3 && animationState == 2 && y <= (scrollOffset >> 10) + (416 + 52 * (extraRows + 1))) variant = ((levelNo - 2) / 10 % 3 + 1) % 3;
        int base = variant * 12;
        int step = 31;
        int size = 20;
        int flip = 0;
        int group = 0;
        // Frames 1 to 18 fold into 1 to 6 with a group of 0 to 2; frame 10 becomes frame 4 in
        // group 1.
        if (frame > 12) {
            frame = (frame - 1) % 6 + 1;
            group = 2;
        }
        else if (frame > 6) {
            frame = (frame - 1) % 6 + 1;
            group = 1;
        }
        // Frames 4 to 6 reuse the art of 1 to 3 mirrored, and the row fill runs in the opposite
        // direction.
        if (frame > 3) {
            frame = frame - 3;
            size = 24;
            step = -31;
            flip = 4;
        }
        switch(frame) {
            case 1 : 
            drawFrame(base + 746 + group, x, y, size, flip);
            break;
            case 2 : 
            drawFrame(base + 752 + group, x, y, size, flip);
            break;
            case 3 : 
            drawFrame(base + 754 + group, x, y, size, flip);
            break;
            default : 
            return ;
        }
        // fill the rest of the row, picking tile variants from the shifting pattern
        for(int px = x - step;px >= -step && px <= 352 - step;px = px - step) {
            int offset = wallPattern % 3;
            // This consumes the seed one bit at a time and reseeds once it reaches zero, so the
            // tile pattern repeats. A zero seed gives offset 0 on every tile.
            if ((wallPattern = wallPattern >> 1) == 0) {
                if (animationState == 2 && usePreviousSeed) wallPattern = previousWallSeed;
                else  wallPattern = wallSeed;
            }
            drawFrame(base + 749 + offset, px, y, size, flip);
        }
    }
    
    private static void drawWalls() {
        int tileCount = 0;
        wallPattern = wallSeed;
        int layers = 1;
        // The second layer is drawn one full strip height lower, 416 + 52 * (extraRows + 1);
        // extraRows 3 gives 624 pixels.
        if (animationState == 2 || quitChosen && !endlessMode) layers = 2;
        for(int layer = 0;layer < layers;layer++) {
            // Layer 0 in state 2 uses the alternate rows and seed. The end of each layer resets
            // both, so layer 1 always starts from wallSeed.
            if (layer == 0 && animationState == 2) {
                wallPattern = previousWallSeed;
                usePreviousSeed = true;
            }
            int col = 22;
            int rightX = 330;
            int rowY = -25;
            for(int slot = 0;slot < 8;slot++) {
                int type;
                if (animationState == 2 && layer == 0) type = previousLeftWalls[slot];
                else  type = leftWalls[slot];
                // (type - 1) % 6 + 1 folds 1 to 18 onto 1 to 6, so type 9 counts as 3. Type 3
                // steps left before drawing and type 2 after; the right edge mirrors this with 6
                // and 5.
                if ((type - 1) % 6 + 1 == 3) col = col - 31;
                drawWallRow(type, col, rowY + (scrollOffset >> 10) + (416 + 52 * (extraRows + 1)) * layer);
                if ((type - 1) % 6 + 1 == 2) col = col + 31;
                int typeRight;
                if (animationState == 2 && layer == 0) typeRight = previousRightWalls[slot];
                else  typeRight = rightWalls[slot];
                if ((typeRight - 1) % 6 + 1 == 6) rightX = rightX + 31;
                drawWallRow(typeRight, rightX, rowY + (scrollOffset >> 10) + (416 + 52 * (extraRows + 1)) * layer);
                if ((typeRight - 1) % 6 + 1 == 5) rightX = rightX - 31;
                rowY = rowY + 52;
                tileCount++;
            }
            int layerOffset = (416 + 52 * (extraRows + 1)) * layer;
            // The filler rows walk col back toward 22 and rightX back toward 330, one 31-pixel
            // step per row.
            for(int k = 0;k < extraRows + 1;k++) {
                if (22 == col) drawWallRow(1, col, rowY + (scrollOffset >> 10) + layerOffset);
                else if (22 < col) {
                    col = col - 31;
                    drawWallRow(3, col, rowY + (scrollOffset >> 10) + layerOffset);
                }
                if (330 == rightX) drawWallRow(4, rightX, rowY + (scrollOffset >> 10) + layerOffset);
                else if (330 > rightX) {
                    rightX = rightX + 31;
                    drawWallRow(6, rightX, rowY + (scrollOffset >> 10) + layerOffset);
                }
                rowY = rowY + 52;
                tileCount++;
            }
            wallPattern = wallSeed;
            usePreviousSeed = false;
        }
        // scroll the background upwards and wrap once a full pass has gone by
        if (quitChosen && !endlessMode && -(scrollOffset = scrollOffset - 1000) >= tileCount * 26 << 10) scrollOffset += tileCount * 26 << 10;
    }
    
    /**
     * Index 0 draws nothing and negatives draw as their absolute value. 1 to 8, 9 to 32, 33 to 36,
     * 39 and values above 992 each have a branch; every other value draws nothing.
     */
    private static void drawSprite(int index, int x, int y) {
        if (index == 0) return;
        if (index < 0) index = -index;
        int frame = 0;
        if (index < 9) {
            drawFrame(index + 707, x, y, 20, 0);
            return;
        }
        if (index == 39) {
            // Frame 0 is held for 600 of every 1200 time units, then frames 0 to 5 play; 900 gives
            // frame 3. levelEndPhase 1 replaces this with a fast 200-unit cycle.
            if (currentTime % 1200 >= 600) frame = 6 * (currentTime % 1200 - 600) / 600;
            if (levelEndPhase == 1) frame = 6 * (currentTime % 200) / 200;
            drawFrame(frame + 717, x, y, 20, 0);
            if (frame == 0) {
                int ticks;
                // The small overlay counts 0 to 2 in the first half of each 600-unit cycle and 2
                // to 0 in the second, which also adds a mirrored frame.
                if (currentTime % 600 < 300) ticks = 3 * (currentTime % 300) / 300;
                else {
                    ticks = 2 - 3 * (currentTime % 300) / 300;
                    drawFrame(65 - ticks, x + 7, y + 15, 3, 0);
                }
                drawFrame(ticks + 63, x + 15, y + 7, 3, 0);
            }
            return;
        }
        if (index < 33) {
            drawFrame(index + 708 - 25, x, y, 20, 0);
            drawFrame(716, x + 7, y + 7, 20, 0);
            return;
        }
        if (index < 37) {
            switch(index) {
                case 33 : 
                drawFrame(6 * (currentTime % 1200) / 1200 + 71, x, y, 20, 0);
                break;
                case 34 : 
                {
                    int wobble = 5 * (currentTime % 400) / 400;
                    if (currentTime % 800 > 400) wobble = 4 - wobble;
                    drawFrame(wobble + 77, x, y, 20, 0);
                }
                break;
                case 35 : 
                // Frame 0 is held for 500 of every 1100 units, then frames 0 to 4 play over 600.
                if (currentTime % 1100 >= 500) frame = 5 * (currentTime % 1100 - 500) / 600;
                drawFrame(frame + 82, x, y, 20, 0);
                break;
                case 36 : 
                drawFrame(6 * (currentTime % 1000) / 1000 + 87, x, y, 20, 0);
                break;
                default : 
                break;
            }
            return;
        }
        if (index > 992) {
            // Values count up from 993 in groups of eight; 993 gives count 0 and frame 708, and
            // 1001 gives count 1 and frame 708. A zero count makes its marker blink every 256
            // units of elapsedTotal.
            int count = (index - 1000 - 1 + 8) / 8;
            drawFrame((index - 1000 - 1 + 8) % 8 + 708, x, y, 20, 0);
            if ((elapsedTotal >> 8 & 1) == 0 || count != 0) drawFrame(count + 723, x + 15, y + 15, 3, 0);
        }
    }
    
    private static void drawBoard() {
        // 240 cells form 16 columns by 15 rows (cell & 15, cell >> 4). Values 0 and 100 are
        // skipped.
        for(int cell = 0;cell < 240;cell++) {
            if (boardCells[cell] != 0 && boardCells[cell] != 100) {
                int type = boardCells[cell];
                int mark = -1;
                int show = 1;
                int dx = 0;
                int dy = 0;
                int saved = 0;
                // values at or below -20000 carry an extra state that is decoded here and restored afterwards
                if (type <= -20000) {
                    type = type + 20000;
                    saved = cellOffsetY[cell];
                    if (cellOffsetY[cell] >= -400) type = type - 10000;
                    else  cellOffsetY[cell] = cellOffsetY[cell] % 400;
                }
                if (cellOffsetY[cell] < 0) {
                    // For offsets from -1 to -400, mark runs from 5 down to 0; -1 gives 5 and -400
                    // gives 0. Offsets below -400 leave mark at -1.
                    if (cellOffsetY[cell] >= -400 && (mark = 5 - 6 * (-cellOffsetY[cell] - 1) / 400) > 2) {
                        if (type > -10000) mark = 5 - mark;
                        if (boardCells[cell] > -20000) show = 0;
                        else if (saved >= -400 && saved != 0) show = 0;
                    }
                    if (type < 0) {
                        if (type <= -10000) {
                            type = type + 10000;
                            if (type == 0) show = 0;
                        }
                        type = -type;
                    }
                }
                else if (type > 0) {
                    dx = cellOffsetY[cell];
                    dy = cellOffsetX[cell];
                    if (cell < 96 && type != 39) {
                        // Only the first six rows jitter, and lower rows get less because the
                        // divisor grows with cell / 16.
                        dx = dx + (nextRandom() % 26 - 26) * 150 / (26 * (8 + cell / 16));
                        dy = dy + (nextRandom() % 31 - 31) * 150 / (31 * (4 + cell / 16));
                    }
                }
                int py;
                int px;
                if (boardFalling) {
                    // Columns are 15.5 pixels apart at half scale, while rows are a full 26 pixels
                    // apart.
                    py = boardY + (cell >> 4) * 26 + (dx >> 12) + boardOffsetY;
                    px = boardX + (cell & 15) * 31 / 2;
                }
                else {
                    // A dx of 150 raises the sprite by one row, and a dy of 112 shifts it by 31
                    // pixels before the halving.
                    px = boardX + ((cell & 15) * 31 + dy * 31 / 112 >> 1);
                    py = boardY + (cell >> 4) * 26 - dx * 26 / 150 + boardOffsetY;
                }
                if (show != 0) drawSprite(type, px, py);
                if (mark != -1) drawFrame(mark + 733, px + 15, py + 15, 3, 0);
                if (cellOffsetY[cell] < -400 && type < 37 && type >= 33 && !isBlinking()) drawFrame(735, px + 15, py + 15, 3, 0);
                if (boardCells[cell] <= -20000) cellOffsetY[cell] = saved;
            }
        }
    }
    
    private static void drawFallingPiece() {
        if (overlayFirst) return;
        if (pieceCell == -1) return;
        int neighbourOffset = 0;
        int slideStep;
        // The + operations bind before >>, so everything is halved together; a slideX of 16000
        // adds 15 before halving.
        int startX = (slideStep = 31 * slideX / 32000) + (boardX << 1) + (pieceCell & 15) * 31 >> 1;
        for(int k = 0;k < 3;k++) if (pieceCells[k] != 0) {
            if (k == 1) {
                neighbourOffset = 15;
                startX = startX - 16;
            }
            else if (k == 2) {
                neighbourOffset = 17;
                startX = startX + 31;
            }
            // Adding 15 or 17 before >> 4 reaches the next row down, one column to the left or
            // right.
            drawSprite(pieceCells[k], startX + 31 * cellSlides[k] / 150 / 2, 26 * cellSlides[k + 3] / 150 + boardY + (pieceCell + pieceOrientation * neighbourOffset >> 4) * 26 - 26 * fallStep / 32000 + boardOffsetY);
        }
    }
    
    private static void startEnding(boolean reset) {
        dialogShown = false;
        String text = replacePlaceholder(replacePlaceholder(stringTable[121], formatGrouped(gameScore, stringTable[20]), 1), stringTable[110], 2);
        endingLine = 0;
        endingPhase = 3;
        endingTextY = 851968;
        for(int index = 0;index < 3;index++) {
            pieceCells[index] = 0;
            pieceCells[index + 3] = 0;
        }
        endingFadeStep = 0;
        endingFadeTime = 0;
        layoutBox(3, text, 0, 0, 352, 416 + (getFontHeight(3) << 1), 0, 0, 15, true);
    }
    
    private static int cellX(int cell) {
        // Cell 17 gives boardX + 31 and, from cellY, boardY + 41.
        return boardX + ((cell & 15) * 31 + 31 >> 1);
    }
    
    private static int cellY(int cell) {
        return boardY + (cell >> 4) * 26 + 15;
    }
    
    private static void setMessage(String text) {
        messageSet = true;
        message = text;
    }
    
    private static void showDialog(String title) {
        idleTicks = 0;
        dialogCount = 0;
        dialogStep = 1;
        dimStep = 0;
        dialogScroll = 0;
        resultsShown = false;
        resultsCompact = false;
        overlayFirst = false;
        if (animationState == 23) {
            int widthA = measureString(0, formatGrouped(levelPoints, stringTable[20]));
            int widthB = measureString(0, formatGrouped(timeBonus, stringTable[20]));
            int maxWidth = widthA < widthB ? widthB : widthA;
            int widthC = measureString(0, stringTable[114]);
            int widthD = measureString(0, stringTable[115]);
            int textW;
            int contentW = (textW = widthC < widthD ? widthD : widthC) < maxWidth ? maxWidth : textW;
            contentW = contentW + 38;
            int minH = 38 + (getFontHeight(3) << 2);
            // When four lines plus padding don't fit the space left under the header, only the
            // bonus lines are shown (see drawDialog).
            if (416 - getFontHeight(3) - 6 - 69 - getFontHeight(5) < minH) resultsCompact = true;
            resultsWidth = contentW;
            // 46 pixels of padding are always added, and 38 more when at least 28 pixels of screen
            // width remain.
            if ((resultsWidth = resultsWidth + 46) + 28 < 352) resultsWidth = resultsWidth + 38;
            resultsLeft = (352 - resultsWidth) / 2;
            if (!resultsCompact) resultsHeight = 38 + (getFontHeight(3) << 2);
            else  resultsHeight = 38 + (getFontHeight(3) << 1);
            resultsTop = 69 + (416 - getFontHeight(3) - 6 - 69 - getFontHeight(5) >> 1) + getFontHeight(5) - resultsHeight / 2 - getFontHeight(5) / 2;
            resultsRowGap = 19;
            labelX = 147;
            if (!resultsCompact) labelY = resultsTop + getFontHeight(3) * 3 + getFontHeight(3) / 2;
            else  labelY = resultsTop + getFontHeight(3) + getFontHeight(3) / 2;
            dialogRestY = resultsTop + getFontHeight(5) / 2;
            // The dialog starts fully above the top edge.
            dialogTop = -resultsHeight;
            shownLevelPoints = levelPoints;
            resultsShown = true;
        }
        if (!resultsShown) {
            int boxW = 416 - getFontHeight(3) - 6 - 69 - getFontHeight(5);
            int minBoxW = (getFontHeight(3) << 1) + 38 + 50 + 24;
            if (boxW < minBoxW) boxW = minBoxW;
            layoutBox(3, title, 11, 69, 330, boxW, 23, 44, 15, true);
            setScrollFocus(-1, true);
            dialogRestY = 69 + (416 - getFontHeight(3) - 6 - 69 - getFontHeight(5) >> 1) + getFontHeight(5) - boxHeight / 2;
            dialogTop = -boxHeight;
            moveTo(34, dialogTop);
        }
        dialogShown = true;
        dialogReady = true;
        dialogAnimTime = 0;
        dialogState = 1;
    }
    
    private static void hideDialog() {
        dialogShown = false;
        overlayFirst = false;
        messageSet = false;
        dialogAnimTime = -1;
        dimStep = 0;
        setScrollFocus(0, true);
    }
    
    private static void drawDimTiles(int tile) {
        // dimStep 0 or 1 passes a tile value of 0 or less, which draws nothing.
        if (sessionActive && tile > 0) for(int x = 0;x < 352;x = x + 110) for(int y = 0;y < 416;y = y + 110) drawFrame(tile + 699, x, y, 20, 0);
    }
    
    private static void drawPanel(int x, int y, int w, int h) {
        // A compact panel shrinks by 25 pixels at both top and bottom; the message position is
        // shifted by the same 25 in drawDialog.
        if (!resultsShown && pageCount <= 1) {
            y = y + 25;
            h = h - 50;
        }
        drawDimTiles(dimStep - 1);
        drawFrame(13, x, y, 20, 0);
        drawFrame(14, x + w, y, 24, 0);
        drawFrame(15, x + w, y + h, 40, 0);
        drawFrame(16, x, y + h, 36, 0);
        // Edges are clipped inside the 19-pixel corners so that the tiles stepping in 19-pixel
        // units can't overdraw them.
        setClipRect(x + 19, y, w - 38, h);
        for(int px = x + 19;px < x + w - 19;px = px + 19) {
            drawFrame(17, px, y, 20, 0);
            drawFrame(19, px, y + h, 36, 0);
        }
        setClipRect(0, y, 352, h);
        setClipRect(x, y + 19, w, h - 38);
        for(int py = y + 19;py < y + h - 19;py = py + 19) {
            drawFrame(18, x, py, 20, 0);
            drawFrame(20, x + w, py, 24, 0);
        }
        setClipRect(x + 19, y + 19, w - 38, h - 38);
        for(int px = x;px < x + w;px = px + 19) for(int py = y;py < y + h;py = py + 19) drawFrame(21, px, py, 20, 0);
        // This must stay last so later drawing isn't clipped.
        setClipRect(0, 0, 352, 416);
        if (!resultsShown) {
            boolean hasPrev = false;
            if (scrollLine > 0 || scrollPixels > 0) hasPrev = true;
            boolean hasNext = false;
            if (scrollLine < scrollLineCount - 1) hasNext = true;
            drawScrollArrows(hasPrev, hasNext);
        }
    }
    
    private static void drawDialog() {
        if (!dialogShown) return;
        int labelOffset = -1;
        if (resultsShown) drawPanel(resultsLeft, dialogTop + dialogScroll, resultsWidth, resultsHeight);
        else if (dialogReady) drawPanel(boxX, boxY, boxWidth, boxHeight);
        if (messageSet) {
            int textX = boxX + boxWidth / 2;
            int textY = boxY + 35 - 27 - 1;
            if (resultsShown) {
                textY = dialogTop + 35 - 27 - 1 + dialogScroll;
                textX = resultsLeft + resultsWidth / 2;
            }
            if (!resultsShown && pageCount <= 1) textY = textY + 25;
            drawStyledString(5, message, textX, textY, 33);
            // worldBannerY keeps the text row with 14 fractional bits, and only on every tenth level in
            // state 23.
            if (23 == animationState && levelNo % 10 == 0) worldBannerY = textY << 14;
        }
        if (resultsShown) {
            int row;
            int rowY = (row = dialogTop + dialogScroll) + resultsRowGap;
            if (!resultsCompact) {
                drawStyledString(3, stringTable[114], 176, rowY + 0 * getFontHeight(3), 17);
                drawStyledString(4, formatGrouped(shownLevelPoints, stringTable[20]), 176, rowY + 1 * getFontHeight(3), 17);
                drawStyledString(3, stringTable[115], 176, rowY + 2 * getFontHeight(3), 17);
                drawStyledString(4, formatGrouped(tallyValue, stringTable[20]), 176, rowY + 3 * getFontHeight(3), 17);
            }
            else {
                drawStyledString(3, stringTable[115], 176, rowY, 17);
                drawStyledString(4, formatGrouped(tallyValue, stringTable[20]), 176, rowY + getFontHeight(3), 17);
            }
        }
        else  drawText(textFont, anchorX, anchorY, scrollPixels >> 10);
        int labelIndex;
        if (animationState == 12 && !endlessMode) {
            labelIndex = 100;
            labelOffset = 101;
        }
        else if (animationState >= 19 && animationState <= 22) labelIndex = 111;
        else  labelIndex = 47;
        drawLabels(labelIndex, labelOffset);
    }
    
    private static int fontForTag(int kind) {
        if (kind == 2) return 4;
        return 3;
    }

 /**
  * The record is 8 ints followed by 240 board cells, 992 bytes in all, and loadGame reads them
  * back in this same order. Nothing is written in endless mode.
  */
 private static void saveGame()
 {
  if (endlessMode) return;
  try
  {
   saveBuffer= new ByteArrayOutputStream();
   recordWriter = new DataOutputStream(saveBuffer);
   recordWriter.writeInt(gameScore);
   recordWriter.writeInt(levelNo);
   recordWriter.writeInt(difficultyLevel);
   recordWriter.writeInt(worldScore);
   recordWriter.writeInt(levelPoints);
   recordWriter.writeInt(groupStreak);
   recordWriter.writeInt(startLevel);
   recordWriter.writeInt(timeLeft);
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
  catch (Exception savePackException)
  {
   // A record that could not be written whole is not stored, and the last save stays.
   return;
  }
  byte[] bytes = saveBuffer.toByteArray();
  saveBuffer = null;
  recordWriter = null;
  writeRecord("savegame", bytes);
  // Flags that a save exists and keeps its level number in the options data, which saveOptions and
  // updateToggles then pick up.
  saveData[36] = 1;
  saveData[35] = (byte) levelNo;
  saveOptions();
  updateToggles();
 }
 private static boolean loadGame()
 {
  // A missing record, or one that does not read back whole, gives false; a whole record gives true.
  byte[] bytes = readRecord("savegame");
  if (bytes == null) return false;
  try
  {
   loadBuffer= new ByteArrayInputStream(bytes);
   dataStream= new DataInputStream(loadBuffer);
   gameScore = dataStream.readInt();
   levelNo = dataStream.readInt();
   difficultyLevel = dataStream.readInt();
   worldScore = dataStream.readInt();
   levelPoints = dataStream.readInt();
   groupStreak = dataStream.readInt();
   startLevel = dataStream.readInt();
   timeLeft = dataStream.readInt();
   for (int k = 0; k < 240; k++) boardCells[k] = dataStream.readInt();
   loadBuffer= null;
   dataStream = null;
  }
  catch (Exception unpackException)
  {
   return false;
  }
  return true;
 }
 private static void resetSaveFlag()
 {
  saveData[36] = 0;
  updateToggles();
 }

 private static void drawProgress()
 {
  String dots = "";
  if (showLoadingDots)
  {
   switch (loadingStep)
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
    graphics.setColor(1010612);
    graphics.fillRect(0, 0, 352, 416);
   }
   // Centres the label as if three dots were always shown, so the text stays put while the dots
   // grow from one to three.
   int halfW = measureString(5, new StringBuffer().append(stringTable[18]).append("...").toString()) >> 1;
   drawStyledString(5, stringTable[18], 176 - halfW, 208, 36);
   drawStyledString(5, dots, 176 - halfW + measureString(5, stringTable[18]), 208, 36);
  }
  else
  {
   graphics.setColor(1010612);
   graphics.fillRect(0, 0, 352, 416);
   // Five 22-pixel squares 33 pixels apart, centred on x = 176; the middle one (j = 2) spans 165
   // to 187. The square at loadingStep is brightest, and its neighbours use the middle shade.
   for (int j = 0; j < 5; j++)
   {
    if (j == loadingStep)
    {
     graphics.setColor(16241540);
    }
    else
    {
     if (j - 1 == loadingStep || j + 1 == loadingStep)
     {
      graphics.setColor(15837269);
     }
     else
     {
      graphics.setColor(15498790);
     }
    }
    graphics.fillRect(((j - 2) * 33 + 176 - 11), 197, 22, 22);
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

  public final void run() {
    paintDone = true;
    scrollFocus = 0;
    loadingVisible = true;
    try {
      // "i" holds 3600 bytes (font metrics, then a type per sound id from 3577), 3452 shorts (keys,
      // fonts, string groups, images, sounds, menus, items, glyph frames) and 262 ints (string
      // group offsets, sounds, data chunks), in that order.
      openResource("i", 0);
      charWidths = new byte[3600];
      readFully(0, 3600, charWidths);
      config = new short[3452];
      for (int n = 0; n < 3452; n++) config[n] = resourceStream.readShort();
      configValues = new int[262];
      for (int n = 0; n < 262; n++) configValues[n] = resourceStream.readInt();
      closeResource();
    } catch (IOException e) {
    }
    startTime = (int) System.currentTimeMillis();
    resetTimer();
    // A missing record, or one that is not exactly 37 bytes, is replaced by defaults.
    if ((saveData = readRecord("ropt")) == null || saveData.length != 37) {
      saveData = new byte[37];
      saveData[0] = 1;
      saveData[1] = 32;
    }
    // The sound question offers the stored volume, and the sound is off until it is answered.
    storedVolume = saveData[1];
    saveData[0] = 0;
    onTitle = true;
    confirmOpen = false;
    pendingMenu = -1;
    initialMenu = -1;
    rankedTable = -1;
    gameScore = 0;
    pendingPoints = 0;
    levelNo = 0;
    animationState = 0;
    lastTurnTime = 0;
    resumeSaved = false;
    difficultyLevel = 1;
    extraRows = 0;
    dialogShown = false;
    flightFrame = -1;
    hurryTime = -1;
    iconFlightTime = -1;
    loadStrings(0);
    loadSpriteGroup(0);
    hasBackground = true;
    showLoadingDots = true;
    loadingVisible = false;
    sessionActive = false;
    inGame = false;
    skipStep = false;
    loadingBanner = false;
    showMenus();
    clearKeys();
    while (gameThread != null) {
      // While the MIDlet is paused the thread waits in 100 ms steps.
      while (appPaused && gameThread != null) {
        try {
          Thread.sleep(100L);
        } catch (Exception e) {
        }
      }
      updateTimer();
      processKeys();
      // The text scroll moves along its timed phase and stays inside the text.
      if (layoutDone) {
        int time = currentTime - scrollPhaseStart;
        if (time > scrollPhaseLength || time < 0) time = scrollPhaseLength;
        scrollPixels = scrollStart + (scrollPhaseLength > 0 ? scrollDelta * time / scrollPhaseLength : scrollDelta);
        if (scrollPixels < 0) {
          scrollPixels = 0;
        } else if (scrollPixels > lineTops[scrollLineCount - 1] << 10) {
          scrollPixels = lineTops[scrollLineCount - 1] << 10;
        }
      }
      if (skipStep) {
        // Just shown again: one frame is drawn before anything moves.
      } else if (inGame) {
        if (leavingGame) {
          // Leaving the game for the menus: its strings, images and tables go.
          config[2186] = 0;
          config[2254] = 0;
          levelRecords = null;
          clearStrings(3);
          unloadSpriteGroup(2);
          if (!endlessMode) {
            unloadSpriteGroup(3);
            unloadSpriteGroup(4);
            unloadSpriteGroup(5);
          } else {
            unloadSpriteGroup(4);
          }
          boardCells = null;
          cellOffsetY = null;
          cellOffsetX = null;
          colorIds = null;
          colorHits = null;
          pieceCells = null;
          cellSlides = null;
          pickupSlots = null;
          popups = null;
          leftWalls = null;
          rightWalls = null;
          previousRightWalls = null;
          previousLeftWalls = null;
          decorationSlots = null;
          floaters = null;
          particles = null;
          particleCount = 0;
          awardPending = null;
          clearedColors = null;
          resetTimer();
          sessionActive = false;
          inGame = false;
          leavingGame = false;
          menuMusicPending = true;
          showMenus();
          clearKeys();
        } else {
          if (gamePaused) {
            // Back in the game after the pause menu: the music of the world starts again.
            worldMusicPending = true;
            playWorldMusic();
            gamePaused = false;
          }
          if (iconFlightTime > -1) {
            // The old difficulty icon leaves to the right edge while the new one drops from the
            // top to iconY, both over 512 ms.
            if ((iconFlightTime += frameDelta) > 512) {
              iconFlightTime = -1;
            } else {
              oldIconX = lerp(iconX, 352, iconFlightTime, 512);
              newIconY = lerp(0, iconY, iconFlightTime, 512);
            }
          }
          // pickupSlots holds three pickups of (type, x, y): type -1 is a free slot, above 0 one
          // waiting to fly. The first waiting one flies to its next-piece slot, as drawNextPiece
          // places them: (161,1), (145,27) and (176,27).
          if (animationState != 28 && pickupCount > 0 && flightFrame == -1 && levelEndPhase == 0) {
            for (int i = 0; i < 9; i += 3) {
              if (pickupSlots[i] > 0) {
                pickupSlot = i / 3;
                // Pickup types are 33 to 36, so pickupSpecial is 0 to 3.
                pickupSpecial = pickupSlots[i] - 33;
                int slotX = 161;
                int slotY = 1;
                if (i / 3 == 1) {
                  slotX -= 16;
                  slotY += 26;
                } else if (i / 3 == 2) {
                  slotX += 15;
                  slotY += 26;
                }
                animationState = 25;
                setupTrajectory(pickupSlots[i + 1], pickupSlots[i + 2], slotX, slotY, pickupSlots[i]);
                break;
              }
            }
          }
          // The banner shows the lowest award waiting, with its picture, for 3000 ms.
          if (awardBannerTime == 0 && awardsWaiting > 0) {
            for (int i = 0; i < 19; i++) {
              if (awardPending[i]) {
                awardBannerIndex = i;
                awardPending[i] = false;
                break;
              }
            }
            awardsWaiting--;
            startFlash(3);
            awardBannerTime = 3000;
            awardBannerFrame = 25 + awardBannerIndex;
            awardBannerY = 416 << 11;
          } else {
            if (!dialogShown && endlessMode && awardBannerTime < 1 && !boardFalling) {
              endlessTime += frameDelta;
              tryUnlock(30, endlessTime);
              tryUnlock(31, endlessTime);
              // One bump per 15000 ms of play: bumps 4, 8 and 12 add a colour, the others add 4 to
              // the fall speed.
              if ((speedBumps + 1) * 15000 < endlessTime) {
                if (++speedBumps <= 12 && (speedBumps & 3) == 0) {
                  colorCount++;
                  for (int i = 0; i < colorCount; i++) {
                    colorIds[i] = i + 1;
                  }
                } else {
                  baseFallSpeed += 4;
                }
              }
            }
            if (boardFalling) {
              // After game over the cells fall off the board in 20 ms steps, from the bottom up,
              // one more starting each step. cellOffsetY is then the drop in 1/4096 px and
              // cellOffsetX its speed.
              int delta = frameDelta;
              while (delta > 0) {
                delta -= 20;
                for (int cell = 239; cell >= 0; cell--) {
                  if (boardCells[cell] != 0) {
                    if (cellOffsetY[cell] == 0) {
                      cellOffsetY[cell] = 8;
                      cellOffsetX[cell] = 8;
                      break;
                    }
                    cellOffsetX[cell] += 520;
                    cellOffsetY[cell] += cellOffsetX[cell] * 20;
                    if (boardY + (cell >> 4) * 26 + (cellOffsetY[cell] >> 12) + boardOffsetY > 416) {
                      boardCells[cell] = 0;
                      cellOffsetY[cell] = 0;
                    }
                  }
                }
              }
            }
            if (flashTimeLeft > 0) {
              flashTimeLeft -= frameDelta;
              if (flashKind != 2) {
                // flashBlend runs 256 to 0 at the midpoint and back to 256, so the colour reaches the
                // flash colour halfway and comes back.
                if (flashTimeLeft < flashLength >> 1) {
                  flashBlend = -(256 * (flashTimeLeft - (flashLength >> 1)) / (flashLength >> 1));
                } else {
                  flashBlend = 256 * (flashTimeLeft - (flashLength >> 1)) / (flashLength >> 1);
                }
              } else {
                // Kind 6 is one way, ending on the new world's colours.
                flashBlend = 256 - 256 * (flashLength - flashTimeLeft) / flashLength;
              }
              // Kind 7 moves the colour further the higher the difficulty: 60 at 1, 256 at 8.
              int strength = 256;
              if (flashKind == 3) {
                strength = 32 + difficultyLevel * 28;
              }
              // Red and blue are blended together in their 16-bit lanes, green on its own.
              gradientTop = ((flashFromTop & 0xff00ff) * (256 - (strength * (256 - flashBlend) >> 8))
                  + (flashTopColor & 0xff00ff) * (strength * (256 - flashBlend) >> 8) & ~0xff00ff | (flashFromTop & 0xff00)
                  * (256 - (strength * (256 - flashBlend) >> 8)) + (flashTopColor & 0xff00) * (strength * (256 - flashBlend) >> 8) & 0xff0000)
                  >> 8;
              gradientBottom = ((flashFromBottom & 0xff00ff) * (256 - (strength * (256 - flashBlend) >> 8))
                  + (flashBottomColor & 0xff00ff) * (strength * (256 - flashBlend) >> 8) & ~0xff00ff | (flashFromBottom & 0xff00)
                  * (256 - (strength * (256 - flashBlend) >> 8)) + (flashBottomColor & 0xff00) * (strength * (256 - flashBlend) >> 8) & 0xff0000)
                  >> 8;
              if (flashTimeLeft < 1) {
                flashTimeLeft = 0;
                if (awardBannerTime > 0) {
                  startFlash(3);
                }
              }
              if (flashTimeLeft < 1) {
                flashTimeLeft = 0;
                if (endingPhase > 0) {
                  startFlash(4);
                }
                if (animationState == 12) {
                  startFlash(5);
                }
              }
            }
            if (chainFadeTime > 0) {
              // The chain shown in the HUD shrinks to 0 over 1024 ms.
              if ((chainShown = (chainFadeTime -= frameDelta) * chainDisplayMax / 1024) < 1) {
                chainShown = 0;
              }
              if (chainFadeTime < 1) {
                chainFadeTime = 0;
                chainShown = 0;
              }
            }
            // The bonus of a fourth chain lasts 768 ms.
            if (bonusActive && (bonusTime += frameDelta) >= 768) {
              endStreakBonus(false);
            }
            if (flashTimer > 0 && (flashTimer -= frameDelta) < 1) {
              flashTimer = 0;
            }
            boardUpdate: {
              if (awardBannerTime < 1 && !dialogShown && (animationState == 0 || animationState == 25) && levelEndPhase == 0) {
                if (riseDelay != 0) {
                  if ((riseDelay -= frameDelta) > 0) {
                    break boardUpdate;
                  }
                  riseDelay = 0;
                  // Rising cells that have counted down (993 to 1000) become colours 1 to 8.
                  for (int i = 0; i < 240; i++) {
                    if (boardCells[i] > 992 && boardCells[i] <= 1000) {
                      boardCells[i] -= 992;
                    }
                  }
                  inputLocked = true;
                }
                // Held keys repeat; a side step waits until the last slide has finished, a flip or
                // swap 150 ms after the last one.
                if (!inputLocked && pieceCell > -1) {
                  if (slideX == 0) {
                    if (isKeyHeld(131076)) {
                      shiftLeft();
                    } else if (isKeyHeld(131078)) {
                      shiftRight();
                    }
                  }
                  if (isKeyHeld(131074)) {
                    fastDrop = true;
                  }
                  if (isKeyHeld(131072) && elapsedTotal > lastTurnTime + 150) {
                    flipPiece();
                    lastTurnTime = elapsedTotal;
                  }
                  if (isKeyHeld(131084) && elapsedTotal > lastTurnTime + 150) {
                    swapPieceCells();
                    lastTurnTime = elapsedTotal;
                  }
                }
                if (pieceCell != -1) {
                  if (fastDrop) {
                    fallSpeed += frameDelta << 1;
                  }
                  // The six slide timers of the piece's cells count toward 0 from either side.
                  for (int i = 0; i < 6; i++) {
                    if (cellSlides[i] < 0) {
                      cellSlides[i] += frameDelta;
                      if (cellSlides[i] >= 0) {
                        cellSlides[i] = 0;
                      }
                    } else if (cellSlides[i] > 0) {
                      cellSlides[i] -= frameDelta;
                      if (cellSlides[i] <= 0) {
                        cellSlides[i] = 0;
                      }
                    }
                  }
                  // The sideways slide of the piece decays by 384 a millisecond, 32000 a column.
                  if (slideX > 0) {
                    if ((slideX -= frameDelta * 384) < 0) {
                      slideX = 0;
                    }
                  } else if (slideX < 0 && (slideX += frameDelta * 384) > 0) {
                    slideX = 0;
                  }
                  // Frames of 167 ms or longer fall by half.
                  int divisor;
                  if ((divisor = frameDelta * 384 / 32000) < 1) {
                    divisor = 1;
                  }
                  // fallStep counts 32000 a row, so a long frame may fall several rows.
                  fallStep -= frameDelta * fallSpeed / divisor;
                  while (fallStep <= 0) {
                    fallStep += 32000;
                    if (isBlocked(pieceCell += 16)) {
                      // Landing: unless the drop is fast, the piece first slides off to a free side.
                      if (!fastDrop && !isBlocked(pieceCell - 1)) {
                        slideX += 32000;
                        pieceCell--;
                        continue;
                      }
                      if (!fastDrop && !isBlocked(pieceCell + 1)) {
                        slideX -= 32000;
                        pieceCell++;
                        continue;
                      }
                      pieceCell -= 16;
                      // The side cells sit one row below (orientation 1) or above (-1), at +-15 and
                      // +-17; pieceCells[1] stays on the left and pieceCells[2] on the right. What
                      // is left of the slide goes to each cell as an offset of up to 112.
                      boardCells[pieceCell] = pieceCells[0];
                      cellOffsetX[pieceCell] = slideX * 112 / 32000;
                      cellOffsetY[pieceCell] = 0;
                      cellOffsetX[pieceCell + pieceOrientation * 15] = slideX * 112 / 32000;
                      cellOffsetY[pieceCell + pieceOrientation * 15] = 0;
                      cellOffsetX[pieceCell + pieceOrientation * 17] = slideX * 112 / 32000;
                      cellOffsetY[pieceCell + pieceOrientation * 17] = 0;
                      if (pieceOrientation == -1) {
                        boardCells[pieceCell + pieceOrientation * 15] = pieceCells[2];
                        boardCells[pieceCell + pieceOrientation * 17] = pieceCells[1];
                      } else {
                        boardCells[pieceCell + pieceOrientation * 15] = pieceCells[1];
                        boardCells[pieceCell + pieceOrientation * 17] = pieceCells[2];
                      }
                      lastPieceCell = pieceCell;
                      pieceCell = -1;
                      inputLocked = true;
                      break;
                    }
                  }
                }
                if (inputLocked) {
                  inputLocked = false;
                  int cleared = 0;
                  int sumX = 0;
                  int sumY = 0;
                  int waiting = 0;
                  // While any cell counts toward its pop, nothing else ages, slides or falls.
                  for (int i = 239; i >= 0; i--) {
                    if (cellOffsetY[i] < 0) {
                      waiting = 1;
                      break;
                    }
                  }
                  int popped = 0;
                  for (int i = 239; i >= 0; i--) {
                    // Colours 1 to 24, marked (negative) cells and specials 33 to 39 settle; walls
                    // (100), locked gems and rising cells stay.
                    if (boardCells[i] > 0 && boardCells[i] < 25 || boardCells[i] < 0 || boardCells[i] >= 33 && boardCells[i] <= 39) {
                      if (cellOffsetY[i] > 0 && waiting == 0) {
                        cellOffsetY[i] -= frameDelta;
                        inputLocked = true;
                        if (cellOffsetY[i] < 0) {
                          cellOffsetY[i] = 0;
                        }
                      } else if (cellOffsetY[i] < 0) {
                        // Cells crossing -400 this frame start their pop; their count picks the
                        // sound.
                        if (cellOffsetY[i] <= -400 && cellOffsetY[i] + frameDelta > -400 && abs(boardCells[i]) < 33) {
                          popped++;
                        }
                        cellOffsetY[i] += frameDelta;
                        inputLocked = true;
                        // Specials 34 to 36 go off 200 ms before their delay ends.
                        if (cellOffsetY[i] >= 0 || boardCells[i] > 33 && boardCells[i] < 37 && cellOffsetY[i] >= -200) {
                          cleared++;
                          sumX += cellX(i);
                          sumY += cellY(i) + boardOffsetY;
                          int clearCell = 1;
                          if (boardCells[i] == 36) {
                            clearCell = 0;
                          }
                          if (boardCells[i] >= 33 && boardCells[i] < 37) {
                            int special = boardCells[i];
                            specialTriggered = true;
                            int hitCells = 0;
                            int keyCell = 0;
                            // In mode 2 the key is written back after the blast, so no blast
                            // removes it.
                            if (levelMode == 2) {
                              for (int c = 0; c < 240; c++) {
                                if (boardCells[c] == 39) {
                                  keyCell = c;
                                  break;
                                }
                              }
                            }
                            switch (special) {
                              case 34:
                                // Blast: a diamond of rows -2 to 2, 4 - |dy| cells to each side;
                                // the inner part pops at -400, the outer ring 80 ms later.
                                playSound(10, 1, 1);
                                for (int dy = -2; dy < 3; dy++) {
                                  for (int dx = abs(dy) - 4; dx <= -(abs(dy) - 4); dx++) {
                                    int cell = i + dx + (dy << 4);
                                    // Each diamond row stays inside its own board row.
                                    int rowStart = (i + (dy << 4)) / 16 << 4;
                                    if (cell >= rowStart && cell < rowStart + 16 && cell < 240 && isEdgeCell(cell) && boardCells[cell] != 100
                                        && (boardCells[cell] < 33 || boardCells[cell] >= 37)) {
                                      int ring = 1;
                                      if (abs(dy) < 2 && abs(dx) < 3) {
                                        ring = 0;
                                      }
                                      if (boardCells[cell] != 0) {
                                        hitCells++;
                                      }
                                      if (boardCells[cell] < 0) {
                                        boardCells[cell] = 0;
                                      }
                                      // Blast marks are the negated value minus 10000.
                                      boardCells[cell] = -abs(boardCells[cell]) - 10000;
                                      cellOffsetY[cell] = -400 - ring * 80;
                                    }
                                  }
                                }
                                break;
                              case 35: {
                                // Column blast: three columns wide, down from the cell and up to
                                // row 2, each row 40 ms later than the one before.
                                playSound(11, 1, 1);
                                int fromCol = -1;
                                if ((i & 15) - 1 < 0) {
                                  fromCol = 0;
                                }
                                int toCol = 1;
                                if ((i & 15) + 1 > 15) {
                                  toCol = 0;
                                }
                                int depth = 0;
                                for (int cell = i; cell < 240; cell += 16) {
                                  depth++;
                                  for (int dx = fromCol; dx <= toCol; dx++) {
                                    if (isEdgeCell(cell + dx) && boardCells[cell + dx] != 100 && (boardCells[cell + dx] < 33 || boardCells[cell + dx] >= 37)) {
                                      if (boardCells[cell + dx] != 0) {
                                        hitCells++;
                                      }
                                      if (boardCells[cell + dx] < 0) {
                                        boardCells[cell + dx] = 0;
                                      }
                                      boardCells[cell + dx] = -abs(boardCells[cell + dx]) - 10000;
                                      cellOffsetY[cell + dx] = -400 - depth * 40;
                                    }
                                  }
                                }
                                int height = 0;
                                // The upward pass does not skip specials, so the blast marks
                                // itself.
                                for (int cell = i; cell > 32; cell -= 16) {
                                  height++;
                                  for (int dx = fromCol; dx <= toCol; dx++) {
                                    if (isEdgeCell(cell + dx) && boardCells[cell + dx] != 100) {
                                      if (boardCells[cell + dx] != 0) {
                                        hitCells++;
                                      }
                                      if (boardCells[cell + dx] < 0) {
                                        boardCells[cell + dx] = 0;
                                      }
                                      boardCells[cell + dx] = -abs(boardCells[cell + dx]) - 10000;
                                      cellOffsetY[cell + dx] = -400 - height * 40;
                                    }
                                  }
                                }
                                break;
                              }
                              case 36: {
                                // Colour bomb: every cell of the colours of the groups matched so
                                // far pops with the bomb after 1400 ms.
                                playSound(13, 1, 1);
                                int round = 0;
                                boardCells[i] = -20036;
                                cellOffsetY[i] = -1400;
                                for (; round < 8 && (matchedColor = clearedColors[0]) != 0; round++) {
                                  for (int q = 0; q < 7; q++) {
                                    clearedColors[q] = clearedColors[q + 1];
                                  }
                                  clearedColors[7] = 0;
                                  for (int cell = 0; cell < 240; cell++) {
                                    // Values 3, 11 and 19 are all colour 3.
                                    if (abs(boardCells[cell]) > 0 && abs(boardCells[cell]) < 33 && (abs(boardCells[cell]) - 1) % 8 == matchedColor - 1) {
                                      hitCells++;
                                      boardCells[cell] = -abs(boardCells[cell]) - 20000;
                                      cellOffsetY[cell] = -1400;
                                    }
                                  }
                                }
                                break;
                              }
                              default:
                                break;
                            }
                            if (levelMode == 2) {
                              boardCells[keyCell] = 39;
                              cellOffsetY[keyCell] = 0;
                            }
                            if (hitCells != 0) {
                              sumX *= hitCells;
                              sumY *= hitCells;
                              cleared += hitCells;
                            }
                          }
                          // A cell marked by a blast was counted with the blast already.
                          if (boardCells[i] <= -10000) {
                            cleared--;
                            sumX -= cellX(i);
                            sumY -= cellY(i) + boardOffsetY;
                          }
                          // The bar drains for the cleared cells from the next frame on; 0 means
                          // none scheduled.
                          if (!endlessMode && !timeUp && drainStart == 0) {
                            drainStart = elapsedTotal + 1;
                          }
                          if (clearCell != 0) {
                            cellOffsetY[i] = 0;
                            cellOffsetX[i] = 0;
                            boardCells[i] = 0;
                          }
                        }
                      }
                      if (cellOffsetX[i] > 0 && waiting == 0) {
                        cellOffsetX[i] -= frameDelta;
                        inputLocked = true;
                        if (cellOffsetX[i] < 0) {
                          cellOffsetX[i] = 0;
                        }
                      } else if (cellOffsetX[i] < 0 && waiting == 0) {
                        cellOffsetX[i] += frameDelta;
                        inputLocked = true;
                        if (cellOffsetX[i] > 0) {
                          cellOffsetX[i] = 0;
                        }
                      }
                      // A settled cell falls straight down, else two columns aside, else (on the
                      // cells whose row and column parity agree) one column aside. A piece that
                      // landed in column 2 turns the side preference round.
                      if (cellOffsetY[i] == 0 && cellOffsetX[i] == 0 && boardCells[i] != 0 && waiting == 0) {
                        int firstSide = -2;
                        int secondSide = 2;
                        if ((lastPieceCell & 15) == 2) {
                          secondSide = -2;
                          firstSide = 2;
                        }
                        int firstStep = -1;
                        int secondStep = 1;
                        if ((lastPieceCell & 15) == 2) {
                          secondStep = -1;
                          firstStep = 1;
                        }
                        if (tryMoveCell(i, 0)) {
                          moveCell(i, 0);
                        } else if (tryMoveCell(i, firstSide)) {
                          moveCell(i, firstSide);
                        } else if (tryMoveCell(i, secondSide)) {
                          moveCell(i, secondSide);
                        } else if ((i >> 4 & 1) == 0 && (i & 1) == 0 || (i >> 4 & 1) == 1 && (i & 1) == 1) {
                          if (tryMoveCell(i, firstStep)) {
                            moveCell(i, firstStep);
                          } else if (tryMoveCell(i, secondStep)) {
                            moveCell(i, secondStep);
                          }
                        }
                      }
                    }
                  }
                  // 4 or 5 cells starting to pop give one sound, 6 or 7 another, other counts a
                  // third.
                  if (popped != 0) {
                    if (popped > 3 && popped < 6) {
                      playSound(5, 1, 1);
                    } else if (popped > 5 && popped < 8) {
                      playSound(12, 1, 1);
                    } else {
                      playSound(9, 1, 1);
                    }
                  }
                  if (cleared != 0) {
                    int averageX = sumX / cleared;
                    int averageY = sumY / cleared;
                    bonusCheck: {
                      // Five or more cells cleared without a special leave a pickup, 33 to 36 by
                      // size (8 or more give 36), while a slot is free.
                      if (!specialTriggered && cleared >= 5 && pickupCount < 3) {
                        int bonusType = 0;
                        if (cleared >= 8) {
                          bonusType = 3;
                        } else if (cleared == 7) {
                          bonusType = 2;
                        } else if (cleared == 6) {
                          bonusType = 1;
                        } else if (cleared == 5) {
                          bonusType = 0;
                        }
                        // In endless play the tier reached caps the type: none before the first.
                        if (endlessMode) {
                          if (saveData[10] == 0) {
                            break bonusCheck;
                          }
                          if (saveData[10] <= bonusType) {
                            bonusType = saveData[10] - 1;
                          }
                        }
                        for (int s = 0; s < 9; s += 3) {
                          if (pickupSlots[s] == -1) {
                            pickupsWaiting = true;
                            pickupSlots[s] = bonusType + 33;
                            pickupSlots[s + 1] = averageX;
                            pickupSlots[s + 2] = averageY;
                            pickupCount++;
                            break;
                          }
                        }
                      }
                    }
                    if ((timeBonus -= cleared) < 1) {
                      timeBonus = 0;
                    }
                    drainPending += cleared;
                    // 4 cells in the first round at difficulty 2 give 4 * 20 * 1 * 2 = 160 points.
                    int points = cleared * 20 * chainCount * difficultyLevel;
                    pendingPoints += points;
                    scoreDrift += pendingPoints * 5;
                    int popupValue = points;
                    // Popups are stored field-major in popups: timer at p, x << 16 at p + 20,
                    // y << 16 at p + 40, value at p + 60, start x and y at p + 100 and p + 120. With
                    // all 20 in use the popup is dropped.
                    if (popupCount != 20) {
                      if (timeUp) {
                        popupValue = 0;
                      }
                      popups[popupCount] = 1500;
                      popups[popupCount + 20] = averageX << 16;
                      popups[popupCount + 40] = averageY << 16;
                      popups[popupCount + 60] = popupValue;
                      popups[popupCount + 80] = 0;
                      popups[popupCount + 100] = averageX << 16;
                      popups[popupCount + 120] = averageY << 16;
                      popupCount++;
                    }
                    // The total of cleared cells is kept big-endian in saveData[12..15].
                    int totalCleared = cleared + ((saveData[12] & 0xff) << 24 | (saveData[13] & 0xff) << 16 | (saveData[14] & 0xff) << 8 | saveData[15] & 0xff);
                    saveData[12] = (byte) (totalCleared >> 24);
                    saveData[13] = (byte) (totalCleared >> 16);
                    saveData[14] = (byte) (totalCleared >> 8);
                    saveData[15] = (byte) totalCleared;
                    tryUnlock(32, totalCleared);
                    tryUnlock(33, totalCleared);
                  }
                } else if (pieceCell == -1) {
                  int matched = 0;
                  int specialFound = 0;
                  int strongSpecial = 0;
                  int groupCount = 0;
                  // A group of four or more pops; each further group of this pass 400 ms later.
                  for (int i = 0; i < 240; i++) {
                    if (boardCells[i] > 0 && boardCells[i] < 33) {
                      matchedColor = 0;
                      if (countConnected(i, boardCells[i]) >= 4) {
                        for (int other = 0; other < 240; other++) {
                          // The group just found is negative with no delay yet.
                          if (boardCells[other] < 0 && cellOffsetY[other] >= 0) {
                            cellOffsetY[other] = -400 - groupCount * 400;
                          }
                          // Specials in the group are made positive again and get the same delay;
                          // any but 33 puts every pop of this pass on one timing.
                          if (-boardCells[other] < 37 && -boardCells[other] >= 33) {
                            if (-boardCells[other] != 33) {
                              strongSpecial = 1;
                            }
                            startFlash(2);
                            specialTriggered = true;
                            boardCells[other] = -boardCells[other];
                            specialFound = 1;
                            cellOffsetY[other] = -400 - groupCount * 400;
                          }
                        }
                        matched = 1;
                        groupCount++;
                        // The colour waits for a colour bomb; with eight waiting it is dropped.
                        if (matchedColor != 0) {
                          for (int q = 0; q < 8; q++) {
                            if (clearedColors[q] == 0) {
                              clearedColors[q] = matchedColor;
                              break;
                            }
                          }
                        }
                        flashTimer = 1024;
                        if (!timeUp) {
                          // groupStreak counts matched groups over the drops; the fourth starts the
                          // bonus, raises the difficulty up to 8 and, if it rose, flies the icon.
                          if (++groupStreak >= 4 && !bonusActive) {
                            flashTimer = 0;
                            startFlash(7);
                            bonusTime = 0;
                            chainShown = 4;
                            bonusActive = true;
                            if (++difficultyLevel > 8) {
                              difficultyLevel = 8;
                              continue;
                            }
                            iconFlightTime = 0;
                          }
                          continue;
                        }
                        groupStreak = 0;
                        continue;
                      }
                      // A group under four is made positive again, specials included.
                      for (int other = 0; other < 240; other++) {
                        if (boardCells[other] < 0 && cellOffsetY[other] == 0 || -boardCells[other] < 37 && -boardCells[other] >= 33) {
                          boardCells[other] = -boardCells[other];
                        }
                      }
                    }
                  }
                  // A strong special cuts every delay to -400; otherwise specials wait for the
                  // last group.
                  if (specialFound != 0) {
                    for (int i = 0; i < 240; i++) {
                      if (strongSpecial != 0) {
                        if (cellOffsetY[i] <= -400) {
                          cellOffsetY[i] = -400;
                        }
                      } else if (boardCells[i] < 37 && boardCells[i] >= 33 && cellOffsetY[i] <= -400) {
                        cellOffsetY[i] = -400 - 400 * (groupCount - 1);
                      }
                    }
                  }
                  // Every round of a drop that matches raises the chain, which multiplies the
                  // points.
                  if (matched != 0) {
                    chainCount++;
                    inputLocked = true;
                    matchedThisDrop = true;
                  } else {
                    if (levelMode != 0) {
                      inputLocked = refreshColors();
                    }
                    if (!inputLocked && animationState != 2) {
                      int levelDone;
                      goalCheck: {
                        // Endless (mode 0) never ends this way; mode 2 ends when the key (39)
                        // reaches the bottom row, mode 1 when no colour is left.
                        if (levelMode == 0) {
                          levelDone = 0;
                        } else if (levelEndPhase != 1) {
                          if (levelMode == 2) {
                            for (int c = 0; c < 16; c++) {
                              if (boardCells[240 - c - 1] == 39) {
                                levelDone = 1;
                                break goalCheck;
                              }
                            }
                            levelDone = 0;
                          } else {
                            for (int c = 239; c >= 0; c--) {
                              if (boardCells[c] > 0 && boardCells[c] < 33) {
                                levelDone = 0;
                                break goalCheck;
                              }
                            }
                            levelDone = 1;
                          }
                        } else {
                          levelDone = 1;
                        }
                      }
                      if (levelDone != 0) {
                        // The level end: no next pieces, no pickups.
                        pieceCells[3] = 0;
                        pieceCells[4] = 0;
                        pieceCells[5] = 0;
                        levelEndPhase = 1;
                        flightFrame = -1;
                        for (int s = 0; s < 9; s += 3) {
                          pickupSlots[s] = -1;
                        }
                        animationState = 0;
                        pickupCount = 0;
                      } else if (pieceCell == -1 && !inputLocked) {
                        int rose;
                        if (risingCellsLeft && !extraSpawnDone) {
                          extraSpawnDone = true;
                          risingCellsLeft = false;
                          int reached = 0;
                          // Rising cells count down by 8 on each spawn; at 1000 or below they
                          // rise after 700 ms.
                          for (int c = 0; c < 240; c++) {
                            if (boardCells[c] > 1000) {
                              boardCells[c] -= 8;
                              if (boardCells[c] <= 1000) {
                                reached = 1;
                              } else {
                                risingCellsLeft = true;
                              }
                            }
                          }
                          rose = reached;
                        } else {
                          rose = 0;
                        }
                        if (rose != 0) {
                          riseDelay = 700;
                        } else if (!pickupsWaiting) {
                          int c = 0;
                          while (true) {
                            if (c >= 48) {
                              // The top three rows are free: the next piece comes in at cell 24
                              // (row 1, column 8), a whole row above its place.
                              for (int s = 0; s < 9; s += 3) {
                                pickupSlots[s] = -1;
                              }
                              specialTriggered = false;
                              slideX = 0;
                              pieceOrientation = 1;
                              inputLocked = false;
                              extraSpawnDone = false;
                              for (int s = 0; s < 6; s++) {
                                cellSlides[s] = 0;
                              }
                              pieceCell = 24;
                              fallStep = 32000;
                              fallSpeed = baseFallSpeed;
                              fastDrop = false;
                              for (int s = 0; s < 3; s++) {
                                pieceCells[s] = pieceCells[s + 3];
                                pieceCells[s + 3] = colorIds[nextRandom() % colorCount];
                              }
                              // A drop without a match shows the chain reached for 1024 ms and
                              // starts it again.
                              if (!matchedThisDrop) {
                                if (groupStreak > 0) {
                                  chainFadeTime = 1024;
                                  chainDisplayMax = chainShown = groupStreak;
                                }
                                groupStreak = 0;
                              }
                              resumeSaved = false;
                              matchedThisDrop = false;
                              chainCount = 0;
                              break;
                            }
                            // Anything but a wall in the top three rows ends the game in a flood.
                            if (boardCells[c] != 0 && boardCells[c] != 100) {
                              levelNo--;
                              boardFalling = true;
                              startFlash(5);
                              setState(12);
                              break;
                            }
                            c++;
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            if (endingPhase >= 3) {
              // The ending text moves up 41.6 units a millisecond, 2048 units a pixel; each line
              // passing the top is counted, and after the last the screen fades out in four
              // steps of 256 ms.
              endingTextY -= frameDelta * 416 / 10;
              if (endingPhase == 4) {
                if ((endingFadeStep = (endingFadeTime += frameDelta) / 256 + 1) > 4) {
                  endingFadeStep = 4;
                  endingPhase = 0;
                  nextState(15);
                }
              } else if (endingTextY >> 11 < -getFontHeight(3)) {
                if (++endingLine >= pageTotal) {
                  endingPhase = 4;
                }
                endingTextY += getFontHeight(3) << 11;
              }
            }
            stateUpdate: {
              if (awardBannerTime == 0) {
                if (endlessMode) {
                  updateTrajectory();
                } else {
                  if (animationState == 2) {
                    // The next level scrolls in at 416 units (1/1024 px) a millisecond.
                    int step = 416 * frameDelta;
                    boardOffsetY = ((scrollOffset -= step) >> 10) + (416 + 52 * (extraRows + 1));
                    if ((scrollOffset >> 10) + (416 + 52 * (extraRows + 1)) < 0) {
                      nextState(2);
                    }
                    // The banner of a new world moves up with the last quarter of the scroll.
                    if (((levelNo - 1) / 10 % 3 + 1) % 3 != ((levelNo - 2) / 10 % 3 + 1) % 3 && abs(scrollOffset >> 10) > 6 * (416 + 52 * (extraRows + 1)) / 8) {
                      worldBannerY -= step << 14 >> 10;
                    }
                  }
                  if (animationState == 1) {
                    nextState(1);
                  }
                  // The bar drains by the cleared cells over about 512 ms.
                  if (drainPending > 0 && elapsedTotal >= drainStart && drainStart != 0) {
                    if ((drainDone += (drainPending * frameDelta << 10) / 512) >> 10 >= drainPending) {
                      timeBarLength = (timeLeft -= drainPending) * 133 / timeFull;
                      drainDone = 0;
                      drainPending = 0;
                      drainStart = 0;
                      if (timeLeft < 1) {
                        // The bar is empty: the hurry message runs up the screen and no more
                        // points are counted.
                        timeLeft = 0;
                        timeBarLength = 0;
                        hurryTime = 0;
                        accumulateScore(true);
                        timeUp = true;
                      }
                    } else {
                      int remaining = ((timeLeft << 10) - drainDone) * 133;
                      timeBarLength = (remaining >> 10) / timeFull;
                    }
                  }
                  if (animationState == 19) {
                    if (tallyTimer > 0) {
                      if ((tallyTimer -= frameDelta) <= 0) {
                        tallyTimer = 0;
                        setState(20);
                        break stateUpdate;
                      }
                    } else {
                      // What is left of the bar pays 25 points a unit, drained in about 1700 ms.
                      int previousDrain = drainAmount;
                      drainAmount -= (timeLeft * frameDelta << 10) / 1700;
                      if (timeLeft + (drainAmount >> 10) > 0 && timeLeft > 0) {
                        tallyValue += (previousDrain - drainAmount) * 25 >> 10;
                        timeBarLength = (timeLeft + (drainAmount >> 10)) * 133 / timeFull;
                      } else {
                        tallyValue = timeLeft * 25;
                        timeLeft = 0;
                        timeBarLength = 0;
                        tallyTimer = 512;
                      }
                    }
                  }
                  if (animationState == 21) {
                    if ((tallyTimer -= frameDelta) < 0) {
                      nextState(21);
                    }
                  } else {
                    if (decorationExitTime > -1) {
                      // The bottom decorations leave to the left one after another within 800 ms.
                      decorationsGone = (decorationExitTime += frameDelta) / (800 / decorationCount) * 3;
                      for (int b = 0; b < decorationCount * 3; b += 3) {
                        if (decorationsGone > b) {
                          decorationSlots[b] -= 352 * frameDelta;
                        }
                      }
                      if (decorationSlots[(decorationCount - 1) * 3] < 0) {
                        nextState(26);
                        decorationsGone = 0;
                        decorationExitTime = -1;
                      }
                    }
                    // A tally cut short by skipTally has paid its bonus already, so no flight is
                    // stepped to pay it again.
                    if ((animationState == 25 || animationState == 20 || animationState == 22) && flightFrame != -1) {
                      updateTrajectory();
                    }
                    if (animationState == 22 && pendingPoints == 0 && flightFrame == -1 && awardBannerTime == 0) {
                      animationState = 27;
                    }
                  }
                }
              }
            }
            if (levelEndPhase == 1) {
              // The level counts as clear once only walls and the key are left; the other cells
              // pop after 400 ms and a random part.
              int done = 1;
              for (int c = 0; c < 240; c++) {
                if (boardCells[c] != 0 && boardCells[c] != 100 && boardCells[c] != 39) {
                  done = 0;
                  if (cellOffsetY[c] == 0) {
                    boardCells[c] = -boardCells[c];
                    cellOffsetY[c] = -400 - nextRandom() % 600;
                  } else {
                    cellOffsetY[c] += frameDelta;
                    if (cellOffsetY[c] >= 0) {
                      cellOffsetY[c] = 0;
                      boardCells[c] = 0;
                    }
                  }
                }
              }
              if (done != 0) {
                done = 1;
                // The key rises out of the board, four times its settling speed.
                for (int c = 0; c < 240; c++) {
                  if (boardCells[c] == 39) {
                    done = 0;
                    cellOffsetY[c] += frameDelta << 2;
                    if (boardY + (c >> 4) * 26 + 15 - 26 * cellOffsetY[c] / 150 < -31) {
                      done = 1;
                      boardCells[c] = 0;
                      cellOffsetY[c] = 0;
                    }
                    break;
                  }
                }
              }
              if (done != 0 && bonusTime == 0 && flashTimer == 0 && popupCount == 0) {
                int newAwards = 0;
                // Every tenth level checks the awards of its world: level 10 awards 16 and 22,
                // level 20 awards 17 and 23, and so on; level 60 played from level 1 award 34.
                if (levelNo % 10 == 0 || levelNo == 60) {
                  if (tryUnlock(16 + ((levelNo - 1) / 10 + 1) - 1, worldScore)) {
                    newAwards++;
                  }
                  if (tryUnlock(22 + ((levelNo - 1) / 10 + 1) - 1, worldScore)) {
                    newAwards++;
                  }
                  if (startLevel == 0 && levelNo == 60 && tryUnlock(34, 0)) {
                    newAwards++;
                  }
                  worldScore = 0;
                }
                // With a new award the results wait for its banner.
                if (newAwards == 0) {
                  setState(23);
                }
                levelEndPhase = 2;
              }
            }
            if (awardBannerTime > 0) {
              // The banner comes up 240 px in 800 ms, holds at y 176 and leaves 208 px up in the
              // last 800 ms.
              awardBannerTime -= frameDelta;
              if (awardBannerTime > 2200) {
                awardBannerY -= (240 * frameDelta << 11) / 800;
              } else if (awardBannerTime < 800) {
                awardBannerY -= (208 * frameDelta << 11) / 800;
              } else {
                awardBannerY = 360448;
              }
              if (awardBannerTime < 1) {
                awardBannerTime = 0;
                if (levelEndPhase == 2 && awardsWaiting < 1) {
                  setState(23);
                }
              }
            }
            for (int p = 0; p < popupCount; p++) {
              popups[p] -= frameDelta;
              if (popups[p] < 0) {
                // The last popup takes the place of the expired one.
                popupCount--;
                for (int field = 0; field < 7; field++) {
                  popups[p + field * 20] = popups[popupCount + field * 20];
                }
              } else {
                // About 150 px up in the 1500 ms of a popup.
                popups[p + 40] += frameDelta * -6656;
              }
            }
            if (hurryTime > -1) {
              // The hurry message runs from the bottom to above the top in 3000 ms.
              hurryTime += frameDelta;
              hurryY = lerp(416, -getFontHeight(3), hurryTime, 3000);
              if (hurryTime >= 3000) {
                hurryTime = -1;
              }
            }
            accumulateScore(false);
          }
          if (dialogShown) {
            if (dialogAnimTime > -1) {
              // The dialog opens in four steps of 64 ms and closes in the reverse order; once open
              // it is ready (dialogState 2), which starts the tally of the results.
              dialogAnimTime += frameDelta;
              if (dialogStep == 1) {
                if ((dimStep = dialogAnimTime / 64) > 3) {
                  dialogAnimTime = -1;
                  dimStep = 3;
                  dialogStep = 0;
                  if (dialogState == 1) {
                    dialogState = 2;
                  }
                }
              } else {
                if ((dimStep = (256 - dialogAnimTime) / 64) > 3) {
                  dimStep = 3;
                }
                if (dimStep < 1) {
                  dialogAnimTime = -1;
                  dimStep = 0;
                }
              }
            }
            if (dialogState == -1) {
              hideDialog();
              if (animationState >= 3) {
                nextState(animationState);
              }
            }
            if (dialogState == 2 && animationState == 23) {
              setState(19);
            }
            if (dialogShown) {
              // The box comes down from above the screen to dialogRestY, 2 px a millisecond.
              if (dialogTop < dialogRestY && (dialogTop += frameDelta << 1) > dialogRestY) {
                dialogTop = dialogRestY;
              }
              if (!resultsShown) {
                moveTo(34, dialogTop);
              }
            }
          }
          // Particles move in 1/65536 px a millisecond, speeding up by 1/256 of their
          // accelerations, until their time is over.
          for (int i = 0; i < particleCount; i++) {
            particles[i] += particles[i + 800] * frameDelta;
            particles[i + 400] += particles[i + 1200] * frameDelta;
            particles[i + 800] += particles[i + 1600] * frameDelta >> 8;
            particles[i + 1200] += particles[i + 2000] * frameDelta >> 8;
            if ((particles[i + 2800] -= frameDelta) <= 0) {
              removeParticle(i--);
            }
          }
          // The floating sprites rise 32 px a second and are replaced once above the top.
          for (int s = 0; s < 18; s += 3) {
            if (floaters[s] != 0 && (floaters[s + 2] -= frameDelta << 9) < -getFrameHeight(floaters[s]) << 14) {
              floaters[s] = 0;
            }
          }
          spawnFloaters(false);
        }
      } else if (onTitle) {
        // The title: a saved game skips it at once, otherwise its animation starts from the top.
        if (!introStarted && !confirmOpen) {
          if (saveData[36] == 1) {
            instance.keyPressed(config[18] - 50);
          } else {
            introPhase = 0;
            introTime = 0;
            introTick = 0;
            introY = -8716288;
            introSpeed = 0;
          }
          introStarted = true;
        }
      } else if (!enteringGame) {
        // Keeps the selection inside the visible rows.
        while (scrollTop > selectedIndex) {
          scrollTop--;
        }
        while (scrollTop + visibleRows <= selectedIndex) {
          scrollTop++;
        }
        updateCursorPosition();
      } else {
        inGame = true;
        if (!sessionActive) {
          // Entering a game: strings, images, sounds and the level records are loaded and the
          // board is set up.
          loadingVisible = true;
          clearStrings(2);
          tallyText = null;
          resetTimer();
          sessionActive = true;
          loadStrings(3);
          loadSpriteGroup(2);
          loadSounds(1);
          if (resumeSaved) {
            endlessMode = false;
          }
          if (!endlessMode) {
            loadSpriteGroup(3);
            loadSpriteGroup(4);
            loadSpriteGroup(5);
          } else {
            loadSpriteGroup(4);
          }
          leavingGame = false;
          gamePaused = false;
          stopAllSounds();
          // 60 level records of 140 bytes; record s is chunk configValues[82 + 3s] at offset
          // configValues[83 + 3s], configValues[84 + 3s] bytes long.
          levelRecords = new byte[8400];
          byte[] record = new byte[140];
          for (int s = 0; s < 60; s++) {
            System.arraycopy(record = loadChunk(configValues[82 + s * 3], configValues[83 + s * 3], configValues[84 + s * 3], record), 0, levelRecords, s * 140, 140);
          }
          // Reset scores (item 7) and reset progress (item 24) are hidden while a game runs.
          config[2186] = 2;
          config[2254] = 2;
          // The world's music starts when play does.
          worldMusicPending = true;
          gameScore = 0;
          levelNo = 0;
          pendingPoints = 0;
          pieceCells = new int[6];
          cellSlides = new int[6];
          popups = new int[140];
          leftWalls = new int[8];
          previousLeftWalls = new int[8];
          previousRightWalls = new int[8];
          rightWalls = new int[8];
          awardPending = new boolean[19];
          for (int s = 0; s < 8; s++) {
            rightWalls[s] = 4;
            previousRightWalls[s] = 1;
          }
          pickupSlots = new int[9];
          boardCells = new int[240];
          cellOffsetY = new int[240];
          cellOffsetX = new int[240];
          colorIds = new int[8];
          colorHits = new int[8];
          clearedColors = new byte[8];
          floaters = new int[18];
          particles = new int[3600];
          particleCount = 0;
          flashTimeLeft = 0;
          riseDelay = 0;
          lastPieceCell = 0;
          // One bottom decoration for every frame width across the screen, plus one.
          decorationSlots = new int[(352 / getFrameWidth(702) + 1) * 3];
          // The board's left edge is at x 52 (column 1) and its top row at y 1.
          boardX = 37;
          boardY = 1;
          scrollOffset = 0;
          boardOffsetY = 0;
          // A new story game starts at the level picked in the list; continuing takes the saved
          // one.
          if (!endlessMode && !resumeSaved) {
            levelNo = pickedLevel;
            startLevel = pickedLevel;
          }
          worldScore = 0;
          resetLevel();
          spawnFloaters(true);
          startFlash(1);
          loadingVisible = false;
          // Endless opens state 6, modes 1 and 2 their intros 4 and 5.
          if (endlessMode) {
            animationState = 6;
          } else {
            animationState = levelMode + 4 - 1;
          }
          setState(animationState);
          rankedTable = -1;
        } else if (savedText != null) {
          // Back from the pause menu, whose layouts overwrote the dialog text's: it is laid out
          // again from the kept arguments.
          layoutText(savedLayoutId, savedFontId, savedText, savedMaxWidth, savedMaxHeight, false, savedCenter);
          boxX = savedBoxX;
          boxY = savedBoxY;
          boxWidth = savedBoxWidth;
          boxHeight = savedBoxHeight;
          anchorX = savedAnchorX;
          anchorY = savedAnchorY;
          scrollFocus = savedFocus;
        }
        clearKeys();
      }
      // Once the game has left (stopThread), no paint comes any more.
      if (gameThread == null) break;
      instance.repaintAndWait();
      // Yields until the paint has finished and a whole yield passed with no new key event.
      do {
        keyArrived = false;
        try {
          Thread.yield();
        } catch (Exception e) {
        }
      } while (!paintDone || keyArrived);
      skipStep = false;
    }
  }

  /**
   * Loads the palettes once, then every image of the group unless its first image is already in.
   * The images of group g fill slots config[1251 + g] up to before config[1252 + g].
   */
  private static void loadSpriteGroup(int group) {
    int slot = config[1251 + group];
    // "p" holds the palettes: a count byte, then per palette an entry count byte and the entries
    // from 1 on as RGB565 shorts. Entry 0 is transparent and not stored.
    if (!palettesLoaded) {
      try {
        openResource("p", 0);
        int count;
        if ((count = resourceStream.readByte()) < 0) count += 256;
        paletteTable = new short[count][];
        for (int p = 0; p < count; p++) {
          int length;
          if ((length = resourceStream.readByte()) < 0) length += 256;
          paletteTable[p] = new short[length];
          for (int entry = 1; entry < length; entry++) paletteTable[p][entry] = resourceStream.readShort();
        }
        palettesLoaded = true;
      } catch (Exception e) {
      }
    }
    if (images[slot] != null) {
      return;
    }
    try {
      openResource("g" + group, 0);
      while (slot < config[1252 + group]) {
        tickFrame(2, slot);
        slot = loadImage(slot);
      }
      closeResource();
    } catch (Exception e) {
    }
  }

  /**
   * Only the images go; the palettes stay, so a later loadSpriteGroup reads just the images again.
   */
  private static void unloadSpriteGroup(int group) {
    for (int slot = config[1251 + group]; slot < config[1252 + group]; slot++) images[slot] = null;
  }

  /**
   * One image of a "g" file into slot and its transformed copies into the slots after it: width
   * and height as unsigned shorts, a palette byte, the pixels row by row (one palette index each,
   * or with palette 255 four bytes each: blue, green, red, alpha), then a byte whose low four bits
   * count the transform codes that follow, one byte each. slotTransforms[i] holds the code that made
   * the copy in slot i + 1, and 15 marks the last copy. Returns the next free slot; a read error
   * still gives one.
   */
  private static int loadImage(int slot) {
    try {
      int width = resourceStream.readUnsignedShort();
      int height = resourceStream.readUnsignedShort();
      int palette = resourceStream.readUnsignedByte();
      readFully(0, palette != 255 ? width * height : (width << 2) * height, pixelBytes);
      int[] argb = new int[width * height];
      for (int pixel = 0; pixel < width * height; pixel++) {
        if (palette == 255) {
          int at = pixel << 2;
          argb[pixel] = (pixelBytes[at + 3] & 0xff) << 24 | (pixelBytes[at + 2] & 0xff) << 16 | (pixelBytes[at + 1] & 0xff) << 8 | pixelBytes[at] & 0xff;
        } else if ((pixelBytes[pixel] & 0xff) != 0) {
          // RGB565 widened to 8 bits a channel: 31 becomes 255 and 16 becomes 132.
          short color = paletteTable[palette][pixelBytes[pixel] & 0xff];
          int red = color >> 11 & 31;
          int green = color >> 5 & 63;
          int blue = color & 31;
          argb[pixel] = 0xff000000 | ((red << 3) + (red >> 2)) << 16 | ((green << 2) + (green >> 4)) << 8 | (blue << 3) + (blue >> 2);
        }
      }
      Image image = images[slot] = Image.createRGBImage(argb, width, height, true);
      int codes = resourceStream.readByte() & 15;
      if (codes > 0) {
        for (; codes > 0; codes--) {
          slotTransforms[slot] = resourceStream.readByte();
          images[slot + 1] = Image.createImage(image, 0, 0, width, height, TRANSFORMS[slotTransforms[slot]]);
          slot++;
        }
        slotTransforms[slot] = 15;
      }
    } catch (Exception e) {
    }
    return slot + 1;
  }

  /**
   * Frame ids are turned into image slots by config[1258 + frame]. A transform (4 mirrored, 5
   * upside down) picks the copy made with that code from the slots after the frame; the anchor is
   * the Graphics anchor.
   */
  private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
    int slot = config[1258 + frame];
    if (transform != 0) {
      int code;
      do {
        if ((code = slotTransforms[slot]) == 15) {
          break;
        }
        slot++;
      } while (code != transform);
    }
    graphics.drawImage(images[slot], x, y, anchor);
  }

  private static int getFrameWidth(int frame) {
    return images[config[1258 + frame]].getWidth();
  }

  private static int getFrameHeight(int frame) {
    return images[config[1258 + frame]].getHeight();
  }

  /**
   * HCENTER (1) gives half the width and RIGHT (8) all of it; anything else leaves x as the left
   * edge.
   */
  private static int getAlignOffsetX(int anchor, int width) {
    if ((anchor & 1) != 0) {
      return width >> 1;
    }
    if ((anchor & 8) != 0) {
      return width;
    }
    return 0;
  }

  /**
   * VCENTER (2) and BOTTOM (32) do the same on the height.
   */
  private static int getAlignOffsetY(int anchor, int height) {
    if ((anchor & 2) != 0) {
      return height >> 1;
    }
    if ((anchor & 32) != 0) {
      return height;
    }
    return 0;
  }

  /**
   * Reads the sounds once: config[2042] entries from id config[2043] on, one after another in "s"
   * from byte configValues[4 + first id], each configValues[50 + id] bytes long. The data of ids
   * whose type charWidths[3577 + id] is not 0 is kept in soundData[config[2044 + id]]. A failed
   * read leaves soundData null, so the next call tries again.
   */
  private static void loadSounds(int group) {
    if (soundData != null) {
      return;
    }
    int first = config[2043];
    int count = config[2042];
    Object[] sounds = new Object[count];
    try {
      openResource("s", configValues[4 + first]);
      for (int id = first; id < first + count; id++) {
        tickFrame(3, id);
        byte[] data = new byte[configValues[50 + id]];
        readFully(0, data.length, data);
        if (charWidths[3577 + id] != 0) sounds[config[2044 + id]] = data;
      }
      closeResource();
      soundData = sounds;
    } catch (Exception e) {
    }
  }

  /**
   * Type 1 is music (MIDI), type 2 a short effect (WAV); type 0 and a switched-off sound play
   * nothing. A new sound stops the one playing. loops 0 repeats for ever.
   */
  private static void playSound(int id, int volume, int loops) {
    byte type = charWidths[3577 + id];
    if (saveData[0] == 0 || type == 0) {
      return;
    }
    stopAllSounds();
    try {
      musicPlayer = Manager.createPlayer(new ByteArrayInputStream((byte[]) soundData[config[2044 + id]]), type == 1 ? "audio/midi" : "audio/x-wav");
      musicPlayer.prefetch();
      setVolume(saveData[1]);
      if (loops != 1) {
        if (loops == 0) loops = -1;
        musicPlayer.setLoopCount(loops);
      }
      musicPlayer.start();
    } catch (Exception e) {
    }
  }

  private static void stopAllSounds() {
    if (musicPlayer != null) {
      try {
        musicPlayer.stop();
        musicPlayer.close();
      } catch (Exception e) {
      }
      musicPlayer = null;
    }
  }

  /**
   * Volume 0 to 64 as a level of 0 to 100: 64 gives 100 and 32 gives 50.
   */
  private static void setVolume(int volume) {
    if (musicPlayer != null) {
      int level = volume * 100 >> 6;
      if (level > 100) level = 100; else if (level < 0) level = 0;
      VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
      // Effects may come without a volume control.
      if (control != null) control.setLevel(level);
    }
  }

  /**
   * Only channel 0, the volume in saveData[1], is handled. Step 100 toggles between mute and full
   * volume 64; other steps move by 8 and wrap, so the value stays a multiple of 8 within 0..64.
   */
  private static void adjustVolume(int channel, int step) {
    if (channel == 0) {
      if (step == 100) {
        if (saveData[1] > 0) saveData[1] = 0; else saveData[1] = 64;
      } else if (step > 0) {
        saveData[1] = (byte) (saveData[1] + 8);
        if (saveData[1] > 64) saveData[1] = 0;
      } else {
        saveData[1] = (byte) (saveData[1] - 8);
        if (saveData[1] < 0) saveData[1] = 64;
      }
      // The sound is on while any volume is set.
      if (saveData[1] == 0) saveData[0] = 0; else saveData[0] = 1;
      setVolume(saveData[1]);
    }
  }

  /**
   * Throws error unchecked, unwrapped, so a caller may catch the checked type it really is.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
    throw (T) error;
  }

  /**
   * With remember set, the value is also kept in savedFocus, which run brings back after it has
   * laid out a dialog text again. An odd value gives the text scroll the up and down keys.
   */
  private static void setScrollFocus(int focus, boolean remember) {
    if (remember) {
      savedFocus = focus;
    }
    scrollFocus = focus;
  }

  /**
   * Starts a timed scroll of the text by delta (1/1024 pixels) over ms milliseconds from where it
   * stands now; run moves scrollPixels along each frame.
   */
  private static void beginTimedPhase(int ms, int delta) {
    scrollStart = scrollPixels;
    scrollPhaseStart = currentTime;
    scrollPhaseLength = ms;
    scrollDelta = delta;
  }

  private static boolean isDurationOver() {
    return currentTime >= scrollPhaseStart + scrollPhaseLength;
  }

  /**
   * Resets the totals of a session at the first menu build.
   */
  private static void resetSessionTotals() {
    gameScore = 0;
    worldScore = 0;
    levelPoints = 0;
    levelNo = 0;
    difficultyLevel = 1;
    scrollOffset = 0;
    rankedTable = -1;
  }

  private static void renderScreen() {
    setClipRect(0, 0, 352, 416);
    if (confirmOpen) {
      drawScreen();
      graphics.setColor(16777215);
      drawText(3, anchorX, anchorY, scrollPixels >> 10);
      boolean canScrollUp = false;
      if (scrollLine > 0 || scrollPixels > 0) {
        canScrollUp = true;
      }
      boolean canScrollDown = false;
      if (scrollLine < scrollLineCount - 1) {
        canScrollDown = true;
      }
      showScrollArrows(canScrollUp, canScrollDown);
      drawLabels(1, 2);
      return;
    }
    if (onTitle) {
      // The title is on screen, so a key may now leave it.
      canStartGame = true;
      // With a saved game waiting the title is skipped, so only the background is filled.
      if (saveData[36] == 1) {
        graphics.setColor(1010612);
        graphics.fillRect(0, 0, 352, 416);
      } else {
        introTime += frameDelta;
        introTick += frameDelta;
        if (introPhase == 1 && introTime >= 1000) {
          introSpeed = 0;
          introTime = 0;
          introTick = 0;
          introPhase++;
        } else if (introPhase == 4 && introTime >= 1000) {
          introSpeed = 0;
          introTime = 0;
          introPhase++;
        } else if (introPhase == 5 && introTime >= 500) {
          introTime = 0;
          introY = 2;
          introPhase++;
        } else if (introPhase == 6 && introTime >= 1000) {
          // A second after the logo has settled the title ends by itself with a key press.
          instance.keyPressed(config[18] - 50);
        }
        if (introPhase <= 4) {
          graphics.setColor(1010612);
          graphics.fillRect(0, 0, 352, 416);
          drawFrame(introPhase <= 2 ? 694 : 0, 176, introY >> 16, 3, 0);
        }
        if (introPhase == 0 || introPhase == 2 || introPhase == 3) {
          // Position and speed are 16.16 fixed point, stepped every 10 ms. Gravity adds 10309 per
          // step; 13631488 is y = 208, where the piece lands.
          while (introTick >= 10) {
            introY += introSpeed;
            introSpeed += 10309;
            if (introPhase == 0 || introPhase == 3) {
              if (introY >= 13631488) {
                // Each bounce keeps a quarter of the speed; once the rebound is no faster than
                // 6656 the next phase starts.
                introSpeed = -(introSpeed >> 2);
                introY = 13631488;
                if (introSpeed >= -6656) {
                  introPhase++;
                  introTime = 0;
                  introTick = 0;
                  drawLabels(49, -1);
                  return;
                }
              }
            } else if (introPhase == 2 && introY > 32571392) {
              // Fallen out below y = 497, the logo drops in from y = -133.
              introPhase++;
              introTime = 0;
              introY = -8716288;
              introSpeed = 0;
            }
            introTick -= 10;
          }
        }
        if (introPhase >= 5) {
          graphics.setColor(1010612);
          graphics.fillRect(0, 0, 352, 416);
          if (introPhase == 5) {
            // The logo rises faster and faster until it is held at y = 72, over tiles that step
            // through frames 695 to 698 in the 500 ms of this phase.
            introY -= introSpeed * frameDelta;
            introSpeed += frameDelta * 208;
            int tileFrame = (introTime << 2) / 500;
            for (int tileY = 0; tileY < 416; tileY += 88) {
              for (int tileX = 0; tileX < 352; tileX += 88) {
                drawFrame(tileFrame + 695, tileX, tileY, 20, 0);
              }
            }
          }
          if (introY < 4718592) {
            introY = 4718592;
          }
          drawFrame(0, 176, introY >> 16, 3, 0);
        }
      }
      drawLabels(49, -1);
      return;
    }
    drawScreen();
    int rowY = getContentTop();
    int leftLabel = -1;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    int rightLabel;
    // Back in a submenu, Resume in the pause menu, otherwise Exit.
    if (menuDepth > 0) {
      rightLabel = 5;
    } else if (sessionActive) {
      rightLabel = 8;
    } else {
      rightLabel = 7;
    }
    switch (menuType) {
      case 0:
        for (int row = scrollTop; row < entryCount && row - scrollTop < visibleRows; row++) {
          // Item records are four shorts from 2156: type, value, state and label string.
          int entry = menuEntries[row] << 2;
          short type = config[2156 + entry];
          short value = config[2156 + (entry + 1)];
          short state = config[2156 + (entry + 2)];
          String label = stringTable[config[2156 + (entry + 3)]];
          int color = 16777215;
          int textX = 176;
          if (type == 4) {
            label = label + " : " + (saveData[value] != 0 ? stringTable[9] : stringTable[10]);
          }
          if (type == 5) {
            label = label + " : ";
            int labelWidth = measureString(3, label);
            // The label and the 88 px bar are centred together.
            int barX = 176 - ((labelWidth + 88) >> 1) + labelWidth;
            textX = barX - (labelWidth >> 1);
            drawVolumeBar(barX, rowY, 88, getFontHeight(3), value == 0 ? saveData[1] : saveData[value]);
          }
          if (state == 1) {
            color = 5592405;
          } else if (row == selectedIndex) {
            if (type == 4) {
              leftLabel = 6;
            } else if (type == 5) {
              // On while muted, Off while a volume is set.
              leftLabel = (value == 0 ? saveData[1] : saveData[value]) != 0 ? 10 : 9;
            } else {
              leftLabel = 4;
            }
          }
          graphics.setColor(color);
          drawStyledString(3, label, textX, rowY, 17);
          if (type == 5 && row == selectedIndex) {
            int width = measureItemWidth(3);
            drawFrame(5, 176 - width / 2, rowY - 1, 17, 0);
            drawFrame(6, 176 + width / 2, rowY - 1, 17, 0);
          }
          rowY += getFontHeight(3) + 3;
        }
        if (scrollTop > 0) {
          canScrollUp = true;
        }
        if (scrollTop < entryCount - visibleRows) {
          canScrollDown = true;
        }
        showScrollArrows(canScrollUp, canScrollDown);
        drawLabels(leftLabel, rightLabel);
        return;
      case 1:
        graphics.setColor(16777215);
        drawText(3, anchorX, anchorY, scrollPixels >> 10);
        if (scrollLine > 0 || scrollPixels > 0) {
          canScrollUp = true;
        }
        if (scrollLine < scrollLineCount - 1) {
          canScrollDown = true;
        }
        showScrollArrows(canScrollUp, canScrollDown);
        drawLabels(-1, rightLabel);
        return;
      case 2:
        drawListPage(menuStack[menuDepth]);
        return;
      case 5:
        for (int row = scrollTop; row < entryCount && row - scrollTop < visibleRows; row++) {
          int item = menuEntries[row];
          short type = config[2156 + (item << 2)];
          if (config[2156 + ((item << 2) + 2)] != 1 && row == selectedIndex) {
            if (type != 4 && type != 5) {
              leftLabel = 4;
            } else {
              leftLabel = 6;
            }
          }
          String label = stringTable[config[2156 + ((item << 2) + 3)]];
          int elapsed = currentTime - menuStartTime;
          // Each entry slides in from past the right edge, 50 ms after the one before it.
          int duration = 500 + findItemIndex(menuStack[menuDepth], item) * 50;
          int textX = 176;
          if (elapsed < duration) {
            textX = easeLerp(352 + measureString(3, label) / 2, 176, elapsed, duration);
          }
          drawStyledString(3, label, textX, rowY, 17);
          rowY += getFontHeight(3) + 3;
        }
        if (scrollTop > 0) {
          canScrollUp = true;
        }
        if (scrollTop < entryCount - visibleRows) {
          canScrollDown = true;
        }
        showScrollArrows(canScrollUp, canScrollDown);
        drawLabels(leftLabel, rightLabel);
        return;
      default:
        break;
    }
  }

  /**
   * Eight segments; each is lit while volume / 8 exceeds its index, so 64 lights all and 24 lights
   * three.
   */
  private static void drawVolumeBar(int x, int y, int width, int height, int volume) {
    int segmentWidth = (width << 8) / 8;
    for (int segment = 0; segment < 8; segment++) {
      if (((volume << 3) >> 6) > segment) {
        graphics.setColor(-1);
      } else {
        graphics.setColor(-12303292);
      }
      graphics.fillRect(x + segment * (segmentWidth >> 8), y + 1, (segmentWidth >> 8) - 1, height - 2);
    }
  }

  private static int findRank(int table, int score) {
    if (scoreTableId != table || scores == null) {
      loadScores(table);
    }
    for (int slot = 0; slot < 5; slot++) {
      if (score > scores[slot]) {
        return slot;
      }
    }
    return -1;
  }

  /**
   * Puts the score in its place and returns the slot, or -1 when it is not above slot 4. A score
   * equal to an entry goes below it.
   */
  private static int addScore(int table, String name, int score, int extraValue, int extraFlags, String extraText) {
    if (scoreTableId != table || scores == null) {
      loadScores(table);
    }
    int insertedAt = -1;
    for (int slot = 0; slot < 5; slot++) {
      if (score > scores[slot]) {
        // Slots 3 down to this one move one row down in every column; slot 4 falls off.
        for (int from = 3; from >= slot; from--) {
          for (int column = 0; column < 5; column++) scores[from + 1 + column * 5] = scores[from + column * 5];
          for (int column = 0; column < 2; column++) scoreNames[from + 1 + column * 5] = scoreNames[from + column * 5];
        }
        scores[slot] = score;
        scores[slot + 5] = slot;
        scores[slot + 10] = 0;
        scores[slot + 15] = (int) (System.currentTimeMillis() / 1000);
        scores[slot + 20] = 0;
        scoreNames[slot] = name;
        scoreNames[slot + 5] = "";
        insertedAt = slot;
        break;
      }
    }
    if (insertedAt < 0) {
      return -1;
    }
    int rank = 1;
    int previousScore = -1;
    for (int slot = 0; slot < 5; slot++) {
      // Equal scores share a rank only when the tie flag is set.
      if (scores[slot] != previousScore || scores[slot + 20] == 0) {
        scores[slot + 5] = slot + 1;
        rank = slot + 1;
        previousScore = scores[slot];
      } else {
        scores[slot + 5] = rank;
      }
    }
    saveScores();
    return insertedAt;
  }

  /**
   * Record "420" plus the table holds 25 ints (5 scores, 5 ranks, 5 spare, 5 times in seconds, 5
   * tie flags) and 10 UTF strings (5 names, 5 spare). A missing record gets the defaults, stored at
   * once, and false.
   */
  private static boolean loadScores(int table) {
    if (scores == null) {
      scores = new int[25];
      scoreNames = new String[10];
    }
    scoreTableId = table;
    byte[] record = readRecord("420" + scoreTableId);
    if (record != null) {
      try {
        loadBuffer = new ByteArrayInputStream(record);
        dataStream = new DataInputStream(loadBuffer);
        for (int index = 0; index < scores.length; index++) scores[index] = dataStream.readInt();
        for (int index = 0; index < scoreNames.length; index++) scoreNames[index] = dataStream.readUTF();
        loadBuffer = null;
        dataStream = null;
      } catch (Exception e) {
      }
      return true;
    }
    resetScores(table);
    return false;
  }

  private static boolean saveScores() {
    boolean saved = false;
    try {
      saveBuffer = new ByteArrayOutputStream();
      recordWriter = new DataOutputStream(saveBuffer);
      for (int index = 0; index < scores.length; index++) recordWriter.writeInt(scores[index]);
      for (int index = 0; index < scoreNames.length; index++) recordWriter.writeUTF(scoreNames[index]);
      byte[] bytes = saveBuffer.toByteArray();
      saveBuffer = null;
      recordWriter = null;
      saved = writeRecord("420" + scoreTableId, bytes);
    } catch (Exception e) {
    }
    return saved;
  }

  private static void resetScoreTables() {
    int previousTable = scoreTableId;
    for (int table = 0; table < 2; table++) {
      resetScores(table);
    }
    // resetScores moves scoreTableId to each table in turn, so the previous one is loaded again.
    loadScores(previousTable);
  }

  /**
   * Table 0 (endless) and table 1 (story) have their own default scores; the default names are
   * strings 42 to 46.
   */
  private static void resetScores(int table) {
    if (scores == null) {
      scores = new int[25];
      scoreNames = new String[10];
    }
    scoreTableId = table;
    for (int slot = 0; slot < 5; slot++) {
      scores[slot + 5] = slot + 1;
      scores[slot] = table == 0
          ? (slot == 0 ? 50000 : slot == 1 ? 30000 : slot == 2 ? 20000 : slot == 3 ? 10000 : 5000)
          : (slot == 0 ? 600000 : slot == 1 ? 500000 : slot == 2 ? 325000 : slot == 3 ? 200000 : 100000);
      scores[slot + 10] = 0;
      scoreNames[slot] = stringTable[42 + slot];
      scores[slot + 20] = 0;
      scores[slot + 15] = (int) (System.currentTimeMillis() / 1000);
      scoreNames[slot + 5] = "";
    }
    saveScores();
  }

  /**
   * The table as text: each row is rank and name aligned left (character 20) and the score aligned
   * right (character 21).
   */
  private static String scoreTableText(int table) {
    if (scoreTableId != table || scores == null) {
      loadScores(table);
    }
    StringBuffer text = new StringBuffer();
    for (int slot = 0; slot < 5; slot++) {
      text.append((char) 20);
      text.append(scores[slot + 5]);
      text.append(' ');
      text.append(scoreNames[slot]);
      text.append((char) 21);
      text.append(scores[slot]);
    }
    return text.toString();
  }

  /**
   * Enters a state of the game and sets it up. animationState is set first, so a nested setState
   * or nextState may change it again.
   */
  private static void setState(int state) {
    animationState = state;
    switch (state) {
      case 1:
        boardOffsetY = 0;
        return;
      case 2:
        // The theme changes when the next level starts a new block of ten.
        if (((levelNo - 1) / 10 % 3 + 1) % 3 != (levelNo / 10 % 3 + 1) % 3) {
          startFlash(6);
        }
        // scrollOffset carries 10 fraction bits; boardOffsetY is the board offset while it scrolls in.
        boardOffsetY = ((scrollOffset -= 416 * frameDelta) >> 10) + (416 + 52 * (extraRows + 1));
        resetLevel();
        return;
      case 3: {
        if (endlessMode) {
          // The endless intro lists the tiers reached so far, joined by string 141.
          String text = stringTable[136];
          byte tier;
          if ((tier = saveData[10]) > 0) {
            for (int i = 0; i < 4; i++) {
              if (tier < i + 1) {
                text = replacePlaceholder(text, "", 2);
                break;
              }
              text = replacePlaceholder(replacePlaceholder(text, stringTable[141], 2), stringTable[i + 106], 1);
              if (i == 3) {
                text = replacePlaceholder(text, "", 2);
              }
            }
          } else {
            text = replacePlaceholder(text, stringTable[142], 2);
          }
          setMessage(stringTable[144]);
          showDialog(text);
          return;
        }
        // Placeholder 1 is the level within its world and 2 the world: level 17 gives 7 and 2.
        setMessage(replacePlaceholder(replacePlaceholder(stringTable[113], String.valueOf((levelNo - 1) % 10 + 1), 1), String.valueOf((levelNo - 1) / 10 + 1), 2));
        showDialog(replacePlaceholder(stringTable[134 + levelMode - 1], String.valueOf(levelNo), 2));
        return;
      }
      case 4:
      case 5:
      case 6: {
        // saveData[4..6] mark the mode intros already seen; a seen one goes straight on to 3.
        if (saveData[state] == 1) {
          nextState(state);
          return;
        }
        saveData[state] = 1;
        setMessage(stringTable[137]);
        showDialog(stringTable[138 + (state - 4)]);
        return;
      }
      case 10:
        setMessage(stringTable[112]);
        showDialog(stringTable[134 + levelMode - 1]);
        return;
      case 11: {
        accumulateScore(true);
        int table = 0;
        if (!endlessMode) {
          table = 1;
        }
        // A ranked score asks for a name and opens its table in the menus afterwards.
        if (findRank(table, gameScore) != -1) {
          rankedTable = table;
          addScore(table, enterName(stringTable[54], "", 100, 8), gameScore, 0, 0, null);
        }
        if (!quitChosen) {
          // Retry: the same level again from a score of 0.
          gameScore = 0;
          resetLevel();
          animationState = 0;
          playWorldMusic();
          return;
        }
        if (!endlessMode) {
          resetSaveFlag();
        }
        quitToMenus();
        return;
      }
      case 12:
        if (endlessMode) {
          quitChosen = true;
          showDialog(stringTable[131]);
          startFlash(5);
          return;
        }
        quitChosen = false;
        showDialog(stringTable[130]);
        return;
      case 13:
        if (!endlessMode) {
          accumulateScore(true);
          // Level 60 ends the story; levels 10 to 40 reach tiers 1 to 4.
          if (levelNo == 60) {
            setState(15);
            return;
          }
          if (levelNo % 10 == 0) {
            int tier = 0;
            if (10 == levelNo) {
              tier = 1;
            } else if (20 == levelNo) {
              tier = 2;
            } else if (30 == levelNo) {
              tier = 3;
            } else if (40 == levelNo) {
              tier = 4;
            }
            if (tier != 0 && tier > saveData[10]) {
              saveData[10] = (byte) tier;
              // Leaving state 17 goes on as leaving 13.
              setState(17);
              setMessage(stringTable[144]);
              showDialog(replacePlaceholder(stringTable[122], stringTable[123 + (tier - 1)], 1));
              return;
            }
            nextState(17);
            return;
          }
          nextState(13);
        }
        return;
      case 14:
        setState(3);
        return;
      case 15:
        quitChosen = true;
        startEnding(false);
        return;
      case 19:
        tallyTimer = 0;
        drainAmount = 0;
        return;
      case 20:
        // The difficulty icon flies to the middle of the bonus text, 15 below the label top.
        setupTrajectory(iconX, iconY, labelX + (measureString(3, String.valueOf(tallyValue)) >> 1), labelY + 15, 54 + (difficultyLevel - 1));
        if (levelNo == 60) {
          endingPhase = 2;
        }
        return;
      case 21:
        tallyTimer = 512;
        return;
      case 22:
        // The bonus text flies so that its right edge lands on scoreRight, centred on hudRowY.
        tallyText = formatGrouped(tallyValue, stringTable[20]);
        setupTrajectory(labelX, labelY, scoreRight - measureString(3, String.valueOf(tallyValue)), hudRowY - getFontHeight(3) / 2, 0);
        return;
      case 23:
        accumulateScore(true);
        // The time bonus: 4 left at difficulty 2 gives 4 * 25 * 2 = 200.
        timeBonus = timeBonus * 25 * difficultyLevel;
        if (levelNo % 10 == 0) {
          stopAllSounds();
          worldMusicPending = true;
          playSound(7, 1, 1);
          setMessage(stringTable[129]);
        } else {
          playSound(4, 1, 1);
          setMessage(stringTable[127]);
        }
        showDialog("");
        overlayFirst = true;
        if (levelNo == 60) {
          endingPhase = 1;
          startFlash(4);
        }
        return;
      case 26:
        // Only advances the random sequence.
        nextRandom();
        decorationsGone = 0;
        decorationExitTime = 0;
        return;
      case 28: {
        // The first special ever explained gets the first-time template around its text.
        String text;
        if (saveData[11] == 1 << pickupSpecial + 1) {
          text = replacePlaceholder(stringTable[116], stringTable[117 + pickupSpecial], 1);
        } else {
          text = stringTable[117 + pickupSpecial];
        }
        // The text shows the special itself through its icon tag.
        textSpecial = pickupSpecial + 1;
        setMessage(stringTable[137]);
        showDialog(text);
        return;
      }
      default:
        return;
    }
  }

  /**
   * Goes on from a state that has ended.
   */
  private static void nextState(int state) {
    switch (state) {
      case 1:
        setState(2);
        return;
      case 2:
        scrollOffset = 0;
        boardOffsetY = 0;
        removeParticlesOfType(1);
        removeParticlesOfType(0);
        // The first level of a world goes through state 14 (then 3), the others to the mode intro.
        if ((levelNo - 1) % 10 + 1 == 1) {
          setState(14);
          return;
        }
        setState(animationState = levelMode + 4 - 1);
        return;
      case 3:
        // Play begins: the world music starts if it is due.
        animationState = 0;
        playWorldMusic();
        return;
      case 10:
      case 28:
        animationState = 0;
        return;
      case 4:
      case 5:
      case 6:
        setState(3);
        return;
      case 12:
      case 15:
        setState(11);
        return;
      case 13:
        if (levelMode == 1) {
          setState(2);
          return;
        }
        setState(1);
        return;
      case 14:
        setState(animationState = levelMode + 4 - 1);
        return;
      case 17:
        nextState(13);
        return;
      case 18:
      case 26:
        setState(13);
        return;
      case 21:
        tallyTimer = 0;
        setState(22);
        return;
      case 24:
        setState(18);
        return;
      default:
        return;
    }
  }

  /**
   * An award unlocks once. Awards 30 and 31 are timed in minutes; from 22 on, except 34, the value
   * must reach milestones[id - 22].
   */
  private static boolean tryUnlock(int id, int value) {
    if (saveData[id] == 0) {
      if (id == 30 || id == 31) {
        value = value / 1000 / 60;
      }
      boolean ok = true;
      if (id > 21 && id != 34 && milestones[id - 22] > value) {
        ok = false;
      }
      if (ok || id == 34) {
        awardPending[id - 16] = true;
        saveData[id] = 1;
        saveOptions();
        awardsWaiting++;
        return true;
      }
    }
    return false;
  }

  /**
   * Moves pending points (pendingPoints) into the score, the session total and the level points,
   * about one point per 5 ms, or all at once. While the score blinks after the game, pending points
   * are dropped.
   */
  private static void accumulateScore(boolean all) {
    if (timeUp) {
      pendingPoints = 0;
    }
    if (pendingPoints > 0) {
      scoreDrift -= frameDelta;
      int step = (pendingPoints * 5 - scoreDrift) / 5;
      if (pendingPoints < step || pendingPoints * 5 < scoreDrift || all) {
        step = pendingPoints;
        scoreDrift = 0;
      }
      pendingPoints -= step;
      gameScore += step;
      worldScore += step;
      levelPoints += step;
    }
  }

  /**
   * True when row and column parity differ: cell 16 (row 1, column 0) gives true, cell 17 false.
   */
  private static boolean isEdgeCell(int cell) {
    if ((cell >> 4 & 1) == 0 && (cell & 1) == 0 || (cell >> 4 & 1) == 1 && (cell & 1) == 1) {
      return false;
    }
    return true;
  }

  /**
   * True when the falling piece cannot stand at cell: outside columns 2 to 14, or the cell, its
   * row neighbours or the cells one row away in the direction of pieceOrientation are taken. The wall marks
   * in column 0 and at the inner wall edges are rebuilt around the test.
   */
  private static boolean isBlocked(int cell) {
    if ((cell & 15) > 14) {
      return true;
    }
    if ((cell & 15) < 2) {
      return true;
    }
    boolean blocked = false;
    for (int row = 0; row < 240; row += 16) {
      boardCells[row] = 0;
      if ((cell & 15) < 8 && row + 16 + 1 < 240 && boardCells[row + 16 + 1] == 100) {
        boardCells[row] = 100;
      }
      if ((cell & 15) == 14 && row + 16 + 1 < 240 && boardCells[row + 16 - 1] == 100) {
        boardCells[row] = 100;
      }
    }
    for (int row = 16; row < 240; row += 32) {
      int col = 8;
      while (col >= 0) {
        if (boardCells[row + col] != 100) {
          col--;
          continue;
        }
        if (isEdgeCell(row + col)) {
          boardCells[row + col] = 0;
        }
        if (row + col + 16 + 1 < 240 && boardCells[row + col + 16 + 1] == 100) {
          boardCells[row + col] = 100;
        }
        break;
      }
    }
    // Cells in the last row always count as blocked.
    if (cell + 16 + 1 >= 240 || boardCells[cell] != 0 || boardCells[cell + 1] != 0 || boardCells[cell - 1] != 0 || boardCells[cell + pieceOrientation * 15] != 0
        || boardCells[cell + pieceOrientation * 17] != 0 || boardCells[cell + (pieceOrientation << 4)] != 0 || boardCells[cell + pieceOrientation * 14] != 0
        || cell + pieceOrientation * 18 < 240 && boardCells[cell + pieceOrientation * 18] != 0) {
      blocked = true;
    }
    for (int row = 16; row < 240; row += 32) {
      boardCells[row] = 100;
    }
    for (int row = 16; row < 240; row += 32) {
      int col = 8;
      while (col >= 0) {
        if (boardCells[row + col] != 100) {
          col--;
          continue;
        }
        if (isEdgeCell(row + col + 1)) {
          boardCells[row + col + 1] = 100;
        }
        break;
      }
    }
    return blocked;
  }

  /**
   * Counts the group of cells of one colour linked to cell: two columns apart in a row, or one row
   * and one column apart. Values 1 to 32 match when value % 8 is the colour, specials 33 to 36 match
   * any colour. Visited cells are negated, so the caller finds the group as the negative cells.
   */
  private static int countConnected(int cell, int color) {
    int count = 1;
    boardCells[cell] = -boardCells[cell];
    int colorIndex = color % 8;
    // A colour bomb in the group remembers the colour, 0 stored as 8.
    if (abs(boardCells[cell]) == 36 && (matchedColor = (byte) colorIndex) == 0) {
      matchedColor = 8;
    }
    int n;
    if ((cell & 15) > 1 && ((n = boardCells[cell - 2]) % 8 == colorIndex && n > 0 && n < 33 || n >= 33 && n < 37)) {
      count += countConnected(cell - 2, colorIndex);
    }
    if ((cell & 15) < 14 && ((n = boardCells[cell + 2]) % 8 == colorIndex && n > 0 && n < 33 || n >= 33 && n < 37)) {
      count += countConnected(cell + 2, colorIndex);
    }
    if ((cell & 15) > 0 && cell > 17 && ((n = boardCells[cell - 1 - 16]) % 8 == colorIndex && n > 0 && n < 33 || n >= 33 && n < 37)) {
      count += countConnected(cell - 1 - 16, colorIndex);
    }
    if ((cell & 15) < 15 && cell > 15 && ((n = boardCells[cell + 1 - 16]) % 8 == colorIndex && n > 0 && n < 33 || n >= 33 && n < 37)) {
      count += countConnected(cell + 1 - 16, colorIndex);
    }
    if ((cell & 15) > 0 && cell < 225 && ((n = boardCells[cell - 1 + 16]) % 8 == colorIndex && n > 0 && n < 33 || n >= 33 && n < 37)) {
      count += countConnected(cell - 1 + 16, colorIndex);
    }
    if ((cell & 15) < 15 && cell < 223 && ((n = boardCells[cell + 1 + 16]) % 8 == colorIndex && n > 0 && n < 33 || n >= 33 && n < 37)) {
      count += countConnected(cell + 1 + 16, colorIndex);
    }
    return count;
  }

  /**
   * Directions: -2 down-left, -1 left, 0 down, 1 right, 2 down-right. The target is free when it
   * and its row neighbours are empty, not counting the moving cell itself.
   */
  private static boolean tryMoveCell(int cell, int direction) {
    int target = 0;
    switch (direction) {
      case 0:
        target = cell + 16;
        break;
      case 1:
        if ((cell & 15) == 15) {
          return false;
        }
        target = cell + 1;
        break;
      case -1:
        if ((cell & 15) == 0) {
          return false;
        }
        target = cell - 1;
        break;
      case 2:
        if ((cell & 15) == 15) {
          return false;
        }
        target = cell + 1 + 16;
        break;
      case -2:
        if ((cell & 15) == 0) {
          return false;
        }
        target = cell - 1 + 16;
        break;
      default:
        break;
    }
    if (target >= 240) {
      return false;
    }
    if (boardCells[target] != 0) {
      return false;
    }
    int saved = boardCells[cell];
    boardCells[cell] = 0;
    boolean free = true;
    if ((target & 15) > 0 && boardCells[target - 1] != 0) {
      free = false;
    }
    if ((target & 15) < 15 && boardCells[target + 1] != 0) {
      free = false;
    }
    boardCells[cell] = saved;
    return free;
  }

  /**
   * Moves the cell one step without any test. The moved cell keeps an offset of the step (150 a
   * row, 112 a column) on top of what it still had, so it is drawn sliding from its old place.
   */
  private static void moveCell(int cell, int direction) {
    int dx;
    int dy;
    int to;
    inputLocked = true;
    to = 0;
    dy = 0;
    dx = 0;
    switch (direction) {
      case 0:
        to = cell + 16;
        dy = 1;
        break;
      case 1:
        to = cell + 1;
        dx = -1;
        break;
      case -1:
        to = cell - 1;
        dx = 1;
        break;
      case 2:
        to = cell + 1 + 16;
        dx = -1;
        dy = 1;
        break;
      case -2:
        to = cell - 1 + 16;
        dx = 1;
        dy = 1;
        break;
      default:
        return;
    }
    boardCells[to] = boardCells[cell];
    cellOffsetY[to] = cellOffsetY[cell] + dy * 150;
    cellOffsetX[to] = cellOffsetX[cell] + dx * 112;
    boardCells[cell] = 0;
    cellOffsetY[cell] = 0;
    cellOffsetX[cell] = 0;
  }

  /**
   * slideX, the sideways slide of the piece, moves by one column (32000) against the step.
   */
  private static void shiftLeft() {
    if (!isBlocked(pieceCell - 1)) {
      pieceCell--;
      slideX += 32000;
    }
  }

  private static void shiftRight() {
    if (!isBlocked(pieceCell + 1)) {
      pieceCell++;
      slideX -= 32000;
    }
  }

  private static void swapPieceCells() {
    int kept = pieceCells[1];
    pieceCells[1] = pieceCells[2];
    pieceCells[2] = kept;
    // The two swapped cells slide in from each other's place.
    cellSlides[1] = 300;
    cellSlides[2] = -300;
  }

  /**
   * pieceOrientation holds the orientation, 1 or -1; turning to -1 moves the piece a row down, turning back
   * a row up. If that place is taken the turn is undone.
   */
  private static void flipPiece() {
    if ((pieceOrientation = -pieceOrientation) == -1) {
      pieceCell += 16;
    } else {
      pieceCell -= 16;
    }
    if (isBlocked(pieceCell)) {
      if ((pieceOrientation = -pieceOrientation) == -1) {
        pieceCell += 16;
        return;
      }
      pieceCell -= 16;
      return;
    }
    int kept = pieceCells[0];
    if (pieceOrientation == -1) {
      pieceCells[0] = pieceCells[2];
      pieceCells[2] = kept;
      cellSlides[0] = 150;
      cellSlides[4] = 150;
      cellSlides[2] = -150;
      return;
    }
    pieceCells[0] = pieceCells[1];
    pieceCells[1] = kept;
    cellSlides[0] = -150;
    cellSlides[5] = -150;
    cellSlides[1] = 150;
  }

  /**
   * Counts the cells of each colour, drops colours gone from the board out of colorIds and the next
   * pieces, and refills empty next pieces. With two colours or fewer left, locked gems (25 to 32)
   * are freed: negated with a pop timer of -400. Returns true when that happened.
   */
  private static boolean refreshColors() {
    for (int i = 0; i < 8; i++) {
      colorHits[i] = 0;
    }
    for (int i = 0; i < 240; i++) {
      if (boardCells[i] > 0 && boardCells[i] < 33) {
        colorHits[(boardCells[i] - 1) % 8]++;
      } else if (boardCells[i] > 1000) {
        colorHits[(boardCells[i] - 1 - 1000) % 8]++;
      }
    }
    colorCount = 8;
    for (int i = 0; i < 8; i++) {
      if (colorIds[i] == 0) {
        colorCount = i;
        break;
      }
    }
    for (int i = 0; i < 8; i++) {
      for (int j = 0; j < 8; j++) {
        if (colorIds[j] == i + 1 && colorHits[i] == 0) {
          colorCount--;
          int color = colorIds[j];
          colorIds[j] = colorIds[colorCount];
          colorIds[colorCount] = 0;
          if (colorCount > 0) {
            for (int k = 3; k < 6; k++) {
              if (pieceCells[k] < 33 && (pieceCells[k] - 1) % 8 == color - 1) {
                pieceCells[k] = 0;
              }
            }
            // The same colour is looked for again, so every slot holding it goes.
            i--;
            j = 8;
            continue;
          }
          break;
        }
      }
    }
    if (colorCount > 0) {
      for (int i = 3; i < 6; i++) {
        if (pieceCells[i] == 0) {
          pieceCells[i] = colorIds[nextRandom() % colorCount];
        }
      }
    } else {
      for (int i = 3; i < 6; i++) {
        pieceCells[i] = 0;
      }
    }
    if (colorCount <= 2) {
      boolean freed = false;
      for (int i = 0; i < 240; i++) {
        if (boardCells[i] >= 25 && boardCells[i] < 33) {
          boardCells[i] = -boardCells[i];
          cellOffsetY[i] = -400;
          freed = true;
        }
      }
      return freed;
    }
    return false;
  }

  /**
   * The colours of the board background, one pair for each world: levels 1-10 give 1, 11-20 give 2
   * and 21-30 give 0, as in startFlash.
   */
  private static void setThemeColors() {
    switch (((levelNo - 1) / 10 % 3 + 1) % 3) {
      case 0:
        gradientTop = 13106765;
        gradientBottom = 5151751;
        break;
      case 1:
        gradientTop = 16775563;
        gradientBottom = 15949824;
        break;
      case 2:
        gradientTop = 16634706;
        gradientBottom = 16760491;
        break;
      default:
        break;
    }
    gradientSteps = 64;
  }

  /**
   * The floating sprites, triples of frame, x and y << 14; even frames first, so odd ones sit on
   * top.
   */
  private static void drawFloaters() {
    for (int i = 0; i < 18; i += 3) {
      if ((floaters[i] & 1) == 0 && floaters[i] != 0) {
        drawFrame(floaters[i], floaters[i + 1], floaters[i + 2] >> 14, 17, 0);
      }
    }
    for (int i = 0; i < 18; i += 3) {
      if ((floaters[i] & 1) == 1) {
        drawFrame(floaters[i], floaters[i + 1], floaters[i + 2] >> 14, 17, 0);
      }
    }
  }

  /**
   * The bottom decorations, triples of x << 9, y and frame, in the colours of the world. While the
   * next level scrolls in (state 2) they sit one section lower.
   */
  private static void drawDecorations() {
    int theme = ((levelNo - 1) / 10 % 3 + 1) % 3;
    int offsetY = 0;
    if (animationState == 2) {
      offsetY = 416 + 52 * (extraRows + 1);
    }
    for (int i = 0; i < decorationCount * 3; i += 3) {
      drawFrame(decorationSlots[i + 2] + theme, decorationSlots[i] >> 9, decorationSlots[i + 1] + offsetY, 20, 0);
    }
  }

  /**
   * The time bar: timeBarLength is its length in pixels, 0 to 133, drawn in 7 px segments with a cap at
   * the exact end. It flashes with the score and warns while a drain is due (drainPending pending
   * since elapsedTotal drainStart).
   */
  private static void drawTimeBar() {
    if (15 == animationState) {
      return;
    }
    boolean warning = drainPending > 0 && elapsedTotal >= drainStart && drainStart != 0 && elapsedTotal % 200 > 100;
    boolean flashing = isBlinking() && timeUp;
    if (timeBarLength >= 133) {
      drawFrame(warning ? 46 : 45, 145, 13, 24, 0);
    } else if (flashing) {
      drawFrame(47, 145, 13, 24, 0);
    } else {
      drawFrame(44, 145, 13, 24, 0);
    }
    for (int i = 0; i < 19; i++) {
      drawFrame(flashing ? 51 : 48, i * 7, 13, 20, 0);
    }
    drawFrame(flashing ? 51 : 48, 133, 13, 24, 0);
    for (int i = 0; i < timeBarLength / 7; i++) {
      drawFrame(warning ? 50 : 49, i * 7, 13, 20, 0);
    }
    drawFrame(warning ? 50 : 49, timeBarLength, 13, 24, 0);
  }

  /**
   * The flash timer (flashTimer) blinks in 200 ms periods and takes precedence; the chain timer
   * (bonusTime) blinks in 256 ms periods.
   */
  private static boolean isBlinking() {
    if (flashTimer > 0) {
      return flashTimer % 200 > 100;
    }
    if (bonusTime > 0) {
      return (bonusTime & 0xff) > 128;
    }
    return false;
  }
}

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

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
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * CRC-32 lookup table, built on the first updateCrc call.
     */
    private static int[] crcTable;
    /**
     * Running CRC register for the chunk being written.
     */
    private static int crc;
    /**
     * Write position in imageBuffer while encodePng builds a PNG.
     */
    private static int pngPos;
    private static int pngLength;
    /**
     * True when pixels are 4 bytes (RGBA), false for 1-byte palette indices.
     */
    private static boolean rgbaPixels;
    private static byte[] ihdrType;
    private static byte[] plteType;
    private static byte[] trnsType;
    private static byte[] iendType;
    private static byte[] idatType;
    private static short[][] paletteTable;
    private static boolean palettesLoaded;
    private static byte[] chunkBuffer;
    private static byte[] imageBuffer;
    private static int framePalette;
    /**
     * True when the last copy was transposed, which swaps the PNG width and height.
     */
    private static boolean frameTransposed;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] auxBuffer;
    private static int dataOffset;
    private static Image[] frameImages;
    private static int[] codeTable;
    private static int sourceOffset;
    private static int soundStartTime;
    private static int soundStatus;
    private static int soundDuration;
    private static int soundRepeats;
    private static boolean[] soundsLoaded;
    private static int musicEntry;
    private static byte[][] midiData;
    private static PlayerListener playerListener;
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static Sound[] sfxClips;
    private static int clipEntry;
    private static boolean audioInitialized;
    private static Font fontBoldSmall;
    private static Font fontBoldMedium;
    private static Font fontPlainLarge;
    private static Font fontSystemSmall;
    private static int drawOffset;
    private static int lastFontStyle;
    private static int lastFontVersion;
    private static Graphics lastGraphics;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxW;
    private static int textBoxH;
    private static int lineSpacing;
    private static int contentWidth;
    private static int clipHeight;
    private static int frameNumber;
    private static boolean blinkOn;
    private static int currentTime;
    private static boolean isGameOver2;
    private static int playTime;
    private static int frameDelta;
    private static int lastBlinkTime;
    private static int clockMillis;
    private static int previousTime;
    private static int[] timeSamples;
    private static byte[] saveData;
    private static byte[] glyphData;
    private static short[] infoTable;
    private static int[] resourceOffsets;
    private static boolean initialized;
    private static boolean loadingAsText;
    private static byte promptVolume;
    private static boolean showLoadingBox;
    private static int loadingDots;
    private static DataInputStream resourceStream;
    private static boolean active;
    private static long lastLightsTime;
    private static String[] stringTable;
    private static int[] keyQueue;
    private static boolean[] keysDown;
    private static boolean[] keyQueuePressed;
    private static int keyQueueLength;
    private static boolean keyArrived;
    private static Graphics graphics;
    private static boolean repaintRequested;
    private static boolean frameDrawn;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveWriter;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream saveReader;
    private static boolean gameLoaded;
    private static boolean inGame;
    private static boolean fullRedraw;
    public static boolean suspended;
    private static boolean animating;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object keyLock;
    private static boolean introDone;
    private static boolean gameRequested;
    private static boolean introRunning;
    private static boolean confirmOpen;
    private static boolean introStarted;
    private static boolean levelLoaded;
    private static int confirmItem;
    private static String confirmText;
    private static int[] menuStack;
    private static int[] menuSelections;
    private static int[] menuItems;
    private static int score;
    private static int menuLevel;
    private static int selectedItem;
    private static int itemCount;
    private static int menuType;
    private static int menuTitle;
    private static int firstVisibleItem;
    private static int pendingMenu;
    private static int pendingGameMenu;
    private static int visibleItems;
    private static int cursorBarY;
    private static int confirmLine;
    private static int[] scoreTable;
    private static String[] nameTable;
    private static int scrollPos;
    private static int scrollFrom;
    private static int timerLength;
    private static int timerStart;
    private static int scrollDistance;
    private static int scrollSpeed;
    private static int scrollAccum;
    private static int cursorPosition;
    private static int selectionBeforeConfirm;
    private static int keptSelection;
    private static String layoutText;
    private static short[] lineRuns;
    private static short[] lineTops;
    private static short[] glyphRuns;
    private static short[] pieceTypes;
    private static int lineRunCount;
    private static int glyphRunCount;
    private static int topLineCount;
    private static int underlineCount;
    private static int lineCount;
    private static int maxLineWidth;
    private static int totalHeight;
    private static int textX;
    private static int textY;
    private static int viewHeight;
    private static int linesPerPage;
    private static int pageLimit;
    private static int dialogDepth;
    private static int lastTopLine;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean centered;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    private static int savedTextX;
    private static int savedTextY;
    private static int textOriginX;
    private static int textOriginY;
    private static int textFontStyle;
    private static int topLine;
    private static int anchorWidth;
    private static int loadedTable;
    private static int currentScreen;
    private static int menuOffset;
    private static int menuCount;
    private static boolean laidOut;
    private static String nameInput;
    private static int nameLeftLabel;
    private static boolean enteringName;
    private static int lastDigit;
    private static int letterCycle;
    private static int letterTime;
    private static int maxNameLength;
    private static byte[] letterStarts;
    private static byte[] letterTable;
    private static boolean nameDone;
    private static Random random;
    private static boolean leaveGame;
    private static int pendingScoreTable;
    private static int[] levelStates;
    private static boolean backPressed;
    private static int currentLevel;
    private static int selectedEntry;
    private static int chosenLevel;
    private static int levelPage;
    private static int listCursor;
    private static int listTop;
    private static int unlockedPages;
    private static int lastUnlockedRow;
    private static int awardBoxHeight;
    private static int slideStart;
    private static int slideBase;
    private static int slideDirection;
    private static int slideLock;
    private static int slideTarget;
    private static int lastTarget;
    private static int animEnd;
    private static int lastValue;
    private static int animDelta;
    private static boolean hasPrevious;
    private static int[] particles;
    private static int particleCount;
    private static int lastSpawnTick;
    private static int flyingPickup;
    private static int pickupTier;
    private static boolean pickupsWaiting;
    private static int[] pickupSlots;
    private static int roundTimer;
    private static int pickupCount;
    private static int arcStartTime;
    private static int curveX0;
    private static int curveX1;
    private static int curveY0;
    private static int curveY1;
    private static int floorTilesOut;
    private static boolean flipFlag;
    private static int floorTimer;
    private static int fadeLevel;
    private static int fadeDuration;
    private static int colorPrimary;
    private static int colorSecondary;
    private static int fadeFromTop;
    private static int fadeFromBottom;
    private static int fadeMode;
    private static int awardBannerTime;
    private static int rewardTick;
    private static int messageIcon;
    private static int messageIndex;
    private static short[] glyphWidths;
    private static int[] floaters;
    private static int[] popups;
    private static int popupCount;
    private static int tierReached;
    private static String arcText;
    private static int arcSprite;
    private static int arcX;
    private static int arcY;
    private static int arcStartX;
    private static int arcStartY;
    private static int arcEndX;
    private static int arcEndY;
    private static int blinkTimer;
    private static boolean blinking;
    private static boolean isGameOver;
    private static int gaugeFull;
    private static int gaugeDrain;
    private static int bonusAmount;
    private static int levelBonus;
    private static int gameScore;
    private static int levelPoints;
    private static int areaPoints;
    private static int pendingPoints;
    private static int levelNumber;
    private static int[] blocks;
    private static int[] blockOffsets;
    private static int[] blockSpeeds;
    private static boolean[] awardsPending;
    private static int[] nextPieces;
    private static int[] pieceOffsets;
    private static int[] levelColors;
    private static int pendingAwards;
    private static int colorCount;
    private static int difficulty;
    private static int pieceCell;
    private static int dropOffset;
    private static int slideOffset;
    private static int pieceTurn;
    private static int levelType;
    private static int mode;
    private static int holdTimer;
    private static boolean dropActive;
    private static int fallSpeed;
    private static int baseFallSpeed;
    private static boolean runOver;
    private static int lastBonusX;
    private static boolean fastDrop;
    private static int endlessStep;
    private static int endlessTime;
    private static int[] leftWalls;
    private static int[] rightWalls;
    private static int[] prevRightWalls;
    private static int[] prevLeftWalls;
    private static int gapRows;
    private static int startLevel;
    private static int shownAward;
    private static boolean resumeSave;
    private static int lastTurnTime;
    private static int chainStreak;
    private static int drainDone;
    private static int gaugePaid;
    private static int tallyTimer;
    private static boolean endlessMode;
    private static byte[] levelRecords;
    private static int pendingScore;
    private static boolean jinglePlaying;
    private static int cellScale;
    private static boolean blocksChanged;
    private static boolean chainMatched;
    private static int chainCount;
    private static int scoreDrift;
    private static boolean timedCellsLeft;
    private static boolean timedStepDone;
    private static int riseDelay;
    private static byte levelEnd;
    private static int[] colorUsage;
    private static byte[] bombColors;
    private static byte lastDirection;
    private static boolean specialPopped;
    private static int landedCell;
    private static int matchX;
    private static int matchY;
    private static int fadeTimer;
    private static int bgColorTop;
    private static int bgColorBottom;
    private static int bgBands;
    private static int originX;
    private static int originY;
    private static int cameraOffset;
    private static int boardShiftY;
    private static int floorLeft;
    private static int floorRight;
    private static int minChain;
    private static int shownStreak;
    private static int fadingStreak;
    private static int gaugeLeft;
    private static int progress;
    private static int labelX;
    private static int labelY;
    private static int streakFade;
    private static int endingMode;
    private static int endingY;
    private static int fadeStep;
    private static int fadeTime;
    private static int[] floorTiles;
    private static int floorTileCount;
    private static int noticeTop;
    private static int noticeTime;
    private static int blinkCounter;
    private static int wallPattern;
    private static int prevWallPattern;
    private static boolean isAltPanel;
    private static int endingLine;
    private static boolean dialogOpen2;
    private static int dialogW;
    private static int dialogH;
    private static int dialogLeft;
    private static int dialogPreviewIndex;
    private static int dialogTop;
    private static int dialogRowOffset;
    private static int dialogPad;
    private static boolean compact2;
    private static boolean dialogActive;
    private static int dialogRowY;
    private static int dialogColX;
    private static int dialogStep;
    private static int dialogSel;
    private static boolean hasNext;
    private static boolean hasMessage;
    private static boolean overlayVisible;
    private static String messageText;
    private static int pendingAction;
    private static int backdropTimer;
    private static int menuStep;
    private static int menuSelect;
    private static int lastCheckTime;
    private static int dotIndex;
    private static int introPhase;
    private static int phaseTime;
    private static int introPosition;
    private static int introVelocity;
    private static int introAccumulator;
    private static int clipLeft;
    private static int clipTop;
    private static int clipWidth;
    private static int sampleCount;
    private static int averageDelta;
    private static int timeBase;
    private static int dialogTimer;
    private static boolean loadingScreen;
    private static int messageY;
    private static int levelBannerY;
    private static boolean labelsHidden;
    private static boolean menuInitialized;
    private static int dialogLineCount;
    private static int[] awardGoals;
    private static int highlightWidth;
    private static int highlightedIndex;
    private static int highlightEndTime;
    private static int menuShownTime;
    private static boolean returnToLevels;
    private static int currentStage;
    private static boolean arrowsHidden;
    private static int highlightGrow;

    /**
     * 15 rows of 16 cells; index & 15 is the column and index >> 4 the row.
     */
    private static final int GRID_CELLS = 240;
    private static boolean timeUp;
    private static int drainStart;
    private static boolean cellMoved;
    private static int comboTimer;
    private static byte matchedColor;
    private static int gaugeIconX;
    private static int gaugeIconY;
    private static int scoreX;
    private static int scoreY;
    private static int borderPattern;
    private static boolean useAltPattern;
    private static int gaugeAnimX;
    private static int gaugeAnimY;
    private static int gaugeAnimFrame;
    private static int boxPages;
    private static int drawLimit;
    private static boolean scorePanel;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelScore;
    private static int panelTop;
    private static int panelPadding;
    private static int panelSlide;
    private static boolean compactPanel;
    private static int dialogY;
    private static int dialogTargetY;
    private static int dialogOpening;
    private static boolean boxVisible;
    private static boolean hasHeader;
    private static String headerText;
    private static int backdropFrame;
    private static int dialogTick;

    // Fields below are declared but no method uses them; the code uses the fields above.
    private static int frameStep;
    private static boolean[] soundFlags;
    private static int soundCount;
    private static byte[][] soundData;
    private static int musicVolume;
    private static int dialogX;
    private static int anchorPos;
    private static String dialogText2;
    private static int introLeft;
    private static int introTop;
    private static int introWidth;
    private static int introHeight;
    private static int introAlpha;
    private static int introSpeed;
    private static int flashTimer;
    private static int startLaneX;
    private static int startLaneY;
    private static int endY;
    private static int iconX;
    private static int iconY;
    private static int iconIndex;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[12017];
    private static int currentTrack;
    private static int lastFrameTime;
    private static int frameCount;
    private static byte[] settings;
    private static byte[] recordData;
    private static boolean showLoadingText;
    private static boolean backdropEnabled;
    private static int textFont;
    private static int textLeft;
    private static int textTop;
    private static int textWidth;
    private static int textHeight;
    private static int textPadX;
    private static int textPadY;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int textStyle;
    private static int totalScore;
    private static int topScore;
    private static int levelScore;
    private static int[] queueGlyphs;
    private static int[] queueOffsets;
    private static int trailRisk;
    private static int queueDirection;
    private static int gameState;
    private static boolean demoMode;
    private static int summaryCursorX;
    private static int summaryCursorY;
    private static int summaryCountdown;
    private static int summarySpeed;
    private static int summaryTimer;
    private static int summaryValue;
    private static int summaryPhase;
    private static int dialogResult;
    private static int dialogCursor;
    private static int loadingStep;
    private static int width2;
    private static int loadIntBuffer[];
    private static short shortTables[][];
    private static boolean[] stateFlags;
    private static int checkpointIndex;
    private static int gameClock;
    private static int keyEventCount = 0;
    private static int accessCount;
    private static int inputFlags;
    private static int noticeY;
    private static int lastLetterTime;
    private static byte[] letterOffsets;
    private static boolean hasTransparency;
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static boolean pngDecoded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] workBuffer = new byte[12017];
    private static boolean dataFlag;
    private static int dataLength;
    private static int dataIndex;
    private static byte[] backBuffer = new byte[12017];
    private static int[] lookupTable = new int[606];
    private static int loadIndex = 0;
    private static int currentSound;
    private static int soundState;
    private static int queuedTrack = -1;
    private static int tickCount;
    private static int lastTick;
    private static int animTimer;
    private static int[] resourceTable;
    private static boolean[] keyStates = new boolean[80];
    private static boolean gameActive;
    private static int[] savedSelections = new int[5];
    private static int menuId;
    private static int selectionIndex;
    private static int visibleRows;
    private static int scrollY;
    private static int rowsPerPage;
    private static int layoutValue;
    private static int currentCursor;
    private static int lastCursor;
    private static int highlightIndex;
    private static int highlightTimer;
    private static int bufOff;
    private static int chunkStart;
    private static int currentFrame;
    private static int[] pixelData;
    private static int readPosition;
    private static int chunkLength;
    private static int chunkEnd;
    private static int soundLevel = 1;
    private static int keyState;
    private static int pressedKey;
    private static int[] counters = new int[20];
    private static int menuTimer;
    private static int[] selectedItems = new int[20];
    private static int menuDepth;
    private static int subState;
    private static int menuIndex;
    private static int selectedIndex = -1;
    private static boolean stateFlag;
    private static int screenOffsetX;
    private static int screenOffsetY;
    private static int pixelOffset;
    private static int dialogAnimStart;
    private static int pageStart;
    private static boolean rewardPending;
    private static byte[] imageBytes;
    private static int[] chainBuffer;
    private static int previousBlinkPeriod;
    private static int[] intBuffer;
    private static int bufferPosition;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static int auxValue;
    private static int auxIndex;
    private static int stepIndex = 0;
    private static int gameTime;
    private static boolean secondaryFlag;
    private static int[] valueTable;
    private static String[] texts = new String[148];
    private static int scrollX;
    private static int menuTop;
    private static short[] tileData = new short[210];
    private static short[] tileDataBackup;
    private static int[] spriteSlots;
    private static int scoreHighlight;
    private static int[] cellAnimY;
    private static int[] cellAnimX;
    private static int gaugeLevel;
    private static boolean borderScrolling;
    private static boolean timedMode;
    private static int elapsedMillis;
    private static int[] leftBorder;
    private static int[] rightBorder;
    private static int[] nextRightBorder;
    private static int[] nextLeftBorder;
    private static int extraRows;
    private static boolean flashEnabled;
    private static int primaryColor;
    private static int secondaryColor;
    private static int colorShade;
    private static int powerGauge;
    private static int decorationCount;
    private static int borderPatternDefault;
    private static int borderPatternAlt;
    // Feeds bytes into the running CRC-32, building the lookup table on first use.
    private static void updateCrc(byte[] data, int length) {
        // Uses the reflected CRC-32 polynomial 0xEDB88320, as PNG does. Entry n is the CRC of the
        // single byte n.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; ++n) {
                int c = n;
                for (int k = 0; k < 8; ++k) {
                    if ((c & 1) != 0) {
                        c = 0xEDB88320 ^ c >>> 1;
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        for (int n = 0; n < length; ++n) {
            // The mask drops the sign extension of data[n].
            crc = (crcTable[(crc ^ data[n]) & 0xFF] ^ crc >>> 8);
        }
    }

    /**
     * Writes big-endian, as PNG stores all integers.
     */
    private static void putInt(int offset, int value) {
        GameScreen.chunkBuffer[offset] = (byte) (value >> 24);
        GameScreen.chunkBuffer[offset + 1] = (byte) (value >>> 16);
        GameScreen.chunkBuffer[offset + 2] = (byte) (value >>> 8);
        GameScreen.chunkBuffer[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) {
        for (int i = 0; i < length; ++i) {
            GameScreen.imageBuffer[GameScreen.pngPos++] = data[i];
        }
    }

    private static void appendInt(int value) {
        GameScreen.imageBuffer[GameScreen.pngPos++] = (byte) (value >> 24);
        GameScreen.imageBuffer[GameScreen.pngPos++] = (byte)(value >>> 16);
        GameScreen.imageBuffer[GameScreen.pngPos++] = (byte)(value >>> 8);
        GameScreen.imageBuffer[GameScreen.pngPos++] = (byte) value;
    }

    // Writes one PNG chunk (length, type, data from chunkBuffer, CRC).
    private static void writeChunk(byte[] chunkType, int length) {
        // The CRC register starts as all ones and is inverted when written. It covers the type and
        // data, not the length field.
        GameScreen.crc = -1;
        appendInt(length);
        appendBytes(chunkType, 4);
        appendBytes(GameScreen.chunkBuffer, length);
        updateCrc(chunkType, 4);
        updateCrc(GameScreen.chunkBuffer, length);
        appendInt(~GameScreen.crc);
    }

    // Builds a PNG (stored deflate blocks) at the start of imageBuffer from the raw pixels at sourcePos;
    // returns the position after the consumed pixels.
    private static int encodePng(int sourcePos) {
        // Output overwrites imageBuffer from index 0 while pixels are read from sourcePos in the
        // same array, so sourcePos must stay ahead of pngPos throughout.
        GameScreen.pngPos = 0;
        appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
        // frameTransposed is set by copyTransposed, which transposes the pixels, so width and height
        // swap here.
        int width = frameTransposed ? GameScreen.frameHeight : GameScreen.frameWidth;
        int height = frameTransposed ? GameScreen.frameWidth : GameScreen.frameHeight;
        int paletteIndex = GameScreen.framePalette;
        putInt(0, width);
        putInt(4, height);
        // Bit depth is 8; bytes 10 to 12 set the compression, filter and interlace methods to 0.
        GameScreen.chunkBuffer[8] = 8;
        boolean isRgba = false;
        if (paletteIndex == 255) {
            isRgba = true;
        }
        // rgbaPixels true means colour type 6 (8-bit RGBA, 4 bytes per pixel); otherwise colour
        // type 3, with one palette index per pixel. copyFlipped and copyTransposed read it to
        // pick their pixel size.
        GameScreen.rgbaPixels = isRgba;
        if (GameScreen.rgbaPixels) {
            GameScreen.chunkBuffer[9] = 6;
        } else {
            GameScreen.chunkBuffer[9] = 3;
        }
        GameScreen.chunkBuffer[10] = 0;
        GameScreen.chunkBuffer[11] = 0;
        GameScreen.chunkBuffer[12] = 0;
        writeChunk(ihdrType, 13);
        if (paletteIndex != 255) {
            // Entry 0 is never filled from the table. Its three bytes are whatever IHDR left in
            // chunkBuffer[0..2], the top three bytes of width.
            for (int entry = 1; entry < paletteTable[paletteIndex].length; ++entry) {
                short color;
                int red5 = (color = paletteTable[paletteIndex][entry]) >> 11 & 0x1F;
                // Widens the 5-bit and 6-bit RGB565 fields to 8 bits by copying their top bits
                // into the low end. For example, 31 becomes 255, 16 becomes 132, and green 63
                // becomes 255.
                GameScreen.chunkBuffer[entry * 3] = (byte)((red5 << 3) + (red5 >> 2));
                int green6 = color >> 5 & 0x3F;
                GameScreen.chunkBuffer[entry * 3 + 1] = (byte)((green6 << 2) + (green6 >> 4));
                int blue5 = color & 0x1F;
                GameScreen.chunkBuffer[entry * 3 + 2] = (byte)((blue5 << 3) + (blue5 >> 2));
            }
            writeChunk(plteType, GameScreen.paletteTable[paletteIndex].length * 3 + 3);
            // The single tRNS byte is chunkBuffer[0], which still holds the top byte of width from
            // IHDR, so it is 0 for any width below 2^24. That makes palette entry 0 fully
            // transparent, while entries without a tRNS byte stay opaque.
            writeChunk(trnsType, 1);
        }
        // Records the source offset relative to dataOffset; copyFlipped and copyTransposed start
        // from it.
        GameScreen.sourceOffset = sourcePos - GameScreen.dataOffset;
        // zlib header 0x78 0xDA, sent as its own 2-byte IDAT chunk. PNG decoders join all IDAT
        // data into one stream, so the header, each stored block and the Adler-32 may each sit in
        // separate chunks. The header check holds because 0x78DA = 30938 = 31 * 998.
        GameScreen.chunkBuffer[0] = 120;
        GameScreen.chunkBuffer[1] = -38;
        writeChunk(idatType, 2);
        // Adler-32 over the uncompressed bytes. The low sum starts at 1, and both sums are taken
        // mod 65521 after every byte, so neither can overflow.
        int adlerLow = 1;
        int adlerHigh = 0;
        int total;
        // Each row carries a leading filter-type byte, hence width + 1 units per row. For example,
        // a 16x16 image gives 272 units.
        int remaining = total = (width + 1) * height;
        int pixelIndex = 0;
        // This is a do-while so that a zero-height image still emits one empty final block; a zlib
        // stream must end with a block marked final.
        do {
            int chunk = remaining;
            // The caps keep each block inside the 4096-byte buffer after its 5-byte header: 4087 +
            // 5 = 4092 bytes, or 1015 * 4 + 5 = 4065 with four output bytes per pixel. A unit is
            // either a pixel or a row's filter byte.
            if (paletteIndex == 255 && chunk > 1015) {
                chunk = 1015;
            } else if (chunk > 4087) {
                chunk = 4087;
            }
            remaining -= chunk;
            if (paletteIndex == 255) {
                int outPos = 0;
                int filled = 0;
                while (filled < chunk) {
                    int value = 0;
                    // Unit 0 of each row is the filter byte, always 0 (no filter), so source bytes
                    // are only read for the other units.
                    if (pixelIndex % (width + 1) != 0) {
                        int first = GameScreen.imageBuffer[sourcePos];
                        ++sourcePos;
                        int second = GameScreen.imageBuffer[sourcePos];
                        ++sourcePos;
                        int third = GameScreen.imageBuffer[sourcePos];
                        ++sourcePos;
                        int filter = GameScreen.imageBuffer[sourcePos];
                        ++sourcePos;
                        if (filter < 0) {
                            filter += 256;
                        }
                        if (third < 0) {
                            third += 256;
                        }
                        if (second < 0) {
                            second += 256;
                        }
                        if (first < 0) {
                            first += 256;
                        }
                        // Each pixel is four source bytes, written out as 3rd, 2nd, 1st, then 4th
                        // (filter). With colour type 6, that puts the 3rd source byte in red and
                        // the 4th in alpha.
                        GameScreen.chunkBuffer[outPos + 5] = (byte) third;
                        int sumA1 = adlerLow + third;
                        int sumB1 = adlerHigh + sumA1;
                        int modA1 = sumA1 % 65521;
                        int modB1 = sumB1 % 65521;
                        ++outPos;
                        GameScreen.chunkBuffer[outPos + 5] = (byte) second;
                        int sumA2 = modA1 + second;
                        int sumB2 = modB1 + sumA2;
                        int modA2 = sumA2 % 65521;
                        int modB2 = sumB2 % 65521;
                        ++outPos;
                        GameScreen.chunkBuffer[outPos + 5] = (byte) first;
                        int sumA3 = modA2 + first;
                        int sumB3 = modB2 + sumA3;
                        adlerLow = sumA3 % 65521;
                        adlerHigh = sumB3 % 65521;
                        ++outPos;
                        value = filter;
                    }
                    ++pixelIndex;
                    GameScreen.chunkBuffer[outPos + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerLow += value;
                    adlerHigh += adlerLow;
                    adlerLow %= 65521;
                    adlerHigh %= 65521;
                    ++filled;
                    ++outPos;
                }
                // chunk now becomes the byte count for the block header: 4 per pixel plus 1 per
                // filter byte.
                chunk = outPos;
            } else {
                for (int i = 0; i < chunk; ++i) {
                    int raw = 0;
                    if (pixelIndex % (width + 1) != 0) {
                        raw = GameScreen.imageBuffer[sourcePos];
                        ++sourcePos;
                    }
                    ++pixelIndex;
                    GameScreen.chunkBuffer[i + 5] = (byte) raw;
                    if (raw < 0) {
                        raw += 256;
                    }
                    adlerLow += raw;
                    adlerHigh += adlerLow;
                    adlerLow %= 65521;
                    adlerHigh %= 65521;
                }
            }
            // In the stored-block header byte, bit 0 is BFINAL, set only on the last block. The
            // BTYPE bits stay 00 for an uncompressed block.
            if (remaining == 0) {
                GameScreen.chunkBuffer[0] = 1;
            } else {
                GameScreen.chunkBuffer[0] = 0;
            }
            GameScreen.chunkBuffer[1] = (byte) chunk;
            GameScreen.chunkBuffer[2] = (byte) (chunk >>> 8);
            // NLEN must be the one's complement of LEN. (char)-1 - chunk is 65535 - chunk, and
            // subtraction binds tighter than >>>. For chunk 4087 (0x0FF7), LEN is written F7 0F
            // and NLEN 08 F0.
            GameScreen.chunkBuffer[3] = (byte)((char)-1 - chunk);
            GameScreen.chunkBuffer[4] = (byte)((char)-1 - chunk >>> 8);
            writeChunk(idatType, chunk + 5);
        } while (remaining > 0);
        // The Adler-32 trailer is big-endian, high sum first.
        putInt(0, (adlerHigh << 16) + adlerLow);
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        // pngLength is the length of the PNG just built, which starts at index 0.
        GameScreen.pngLength = GameScreen.pngPos;
        return sourcePos;
    }

    private static Image createImageFrom(byte[] data, int offset, int length) {
        // Always decodes from index 0 of data; offset is not used.
        return Image.createImage(data, 0, length);
    }

    // Copies the pixels from auxBuffer into imageBuffer, optionally mirrored horizontally and/or vertically.
    private static void copyFlipped(boolean flipX, boolean flipY) {
        // Not transposed, so encodePng keeps width frameWidth and height frameHeight.
        frameTransposed = false;
        int step = 1;
        int skip = 0;
        int dst = GameScreen.dataOffset + GameScreen.sourceOffset;
        int src = GameScreen.sourceOffset;
        if (flipX) {
            step = -1;
            // With flipX, each row starts at its last pixel and steps back. skip = 2 * frameWidth
            // jumps from one before the row start to the end of the next row. For example, with
            // frameWidth 3 it writes 2, 1, 0, ends at -1, then moves to -1 + 6 = 5.
            dst += (rgbaPixels ? GameScreen.frameWidth - 1 << 2 : GameScreen.frameWidth - 1);
            if (!flipY) {
                skip = GameScreen.frameWidth << 1;
            }
        }
        // With flipY, copying starts at the last row, and skip = -2 * frameWidth returns from the
        // end of a row to the start of the row above. With both flips the walk runs straight
        // backwards, so skip stays 0.
        if (flipY) {
            dst += (rgbaPixels ? GameScreen.frameWidth * (GameScreen.frameHeight - 1) << 2 : GameScreen.frameWidth * (GameScreen.frameHeight - 1));
            if (!flipX) {
                skip = -GameScreen.frameWidth << 1;
            }
        }
        for (int row = 0; row < GameScreen.frameHeight; ++row) {
            for (int col = 0; col < GameScreen.frameWidth; ++col) {
                GameScreen.imageBuffer[dst] = GameScreen.auxBuffer[src];
                if (rgbaPixels) {
                    GameScreen.imageBuffer[dst + 1] = GameScreen.auxBuffer[src + 1];
                    GameScreen.imageBuffer[dst + 2] = GameScreen.auxBuffer[src + 2];
                    GameScreen.imageBuffer[dst + 3] = GameScreen.auxBuffer[src + 3];
                    dst += step << 2;
                    src += 4;
                } else {
                    dst += step;
                    ++src;
                }
            }
            dst += (rgbaPixels ? skip << 2 : skip);
        }
    }

    // Like copyFlipped, but transposes the pixels (rotated copy).
    private static void copyTransposed(boolean flipX, boolean flipY) {
        // Transposed: source row r, column c lands at output row c, column r. frameTransposed makes
        // encodePng use width frameHeight and height frameWidth.
        frameTransposed = true;
        int colStep = GameScreen.frameHeight;
        // After a source row, dst has moved down frameWidth output rows; rowSkip brings it back up
        // and one column right. For example, with frameWidth 2 and frameHeight 3, it writes 0 and 3,
        // ends at 6, then moves to 6 - 6 + 1 = 1.
        int rowSkip = -GameScreen.frameWidth * GameScreen.frameHeight + 1;
        int dst = GameScreen.dataOffset + GameScreen.sourceOffset;
        int src = GameScreen.sourceOffset;
        // flipX mirrors the output column: it starts at column frameHeight - 1 and moves left each
        // source row. flipY mirrors the output row: it starts on the bottom row and walks up. With
        // both, copying starts at the last output pixel.
        if (flipX && flipY) {
            colStep = -GameScreen.frameHeight;
            rowSkip = GameScreen.frameHeight * GameScreen.frameWidth - 1;
            dst += (rgbaPixels ? GameScreen.frameWidth * GameScreen.frameHeight - 1 << 2 : GameScreen.frameWidth * GameScreen.frameHeight - 1);
        } else if (flipX) {
            rowSkip = -GameScreen.frameHeight * GameScreen.frameWidth - 1;
            dst += (rgbaPixels ? GameScreen.frameHeight - 1 << 2 : GameScreen.frameHeight - 1);
        } else if (flipY) {
            rowSkip = GameScreen.frameHeight * GameScreen.frameWidth + 1;
            colStep = -GameScreen.frameHeight;
            dst += (rgbaPixels ? GameScreen.frameHeight * (GameScreen.frameWidth - 1) << 2 : GameScreen.frameHeight * (GameScreen.frameWidth - 1));
        }
        for (int row = 0; row < GameScreen.frameHeight; ++row) {
            for (int col = 0; col < GameScreen.frameWidth; ++col) {
                GameScreen.imageBuffer[dst] = GameScreen.auxBuffer[src];
                if (rgbaPixels) {
                    GameScreen.imageBuffer[dst + 1] = GameScreen.auxBuffer[src + 1];
                    GameScreen.imageBuffer[dst + 2] = GameScreen.auxBuffer[src + 2];
                    GameScreen.imageBuffer[dst + 3] = GameScreen.auxBuffer[src + 3];
                    dst += colStep << 2;
                    src += 4;
                } else {
                    dst += colStep;
                    ++src;
                }
            }
            dst += (rgbaPixels ? rowSkip << 2 : rowSkip);
        }
    }

    /**
     * With code 0, returns the first codeTable slot for baseCode. Otherwise it scans forward and
     * returns the slot after the first entry equal to code, or the slot of the first 15 entry if
     * that comes first.
     */
    private static int findFrameSlot(int baseCode, int code) {
        int index = GameScreen.infoTable[baseCode + 835];
        if (code != 0) {
            int value;
            do {
                if ((value = GameScreen.codeTable[index]) == 15) {
                    return index;
                }
                ++index;
            } while (value != code);
            return index;
        }
        return index;
    }

    /**
     * Measures the first frame of id, so that frame must already be loaded by loadSpriteSet.
     */
    private static int getSpriteHeight(int id) {
        int index = findFrameSlot(id, 0);
        return GameScreen.frameImages[index].getHeight();
    }

    private static int getSpriteWidth(int id) {
        int index = findFrameSlot(id, 0);
        return GameScreen.frameImages[index].getWidth();
    }

    // Loads the palettes once, then all frames of the given sprite set unless already loaded.
    private static void loadSpriteSet(int set) {
        // The frames of set occupy slots from infoTable[828 + set] up to, but not including,
        // infoTable[829 + set].
        int start = GameScreen.infoTable[set + 828];
        // Palettes are read only once. On any failure palettesLoaded stays false, and the next call tries
        // again.
        if (!GameScreen.palettesLoaded) {
            try {
                openResource("p", 0L);
                int glyphCount;
                // Counts are unsigned bytes, allowing up to 255 palettes of up to 255 entries.
                if ((glyphCount = GameScreen.resourceStream.readByte()) < 0) {
                    glyphCount += 256;
                }
                GameScreen.paletteTable = new short[glyphCount][];
                for (int p = 0; p < glyphCount; ++p) {
                    int len;
                    if ((len = GameScreen.resourceStream.readByte()) < 0) {
                        len += 256;
                    }
                    GameScreen.paletteTable[p] = new short[len];
                    // Entry 0 is left 0 and is not read, matching encodePng, which starts the PLTE
                    // at entry 1.
                    for (int q = 1; q < len; ++q) {
                        GameScreen.paletteTable[p][q] = GameScreen.resourceStream.readShort();
                    }
                }
                GameScreen.palettesLoaded = true;
            } catch (Exception ex) {}
        }
        // Only the first slot is checked, so a set counts as loaded once its first frame is.
        if (GameScreen.frameImages[start] != null) {
            return;
        }
        // A read failure stops the set where it is; frames already built stay in place.
        try {
            openResource(new StringBuffer("g").append(set).toString(), 0L);
            while (start < GameScreen.infoTable[828 + (set + 1)]) {
                loadingTick(2, start);
                // loadFrame returns the next slot to fill.
                start = loadFrame(start);
            }
            closeResource();
        } catch (Exception ex2) {}
    }

    /**
     * Only frames are cleared and palettes stay, so a later loadSpriteSet re-reads just the
     * frames.
     */
    private static void unloadSpriteSet(int set) {
        for (int index = GameScreen.infoTable[set + 828]; index < GameScreen.infoTable[828 + (set + 1)]; ++index) {
            GameScreen.frameImages[index] = null;
        }
    }


    /**
     * Decodes one frame, then its transformed variants, into consecutive frameImages slots
     * starting at i.
     */
    private static int loadFrame(int slotIndex)
    {
        try
        {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            framePalette = resourceStream.readUnsignedByte();
            // Raw pixel byte count is one byte per pixel, or four when framePalette is 255; a 10x8
            // frame with framePalette 255 takes 10 * 4 * 8 = 320 bytes.
            int pixelBytes = framePalette != 255 ? ((frameWidth) * (frameHeight)) : ((frameWidth << 2) * (frameHeight));
            // The data goes at the tail of imageBuffer and ends one byte before its end (length
            // 0x2ef1 = 12017), so a frame needs size + 1 <= 12017; a 320-byte frame starts at
            // 12017 - 321 = 11696.
            readFully(0x2ef1 - pixelBytes - 1, pixelBytes, imageBuffer);
            frameTransposed = false;

            // keep a copy of the raw frame data for the derived variants
            byte savedPixels[] = auxBuffer;
            byte framePixels[] = imageBuffer;
            int savedStart = 0;
            int frameStart = 0x2ef1 - pixelBytes - 1;
            dataOffset = 0x2ef1 - pixelBytes - 1;
            for(int n = 0; n < pixelBytes; n++)
                savedPixels[savedStart + n] = framePixels[frameStart + n];

            encodePng(0x2ef1 - pixelBytes - 1);
            frameImages[slotIndex] = createImageFrom(imageBuffer, 0, pngLength);

            // The low four bits give how many variants follow, each as one code byte; the high
            // bits are ignored.
            int variantInfo = resourceStream.readByte();
            int variantCount = variantInfo & 0xf;
            if(variantCount > 0)
            {
                int variantCodes[] = new int[variantCount];
                for(int v = 0; v < variantCount; v++)
                    variantCodes[v] = resourceStream.readByte();

                for(int variantIndex = 0; variantIndex < variantCount; variantIndex++)
                {
                    int transformCode = variantCodes[variantIndex];
                    // Each variant starts again from the untransformed data saved in auxBuffer, so
                    // transforms never stack.
                    for(int b = 0; b < sourceOffset; b++)
                        imageBuffer[b + dataOffset] = auxBuffer[b];

                    switch(transformCode)
                    {
                    case 1:
                        copyTransposed(true, false);
                        break;

                    case 4:
                        copyFlipped(true, false);
                        break;

                    case 6:
                        copyTransposed(false, false);
                        break;

                    case 3:
                        copyTransposed(false, true);
                        break;

                    case 5:
                        copyFlipped(false, true);
                        break;

                    case 7:
                        copyTransposed(true, true);
                        break;

                    case 2:
                        copyFlipped(true, true);
                        break;

                    default:
                        break;
                    }
                    encodePng(dataOffset);
                    frameImages[slotIndex + 1] = createImageFrom(imageBuffer, 0, pngLength);
                    // codeTable[slotIndex] holds the transform code that produced image slotIndex + 1; the last
                    // image of the group gets 15 after the loop.
                    codeTable[slotIndex] = variantCodes[variantIndex];
                    slotIndex++;
                }

                codeTable[slotIndex] = 15;
            }
        }
        catch(Exception _ex) { }
        // Returns the first free slot; read or decode errors are swallowed and still yield a slot
        // index.
        return slotIndex + 1;
    }

    private static void drawSprite(int id, int x, int y, int anchorMode, int transform)
    {
        int width = getSpriteWidth(id);
        int height = getSpriteHeight(id);
        // Transforms 1, 3, 6 and 7 swap the two dimensions before anchoring.
        if(transform == 1 || transform == 3 || transform == 6 || transform == 7)
        {
            int tmp = width;
            width = height;
            height = tmp;
        }
        x -= anchorX(anchorMode, width);
        y -= anchorY(anchorMode, height);
        int slot = findFrameSlot(id, transform);
        // Anchor 0 draws from the top-left, so the anchor offsets are applied by hand above.
        graphics.drawImage(frameImages[slot], x, y, 0);
    }

    private static void setVolume(int volume)
    {
        if(sfxClips != null)
        {
            // Clip gain is four times the setting, capped at 255; a setting of 40 gives 160.
            int gain = volume << 2;
            if(gain > 255)
                gain = 255;
            for(int clip = 0; clip < 3; clip++)
                if(sfxClips[clip] != null)
                    sfxClips[clip].setGain(gain);

        }
        if(musicPlayer != null)
        {
            // (x * 256) >> 8 equals x for non-negative x; a setting of 64 reaches 100 percent, and
            // 40 gives 4000 >> 6 = 62.
            int gainPercent = ((volume * 100) >> 6) * 256 >> 8;
            if(gainPercent > 100)
                gainPercent = 100;
            else
            if(gainPercent < 0)
                gainPercent = 0;
            volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
            volumeControl.setLevel(gainPercent);
        }
    }

    private static void loadSoundResources(int unusedSet)
    {
        // Audio state is built only once.
        if(!audioInitialized)
        {
            musicPlayer = null;
            musicEntry = -1;
            soundsLoaded = new boolean[1];
            midiData = new byte[1][];
            sfxClips = new Sound[3];
            clipEntry = -1;
            for(int n = 0; n < 1; n++)
                soundsLoaded[0] = false;

            audioInitialized = true;
        }
        // The flag is set only after the whole loop completes, so a failed load is retried on the
        // next call.
        if(soundsLoaded[0])
            return;
        int firstSound = infoTable[1410];
        int soundTotal = infoTable[1409];
        int offset = resourceOffsets[firstSound + 4];
        try
        {
            openResource("s", offset);
            for(int sound = firstSound; sound < firstSound + soundTotal; sound++)
            {
                loadingTick(3, sound);
                byte type = glyphData[sound + 2325];
                int size = resourceOffsets[sound + 32];
                switch(type)
                {
                default:
                    // Entries of other types are skipped, so the stream lands on the next entry.
                    skipBytes(size);
                    break;

                case 2:
                {
                    int clipSlot = infoTable[sound + 1411];
                    if(sfxClips[clipSlot] == null)
                    {
                        byte bytes[] = new byte[size];
                        readFully(0, size, bytes);
                        sfxClips[clipSlot] = new Sound(bytes, 1);
                    }
                    break;
                }

                case 1:
                {
                    int midiSlot = infoTable[sound + 1411];
                    if(midiData[midiSlot] == null)
                    {
                        // Type 1 data is kept raw; playSound feeds it to a MIDI player.
                        midiData[midiSlot] = new byte[size];
                        readFully(0, size, midiData[midiSlot]);
                    }
                    break;
                }
                }
            }

            soundsLoaded[0] = true;
        }
        catch(Exception _ex) { }
    }

    private static void playSound(int sound, int j, int k)
    {
        byte soundType = glyphData[sound + 2325];
        // Nothing plays while saveData[0] is zero or for an entry of type 0.
        if(saveData[0] == 0 || soundType == 0)
            return;
        if(1 < soundStatus && (soundRepeats <= 0 || currentTime < (soundStartTime) + soundRepeats * (soundDuration)))
            return;
        stopMusic();
        soundStartTime = currentTime;
        soundStatus = 1;
        soundDuration = resourceOffsets[sound + 18];
        soundRepeats = 1;
        int slot = infoTable[sound + 1411];
        switch(soundType)
        {
        default:
            break;

        case 1:
        {
            int loops = 1;
            String mimeType = "audio/midi";
            stopMusic();
            try
            {
                musicPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData[slot]), mimeType);
                musicPlayer.prefetch();
                musicPlayer.addPlayerListener(playerListener);
                setVolume(saveData[2]);
                if(loops != 1)
                {
                    // zero means loop forever
                    if(loops == 0)
                        loops = -1;
                    musicPlayer.setLoopCount(loops);
                }
                musicPlayer.start();
            }
            catch(Exception _ex) { }
            // musicEntry remembers the entry whose player is open, which lets stopMusic know there is
            // something to close.
            musicEntry = sound;
            return;
        }

        case 2:
            // A clip still marked as playing is stopped before the new one starts.
            if(clipEntry != -1)
            {
                int playingSound = clipEntry;
                int playingSlot = infoTable[playingSound + 1411];
                byte playingType;
                if((playingType = glyphData[playingSound + 2325]) == 2 && playingSound == clipEntry)
                {
                    soundStartTime = 0;
                    soundStatus = 0;
                    soundDuration = 0;
                    clipEntry = -1;
                    try
                    {
                        sfxClips[playingSlot].stop();
                    }
                    catch(Exception _ex) { }
                } else
                if(playingType != 2)
                    stopMusic();
            }
            try
            {
                sfxClips[slot].play(1);
            }
            catch(Exception _ex) { }
            // clipEntry holds the last clip entry, or -1 when none.
            clipEntry = sound;
            break;
        }
    }

    private static void stopMusic()
    {
        // Does nothing unless a music player was opened; musicEntry returns to -1 afterwards.
        if(musicEntry != -1 && audioInitialized)
        {
            soundStartTime = 0;
            soundStatus = 0;
            soundDuration = 0;
            try
            {
                musicPlayer.stop();
                musicPlayer.close();
            }
            catch(Exception _ex) { }
            musicPlayer = null;
            musicEntry = -1;
        }
    }

    /**
     * Horizontal offset for an MIDP anchor: HCENTER (1) gives half the size, RIGHT (8) the full
     * size, anything else 0; a size of 20 centred shifts by 10.
     */
    private static int anchorX(int anchor, int extent)
    {
        if((anchor & 1) != 0)
            return extent >> 1;
        if((anchor & 8) != 0)
            return extent;
        else
            return 0;
    }

    /**
     * Vertical counterpart: VCENTER (2) gives half, BOTTOM (0x20) the full size, else 0.
     */
    private static int anchorY(int anchor, int size)
    {
        if((anchor & 2) != 0)
            return size >> 1;
        if((anchor & 0x20) != 0)
            return size;
        else
            return 0;
    }

    private static void drawText(int styleFlags, String text, int x, int y, int anchorBits)
    {
        // Styles 3 and above are glyph fonts drawn by drawGlyphs, which takes no anchor, so the
        // offset is subtracted here; system fonts pass the anchor to drawString.
        if((styleFlags & 0x7f) >= 3)
        {
            x -= anchorX(anchorBits, measureText(styleFlags, text));
            y -= anchorY(anchorBits, getFontHeight(styleFlags));
        }
        int style = styleFlags & 0x7f;
        // only switch fonts when the target, frame or style changed
        if(lastGraphics != graphics || lastFontVersion != frameNumber || lastFontStyle != style)
        {
            lastGraphics = graphics;
            lastFontVersion = frameNumber;
            lastFontStyle = style;
            graphics.setFont(fontFor(style));
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        // Bit 0x400 adds an outline of black copies one pixel left, up, right and down; the
        // caller's colour is restored before the main pass.
        if((styleFlags & 0x400) != 0)
        {
            if((styleFlags & 0x7f) >= 3)
                drawGlyphs(styleFlags & 0x7f, text, x - 1, y);
            else
                graphics.drawString(text, x - 1, y, anchorBits);
            if((styleFlags & 0x7f) >= 3)
                drawGlyphs(styleFlags & 0x7f, text, x, y - 1);
            else
                graphics.drawString(text, x, y - 1, anchorBits);
            if((styleFlags & 0x7f) >= 3)
                drawGlyphs(styleFlags & 0x7f, text, x + 1, y);
            else
                graphics.drawString(text, x + 1, y, anchorBits);
            if((styleFlags & 0x7f) >= 3)
                drawGlyphs(styleFlags & 0x7f, text, x, y + 1);
            else
                graphics.drawString(text, x, y + 1, anchorBits);
        }
        graphics.setColor(color);
        if((styleFlags & 0x7f) >= 3)
        {
            drawGlyphs(styleFlags & 0x7f, text, x, y);
            return;
        } else
        {
            graphics.drawString(text, x, y, anchorBits);
            return;
        }
    }

    private static int measureText(int styleFlags, String text)
    {
        if((styleFlags & 0x7f) >= 3)
        {
            String chars = text;
            int glyphFont = styleFlags & 0x7f;
            int totalWidth = 0;
            for(int n = 0; n < chars.length(); n++)
            {
                int glyphIndex = findGlyph(glyphFont, chars.charAt(n));
                // Each glyph style has its own width table starting at infoTable[33 + style -
                // 3]; style 4 reads from infoTable[34].
                int widthTable = 33 + (glyphFont - 3);
                totalWidth += glyphData[infoTable[widthTable] + glyphIndex];
            }

            return totalWidth;
        } else
        {
            return fontFor(styleFlags).stringWidth(text);
        }
    }

    private static Font fontFor(int styleFlags)
    {
        switch(styleFlags & 0x7f)
        {
        default:
            // Other styles (the glyph fonts) get the default font, which MIDP gives for a null
            // font; MicroEmulator's setFont throws on null.
            return Font.getDefaultFont();

        case 0:
            return fontBoldSmall;

        case 1:
            return fontBoldMedium;

        case 2:
            return fontPlainLarge;

        case 16:
            return fontSystemSmall;
        }
    }

    private static int getFontHeight(int styleFlags)
    {
        // Glyph style heights sit in glyphData from index 2322, one byte per style starting with
        // style 3.
        if((styleFlags & 0x7f) >= 3)
            return glyphData[2322 + ((styleFlags & 0x7f) - 3)];
        switch(styleFlags & 0x7f)
        {
        default:
            // Unknown system styles report -1.
            return -1;

        case 0:
            return fontBoldSmall.getHeight();

        case 1:
            return fontBoldMedium.getHeight();

        case 2:
            return fontPlainLarge.getHeight();

        case 16:
            return fontSystemSmall.getHeight();
        }
    }

    private static void setClip(int x, int y, int width, int height)
    {
        clipLeft = x;
        clipTop = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
    }

    private static void resetTiming()
    {
        frameNumber = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        isGameOver2 = false;
        // Times are int milliseconds relative to timeBase.
        currentTime = (int)System.currentTimeMillis() - timeBase;
        // Clears the sample history; sampleCount 0 marks it empty.
        for(int i = 0; i < 4; i++)
            timeSamples[i] = 0;

        lastLightsTime = 0L;
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTiming()
    {
        frameNumber++;
        previousTime = currentTime;
        clockMillis = (int)System.currentTimeMillis() - timeBase;
        int realStep = clockMillis - previousTime;
        // Shifts the four-sample history left; timeSamples[3] is always the newest.
        for(int n = 0; n < 3; n++)
            timeSamples[n] = timeSamples[n + 1];

        timeSamples[3] = clockMillis;
        if(sampleCount < 4)
            sampleCount++;
        // This is the average step over the valid samples; samples 0, 33, 66, 100 with sampleCount 4
        // give (100 - 0) / 3 = 33.
        if(sampleCount > 1)
            averageDelta = (clockMillis - timeSamples[4 - sampleCount]) / (sampleCount - 1);
        else
            averageDelta = 0;
        frameDelta = currentTime;
        // The clock first advances by the average step and then closes a quarter of the gap; from
        // 90 with a step of 33 and a real clock of 100, it goes to 123, then 123 + (-23 >> 2) =
        // 117, so frameDelta is 27.
        currentTime += averageDelta;
        // ease the smoothed clock towards the real one
        currentTime += (clockMillis - currentTime) >> 2;
        frameDelta = currentTime - frameDelta;
        // A real jump of over one second either way is replaced by a fixed 10 ms step.
        if(realStep < -1000 || realStep > 1000)
            frameDelta = 10;
        // frameDelta is never negative, so playTime only grows.
        if(frameDelta < 0)
            frameDelta = 0;
        if(inGame)
            playTime += frameDelta;
        // blinkOn flips every 300 ms of smoothed time.
        if(currentTime - lastBlinkTime > 300)
        {
            blinkOn = !blinkOn;
            lastBlinkTime = currentTime;
        }
    }

    private static void saveOptions()
    {
        // Writes saveData as the single record of the "ropt" store.
        writeRecord("ropt", saveData);
    }

    private static void loadingTick(int i, int j)
    {
        // This is a no-op until initialized is set.
        if(!initialized)
            return;
        updateTiming();
        // If the clock went backwards, the check time is pulled back so the next call fires at
        // once.
        if(lastCheckTime > currentTime)
            lastCheckTime = currentTime - 1000;
        if(currentTime - lastCheckTime > 500)
        {
            // Every 500 ms the dot counter advances, wrapping after 3 in text mode and after 5
            // otherwise.
            if(loadingAsText)
            {
                dotIndex++;
                if(dotIndex > 3)
                    dotIndex = 0;
            } else
            {
                dotIndex++;
                if(dotIndex > 5)
                    dotIndex = 0;
            }
            waitForFrame();
            lastCheckTime = currentTime;
        }
    }

    public final void hideNotify()
    {
        // keyPressed adds 20 back, so the injected key lands in column infoTable[18].
        if(introRunning && !confirmOpen)
            instance.keyPressed(infoTable[18] - 20);
        stopMusic();
        if(inGame)
            restart();
        // This stays true until showNotify.
        suspended = true;
    }

    public final void showNotify()
    {
        resetKeys();
        animating = true;
        if(introRunning && !confirmOpen)
            instance.keyPressed(infoTable[18] - 20);
        suspended = false;
    }

    private static byte[] readRecord(String name)
    {
        RecordStore recordStore = null;
        byte data[] = null;
        try
        {
            // Opens without creating; a missing store or record gives null.
            recordStore = RecordStore.openRecordStore(name, false);
            data = recordStore.getRecord(1);
        }
        catch(Exception _ex) { }
        try
        {
            if(recordStore != null)
                recordStore.closeRecordStore();
        }
        catch(Exception _ex) { }
        return data;
    }

    private static boolean writeRecord(String name, byte data[])
    {
        RecordStore recordStore = null;
        boolean written = true;
        try
        {
            recordStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data, 0, data.length);
            byte bytes[] = out.toByteArray();
            // A fresh store gets its first record, which has ID 1; later writes overwrite record
            // 1.
            if(recordStore.getNumRecords() == 0)
                recordStore.addRecord(bytes, 0, bytes.length);
            else
                recordStore.setRecord(1, bytes, 0, bytes.length);
        }
        catch(Exception _ex)
        {
            // Returns false on any failure; the store is still closed.
            written = false;
        }
        try
        {
            if(recordStore != null)
                recordStore.closeRecordStore();
        }
        catch(Exception _ex) { }
        return written;
    }

    private static void deleteAllRecords()
    {
        String names[] = RecordStore.listRecordStores();
        // Each store is deleted on its own, so one failure does not stop the rest. The list is
        // null while no store exists yet.
        for(int n = 0; names != null && n < names.length; n++)
            try
            {
                RecordStore.deleteRecordStore(names[n]);
            }
            catch(Exception _ex) { }

        // shutdown writes the options once more on the way out: the defaults, so no progress returns.
        saveData = new byte[38];
        saveData[0] = 1;
        saveData[1] = 1;
        destroyMidlet();
    }

    private static void closeResource()
    {
        if(resourceStream != null)
        {
            try
            {
                resourceStream.close();
            }
            catch(Exception _ex) { }
            resourceStream = null;
        }
    }

    private static void openResource(String name, long toSkip)
    {
        try
        {
            loadingTick(4, (int)toSkip);
            // The old stream is closed first, so resourceStream stays null on any failure.
            closeResource();
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip may move less than asked, so it loops until the offset is reached.
            for(; toSkip > 0L; toSkip -= in.skip(toSkip))
                ;
            resourceStream = in;
        }
        catch(Exception _ex) { }
    }

    private static void readFully(int offset, int length, byte dest[])
        throws IOException
    {
        do
        {
            if(length <= 0)
                break;
            // read may return fewer bytes than asked, so it loops until j bytes are in.
            int got = resourceStream.read(dest, offset, length);
            offset += got;
            length -= got;
        } while(true);
    }

    private static void skipBytes(long count)
        throws IOException
    {
        for(; count > 0L; count -= resourceStream.skip(count))
            ;
    }

    private static byte[] loadRecordChunk(int file, int offset, int size, byte dest[])
    {
        // The caller's buffer is reused when large enough; use the returned array, which may be
        // longer than k.
        if(dest == null || dest.length < size)
            dest = new byte[size];
        try
        {
            // For example, i = 3 reads "/b3".
            openResource(new StringBuffer("b").append(file).toString(), offset);
            readFully(0, size, dest);
            closeResource();
        }
        catch(IOException _ex) { }
        return dest;
    }

    private static void updateLights()
    {
        boolean lightsOn = false;
        if(active && (saveData[1]) != 0)
            lightsOn = true;
        try
        {
            // The backlight is at full only while active and saveData[1] is non-zero; errors from
            // light control are ignored.
            DeviceControl.setLights(0, lightsOn ? 100 : 0);
        }
        catch(Exception _ex) { }
    }

    private static void clearStrings(int section)
    {
        // Section i spans stringTable[infoTable[823 + i]] up to, not including,
        // infoTable[824 + i].
        for(int n = infoTable[section + 823]; n < infoTable[section + 1 + 823]; n++)
            stringTable[n] = null;

    }

    private static void loadStrings(int part)
    {
        // A present first entry means the section is treated as loaded.
        if(stringTable[infoTable[part + 823]] != null)
            return;
        try
        {
            openResource("l", resourceOffsets[part]);
            for(int n = infoTable[part + 823]; n < infoTable[part + 1 + 823]; n++)
                stringTable[n] = resourceStream.readUTF();

            closeResource();
        }
        catch(Exception _ex) { }
    }

    private static String replacePlaceholder(String text, String value, int index)
    {
        String marker = new StringBuffer("%").append(index).toString();
        int pos;
        // Only the first "%i" is replaced, and with i = 1 "%10" also matches; "%1 of %2" with "3"
        // gives "3 of %2".
        if((pos = text.indexOf(marker)) == -1)
            return text;
        text = new StringBuffer().append(text.substring(0, pos)).append(value).append(text.substring(pos + marker.length(), text.length())).toString();
        return text;
    }

    private static void resetKeys()
    {
        keyQueueLength = 0;
        for(int n = 0; n < 80; n++)
            keysDown[n] = false;

    }

    public final void keyPressed(int keyCode)
    {
        // Waiters on keyLock wake on every press, even for out-of-range codes.
        lastKeyTime = (int)System.currentTimeMillis();
        synchronized(keyLock)
        {
            keyLock.notifyAll();
        }
        // Only key codes -20..59 are queued, shifted by 20 into 0..79 to match keysDown.
        if((keyCode + 20 >= 80) | (keyCode < -20))
            return;
        keyArrived = true;
        // The queue is cleared and pending events are dropped once 19 are held, so slot 19 is
        // never written.
        if(keyQueueLength >= 19)
            resetKeys();
        keyCode += 20;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    public final void keyReleased(int keyCode)
    {
        if((keyCode + 20 >= 80) | (keyCode < -20))
            return;
        keyArrived = true;
        if(keyQueueLength >= 19)
            resetKeys();
        keyCode += 20;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    // Index of c in the character list of glyph font f, or glyph 0 when the font lacks it.
    private static int findGlyph(int f, char c)
    {
        // Font f's characters run from infoTable[42 + f - 3] up to the next font's start, and
        // sit in the list that begins at infoTable[46] (the starts count from 1).
        for(int g = 0; g < infoTable[42 + (f + 1 - 3)] - infoTable[42 + (f - 3)]; g++)
            if(infoTable[45 + (infoTable[42 + (f - 3)] + g)] == c)
                return g;

        return 0;
    }

    // Draws s in glyph font f with its top-left corner at (x, y).
    private static void drawGlyphs(int f, String s, int x, int y)
    {
        for(int i = 0; i < s.length(); i++)
        {
            int g = findGlyph(f, s.charAt(i));
            // Sprite ids are stored plus one, so 0 marks a glyph without an image; its advance
            // still applies. The x- and y-offset tables follow the widths in glyphData.
            short sprite = infoTable[1622 + (infoTable[1619 + (f - 3)] + g)];
            if(sprite > 0)
                drawSprite(sprite - 1, x + glyphData[774 + (infoTable[36 + (f - 3)] + g)], y + glyphData[1548 + (infoTable[39 + (f - 3)] + g)], 20, 0);
            x += glyphData[infoTable[33 + (f - 3)] + g];
        }

    }

    private static void processKeys() {
        for (int n = 0; n < keyQueueLength; n++) {
            int keyIndex = keyQueue[n];
            if (keyQueuePressed[n]) {
                keysDown[keyIndex] = true;
                if (enteringName) {
                    if (keyMatches(keyIndex, 16)) {
                        lastDigit = -1;
                    } else {
                        // Number keys cycle through their letters when pressed again within a second
                        int digitKey;
                        // Only codes 68 to 77 are letter keys. For example, 70 gives key index 2;
                        // anything else gives -1.
                        if ((digitKey = -68 + keyIndex) < 0 || digitKey > 9) {
                            digitKey = -1;
                        }
                        if (digitKey != -1) {
                            if (lastDigit == digitKey && currentTime - letterTime < 1000) {
                                // The cycle wraps at the number of letters on that key, so
                                // letterStarts needs an entry past the last key. With offsets 3
                                // and 6, presses give letters 0, 1, 2, 0.
                                if (++letterCycle == letterStarts[digitKey + 1] - letterStarts[digitKey]) {
                                    letterCycle = 0;
                                }

                                // A repeat press within the window replaces the last character
                                // instead of appending one.
                                if (nameInput.length() > 0) {
                                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                                }

                                nameInput = new StringBuffer().append(nameInput).append((char) letterTable[letterStarts[digitKey] + letterCycle]).toString();
                            } else {
                                letterCycle = 0;
                                // Names hold at most maxNameLength letters. At the limit, a new
                                // letter overwrites the last character.
                                if (nameInput.length() == maxNameLength) {
                                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                                }

                                nameInput = new StringBuffer().append(nameInput).append((char) letterTable[letterStarts[digitKey] + letterCycle]).toString();
                            }

                            letterTime = currentTime;
                            lastDigit = digitKey;
                        } else if (keyMatches(keyIndex, 262162)) {
                            nameDone = true;
                        } else if (keyMatches(keyIndex, 13)) {
                            if (nameInput.length() > 0) {
                                nameInput = nameInput.substring(0, nameInput.length() - 1);
                                letterCycle = 0;
                                // This turns on the underscore cursor drawn after the name on the
                                // entry screen.
                                blinkOn = true;
                            }

                            letterTime = currentTime;
                            // Resetting lastDigit makes the next digit press start a new letter,
                            // even on the same key.
                            lastDigit = -1;
                        }
                    }

                    // While the name is being entered, no other key handling runs for this event.
                    continue;
                }

                if (cursorPosition != 0) {
                    boolean handled;
                    handled = false;
                    if ((cursorPosition & 1) == 1) {
                        if (keyMatches(keyIndex, 131086)) {
                            // Bit 1 of cursorPosition enables these two mappings. A consumed key skips
                            // all further handling for this event.
                            scrollTextLine(4);
                            handled = true;
                        } else if (keyMatches(keyIndex, 131088)) {
                            scrollTextLine(2);
                            handled = true;
                        }
                    }

                    if (handled) {
                        continue;
                    }
                }

                if (!inGame) {
                    handleMenuKey(keyIndex);
                } else {
                    if (dialogActive) {
                        if (mode != 22 && mode != 27) {
                            if (mode == 23 || mode >= 19 && mode <= 22) {
                                if (keyMatches(keyIndex, 262152)) {
                                    finishRound();
                                }
                            } else if (keyMatches(keyIndex, 262152)) {
                                dialogStep = -1;
                                backdropTimer = 0;
                                if (mode == 12) {
                                    runOver = endlessMode;
                                }
                            }

                            if (mode == 12 && !endlessMode && keyMatches(keyIndex, 13)) {
                                dialogStep = -1;
                                backdropTimer = 0;
                                runOver = true;
                            }
                        } else if (pendingPoints == 0 && arcSprite == -1 && awardBannerTime == 0) {
                            closeDialog();
                            enterState(26);
                        } else if (keyMatches(keyIndex, 262152)) {
                            finishRound();
                        }
                    }

                    if (endingMode >= 3) {
                        if (keyMatches(keyIndex, 262152)) {
                            endingMode = 4;
                        }
                    } else if (keyMatches(keyIndex, 13) && 12 != mode) {
                        backPressed = true;
                        // This is the same condition paint uses to draw the soft-key icons, so
                        // Back restarts only while those icons are visible. Change both together.
                        if (levelNumber != 60 || (mode < 18 || mode > 23) && mode != 27 && levelEnd <= 0) {
                            restart();
                        }
                    } else if (!dialogActive && (mode == 0 || 15 == mode) && awardBannerTime == 0) {
                        if (11 != mode) {
                            if (15 == mode && keyMatches(keyIndex, 14)) {
                                advanceState(15);
                            } else if (!endlessMode && keyMatches(keyIndex, 14)) {
                                enterState(10);
                            } else if (!blocksChanged && pieceCell > -1) {
                                if (keyMatches(keyIndex, 131076)) {
                                    moveLeft();
                                }

                                if (keyMatches(keyIndex, 131078)) {
                                    moveRight();
                                }

                                if (keyMatches(keyIndex, 131074)) {
                                    fastDrop = true;
                                }

                                if (keyMatches(keyIndex, 131072)) {
                                    turnPiece();
                                    // Rotating or swapping records the game clock time of the
                                    // move.
                                    lastTurnTime = playTime;
                                }

                                if (keyMatches(keyIndex, 131084)) {
                                    swapSides();
                                    lastTurnTime = playTime;
                                }
                            }
                        }
                    }
                }
            } else if (keysDown[keyIndex]) {
                // A release clears the held state that anyKeyHeld reads.
                keysDown[keyIndex] = false;
            }
        }

        // The queue is emptied once. Every entry up to keyQueueLength must be valid, and b must
        // stay below 80 to index keysDown.
        keyQueueLength = 0;
    }

    // Values of 65536 and above encode (count << 16) | offset into infoTable
    private static boolean anyKeyHeld(int keys) {
        boolean isHeld;
        isHeld = false;
        int n;
        // For example, 0x20005 checks infoTable[5] and infoTable[6]. Entries of 80 or more
        // are treated as not held because keysDown has only 80 slots.
        if (keys >= 65536) {
            for (n = 0; n < keys >> 16; ++n) {
                int key;
                if ((key = infoTable[(keys & '\uffff') + n]) < 80 && keysDown[key]) {
                    isHeld = true;
                    break;
                }
            }
        } else {
            if (keys < 80) {
                isHeld = keysDown[keys];
            } else {
                isHeld = false;
            }
        }

        return isHeld;
    }

    // Values of 65536 and above encode (count << 16) | offset into infoTable
    private static boolean keyMatches(int key, int keys) {
        if (keys < 65536) {
            boolean match = false;
            if (key == keys) {
                match = true;
            }

            return match;
        } else {
            // For example, 131086 is (2 << 16) | 14, so it matches infoTable[14] or
            // infoTable[15].
            for (int i = 0; i < keys >> 16; ++i) {
                if (infoTable[(keys & '\uffff') + i] == key) {
                    return true;
                }
            }

            return false;
        }
    }

    private void renderFrame() {
        // Cleared before the repaint so that waiters see it turn true only when this frame is
        // done.
        frameDrawn = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }
    public final void paint(Graphics g) {
        // Reset on every paint so no font choice carries over from a previous Graphics.
        lastFontStyle = -1;
        // Only paints requested through renderFrame draw anything. System-triggered paints leave
        // the screen as it is.
        if (repaintRequested) {
            repaintRequested = false;
            DirectUtils.getDirectGraphics(g);
            graphics = g;
            if (loadingScreen) {
                if (showLoadingBox) {
                    String s = stringTable[19];

                    // The dots cycle with each banner paint: loadingDots 0, 1, 2 gives 1, 2, 3
                    // dots.
                    for (int dot = 0; dot < 1 + loadingDots % 3; ++dot) {
                        s = new StringBuffer().append(s).append('.').toString();
                    }
                    loadingDots++;
                    int i;
                    // The width is measured with all three dots so the box does not resize as the
                    // dots animate. A quarter is added as padding: a 40 px text gives a 50 px box.
                    int boxWidth = (i = measureText(0, new StringBuffer().append(stringTable[19]).append("...").toString())) + (i >> 2);
                    int fontHeight = fontBoldSmall.getHeight();
                    // The box is twice the font height and is placed around the centre of the 128
                    // px screen. With height 10, it spans y 49 to 69.
                    i = 64 - (fontHeight >> 1) - fontHeight;
                    // A black copy shifted 1 px left and 2 px down is drawn first as a shadow,
                    // then the fill, then the border.
                    graphics.setColor(0);
                    graphics.fillRect(64 - (boxWidth >> 1) - 1, i + 2, boxWidth, fontHeight << 1);
                    graphics.setColor(1010612);
                    graphics.fillRect(64 - (boxWidth >> 1), i, boxWidth, fontHeight << 1);
                    graphics.setColor(16757760);
                    graphics.drawRect(64 - (boxWidth >> 1), i, boxWidth, fontHeight << 1);
                    drawText(0, s, 64 - (measureText(0, new StringBuffer().append(stringTable[19]).append("...").toString()) >> 1), 64, 36);
                    // The banner is drawn only once. Later loading paints draw the loading frame
                    // instead.
                    showLoadingBox = false;
                } else {
                    drawLoading();
                }
            } else if (enteringName) {
                int lineStep = 16;
                int lineY;

                int blockHeight;
                blockHeight = 32 + getFontHeight(3);
                // Shift binds looser than subtraction, so this is (128 - h - blockHeight) / 2. With h = 12,
                // blockHeight = 44 and the three lines sit at y 36, 52 and 68.
                lineY = 128 - getFontHeight(3) - blockHeight >> 1;

                // If the font is taller than the default 16 px step, or the block doesn't fit, the
                // line step becomes the font height.
                if (getFontHeight(3) > 16 || 128 - getFontHeight(3) < blockHeight) {
                    lineStep = getFontHeight(3);
                    blockHeight = lineStep * 2;
                    blockHeight += getFontHeight(3);
                    lineY = 128 - getFontHeight(3) - blockHeight >> 1;
                }

                drawBackground();
                drawText(3, stringTable[134], 64, lineY, 17);
                lineY += lineStep;
                drawText(3, stringTable[135], 64, lineY, 17);
                lineY += lineStep;
                drawText(3, nameInput, 64, lineY, 17);
                if (blinkOn) {
                    // The cursor sits just past the right edge of the centred name.
                    drawText(3, "_", 64 + (measureText(3, nameInput) >> 1), lineY, 20);
                }

                drawLabels(nameLeftLabel, 101);
            } else if (!inGame) {
                paintScreen();
            } else {
                if (fadeTimer == 0) {
                    updateColors();
                }

                fillGradient(28, 0, 72, 128, bgColorTop, bgColorBottom, bgBands);
                drawFloaters();
                drawFloor();
                drawWalls();
                drawBoard();
                drawPopups();
                if (levelNumber != 60 || (mode < 18 || mode > 23) && mode != 27 && levelEnd <= 0) {
                    if (!dialogActive && !endlessMode && 15 != mode) {
                        drawSprite(21, 2, 126, 36, 0);
                    }

                    if (15 != mode && 12 != mode) {
                        drawSprite(22, 126, 126, 40, 0);
                    }
                }

                drawNextPieces();
                if (!endlessMode) {
                    drawScoreBar();
                }

                drawHud();
                if (overlayVisible) {
                    drawDialog();
                }

                if (mode == 19 || mode == 20 || mode == 21 || mode == 22) {
                    if (arcSprite == 0 && mode == 22) {
                        // arcX and arcY are 16.16 fixed point. For example, 0x00400000
                        // is pixel 64.
                        drawText(5, arcText, arcX >> 16, arcY >> 16, 20);
                    }

                    if (arcSprite > 0) {
                        if (mode == 20) {
                            drawSprite(arcSprite, arcX >> 16, arcY >> 16, 36, 0);
                            drawSprite(61, (arcX >> 16) - 7 - -3, (arcY >> 16) - getFontHeight(5) / 2 + 3, 36, 0);
                        } else {
                            drawSprite(arcSprite, arcX >> 16, arcY >> 16, 20, 0);
                        }
                    }
                }

                drawPiece();
                drawParticles();
                if (awardBannerTime > 0) {
                    // messageY carries 11 fractional bits, so 0x20000 draws at y 64.
                    drawText(3, stringTable[25 + messageIndex], 64, messageY >> 11, 33);
                    drawSprite(messageIcon, 64, messageY >> 11, 17, 0);
                }

                // The level-change banner shows only when the level crosses into a new group of
                // ten. For 11, (10/10%3+1)%3 = 2 and (9/10%3+1)%3 = 1, so it shows; for 12 both
                // give 2, so it doesn't.
                if (mode == 2 && ((levelNumber - 1) / 10 % 3 + 1) % 3 != ((levelNumber - 2) / 10 % 3 + 1) % 3) {
                    // levelBannerY carries 14 fractional bits.
                    drawText(4, stringTable[131], 64, levelBannerY >> 14, 33);
                }

                if (mode == 25 && arcSprite != -1) {
                    drawCell(arcSprite, arcX >> 16, arcY >> 16);
                }

                if (endingMode >= 3) {
                    if (endingMode != 4) {
                        paintText(3, 0, endingY >> 11, lineTops[endingLine]);
                    }

                    // After step 3 the whole 128 by 128 screen is blacked out; before that,
                    // overlay frame fadeStep - 1 is drawn.
                    if (fadeStep > 3) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                    } else {
                        drawBackdrop(fadeStep - 1);
                    }
                }

                if (noticeTime > -1) {
                    drawText(3, stringTable[147], 64, noticeTop, 17);
                }

                drawLabels(-1, -1);
                // drawDialog is drawn either early, under the queue and sprites, or last, on top of
                // everything, depending on overlayVisible.
                if (!overlayVisible) {
                    drawDialog();
                }
            }

            // Set only after a requested paint has finished drawing. waitForFrame polls this flag.
            frameDrawn = true;
        }
    }

    // Shows the loading banner and waits until it has been painted
    private static void waitForFrame() {
        // The banner is shown only if the previous frame finished. Otherwise it is skipped without
        // waiting.
        if (frameDrawn) {
            animating = false;
            loadingScreen = true;
            instance.renderFrame();

            while (true) {
                try {
                    Thread.yield();
                } catch (Exception ignored) {
                }

                if (frameDrawn) {
                    // The banner is cleared at once, so the next paint draws normally. Collection
                    // runs only after the banner is on screen.
                    loadingScreen = false;
                    System.gc();
                    break;
                }
            }
        }
    }

    public final void run() {
        initialized = false;
        loadedTable = -1;
        // The first loading frame may be shown at once.
        frameDrawn = true;
        cursorPosition = 0;
        try {
            // "i" holds 2339 bytes of glyph and sound data, then 2396 shorts of tables, then 235
            // ints of resource offsets, in that order.
            openResource("i", 0L);
            glyphData = new byte[2339];
            readFully(0, 2339, glyphData);
            infoTable = new short[2396];
            for (int n = 0; n < 2396; n++) {
                infoTable[n] = resourceStream.readShort();
            }
            resourceOffsets = new int[235];
            for (int n = 0; n < 235; n++) {
                resourceOffsets[n] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException ioException) {}

        // Times are counted from here.
        timeBase = (int) System.currentTimeMillis();
        resetTiming();
        // Stored options, replaced by defaults (sound and light on) when missing or malformed.
        if ((saveData = readRecord("ropt")) == null || saveData.length != 38) {
            saveData = new byte[38];
            for (int n = 0; n < 38; n++) {
                saveData[n] = 0;
            }
            saveData[0] = 1;
            saveData[1] = 1;
        }
        // The sound prompt offers the stored volume, and sound stays off until it is answered.
        promptVolume = saveData[2];
        saveData[0] = 0;
        introRunning = true;
        introStarted = false;
        confirmOpen = false;
        // No start menu, menu title, pause menu or cursor bar is pending yet.
        pendingMenu = -1;
        menuTitle = -1;
        pendingGameMenu = -1;
        cursorBarY = -1;
        loadStrings(0);
        initialized = true;
        loadSpriteSet(0);
        // Later loads show the "Loading" text instead of the squares.
        loadingAsText = true;

        gameLoaded = false;
        inGame = false;
        showLoadingBox = false;
        restart();
        resetKeys();

        while (gameThread != null) {
            updateTiming();

            // The backlight is refreshed every 3000 ms.
            if (clockMillis - lastLightsTime >= 3000L) {
                updateLights();
                lastLightsTime = clockMillis;
            }

            // While the phone has paused the game, nothing updates or draws.
            if (suspended) {
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {}
                continue;
            }

            processKeys();

            boolean frameDue = false;
            if (inGame) {
                if (leaveGame) {
                    // leaving the game: close its dialog, release its resources and return to
                    // the menu
                    closeDialog();
                    infoTable[1545] = 0;
                    infoTable[1617] = 0;
                    levelRecords = null;
                    clearStrings(3);
                    unloadSpriteSet(2);
                    if (audioInitialized) {
                        stopMusic();
                        // Only clips are released; the sounds are read again on the next entry.
                        if (soundsLoaded[0]) {
                            short first = infoTable[1410];
                            short soundTotal = infoTable[1409];
                            for (int s = first; s < first + soundTotal; s++) {
                                if (glyphData[s + 2325] == 2) {
                                    sfxClips[infoTable[s + 1411]] = null;
                                }
                            }
                            soundsLoaded[0] = false;
                        }
                    }
                    if (!endlessMode) {
                        unloadSpriteSet(3);
                        unloadSpriteSet(4);
                        unloadSpriteSet(5);
                    } else {
                        unloadSpriteSet(4);
                    }
                    blocks = null;
                    blockOffsets = null;
                    blockSpeeds = null;
                    nextPieces = null;
                    pieceOffsets = null;
                    levelColors = null;
                    colorUsage = null;
                    leftWalls = null;
                    rightWalls = null;
                    prevRightWalls = null;
                    prevLeftWalls = null;
                    pickupSlots = null;
                    floaters = null;
                    popups = null;
                    bombColors = null;
                    particles = null;
                    awardsPending = null;
                    floorTiles = null;

                    resetTiming();
                    gameLoaded = false;
                    inGame = false;
                    leaveGame = false;
                    restart();
                    resetKeys();
                } else {
                    // ---- game mode ----------------------------------------------------------
                    // Back from the pause menu: a jingle still playing is stopped.
                    if (backPressed) {
                        jinglePlaying = true;
                        stopJingle();
                        backPressed = false;
                    }

                    if (gaugeAnimFrame > -1) {
                        // The difficulty icon change takes 512 ms: the old icon leaves to x 128
                        // and the new one drops from y 0 to gaugeIconY.
                        if ((gaugeAnimFrame += frameDelta) > 512) {
                            gaugeAnimFrame = -1;
                        } else {
                            gaugeAnimX = interpolate(gaugeIconX, 128, gaugeAnimFrame, 512);
                            gaugeAnimY = interpolate(0, gaugeIconY, gaugeAnimFrame, 512);
                        }
                    }

                    // pickupSlots holds three pickups of (type, x, y); type -1 is a free slot and a
                    // type above 0 waits to fly to its place in the next-piece preview. Only the
                    // first waiting one starts in a frame.
                    if (mode != 28 && pickupCount > 0 && arcSprite == -1 && levelEnd == 0) {
                        for (int i = 0; i < 9; i += 3) {
                            if (pickupSlots[i] > 0) {
                                flyingPickup = i / 3;
                                // Pickup types are 33..36, so the tier here is 0..3.
                                pickupTier = pickupSlots[i] - 33;
                                // Slot 0 flies to (60,10), slot 1 to (55,17) and slot 2 to
                                // (69,17), the preview places of drawNextPieces.
                                int slotX = 60;
                                int slotY = 10;
                                if (i / 3 == 1) {
                                    slotX -= 5;
                                    slotY += 7;
                                } else if (i / 3 == 2) {
                                    slotX += 9;
                                    slotY += 7;
                                }
                                mode = 25;
                                startArc(pickupSlots[i + 1], pickupSlots[i + 2], slotX, slotY, pickupSlots[i]);
                                break;
                            }
                        }
                    }

                    // The banner shows the lowest pending award and runs for 3000 ms.
                    if (awardBannerTime == 0 && pendingAwards > 0) {
                        for (int i = 0; i < 19; i++) {
                            if (awardsPending[i]) {
                                shownAward = i;
                                awardsPending[i] = false;
                                break;
                            }
                        }
                        pendingAwards--;
                        startFade(3);
                        awardBannerTime = 3000;
                        // The unlocked picture of award i is sprite 24 + i.
                        messageIcon = 24 + shownAward;
                        messageIndex = shownAward;
                        messageY = 262144;
                        rewardTick = 0;
                    } else {
                        if (!dialogActive && endlessMode && awardBannerTime < 1 && !isGameOver) {
                            endlessTime += frameDelta;
                            unlockAchievement(31, endlessTime);
                            unlockAchievement(32, endlessTime);

                            // every 15 seconds: every fourth step adds a colour, the others speed
                            // up the fall
                            if ((endlessStep + 1) * 15000 < endlessTime) {
                                if (++endlessStep <= 12 && (endlessStep & 3) == 0) {
                                    colorCount++;
                                    for (int i = 0; i < colorCount; i++) {
                                        levelColors[i] = i + 1;
                                    }
                                } else {
                                    baseFallSpeed += 4;
                                }
                            }
                        }

                        if (isGameOver) {
                            int delta = frameDelta;
                            // The flood runs in 20 ms steps from the bottom cell up; one more
                            // cell starts falling each step. blockOffsets is then a position in
                            // 1/4096 px and blockSpeeds a speed, and a cell past y 128 is gone.
                            while (delta > 0) {
                                delta -= 20;
                                for (int cell = 239; cell >= 0; cell--) {
                                    if (blocks[cell] != 0) {
                                        if (blockOffsets[cell] == 0) {
                                            blockOffsets[cell] = 8;
                                            blockSpeeds[cell] = 8;
                                            break;
                                        }
                                        blockSpeeds[cell] += 160;
                                        blockOffsets[cell] += blockSpeeds[cell] * 20;
                                        if (originY + (cell >> 4) * 7 + (blockOffsets[cell] >> 12) + boardShiftY > 128) {
                                            blocks[cell] = 0;
                                            blockOffsets[cell] = 0;
                                        }
                                    }
                                }
                            }
                        }

                        if (fadeTimer > 0) {
                            fadeTimer -= frameDelta;
                            if (fadeMode != 2) {
                                // A triangle: fadeLevel is 256 at the start, 0 halfway and 256
                                // again at the end.
                                if (fadeTimer < fadeDuration >> 1) {
                                    fadeLevel = -(256 * (fadeTimer - (fadeDuration >> 1)) / (fadeDuration >> 1));
                                } else {
                                    fadeLevel = 256 * (fadeTimer - (fadeDuration >> 1)) / (fadeDuration >> 1);
                                }
                            } else {
                                // Mode 2 is a one-way ramp from 256 to 0, ending on the new
                                // colours.
                                fadeLevel = 256 - 256 * (fadeDuration - fadeTimer) / fadeDuration;
                            }

                            // Each channel is base * (256 - w) + fade * w with w = strength *
                            // (256 - fadeLevel) >> 8; red and blue share one product, green has
                            // its own.
                            int strength = 256;
                            // Mode 3 moves the colour further at higher difficulty.
                            if (fadeMode == 3) {
                                strength = 32 + difficulty * 28;
                            }

                            bgColorTop = ((fadeFromTop & 0xff00ff) * (256 - (strength * (256 - fadeLevel) >> 8))
                                    + (colorPrimary & 0xff00ff) * (strength * (256 - fadeLevel) >> 8) & ~0xff00ff | (fadeFromTop & 0xff00)
                                    * (256 - (strength * (256 - fadeLevel) >> 8)) + (colorPrimary & 0xff00) * (strength * (256 - fadeLevel) >> 8) & 0xff0000)
                                    >> 8;
                            bgColorBottom = ((fadeFromBottom & 0xff00ff) * (256 - (strength * (256 - fadeLevel) >> 8))
                                    + (colorSecondary & 0xff00ff) * (strength * (256 - fadeLevel) >> 8) & ~0xff00ff | (fadeFromBottom & 0xff00)
                                    * (256 - (strength * (256 - fadeLevel) >> 8)) + (colorSecondary & 0xff00) * (strength * (256 - fadeLevel) >> 8) & 0xff0000)
                                    >> 8;

                            if (fadeTimer < 1) {
                                fadeTimer = 0;
                                if (awardBannerTime > 0) {
                                    startFade(3);
                                }
                            }

                            if (fadeTimer < 1) {
                                fadeTimer = 0;
                                if (endingMode > 0) {
                                    startFade(4);
                                }
                                if (mode == 12) {
                                    startFade(5);
                                }
                            }
                        }

                        if (streakFade > 0) {
                            // The shown streak shrinks from fadingStreak to 0 over 1024 ms.
                            if ((shownStreak = (streakFade -= frameDelta) * fadingStreak / 1024) < 1) {
                                shownStreak = 0;
                            }
                            if (streakFade < 1) {
                                streakFade = 0;
                                shownStreak = 0;
                            }
                        }

                        // The difficulty bonus lasts 768 ms.
                        if (blinking && (blinkTimer += frameDelta) >= 768) {
                            endDifficultyBonus(false);
                        }

                        if (comboTimer > 0 && (comboTimer -= frameDelta) < 1) {
                            comboTimer = 0;
                        }

                        boardUpdate: {
                            if (awardBannerTime < 1 && !dialogActive && (mode == 0 || mode == 25) && levelEnd == 0) {
                                if (riseDelay != 0) {
                                    if ((riseDelay -= frameDelta) > 0) {
                                        break boardUpdate;
                                    }

                                    riseDelay = 0;

                                    // After the rise delay, values 993..1000 become colours 1..8.
                                    for (int i = 0; i < 240; i++) {
                                        if (blocks[i] > 992 && blocks[i] <= 1000) {
                                            blocks[i] -= 992;
                                        }
                                    }

                                    blocksChanged = true;
                                }

                                // Held keys repeat only while a piece falls and the board is still;
                                // a side move waits until the last slide has finished.
                                if (!blocksChanged && pieceCell > -1) {
                                    if (slideOffset == 0) {
                                        if (anyKeyHeld(131076)) {
                                            moveLeft();
                                        } else if (anyKeyHeld(131078)) {
                                            moveRight();
                                        }
                                    }

                                    if (anyKeyHeld(131074)) {
                                        fastDrop = true;
                                    }

                                    // Flip and swap share one time stamp, so together they repeat
                                    // at most once every 150 ms.
                                    if (anyKeyHeld(131072) && playTime > lastTurnTime + 150) {
                                        turnPiece();
                                        lastTurnTime = playTime;
                                    }
                                    if (anyKeyHeld(131084) && playTime > lastTurnTime + 150) {
                                        swapSides();
                                        lastTurnTime = playTime;
                                    }
                                }

                                if (pieceCell != -1) {
                                    if (fastDrop) {
                                        fallSpeed += frameDelta << 1;
                                    }

                                    // The six piece offsets count toward 0 from either side.
                                    for (int i = 0; i < 6; i++) {
                                        if (pieceOffsets[i] < 0) {
                                            pieceOffsets[i] += frameDelta;
                                            if (pieceOffsets[i] >= 0) {
                                                pieceOffsets[i] = 0;
                                            }
                                        } else if (pieceOffsets[i] > 0) {
                                            pieceOffsets[i] -= frameDelta;
                                            if (pieceOffsets[i] <= 0) {
                                                pieceOffsets[i] = 0;
                                            }
                                        }
                                    }

                                    // The side slide returns to 0 at 384 a ms.
                                    if (slideOffset > 0) {
                                        if ((slideOffset -= frameDelta * 384) < 0) {
                                            slideOffset = 0;
                                        }
                                    } else if (slideOffset < 0 && (slideOffset += frameDelta * 384) > 0) {
                                        slideOffset = 0;
                                    }

                                    int divisor;
                                    // Frames of 167 ms or more fall by a fraction of their length.
                                    if ((divisor = frameDelta * 384 / 32000) < 1) {
                                        divisor = 1;
                                    }

                                    // A row is 32000; a long frame may move the piece several rows.
                                    dropOffset -= frameDelta * fallSpeed / divisor;

                                    while (dropOffset <= 0) {
                                        dropOffset += 32000;

                                        if (isPieceBlocked(pieceCell += 16)) {
                                            // landing: try sliding off to a free side first
                                            if (!fastDrop && !isPieceBlocked(pieceCell - 1)) {
                                                slideOffset += 32000;
                                                pieceCell--;
                                                continue;
                                            }
                                            if (!fastDrop && !isPieceBlocked(pieceCell + 1)) {
                                                slideOffset -= 32000;
                                                pieceCell++;
                                                continue;
                                            }

                                            pieceCell -= 16;
                                            // The side cells sit one row below (pieceTurn 1) or
                                            // above (-1), at 15 and 17 along pieceTurn; nextPieces[1]
                                            // stays on the left and nextPieces[2] on the right. The
                                            // remaining slide passes to each cell, up to 112.
                                            blocks[pieceCell] = nextPieces[0];
                                            blockSpeeds[pieceCell] = slideOffset * 112 / 32000;
                                            blockOffsets[pieceCell] = 0;
                                            blockSpeeds[pieceCell + pieceTurn * 15] = slideOffset * 112 / 32000;
                                            blockOffsets[pieceCell + pieceTurn * 15] = 0;
                                            blockSpeeds[pieceCell + pieceTurn * 17] = slideOffset * 112 / 32000;
                                            blockOffsets[pieceCell + pieceTurn * 17] = 0;

                                            if (pieceTurn == -1) {
                                                blocks[pieceCell + pieceTurn * 15] = nextPieces[2];
                                                blocks[pieceCell + pieceTurn * 17] = nextPieces[1];
                                            } else {
                                                blocks[pieceCell + pieceTurn * 15] = nextPieces[1];
                                                blocks[pieceCell + pieceTurn * 17] = nextPieces[2];
                                            }

                                            landedCell = pieceCell;
                                            pieceCell = -1;
                                            blocksChanged = true;
                                            break;
                                        }
                                    }
                                }

                                if (blocksChanged) {
                                    blocksChanged = false;

                                    int clearedCount = 0;
                                    int sumX = 0;
                                    int sumY = 0;
                                    int waiting = 0;

                                    // While any cell counts toward its pop, nothing else ages,
                                    // slides or falls.
                                    for (int i = 239; i >= 0; i--) {
                                        if (blockOffsets[i] < 0) {
                                            waiting = 1;
                                            break;
                                        }
                                    }

                                    int poppedCount = 0;
                                    for (int i = 239; i >= 0; i--) {
                                        // Colours 1..24, marked (negative) cells and specials
                                        // 33..39 age and move; walls and the rest stay.
                                        if (blocks[i] > 0 && blocks[i] < 25 || blocks[i] < 0 || blocks[i] >= 33 && blocks[i] <= 39) {
                                            if (blockOffsets[i] > 0 && waiting == 0) {
                                                blockOffsets[i] -= frameDelta;
                                                blocksChanged = true;
                                                if (blockOffsets[i] < 0) {
                                                    blockOffsets[i] = 0;
                                                }
                                            } else if (blockOffsets[i] < 0) {
                                                // Cells passing -400 this frame start their pop;
                                                // their number picks the sound.
                                                if (blockOffsets[i] <= -400 && blockOffsets[i] + frameDelta > -400 && abs(blocks[i]) < 33) {
                                                    poppedCount++;
                                                }

                                                blockOffsets[i] += frameDelta;
                                                blocksChanged = true;

                                                // Specials 34 and 35 go off 200 ms early.
                                                if (blockOffsets[i] >= 0 || blocks[i] > 33 && blocks[i] < 37 && blockOffsets[i] >= -200) {
                                                    clearedCount++;
                                                    sumX += cellX(i);
                                                    sumY += cellY(i) + boardShiftY;

                                                    int clearCell = 1;
                                                    if (blocks[i] == 36) {
                                                        clearCell = 0;
                                                    }

                                                    if (blocks[i] >= 33 && blocks[i] < 37) {
                                                        int activeCell = blocks[i];
                                                        specialPopped = true;
                                                        int hitCells = 0;
                                                        int keyCell = 0;

                                                        // In mode 2 the key is put back after the
                                                        // blast, so no blast removes it.
                                                        if (levelType == 2) {
                                                            for (int c = 0; c < 240; c++) {
                                                                if (blocks[c] == 39) {
                                                                    keyCell = c;
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        switch (activeCell) {
                                                            case 34:
                                                                // blast: a diamond of rows -2..2 around
                                                                // the cell, the outer ring 80 ms later
                                                                playSound(10, 1, 1);
                                                                for (int dy = -2; dy < 3; dy++) {
                                                                    for (int dx = abs(dy) - 4; dx <= -(abs(dy) - 4); dx++) {
                                                                        int cell = i + dx + (dy << 4);
                                                                        // each diamond row stays in its own board row
                                                                        int rowStart = (i + (dy << 4)) / 16 << 4;

                                                                        if (cell >= rowStart && cell < rowStart + 16 && cell < 240
                                                                                && isAlternateCell(cell) && blocks[cell] != 100
                                                                                && (blocks[cell] < 33 || blocks[cell] >= 37)) {
                                                                            int val = 1;
                                                                            if (abs(dy) < 2 && abs(dx) < 3) {
                                                                                val = 0;
                                                                            }
                                                                            if (blocks[cell] != 0) {
                                                                                hitCells++;
                                                                            }
                                                                            if (blocks[cell] < 0) {
                                                                                blocks[cell] = 0;
                                                                            }
                                                                            blocks[cell] = -abs(blocks[cell]) - 10000;
                                                                            blockOffsets[cell] = -400 - val * 80;
                                                                        }
                                                                    }
                                                                }
                                                                spawnFlash(cellX(i), cellY(i) + boardShiftY, 600);
                                                                break;
                                                            case 35:
                                                                {
                                                                    // column blast: three columns wide,
                                                                    // down and then up, 40 ms a row
                                                                    playSound(11, 1, 1);
                                                                    int fromCol = -1;
                                                                    if ((i & 0xf) - 1 < 0) {
                                                                        fromCol = 0;
                                                                    }
                                                                    int toCol = 1;
                                                                    if ((i & 0xf) + 1 > 15) {
                                                                        toCol = 0;
                                                                    }
                                                                    int depth = 0;
                                                                    for (int cell = i; cell < 240; cell += 16) {
                                                                        depth++;
                                                                        for (int dx = fromCol; dx <= toCol; dx++) {
                                                                            if (isAlternateCell(cell + dx) && blocks[cell + dx] != 100
                                                                                    && (blocks[cell + dx] < 33
                                                                                    || blocks[cell + dx] >= 37)) {
                                                                                if (blocks[cell + dx] != 0) {
                                                                                    hitCells++;
                                                                                }
                                                                                if (blocks[cell + dx] < 0) {
                                                                                    blocks[cell + dx] = 0;
                                                                                }
                                                                                blocks[cell + dx] = -abs(blocks[cell + dx]) - 10000;
                                                                                blockOffsets[cell + dx] = -400 - depth * 40;
                                                                            }
                                                                        }
                                                                    }
                                                                    int height = 0;
                                                                    // The upward pass also marks the blast
                                                                    // cell and stops above row 2.
                                                                    for (int cell = i; cell > 32; cell -= 16) {
                                                                        height++;
                                                                        for (int dx = fromCol; dx <= toCol; dx++) {
                                                                            if (isAlternateCell(cell + dx) && blocks[cell + dx] != 100) {
                                                                                if (blocks[cell + dx] != 0) {
                                                                                    hitCells++;
                                                                                }
                                                                                if (blocks[cell + dx] < 0) {
                                                                                    blocks[cell + dx] = 0;
                                                                                }
                                                                                blocks[cell + dx] = -abs(blocks[cell + dx]) - 10000;
                                                                                blockOffsets[cell + dx] = -400 - height * 40;
                                                                            }
                                                                        }
                                                                    }
                                                                    spawnDiagonalShot(cellX(i), cellY(i) + boardShiftY, cellX(i), 128, 0, 533);
                                                                    spawnDiagonalShot(cellX(i), cellY(i) + boardShiftY, cellX(i), 0, 0, 533);
                                                                    break;
                                                                }
                                                            case 36:
                                                                {
                                                                    // colour bomb: every cell of the queued
                                                                    // colours pops with the bomb after 1400 ms
                                                                    playSound(13, 1, 1);
                                                                    int round = 0;
                                                                    blocks[i] = -20036;
                                                                    blockOffsets[i] = -1400;
                                                                    // One round per queued colour, oldest
                                                                    // first, up to the first empty slot.
                                                                    for (; round < 8 && (matchedColor = bombColors[0]) != 0; round++) {
                                                                        for (int q = 0; q < 7; q++) {
                                                                            bombColors[q] = bombColors[q + 1];
                                                                        }
                                                                        bombColors[7] = 0;
                                                                        for (int cell = 0; cell < 240; cell++) {
                                                                            // values 3, 11 and 19 are all colour 3
                                                                            if (abs(blocks[cell]) > 0 && abs(blocks[cell]) < 33
                                                                                    && (abs(blocks[cell]) - 1) % 8 == matchedColor - 1) {
                                                                                hitCells++;
                                                                                blocks[cell] = -abs(blocks[cell]) - 20000;
                                                                                blockOffsets[cell] = -1400;
                                                                                spawnSideShot(cellX(i), cellY(i) + boardShiftY, cellX(cell), cellY(cell) + boardShiftY, 0);
                                                                            }
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                            default:
                                                                break;
                                                        }

                                                        if (levelType == 2) {
                                                            blocks[keyCell] = 39;
                                                            blockOffsets[keyCell] = 0;
                                                        }

                                                        if (hitCells != 0) {
                                                            sumX *= hitCells;
                                                            sumY *= hitCells;
                                                            clearedCount += hitCells;
                                                        }
                                                    }

                                                    // A blast-marked cell was counted as a hit when
                                                    // it was marked, so its pop takes itself out.
                                                    if (blocks[i] <= -10000) {
                                                        clearedCount--;
                                                        sumX -= cellX(i);
                                                        sumY -= cellY(i) + boardShiftY;
                                                    }

                                                    // The gauge drains from the next frame on; 0
                                                    // means not scheduled.
                                                    if (!endlessMode && !timeUp && drainStart == 0) {
                                                        drainStart = playTime + 1;
                                                    }

                                                    if (clearCell != 0) {
                                                        spawnBurst(cellX(i), cellY(i) + boardShiftY, 0, -2048, 0, 1024, 300);
                                                        blockOffsets[i] = 0;
                                                        blockSpeeds[i] = 0;
                                                        blocks[i] = 0;
                                                    }
                                                }
                                            }

                                            if (blockSpeeds[i] > 0 && waiting == 0) {
                                                blockSpeeds[i] -= frameDelta;
                                                blocksChanged = true;
                                                if (blockSpeeds[i] < 0) {
                                                    blockSpeeds[i] = 0;
                                                }
                                            } else if (blockSpeeds[i] < 0 && waiting == 0) {
                                                blockSpeeds[i] += frameDelta;
                                                blocksChanged = true;
                                                if (blockSpeeds[i] > 0) {
                                                    blockSpeeds[i] = 0;
                                                }
                                            }

                                            // settled cell: let it fall straight, then diagonally
                                            if (blockOffsets[i] == 0 && blockSpeeds[i] == 0 && blocks[i] != 0 && waiting == 0) {
                                                int firstSide = -2;
                                                int secondSide = 2;
                                                if ((landedCell & 0xf) == 2) {
                                                    secondSide = -2;
                                                    firstSide = 2;
                                                }
                                                int firstStep = -1;
                                                int secondStep = 1;
                                                if ((landedCell & 0xf) == 2) {
                                                    secondStep = -1;
                                                    firstStep = 1;
                                                }
                                                // Straight down, then the two diagonal moves, and on
                                                // cells of equal row and column parity the side steps;
                                                // a piece landed in column 2 turns the sides round.
                                                if (canMoveCell(i, 0)) {
                                                    moveCell(i, 0);
                                                } else if (canMoveCell(i, firstSide)) {
                                                    moveCell(i, firstSide);
                                                } else if (canMoveCell(i, secondSide)) {
                                                    moveCell(i, secondSide);
                                                } else if ((i >> 4 & 1) == 0 && (i & 1) == 0
                                                        || (i >> 4 & 1) == 1 && (i & 1) == 1) {
                                                    if (canMoveCell(i, firstStep)) {
                                                        moveCell(i, firstStep);
                                                    } else if (canMoveCell(i, secondStep)) {
                                                        moveCell(i, secondStep);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // 4..5 cells starting their pop give one sound, 6..7 another,
                                    // any other count a third.
                                    if (poppedCount != 0) {
                                        if (poppedCount > 3 && poppedCount < 6) {
                                            playSound(5, 1, 1);
                                        } else if (poppedCount > 5 && poppedCount < 8) {
                                            playSound(8, 1, 1);
                                        } else {
                                            playSound(9, 1, 1);
                                        }
                                    }

                                    if (clearedCount != 0) {
                                        matchX = sumX / clearedCount;
                                        matchY = sumY / clearedCount;

                                        bonusCheck: {
                                            // Five or more cells without a special leave a pickup
                                            // in a free slot: 5 gives type 0, 6 type 1, 7 type 2,
                                            // 8 or more type 3.
                                            if (!specialPopped && clearedCount >= 5 && pickupCount < 3) {
                                                int bonusType = 0;
                                                if (clearedCount >= 8) {
                                                    bonusType = 3;
                                                } else if (clearedCount == 7) {
                                                    bonusType = 2;
                                                } else if (clearedCount == 6) {
                                                    bonusType = 1;
                                                } else if (clearedCount == 5) {
                                                    bonusType = 0;
                                                }

                                                // In endless play the highest tier reached caps
                                                // the type; with none there is no pickup.
                                                if (endlessMode) {
                                                    if (saveData[11] == 0) {
                                                        break bonusCheck;
                                                    }
                                                    if (saveData[11] <= bonusType) {
                                                        bonusType = saveData[11] - 1;
                                                    }
                                                }

                                                for (int s = 0; s < 9; s += 3) {
                                                    if (pickupSlots[s] == -1) {
                                                        pickupsWaiting = true;
                                                        pickupSlots[s] = bonusType + 33;
                                                        pickupSlots[s + 1] = matchX;
                                                        pickupSlots[s + 2] = matchY;
                                                        pickupCount++;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if ((levelBonus -= clearedCount) < 1) {
                                            levelBonus = 0;
                                        }
                                        gaugeDrain += clearedCount;

                                        // For example 4 cells at chain 1 and difficulty 2 give
                                        // 4 * 20 * 1 * 2 = 160 points.
                                        int points = clearedCount * 20 * chainCount * difficulty;
                                        pendingPoints += points;
                                        scoreDrift += pendingPoints * 5;
                                        int popupValue = points;
                                        // Popups keep the timer at p, x << 16 at p + 20, y << 16
                                        // at p + 40 and the value at p + 60; with 20 up, a new one
                                        // is dropped.
                                        if (popupCount != 20) {
                                            if (timeUp) {
                                                popupValue = 0;
                                            }
                                            popups[popupCount] = 1500;
                                            popups[popupCount + 20] = matchX << 16;
                                            popups[popupCount + 40] = matchY << 16;
                                            popups[popupCount + 60] = popupValue;
                                            popupCount++;
                                        }

                                        // total cleared cells, big-endian in option bytes 13..16
                                        int totalCleared = clearedCount + ((saveData[13] & 0xff) << 24 | (saveData[14] & 0xff) << 16
                                                | (saveData[15] & 0xff) << 8 | saveData[16] & 0xff);
                                        saveData[13] = (byte) (totalCleared >> 24);
                                        saveData[14] = (byte) (totalCleared >> 16);
                                        saveData[15] = (byte) (totalCleared >> 8);
                                        saveData[16] = (byte) totalCleared;
                                        unlockAchievement(33, totalCleared);
                                        unlockAchievement(34, totalCleared);
                                    }
                                } else if (pieceCell == -1) {
                                    int matched = 0;
                                    int specialFound = 0;
                                    int strongSpecial = 0;
                                    int groupCount = 0;
                                    // A group of four or more pops; each further group this pass
                                    // pops 400 ms after the one before.
                                    for (int i = 0; i < 240; i++) {
                                        if (blocks[i] > 0 && blocks[i] < 33) {
                                            matchedColor = 0;
                                            if (countConnectedTiles(i, blocks[i]) >= 4) {
                                                for (int other = 0; other < 240; other++) {
                                                    // the group just found is negative with offset 0
                                                    if (blocks[other] < 0 && blockOffsets[other] >= 0) {
                                                        blockOffsets[other] = -400 - groupCount * 400;
                                                    }
                                                    // Specials in the group turn positive again with
                                                    // the same delay; any but 33 puts every pop of this
                                                    // pass on one timing.
                                                    if (-blocks[other] < 37 && -blocks[other] >= 33) {
                                                        if (-blocks[other] != 33) {
                                                            strongSpecial = 1;
                                                        }
                                                        startFade(2);
                                                        specialPopped = true;
                                                        blocks[other] = -blocks[other];
                                                        specialFound = 1;
                                                        blockOffsets[other] = -400 - groupCount * 400;
                                                    }
                                                }
                                                matched = 1;
                                                groupCount++;
                                                // The group's colour is queued for a colour bomb.
                                                if (matchedColor != 0) {
                                                    for (int q = 0; q < 8; q++) {
                                                        if (bombColors[q] == 0) {
                                                            bombColors[q] = matchedColor;
                                                            break;
                                                        }
                                                    }
                                                }
                                                comboTimer = 1024;
                                                if (!timeUp) {
                                                    // The fourth group in a row starts the bonus,
                                                    // once while it lasts, and raises the difficulty
                                                    // up to 8; the icon changes only when it rose.
                                                    if (++chainStreak >= 4 && !blinking) {
                                                        comboTimer = 0;
                                                        startFade(7);
                                                        blinkTimer = 0;
                                                        shownStreak = 4;
                                                        blinking = true;
                                                        if (++difficulty > 8) {
                                                            difficulty = 8;
                                                            continue;
                                                        }
                                                        gaugeAnimFrame = 0;
                                                    }
                                                    continue;
                                                }
                                                chainStreak = 0;
                                                continue;
                                            }
                                            // A smaller group turns back to positive.
                                            for (int other = 0; other < 240; other++) {
                                                if (blocks[other] < 0 && blockOffsets[other] == 0 || -blocks[other] < 37 && -blocks[other] >= 33) {
                                                    blocks[other] = -blocks[other];
                                                }
                                            }
                                        }
                                    }

                                    // A strong special pops everything together; otherwise the
                                    // specials wait for the last group.
                                    if (specialFound != 0) {
                                        for (int i = 0; i < 240; i++) {
                                            if (strongSpecial != 0) {
                                                if (blockOffsets[i] <= -400) {
                                                    blockOffsets[i] = -400;
                                                }
                                            } else if (blocks[i] < 37 && blocks[i] >= 33 && blockOffsets[i] <= -400) {
                                                blockOffsets[i] = -400 - 400 * (groupCount - 1);
                                            }
                                        }
                                    }

                                    // A match means another settle and match round; the chain
                                    // count multiplies the points.
                                    if (matched != 0) {
                                        chainCount++;
                                        blocksChanged = true;
                                        chainMatched = true;
                                    } else {
                                        if (levelType != 0) {
                                            blocksChanged = updateLevelColors();
                                        }
                                        if (!blocksChanged && mode != 2) {
                                            int levelDone;
                                            goalCheck: {
                                                // Endless never ends this way; mode 2 ends when the
                                                // key reaches the bottom row, the others when no
                                                // colour 1..32 is left.
                                                if (levelType == 0) {
                                                    levelDone = 0;
                                                } else if (levelEnd != 1) {
                                                    if (levelType == 2) {
                                                        for (int c = 0; c < 16; c++) {
                                                            if (blocks[240 - c - 1] == 39) {
                                                                levelDone = 1;
                                                                break goalCheck;
                                                            }
                                                        }
                                                        levelDone = 0;
                                                    } else {
                                                        for (int c = 239; c >= 0; c--) {
                                                            if (blocks[c] > 0 && blocks[c] < 33) {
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

                                            // levelEnd 1 starts the clearing at the level end.
                                            if (levelDone != 0) {
                                                nextPieces[3] = 0;
                                                nextPieces[4] = 0;
                                                nextPieces[5] = 0;
                                                levelEnd = 1;
                                                arcSprite = -1;
                                                for (int s = 0; s < 9; s += 3) {
                                                    pickupSlots[s] = -1;
                                                }
                                                mode = 0;
                                                pickupCount = 0;
                                            } else if (pieceCell == -1 && !blocksChanged) {
                                                int rose;
                                                if (timedCellsLeft && !timedStepDone) {
                                                    timedStepDone = true;
                                                    timedCellsLeft = false;
                                                    int reached = 0;
                                                    // Timed cells above 1000 count down by 8 a spawn;
                                                    // one reaching 1000 starts the 700 ms rise.
                                                    for (int c = 0; c < 240; c++) {
                                                        if (blocks[c] > 1000) {
                                                            blocks[c] -= 8;
                                                            if (blocks[c] <= 1000) {
                                                                reached = 1;
                                                            } else {
                                                                timedCellsLeft = true;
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
                                                            // top rows free: the next piece starts
                                                            // at cell 24 (row 1, column 8)
                                                            for (int s = 0; s < 9; s += 3) {
                                                                pickupSlots[s] = -1;
                                                            }
                                                            specialPopped = false;
                                                            slideOffset = 0;
                                                            pieceTurn = 1;
                                                            blocksChanged = false;
                                                            timedStepDone = false;
                                                            for (int s = 0; s < 6; s++) {
                                                                pieceOffsets[s] = 0;
                                                            }
                                                            pieceCell = 24;
                                                            dropOffset = 32000;
                                                            fallSpeed = baseFallSpeed;
                                                            fastDrop = false;
                                                            for (int s = 0; s < 3; s++) {
                                                                nextPieces[s] = nextPieces[s + 3];
                                                                nextPieces[s + 3] = levelColors[randomInt() % colorCount];
                                                            }
                                                            // A drop without a match shows the streak
                                                            // fading for 1024 ms and ends it.
                                                            if (!chainMatched) {
                                                                if (chainStreak > 0) {
                                                                    streakFade = 1024;
                                                                    fadingStreak = shownStreak = chainStreak;
                                                                }
                                                                chainStreak = 0;
                                                            }
                                                            resumeSave = false;
                                                            chainMatched = false;
                                                            chainCount = 0;
                                                            break;
                                                        }
                                                        // A cell in the top three rows blocks the
                                                        // spawn: the board floods and the game ends.
                                                        if (blocks[c] != 0 && blocks[c] != 100) {
                                                            levelNumber--;
                                                            isGameOver = true;
                                                            startFade(5);
                                                            enterState(12);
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

                        if (endingMode >= 3) {
                            // The ending text rises 12.8/2048 px per ms; each line that passes
                            // is counted, and after the last one the screen fades out in four
                            // steps of 256 ms.
                            endingY -= (frameDelta << 7) / 10;
                            if (endingMode == 4) {
                                if ((fadeStep = (fadeTime += frameDelta) / 256 + 1) > 4) {
                                    fadeStep = 4;
                                    endingMode = 0;
                                    advanceState(15);
                                }
                            } else if (endingY >> 11 < -getFontHeight(3)) {
                                if (++endingLine >= lineCount) {
                                    endingMode = 4;
                                }
                                endingY += getFontHeight(3) << 11;
                            }
                        }

                        if (awardBannerTime == 0) {
                            if (endlessMode) {
                                stepMotion();
                            } else {
                                if (mode == 2) {
                                    int step = 128 * frameDelta;
                                    // The next level scrolls in at 125 px a second until the
                                    // board offset passes 0.
                                    boardShiftY = ((cameraOffset -= step) >> 10) + (128 + 14 * (gapRows + 1) - 2);
                                    if ((cameraOffset >> 10) + (128 + 14 * (gapRows + 1) - 2) < 0) {
                                        advanceState(2);
                                        // The banner of the next new area starts at the bottom.
                                        levelBannerY = 128 << 14;
                                    }
                                    // A new area's banner rises in the last quarter of the scroll.
                                    if (((levelNumber - 1) / 10 % 3 + 1) % 3 != ((levelNumber - 2) / 10 % 3 + 1) % 3
                                            && abs(cameraOffset >> 10) > 6 * (128 + 14 * (gapRows + 1) - 2) / 8) {
                                        levelBannerY -= step << 14 >> 10;
                                    }
                                }
                                if (mode == 1) {
                                    advanceState(1);
                                }
                                // the gauge drains by the cleared count over half a second
                                if (gaugeDrain > 0 && playTime >= drainStart && drainStart != 0) {
                                    if ((drainDone += (gaugeDrain * frameDelta << 10) / 512) >> 10 >= gaugeDrain) {
                                        progress = (gaugeLeft -= gaugeDrain) * 50 / gaugeFull;
                                        drainDone = 0;
                                        gaugeDrain = 0;
                                        drainStart = 0;
                                        if (gaugeLeft < 1) {
                                            gaugeLeft = 0;
                                            progress = 0;
                                            noticeTime = 0;
                                            payPendingPoints(true);
                                            timeUp = true;
                                        }
                                    } else {
                                        int remaining = ((gaugeLeft << 10) - drainDone) * 50;
                                        progress = (remaining >> 10) / gaugeFull;
                                    }
                                }
                                if (mode == 19) {
                                    if (tallyTimer > 0) {
                                        if ((tallyTimer -= frameDelta) <= 0) {
                                            tallyTimer = 0;
                                            enterState(20);
                                        }
                                    } else {
                                        int previousDrain = gaugePaid;
                                        // What is left of the gauge drains in about 1700 ms and
                                        // pays 25 points a unit.
                                        gaugePaid -= (gaugeLeft * frameDelta << 10) / 1700;
                                        if (gaugeLeft + (gaugePaid >> 10) > 0 && gaugeLeft > 0) {
                                            bonusAmount += (previousDrain - gaugePaid) * 25 >> 10;
                                            progress = (gaugeLeft + (gaugePaid >> 10)) * 50 / gaugeFull;
                                        } else {
                                            bonusAmount = gaugeLeft * 25;
                                            gaugeLeft = 0;
                                            progress = 0;
                                            tallyTimer = 512;
                                        }
                                    }
                                }
                                if (mode == 21) {
                                    if ((tallyTimer -= frameDelta) < 0) {
                                        advanceState(21);
                                    }
                                } else {
                                    if (floorTimer > -1) {
                                        // One floor tile leaves every 800 / floorTileCount ms, three
                                        // ints a tile, and each moves left 128/512 px a ms.
                                        floorTilesOut = (floorTimer += frameDelta) / (800 / floorTileCount) * 3;
                                        for (int b = 0; b < floorTileCount * 3; b += 3) {
                                            if (floorTilesOut > b) {
                                                floorTiles[b] -= 128 * frameDelta;
                                            }
                                        }
                                        if (floorTiles[(floorTileCount - 1) * 3] < 0) {
                                            advanceState(26);
                                            floorTilesOut = 0;
                                            floorTimer = -1;
                                        }
                                    }
                                    // An arc cut short by finishRound has paid its bonus
                                    // already and is not stepped again.
                                    if ((mode == 25 || mode == 20 || mode == 22) && arcSprite != -1) {
                                        stepMotion();
                                    }
                                    if (mode == 22 && pendingPoints == 0 && arcSprite == -1 && awardBannerTime == 0) {
                                        mode = 27;
                                    }
                                }
                            }
                        }

                        if (levelEnd == 1) {
                            // The level is clear once only 0, 100 and 39 cells are left; the
                            // others pop after 400 ms plus a random part.
                            int cleared = 1;
                            for (int c = 0; c < 240; c++) {
                                if (blocks[c] != 0 && blocks[c] != 100 && blocks[c] != 39) {
                                    cleared = 0;
                                    if (blockOffsets[c] == 0) {
                                        blocks[c] = -blocks[c];
                                        blockOffsets[c] = -400 - randomInt() % 600;
                                    } else {
                                        blockOffsets[c] += frameDelta;
                                        if (blockOffsets[c] >= 0) {
                                            blockOffsets[c] = 0;
                                            blocks[c] = 0;
                                        }
                                    }
                                }
                            }

                            if (cleared != 0) {
                                cleared = 1;
                                for (int c = 0; c < 240; c++) {
                                    if (blocks[c] == 39) {
                                        cleared = 0;
                                        // The key rises out of the board, four times faster than
                                        // its offset alone, and is gone 9 px above the top.
                                        blockOffsets[c] += frameDelta << 2;
                                        int keyY = cellY(c) - 7 * blockOffsets[c] / 150;
                                        if (keyY < -9) {
                                            cleared = 1;
                                            blocks[c] = 0;
                                            blockOffsets[c] = 0;
                                        }
                                        break;
                                    }
                                }
                            }

                            if (cleared != 0 && comboTimer == 0 && streakFade == 0 && popupCount == 0) {
                                int newAwards = 0;
                                // Every tenth level checks the area awards: level 10 uses 17 and
                                // 23, level 20 uses 18 and 24, and so on.
                                if (levelNumber % 10 == 0 || levelNumber == 60) {
                                    if (unlockAchievement(17 + ((levelNumber - 1) / 10 + 1) - 1, areaPoints)) {
                                        newAwards++;
                                    }
                                    if (unlockAchievement(23 + ((levelNumber - 1) / 10 + 1) - 1, areaPoints)) {
                                        newAwards++;
                                    }
                                    if (startLevel == 0 && levelNumber == 60 && unlockAchievement(35, 0)) {
                                        newAwards++;
                                    }
                                    areaPoints = 0;
                                }
                                // With a new award the level ends once its banners are done.
                                if (newAwards == 0) {
                                    enterState(23);
                                }
                                levelEnd = 2;
                            }
                        }

                        if (awardBannerTime > 0) {
                            awardBannerTime -= frameDelta;
                            rewardTick += frameDelta;
                            // messageY drops by 74 * 2048 over the first 800 ms, holds, and drops
                            // by 64 * 2048 more in the last 800 ms.
                            if (awardBannerTime > 2200) {
                                messageY -= (74 * frameDelta << 11) / 800;
                            } else if (awardBannerTime < 800) {
                                messageY -= (64 * frameDelta << 11) / 800;
                            } else {
                                messageY = 110592;
                            }

                            if (rewardTick > 256) {
                                rewardTick = 0;
                            }

                            if (awardBannerTime < 1) {
                                awardBannerTime = 0;
                                if (levelEnd == 2 && pendingAwards < 1) {
                                    enterState(23);
                                }
                            }
                        }

                        for (int p = 0; p < popupCount; p++) {
                            popups[p] -= frameDelta;
                            if (popups[p] < 0) {
                                // expired: the last popup moves into this slot
                                popupCount--;
                                for (int field = 0; field < 4; field++) {
                                    popups[p + field * 20] = popups[popupCount + field * 20];
                                }
                            } else {
                                // The popup rises 2048/65536 px a ms, about 47 px in its 1500 ms.
                                popups[p + 40] += frameDelta * -2048;
                            }
                        }

                        if (noticeTime > -1) {
                            noticeTime += frameDelta;
                            // The notice rises from y 128 to above the top in 3000 ms.
                            noticeTop = interpolate(128, -getFontHeight(3), noticeTime, 3000);
                            if (noticeTime >= 3000) {
                                noticeTime = -1;
                            }
                        }

                        payPendingPoints(false);
                    }

                    if (dialogActive) {
                        if (backdropTimer > -1) {
                            backdropTimer += frameDelta;
                            if (dialogOpening == 1) {
                                // Opening steps the backdrop through frames 0..3, 64 ms each;
                                // closing goes back down over 256 ms.
                                if ((backdropFrame = backdropTimer / 64) > 3) {
                                    backdropTimer = -1;
                                    backdropFrame = 3;
                                    dialogOpening = 0;
                                }
                            } else {
                                if ((backdropFrame = (256 - backdropTimer) / 64) > 3) {
                                    backdropFrame = 3;
                                }
                                if (backdropFrame < 1) {
                                    backdropTimer = -1;
                                    backdropFrame = 0;
                                }
                            }
                        }

                        // The box slides down from above the screen at half a pixel a ms, an odd
                        // ms kept for the next frame; once it is in place the dialog counts as
                        // open (2).
                        if (dialogY < dialogTargetY) {
                            dialogY += (dialogTimer += frameDelta) >> 1;
                            dialogTimer &= 1;
                            if (dialogY >= dialogTargetY) {
                                dialogY = dialogTargetY;
                                if (dialogStep == 1) {
                                    dialogStep = 2;
                                }
                            }
                        }

                        int dialogOffset = 0;
                        if (dialogStep == -1) {
                            closeDialog();
                            if (mode >= 3) {
                                advanceState(mode);
                            }
                        }

                        if (dialogStep == 2 && mode == 23) {
                            enterState(19);
                        }

                        // Text of more than one page sits 9 px lower in its box.
                        if (boxPages > 1) {
                            dialogOffset += 9;
                        }
                        dialogOffset += 7;
                        setTextPosition(12, dialogY + dialogOffset);
                    }

                    // Sparks and shots fly on, and the floating objects rise; a slot whose
                    // object has left the top is filled again.
                    for (int i = 0; i < particleCount; i++) {
                        particles[i] += particles[i + 800] * frameDelta;
                        particles[i + 400] += particles[i + 1200] * frameDelta;
                        particles[i + 800] += particles[i + 1600] * frameDelta >> 8;
                        particles[i + 1200] += particles[i + 2000] * frameDelta >> 8;
                        if ((particles[i + 2800] -= frameDelta) <= 0) {
                            removeParticle(i--);
                        }
                    }
                    for (int i = 0; i < 18; i += 3) {
                        if (floaters[i] != 0 && (floaters[i + 2] -= frameDelta << 8 + (floaters[i] & 1)) < -getSpriteHeight(floaters[i]) << 14) {
                            floaters[i] = 0;
                        }
                    }
                    spawnFloaters(false);
                    frameDue = true;
                }
            } else {
                boolean menuIdle;
                if (introRunning) {
                    // Once the sound prompt is answered the intro starts, or is skipped at once
                    // when a saved game waits.
                    if (!introStarted && !confirmOpen) {
                        if (saveData[37] == 1) {
                            instance.keyPressed(infoTable[18] - 20);
                        } else {
                            introPhase = 0;
                            phaseTime = 0;
                            introPosition = -1638400;
                            introVelocity = 0;
                            introAccumulator = 0;
                        }
                        introStarted = true;
                    }
                    frameDue = true;
                    menuIdle = true;
                } else if (!gameRequested) {
                    // This keeps the selection inside the visible window of visibleItems rows.
                    while (firstVisibleItem > selectedItem) {
                        firstVisibleItem--;
                    }
                    while (firstVisibleItem + visibleItems <= selectedItem) {
                        firstVisibleItem++;
                    }
                    updateCursorBar();
                    frameDue = true;
                    menuIdle = true;
                } else {
                    menuIdle = false;
                }

                if (!menuIdle) {
                    inGame = true;

                    if (!gameLoaded) {
                        // entering the game: load its strings, sprites, sounds and levels
                        clearStrings(2);
                        confirmText = null;
                        resetTiming();
                        gameLoaded = true;
                        loadStrings(3);
                        loadSpriteSet(2);
                        loadSoundResources(0);
                        if (!endlessMode) {
                            loadSpriteSet(3);
                            loadSpriteSet(4);
                            loadSpriteSet(5);
                        } else {
                            loadSpriteSet(4);
                        }
                        leaveGame = false;
                        stopMusic();

                        // 60 level records of 140 bytes; record s is at (b-id, offset, length)
                        // resourceOffsets[55 + 3s .. 57 + 3s].
                        levelRecords = new byte[8400];
                        byte[] record = new byte[140];
                        for (int s = 0; s < 60; s++) {
                            System.arraycopy(record = loadRecordChunk(resourceOffsets[55 + s * 3], resourceOffsets[55 + (s * 3 + 1)], resourceOffsets[55 + (s * 3 + 2)], record), 0, levelRecords, s * 140, 140);
                        }

                        // Items 7 and 25 (reset scores, reset progress) are hidden during play.
                        infoTable[1545] = 2;
                        infoTable[1617] = 2;
                        gameScore = 0;
                        pendingPoints = 0;
                        levelNumber = 0;
                        blocks = new int[240];
                        blockOffsets = new int[240];
                        blockSpeeds = new int[240];
                        nextPieces = new int[6];
                        pieceOffsets = new int[6];
                        levelColors = new int[8];
                        colorUsage = new int[8];
                        // colours queued for the colour bomb, 0 = empty
                        bombColors = new byte[8];
                        leftWalls = new int[8];
                        rightWalls = new int[8];
                        prevRightWalls = new int[8];
                        prevLeftWalls = new int[8];
                        // The walls before the first level are straight.
                        for (int s = 0; s < 8; s++) {
                            leftWalls[s] = 1;
                            rightWalls[s] = 4;
                        }
                        pickupSlots = new int[9];
                        floaters = new int[18];
                        popups = new int[80];
                        particles = new int[3600];
                        particleCount = 0;
                        awardsPending = new boolean[19];
                        // One floor tile for every tile width across the screen plus one, three
                        // ints each.
                        floorTiles = new int[(128 / getSpriteWidth(496) + 1) * 3];
                        originX = 28;
                        originY = 10;
                        fadeTimer = 0;
                        labelX = 64;
                        labelY = 64;
                        gaugeIconX = 0;
                        gaugeIconY = 0;
                        cameraOffset = 0;
                        boardShiftY = 0;
                        levelBannerY = 128 << 14;
                        shownStreak = 0;
                        landedCell = 0;
                        riseDelay = 0;
                        shownAward = -1;

                        // A continued game takes its level from the save, a new one the level
                        // picked in the list, which is also kept as its start level.
                        if (!endlessMode && !resumeSave) {
                            levelNumber = chosenLevel;
                            startLevel = chosenLevel;
                        }
                        areaPoints = 0;
                        resetLevel();
                        spawnFloaters(true);

                        // Endless play opens state 6, the others the intro of their mode (4, 5).
                        if (endlessMode) {
                            mode = 6;
                        } else {
                            mode = levelType + 4 - 1;
                        }
                        enterState(mode);
                        pendingScoreTable = -1;
                    } else if (savedText != null) {
                        // back from the pause menu: the kept text and its box return
                        wrapText(3, savedText, savedWidth, savedHeight, false);
                        textBoxX = savedClipX;
                        textBoxY = savedClipY;
                        textBoxW = savedClipW;
                        textBoxH = savedClipH;
                        textOriginX = savedTextX;
                        textOriginY = savedTextY;
                        cursorPosition = keptSelection;
                    }
                    resetKeys();
                }
            }

            // Text boxes glide to the line scrollTextLine aimed at.
            if (laidOut) {
                if (isTimerRunning()) {
                    // The smoothed clock may step back a little; the glide waits for it.
                    if (currentTime >= timerStart) {
                        scrollPos = scrollFrom + scrollDistance * (currentTime - timerStart) / timerLength;
                    }
                } else {
                    scrollPos = scrollFrom + scrollDistance;
                }
                clampScroll();
            }

            if (frameDue) {
                // repaint and wait until the frame has been drawn with no key pressed meanwhile
                renderFrame();
                do {
                    keyArrived = false;
                    try {
                        Thread.yield();
                    } catch (Exception exception) {}
                } while (!frameDrawn || keyArrived);
                continue;
            }

            try {
                Thread.yield();
            } catch (Exception exception) {}
        }
    }

    public static void shutdown() {
        gameThread = null;
        stopMusic();
        saveOptions();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void restart() {
        stopMusic();
        inGame = false;
        resetState();
    }

    private static void resetState() {
        // While introRunning is set, panel 1 and dialog 9 are shown instead of a menu.
        if (introRunning) {
            loadSpriteSet(1);
            loadStrings(1);
            // Clears saveData[0] before opening dialog 9; confirming item 9 sets it back to 1.
            saveData[0] = 0;
            openConfirmIfNeeded(9);
            return;
        }
        gameRequested = false;
        menuLevel = -1;
        // With gameLoaded set, the pending game menu opens once, or menu 2 opens, instead of the
        // root menu.
        if (gameLoaded) {
            if (pendingGameMenu != -1) {
                pushMenu(pendingGameMenu);
                pendingGameMenu = -1;
            } else {
                pushMenu(2);
            }
            stopMusic();
            return;
        }
        loadStrings(2);
        // On first entry only, the page and slide state are reset, and the award goals are read once
        // and cached in awardGoals.
        if (!menuInitialized) {
            menuShownTime = currentTime;
            highlightWidth = -1;
            resetRound();
            highlightedIndex = -1;
            highlightEndTime = 0;
            if (currentStage < 1) {
                currentStage = 1;
            }
            selectedEntry = 0;
            chosenLevel = 0;
            levelPage = 0;
            listCursor = 0;
            listTop = 0;
            unlockedPages = 1;
            lastUnlockedRow = 0;
            awardBoxHeight = 0;
            slideStart = 0;
            slideBase = 0;
            slideDirection = 0;
            slideLock = 0;
            slideTarget = 0;
            returnToLevels = false;
            computePageCount();
            if (awardGoals == null) {
                int resourceId = resourceOffsets[52];
                int offset = resourceOffsets[53];
                int length = resourceOffsets[54];
                // length must be a multiple of 4. Every four bytes form one big-endian int, e.g.
                // 00 00 01 2C gives 300.
                int[] values = new int[length >> 2];
                byte[] bytes = loadRecordChunk(resourceId, offset, length, null);
                // Pack each group of four big-endian bytes into one int
                for (int pos = 0; pos < length; pos += 4) {
                    values[pos >> 2] = ((bytes[pos] & 0xff) << 24) + ((bytes[pos + 1] & 0xff) << 16)
                            + ((bytes[pos + 2] & 0xff) << 8) + (bytes[pos + 3] & 0xff);
                }
                awardGoals = values;
            }
            if (saveData[37] == 1) {
                resumeSave = true;
                gameRequested = true;
            }
            menuInitialized = true;
        }
        // The root menu is pushed first, so a pending pendingMenu menu sits above it and back returns
        // to the root.
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    // Opens a confirmation dialog when the item needs one; returns true when the action may run at once
    private static boolean openConfirmIfNeeded(int itemNo) {
        // Item records are four shorts starting at 1515: type, parameter, state and label string
        // index. A parameter of 1 marks an item that needs confirmation.
        short param = infoTable[1515 + ((itemNo << 2) + 1)];
        if (!confirmOpen && param == 1) {
            confirmOpen = true;
            confirmItem = itemNo;
            selectionBeforeConfirm = cursorPosition;
            highlightWidth = -1;
            // Items 1 and 25 have their own prompts. Every other item fills placeholder 1 of
            // template 4 with its own label.
            if ((confirmText = itemNo == 1 ? stringTable[98] : itemNo == 25 ? stringTable[99] : null) == null) {
                confirmText = replacePlaceholder(stringTable[4], stringTable[infoTable[1515 + ((itemNo << 2) + 3)]], 1);
            }
            layoutBox(3, new StringBuffer("\u0016").append(confirmText).toString(), 4, contentTop(), 120, 125 - getFontHeight(3) - 1 - contentTop(), confirmOpen ? 8 : 0, confirmOpen ? 16 : 0, 15, false);
            // The selection cursor is hidden and the dialog text starts at its first line.
            setSelection(-1, false);
            confirmLine = 0;
            return false;
        } else {
            return true;
        }
    }

    private static void runAction(int itemNo, int keyMode) {
        short type = infoTable[1515 + (itemNo << 2)];
        short param = infoTable[1515 + ((itemNo << 2) + 1)];
        if (type == 1 && keyMode == 1) {
            pushMenu(param);
        }
        if (type == 4 && keyMode == 1) {
            // Flips between 0 and 1, so the entry is expected to hold 0 or 1.
            saveData[param] = (byte) (1 - saveData[param]);
            saveOptions();
            if (param == 0) {
                stopMusic();
            }
            if (param == 1) {
                updateLights();
            }
        }
        if (type == 5) {
            // Key modes map to adjustVolume arguments: mode 1 passes 100, mode 2 passes 1 and mode
            // 3 passes -1.
            if (keyMode == 1) {
                adjustVolume(param, 100);
            }
            if (keyMode == 2) {
                adjustVolume(param, 1);
            }
            if (keyMode == 3) {
                adjustVolume(param, -1);
            }
            // Music stops once the first setting reaches 0.
            if (param == 0 && saveData[param] == 0) {
                stopMusic();
            }
            saveOptions();
        }
        if (type == 2 && keyMode == 1 && openConfirmIfNeeded(itemNo)) {
            int chosen = itemNo;
            if (itemNo == 12) {
                gameRequested = true;
            }
            if (chosen == 5) {
                destroyMidlet();
            }
            if (chosen == 14) {
                popMenu();
            }
            if (chosen == 15) {
                // Item 15 re-runs the pending item while confirmOpen is still true, so
                // openConfirmIfNeeded returns true and the confirmed action runs. Clearing the flag first
                // would reopen the same dialog.
                runAction(confirmItem, 1);
                confirmOpen = false;
                setSelection(selectionBeforeConfirm, false);
            }
            if (chosen == 16) {
                confirmOpen = false;
                setSelection(selectionBeforeConfirm, false);
            }
            if (chosen == 11) {
                deleteAllRecords();
            }
            if (chosen == 7) {
                resetAllScores();
            }
            if (chosen == 9) {
                saveData[2] = promptVolume;
                // A zero default code falls back to 48.
                if (saveData[2] == 0) {
                    saveData[2] = 48;
                }
                saveData[0] = 1;
                setVolume(saveData[2]);
            }
        }
        if (type == 3 && keyMode == 1 && openConfirmIfNeeded(itemNo)) {
            int chosen = itemNo;
            returnToLevels = false;
            if (chosen == 1) {
                // Gives one more page than whole tens: 23 in saveData[4] gives 3 pages.
                unlockedPages = saveData[4] / 10 + 1;
                pushMenu(9);
            }
            if (chosen == 0) {
                endlessMode = false;
                resumeSave = true;
                gameRequested = true;
            }
            if (chosen == 20) {
                endlessMode = true;
                resumeSave = false;
                gameRequested = true;
            }
            if (chosen == 13) {
                gameRequested = true;
                quitToMenu();
            }
            if (chosen == 25) {
                // Clears saveData[4] through saveData[36], including the saved level read by the
                // level lists.
                for (int n = 0; n < 33; n++) {
                    saveData[n + 4] = 0;
                }
                resetAllScores();
                currentStage = 1;
                clearSave();
                computePageCount();
                saveOptions();
                return;
            }
        }
    }

    private static void handleMenuKey(int keyCode) {
        // All input is ignored while gameRequested is set.
        if (gameRequested) {
            return;
        }
        if (confirmOpen) {
            if (keyMatches(keyCode, 262162)) {
                runAction(15, 1);
            }
            if (keyMatches(keyCode, 13)) {
                runAction(16, 1);
            }
            // While a dialog is open, the scroll keys move through its lines, clamped to
            // 0..dialogLineCount-1.
            if (keyMatches(keyCode, 131086) && --confirmLine < 0) {
                confirmLine = 0;
            }
            if (keyMatches(keyCode, 131088) && ++confirmLine >= dialogLineCount - 1) {
                confirmLine = dialogLineCount - 1;
            }
            return;
        }
        if (introRunning) {
            // The panel closes only after introStarted is set. resetState then runs with introRunning
            // cleared and builds the normal menu.
            if (introStarted && keyMatches(keyCode, 0x50018)) {
                introRunning = false;
                unloadSpriteSet(1);
                clearStrings(1);
                resetState();
                resetKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
            case 5:
                int step = 0;
                if (keyMatches(keyCode, 131086)) {
                    step = -1;
                }
                if (keyMatches(keyCode, 131088)) {
                    step = 1;
                }
                // Move the selection, skipping disabled items
                while (step != 0) {
                    blinkOn = true;
                    lastBlinkTime = currentTime;
                    if ((selectedItem += step) < 0) {
                        selectedItem = itemCount - 1;
                    }
                    if (selectedItem >= itemCount) {
                        selectedItem = 0;
                    }
                    short itemState;
                    if ((itemState = infoTable[1515 + ((menuItems[selectedItem] << 2) + 2)]) == 0) {
                        step = 0;
                    }
                }
                int chosenItem = menuItems[selectedItem];
                if (keyMatches(keyCode, 262162) || keyMatches(keyCode, 131101) || keyMatches(keyCode, 131103)) {
                    int keyMode = 1;
                    if (!keyMatches(keyCode, 262162)) {
                        if (keyMatches(keyCode, 131101)) {
                            keyMode = 2;
                        } else if (keyMatches(keyCode, 131103)) {
                            keyMode = 3;
                        }
                    }
                    runAction(chosenItem, keyMode);
                }
                break;
            case 2:
                int listMenu = menuStack[menuLevel];
                int listKey = keyCode;
                switch (listMenu) {
                    case 9:
                    case 10:
                        if (keyMatches(listKey, 0x40008)) {
                            if (listMenu == 10 && isPastPageEnd(listCursor)) {
                                break;
                            }
                            if (listMenu == 9) {
                                if (listCursor + listTop >= unlockedPages) {
                                    break;
                                }
                                levelPage = listCursor + listTop;
                                pushMenu(10);
                            } else {
                                endlessMode = false;
                                resumeSave = false;
                                // Each page holds ten levels, so page 2, row 3 with listTop 1
                                // selects level index 24.
                                chosenLevel = levelPage * 10 + listCursor + listTop;
                                gameRequested = true;
                            }
                        }
                        if (keyMatches(listKey, 0x000d)) {
                            returnToLevels = listMenu == 10;
                            popMenu();
                        }
                        if (keyMatches(listKey, 0x00020002)) {
                            int listSize = 10;
                            if (listMenu == 9) {
                                listSize = 6;
                            }
                            // This is the number of rows that fit the list area: with font heights
                            // 12 and 14, (128 - 15 - 47 - 2) / 12 = 5. Down scrolls the list only
                            // while entries remain below and the cursor is within two rows of the
                            // bottom; otherwise the cursor moves.
                            if (listTop + (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) < listSize && listCursor >= (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 2) {
                                listTop++;
                            } else {
                                listCursor++;
                            }
                        }
                        if (keyMatches(listKey, 0x20000)) {
                            // Up scrolls while rows are hidden above and the cursor is on row 0 or
                            // 1; otherwise the cursor itself moves.
                            if (listTop > 0 && listCursor <= 1) {
                                listTop--;
                                break;
                            }
                            listCursor--;
                        }
                        break;
                    case 11:
                    case 12:
                        if (keyMatches(listKey, 0x000d)) {
                            popMenu();
                            setSelection(0, true);
                        }
                        if (keyMatches(listKey, 0x20006)) {
                            // A repeated press while already sliding sets slideLock 400 ahead of
                            // currentTime.
                            if (slideDirection > 0) {
                                slideLock = currentTime + 400;
                            }
                            slideTarget++;
                            slideDirection = 1;
                        }
                        if (keyMatches(listKey, 0x20004)) {
                            if (slideDirection > 0) {
                                slideLock = currentTime + 400;
                            }
                            slideTarget--;
                            slideDirection = 3;
                        }
                        break;
                }
                if (keyMatches(keyCode, 131086) || keyMatches(keyCode, 131088)) {
                    blinkOn = true;
                    lastBlinkTime = currentTime;
                }
                return;
        }
        // This is the back key for list and text phases. At the root it runs item 5, or item 12
        // when gameLoaded is set; deeper menus run item 14, which pops one level.
        if (keyMatches(keyCode, 0x000d)) {
            if (menuLevel == 0) {
                if (!gameLoaded) {
                    runAction(5, 1);
                } else {
                    runAction(12, 1);
                }
            } else {
                runAction(14, 1);
            }
        }
    }

    private static void layoutMenu() {
        int menu = menuStack[menuLevel];
        // A menu record starts at the offset stored at 1499 + menu id, inside the table at 1425.
        // It holds type, title string, entry count, then the entry ids.
        short menuRecord = infoTable[menu + 1499];
        menuType = infoTable[menuRecord + 1425];
        menuTitle = infoTable[1425 + (menuRecord + 1)];
        itemCount = 0;
        firstVisibleItem = 0;
        setSelection(0, false);
        int rowSpan = getFontHeight(3);
        // Counts the rows between the top row and the bottom label line. firstVisibleItem then moves just
        // enough to keep selectedItem on screen.
        visibleItems = (125 - getFontHeight(3) - 1 - contentTop()) / rowSpan;
        while (firstVisibleItem > selectedItem) {
            firstVisibleItem--;
        }
        while (firstVisibleItem + visibleItems <= selectedItem) {
            firstVisibleItem++;
        }
        visibleItems = (125 - getFontHeight(3) - 1 - contentTop()) / getFontHeight(3);
        if (menuType == 0 || menuType == 5) {
            int firstEnabled = -1;
            for (int i = 3; i < infoTable[1425 + (menuRecord + 2)] + 3; i++) {
                short entryItem;
                // Entries of -1 and items with state 2 are left out. The first item with state 0
                // is remembered as the fallback selection.
                if ((entryItem = infoTable[1425 + (menuRecord + i)]) != -1 && infoTable[1515 + ((entryItem << 2) + 2)] != 2) {
                    menuItems[itemCount] = entryItem;
                    if (firstEnabled == -1 && infoTable[1515 + ((entryItem << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // If the restored selection lands on a non-selectable item, the first selectable one
            // is used.
            if (infoTable[1515 + ((menuItems[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
                selectedItem = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short kind = infoTable[1425 + (menuRecord + 2)];
            short textId = infoTable[1425 + (menuRecord + 3)];
            switch (kind) {
                case 1:
                    text = stringTable[textId];
                    if (menu == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(stringTable[54]).toString();
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = serializeScores(textId);
                    }
                    break;
            }
            layoutBox(3, text, 4, contentTop(), 120, 125 - getFontHeight(3) - 1 - contentTop(), 0, 0, 15, false);
            setSelection(-1, false);
            itemCount++;
        } else if (menuType == 2) {
            highlightWidth = -1;

            switch (menu) {
                case 9:
                case 10:
                    int entryCount = 10;
                    byte savedLevel = saveData[36];
                    if (menuStack[menuLevel] == 9) {
                        if (!returnToLevels) {
                            // The list opens on the page holding the saved level in saveData[36],
                            // which counts from 1: level 23 gives page 2. When returning from a
                            // level page, it opens on the page of the last viewed level instead.
                            listCursor = (savedLevel - 1) / 10;
                        } else {
                            listCursor = (levelPage * 10 + listTop + listCursor) / 10;
                        }
                        entryCount = 6;

                    } else {
                        // Here listCursor + listTop still holds the page chosen in the page
                        // list. The saved level's row is reused only when it lies on that page;
                        // otherwise the list starts at its top.
                        if (returnToLevels && (savedLevel - 1) / 10 != listCursor + listTop) {
                            listCursor = 0;
                            listTop = 0;
                        } else {
                            listCursor = (savedLevel - 1) % 10;
                        }
                    }

                    listTop = 0;
                    // Keeps the cursor two rows above the bottom of the visible list and moves the
                    // rest into listTop. With 5 visible rows and entry 9 of 10, this gives
                    // listCursor 3 and listTop 6. The end check then pins it to
                    // listCursor 4 and listTop 5.
                    if (listCursor >= (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 1) {
                        listTop = listCursor - ((128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 2);
                        listCursor = (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 2;
                        if (listCursor + listTop >= entryCount - 1) {
                            listCursor = (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 1;
                            listTop = entryCount - (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3);
                        }
                    }
                    computePageCount();
                    break;

                case 11:
                    buildAwardText();
                    break;

                case 12:
                    buildScoreText();
                    break;
            }
        }
        updateCursorBar();
    }

    private static void pushMenu(int nextMenu) {
        // menuStack is a stack of at most five menu ids, indexed by menuLevel. Each level's
        // selection is saved before descending and restored by popMenu.
        if (menuLevel >= 0) {
            menuSelections[menuLevel] = selectedItem;
        }
        menuLevel++;
        menuStack[menuLevel] = nextMenu;
        selectedItem = 0;
        layoutMenu();
    }

    private static void popMenu() {
        // Expects menuLevel to be at least 1.
        menuLevel--;
        selectedItem = menuSelections[menuLevel];
        layoutMenu();
    }

    private static int indexOfItem(int menu, int item) {
        short record = infoTable[menu + 1499];
        for (int n = 0; n < infoTable[1425 + (record + 2)]; n++) {
            if (infoTable[1425 + (record + 3 + n)] == item) {
                return n;
            }
        }

        return -1;
    }

    private static int measureItem(int style) {
        int entry = menuItems[selectedItem] << 2;
        short param = infoTable[1515 + (entry + 1)];
        StringBuffer labelText;
        (labelText = new StringBuffer()).append(stringTable[infoTable[1515 + (entry + 3)]]);
        // Toggle items show the on or off label chosen by saveData at the item's parameter.
        if (infoTable[entry + 1515] == 4) {
            labelText.append(" : ");
            labelText.append(saveData[param] != 0 ? stringTable[10] : stringTable[11]);
        } else if (infoTable[entry + 1515] == 5) {
            labelText.append(" : ");

            // A slider item's width is its label text plus 36 pixels plus two half-font-height
            // spans.
            int w = measureText(3, labelText.toString()) + 32 + 2 + 2;
            int h;
            // The half font height is forced odd: height 12 gives 7, adding 14 to the width.
            if (((h = getFontHeight(3) >> 1) & 1) == 0) {
                h++;
            }
            return w + h * 2;
        }
        return measureText(3, labelText.toString());
    }

    private static void updateCursorBar() {
        if (menuType != 0 && menuType != 5) {
            cursorBarY = -1;
        } else {
            int rowSpan = getFontHeight(3);
            // E.g. a top row at 20, selection 4, firstVisibleItem 2 and font height 12 put the cursor at
            // 44. A value of -1 hides the cursor outside list phases and while a dialog is open.
            cursorBarY = contentTop() + (selectedItem - firstVisibleItem) * rowSpan;
        }
        if (confirmOpen) {
            cursorBarY = -1;
        }
    }

    private static void drawMenuArrows(boolean up, boolean down) {
        if (labelsHidden) {
            return;
        }
        drawScrollIndicators(up, down);
    }

    private static void drawLabels(int left, int right) {
        if (labelsHidden) {
            return;
        }
        drawOffset = 0;

        graphics.setColor(16241540);
        if (left != -1) {
            // The labels sit on the bottom line at both edges. Passing -1 leaves that side empty.
            drawText(3, stringTable[left], 2, 128 - getFontHeight(3), Graphics.TOP | Graphics.LEFT);
        }
        if (right != -1) {
            drawText(3, stringTable[right], 126, 128 - getFontHeight(3), Graphics.TOP | Graphics.RIGHT);
        }
    }

    // Clears the totals of a session before the first menu is built.
    private static void resetRound() {
        gameScore = 0;
        areaPoints = 0;
        levelPoints = 0;
        levelNumber = 0;
        mode = 0;
        difficulty = 1;
        cameraOffset = 0;
        // No score table is waiting to be shown after a game.
        pendingScoreTable = -1;
    }

    // <editor-fold defaultstate="collapsed" desc="Rendering">
    private static void paintScreen() {
        setClip(0, 0, 128, 128);
        if (confirmOpen) {
            drawMenuBackground();
            int textY = textOriginY;
            drawOffset = 0;
            graphics.setColor(16777215);
            // Shifting by 10 turns the fine scroll offset into whole steps for paintText.
            paintText(3, textOriginX, textY, scrollPos >> 10);
            boolean canScrollUp = false;
            if (topLine > 0 || scrollPos > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (topLine < topLineCount - 1) {
                canScrollDown = true;
            }
            drawMenuArrows(canScrollUp, canScrollDown);
            drawLabels(2, 3);
            return;
        }
        if (introRunning) {
            // When this save flag is 1 the intro animation is skipped and only the background is
            // filled.
            if (saveData[37] == 1) {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, 128, 128);
            } else {
                phaseTime += frameDelta;
                introAccumulator += frameDelta;
                if (introPhase == 1 && phaseTime >= 1000) {
                    introVelocity = 0;
                    phaseTime = 0;
                    introAccumulator = 0;
                    introPhase++;
                } else if (introPhase == 4 && phaseTime >= 1000) {
                    introVelocity = 0;
                    phaseTime = 0;
                    introPhase++;
                } else if (introPhase == 5 && phaseTime >= 500) {
                    phaseTime = 0;
                    introPosition = 2;
                    introPhase++;
                } else if (introPhase == 6 && phaseTime >= 1000) {
                    // After 1000 ms in phase 6 the intro ends by feeding a key press to the
                    // screen.
                    instance.keyPressed(infoTable[18] - 20);
                }
                if (introPhase <= 4) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 128, 128);
                    drawSprite(introPhase <= 2 ? 488 : 0, 64, introPosition >> 16, 3, 0);
                }
                if (introPhase == 0 || introPhase == 2 || introPhase == 3) {
                    // Position and velocity are 16.16 fixed point, stepped every 10 ms
                    while (introAccumulator >= 10) {
                        // Gravity adds 3172 per 10 ms step; 4194304 is y = 64, where the sprite
                        // lands.
                        introPosition += introVelocity;
                        introVelocity += 3172;
                        if (introPhase == 0 || introPhase == 3) {
                            if (introPosition >= 4194304) {
                                // Each bounce reverses the speed and keeps a quarter of it; once
                                // the rebound is no faster than 2048 the bounce ends and the next
                                // phase starts.
                                introVelocity = -(introVelocity >> 2);
                                introPosition = 4194304;
                                if (introVelocity >= -2048) {
                                    introPhase++;
                                    phaseTime = 0;
                                    introAccumulator = 0;
                                    drawLabels(51, -1);
                                    return;
                                }
                            }
                        } else if (introPhase == 2 && introPosition > 10027008) {
                            introPhase++;
                            phaseTime = 0;
                            introPosition = -2686976;
                            introVelocity = 0;
                        }
                        introAccumulator -= 10;
                    }
                }
                if (introPhase >= 5) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 128, 128);
                    if (introPhase == 5) {
                        // Velocity grows by 64 per ms, so the sprite rises faster and faster until
                        // it is held at y = 22.
                        introPosition -= introVelocity * frameDelta;
                        introVelocity += frameDelta << 6;
                        // Steps 0..3 over the 500 ms of phase 5, picking tiles 489 to 492.
                        int tileFrame = (phaseTime << 2) / 500;
                        for (int tileY = 0; tileY < 128; tileY += 32) {
                            for (int tileX = 0; tileX < 128; tileX += 32) {
                                drawSprite(tileFrame + 489, tileX, tileY, 20, 0);
                            }
                        }
                    }
                    if (introPosition < 1441792) {
                        introPosition = 1441792;
                    }
                    drawSprite(0, 64, introPosition >> 16, 3, 0);
                }
            }
            drawLabels(51, -1);
            return;
        }
        introDone = true;
        drawMenuBackground();
        int rowY = contentTop();
        int leftLabel = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightLabel;
        // The right soft label depends on depth first, then on whether the bonus is present.
        if (menuLevel > 0) {
            rightLabel = 6;
        } else if (gameLoaded) {
            rightLabel = 9;
        } else {
            rightLabel = 8;
        }
        switch (menuType) {
            case 0:
                for (int item = firstVisibleItem; item < itemCount && item - firstVisibleItem < visibleItems; item++) {
                    // Each menu entry is four shorts: type, parameter, state, text id
                    int entryBase = menuItems[item] << 2;
                    short type = infoTable[entryBase + 1515];
                    short param = infoTable[1515 + (entryBase + 1)];
                    short state = infoTable[1515 + (entryBase + 2)];
                    short textId = infoTable[1515 + (entryBase + 3)];
                    String label = stringTable[textId];
                    int color = 16777215;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        // Toggle rows show string 10 when the flag is 1 and string 11 otherwise.
                        if (saveData[param] == 1) {
                            label = new StringBuffer().append(prefix).append(stringTable[10]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(stringTable[11]).toString();
                        }
                    }
                    int textX = 64;
                    if (type == 5) {
                        label = new StringBuffer().append(label).append(" : ").toString();
                        int labelWidth = measureText(3, label);
                        // The label and the 32 px bar are centred together: label width 40 gives
                        // barX 68 and textX 48, so the label spans 28..68 and the bar 68..100.
                        int barX = (64 - ((labelWidth + 32) >> 1)) + labelWidth;
                        textX = barX - (labelWidth >> 1);
                        // Parameter 0 means the main volume stored in saveData[2]; other values
                        // index saveData directly.
                        if (param == 0) {
                            drawVolumeBar(barX, rowY, 32, getFontHeight(3), saveData[2]);
                        } else {
                            drawVolumeBar(barX, rowY, 32, getFontHeight(3), saveData[param]);
                        }
                    }
                    // Disabled entries are grey and never set the left soft label, even when
                    // selected.
                    if (state == 1) {
                        color = 5592405;
                    } else if (item == selectedItem) {
                        color = 16777215;
                        if (type == 4) {
                            leftLabel = 7;
                        } else if (type == 5) {
                            leftLabel = 10;
                            if (param == 0) {
                                // The left label reads 11 instead of 10 once the volume is above
                                // zero.
                                if (saveData[2] != 0) {
                                    leftLabel = 11;
                                }
                            } else if (saveData[param] != 0) {
                                leftLabel = 11;
                            }
                        } else {
                            leftLabel = 5;
                        }
                    }
                    drawOffset = 0;
                    graphics.setColor(color);
                    drawText(3, label, textX, rowY, 17);
                    if ((type == 5 || type == 6) && item == selectedItem) {
                        int arrowY = rowY;
                        boolean showRight = true;
                        boolean showLeft = true;
                        if (!arrowsHidden) {
                            int lineWidth = measureItem(3);
                            if (showLeft) {
                                // Arrows sit half a line width either side of the screen centre,
                                // one pixel above the row.
                                drawSprite(4, 64 - lineWidth / 2, arrowY - 1, 17, 0);
                            }
                            if (showRight) {
                                drawSprite(5, 64 + lineWidth / 2, arrowY - 1, 17, 0);
                            }
                        }
                    }
                    rowY += getFontHeight(3);
                }
                if (firstVisibleItem > 0) {
                    canScrollUp = true;
                }
                // Down is offered only while entries remain below the visible window.
                if (firstVisibleItem < itemCount - visibleItems) {
                    canScrollDown = true;
                }
                drawMenuArrows(canScrollUp, canScrollDown);
                drawLabels(leftLabel, rightLabel);
                return;
            case 1: {
                drawOffset = 0;
                graphics.setColor(16777215);
                paintText(3, 4, textBoxY, scrollPos >> 10);
                boolean pageUp = false;
                if (topLine > 0 || scrollPos > 0) {
                    pageUp = true;
                }
                boolean pageDown = false;
                if (topLine < topLineCount - 1) {
                    pageDown = true;
                }
                drawMenuArrows(pageUp, pageDown);
                drawLabels(-1, rightLabel);
                return;
            }
            case 2:
                drawMenuItems(menuStack[menuLevel]);
                break;
            case 5:
                for (int item = firstVisibleItem; item < itemCount && item - firstVisibleItem < visibleItems; item++) {
                    int entryBase = menuItems[item] << 2;
                    short type = infoTable[entryBase + 1515];
                    if (infoTable[1515 + (entryBase + 2)] != 1 && item == selectedItem) {
                        if (type != 4 && type != 5) {
                            leftLabel = 5;
                        } else {
                            leftLabel = 7;
                        }
                    }
                    int entry = entryBase >> 2;
                    int textY = rowY;
                    String label = stringTable[infoTable[1515 + ((entry << 2) + 3)]];
                    int elapsed = currentTime - menuShownTime;
                    int order = indexOfItem(menuStack[menuLevel], entry);
                    int textX = 64;
                    // Entries slide in from the right, each one 50 ms after the previous
                    if (elapsed < 500 + order * 50) {
                        // Each entry eases from just past the right edge, by half its width, to
                        // the centre at 64.
                        textX = easeValue(128 + measureText(3, label) / 2, 64, elapsed, 500 + order * 50);
                    }
                    drawText(3, label, textX, textY, 17);
                    rowY += getFontHeight(3);
                }
                if (firstVisibleItem > 0) {
                    canScrollUp = true;
                }
                if (firstVisibleItem < itemCount - visibleItems) {
                    canScrollDown = true;
                }
                drawMenuArrows(canScrollUp, canScrollDown);
                drawLabels(leftLabel, rightLabel);
                return;
            default:
                break;
        }
    }

    private static void drawVolumeBar(int x, int y, int width, int height, int volume) {
        // Segment width in 24.8 fixed point
        int segmentWidth = (width << 8) / 8;
        for (int segment = 0; segment < 8; segment++) {
            if (((volume << 3) >> 6) > segment) {
                // Each segment is lit while volume / 8 exceeds its index, so 64 lights all 8 and
                // 24 lights 3; -1 is white and the other colour dark grey.
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + (segment * (segmentWidth >> 8)), y + 1, (segmentWidth >> 8) - 1, height - 2);
        }
    }

    private static void clampScroll() {
        if (scrollPos < 0) {
            scrollPos = 0;
        } else if (scrollPos > (lineTops[topLineCount - 1] << 10)) {
            scrollPos = lineTops[topLineCount - 1] << 10;
        }
    }

    private static void setSelection(int selection, boolean keep) {
        // Only a pending selection is stored as input; the cursor moves either way.
        if (keep) {
            keptSelection = selection;
        }
        cursorPosition = selection;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Sound">
    private static void adjustVolume(int channel, int step) {
        // Only channel 0 is handled; other channels change nothing.
        if (channel == 0) {
            // Step 100 toggles between mute and full volume 64.
            if (step == 100) {
                if (saveData[2] > 0) {
                    saveData[2] = 0;
                } else {
                    saveData[2] = 64;
                }
            } else if (step > 0) {
                saveData[2] = (byte) (saveData[2] + 8);
                // Raising past 64 wraps to 0, and lowering below 0 wraps to 64, so the value stays
                // a multiple of 8 within 0..64.
                if (saveData[2] > 64) {
                    saveData[2] = 0;
                }
            } else {
                saveData[2] = (byte) (saveData[2] - 8);
                if (saveData[2] < 0) {
                    saveData[2] = 64;
                }
            }
            // Flag 0 follows the volume: 1 while any volume is set, 0 when muted.
            if (saveData[2] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
            }
            setVolume(saveData[2]);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="High Score Table">
    private static int findRank(int table, int score) {
        if (loadedTable != table || scoreTable == null) {
            loadScores(table);
        }
        // Same strict rule as addScore, so the returned slot is where addScore would insert.
        for (int slot = 0; slot < 5; slot++) {
            if (score > scoreTable[slot]) {
                return slot;
            }
        }
        return -1;
    }

    private static int addScore(int table, String name, int score, int extraValue, int extraFlags, String extraText) {
        if (loadedTable != table || scoreTable == null) {
            loadScores(table);
        }
        int insertedAt = -1;
        for (int slot = 0; slot < 5; slot++) {
            // Strict comparison: a score equal to an existing entry goes below it, and one not
            // above slot 4 returns -1 without saving.
            if (score > scoreTable[slot]) {
                // Moves slots 3 down to the insert slot one row down in every column; slot 4 falls
                // off the table.
                for (int from = 3; from >= slot; from--) {
                    for (int column = 0; column < 5; column++) {
                        scoreTable[(from + 1) + (column * 5)] = scoreTable[from + (column * 5)];
                    }
                    for (int column = 0; column < 2; column++) {
                        nameTable[(from + 1) + (column * 5)] = nameTable[from + (column * 5)];
                    }
                }
                scoreTable[slot] = score;
                scoreTable[slot + 5] = slot;
                scoreTable[slot + 10] = 0;
                scoreTable[slot + 15] = (int) (System.currentTimeMillis() / 1000);
                scoreTable[slot + 20] = 0;
                nameTable[slot] = name;
                nameTable[slot + 5] = "";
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
            // An entry gets its own position as rank unless it equals the score above it and its
            // tie flag is set; with the flag 0, equal scores still get ranks 1 to 5 in order.
            if (scoreTable[slot] != previousScore || scoreTable[slot + 20] == 0) {
                scoreTable[slot + 5] = slot + 1;
                rank = slot + 1;
                previousScore = scoreTable[slot];
            } else {
                scoreTable[slot + 5] = rank;
            }
        }
        saveScores();
        return insertedAt;
    }

    private static boolean loadScores(int table) {
        if (scoreTable == null) {
            scoreTable = new int[25];
            nameTable = new String[2 * 5];
        }
        loadedTable = table;
        // Record name is "420" followed by the table number, e.g. "4201" for table 1.
        StringBuffer recordName = new StringBuffer("420");
        byte[] record = readRecord(recordName.append(loadedTable).toString());
        if (record != null) {
            try {
                loadBuffer = new ByteArrayInputStream(record);
                saveReader = new DataInputStream(loadBuffer);
                for (int index = 0; index < scoreTable.length; index++) {
                    scoreTable[index] = saveReader.readInt();
                }
                for (int index = 0; index < nameTable.length; index++) {
                    nameTable[index] = saveReader.readUTF();
                }
                loadBuffer = null;
                saveReader = null;
                return true;
            } catch (Exception e) {
                return true;
            }
        } else {
            // No stored record: the defaults are written and stored, and false tells the caller
            // this table is new.
            resetScores(table);
            return false;
        }
    }

    private static boolean saveScores() {
        // A negative table number is never written to storage.
        if (loadedTable < 0) {
            return false;
        }
        boolean saved = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            for (int index = 0; index < scoreTable.length; index++) {
                saveWriter.writeInt(scoreTable[index]);
            }
            for (int index = 0; index < nameTable.length; index++) {
                saveWriter.writeUTF(nameTable[index]);
            }
            byte[] bytes = saveBuffer.toByteArray();
            saveBuffer = null;
            saveWriter = null;
            StringBuffer recordName = new StringBuffer("420");
            saved = writeRecord(recordName.append(loadedTable).toString(), bytes);
        } catch (Exception e) {
        }
        return saved;
    }

    private static void resetAllScores() {
        int previousTable = loadedTable;
        for (int table = 0; table < 2; table++) {
            resetScores(table);
        }
        // resetScores changes loadedTable to each table in turn, so the previous table is loaded again
        // afterwards.
        loadScores(previousTable);
    }

    private static void resetScores(int table) {
        if (scoreTable == null) {
            scoreTable = new int[25];
            nameTable = new String[2 * 5];
        }
        loadedTable = table;
        for (int slot = 0; slot < 5; slot++) {
            scoreTable[slot + 5] = slot + 1;
            // Tables 0 and 1 have fixed default scores; any other table gets zeros.
            scoreTable[slot] = table == 0
                    ? (slot == 0 ? 50000 : slot == 1 ? 30000 : slot == 2 ? 20000 : slot == 3 ? 10000 : slot == 4 ? 5000 : 0)
                    : table == 1
                    ? (slot == 0 ? 600000 : slot == 1 ? 500000 : slot == 2 ? 325000 : slot == 3 ? 200000 : slot == 4 ? 100000 : 0)
                    : 0;
            scoreTable[slot + 10] = 0;
            // Default names come from string entries 44 to 48, one per slot.
            nameTable[slot] = stringTable[44 + slot];
            scoreTable[slot + 20] = 0;
            scoreTable[slot + 15] = (int) (System.currentTimeMillis() / 1000);
            nameTable[slot + 5] = "";
        }
        saveScores();
    }

    private static String serializeScores(int table) {
        if (loadedTable != table) {
            loadScores(table);
        }
        StringBuffer text = new StringBuffer();
        for (int slot = 0; slot < 5; slot++) {
            // Characters 20 and 21 separate the rank and name from the score in each of the five
            // rows.
            text.append((char) 20);
            text.append(scoreTable[slot + 5]);
            text.append(' ');
            text.append(nameTable[slot]);
            text.append((char) 21);
            text.append(scoreTable[slot]);
        }
        return text.toString();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Timer & Scroll Helpers">
    private static boolean isTimerRunning() {
        boolean running = false;
        // Returns true while currentTime is still before start time plus duration.
        if (timerStart + timerLength > currentTime) {
            running = true;
        }
        return running;
    }

    private static void startTimer(int duration, int distance) {
        // The current scroll offset is kept as the starting point for this timed move.
        scrollFrom = scrollPos;
        timerStart = currentTime;
        scrollDistance = distance;
        timerLength = duration;
        scrollSpeed = 0;
    }

    private static void addToTimer(int amount) {
        scrollSpeed += amount;
        scrollDistance = 0;
    }

    // Lays out text in a box: wraps it for the inner width, counts its pages, places the box (the
    // align bits 1/2 and 4/8 shrink it to the text) and the text origin, and starts at the top.
    private static void layoutBox(int style, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean keep) {
        // The padding is taken off both sides; the text is wrapped 2 pixels narrower still.
        int innerHeight = height - (padY << 1);
        wrapText(3, text, width - (padX << 1) - 2, innerHeight, keep);
        // A new page starts one line before the first line that lies a box height or more below
        // the current page start; topLine only serves as that start here.
        boxPages = 1;
        for (int line = 1; line < lineCount; line++) {
            if (lineTops[line] - lineTops[topLine] >= innerHeight) {
                topLine = line - 1;
                boxPages++;
            }
        }
        lastTopLine = topLineCount - 1;
        textBoxX = x + padX;
        textBoxY = y + padY;
        textBoxW = width - (padX << 1);
        textBoxH = innerHeight;
        textOriginX = textBoxX;
        textOriginY = textBoxY;
        // Text shorter than the box is centred in it vertically.
        if (totalHeight < textBoxH) {
            textOriginY += (textBoxH - totalHeight) >> 1;
        }
        if (align != 0) {
            // Only text on one page shrinks the box vertically: with 4 and 8 around the text, 4
            // alone keeps the bottom edge, 8 alone the top edge.
            if (boxPages == 1) {
                int spareHeight = innerHeight - totalHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    textBoxY += spareHeight >> 1;
                    textBoxH -= spareHeight;
                } else if ((align & 4) != 0) {
                    textBoxY = textOriginY = textBoxY + textBoxH - totalHeight;
                    textBoxH = totalHeight;
                } else if ((align & 8) != 0) {
                    textOriginY = textBoxY;
                    textBoxH = totalHeight;
                }
            }
            // With 1 and 2 the box is centred on the widest line; 1 alone trims half the spare
            // width from the left, 2 alone half from the right.
            int spareWidth = width - (padX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                textBoxX += spareWidth >> 1;
                textBoxW -= spareWidth;
            } else if ((align & 1) != 0) {
                textBoxX += spareWidth >> 1;
                textBoxW -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                textBoxW -= spareWidth >> 1;
            }
        }
        // The padding is added back, so the box includes it while the text origin stays put.
        textBoxX -= padX;
        textBoxY -= padY;
        textBoxW += padX << 1;
        textBoxH += padY << 1;
        textFontStyle = 3;
        topLine = 0;
        // run() lays a kept text out again when the game resumes from the pause menu.
        if (keep) {
            savedClipX = textBoxX;
            savedClipY = textBoxY;
            savedClipW = textBoxW;
            savedClipH = textBoxH;
            savedTextX = textOriginX;
            savedTextY = textOriginY;
        }
    }

    // Wraps text for a width into word runs in lineRuns (six entries each: start, length, x, y,
    // width, height; a negative entry -(kind + 1) switches the font) and line tops in
    // lineTops. Text starts centred; codes 20, 21 and 22 switch to left, right and centre.
    private static void wrapText(int font, String text, int maxWidth, int maxHeight, boolean keep) {
        topLine = 0;
        lineCount = 0;
        scrollPos = 0;
        startTimer(0, 0);
        // paintText draws nothing until the tables are complete.
        laidOut = false;
        int layoutStart = (int) System.currentTimeMillis();
        if (keep) {
            savedText = text;
            savedWidth = maxWidth;
            savedHeight = maxHeight;
        }
        layoutText = text;
        viewHeight = maxHeight;
        maxLineWidth = 0;
        int runPos = 0;
        int pos = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = measureText(font, " ");
        int lineHeight = 0;
        int align = 2;
        int nextAlign = align;
        boolean alignChanged = false;
        lineTops[0] = 0;
        int lineNo = 1;
        int penX = 0;
        int rightEdge = maxWidth;
        int wordWidth = 0;
        int runHFrom = 0;
        int runVFrom = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int length = text.length();
        while (pos < length) {
            // A long layout lets a loading frame through every 250 ms, except during play.
            if ((!gameLoaded || !inGame) && (int) System.currentTimeMillis() - layoutStart > 250) {
                showLoadingBox = true;
                waitForFrame();
                layoutStart = (int) System.currentTimeMillis();
            }
            char c = text.charAt(pos);
            pos++;
            boolean lineBreak = false;
            switch (c) {
                case '\n':
                    lineBreak = true;
                    break;
                case '\u0013': {
                    // The font kind follows as decimal digits ended by ':'.
                    int kind = 0;
                    for (; text.charAt(pos) != ':'; pos++) {
                        kind = kind * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    lineRuns[runPos++] = (short) -(kind + 1);
                    font = fontForKind(kind);
                    spaceWidth = measureText(font, " ");
                    fontHeight = getFontHeight(font);
                    // At the start of a segment the new font sets the line height.
                    if (penX == segmentStart) {
                        lineHeight = fontHeight;
                    }
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = true;
                    nextAlign = c - 20;
                    // Leaving right or centred text that already holds words ends the line, so
                    // the segments do not overlap.
                    if (align == 1 && nextAlign == 0 && penX > segmentStart) {
                        lineBreak = true;
                    }
                    if (align == 2 && nextAlign != 2 && penX > segmentStart) {
                        lineBreak = true;
                    }
                    break;
                case ' ':
                    // Leading spaces are dropped and a run of spaces counts as one.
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
                    // The run grows word by word across spaces and is measured as one string. It
                    // stops at a newline, a code from 19 to 22 or the end of the text.
                    for (; pos <= length; pos++) {
                        int ch = pos == length ? -1 : text.charAt(pos);
                        if (ch == 32 || ch == 10 || ch >= 19 && ch <= 22 || ch == -1) {
                            int w = measureText(font, text.substring(wordStart, pos));
                            if (w > room) {
                                if (lastFit >= 0) {
                                    // Back to the last word that fit; the line breaks after it
                                    // when the rest fits a line of its own.
                                    pos = lastFit;
                                    if (ch == 32 && w - wordWidth < maxWidth) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // The first word fits an empty line: break and read it again.
                                if (room < maxWidth && w < maxWidth) {
                                    pos = wordStart;
                                    lineBreak = true;
                                    break;
                                }
                                // A word wider than the line is split where it stops fitting.
                                pos = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = measureText(font, text.substring(wordStart, pos));
                                for (; partWidth < room; partWidth = measureText(font, text.substring(wordStart, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                // When not one character fits, the line breaks if it would fit a
                                // full line; otherwise one character is taken anyway.
                                if (wordStart == --pos) {
                                    if (partWidth < maxWidth) {
                                        lineBreak = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = measureText(font, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = w;
                            // A run ending at a code or the end leaves its trailing spaces out.
                            if (ch != 32) {
                                for (; text.charAt(pos - 1) == ' '; pos--) {
                                }
                                wordWidth = measureText(font, text.substring(wordStart, pos));
                                break;
                            }
                        }
                    }
                    if (!lineBreak) {
                        int itemX = penX;
                        segmentEnd = penX += wordWidth;
                        lineRuns[runPos++] = (short) wordStart;
                        lineRuns[runPos++] = (short) (pos - wordStart);
                        lineRuns[runPos++] = (short) itemX;
                        lineRuns[runPos++] = (short) lineY;
                        lineRuns[runPos++] = (short) wordWidth;
                        lineRuns[runPos++] = (short) fontHeight;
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
                // The finished segment is shifted for its alignment: right by the free room,
                // centred by half of it rounded up.
                if (maxLineWidth < penX) {
                    maxLineWidth = penX;
                }
                if (align != 0) {
                    int shift = rightEdge - segmentEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (runHFrom < runPos) {
                        if (lineRuns[runHFrom] >= 0) {
                            lineRuns[runHFrom + 2] += shift;
                            runHFrom += 6;
                            continue;
                        }
                        runHFrom++;
                    }
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        penX = segmentStart;
                        rightEdge = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        penX = segmentEnd;
                    } else {
                        penX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                } else {
                    runHFrom = runPos;
                }
                segmentStart = penX;
                alignChanged = false;
                align = nextAlign;
            }
            if (lineBreak) {
                // The line's runs are centred in its height, and the next line starts.
                while (runVFrom < runPos) {
                    if (lineRuns[runVFrom] >= 0) {
                        lineRuns[runVFrom + 3] += (lineHeight - lineRuns[runVFrom + 5]) / 2;
                        runVFrom += 6;
                        continue;
                    }
                    runVFrom++;
                }
                lineY += lineHeight;
                lineHeight = fontHeight;
                penX = 0;
                rightEdge = maxWidth;
                segmentStart = 0;
                segmentEnd = 0;
                lineTops[lineNo] = (short) lineY;
                lineNo++;
            }
        }
        totalHeight = lineY;
        lineRunCount = runPos;
        lineCount = lineNo;
        // topLineCount - 1 is the highest line top the box scrolls to: from it the rest of the text
        // still fits maxHeight. It is 1 when all the text fits.
        while (lineNo > 1) {
            lineNo--;
            if (lineTops[lineCount - 1] - lineTops[lineNo - 1] > maxHeight) {
                lineNo++;
                break;
            }
        }
        topLineCount = lineNo;
        laidOut = true;
        showLoadingBox = false;
    }

    // Draws the laid-out text with its origin at (x, y), scrolled up by scroll pixels and clipped
    // to the text box.
    private static void paintText(int font, int x, int y, int scroll) {
        if (!laidOut) {
            return;
        }
        int baseFont = font;
        int oldClipX = clipLeft;
        int oldClipY = clipTop;
        int oldClipW = clipWidth;
        int oldClipH = clipHeight;
        int clipRight = oldClipX + oldClipW;
        int clipBottom = oldClipY + oldClipH;
        int top = y - 1;
        // The box height less the text inset at top and bottom, a pixel more on each side, within
        // the current clip and the screen.
        int bottom = top + textBoxH - ((textOriginY - textBoxY) << 1) + 2;
        int newLeft = 0 > oldClipX ? 0 : oldClipX;
        int newTop = top > oldClipY ? top : oldClipY;
        setClip(newLeft, newTop, (128 < clipRight ? 128 : clipRight) - newLeft, (bottom < clipBottom ? bottom : clipBottom) - newTop);
        int runIdx = 0;
        while (runIdx < lineRunCount) {
            if (lineRuns[runIdx] >= 0) {
                int rowY = lineRuns[runIdx + 3] - scroll;
                // Runs are stored top to bottom, so the first one below the box ends the loop.
                if (rowY > -lineRuns[runIdx + 5] && rowY <= viewHeight) {
                    int start = lineRuns[runIdx];
                    drawText(font, layoutText.substring(start, start + lineRuns[runIdx + 1]), x + lineRuns[runIdx + 2], rowY + y, 20);
                } else if (rowY >= 0) {
                    break;
                }
                runIdx += 6;
                continue;
            }
            int kind = -lineRuns[runIdx] - 1;
            font = kind == 0 ? baseFont : fontForKind(kind);
            runIdx++;
        }
        setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    // Moves the text origin to (x, y) and the text box with it.
    private static void setTextPosition(int x, int y) {
        int dx = x - textOriginX;
        int dy = y - textOriginY;
        textOriginX = x;
        textOriginY = y;
        textBoxX += dx;
        textBoxY += dy;
    }

    // Scrolls a text box by one line, 2 down and 4 up, gliding there over 250 ms.
    private static void scrollTextLine(int dir) {
        // Up while a glide is still under way goes back to the top of the current line first.
        if (dir == 4 && (scrollPos & 1023) != 0 && isTimerRunning()) {
            startTimer(250, -(scrollPos - (lineTops[topLine] << 10)));
            return;
        }
        if (dir == 2) {
            topLine++;
            if (topLine > lastTopLine) {
                topLine = lastTopLine;
                return;
            }
        } else if (dir == 4) {
            topLine--;
            if (topLine < 0) {
                topLine = 0;
                return;
            }
        }
        startTimer(250, (lineTops[topLine] << 10) - scrollPos);
    }

    /**
     * The generator is created on first use; the result goes through abs.
     */
    private static int randomInt() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // Vertical gradient from colorStart to colorEnd in the given number of bands, clipped to the 128x128 screen.
    private static void fillGradient(int x, int y, int width, int height, int colorStart, int colorEnd, int steps) {
        // Skips rectangles that have a negative size or lie entirely off the 128x128 screen.
        if (x < 128 && x + width >= 0 && y < 128 && y + height >= 0 && width >= 0 && height >= 0) {
            // Positions and colour channels are 8.8 fixed point (value times 256). For example,
            // height 16 with 16 steps gives stepSize 256, one pixel row per band. steps must be
            // non-zero, and no larger than height*256 so that stepSize stays above zero.
            int stepSize = (height << 8) / steps;
            // Each band is one pixel taller than its step so rounding never leaves an unfilled row
            // between bands.
            int fillHeight = (stepSize >> 8) + 1;
            int r1 = colorStart >> 16 & 0xFF;
            int g1 = colorStart >> 8 & 0xFF;
            int b1 = colorStart & 0xFF;
            // The subtraction happens before the shift, so this is the channel difference times
            // 256, divided over the bands.
            int dr = ((colorEnd >> 16 & 0xFF) - r1 << 8) / steps;
            int dg = ((colorEnd >> 8 & 0xFF) - g1 << 8) / steps;
            int db = ((colorEnd & 0xFF) - b1 << 8) / steps;
            int r2 = r1 << 8;
            int g2 = g1 << 8;
            int b2 = b1 << 8;
            // Shift binds looser than addition, so the bound is (y + height) * 256.
            for (int rowY = y << 8; rowY < y + height << 8; rowY += stepSize) {
                // Once a band starts below the screen, the remaining bands cannot be visible.
                if (rowY >> 8 >= 128) {
                    return;
                }
                // Drops the 8 fraction bits of each channel and packs them back into 0xRRGGBB.
                graphics.setColor(r2 << 8 & 0xFF0000 | g2 & 0xFF00 | b2 >> 8 & 0xFF);
                graphics.fillRect(x, rowY >> 8, width, fillHeight);
                r2 += dr;
                g2 += dg;
                b2 += db;
            }
            return;
        }
    }

    // Inserts the separator between groups of three digits.
    private static String groupDigits(String string, String separator) {
        StringBuffer stringBuffer = new StringBuffer();
        int length = string.length();
        // The first group takes the leftover digits. "1234567" gives "1" and then ",234" and
        // ",567". An exact multiple of 3 starts at 0 with no leading separator.
        int index = length % 3;
        stringBuffer.append(string.substring(0, index));
        while (index < length) {
            if (index > 0) {
                stringBuffer.append(separator);
            }
            stringBuffer.append(string.substring(index, index + 3));
            index += 3;
        }
        return stringBuffer.toString();
    }

    private static String formatNumber(int value, String separator) {
        return groupDigits(new StringBuffer().append(value).toString(), separator);
    }

    private static void quitToMenu() {
        // A non-zero saveData[37] selects the game screens over the menu screens.
        if (saveData[37] != 0) {
            if (levelEnd > 0 || mode >= 19 && mode <= 23) {
                finishRound();
            }
            saveGame();
        } else {
            saveOptions();
        }
        stopMusic();
        // A value of -1 means there is no remembered entry. Otherwise the entry is reselected, and
        // endless mode resets the slide target to 0.
        if (pendingScoreTable > -1) {
            slideTarget = 1;
            if (endlessMode) {
                slideTarget = 0;
            }
            selectedEntry = pendingScoreTable;
            pendingMenu = 12;
        }
        leaveGame = true;
    }

    private static void drawMenuBackground() {
        if (introRunning) {
            graphics.setColor(1010612);
            graphics.fillRect(0, 0, 128, 128);
            drawFrame(textBoxX, textBoxY, textBoxW, textBoxH);
        } else {
            drawBackground();
            if (!confirmOpen) {
                // Style 0 shows a sprite header. Otherwise menuTitle indexes the title string, with -1
                // meaning no title.
                if (menuStack[menuLevel] == 0) {
                    drawSprite(0, 64, 2, 17, 0);
                } else if (menuTitle != -1) {
                    drawText(4, stringTable[menuTitle], 64, 1, 17);
                }
                // For menuType 0 or 5, the selection bar appears only 500 ms after menuShownTime.
                if ((menuType == 0 || menuType == 5) && currentTime - menuShownTime >= 500) {
                    int barY = cursorBarY - 1;
                    drawSelectionBar(barY);
                }
            }
        }
        drawBand(0);
    }

    private static void drawMenuItems(int n) {
        int leftKey = -1;
        int rightKey = -1;
        switch (n) {
            case 9:
            case 10: {
                // Visible rows are (screen minus bottom band minus list top minus 2) / row height.
                // With getFontHeight(3)=10 and getFontHeight(4)=12: (128-13-43-2)/10 = 7 rows, so
                // lastRow is 6.
                int lastRow = (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 1;
                // Style 9 lists only 6 entries, so the cursor row is capped at index 5.
                if (menuStack[menuLevel] == 9
                        && (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 1 >= 6) {
                    lastRow = 5;
                }
                if (listCursor > lastRow) {
                    listCursor = lastRow;
                }
                // Style 10 lists at most 10 entries per page.
                if (menuStack[menuLevel] == 10 && listCursor >= 10) {
                    listCursor = 9;
                }
                // An out-of-range page also resets the cursor to the first row.
                if (listCursor < 0 || levelPage >= unlockedPages) {
                    listCursor = 0;
                }
                int endIndex = (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) + listTop;
                int lastEnabled = lastUnlockedRow;
                // Style 10 shows one page of numbered entries under a title band. Style 9 shows
                // the 6 page names.
                if (n == 10) {
                    if (endIndex >= 10) {
                        endIndex = 10;
                    }
                    drawBand(1);
                    drawText(3, stringTable[61 + levelPage], 64, 6 + getFontHeight(4) + ((3 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)), 17);
                } else {
                    if (endIndex >= 6) {
                        endIndex = 6;
                    }
                    // On the page list, pages past the unlocked count are drawn disabled.
                    lastEnabled = unlockedPages - 1;
                }
                int barY = 6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1 + listCursor * getFontHeight(3) - 1;
                drawSelectionBar(barY);
                for (int index = listTop; index < endIndex; index++) {
                    String label;
                    if (n == 10) {
                        label = replacePlaceholder(stringTable[83], new StringBuffer().append(index + 1).toString(), 1);
                    } else {
                        label = stringTable[index + 61];
                    }
                    // Rows past lastEnabled use text style 4, the same style that distinguishes
                    // disabled entries elsewhere.
                    if (index > lastEnabled) {
                        drawText(4, label, 64, 6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1 + (index - listTop) * getFontHeight(3), 17);
                    } else {
                        drawText(3, label, 64, 6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1 + (index - listTop) * getFontHeight(3), 17);
                    }
                }
                boolean canScrollUp = false;
                boolean canScrollDown = false;
                if (listTop > 0) {
                    canScrollUp = true;
                }
                if (n == 10) {
                    // Scrolling down is possible while the window's first row is above 10 minus
                    // the visible row count.
                    if (listTop < 10 - (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3)) {
                        canScrollDown = true;
                    }
                } else if (listTop + (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) < 6) {
                    canScrollDown = true;
                }
                drawScrollIndicators(canScrollUp, canScrollDown);
                // The left soft key is offered only when the cursor row is enabled.
                if (lastEnabled >= listTop + listCursor) {
                    leftKey = 5;
                }
                rightKey = 6;
                break;
            }
            case 11:
            case 12: {
                // Case 12 adds the sliding title band. Case 11 shows only the text view.
                if (n != 11) {
                    int offset = updateSlide(slideDirection);
                    setTextPosition(offset + 4, 6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1);
                    drawBand(1);
                    drawText(3, stringTable[23 + selectedEntry], 64, 6 + getFontHeight(4) + ((3 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)), 17);
                    drawSideArrows(true, true, 6 + getFontHeight(4) + ((3 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)) + (getFontHeight(3) >> 1) - 6, 4, offset);
                }
                paintText(textFontStyle, textOriginX, textOriginY, scrollPos >> 10);
                boolean canScrollUp = false;
                if (topLine > 0 || scrollPos > 0) {
                    canScrollUp = true;
                }
                boolean canScrollDown = false;
                if (topLine < topLineCount - 1) {
                    canScrollDown = true;
                }
                drawScrollIndicators(canScrollUp, canScrollDown);
                rightKey = 6;
                break;
            }
            default:
                break;
        }
        drawLabels(leftKey, rightKey);
    }

    // Y position where the scrollable content of the current screen starts.
    private static int contentTop() {
        if (confirmOpen) {
            return 11;
        }
        // Each return value matches the y that the matching screen passes to setTextPosition, so the up
        // arrow sits directly above the content.
        if (menuStack[menuLevel] == 0 && !confirmOpen) {
            return 45;
        }
        if (menuStack[menuLevel] == 11) {
            // Depends on awardBoxHeight, which buildAwardText sets.
            return 3 + (getFontHeight(4) + 2) + awardBoxHeight + 2 + 9 + 1;
        }
        if (menuStack[menuLevel] != 12 && menuStack[menuLevel] != 10 && menuStack[menuLevel] != 9) {
            return 1 + getFontHeight(4) + 9 + 2;
        }
        return 6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1;
    }

    private static void drawScrollIndicators(boolean up, boolean down) {
        int upY = contentTop();
        // Centres a 9-pixel arrow inside the bottom band. With getFontHeight(3)=13 this gives 115 + 2
        // = 117.
        int downY = 128 - getFontHeight(3) + (getFontHeight(3) - 9) / 2;
        if (dialogActive) {
            // Inside a dialog, the arrows sit within the panel with 3 px padding plus the 9 px
            // arrow height.
            upY = textBoxY + 3 + 9;
            downY = textBoxY + textBoxH - 3 - 9;
        }
        if (up) {
            drawSprite(2, 64, upY, 33, 0);
        }
        if (down) {
            drawSprite(3, 64, downY, 17, 0);
        }
    }

    // Draws the selection bar, animating its width when the selected entry changes.
    private static void drawSelectionBar(int y) {
        boolean changed = false;
        // Changes are detected on menuItems for ordinary menus and on the absolute row for the
        // list styles 9 and 10.
        if (menuStack[menuLevel] != 10 && menuStack[menuLevel] != 9) {
            if (menuItems[selectedItem] != highlightedIndex) {
                changed = true;
            }
        } else if (listTop + listCursor != highlightedIndex) {
            changed = true;
        }
        if (changed) {
            if (menuStack[menuLevel] == 9) {
                highlightGrow = 128 - highlightWidth;
            } else {
                highlightGrow = measureItem(3) - highlightWidth;
            }
            if (highlightWidth == -1) {
                highlightGrow = 0;
            }
            if (menuStack[menuLevel] == 9) {
                highlightWidth = measureText(3, stringTable[61 + listTop + listCursor]);
            } else {
                highlightWidth = measureItem(3);
            }
            // The grow amount used by the animation is always 10 px, set after the values above.
            highlightGrow = 10;
            if (menuStack[menuLevel] != 10 && menuStack[menuLevel] != 9) {
                highlightedIndex = menuItems[selectedItem];
            } else {
                highlightedIndex = listTop + listCursor;
            }
            highlightEndTime = currentTime + 400;
        }
        boolean disabled = false;
        int width = measureItem(3);
        if (menuStack[menuLevel] == 9) {
            width = measureText(3, stringTable[61 + listTop + listCursor]);
        }
        // On the page list, a row past the unlocked pages draws the bar in the disabled sprite
        // set.
        if (menuStack[menuLevel] == 9 && listTop + listCursor >= unlockedPages) {
            disabled = true;
        }
        if (menuStack[menuLevel] == 10) {
            width = measureText(3, replacePlaceholder(stringTable[83], new StringBuffer().append(listTop + listCursor + 1).toString(), 1));
            if (isPastPageEnd(listCursor)) {
                disabled = true;
            }
        }
        // The 400 ms after a change overshoot and settle. With highlightGrow 10 the width goes
        // from width-10 to width+5 over 200 ms, then down to width-5 over 100 ms, then back to
        // width over the last 100 ms. The change frame itself, with exactly 400 ms left, draws the
        // plain width.
        if (highlightEndTime - currentTime < 400 && highlightEndTime - currentTime >= 0) {
            if (currentTime < highlightEndTime - 200) {
                width = width + (highlightGrow >> 1) - (highlightEndTime - 200 - currentTime) * (highlightGrow + (highlightGrow >> 1)) / 200;
            } else if (currentTime < highlightEndTime - 200 + 100) {
                width = width + (highlightGrow >> 1) + (highlightEndTime - 200 - currentTime) * highlightGrow / 100;
            } else if (currentTime < highlightEndTime) {
                width -= (highlightEndTime - currentTime) * (highlightGrow >> 1) / 100;
            }
        }
        // Fills the bar in 2-pixel tiles centred on x=64, then adds end caps at both edges.
        for (int barX = 64 - (width >> 1); barX < 64 + (width >> 1); barX += 2) {
            if (!disabled) {
                drawSprite(8, barX, y, 20, 0);
            } else {
                drawSprite(11, barX, y, 20, 0);
            }
        }
        if (!disabled) {
            drawSprite(8, 64 + (width >> 1), y, 24, 0);
            drawSprite(7, 64 + (width >> 1), y, 20, 0);
            drawSprite(6, 64 - (width >> 1), y, 24, 0);
            return;
        }
        drawSprite(11, 64 + (width >> 1), y, 24, 0);
        drawSprite(10, 64 + (width >> 1), y, 20, 0);
        drawSprite(9, 64 - (width >> 1), y, 24, 0);
    }

    private static void drawBackground() {
        if (menuType != 0 && menuType != 5 && menuStack[menuLevel] != 10 && menuStack[menuLevel] != 9 && !confirmOpen) {
            fillGradient(0, 0, 128, 128 - getFontHeight(3), 1416637, 18788, 64);
            if (menuStack[menuLevel] == 11) {
                graphics.setColor(0);
                graphics.fillRect(0, getFontHeight(4) + 2 - 1, 128, 1);
                for (int tileX = 0; tileX < 128; tileX += 3) {
                    drawSprite(1, tileX, getFontHeight(4) + 2, 20, 0);
                }
                fillGradient(0, 3 + (getFontHeight(4) + 2), 128, awardBoxHeight, 15705381, 15498279, 32);
                graphics.setColor(0);
                graphics.fillRect(0, 3 + (getFontHeight(4) + 2) + awardBoxHeight, 128, 2);
                // saveData[17..35] hold one state per entry. Zero shows the locked sprite 23; a
                // state s shows sprite 24 + entry + s - 1.
                if (saveData[17 + selectedEntry] > 0) {
                    drawSprite(24 + selectedEntry + saveData[17 + selectedEntry] - 1, 64, getFontHeight(4) + 2 + 3, 17, 0);
                } else {
                    drawSprite(23, 64, getFontHeight(4) + 2 + 3, 17, 0);
                }
                drawText(3, stringTable[25 + selectedEntry], 64, getFontHeight(4) + 2 + 3 + 20 + 2, 17);
                int offset = updateSlide(slideDirection);
                setTextPosition(offset + 4, 3 + (getFontHeight(4) + 2) + awardBoxHeight + 2 + 9 + 1);
                drawSideArrows(true, true, getFontHeight(4) + 2 + 3 + 20, 4, offset);
            }
        } else {
            graphics.setColor(7789778);
            graphics.fillRect(0, 0, 128, 128);
        }
        if (confirmOpen) {
            drawFrame(textBoxX, textBoxY, textBoxW, textBoxH);
        }
    }

    // Draws the gradient band at the bottom of the screen, or below the title when position is 1.
    private static void drawBand(int position) {
        int height = getFontHeight(3);
        int bandY = 128 - height;
        if (position == 1) {
            // Position 1 puts the band under the title. The 2-pixel rule below it is the "+ 2"
            // used in every list-top formula.
            bandY = 6 + getFontHeight(4) + 3;
        }
        fillGradient(0, bandY, 128, height, 15705381, 15498279, 16);
        for (int tileX = 0; tileX < 128; tileX += 3) {
            drawSprite(1, tileX, bandY, 36, 0);
        }
        if (position == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 6 + getFontHeight(4) + (3 + getFontHeight(3)), 128, 2);
        }
    }

    private static void computePageCount() {
        // With saveData[4]=23, unlockedPages is 3. Pages 0 and 1 get lastUnlockedRow 10, so every row is
        // enabled. Page 2 gets (24 - 20) - 1 = 3 as its last enabled index.
        unlockedPages = saveData[4] / 10 + 1;
        int remaining = saveData[4] + 1 - levelPage * 10;
        if (levelPage < unlockedPages - 1) {
            lastUnlockedRow = 10;
            return;
        }
        lastUnlockedRow = remaining - 1;
    }

    private static void buildAwardText() {
        StringBuffer stringBuffer = new StringBuffer();
        String string = "";
        // Wraps the entry index around the 19 entries, 0 to 18.
        if (selectedEntry >= 19) {
            selectedEntry = 0;
        } else if (selectedEntry < 0) {
            selectedEntry = 18;
        }
        // A zero state picks the first template of each pair; any other value picks the second.
        byte state = saveData[17 + selectedEntry];
        int entry = 25 + selectedEntry;
        if (entry >= 25 && entry <= 30) {
            if (state == 0) {
                string = replacePlaceholder(stringTable[86], new StringBuffer().append(stringTable[61 + selectedEntry]).toString(), 1);
            } else {
                string = replacePlaceholder(stringTable[92], new StringBuffer().append(stringTable[61 + selectedEntry]).toString(), 1);
            }
        } else if (entry >= 31 && entry <= 36) {
            if (state == 0) {
                string = replacePlaceholder(replacePlaceholder(stringTable[87], new StringBuffer().append(stringTable[61 + (selectedEntry - 6)]).toString(), 1),
                        new StringBuffer().append(formatNumber(awardGoals[selectedEntry - 6], stringTable[22])).toString(), 2);
            } else {
                string = replacePlaceholder(replacePlaceholder(stringTable[93], new StringBuffer().append(formatNumber(awardGoals[selectedEntry - 6], stringTable[22])).toString(), 1),
                        new StringBuffer().append(stringTable[61 + (selectedEntry - 6)]).toString(), 2);
            }
        } else if (entry >= 37 && entry <= 38) {
            if (state == 0) {
                string = replacePlaceholder(stringTable[88], new StringBuffer().append(awardGoals[selectedEntry - 6]).toString(), 1);
            } else {
                string = replacePlaceholder(stringTable[94], new StringBuffer().append(awardGoals[selectedEntry - 6]).toString(), 1);
            }
        } else if (entry >= 39 && entry <= 40) {
            if (state == 0) {
                string = replacePlaceholder(stringTable[89], new StringBuffer().append(awardGoals[selectedEntry - 6]).toString(), 1);
            } else {
                string = replacePlaceholder(stringTable[95], new StringBuffer().append(awardGoals[selectedEntry - 6]).toString(), 1);
            }
        } else if (entry >= 41 && entry <= 42) {
            if (state == 0) {
                string = replacePlaceholder(stringTable[90], new StringBuffer().append(formatNumber(awardGoals[selectedEntry - 6], stringTable[22])).toString(), 1);
            } else {
                string = replacePlaceholder(stringTable[96], new StringBuffer().append(formatNumber(awardGoals[selectedEntry - 6], stringTable[22])).toString(), 1);
            }
        } else if (entry == 43) {
            if (state == 0) {
                string = stringTable[91];
            } else {
                string = stringTable[97];
            }
        }
        stringBuffer.append(string);
        // awardBoxHeight is set here and read by contentTop and drawBackground, so this must run before
        // the info screen is drawn.
        awardBoxHeight = 2 + getFontHeight(3) + 20 + 2;
        int textY = 3 + awardBoxHeight + 2 + 4 + getFontHeight(3) + 2;
        layoutBox(3, stringBuffer.toString(), 4, textY + 1 + 9, 120, 128 - (3 + (getFontHeight(4) + 2) + awardBoxHeight + 2 + 9 + 1) - 3 - getFontHeight(3) - 1, 0, 0, 0,
                true);
        setTextPosition(4, 3 + (getFontHeight(4) + 2) + awardBoxHeight + 2 + 9 + 1);
        setSelection(-1, true);
    }

    private static void buildScoreText() {
        StringBuffer stringBuffer = new StringBuffer();
        // Wraps between the two score tables.
        if (selectedEntry >= 2) {
            selectedEntry = 0;
        } else if (selectedEntry < 0) {
            selectedEntry = 1;
        }
        loadScores(selectedEntry);
        for (int index = 0; index < 5; index++) {
            // Each of the five rows fills rank (1-based), name and grouped score, so loadScores
            // must provide at least five entries.
            stringBuffer.append(replacePlaceholder(replacePlaceholder(replacePlaceholder(stringTable[81], new StringBuffer().append(index + 1).toString(), 1), nameTable[index], 2),
                    new StringBuffer().append(formatNumber(scoreTable[index], stringTable[22])).toString(), 3));
        }
        layoutBox(3, stringBuffer.toString(), 4, 6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1, 120,
                128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 1, 0, 0, 0, true);
        setTextPosition(4, 6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1);
        setSelection(-1, true);
    }

    // Horizontal slide animation between entries; returns the current x offset of the content.
    private static int updateSlide(int slideDir) {
        // A direction of 0 means no slide is running and the content sits at rest.
        if (slideDir == 0) {
            return 0;
        }
        int lastEntry = 18;
        if (menuStack[menuLevel] == 12) {
            lastEntry = 1;
        }
        // slideTarget wraps around the entry range: 0 to 18, or 0 to 1 for style 12.
        if (slideTarget < 0) {
            slideTarget = lastEntry;
        } else if (slideTarget > lastEntry) {
            slideTarget = 0;
        }
        // slideStart == 0 marks an idle slide. Only the first call latches the direction.
        if (slideStart == 0) {
            slideDirection = slideDir;
            slideBase = 0;
            slideStart = currentTime;
        }
        // Moves 128 px per 200 ms; after 100 ms the offset is 64.
        int offset = 128 * (currentTime - slideStart) / 200;
        // If the clock reads earlier than the start while sliding in, the slide ends at rest.
        if (currentTime < slideStart && (slideDirection == 2 || slideDirection == 4)) {
            slideDirection = 0;
            slideStart = 0;
            slideBase = 0;
            offset = 0;
        }
        // While the lock time has not passed, phases do not advance and selectedEntry follows
        // slideTarget at once.
        if (currentTime > slideLock) {
            slideLock = 0;
        }
        if (slideLock == 0) {
            // Phases 1 and 3 slide the old content out left or right. Past 128 px the content is
            // rebuilt for slideTarget, and phases 2 and 4 bring it in from the opposite side.
            if (slideDirection == 1) {
                if (-offset < -128) {
                    selectedEntry = slideTarget;
                    if (menuStack[menuLevel] == 12) {
                        buildScoreText();
                    } else {
                        buildAwardText();
                    }
                    slideDirection = 2;
                    slideBase = 128;
                    offset = 0;
                    slideStart = currentTime;
                }
            } else if (slideDirection == 2) {
                if (-offset < -128) {
                    slideDirection = 0;
                    slideStart = 0;
                    slideBase = 0;
                    offset = 0;
                }
            } else if (slideDirection == 3) {
                if (offset > 128) {
                    selectedEntry = slideTarget;
                    if (menuStack[menuLevel] == 12) {
                        buildScoreText();
                    } else {
                        buildAwardText();
                    }
                    slideDirection = 4;
                    slideBase = -128;
                    offset = 0;
                    slideStart = currentTime;
                }
            } else if (slideDirection == 4 && offset > 128) {
                slideDirection = 0;
                slideStart = 0;
                slideBase = 0;
                offset = 0;
            }
        }
        if (slideLock > 0) {
            selectedEntry = slideTarget;
        }
        // Phases 1 and 2 move left, so the offset is subtracted. For example, phase 2 starts at
        // 128 and reaches 0.
        if (slideDirection != 1 && slideDirection != 2) {
            return slideBase + offset;
        }
        return slideBase - offset;
    }

    private static int abs(int value) {
        // Integer.MIN_VALUE negates to itself, so it comes back unchanged.
        if (value < 0) {
            return -value;
        }
        return value;
    }


    /**
     * Linear blend: ratio 0 gives a, ratio equal to scale gives b, e.g. (0, 100, 1, 4) gives 25;
     * division truncates toward zero.
     */
    private static int interpolate(int a, int b, int ratio, int scale) {
        return (a * (scale - ratio) + b * ratio) / scale;
    }

    private static void spawnBurst(int midX, int midY, int moveX, int moveY, int delay, int accelY, int lifetime) {
        // Jitter -3..3 for a non-negative randomInt.
        addParticle(midX + randomInt() % 7 - 3, midY + randomInt() % 7 - 3, moveX, moveY, 0, accelY, lifetime, lifetime, 8);
    }

    // === Sprite / effects ===

    private static void drawSideArrows(boolean isActive, boolean isSelected, int y, int frame, int offset) {
        // Sprites 4 and 5 move apart symmetrically from x 4 and 124, e.g. offset ±21 places them
        // at 1 and 127.
        int bobble = abs(offset) / 7;
        drawSprite(4, -bobble + 4, y, 20, 0);
        drawSprite(5, bobble + 124, y, 24, 0);
    }

    private static void updateContinueItem() {
        if (saveData[37] == 0) {
            infoTable[1517] = 2;
            infoTable[1520] = 0;
        } else {
            infoTable[1517] = 0;
            infoTable[1520] = 1;
        }
    }

    private static boolean isPastPageEnd(int offset) {
        return offset + listTop > lastUnlockedRow;
    }

    /**
     * Remaps ratio to (4r² / scale - r) / 3: 0 at 0, scale at scale, scale / 6 at the midpoint,
     * e.g. scale 60 and r 30 give 10. Below scale / 4 it is negative, so the value briefly moves
     * past a away from b.
     */
    private static int easeValue(int a, int b, int ratio, int scale) {
        return interpolate(a, b, (((ratio * 4 * ratio) / scale) - ratio) / 3, scale);
    }

    /**
     * The last live sprite fills the gap, so order is not kept; index must be below particleCount.
     */
    private static void removeParticle(int index) {
        particleCount--;
        for (int i = 0; i < 9; i++) {
            particles[index + i * 400] = particles[particleCount + i * 400];
        }
    }

    private static void removeParticlesOfType(int type) {
        for (int i = 0; i < particleCount; i++) {
            if (particles[i + 3200] == type) {
                removeParticle(i);
                // the last sprite was moved into this slot; check it too
                i--;
            }
        }
    }

    /**
     * Types 0..3, 5 and unlisted values draw nothing; types 4 and 9 use field 2400 as the sprite
     * id.
     */
    private static void drawParticles() {
        for (int i = 0; i < particleCount; i++) {
            switch (particles[i + 3200]) {
                default:
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                    break;
                case 4:
                    drawSprite(particles[i + 2400], particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                    break;
                case 6:
                    if (particles[i + 2800] > (particles[i + 2400] >> 1)) {
                        // Frame rises 534..538 as field 2800 goes from half of field 2400 to all
                        // of it, e.g. 20 and 15 give 536.
                        drawSprite(534 + (4 * (particles[i + 2800] - (particles[i + 2400] >> 1)) / (particles[i + 2400] >> 1)), particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                        break;
                    } else {
                        drawSprite(534, particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                        break;
                    }
                case 7:
                    // Frame falls from 537 toward 534 while field 2800 is below half, e.g. half 10
                    // and 5 give 535.
                    if (particles[i + 2800] < (particles[i + 2400] >> 1)) {
                        drawSprite(537 - (4 * particles[i + 2800] / (particles[i + 2400] >> 1)), particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                        break;
                    } else {
                        drawSprite(534, particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                        break;
                    }
                case 8:
                    // Above half it stays 64; below, the offset is negative, down to 61 at 0.
                    if (particles[i + 2800] > (particles[i + 2400] >> 1)) {
                        drawSprite(64, particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                        break;
                    } else {
                        drawSprite(64 + (3 * (particles[i + 2800] - (particles[i + 2400] >> 1)) / (particles[i + 2400] >> 1)), particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                        break;
                    }
                case 9: {
                    int transform = 0;
                    // Transform 5 only while the vertical speed is positive.
                    if (particles[i + 1200] > 0) {
                        transform = 5;
                    }
                    drawSprite(particles[i + 2400], particles[i] >> 16, particles[i + 400] >> 16, 3, transform);
                    break;
                }
            }
        }
    }

    /**
     * Positions are kept as 16.16 fixed point and drawn with >> 16, so they must fit a signed
     * 16-bit range. A full pool of 400 drops the sprite and returns false.
     */
    private static boolean addParticle(int x, int y, int speedX, int speedY, int accelX, int accelY, int spriteOrLife, int timeLeft, int type) {
        if (particleCount == 400) {
            return false;
        }
        particles[particleCount + 0] = x << 16;
        particles[particleCount + 400] = y << 16;
        particles[particleCount + 800] = speedX;
        particles[particleCount + 1200] = speedY;
        particles[particleCount + 1600] = accelX;
        particles[particleCount + 2000] = accelY;
        particles[particleCount + 2400] = spriteOrLife;
        particles[particleCount + 2800] = timeLeft;
        particles[particleCount + 3200] = type;
        particleCount++;
        return true;
    }

    /**
     * Speed is the distance times 100 in 16.16 units, so the step count is always about 65536 /
     * 100 = 655; it uses y when x is equal and returns 0 with no sprite when the points coincide.
     */
    private static int spawnSideShot(int x1, int y1, int x2, int y2, int mode) {
        int ratio = 0;
        if ((x2 - x1) * 100 != 0) {
            ratio = -((x1 << 16) - (x2 << 16)) / ((x2 - x1) * 100);
        } else if ((y2 - y1) * 100 != 0) {
            ratio = -((y1 << 16) - (y2 << 16)) / ((y2 - y1) * 100);
        } else {
            return 0;
        }
        int lifetime = ratio;
        // Angle in -12000..11999 for a non-negative randomInt; speedX is offset by angle * ratio
        // >> 9, e.g. 1024 with 655 gives 1310.
        int angle = randomInt() % 24000 - 12000;
        int speedX = (x2 - x1) * 100 - ((angle * ratio) >> 9);
        addParticle(x1, y1, speedX, (y2 - y1) * 100, angle, 0, lifetime, lifetime, 6);
        return ratio;
    }

    /**
     * Same rule with factor 44, so the step count is 65536 / 44 = 1489; 533 goes into field 2400,
     * which type 9 draws as the sprite id.
     */
    private static int spawnDiagonalShot(int x1, int y1, int x2, int y2, int mode, int sprite) {
        int ratio = 0;
        if ((x2 - x1) * 44 != 0) {
            ratio = -((x1 << 16) - (x2 << 16)) / ((x2 - x1) * 44);
        } else if ((y2 - y1) * 44 != 0) {
            ratio = -((y1 << 16) - (y2 << 16)) / ((y2 - y1) * 44);
        } else {
            return 0;
        }
        int lifetime = ratio;
        addParticle(x1, y1, (x2 - x1) * 44, (y2 - y1) * 44, 0, 0, 533, lifetime, 9);
        return lifetime;
    }

    private static void spawnExplosion(int x, int y, int speedX, int speedY, int accelX, int accelY, int lifetime) {
        addParticle(x, y, speedX, speedY, 0, accelY, lifetime, lifetime, 7);
    }

    private static void spawnFlash(int midX, int midY, int lifetime) {
        // Jitter -6..5 for a non-negative randomInt.
        addParticle(midX + randomInt() % 12 - 6, midY + randomInt() % 12 - 6, 0, 0, 0, 1024, lifetime, lifetime, 8);
    }

    private static void spawnSmallBurst(int midX, int midY, int speedX, int speedY, int lifetime) {
        // Jitter -3..2 for a non-negative randomInt.
        addParticle(midX + randomInt() % 6 - 3, midY + randomInt() % 6 - 3, speedX, speedY, 0, 1024, lifetime, lifetime, 8);
    }

    /**
     * The flag is cleared after stopMusic, so repeat calls do nothing.
     */
    private static void stopJingle() {
        if (!jinglePlaying) {
            return;
        }
        stopMusic();
        jinglePlaying = false;
    }

    /**
     * Sets cells to 100 within the tile's row: for dir -1 from its column down to column 1, for
     * dir 1 the same count from column 15 leftward. E.g. tile 37 (row 2, column 5) marks 37..33 or
     * 47..43. Negative tiles, column 0 and other dir values mark nothing.
     */
    private static void markWall(int tile, int dir) {
        if (tile < 0) {
            return;
        }
        if (dir == -1) {
            for (int index = tile; (index & 15) > 0; index--) {
                blocks[index] = 100;
            }
        } else if (dir == 1) {
            int marked = 0;
            for (int index = tile; (index & 15) > 0; index--) {
                blocks[((tile / 16) << 4) + 15 - marked] = 100;
                marked++;
            }
        }
    }

    private static void resetLevel() {
        timeUp = false;
        // Clears every third HUD entry: 0, 3 and 6.
        for (int i = 0; i < 9; i += 3) {
            pickupSlots[i] = -1;
        }
        gaugeAnimFrame = -1;
        arcSprite = -1;
        pickupCount = 0;
        pendingAwards = 0;
        noticeTop = 128;
        noticeTime = -1;
        endingMode = 0;
        floorTilesOut = 0;
        floorTimer = -1;
        lastBonusX = 0;
        closeDialog();
        pickupsWaiting = false;
        awardBannerTime = 0;
        flyingPickup = 0;
        runOver = false;
        popupCount = 0;
        streakFade = 0;
        isGameOver = false;
        endDifficultyBonus(true);
        levelEnd = 0;
        comboTimer = 0;
        // Four more per level, e.g. level 4 gives 120.
        gaugeFull = 100 + (((levelNumber + 1) << 2));
        prevWallPattern = wallPattern;
        // (char) -1 is 65535, so for a non-negative randomInt the period lands within 65535 below
        // Integer.MAX_VALUE.
        wallPattern = Integer.MAX_VALUE - randomInt() % (char) -1;
        levelBonus = gaugeFull;
        gaugeLeft = gaugeFull;
        progress = 50;
        drainDone = 0;
        bonusAmount = 0;
        gaugeDrain = 0;
        levelPoints = 0;
        for (int col = 0; col < 8; col++) {
            // Copies the outgoing level's edge entries before the level record overwrites
            // leftWalls and rightWalls; gapRows below is computed from these copies.
            prevLeftWalls[col] = leftWalls[col];
            prevRightWalls[col] = rightWalls[col];
        }
        if (resumeSave && !endlessMode) {
            loadGame();
            resumeSave = false;
            for (int cell = 0; cell < 240; cell++) {
                if (blocks[cell] > 0 && blocks[cell] < 100) {
                    resumeSave = true;
                    break;
                }
            }
            if (resumeSave) {
                // A resumed board still holds cells in 1..99, so the level number is stepped back
                // here; it is stepped forward again near the end, so the resumed level keeps its
                // number.
                levelNumber--;
            }
            gaugeFull = 100 + (((levelNumber + 1) << 2));
            if (resumeSave) {
                // Scales gaugeLeft against the new base onto a 0..50 range, e.g. 60 against
                // a base of 120 gives progress 25.
                progress = (gaugeLeft * 50) / gaugeFull;
                levelBonus = gaugeLeft;
            } else {
                levelBonus = gaugeFull;
                gaugeLeft = gaugeFull;
                progress = 50;
            }
        }
        if (!endlessMode) {
            int levelX = (levelNumber % 60) + 1;
            for (int i = 0; i < 240; i++) {
                if (!resumeSave) {
                    blocks[i] = 0;
                }
                blockSpeeds[i] = 0;
                blockOffsets[i] = 0;
            }
            for (int i = 0; i < 8; i++) {
                levelColors[i] = i + 1;
            }

            // Each of the 60 level records is 140 bytes: byte 0 mode, 1 colour count, 2 fall
            // speed, 4..123 the board cells, 124..131 the left edge entries and 132..139 the
            // bottom entries. levelX runs 1..60 for a non-negative level number.
            levelType = levelRecords[(levelX - 1) * 140];
            colorCount = levelRecords[((levelX - 1) * 140) + 1];
            baseFallSpeed = levelRecords[((levelX - 1) * 140) + 2];
            int n = 0;
            int value = 1;
            int edgeByte = 0;
            if (!resumeSave) {
                for (n = 0; n < 240; n++) {
                    // Only cells whose row and column parity differ are read, 120 of the 240 in a
                    // checkerboard; value starts at 1, so they take record bytes 4..123 in order.
                    if ((n >> 4 & 1) == 0 && (n & 1) == 0 || (n >> 4 & 1) == 1 && (n & 1) == 1) {
                        continue;
                    }
                    blocks[n] = levelRecords[((levelX - 1) * 140) + 3 + value];
                    if (blocks[n] < 0) {
                        // A negative record byte b becomes 1000 - b, e.g. -1 gives 1001.
                        blocks[n] = 1000 - blocks[n];
                    }
                    // Values 9..16 and 17..24 both fold onto 0..7, e.g. 12 and 20 each become 3;
                    // the second test never fires after the first, since the first leaves 0..7.
                    if (blocks[n] < 17 && blocks[n] >= 9) {
                        blocks[n] -= 9;
                    }
                    if (blocks[n] < 25 && blocks[n] >= 17) {
                        blocks[n] -= 17;
                    }
                    value++;
                }
            }
            edgeByte = 121;
            for (int edge = 0; edge < 8; edge++) {
                leftWalls[edge] = levelRecords[((levelX - 1) * 140) + 3 + edgeByte];
                rightWalls[edge] = levelRecords[((levelX - 1) * 140) + 3 + edgeByte + 8];
                edgeByte++;
            }
            int leftDepth = 0;
            int rightDepth = 0;

            // Entry t covers rows 2t - 1 and 2t (t * 32 - 16 and t * 32). Types 2 and 5 mark and
            // then open one level of depth, 3 and 6 close one before marking, and 1 and 4 mark
            // only at a non-zero depth. For t = 0 the upper tile index is below zero and
            // markWall ignores it.
            for (int edge = 0; edge < 8; edge++) {
                if (leftWalls[edge] == 1 && leftDepth != 0) {
                    markWall((((edge << 1) << 4)) - 16 + (leftDepth << 1) - 1, -1);
                    markWall((((edge << 1) << 4)) + (leftDepth << 1) - 1, -1);
                }
                if (leftWalls[edge] == 2) {
                    markWall((((edge << 1) << 4)) - 16 + (leftDepth << 1), -1);
                    markWall((((edge << 1) << 4)) + (leftDepth << 1) + 1, -1);
                    leftDepth++;
                }
                if (leftWalls[edge] == 3 && --leftDepth != 0) {
                    markWall((((edge << 1) << 4)) - 16 + (leftDepth << 1), -1);
                    markWall((((edge << 1) << 4)) + (leftDepth << 1) - 1, -1);
                }
                if (rightWalls[edge] == 4 && rightDepth != 0) {
                    markWall((((edge << 1) << 4)) - 16 + (rightDepth << 1) - 1, 1);
                    markWall((((edge << 1) << 4)) + (rightDepth << 1) - 1, 1);
                }
                if (rightWalls[edge] == 5) {
                    markWall((((edge << 1) << 4)) - 16 + (rightDepth << 1), 1);
                    markWall((((edge << 1) << 4)) + (rightDepth << 1) + 1, 1);
                    rightDepth++;
                }
                if (rightWalls[edge] == 6 && --rightDepth != 0) {
                    markWall((((edge << 1) << 4)) - 16 + (rightDepth << 1), 1);
                    markWall((((edge << 1) << 4)) + (rightDepth << 1) - 1, 1);
                }
            }
            n = 0;
            value = 0;
            // Each entry gets a variant added in steps of 6: 0..2 for type 1, 0..1 otherwise,
            // always different from the previous entry's variant. The previous variant starts at
            // 0, so the first entry never gets variant 0. Each loop ends only when randomInt
            // yields a differing value.
            for (int edge = 0; edge < 8; edge++) {
                if (leftWalls[edge] == 1) {
                    while (n == value) {
                        value = randomInt() % 3;
                    }
                } else {
                    while (n == value) {
                        value = randomInt() % 2;
                    }
                }
                leftWalls[edge] += value * 6;
                n = value;
            }
            n = 0;
            value = 0;
            // Same variant rule as the left edge, with type 4 taking three variants.
            for (int edge = 0; edge < 8; edge++) {
                if (rightWalls[edge] == 4) {
                    while (n == value) {
                        value = randomInt() % 3;
                    }
                } else {
                    while (n == value) {
                        value = randomInt() % 2;
                    }
                }
                rightWalls[edge] += value * 6;
                n = value;
            }
            if (!resumeSave) {
                // Column 0 of every odd row (16, 48, ... 208) is set to 100.
                for (n = 16; n < 240; n += 32) {
                    blocks[n] = 100;
                }
                for (n = 16; n < 240; n += 32) {
                    // Scans columns 8 down to 0 for the rightmost 100; column 0 was just set, so
                    // the scan always stops before value goes below 0.
                    for (value = 8; value >= 0; value--) {
                        if (blocks[n + value] == 100) {
                            if (isAlternateCell(n + value + 1)) {
                                blocks[n + value + 1] = 100;
                            }
                            break;
                        }
                    }
                }
            }
            updateLevelColors();
            // Levels whose levelX ends in 4, 5 or 6 always run in mode 2; cell 40 becomes 39 only
            // on a fresh board whose record gave another mode.
            if (levelX % 10 == 4 || levelX % 10 == 5 || levelX % 10 == 6) {
                if (!resumeSave) {
                    if (levelType != 2) {
                        blocks[40] = 39;
                    }
                }
                levelType = 2;
            }
            n = 0;
            value = 0;
            for (int cell = 0; cell < 240; cell++) {
                // Cells holding 40..43 are replaced with a random level colour, and 43 keeps its
                // distinction as colour + 24.
                if (blocks[cell] < 40 || blocks[cell] > 43) {
                    continue;
                }
                // Retrying only with four or more colours matters: three neighbours can hold three
                // different colours, so with three or fewer colours a pick that matches none of
                // them may not exist and the loop would never end.
                if (colorCount >= 4) {
                    // retry until no neighbour to the left or above shares the colour
                    for (n = 4; n > 0; ) {
                        n = 0;
                        value = levelColors[randomInt() % colorCount];
                        // Colours are compared as (value - 1) % 8, so values that differ by a
                        // multiple of 8, such as 3, 11 and 27, count as the same colour, and a +24
                        // already added to a neighbour does not hide a match.
                        if ((blocks[(cell - 2)] - 1) % 8 == ((value - 1) % 8)) {
                            n++;
                        }
                        if ((blocks[(cell - 1) - 16] - 1) % 8 == ((value - 1) % 8)) {
                            n++;
                        }
                        if ((blocks[(cell + 1) - 16] - 1) % 8 == ((value - 1) % 8)) {
                            n++;
                        }
                    }
                } else {
                    value = levelColors[randomInt() % colorCount];
                }
                if (blocks[cell] == 43) {
                    value += 24;
                }
                blocks[cell] = value;
            }
        } else {
            prevWallPattern = wallPattern;
            wallPattern = Integer.MAX_VALUE - randomInt() % (char) -1;

            endlessStep = 0;
            endlessTime = 0;
            for (int cell = 0; cell < GRID_CELLS; cell++) {
                blocks[cell] = 0;
                blockSpeeds[cell] = 0;
                blockOffsets[cell] = 0;
            }
            levelType = 0;
            colorCount = 5;
            baseFallSpeed = 64;
            for (int i = 0; i < 8; i++) {
                levelColors[i] = 0;
            }
            for (int n = 0; n < colorCount; n++) {
                levelColors[n] = n + 1;
            }
            int cell = 0;
            int value = 0;
            // The endless board fills only rows 11..14 (cells 176..239) in the same checkerboard;
            // with five colours and three neighbours a non-matching colour always exists.
            for (cell = 176; cell < GRID_CELLS; cell++) {
                if ((cell >> 4 & 1) == 0 && (cell & 1) == 0 || (cell >> 4 & 1) == 1 && (cell & 1) == 1) {
                    continue;
                }
                int matches = 4;
                while (matches > 0) {
                    matches = 0;
                    value = levelColors[randomInt() % colorCount];
                    // Rows above 11 were just cleared to 0 and level colours start at 1, so those
                    // neighbours never match.
                    if (blocks[(cell - 2)] == value) {
                        matches++;
                    }
                    if (blocks[(cell - 1) - 16] == value) {
                        matches++;
                    }
                    if (blocks[(cell + 1) - 16] == value) {
                        matches++;
                    }
                }
                blocks[cell] = value;
            }
            for (int edge = 0; edge < 8; edge++) {
                leftWalls[edge] = 1;
                rightWalls[edge] = 4;
            }
            for (cell = 16; cell < GRID_CELLS; cell += 32) {
                blocks[cell] = 100;
            }
        }
        if (prevLeftWalls != null) {
            // Net depth of the previous level's edges; the larger side, raised to at least 1,
            // becomes gapRows.
            int leftCount = 0;
            int rightCount = 0;
            for (int edge = 0; edge < 8; edge++) {
                if (prevLeftWalls[edge] == 2) {
                    leftCount++;
                } else if (prevLeftWalls[edge] == 3) {
                    leftCount--;
                }
                if (prevRightWalls[edge] == 5) {
                    rightCount++;
                } else if (prevRightWalls[edge] == 6) {
                    rightCount--;
                }
            }
            if (rightCount > leftCount) {
                gapRows = rightCount;
            } else {
                gapRows = leftCount;
            }
            minChain = 1;
            if (minChain > gapRows) {
                gapRows = minChain;
            }
            // Adds 12 when the level starts a new group of ten, e.g. 10 gives 2 against 1 for 9;
            // level 0 gets nothing because (-1) / 10 is 0 in Java.
            if ((((levelNumber / 10) % 3) + 1) % 3 != ((((levelNumber - 1) / 10) % 3) + 1) % 3) {
                gapRows += 12;
            }
            leftCount = 0;
            rightCount = 0;
            for (int edge = 0; edge < 8; edge++) {
                if (leftWalls[edge] == 2) {
                    leftCount++;
                }
                if (leftWalls[edge] == 3) {
                    leftCount--;
                }
                if (rightWalls[edge] == 5) {
                    rightCount++;
                } else if (rightWalls[edge] == 6) {
                    rightCount--;
                }
            }
            // Each net level of left depth moves the strip start 10 pixels right, each level of
            // right depth moves its end 10 pixels left.
            floorLeft = leftCount * 10;
            floorRight = -rightCount * 10;
            int tileWidth = getSpriteWidth(496);
            int x = 28 + floorLeft - tileWidth - tileWidth / 2;
            int endX = 28 + 72 + floorRight - tileWidth / 2;
            floorTileCount = 0;
            // Triples of (x << 9, y 117, sprite); i steps by 3 and so flips parity, alternating
            // 496 and 499. The first tile past endX is still written before the stop, e.g. width 8
            // with zero offsets gives x 16..104, 12 tiles.
            for (int i = 0; i < floorTiles.length; i += 3) {
                floorTiles[i] = x << 9;
                floorTiles[i + 1] = (117);
                floorTileCount++;
                if ((i & 1) == 0) {
                    floorTiles[i + 2] = 496;
                } else {
                    floorTiles[i + 2] = 499;
                }
                if (x > endX) {
                    break;
                }
                x += tileWidth;
            }
        }
        byte bestLevel = saveData[4];
        if (levelNumber > bestLevel) {
            saveData[4] = (byte) levelNumber;
        }
        // The best level is recorded before this step forward.
        levelNumber++;
        // Keeps randomInt() % colorCount from dividing by zero, which throws ArithmeticException.
        if (colorCount < 1) {
            nextPieces[3] = 0;
            nextPieces[4] = 0;
            nextPieces[5] = 0;
            resumeSave = false;
        } else {
            nextPieces[3] = levelColors[randomInt() % colorCount];
            nextPieces[4] = levelColors[randomInt() % colorCount];
            nextPieces[5] = levelColors[randomInt() % colorCount];
        }
        chainStreak = 0;
        pieceCell = -1;
        difficulty = 1;
        chainMatched = false;
        timedCellsLeft = true;
        blocksChanged = true;
        // Called last, after every field above is set.
        saveGame();
    }
    
    /**
     * Sets the fade colours and duration for the given theme.
     * @param theme the theme number
     */
    private static void startFade(int theme) {
        fadeMode = 1;
        switch (theme) {
            case 1:
                // Theme 1 only sets fadeMode; colors, duration and the fade level are left as they
                // were.
                return;
            // Theme 2 keeps the previous fadeDuration.
            case 2:
                colorPrimary = 2738688;
                colorSecondary = 14221124;
                break;
            case 3:
                colorPrimary = 2555903;
                colorSecondary = 10959;
                fadeDuration = 1016;
                break;
            case 4:
                colorPrimary = 2555903;
                colorSecondary = 10959;
                fadeDuration = 1016;
                break;
            case 5:
                colorPrimary = 16739793;
                colorSecondary = 16385032;
                fadeDuration = 1200;
                break;
            case 6:
                // This is the pattern of levelNumber + 1, so the palette follows the group of the
                // next level. For example, level 10 uses the palette of group 11–20.
                switch ((levelNumber / 10 % 3 + 1) % 3) {
                    case 0:
                        colorPrimary = 13106765;
                        colorSecondary = 5151751;
                        break;
                    case 1:
                        colorPrimary = 16775563;
                        colorSecondary = 15949824;
                        break;
                    case 2:
                        colorPrimary = 16634706;
                        colorSecondary = 16760491;
                        break;
                    default:
                        break;
                }
                fadeMode = 2;
                fadeDuration = 3000;
                break;
            case 7:
                colorPrimary = 16776960;
                colorSecondary = 16580515;
                fadeDuration = 300;
                fadeMode = 3;
                break;
            default:
                break;
        }
        fadeTimer = fadeDuration;
        updateColors();
        // These are read after updateColors, so they take whatever it leaves in bgColorTop and bgColorBottom.
        fadeFromTop = bgColorTop;
        fadeFromBottom = bgColorBottom;
        fadeLevel = 0;
    }
    
    /**
     * Ends the difficulty blink; unless instant, also lowers the chain streak and checks the difficulty awards.
     * @param instant whether to skip the streak drop and the award check
     */
    private static void endDifficultyBonus(boolean instant) {
        blinking = false;
        shownStreak = 0;
        blinkTimer = 0;
        if (!instant) {
            // chainStreak drops by 4 per call and never goes below 0.
            if ((chainStreak -= 4) < 0) {
                chainStreak = 0;
            }
            // The return means a single call can award only one of achievements 29 and 30.
            if (difficulty == awardGoals[6]) {
                unlockAchievement(29, difficulty);
                return;
            }
            if (difficulty == awardGoals[7]) {
                unlockAchievement(30, difficulty);
            }
        }
    }
    
    /**
     * Draws the floating score popups.
     */
    private static void drawPopups() {
        if (!timeUp) {
            for (int i = 0; i < popupCount; i++) {
                // Effect positions are 16.16 fixed point at offsets 20 and 40, and the value is at
                // 60, so popupCount must stay at 20 or below. The y position follows the camera.
                drawText(5, formatNumber(popups[i + 60], stringTable[22]), popups[i + 20] >> 16, (popups[i + 40] >> 16) + (cameraOffset >> 10), Graphics.HCENTER | Graphics.TOP);
            }
            return;
        }
    }
    
    /**
     * Picks a random floater and its place for each empty slot (for every slot when force is set).
     * @param force when true, lays out every slot again, spread from top to bottom
     */
    private static void spawnFloaters(boolean force) {
        // Pattern cycles per group of ten levels: 1–10 give 1, 11–20 give 2, 21–30 give 0, 31–40
        // give 1 again.
        int pattern = ((levelNumber - 1) / 10 % 3 + 1) % 3;
        if (mode == 2) {
            // Span is 128 + 14·(gapRows+1) − 2; with gapRows 7 that is 238. Up to 4/8 of
            // it (119) objects still use the previous level's pattern, between 4/8 and 6/8 (178)
            // nothing spawns, and beyond that the current pattern applies.
            if (abs(cameraOffset >> 10) <= 4 * (128 + 14 * (gapRows + 1) - 2) / 8) {
                pattern = ((levelNumber - 2) / 10 % 3 + 1) % 3;
            } else if (abs(cameraOffset >> 10) <= 6 * (128 + 14 * (gapRows + 1) - 2) / 8) {
                return;
            }
        }
        int nextY = 0;
        for (int base = 0; base < 18; base += 3) {
            if (floaters[base] == 0 || force) {
                // Variant is 0 or 1, so the only types are 538/539, 550/551 and 562/563.
                int variant = 0;
                if ((randomInt() & 1) == 0) {
                    variant = 1;
                }
                switch (pattern) {
                    case 0:
                        floaters[base] = variant + 538;
                        break;
                    case 1:
                        floaters[base] = variant + 550;
                        break;
                    case 2:
                        floaters[base] = variant + 562;
                        break;
                    default:
                        break;
                }
                if (!force) {
                    floaters[base + 1] = randomInt() % 72 + 28;
                    // Non-forced spawns start at y = 128 in 14-bit fixed point. Each slot is three
                    // ints: type, x, y << 14.
                    floaters[base + 2] = 2097152;
                    // A slot that overlaps a floater of the same type is given up.
                    for (int other = 0; other < 18; other += 3) {
                        // The shift binds after the subtraction: the bound is (128 − 2·height) <<
                        // 14. A duplicate drops the new slot only when an object of the same type
                        // is still near the bottom edge and horizontally overlaps it.
                        if (other != base && floaters[other] != 0 && floaters[other] == floaters[base] && floaters[other + 2] > 128 - 2 * getSpriteHeight(floaters[base]) << 14
                                && floaters[other + 1] > floaters[base + 1] - getSpriteWidth(floaters[base]) && floaters[other + 1] < floaters[base + 1] + getSpriteWidth(floaters[base])) {
                            floaters[base] = 0;
                        }
                    }
                    flipFlag = !flipFlag;
                    continue;
                }
                int height = getSpriteHeight(floaters[base]);
                // Forced layout places each slot up to half its height past the previous one's
                // midpoint, so objects spread top to bottom without gaps.
                int slotY = nextY + randomInt() % (height >> 1);
                floaters[base + 1] = randomInt() % 72 + 28;
                floaters[base + 2] = slotY << 14;
                nextY = slotY + (height >> 1);
            }
        }
    }
    
    /**
     * Starts a cubic Bezier arc with random inner control points.
     */
    private static void startArc(int ctrlAx, int ctrlAy, int ctrlBx, int ctrlBy, int dir) {
        arcSprite = dir;
        arcX = ctrlAx << 16;
        arcY = ctrlAy << 16;
        arcStartX = ctrlAx;
        arcStartY = ctrlAy;
        arcEndX = ctrlBx;
        arcEndY = ctrlBy;
        // Both inner control points get the same random value (0..127 for a non-negative
        // randomInt), so the two middle Bezier points coincide.
        curveX1 = curveX0 = randomInt() % 128;
        curveY1 = curveY0 = randomInt() % 128;
        arcStartTime = playTime;
    }
    
    /**
     * Moves along the cubic Bezier arc; at its end, finishes according to the current state.
     */
    private static void stepMotion() {
        long elapsed;
        if ((elapsed = playTime - arcStartTime) < 1024L) {
            long elapsedSq;
            long elapsedCube = (elapsedSq = elapsed * elapsed) * elapsed;
            long remaining;
            long remainingSq;
            long remainingCube;
            // The curve parameter runs from 0 to 1024, so each cube term carries a factor of 2^30,
            // and the arithmetic has to be in long to avoid overflow. The shifts total 14 bits,
            // which leaves a 16.16 result to match startArc. For example, at elapsed 0 the first
            // term is arcStartX·2^30 >> 14 = arcStartX << 16. At 512 the four weights are 1/8, 3/8, 3/8
            // and 1/8.
            arcX = (int) (((remainingCube = (remainingSq = (remaining = 1024L - elapsed) * remaining) * remaining) * arcStartX >> 8) + (3 * elapsed * remainingSq * curveX0 >> 8)
                    + (3 * elapsedSq * remaining * curveX1 >> 8) + (elapsedCube * arcEndX >> 8) >> 6);
            arcY = (int) ((remainingCube * arcStartY >> 8) + (3 * elapsed * remainingSq * curveY0 >> 8) + (3 * elapsedSq * remaining * curveY1 >> 8) + (elapsedCube * arcEndY >> 8) >> 6);
            return;
        }
        arcSprite = -1;
        if (mode == 20) {
            // The bonus is scaled by difficulty only when the arc lands, before the bursts and
            // state 21.
            bonusAmount *= difficulty;
            int textX = labelX + (measureText(3, new StringBuffer().append(bonusAmount).toString()) >> 1);
            for (int n = 0; n < 12; n++) {
                spawnExplosion(textX, labelY + (getFontHeight(4) >> 1), randomInt() % 7 - 3 << 11, randomInt() % 7 - 4 << 11, 0, 512, 600 + randomInt() % 300);
            }
            for (int n = 0; n < 16; n++) {
                spawnSmallBurst(textX, labelY + (getFontHeight(4) >> 1), randomInt() % 5 - 2 << 9, randomInt() % 5 - 3 << 11, 700 + randomInt() % 100);
            }
            enterState(21);
            return;
        }
        if (mode == 22) {
            pendingPoints += bonusAmount;
            payPendingPoints(true);
            return;
        }
        if (mode == 25) {
            // With nothing left, the routine returns with arcSprite already −1 and the mode
            // unchanged.
            if (pickupCount == 0) {
                return;
            }
            mode = 0;
            pickupCount--;
            nextPieces[flyingPickup + 3] = pickupSlots[flyingPickup * 3];
            pickupSlots[flyingPickup * 3] = 0;
            if (pickupCount < 1) {
                pickupsWaiting = false;
            }
            mode = 0;
            playSound(6, 1, 1);
            // Adding the bit only when it is clear has the same effect as setting it, so each tier
            // is recorded once.
            int bit = 1 << pickupTier + 1;
            if ((saveData[12] & bit) != bit) {
                saveData[12] += bit;
                enterState(28);
            }
        }
    }
    
    /**
     * Ends the round: pays the level bonus and clears the related counters.
     */
    private static void finishRound() {
        mode = 22;
        arcSprite = -1;
        tallyTimer = 0;
        // The combo value is paid in full immediately. bonusAmount keeps it for display, so it
        // must be copied before levelBonus is cleared.
        pendingPoints += levelBonus;
        bonusAmount = levelBonus;
        payPendingPoints(true);
        levelBonus = 0;
        pendingPoints = 0;
        particleCount = 0;
        progress = 0;
        gaugeDrain = 0;
    }
    
    /**
     * Enters the given state and runs its setup.
     * @param state the state to enter
     */
    private static void enterState(int state) {
        // mode is set before the switch, so nested enterState or advanceState calls can overwrite
        // it.
        mode = state;
        switch (state) {
            case 1:
                boardShiftY = 0;
                return;
            case 2:
                // The two groups differ only when levelNumber is a multiple of ten. At 10, 9/10 =
                // 0 but 10/10 = 1, so the palette switches before the next group starts.
                if (((levelNumber - 1) / 10 % 3 + 1) % 3 != (levelNumber / 10 % 3 + 1) % 3) {
                    startFade(6);
                }
                // cameraOffset carries 10 fractional bits; boardShiftY is the camera position in
                // whole units plus the span used in spawnFloaters.
                boardShiftY = ((cameraOffset -= 128 * frameDelta) >> 10) + (128 + 14 * (gapRows + 1) - 2);
                resetLevel();
                return;
            case 3:
                {
                    if (endlessMode) {
                        String text = stringTable[138];
                        byte savedTier;
                        if ((savedTier = saveData[11]) > 0) {
                            for (int i = 0; i < 4; i++) {
                                // For a saved tier n, tier names 108..108+n−1 are chained in
                                // order, with placeholder 2 refilled from entry 143 before each.
                                // The final placeholder 2 is then emptied.
                                if (savedTier < i + 1) {
                                    text = replacePlaceholder(text, "", 2);
                                    break;
                                }
                                text = replacePlaceholder(replacePlaceholder(text, stringTable[143], 2), stringTable[i + 108], 1);
                                if (i == 3) {
                                    text = replacePlaceholder(text, "", 2);
                                }
                            }
                        } else {
                            text = replacePlaceholder(text, stringTable[144], 2);
                        }
                        setHeader(stringTable[146]);
                        openDialog(text);
                        return;
                    }
                    // Placeholder 1 is the stage within the group and 2 is the group. For example,
                    // level 17 gives 7 and 2.
                    setHeader(replacePlaceholder(replacePlaceholder(stringTable[115], new StringBuffer().append((levelNumber - 1) % 10 + 1).toString(), 1),
                            new StringBuffer().append((levelNumber - 1) / 10 + 1).toString(), 2));
                    // levelType is 1-based here: mode 1 uses entry 136.
                    openDialog(replacePlaceholder(stringTable[136 + levelType - 1], new StringBuffer().append(levelNumber).toString(), 2));
                    return;
                }
            case 4:
            case 5:
            case 6:
                {
                    // States 4..6 use saveData[5..7] as seen flags, so each intro dialog is shown
                    // once and later skipped straight to state 3.
                    int slot = state + 5 - 4;
                    int wasSet;
                    if (saveData[slot] == 1) {
                        wasSet = 1;
                    } else {
                        saveData[slot] = 1;
                        wasSet = 0;
                    }
                    if (wasSet != 0) {
                        advanceState(state);
                        return;
                    }
                    setHeader(stringTable[139]);
                    openDialog(stringTable[140 + (state - 4)]);
                    return;
                }
            case 10:
                {
                    setHeader(stringTable[114]);
                    openDialog(stringTable[136 + levelType - 1]);
                    return;
                }
            case 11:
                {
                    payPendingPoints(true);
                    int finalScore = gameScore;
                    int kind = 0;
                    if (!endlessMode) {
                        kind = 1;
                    }
                    // A rank of −1 means the score is not entered.
                    if (findRank(kind, finalScore) != -1) {
                        pendingScoreTable = kind;
                        addScore(kind, showModal(stringTable[56], "", 100, 8), finalScore, 0, 0, null);
                    }
                    if (!runOver) {
                        gameScore = 0;
                        resetLevel();
                        mode = 0;
                        stopJingle();
                        return;
                    }
                    if (!endlessMode) {
                        clearSave();
                    }
                    quitToMenu();
                    return;
                }
            case 12:
                if (endlessMode) {
                    runOver = true;
                    openDialog(stringTable[133]);
                    startFade(5);
                    return;
                }
                runOver = false;
                openDialog(stringTable[132]);
                return;
            case 13:
                if (!endlessMode) {
                    payPendingPoints(true);
                    // Level 60 ends the run; levels 10..40 map to tiers 1..4, and level 50 gets no
                    // tier.
                    if (levelNumber == 60) {
                        enterState(15);
                        return;
                    }
                    if (levelNumber % 10 == 0) {
                        int levelReached = levelNumber;
                        int tier = 0;
                        if (10 == levelReached) {
                            tier = 1;
                        } else if (20 == levelReached) {
                            tier = 2;
                        } else if (30 == levelReached) {
                            tier = 3;
                        } else if (40 == levelReached) {
                            tier = 4;
                        }
                        if (tier != 0) {
                            tierReached = tier;
                            if (tier > saveData[11]) {
                                saveData[11] = (byte) tierReached;
                                // State 17 is entered first so mode is 17 while the dialog shows;
                                // leaving 17 then continues as leaving 13.
                                enterState(17);
                                setHeader(stringTable[146]);
                                openDialog(replacePlaceholder(stringTable[124], stringTable[125 + (tierReached - 1)], 1));
                                return;
                            }
                        }
                        advanceState(17);
                        return;
                    }
                    advanceState(13);
                }
                return;
            case 14:
                enterState(3);
                return;
            case 15:
                runOver = true;
                startEnding(false);
                return;
            case 18:
                return;
            case 19:
                tallyTimer = 0;
                gaugePaid = 0;
                return;
            case 20:
                // The arc ends horizontally centered on the bonus text, 15 below the label top.
                startArc(gaugeIconX, gaugeIconY, labelX + (measureText(3, new StringBuffer().append(bonusAmount).toString()) >> 1), labelY + 15, 53 + (difficulty - 1));
                if (levelNumber == 60) {
                    endingMode = 2;
                }
                return;
            case 21:
                tallyTimer = 512;
                return;
            case 22:
                {
                    // The text's right edge lands on scoreX and its vertical center on scoreY.
                    int xEnd = scoreX - measureText(3, new StringBuffer().append(bonusAmount).toString());
                    int yEnd = scoreY - getFontHeight(3) / 2;
                    arcText = formatNumber(bonusAmount, stringTable[22]);
                    startArc(labelX, labelY, xEnd, yEnd, 0);
                    return;
                }
            case 23:
                payPendingPoints(true);
                // For example, 4 combos at difficulty 2 give 4·25·2 = 200.
                levelBonus = levelBonus * 25 * difficulty;
                // Every tenth level stops music and plays the bonus-round sound instead.
                if (levelNumber % 10 == 0) {
                    stopMusic();
                    jinglePlaying = true;
                    playSound(7, 1, 1);
                    setHeader(stringTable[131]);
                } else {
                    playSound(4, 1, 1);
                    setHeader(stringTable[129]);
                }
                openDialog("");
                overlayVisible = true;
                if (levelNumber == 60) {
                    endingMode = 1;
                    startFade(4);
                }
                return;
            case 26:
                {
                    // The result is discarded; the call only advances the random sequence.
                    randomInt();
                    floorTilesOut = 0;
                    floorTimer = 0;
                    return;
                }
            case 28:
                {
                    String text;
                    // If the bit just set is the only one, the first-time template wraps the tier
                    // text.
                    if (saveData[12] == 1 << pickupTier + 1) {
                        text = replacePlaceholder(stringTable[118], stringTable[119 + pickupTier], 1);
                    } else {
                        text = stringTable[119 + pickupTier];
                    }
                    setHeader(stringTable[139]);
                    openDialog(text);
                    return;
                }
            default:
                return;
        }
    }
    
    /**
     * Moves on to the state that follows the one just ended.
     * @param state the state that just ended
     */
    private static void advanceState(int state) {
        if (state == 0) {
            return;
        }
        switch (state) {
            case 1:
                enterState(2);
                return;
            case 2:
                cameraOffset = 0;
                boardShiftY = 0;
                removeParticlesOfType(1);
                removeParticlesOfType(0);
                // The first level of each group of ten goes through state 14 (then 3); others go
                // straight to the mode intro state 4..6.
                if ((levelNumber - 1) % 10 + 1 == 1) {
                    enterState(14);
                    return;
                }
                enterState(mode = levelType + 4 - 1);
                return;
            case 3:
                mode = 0;
                stopJingle();
                return;
            case 4:
            case 5:
            case 6:
                enterState(3);
                return;
            case 10:
                mode = 0;
                return;
            case 11:
                return;
            case 12:
                enterState(11);
                return;
            case 13:
                if (levelType == 1) {
                    enterState(2);
                    return;
                }
                enterState(1);
                return;
            case 14:
                enterState(mode = levelType + 4 - 1);
                return;
            case 15:
                enterState(11);
                return;
            case 17:
                advanceState(13);
                return;
            case 18:
                enterState(13);
                return;
            case 21:
                tallyTimer = 0;
                enterState(22);
                return;
            case 23:
                return;
            case 24:
                enterState(18);
                return;
            case 26:
                enterState(13);
                return;
            case 28:
                mode = 0;
                return;
            default:
                return;
        }
    }
    
    private static void moveLeft() {
        if (!isPieceBlocked(pieceCell - 1)) {
            pieceCell--;
            // slideOffset moves by 32000 opposite to the row change.
            slideOffset += 32000;
        }
    }
    
    private static void moveRight() {
        if (!isPieceBlocked(pieceCell + 1)) {
            pieceCell++;
            slideOffset -= 32000;
        }
    }
    
    private static void swapSides() {
        int tmp = nextPieces[1];
        nextPieces[1] = nextPieces[2];
        nextPieces[2] = tmp;
        // The two swapped cells get equal and opposite offsets.
        pieceOffsets[1] = 300;
        pieceOffsets[2] = -300;
    }
    
    private static void turnPiece() {
        // pieceTurn holds ±1. Turning to −1 moves pieceCell +16, and turning back moves it −16.
        if ((pieceTurn = -pieceTurn) == -1) {
            pieceCell += 16;
        } else {
            pieceCell -= 16;
        }
        // If the turned position is taken, the turn is undone.
        if (isPieceBlocked(pieceCell)) {
            if ((pieceTurn = -pieceTurn) == -1) {
                pieceCell += 16;
                return;
            }
            pieceCell -= 16;
            return;
        }
        int tmp = nextPieces[0];
        if (pieceTurn == -1) {
            nextPieces[0] = nextPieces[2];
            nextPieces[2] = tmp;
            pieceOffsets[0] = 150;
            pieceOffsets[4] = 150;
            pieceOffsets[2] = -150;
            return;
        }
        nextPieces[0] = nextPieces[1];
        nextPieces[1] = tmp;
        pieceOffsets[0] = -150;
        pieceOffsets[5] = -150;
        pieceOffsets[1] = 150;
    }
    
    /**
     * Unlocks an award when its condition holds, and saves the options.
     * @return whether this call unlocked it
     */
    private static boolean unlockAchievement(int id, int value) {
        // Each achievement unlocks at most once, since the flag in saveData is checked first.
        if (saveData[id] == 0) {
            // milliseconds to whole minutes
            if (id == 31 || id == 32) {
                // For example, 185000 ms becomes 3 minutes. Integer division truncates.
                value = value / 1000 / 60;
            }
            int ok = 1;
            // Ids up to 22 unlock unconditionally. Higher ids need awardGoals[id−23] ≤ value, and id
            // 35 always passes. The awardsPending index id−17 requires an id of at least 17.
            if (id > 22 && id != 35 && awardGoals[id - 23] > value) {
                ok = 0;
            }
            if (ok != 0 || id == 35) {
                awardsPending[id - 17] = true;
                saveData[id] = 1;
                saveOptions();
                pendingAwards++;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Adds the pending points to the scores a step at a time.
     * @param all when true, pays everything at once
     */
    private static void payPendingPoints(boolean all) {
        // On game over the pending bonus is discarded, not paid.
        if (timeUp) {
            pendingPoints = 0;
        }
        if (pendingPoints > 0) {
            scoreDrift -= frameDelta;
            // The gain is clamped so it never exceeds the pending amount; on a clamp or when all
            // is set, the drift resets. For example, 100 pending, drift 0 and frameDelta 50 give a
            // gain of (500+50)/5 = 110, clamped to 100.
            int gain = (pendingPoints * 5 - scoreDrift) / 5;
            if (pendingPoints < gain || pendingPoints * 5 < scoreDrift || all) {
                gain = pendingPoints;
                scoreDrift = 0;
            }
            pendingPoints -= gain;
            // The same gain is added to all three totals, so they advance together.
            gameScore += gain;
            areaPoints += gain;
            levelPoints += gain;
        }
    }
    
    /**
     * Counts the cells of each colour, drops colours no longer on the board and refills the next pieces.
     * @return true when two or fewer colours remain and some cells were marked
     */
    private static boolean updateLevelColors() {
        for (int i = 0; i < 8; i++) {
            colorUsage[i] = 0;
        }
        for (int i = 0; i < 240; i++) {
            if (blocks[i] > 0 && blocks[i] < 33) {
                // Values 1..32 and values above 1000 both map to one of eight colors; zero and
                // negative cells are not counted.
                colorUsage[(blocks[i] - 1) % 8]++;
            } else if (blocks[i] > 1000) {
                colorUsage[(blocks[i] - 1 - 1000) % 8]++;
            }
        }
        colorCount = 8;
        // colorCount is the length of the leading run of non-zero level colors; a zero ends the
        // list.
        for (int i = 0; i < 8; i++) {
            if (levelColors[i] == 0) {
                colorCount = i;
                break;
            }
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (levelColors[j] == i + 1 && colorUsage[i] == 0) {
                    colorCount--;
                    int type = levelColors[j];
                    levelColors[j] = levelColors[colorCount];
                    levelColors[colorCount] = 0;
                    if (colorCount > 0) {
                        for (int k = 3; k < 6; k++) {
                            // A zero queue entry gives (0−1)%8 = −1 in Java, which never equals a
                            // type index, so empty entries are left alone here.
                            if (nextPieces[k] < 33 && (nextPieces[k] - 1) % 8 == type - 1) {
                                nextPieces[k] = 0;
                            }
                        }
                        // After the last live color is swapped into slot j, the same color i is
                        // searched again; the outer increment undoes the i−− and j = 8 ends the
                        // inner loop.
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
                if (nextPieces[i] == 0) {
                    nextPieces[i] = levelColors[randomInt() % colorCount];
                }
            }
        } else {
            for (int i = 3; i < 6; i++) {
                nextPieces[i] = 0;
            }
        }
        // This also applies when no colors remain. Cells 25..32 are negated and offset by −400,
        // and the result is true only if at least one was marked.
        if (colorCount <= 2) {
            boolean changed = false;
            for (int i = 0; i < 240; i++) {
                if (blocks[i] >= 25 && blocks[i] < 33) {
                    blocks[i] = -blocks[i];
                    blockOffsets[i] = -400;
                    changed = true;
                }
            }
            return changed;
        }
        return false;
    }

    /**
     * Runs the name entry until it is confirmed and returns the entered text. The digit keys
     * cycle through the letters of table b0; leftLabel is the left soft key's string.
     */
    private static String showModal(String title, String text, int leftLabel, int maxLen) {
        nameLeftLabel = leftLabel;
        // 51 letters, then 11 offsets: digit d gives the letters from offset d to offset d + 1.
        letterTable = loadRecordChunk(0, 0, 51, null);
        letterStarts = loadRecordChunk(0, 51, 11, null);
        maxNameLength = maxLen;
        nameInput = text;
        letterCycle = 0;
        enteringName = true;
        nameDone = false;
        lastDigit = -1;
        letterTime = currentTime;
        resetKeys();
        while (!nameDone && gameThread != null) {
            // While the phone has paused the game, the entry waits in 100 ms steps.
            while (suspended) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTiming();
            processKeys();
            instance.renderFrame();
            do {
                keyArrived = false;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            } while (!frameDrawn || keyArrived);
        }
        // The letter tables are held only while the entry runs.
        letterTable = null;
        letterStarts = null;
        enteringName = false;
        return nameInput;
    }

    // The board has 16 columns and 15 rows; 100 marks a wall cell.
    private static boolean isPieceBlocked(int cell) {
        // Columns outside 2..14 count as stuck before the board is touched.
        if ((cell & 0xf) > 14) {
            return true;
        }
        if ((cell & 0xf) < 2) {
            return true;
        }
        boolean stuck = false;
        for (int row = 0; row < 240; row += 16) {
            blocks[row] = 0;
            if ((cell & 0xf) < 8 && row + 16 + 1 < 240 && blocks[row + 16 + 1] == 100) {
                blocks[row] = 100;
            }
            if ((cell & 0xf) == 14 && row + 16 + 1 < 240 && blocks[row + 16 - 1] == 100) {
                blocks[row] = 100;
            }
        }
        for (int row = 16; row < 240; row += 32) {
            int col = 8;
            while (col >= 0) {
                if (blocks[row + col] != 100) {
                    col--;
                    continue;
                }
                if (isAlternateCell(row + col)) {
                    blocks[row + col] = 0;
                }
                if (row + col + 16 + 1 < 240 && blocks[row + col + 16 + 1] == 100) {
                    blocks[row + col] = 100;
                }
                break;
            }
        }
        // The cell, its row neighbours and five cells one row away in the direction of pieceTurn
        // must all be empty; with pieceTurn 1 and cell 35 those are 49..53. Cells in the last row
        // always count as stuck.
        if (cell + 16 + 1 >= 240 || blocks[cell] != 0 || blocks[cell + 1] != 0 || blocks[cell - 1] != 0 || blocks[cell + pieceTurn * 15] != 0
                || blocks[cell + pieceTurn * 17] != 0 || blocks[cell + (pieceTurn << 4)] != 0 || blocks[cell + pieceTurn * 14] != 0
                || cell + pieceTurn * 18 < 240 && blocks[cell + pieceTurn * 18] != 0) {
            stuck = true;
        }
        for (int row = 16; row < 240; row += 32) {
            blocks[row] = 100;
        }
        for (int row = 16; row < 240; row += 32) {
            int col = 8;
            while (col >= 0) {
                if (blocks[row + col] != 100) {
                    col--;
                    continue;
                }
                if (isAlternateCell(row + col + 1)) {
                    blocks[row + col + 1] = 100;
                }
                break;
            }
        }
        return stuck;
    }

    // Flood fill over same-coloured neighbours; visited cells are marked by negation.
    private static int countConnectedTiles(int cell, int color) {
        int size = 1;
        // Negating marks the cell visited before recursing, so the > 0 and >= 33 tests skip it and
        // the fill cannot loop. Visited cells stay negated on return.
        blocks[cell] = -blocks[cell];
        int colorIndex = color % 8;
        // Reaching a 36 stores the fill colour in matchedColor. Colour 0 is stored as 8, so the
        // field is non-zero after any such hit.
        if (abs(blocks[cell]) == 36 && (matchedColor = (byte) colorIndex) == 0) {
            matchedColor = 8;
        }
        int left;
        // Left and right neighbours are two columns apart; diagonals are one column and one row
        // away. Values 1..32 match when value % 8 equals the colour; 33..36 match any colour.
        if ((cell & 0xf) > 1 && ((left = blocks[cell - 2]) % 8 == colorIndex && left > 0 && left < 33 || left >= 33 && left < 37)) {
            size = 1 + countConnectedTiles(cell - 2, colorIndex);
        }
        int right;
        if ((cell & 0xf) < 14 && ((right = blocks[cell + 2]) % 8 == colorIndex && right > 0 && right < 33 || right >= 33 && right < 37)) {
            size += countConnectedTiles(cell + 2, colorIndex);
        }
        int upLeft;
        if ((cell & 0xf) > 0 && cell > 17
                && ((upLeft = blocks[cell - 1 - 16]) % 8 == colorIndex && upLeft > 0 && upLeft < 33 || upLeft >= 33 && upLeft < 37)) {
            size += countConnectedTiles(cell - 1 - 16, colorIndex);
        }
        int upRight;
        if ((cell & 0xf) < 15 && cell > 15
                && ((upRight = blocks[cell + 1 - 16]) % 8 == colorIndex && upRight > 0 && upRight < 33 || upRight >= 33 && upRight < 37)) {
            size += countConnectedTiles(cell + 1 - 16, colorIndex);
        }
        int downLeft;
        if ((cell & 0xf) > 0 && cell < 225
                && ((downLeft = blocks[cell - 1 + 16]) % 8 == colorIndex && downLeft > 0 && downLeft < 33 || downLeft >= 33 && downLeft < 37)) {
            size += countConnectedTiles(cell - 1 + 16, colorIndex);
        }
        int downRight;
        if ((cell & 0xf) < 15 && cell < 223
                && ((downRight = blocks[cell + 1 + 16]) % 8 == colorIndex && downRight > 0 && downRight < 33 || downRight >= 33 && downRight < 37)) {
            size += countConnectedTiles(cell + 1 + 16, colorIndex);
        }
        return size;
    }

    /**
     * Directions: -2 down-left, -1 left, 0 down, 1 right, 2 down-right. A target is free only if
     * it and both its horizontal neighbours are empty.
     */
    private static boolean canMoveCell(int cell, int dir) {
        int target = 0;
        switch (dir) {
            case -2:
                if ((cell & 0xf) == 0) {
                    return false;
                }
                target = cell - 1 + 16;
                break;
            case -1:
                if ((cell & 0xf) == 0) {
                    return false;
                }
                target = cell - 1;
                break;
            case 0:
                target = cell + 16;
                break;
            case 1:
                if ((cell & 0xf) == 15) {
                    return false;
                }
                target = cell + 1;
                break;
            case 2:
                if ((cell & 0xf) == 15) {
                    return false;
                }
                target = cell + 1 + 16;
                break;
            default:
                break;
        }
        // Only the bottom edge needs a check, since no direction moves up.
        if (target >= 240) {
            return false;
        }
        if (blocks[target] != 0) {
            return false;
        }
        // The moving cell is cleared for the neighbour test so it does not block its own target;
        // moving left, target + 1 is the cell itself. It is restored before returning.
        int saved = blocks[cell];
        blocks[cell] = 0;
        boolean free = true;
        if ((target & 0xf) > 0 && blocks[target - 1] != 0) {
            free = false;
        }
        if ((target & 0xf) < 15 && blocks[target + 1] != 0) {
            free = false;
        }
        blocks[cell] = saved;
        return free;
    }

    /**
     * No bounds or occupancy check is made here; whatever is at the target is overwritten.
     */
    private static void moveCell(int cell, int dir) {
        cellMoved = true;
        int dy = 0;
        int dx = 0;
        int target;
        switch (dir) {
            case -2:
                target = cell - 1 + 16;
                dx = 1;
                dy = 1;
                break;
            case -1:
                target = cell - 1;
                dx = 1;
                break;
            case 0:
                target = cell + 16;
                dy = 1;
                break;
            case 1:
                target = cell + 1;
                dx = -1;
                break;
            case 2:
                target = cell + 1 + 16;
                dx = -1;
                dy = 1;
                break;
            default:
                return;
        }
        blocks[target] = blocks[cell];
        // The new offset points back to where the tile was drawn and adds to any offset still
        // pending, so chained moves slide from the on-screen position: 150 per row, 112 per
        // column, with sign opposite to the move.
        blockOffsets[target] = blockOffsets[cell] + dy * 150;
        blockSpeeds[target] = blockSpeeds[cell] + dx * 112;
        blocks[cell] = 0;
        blockOffsets[cell] = 0;
        blockSpeeds[cell] = 0;
    }

    private static boolean isAlternateCell(int cell) {
        // True when row and column parity differ: cell 16 (row 1, col 0) gives true, cell 17 gives
        // false.
        if ((cell >> 4 & 1) == 0 && (cell & 1) == 0 || (cell >> 4 & 1) == 1 && (cell & 1) == 1) {
            return false;
        }
        return true;
    }

    private static void updateColors() {
        // The colour set cycles every 10 levels: levels 1–10 give 1, 11–20 give 2, 21–30 give 0.
        // The same formula appears in drawFloor and drawWallRow and must stay in step.
        switch (((levelNumber - 1) / 10 % 3 + 1) % 3) {
            case 0:
                bgColorTop = 13106765;
                bgColorBottom = 5151751;
                break;
            case 1:
                bgColorTop = 16775563;
                bgColorBottom = 15949824;
                break;
            case 2:
                bgColorTop = 16634706;
                bgColorBottom = 16760491;
                break;
            default:
                break;
        }
        bgBands = 64;
    }

    // Slots hold triples (sprite, x, y << 14); even sprites are drawn first.
    private static void drawFloaters() {
        // Six triples; sprite 0 means an empty slot. Odd sprites are drawn second so they sit on
        // top.
        for (int i = 0; i < 18; i += 3) {
            if ((floaters[i] & 1) == 0 && floaters[i] != 0) {
                drawSprite(floaters[i], floaters[i + 1], floaters[i + 2] >> 14, 17, 0);
            }
        }
        for (int i = 0; i < 18; i += 3) {
            if ((floaters[i] & 1) == 1) {
                drawSprite(floaters[i], floaters[i + 1], floaters[i + 2] >> 14, 17, 0);
            }
        }
    }

    private static boolean isFlashPhase() {
        boolean flashing = false;
        if (isPulsePhase() && timeUp) {
            flashing = true;
        }
        return flashing;
    }

    private static void drawScoreBar() {
        if (15 == mode) {
            return;
        }
        if (progress >= 50) {
            if (isWarningPhase()) {
                drawSprite(45, 55, 6, 24, 0);
            } else {
                drawSprite(44, 55, 6, 24, 0);
            }
        } else if (isFlashPhase()) {
            drawSprite(46, 55, 6, 24, 0);
        } else {
            drawSprite(43, 55, 6, 24, 0);
        }
        for (int i = 0; i < 10; i++) {
            if (isFlashPhase()) {
                drawSprite(50, i * 5, 6, 20, 0);
            } else {
                drawSprite(47, i * 5, 6, 20, 0);
            }
        }
        if (isFlashPhase()) {
            drawSprite(50, 50, 6, 24, 0);
        } else {
            drawSprite(47, 50, 6, 24, 0);
        }
        // progress is a pixel length: one 5 px segment per full 5 and the end cap at x =
        // progress. A value of 23 gives 4 segments and a cap at 23; from 50 up the full icon is
        // shown.
        for (int i = 0; i < progress / 5; i++) {
            if (isWarningPhase()) {
                drawSprite(49, i * 5, 6, 20, 0);
            } else {
                drawSprite(48, i * 5, 6, 20, 0);
            }
        }
        if (isWarningPhase()) {
            drawSprite(49, progress, 6, 24, 0);
            return;
        }
        drawSprite(48, progress, 6, 24, 0);
    }

    private static void drawFloor() {
        int colorSet = ((levelNumber - 1) / 10 % 3 + 1) % 3;
        int shiftY = 0;
        if (mode == 2) {
            // In mode 2 decorations shift down by one section height, 140 for gapRows 0.
            shiftY = 128 + 14 * (gapRows + 1) - 2;
        }
        for (int i = 0; i < floorTileCount * 3; i += 3) {
            // Decoration x carries 9 fractional bits.
            drawSprite(floorTiles[i + 2] + colorSet, floorTiles[i] >> 9, floorTiles[i + 1] + shiftY, 20, 0);
        }
    }

    private static boolean isWarningPhase() {
        if (gaugeDrain > 0 && playTime >= drainStart && drainStart != 0) {
            boolean on = false;
            // Lit in the upper half of each 200-tick playTime period; drainStart 0 disables it.
            if (playTime % 200 > 100) {
                on = true;
            }
            return on;
        }
        return false;
    }

    private static boolean isPulsePhase() {
        // comboTimer takes precedence over blinkTimer, which blinks with a 256-tick period.
        if (comboTimer > 0) {
            boolean on = false;
            if (comboTimer % 200 > 100) {
                on = true;
            }
            return on;
        }
        if (blinkTimer > 0) {
            boolean on = false;
            if ((blinkTimer & 0xff) > 128) {
                on = true;
            }
            return on;
        }
        return false;
    }

    private static void drawHud() {
        if (15 == mode) {
            return;
        }
        if (endlessMode) {
            drawSprite(65, 55, 28, 40, 0);
        } else {
            drawSprite(51, 55, 28, 40, 0);
        }
        drawSprite(65, 73, 28, 36, 4);
        int barX = 50;
        if (!endlessMode) {
            barX = 51;
        }
        for (int i = 0; i < 11; i++) {
            if (!endlessMode) {
                drawSprite(52, barX - i * 5, 28, 40, 0);
            } else {
                drawSprite(66, barX - i * 5, 28, 40, 0);
            }
            drawSprite(66, 78 + i * 5, 28, 36, 0);
        }
        scoreX = barX;
        scoreY = 20;
        // The score is hidden during the flash phase while timeUp is set.
        if (!isPulsePhase() || !timeUp) {
            if (pendingPoints > 0) {
                drawText(3, formatNumber(gameScore, stringTable[22]), scoreX,
                        scoreY - getFontHeight(3) / 2 - (getFontHeight(3) - getFontHeight(5)) / 2, 24);
            } else {
                drawText(5, formatNumber(gameScore, stringTable[22]), scoreX, scoreY - getFontHeight(5) / 2, 24);
            }
        }
        int shownCombo;
        // There are only 4 pips, so longer combos are capped. At 4 or more every lit pip blinks;
        // otherwise only the newest does.
        if ((shownCombo = chainStreak) >= 4) {
            shownCombo = 4;
        }
        int i;
        // difficulty 8 lights every pip, then shownStreak decides, then the combo. Pips sit 6 px
        // apart from x 78, so endX is 102 after the loop and gaugeIconX is 106.
        for (i = 0; i < 4; i++) {
            if (difficulty == 8) {
                drawSprite(68, 78 + i * 5 + i, scoreY, 6, 0);
            } else if (shownStreak > 0) {
                if (shownStreak > i) {
                    if (blinkTimer > 0 && isPulsePhase()) {
                        drawSprite(69, 78 + i * 5 + i, scoreY, 6, 0);
                    } else {
                        drawSprite(68, 78 + i * 5 + i, scoreY, 6, 0);
                    }
                } else {
                    drawSprite(67, 78 + i * 5 + i, scoreY, 6, 0);
                }
            } else if (shownCombo > i) {
                if (isPulsePhase() && comboTimer > 0 && (i == shownCombo - 1 || shownCombo == 4)) {
                    drawSprite(69, 78 + i * 5 + i, scoreY, 6, 0);
                } else {
                    drawSprite(68, 78 + i * 5 + i, scoreY, 6, 0);
                }
            } else {
                drawSprite(67, 78 + i * 5 + i, scoreY, 6, 0);
            }
        }
        int endX = 78 + i * 5 + i;
        drawSprite(61, endX, scoreY + 3, 36, 0);
        endX -= 3;
        gaugeIconX = endX + 7;
        gaugeIconY = scoreY + getFontHeight(5) / 2;
        // Gauge icons start at sprite 53 for difficulty 1. While gaugeAnimFrame is not −1 the
        // previous and current icons are both drawn, which needs difficulty of at least 2.
        if (gaugeAnimFrame > -1) {
            drawSprite(53 + difficulty - 2, gaugeAnimX, gaugeIconY, 36, 0);
            drawSprite(53 + difficulty - 1, gaugeIconX, gaugeAnimY, 36, 0);
        } else {
            drawSprite(53 + difficulty - 1, gaugeIconX, gaugeIconY, 36, 0);
        }
        if (endlessMode) {
            // 125000 ms shows minutes 2 and seconds 05; seconds below 10 are zero-padded, minutes
            // are not.
            int seconds = endlessTime / 1000 % 60;
            String timeText = replacePlaceholder(replacePlaceholder(stringTable[145], new StringBuffer().append(endlessTime / 1000 / 60).toString(), 1),
                    seconds < 10 ? new StringBuffer("0").append(seconds).toString() : new StringBuffer().append(seconds).toString(), 2);
            drawText(5, timeText, 1, 127, 36);
        }
    }

    private static void drawNextPieces() {
        int x = 60;
        int y = 10;
        for (int i = 0; i < 3; i++) {
            // Offsets apply only to pieces that are present, so an empty second slot puts the
            // third piece at (69, 10).
            if (nextPieces[i + 3] != 0) {
                if (i == 1) {
                    x -= 5;
                    y += 7;
                } else if (i == 2) {
                    x += 9;
                }
                drawCell(nextPieces[i + 3], x, y);
            }
        }
    }

    // Tiles above 6 / 12 select the second / third variant; 4..6 are mirrored.
    private static void drawWallRow(int tile, int x, int y) {
        int colorSet;
        // In mode 2, sprites at or above the seam keep the previous level's colour set when the
        // level has just crossed a 10-level boundary. The seam is cameraOffset >> 10 plus 128 + 14
        // × (gapRows + 1) − 2, which is 140 for gapRows 0.
        if ((colorSet = ((levelNumber - 1) / 10 % 3 + 1) % 3) != ((levelNumber - 2) / 10 % 3 + 1) % 3 && mode == 2
                && y <= (cameraOffset >> 10) + (128 + 14 * (gapRows + 1) - 2)) {
            colorSet = ((levelNumber - 2) / 10 % 3 + 1) % 3;
        }
        int base = colorSet * 12;
        int step = 9;
        int anchor = 20;
        int transform = 0;
        int variant = 0;
        // Tile 8 becomes 2 with variant 1; tile 17 becomes 5 with variant 2, then mirrored to 2.
        if (tile > 12) {
            tile = (tile - 1) % 6 + 1;
            variant = 2;
        } else if (tile > 6) {
            tile = (tile - 1) % 6 + 1;
            variant = 1;
        }
        if (tile > 3) {
            tile -= 3;
            anchor = 24;
            step = -9;
            transform = 4;
        }
        switch (tile) {
            case 1:
                drawSprite(base + 540 + variant, x, y, anchor, transform);
                break;
            case 2:
                drawSprite(base + 546 + variant, x, y, anchor, transform);
                break;
            case 3:
                drawSprite(base + 548 + variant, x, y, anchor, transform);
                break;
            default:
                return;
        }
        // Filler is drawn outward from the end piece in 9 px steps until past 0..128; the mirrored
        // side walks right. borderPattern gives up one bit per filler and carries over between
        // calls, so drawWalls resets it for each pass.
        for (int fillX = x - step; fillX >= -step && fillX <= 128 - step; fillX -= step) {
            int frame = borderPattern % 3;
            if ((borderPattern >>= 1) == 0) {
                if (mode == 2 && useAltPattern) {
                    borderPattern = prevWallPattern;
                } else {
                    borderPattern = wallPattern;
                }
            }
            drawSprite(base + 543 + frame, fillX, y, anchor, transform);
        }
    }

    private static void drawWalls() {
        int rowCount = 0;
        borderPattern = wallPattern;
        int passes = 1;
        // A second pass draws the border again one section height lower. In mode 2, pass 0 shows
        // the next border with the alt pattern.
        if (mode == 2 || runOver && !endlessMode) {
            passes = 2;
        }
        for (int pass = 0; pass < passes; pass++) {
            if (pass == 0 && mode == 2) {
                borderPattern = prevWallPattern;
                useAltPattern = true;
            }
            int topY = 3;
            // Straight rows are added above y 3 until off the top; starting at 3 this draws one
            // row, at −11.
            while (topY + 10 > 0) {
                topY -= 14;
                drawWallRow(1, 20, topY + (cameraOffset >> 10) + (128 + 14 * (gapRows + 1) - 2) * pass);
                drawWallRow(4, 108, topY + (cameraOffset >> 10) + (128 + 14 * (gapRows + 1) - 2) * pass);
                rowCount++;
            }
            int leftX = 20;
            int rightX = 108;
            int rowY = 3;
            for (int i = 0; i < 8; i++) {
                int leftTile;
                if (mode == 2 && pass == 0) {
                    leftTile = prevLeftWalls[i];
                } else {
                    leftTile = leftWalls[i];
                }
                // Kind 3 moves the left wall out before drawing, and kind 2 moves it in after.
                // Kinds 6 and 5 do the same on the right.
                if ((leftTile - 1) % 6 + 1 == 3) {
                    leftX -= 9;
                }
                drawWallRow(leftTile, leftX, rowY + (cameraOffset >> 10) + (128 + 14 * (gapRows + 1) - 2) * pass);
                if ((leftTile - 1) % 6 + 1 == 2) {
                    leftX += 9;
                }
                int rightTile;
                if (mode == 2 && pass == 0) {
                    rightTile = prevRightWalls[i];
                } else {
                    rightTile = rightWalls[i];
                }
                if ((rightTile - 1) % 6 + 1 == 6) {
                    rightX += 9;
                }
                drawWallRow(rightTile, rightX, rowY + (cameraOffset >> 10) + (128 + 14 * (gapRows + 1) - 2) * pass);
                if ((rightTile - 1) % 6 + 1 == 5) {
                    rightX -= 9;
                }
                rowY += 14;
                rowCount++;
            }
            int passOffset = (128 + 14 * (gapRows + 1) - 2) * pass;
            // Extra rows step the walls back 9 px per row toward home columns 20 and 108. A wall
            // left of 20 or right of 108 is not drawn here.
            for (int i = 0; i < gapRows + 1; i++) {
                if (20 == leftX) {
                    drawWallRow(1, leftX, rowY + (cameraOffset >> 10) + passOffset);
                } else if (20 < leftX) {
                    leftX -= 9;
                    drawWallRow(3, leftX, rowY + (cameraOffset >> 10) + passOffset);
                }
                if (108 == rightX) {
                    drawWallRow(4, rightX, rowY + (cameraOffset >> 10) + passOffset);
                } else if (108 > rightX) {
                    rightX += 9;
                    drawWallRow(6, rightX, rowY + (cameraOffset >> 10) + passOffset);
                }
                rowY += 14;
                rowCount++;
            }
            borderPattern = wallPattern;
            useAltPattern = false;
        }
        // Scroll the border and wrap once a full cycle has passed.
        if (runOver && !endlessMode && -(cameraOffset -= 1000) >= rowCount * 7 << 10) {
            cameraOffset += rowCount * 7 << 10;
        }
    }

    private static void drawCell(int glyph, int x, int y) {
        // Glyph 0 is empty and a negative glyph draws the same as its positive value.
        if (glyph == 0) {
            return;
        }
        if (glyph < 0) {
            glyph = -glyph;
        }
        int animStep = 0;

        if (glyph < 9) {
            drawSprite(glyph + 501, x, y, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }
        // Glyph 39 rests on its first frame for 600 of every 1200 ms, then plays six frames; mode
        // 1 loops all six every 200 ms.
        if (glyph == 39) {
            if (currentTime % 1200 >= 600) {
                animStep = 6 * (currentTime % 1200 - 600) / 600;
            }
            if (levelEnd == 1) {
                animStep = 6 * (currentTime % 200) / 200;
            }
            drawSprite(animStep + 511, x, y, Graphics.TOP | Graphics.LEFT, 0);
            if (animStep == 0) {
                int overlayFrame;

                // While at rest, a small overlay rises over 0..2 for 300 ms and falls back for 300
                // ms, with a second sprite drawn only in the falling half.
                if (currentTime % 600 < 300) {
                    overlayFrame = 3 * (currentTime % 300) / 300;
                } else {
                    overlayFrame = 2 - 3 * (currentTime % 300) / 300;
                    drawSprite(64 - overlayFrame, x + 2, y + 4, Graphics.VCENTER | Graphics.HCENTER, 0);
                }

                drawSprite(overlayFrame + 62, x + 4, y + 2, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            return;
        }

        if (glyph < 33) {
            drawSprite(glyph + 502 - 25, x, y, Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(510, x + 2, y + 2, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }

        // Glyphs 33 to 36 each loop on their own timing; 37, 38 and 40 to 992 draw nothing.
        if (glyph < 37) {
            switch (glyph) {
            case 33:
                drawSprite(6 * (currentTime % 1200) / 1200 + 70, x, y, Graphics.TOP | Graphics.LEFT, 0);
                return;
            case 34:
                {
                    int bounce = 5 * (currentTime % 400) / 400;
                    if (currentTime % 800 > 400) {
                        bounce = 4 - bounce;
                    }
                    drawSprite(bounce + 76, x, y, Graphics.TOP | Graphics.LEFT, 0);
                    return;
                }
            case 35:
                if (currentTime % 1100 >= 500) {
                    animStep = 5 * (currentTime % 1100 - 500) / 600;
                }
                drawSprite(animStep + 81, x, y, Graphics.TOP | Graphics.LEFT, 0);
                return;
            case 36:
                drawSprite(6 * (currentTime % 1000) / 1000 + 86, x, y, Graphics.TOP | Graphics.LEFT, 0);
                break;
            default:
                break;
            }
            return;
        }

        // glyphs above 992 carry a countdown in steps of eight
        if (glyph > 992) {
            int countdown = (glyph - 1000 - 1 + 8) / 8;

            drawSprite((glyph - 1000 - 1 + 8) % 8 + 502, x, y, Graphics.TOP | Graphics.LEFT, 0);
            // A countdown of 0 blinks with bit 8 of playTime; higher counts stay lit.
            if ((playTime >> 8 & 1) == 0 || countdown != 0) {
                drawSprite(countdown + 517, x + 4, y + 4, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }
    }

    private static void drawBoard() {
        // The board has 240 cells, 16 columns by 15 rows; i >> 4 is the row and i & 0xf the
        // column.
        for (int i = 0; i < 240; i++) {
            // Both 0 and 100 are empty cells and draw nothing.
            if (blocks[i] == 0 || blocks[i] == 100) {
                continue;
            }

            int glyph = blocks[i];
            int mark = -1;
            boolean glyphVisible = true;
            int dx = 0, dy = 0;
            int prevOffs = 0;

            // A cell value of -20000 or less stacks two encodings; its offset is rewritten only
            // for this pass and restored at the end of the loop.
            if (glyph <= -20000) {
                glyph += 20000;

                prevOffs = blockOffsets[i];
                if (blockOffsets[i] >= -400) {
                    glyph -= 10000;
                } else {
                    blockOffsets[i] = blockOffsets[i] % 400;
                }
            }

            if (blockOffsets[i] < 0) {
                if (blockOffsets[i] >= -400) {
                    // Offsets from -400 to -1 count up through six marks, e.g. -400 gives 5 -
                    // 6*399/400 = 0 and -1 gives 5.
                    mark = 5 - 6 * (-blockOffsets[i] - 1) / 400;
                    if (mark > 2) {
                        // In the second half of the count, cells outside the -10000 encoding play
                        // the marks backwards, so they run 0, 1, 2, 2, 1, 0.
                        if (glyph > -10000) {
                            mark = 5 - mark;
                        }
                        if (blocks[i] > -20000) {
                            glyphVisible = false;
                        } else if (prevOffs >= -400 && prevOffs != 0) {
                            glyphVisible = false;
                        }
                    }
                }

                if (glyph < 0) {
                    // A value of exactly -10000 leaves glyph 0, which draws only its mark.
                    if (glyph <= -10000) {
                        glyph += 10000;
                        if (glyph == 0) {
                            glyphVisible = false;
                        }
                    }
                    glyph = -glyph;
                }
            } else if (glyph > 0) {
                dx = blockOffsets[i];
                dy = blockSpeeds[i];

                // the top rows jitter a little
                if (i < 96 && glyph != 39) {
                    dx += (randomInt() % 7 - 7) * 150 / (7 * (8 + i / 16));
                    dy += (randomInt() % 9 - 9) * 150 / (9 * (4 + i / 16));
                }
            }

            int cx, cy;
            // After game over, dx moves the cell down one pixel per 4096 units and dy is ignored.
            if (isGameOver) {
                cy = originY + (i >> 4) * 7 + (dx >> 12) + boardShiftY;
                cx = originX + (i & 0xf) * 9 / 2;
            } else {
                // Columns are 4.5 px apart and rows 7 px; dy moves one column per 112 units and dx
                // one row per 150 units.
                cx = originX + ((i & 0xf) * 9 + dy * 9 / 112 >> 1);
                cy = originY + (i >> 4) * 7 - dx * 7 / 150 + boardShiftY;
            }
            if (glyphVisible) {
                drawCell(glyph, cx, cy);
            }
            if (mark != -1) {
                drawSprite(mark + 527, cx + 4, cy + 4, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            if (blockOffsets[i] < -400 && glyph < 37 && glyph >= 33 && !isPulsePhase()) {
                drawSprite(529, cx + 4, cy + 4, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
            // The offset was rewritten above for this pass, and must be restored here or the
            // cell's countdown would be lost.
            if (blocks[i] <= -20000) {
                blockOffsets[i] = prevOffs;
            }
        }
    }

    private static void drawPiece() {
        if (overlayVisible) {
            return;
        }
        if (pieceCell == -1) {
            return;
        }

        int rowStep = 0;
        // slideOffset moves the queue one column per 32000 units and dropOffset one row per 32000
        // units.
        int leftBase = 9 * slideOffset / 32000;
        int left = leftBase + (originX << 1) + (pieceCell & 0xf) * 9 >> 1;
        // Entry 0 sits on the cursor; entries 1 and 2 sit in the cell 15 further along
        // pieceTurn, i.e. one row over and one column back, 5 px left and then 4 px right of
        // entry 0.
        for (int i = 0; i < 3; i++) {
            if (nextPieces[i] != 0) {
                if (i == 1) {
                    rowStep = 15;
                    left -= 5;
                } else if (i == 2) {
                    rowStep = 17;
                    left += 9;
                }
                // pieceOffsets keeps horizontal offsets in 0..2 and vertical ones in 3..5, each
                // 150 units per cell.
                drawCell(nextPieces[i], left + 9 * pieceOffsets[i] / 150 / 2,
                        7 * pieceOffsets[i + 3] / 150 + originY + (pieceCell + pieceTurn * rowStep >> 4) * 7
                                - 7 * dropOffset / 32000 + boardShiftY);
            }
        }
    }

    private static void startEnding(boolean replay) {
        dialogActive = false;
        String levelText = replacePlaceholder(stringTable[123], formatNumber(gameScore, stringTable[22]), 1);
        String message = replacePlaceholder(levelText, stringTable[112], 2);
        endingLine = 0;
        endingMode = 3;
        endingY = 262144;
        for (int i = 0; i < 3; i++) {
            nextPieces[i] = 0;
            nextPieces[i + 3] = 0;
        }
        fadeStep = 0;
        fadeTime = 0;
        layoutBox(3, message, 0, 0, 128, 128 + (getFontHeight(3) << 1), 0, 0, 15, true);
    }

    /**
     * Pixel centre of a board cell; tile holds the row above bit 4 and the column below.
     */
    private static int cellX(int tile) {
        // Adding 9 before the halving gives the cell centre, 4.5 px in from its left edge.
        return originX + ((tile & 0xf) * 9 + 9 >> 1);
    }

    private static int cellY(int tile) {
        return originY + (tile >> 4) * 7 + 4;
    }

    private static void setHeader(String header) {
        hasHeader = true;
        headerText = header;
    }

    private static void openDialog(String text) {
        dialogTick = 0;
        dialogTimer = 0;
        dialogOpening = 1;
        backdropFrame = 0;
        panelSlide = 0;
        scorePanel = false;
        compactPanel = false;
        overlayVisible = false;
        // State 23 shows the score panel instead of a text box.
        if (mode == 23) {
            int scoreWidthA = measureText(0, formatNumber(levelPoints, stringTable[22]));
            int scoreWidthB = measureText(0, formatNumber(levelBonus, stringTable[22]));
            int scoreWidth = scoreWidthA < scoreWidthB ? scoreWidthB : scoreWidthA;
            int labelWidthA = measureText(0, stringTable[116]);
            int labelWidthB = measureText(0, stringTable[117]);
            int labelWidth = labelWidthA < labelWidthB ? labelWidthB : labelWidthA;
            int width = labelWidth < scoreWidth ? scoreWidth : labelWidth;
            width += 14;
            // The usable height is the screen below the top 30 px, less one line and 2 px for the
            // bottom labels.
            int fullHeight = 14 + (getFontHeight(3) << 2);
            if (128 - getFontHeight(3) - 2 - 30 < fullHeight) {
                compactPanel = true;
            }
            // The width is the widest score or label plus 30 px, plus 14 px more when that still
            // leaves a 10 px margin.
            panelWidth = width + 16;
            if (panelWidth + 10 < 128) {
                panelWidth += 14;
            }
            panelX = (128 - panelWidth) / 2;
            // Five lines with a header when they fit, else four, else two when compact.
            if (hasHeader && 128 - getFontHeight(3) - 2 - 30 > 14 + getFontHeight(3) * 5) {
                panelHeight = 14 + getFontHeight(3) * 5;
            } else if (!compactPanel) {
                panelHeight = 14 + (getFontHeight(3) << 2);
            } else {
                panelHeight = 14 + (getFontHeight(3) << 1);
            }
            panelTop = 30 + (128 - getFontHeight(3) - 2 - 30 >> 1) - panelHeight / 2;
            panelPadding = 7;
            labelX = 54;
            if (!compactPanel) {
                labelY = panelTop + getFontHeight(3) * 3 + getFontHeight(3) / 2;
            } else {
                labelY = panelTop + getFontHeight(3) + getFontHeight(3) / 2;
            }
            dialogTargetY = panelTop;
            // The panel starts just above the screen, and its final top is dialogTargetY.
            dialogY = -panelHeight;
            panelScore = levelPoints;
            scorePanel = true;
        }
        if (!scorePanel) {
            if (hasHeader) {
                text = new StringBuffer().append(headerText).append("\n\n").append(text).toString();
            }
            int boxHeight = 128 - getFontHeight(3) - 2 - 30;
            // The box is never shorter than two lines plus 40 px of frame and labels.
            int minHeight = (getFontHeight(3) << 1) + 14 + 18 + 8;
            if (boxHeight < minHeight) {
                boxHeight = minHeight;
            }
            layoutBox(3, text, 4, 30, 120, boxHeight, 8, 16, 11, true);
            setSelection(-1, true);
            dialogTargetY = 30 + (128 - getFontHeight(3) - 2 - 30 >> 1) - textBoxH / 2;
            // The text box likewise starts off screen above its target.
            dialogY = -textBoxH;
            setTextPosition(12, dialogY);
        }
        dialogActive = true;
        boxVisible = true;
        backdropTimer = 0;
        dialogStep = 1;
    }

    private static void closeDialog() {
        dialogActive = false;
        overlayVisible = false;
        hasHeader = false;
        backdropTimer = -1;
        backdropFrame = 0;
        setSelection(0, true);
    }

    private static void drawBackdrop(int frame) {
        if (gameLoaded && frame > 0) {
            for (int x = 0; x < 128; x += 39) {
                for (int y = 0; y < 128; y += 39) {
                    drawSprite(frame + 493, x, y, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
            return;
        }
    }

    private static void drawFrame(int x, int y, int w, int h) {
        // A box of one line or less shrinks 9 px at top and bottom.
        if (!scorePanel && boxPages <= 1) {
            y += 9;
            h -= 18;
        }
        // backdropFrame 0 or 1 draws no backdrop, as drawBackdrop needs a frame above 0.
        drawBackdrop(backdropFrame - 1);
        drawSprite(12, x, y, Graphics.TOP | Graphics.LEFT, 0);
        drawSprite(13, x + w, y, Graphics.TOP | Graphics.RIGHT, 0);
        drawSprite(14, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT, 0);
        drawSprite(15, x, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
        // Edges are tiled in 7 px steps under clips so the last partial tile never covers a
        // corner.
        setClip(x + 7, y, w - 14, h);
        for (int px = x + 7; px < x + w - 7; px += 7) {
            drawSprite(16, px, y, Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(18, px, y + h, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        setClip(0, y, 128, h);
        setClip(x, y + 7, w, h - 14);
        for (int py = y + 7; py < y + h - 7; py += 7) {
            drawSprite(17, x, py, Graphics.TOP | Graphics.LEFT, 0);
            drawSprite(19, x + w, py, Graphics.TOP | Graphics.RIGHT, 0);
        }
        setClip(x + 7, y + 7, w - 14, h - 14);
        for (int px = x; px < x + w; px += 7) {
            for (int py = y; py < y + h; py += 7) {
                drawSprite(20, px, py, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        // The clip must go back to the whole 128 px screen before anything else draws.
        setClip(0, 0, 128, 128);
        if (!scorePanel) {
            boolean canScrollUp = false;
            if (topLine > 0 || scrollPos > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (topLine < topLineCount - 1) {
                canScrollDown = true;
            }
            drawScrollIndicators(canScrollUp, canScrollDown);
        }
    }

    private static void drawDialog() {
        if (!dialogActive) {
            return;
        }
        int rightLabel = -1;
        if (scorePanel) {
            drawFrame(panelX, dialogY + panelSlide, panelWidth, panelHeight);
        } else if (boxVisible) {
            drawFrame(textBoxX, textBoxY, textBoxW, textBoxH);
        }
        drawLimit = 1048576;
        if (scorePanel) {
            int top = dialogY + panelSlide + panelPadding;
            if (!compactPanel) {
                int line = 0;
                if (hasHeader && 128 - getFontHeight(3) - 2 - 30 > 14 + getFontHeight(3) * 5) {
                    drawText(4, stringTable[130], 64, top + line++ * getFontHeight(3), Graphics.TOP | Graphics.HCENTER);
                }
                drawText(3, stringTable[116], 64, top + line++ * getFontHeight(3), Graphics.TOP | Graphics.HCENTER);
                drawText(4, formatNumber(panelScore, stringTable[22]), 64, top + line++ * getFontHeight(3),
                        Graphics.TOP | Graphics.HCENTER);
                drawText(3, stringTable[117], 64, top + line++ * getFontHeight(3), Graphics.TOP | Graphics.HCENTER);
                drawText(4, formatNumber(bonusAmount, stringTable[22]), 64, top + line * getFontHeight(3),
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                drawText(3, stringTable[117], 64, top, Graphics.TOP | Graphics.HCENTER);
                drawText(4, formatNumber(bonusAmount, stringTable[22]), 64, top + getFontHeight(3),
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // scrollPos is passed with its low 10 bits dropped.
            paintText(textFontStyle, textOriginX, textOriginY, scrollPos >> 10);
        }
        int leftLabel;
        // Right label -1 stays unset outside state 12 outside demo mode.
        if (mode == 12 && !endlessMode) {
            leftLabel = 102;
            rightLabel = 103;
        } else if (mode >= 19 && mode <= 22) {
            leftLabel = 113;
        } else {
            leftLabel = 49;
        }
        drawLabels(leftLabel, rightLabel);
    }

    /**
     * Kind 2 uses font 4; every other kind uses font 3.
     */
    private static int fontForKind(int kind) {
        if (kind == 2) {
            return 4;
        }
        return 3;
    }

    private static void saveGame() {
        if (endlessMode) {
            return;
        }
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            saveWriter.writeInt(gameScore);
            saveWriter.writeInt(levelNumber);
            saveWriter.writeInt(difficulty);
            saveWriter.writeInt(areaPoints);
            saveWriter.writeInt(levelPoints);
            saveWriter.writeInt(chainStreak);
            saveWriter.writeInt(startLevel);
            saveWriter.writeInt(gaugeLeft);
            // cells still animating are stored empty
            for (int i = 0; i < 240; i++) {
                if (blocks[i] < 0) {
                    saveWriter.writeInt(0);
                } else {
                    saveWriter.writeInt(blocks[i]);
                }
            }
        } catch (Exception e) {
            // A record that could not be written whole is not stored, and the last save stays.
            return;
        }
        byte[] data = saveBuffer.toByteArray();
        saveBuffer = null;
        saveWriter = null;
        writeRecord("savegame", data);
        saveData[37] = 1;
        // Only the low eight bits of the level number fit in this setting.
        saveData[36] = (byte) levelNumber;
        updateContinueItem();
        saveOptions();
    }

    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord("savegame")) == null) {
            return false;
        }
        try {
            loadBuffer = new ByteArrayInputStream(data);
            saveReader = new DataInputStream(loadBuffer);
            gameScore = saveReader.readInt();
            levelNumber = saveReader.readInt();
            difficulty = saveReader.readInt();
            areaPoints = saveReader.readInt();
            levelPoints = saveReader.readInt();
            chainStreak = saveReader.readInt();
            startLevel = saveReader.readInt();
            gaugeLeft = saveReader.readInt();
            for (int i = 0; i < 240; i++) {
                blocks[i] = saveReader.readInt();
            }
            loadBuffer = null;
            saveReader = null;
            return true;
        } catch (Exception e) {}
        return false;
    }

    private static void clearSave() {
        // The record itself is left in place; only the flag in setting 37 is cleared.
        saveData[37] = 0;
        updateContinueItem();
        saveOptions();
    }

    private static void drawLoading() {
        if (loadingAsText) {
            String dots = "";
            // Steps 3 and 4 show no dots here.
            switch (dotIndex) {
            case 0:
                dots = ".";
                break;
            case 1:
                dots = "..";
                break;
            case 2:
                dots = "...";
                break;
            default:
                break;
            }
            graphics.setColor(1010612);
            graphics.fillRect(0, 0, 128, 128);
            // The text is centred as if it ended in three dots, so it stays still as the dots
            // grow.
            int halfWidth = measureText(4, new StringBuffer().append(stringTable[19]).append("...").toString()) >> 1;
            drawText(4, stringTable[19], 64 - halfWidth, 64, Graphics.BOTTOM | Graphics.LEFT);
            drawText(4, dots, 64 - halfWidth + measureText(4, stringTable[19]), 64, Graphics.BOTTOM | Graphics.LEFT);
            return;
        }
        graphics.setColor(1010612);
        graphics.fillRect(0, 0, 128, 128);
        // Five squares 12 px apart around x = 64; the current step gets the first colour and its
        // neighbours the third.
        for (int i = 0; i < 5; i++) {
            if (i == dotIndex) {
                graphics.setColor(16241540);
            } else if (i - 1 != dotIndex && i + 1 != dotIndex) {
                graphics.setColor(15498790);
            } else {
                graphics.setColor(15837269);
            }
            graphics.fillRect(64 + (i - 2) * 12 - 4, 60, 8, 8);
        }
    }

    public GameScreen() {
        // False keeps key events delivered to the usual key callbacks.
        super(false);
    }

    /**
     * Sets the static owner and instance and creates the game thread, which is not started here.
     */
    public GameScreen(GameMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * Throws any Throwable unchecked without wrapping it; the return type lets a caller write
     * throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Ends the music entry when its player stops by itself, fails or closes, as stopMusic does.
     */
    private static final class MusicPlayerListener implements PlayerListener {
        public void playerUpdate(Player player, String event, Object data) {
            if (player == musicPlayer && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event) || PlayerListener.CLOSED.equals(event))) {
                stopMusic();
            }
        }
    }

    static {
        // Chunk type names as ASCII bytes, which writeChunk writes and includes in the CRC.
        GameScreen.ihdrType = "IHDR".getBytes();
        GameScreen.plteType = "PLTE".getBytes();
        GameScreen.trnsType = "tRNS".getBytes();
        GameScreen.iendType = "IEND".getBytes();
        GameScreen.idatType = "IDAT".getBytes();
        GameScreen.palettesLoaded = false;
        // Chunk data buffer. Its largest use is a 4092-byte stored block: 4087 bytes plus 5 header
        // bytes.
        GameScreen.chunkBuffer = new byte[4096];
        GameScreen.imageBuffer = new byte[12000 + 17];
        GameScreen.auxBuffer = new byte[12000 + 17];
        GameScreen.frameImages = new Image[606];
        GameScreen.codeTable = new int[606];
        GameScreen.soundStartTime = 0;
        GameScreen.soundStatus = 0;
        GameScreen.soundDuration = 0;
        GameScreen.soundRepeats = 1;
        GameScreen.playerListener = new MusicPlayerListener();
        GameScreen.audioInitialized = false;
        GameScreen.fontBoldSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        GameScreen.fontBoldMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        GameScreen.fontPlainLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        GameScreen.fontSystemSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameScreen.lastFontStyle = -1;
        GameScreen.lastFontVersion = -1;
        GameScreen.lastGraphics = null;
        GameScreen.timeSamples = new int[4];
        GameScreen.active = true;
        GameScreen.lastLightsTime = 0L;
        GameScreen.stringTable = new String[148];
        GameScreen.keyQueue = new int[20];
        GameScreen.keysDown = new boolean[80];
        GameScreen.keyQueuePressed = new boolean[20];
        GameScreen.keyQueueLength = 0;
        GameScreen.repaintRequested = false;
        GameScreen.keyLock = new Object();
        GameScreen.menuStack = new int[5];
        GameScreen.menuSelections = new int[5];
        GameScreen.menuItems = new int[20];
        GameScreen.lineRuns = new short[1260];
        GameScreen.lineTops = new short[210];
        GameScreen.glyphRuns = new short[16];
        GameScreen.pieceTypes = new short[210];
    }
}

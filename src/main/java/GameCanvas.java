import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * This is a full-screen canvas whose state is all static. All resource reads share the single
 * dataStream.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	private static short[][] paletteData;
	private static boolean palettesLoaded = false;
	/**
	 * Each entry is pixels followed by width, height and alpha flag. It stays null until its group
	 * is loaded.
	 */
	private static short[][] imageData = new short[323][];
	private static int soundStartTick = 0;
	private static int soundStatus = 0;
	private static int soundDuration = 0;
	private static int soundRepeats = 1;
	private static boolean[] soundsRead;
	private static Sound[] sounds;
	private static int soundId;
	private static boolean soundsCreated = false;
	private static Font fontSmallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font fontMediumBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	private static Font fontSystem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int lastFontId = -1;
	private static int lastFontFrame = -1;
	private static Graphics lastFontGraphics = null;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int frameCounter;
	private static int currentTime;
	private static int accumulatedTime;
	private static int frameDelta;
	private static boolean blinkState;
	private static int blinkTimer;
	private static int clockNow;
	private static int previousTime;
	private static int frameSampleCount;
	private static int averageFrameTime;
	private static int clockBase;
	private static int[] frameTimes = new int[4];
	private static byte[] optionBytes;
	private static byte[] dataBlock;
	private static short[] indexTable;
	private static int[] offsetTable;
	private static boolean loadingScreen;
	private static boolean shortLoadingCycle;
	private static boolean layoutBusy;
	private static int loadProgress;
	private static DataInputStream dataStream;
	private static boolean backlightAllowed = true;
	private static long lastBacklightTime = 0L;
	private static String[] strings = new String[148];
	private static int[] valueSlots = new int[20];
	private static boolean[] eventFlags = new boolean[80];
	private static boolean[] slotFlags = new boolean[20];
	private static int eventCount = 0;
	private static boolean keyEventSeen;
	private static Graphics graphics;
	private static boolean drawing = false;
	private static boolean framePainted;
	private static ByteArrayOutputStream saveBytesOut;
	private static DataOutputStream saveDataOut;
	private static ByteArrayInputStream saveBytesIn;
	private static DataInputStream saveDataIn;
	private static boolean gameSetUp;
	private static boolean inGame;
	private static boolean showingLoadingFrame;
	private static boolean frameRequested;
	private static boolean repaintAll;
	private static MainMidlet host;
	public static Thread gameThread;
	private static GameCanvas instance;
	private static boolean leavingMenu;
	private static boolean inIntro;
	private static boolean confirmShowing;
	private static boolean introStarted;
	private static boolean menuSetUp;
	private static int dialogId;
	private static String pendingText;
	/**
	 * Navigation stack of menu ids, five deep; menuCursors keeps the cursor of each level.
	 */
	private static int[] menuIds = new int[5];
	private static int[] comboTimers = new int[5];
	/**
	 * Item ids of the current menu after hidden entries are dropped; holds up to 20.
	 */
	private static int[] itemIndexes = new int[20];
	private static int curMenu;
	private static int curSlot;
	private static int cursorX;
	private static int menuKind;
	private static int menuTitleId;
	private static int dragY;
	private static int menuAfterGame;
	private static int menuRows;
	private static int gridRow;
	private static int menuHighlightY;
	private static int menuScroll;
	private static int scoreTab;
	/**
	 * Five blocks of five ints, one slot per row: score, shown place, a field written as 0, save
	 * time in seconds, and tie flag. Rows are kept in descending score order.
	 */
	private static int[] scoreData;
	/**
	 * Two blocks of five: the player name, then a string written as "".
	 */
	private static String[] scoreNames;
	private static int textFocus;
	private static int dialogReturn;
	private static int savedTextFocus;
	private static String currentText;
	private static short[] glyphRuns = new short[1260];
	private static short[] layoutOffsets = new short[210];
	private static short[] cellRuns = new short[16];
	private static short[] backBuffer = new short[210];
	private static int hudY;
	private static int cellCount;
	private static int pageCount;
	private static int hudY2;
	private static int cellPitch;
	private static int boardHeight;
	private static int scrollY;
	private static int cellWidth;
	private static int textLineCount;
	private static int textPageCount;
	private static int maxPage;
	private static int playerX;
	private static int playerY;
	private static int playerState;
	private static String levelName;
	private static boolean messageCenter;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int bonus;
	private static int enemyCount;
	private static int enemyIndex;
	private static int areaX;
	private static int areaY;
	private static int areaWidth;
	private static int areaHeight;
	private static int anchorX;
	private static int anchorY;
	private static int maxLineWidth;
	private static int textFont;
	/**
	 * The first line shown.
	 */
	private static int pageIndex;
	private static boolean layoutReady;
	private static String entryText;
	private static int entryLeftLabel;
	private static boolean nameEntryActive;
	private static int entryMaxLength;
	private static int lastDigit;
	private static int lastKeyTime;
	private static int charCycleIndex;
	// Multi-tap text entry: per-digit ranges into the character table
	private static byte[] charRanges;
	private static byte[] charTable;
	private static boolean nameEntered;
	private static Random random;
	private static boolean leaveGameRequested;
	private static int newScoreTable;
	private static int[] awardTargets;
	private static boolean pauseKeyPressed;
	private static int gameMode;
	private static int hudY3;
	private static int hudWidth;
	private static int hudHeight;
	private static int firstVisibleRow;
	private static int hudOffset;
	private static int hintState;
	private static int detailHeight;
	private static int flagA;
	private static int flagB;
	private static int arrowState;
	private static int arrowTimeout;
	private static int arrowCount;
	private static int hudTimer;
	private static int hudStep;
	private static int actionArg;
	private static int hudBase;
	private static boolean confirmPending;
	private static int flyingSlot;
	private static int pickupType;
	private static boolean pickupWaiting;
	private static int[] pickupTable;
	private static int pickupCount;
	private static int startFrame;
	private static int trailLength;
	private static int trailIndex;
	private static int comboCount2;
	private static int comboTimer;
	private static int ballsRevealed;
	private static int ballRevealTime;
	private static int bonusTimer;
	private static int shotDelay;
	private static int colorA;
	private static int colorB;
	private static int fgColor;
	private static int bgColor;
	private static int healCount;
	private static int awardBannerTime;
	private static int awardBannerTick;
	private static int awardBannerSprite;
	private static int awardBannerIndex;
	private static int awardBannerY;
	private static int[] scorePopupData;
	private static int scorePopupCount;
	private static int doorIndex;
	private static String bonusText;
	private static int flyingIcon;
	private static int flyingX;
	private static int flyingY;
	private static int exitY;
	private static int spawnX;
	private static int endX;
	private static int checkpointIndex;
	private static int streakTime;
	private static boolean streakActive;
	private static boolean flooding;
	private static int barMax;
	private static int barDrainPending;
	private static int bonusPoints;
	private static int levelBonus;
	private static int totalScore;
	private static int levelTotal;
	private static int worldPoints;
	private static int pendingPoints;
	private static int levelNumber;
	private static int[] cellGrid;
	private static int[] cellAges;
	private static int[] cellSlide;
	private static boolean[] awardPending;
	private static int[] pieceKinds;
	private static int[] pieceShift;
	private static int[] colorPool;
	private static int awardsWaiting;
	private static int colorsInPlay;
	private static int difficulty;
	private static int pieceCell;
	private static int fallProgress;
	private static int slideLag;
	private static int pieceDirection;
	private static int levelType;
	private static int screenId;
	private static boolean endlessGame;
	private static int baseFallSpeed;
	private static int endlessTime;
	private static boolean roundOver;
	private static boolean roundStarted;
	private static int levelBumps;
	private static int levelBumpTimer;
	private static int[] leftEdge;
	private static int[] rightEdge;
	private static int[] prevRightEdge;
	private static int[] prevLeftEdge;
	private static int edgeDepth;
	private static int runStartLevel;
	private static int cameraZoom;
	private static boolean continueSaved;
	private static int lastInputTime;
	private static int streakCount;
	private static int barDrainProgress;
	private static int tallyDrain;
	private static int tallyPause;
	private static boolean frameBufferReady;
	private static byte[] levelData;
	private static int barDrainStart;
	private static boolean jinglePlaying;
	private static int newWorldTextY;
	private static boolean boardBusy;
	private static boolean isTransitioning;
	private static int stackCount;
	private static int tallyCountdown;
	private static int chainFlashTime;
	private static boolean lockCountdownPending;
	private static boolean lockCountdownDone;
	private static int mixLevel;
	private static byte levelEndStage;
	private static int[] colorCounts;
	private static byte[] bonusTable;
	private static byte groupColor;
	private static boolean spawnedRow;
	private static int fadeStep;
	private static int avgX;
	private static int avgY;
	private static int fadeTime;
	private static int backgroundColor;
	private static int backgroundColorB;
	private static int cellOffsetX;
	private static int cellOffsetY;
	private static int boardScroll;
	private static int boardY;
	private static int ballShiftX;
	private static int ballShiftY;
	private static int minEdgeDepth;
	private static int shownPips;
	private static int bonusBase;
	private static int barValue;
	private static int barWidth;
	private static int bonusTextX;
	private static int bonusTextY;
	private static int difficultyIconX;
	private static int difficultyIconY;
	private static int scoreTextX;
	private static int scoreTextY;
	private static int streakFade;
	private static boolean partialFrame;
	private static int endStage;
	private static int creditsY;
	private static int fadeOutStep;
	private static int fadeOutTime;
	private static int[] balls;
	private static int ballCount;
	private static int noticeY;
	private static int noticeTime;
	private static int borderPattern;
	private static int borderSeed;
	private static int previousBorderSeed;
	private static boolean previousBorder;
	private static int difficultyFlyX;
	private static int difficultyFlyY;
	private static int difficultyFlyTime;
	private static int dirtyX;
	private static int dirtyY;
	private static int dirtyWidth;
	private static int dirtyHeight;
	private static boolean overlayRemoved;
	private static int creditsLine;
	private static boolean tallyDialog;
	private static int tallyBoxWidth;
	private static int tallyBoxHeight;
	private static int tallyBoxX;
	private static int shownLevelTotal;
	private static int tallyBoxY;
	private static int tallyTextGap;
	private static boolean compact;
	private static boolean hasDialog;
	private static int dialogTop;
	private static int dialogState;
	private static boolean pendingPopup;
	private static boolean hasHeaderText;
	private static boolean dialogBelowText;
	private static String headerText;
	private static int dialogFrame;
	private static int dialogAnimTime;
	private static int dialogAnimMode;
	private static int lastTickTime;
	private static int loadingFrame;
	private static int introPhase;
	private static int phaseTimer;
	private static int logoY;
	private static int logoSpeed;
	private static int frameAccum;
	private static int loadingTick;
	// Queued key events: key code (offset by 20) and whether it was a press
	private static int[] keyQueue = new int[20];
	// Currently held keys, indexed by key code offset by 20
	private static boolean[] keyHeld = new boolean[80];
	private static boolean[] keyQueuePressed = new boolean[20];
	private static int keyQueueLength = 0;
	private static boolean paintRequested = false;
	private static boolean runOver;
	private static boolean fastDrop;
	private static int startMarker;
	private static int savedMarker;
	private static int reopenMenu;
	private static int savedStyle;
	private static int savedFont;
	private static int savedWidth;
	private static int savedHeight;
	private static String savedText;
	private static boolean savedCenterAlign;
	private static int savedAreaX;
	private static int savedAreaY;
	private static int savedAreaWidth;
	private static int savedAreaHeight;
	private static int savedAnchorX;
	private static int savedAnchorY;
	private static int startLevel;
	private static int fadeLevel;
	private static int fadeDuration;
	private static int fadeColorA;
	private static int fadeColorB;
	private static int baseColorA;
	private static int baseColorB;
	private static int fadeMode;
	private static int fallSpeed;
	private static int bannerAward;
	private static boolean barEmpty;
	private static boolean matchedThisDrop;
	private static int chainCount;
	private static int riseDelay;
	private static byte[] bombColorQueue;
	private static boolean specialTriggered;
	private static int lastPieceCell;
	private static int fadingStreak;
	private static int confirmItem;
	private static int[] menuCursors = new int[5];
	private static int itemCount;
	private static int confirmScroll;
	private static int confirmScrollLimit;
	private static int detailIndex;
	private static int levelPage;
	private static int listCursor;
	private static int listTop;
	private static int levelPageCount;
	private static int unlockedOnPage;
	private static int detailHeaderHeight;
	private static int slideStartTime;
	private static int slideOffset;
	private static int slideState;
	private static int slideHoldUntil;
	private static int slideTarget;
	private static int highlightedItem;
	private static int highlightWidth;
	private static int highlightDelta;
	private static int menuShowTime;
	private static int highlightEnd;
	private static boolean returnToLevels;
	private static int currentStage;
	private static String laidOutText;
	// per word: start, length, x, y, width, height
	private static short[] wordEntries = new short[1260];
	// y position where each line starts
	private static short[] lineStarts = new short[210];
	// per picture: id, x, y, height
	private static short[] pictureEntries = new short[16];
	// per marked span: line, y, height
	private static short[] markedSpans = new short[210];
	/**
	 * Counts shorts, six per word entry.
	 */
	private static int wordEntryCount;
	/**
	 * Counts shorts, four per picture.
	 */
	private static int pictureEntryCount;
	/**
	 * Counts shorts, three per span.
	 */
	private static int markedSpanCount;
	private static int lineStartCount;
	/**
	 * The page height of the text box, in pixels.
	 */
	private static int textPageHeight;
	private static int textHeight;
	private static int lastPageStart;
	private static int textMaxWidth;
	private static boolean textLaidOut;
	private static int flightStartTime;
	private static int ctrl1X;
	private static int ctrl2X;
	private static int ctrl1Y;
	private static int ctrl2Y;
	private static int flightStartX;
	private static int flightStartY;
	private static int flightEndX;
	private static int flightEndY;
	// The fields below are declared but not used.
	private static short[][] shortTables;
	private static int stateValue;
	private static boolean alternateMode;
	private static ByteArrayOutputStream byteOut;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteIn;
	private static DataInputStream dataIn;
	private static int counter;
	private static int stateIndex;
	private static int tickCount;
	private static byte[] byteBuffer;
	private static Font fontBoldSmall = Font.getFont(64, 1, 8);
	private static Font boldFont = Font.getFont(64, 1, 0);
	private static int cachedFontKey = -1;
	private static boolean soundOn;
	private static boolean fireHeld;
	private static boolean keyEventsPending;
	private static boolean dirtyFlag;
	private static boolean showLoading;
	private static int bannerPosition;
	private static boolean lockedFlag;
	private static short[][] tileRows;
	private static short[][] spriteRows = new short[323][];
	private static int cachedFontVersion = -1;
	private static int clockMillis;
	private static int startTime;
	private static int[] dataOffsets;
	private static boolean firstRun = true;
	private static long lastFrameTime = 0L;
	private static boolean hasCustomBox;
	private static boolean gameOver;
	private static boolean keyDone;
	private static boolean exitRequested;
	private static int listOffset;
	private static int boxAnchorX;
	private static int boxAnchorY;
	private static int revealCount;
	private static int revealTimer;
	private static int bannerTimer;
	private static int bannerBlink;
	private static int bannerSprite;
	private static int bannerItem;
	private static int bannerScale;
	private static int[] scorePopups;
	private static int popupCount;
	private static boolean bonusActive;
	private static int maxHealth;
	private static int pendingDamage;
	private static int timeBonus;
	private static int remainingTarget;
	private static int scoreTotal;
	private static int levelPoints;
	private static int pendingAchievements;
	private static int fallCounter;
	private static int pieceOrientation;
	private static boolean endlessMode;
	private static int playTime;
	private static int firstLevel;
	private static int damageProgress;
	private static int drainAmount;
	private static int tallyDelay;
	private static boolean healthDepleted;
	private static int damageStartTime;
	private static boolean fullRedraw;
	private static int scoreAccumulator;
	private static int chainFlashTimer;
	private static byte levelEndState;
	private static byte matchedColor;
	private static int fadeTimer;
	private static int fadeColorTop;
	private static int fadeColorBottom;
	private static int scrollPosition;
	private static int boardOffsetY;
	private static int chainDisplay;
	private static int healthBarWidth;
	private static int centerX;
	private static int centerY;
	private static int flyFromX;
	private static int flyFromY;
	private static int panelOffsetX;
	private static int panelOffsetY;
	private static int chainFadeTimer;
	private static int messageY;
	private static int messageTimer;
	private static int flyX;
	private static int flyY;
	private static int flyTimer;
	private static boolean popupRemoved;
	private static int scrolledLines;
	private static short[][] imageTables;
	private static short[][] frameTables = new short[323][];
	private static int loadedCount = 0;
	private static int soundState;
	private static boolean soundPlaying = false;
	private static Font fontLargeBold = Font.getFont(64, 1, 8);
	private static Font fontBold = Font.getFont(64, 1, 0);
	private static Font fontSmall = Font.getFont(64, 0, 16);
	private static int queuedSoundId = -1;
	private static int keyState;
	private static int heldKey;
	private static int lastKey;
	private static boolean cursorMoved;
	private static int cursorMoveTime;
	private static int frameCount;
	private static int idleTime;
	private static int lastTick;
	private static int[] tempRect = new int[4];
	private static byte[] saveData;
	private static short[] resTable;
	private static int[] resInts;
	private static boolean renderDisabled;
	private static DataInputStream resStream;
	private static int stringCount = 0;
	private static boolean gameRunning;
	private static boolean menuPending;
	private static boolean menuActive;
	private static boolean menuClosed;
	private static boolean showingIntro;
	private static boolean confirmOpen;
	private static boolean introFinished;
	private static boolean gameInitialized;
	private static String confirmText;
	private static int[] menuStack = new int[5];
	private static int[] visibleItems = new int[20];
	private static int menuDepth;
	private static int menuParam;
	private static int scrollTop;
	private static int startMenu;
	private static int resumeMenu;
	private static int visibleRows;
	private static int textLayout;
	private static int savedTextLayout;
	private static int menuTimer;
	private static int dialogX;
	private static int dialogY;
	private static int currentPage;
	private static int levelScore;
	private static int selectedLevel;
	private static int selectedWorld;
	private static int listScroll;
	private static int unlockedWorlds;
	private static int recordIndex;
	private static int recordOffset;
	private static int recordCount;
	private static int recordTimer;
	private static int slideDirection;
	private static int slideEndTime;
	private static int pageNumber;
	private static int selectedEntry;
	private static int animEntry;
	private static int menuOpenTime;
	private static boolean storyMode;
	private static int introTimer;
	private static int introTick;
	private static short[][] mAniArrays;
	private static boolean bInitResource = false;
	private static short[][] gameInfo = new short[323][];
	private static int sys_returnMainMenu = 0;
	private static int sys_cursorID = 0;
	private static int sys_stage = 1;
	private static Font sys_font = Font.getFont(64, 0, 16);
	private static int up_targetX;
	private static int sys_SCREEN_H;
	private static boolean script_downpressed;
	private static int sys_countPressedTime;
	private static int[] sys_nownearKeys = new int[4];
	private static boolean sys_downPressed;
	private static boolean current_ispressed;
	private static String[] SCREEN_TXTS = new String[148];
	private static int[] sys_nearKeys = new int[20];
	private static Graphics offGra;
	private static ByteArrayOutputStream baos;
	private static DataOutputStream dos;
	private static ByteArrayInputStream bais;
	private static DataInputStream dis;
	private static boolean sys_fpsset;
	private static int[] stateStack = new int[5];
	private static int stateStackTop;
	private static int curScoreRankTab;
	private static int[] curScoreRank;
	private static String[] curScoreRankName;
	private static int curScoreRankIndex;
	private static int curScoreFocus;
	private static int lastPageStartLine;
	private static int totalLineCount;
	private static int showingX;
	private static int showingY;
	private static int showingW;
	private static int showingH;
	private static int textStartX;
	private static int textStartY;
	private static int showingFont;
	private static int txtPageIndex;
	private static int doorItemID;
	private static int mExplainID;
	private static boolean useOldFont;
	private static short[][] spriteData_mem = new short[323][];
	private static int touchFlag = 0;
	private static int _pulsing = 1;
	private static int screenMode;
	private static Font largeFont = Font.getFont(64, 0, 16);
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static int ty1;
	private static int ty2;
	private static int ty3;
	private static int gx;
	private static int gy;
	private static int gameTime;
	private static boolean bgchange;
	private static int systemTime;
	private static int gwidth;
	private static int bgimg_count;
	private static byte[] fontMetrics;
	private static short[] fontTable;
	private static boolean isBlackBox;
	private static boolean paint_bg;
	private static int etc_count;
	private static long lastTime = 0L;
	private static int curAlphaFill = 0;
	private static boolean bKeyPressed;
	private static Graphics _graphics;
	private static boolean repaintCanvas;
	private static boolean dialogVisible;
	private static boolean isFirstRun;
	private static boolean clearPauseTime;
	public static Thread mainGameThread;
	private static boolean popupOnly;
	private static boolean popupVisible;
	private static int bgCount;
	private static int[] menuCursorStack = new int[5];
	private static int[] menuItems = new int[20];
	private static int selectedItem;
	private static int menuStyle;
	private static int titleStringId;
	private static int pendingMenu;
	private static int[] highScores;
	private static String[] highScoreNames;
	private static int tickDelay;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int textBlockId;
	private static int err_x01;
	private static boolean bRunMessage;
	private static int lineScrollOffset;
	private static int prevErrorState;
	private static int lastErrorTime;
	private static int scrollOffsetY;
	private static byte[] messageLayout;
	private static byte[] messageData;
	private static Random _random;
	private static boolean menuReady;
	private static int newRecordTable;
	private static int[] achievementTargets;
	private static boolean firstTableOnly;
	private static byte pendingUnlocks;
	private static short[][] animData;
	private static int resourceCount = 0;
	private static int[] eventCounts;
	private static int[] slotValues = new int[5];
	private static int[] slotLimits = new int[5];
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int stateTimer;
	private static int roundCounter;
	private static int collectedType;
	private static int flashTick;
	private static int flashDuration;
	private static int flashColor;
	private static int flashColorAlt;
	private static int flashX;
	private static int flashMode;
	private static int[] popupData;
	private static int nextIdleFrame;
	private static int flightX;
	private static int flightY;
	private static int cooldownStep;
	private static boolean cooldownActive;
	private static int bonusMultiplier;
	private static int selectedPiece;
	private static int gameState;
	private static int timerValue;
	private static int spawnCounter;
	private static boolean popupsHidden;
	private static int scrollOffset;
	private static int cooldownTimer;
	private static int idleAnimVar;
	private static int targetIdleAnimVar;
	private static int layoutCount;
	private static int statusRow;
	private static boolean isMirrored;

	private static void loadGraphicsGroup(int group) {
		if (!palettesLoaded) {
			try {
				openStream("p", 0L);
				int paletteCount;
				// Counts are stored as single bytes and read as unsigned values from 0 to 255.
				if ((paletteCount = dataStream.readByte()) < 0) {
					paletteCount += 256;
				}
				paletteData = new short[paletteCount][];
				for (int palette = 0; palette < paletteCount; palette++) {
					int colorCount;
					if ((colorCount = dataStream.readByte()) < 0) {
						colorCount += 256;
					}
					paletteData[palette] = new short[colorCount];
					// entry 0 is not stored: colour index 0 always gives a zero pixel
					for (int color = 1; color < colorCount; color++) {
						paletteData[palette][color] = dataStream.readShort();
					}
				}
				// This is set only after every palette is read, so a failure makes the next call
				// read the palettes again.
				palettesLoaded = true;
			} catch (Exception ex) {}
		}
		int image = indexTable[group + 566];
		// Groups are loaded and freed as a whole, so a present first image stands for the whole
		// group.
		if (imageData[image] != null) {
			return;
		}
		try {
			openStream(new StringBuffer("g").append(group).toString(), 0L);
			// indexTable from 566 holds each group's first image, and the next group's entry is
			// the exclusive end. tick keeps the loading screen animating between images.
			for (; image < indexTable[566 + (group + 1)]; image++) {
				tick();
				readImage(image);
			}
			closeStream();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * This drops every image of the group, so the next loadGraphicsGroup rereads it from resource
	 * "g" plus the group number.
	 */
	private static void freeGraphicsGroup(int group) {
		for (int image = indexTable[group + 566]; image < indexTable[566 + (group + 1)]; image++) {
			imageData[image] = null;
		}
		System.gc();
	}

	private static void readImage(int image) {
		try {
			short width = dataStream.readShort();
			short height = dataStream.readShort();
			int pixelCount = width * height;
			int palette = dataStream.readUnsignedByte();
			imageData[image] = new short[pixelCount + 3];
			int hasAlpha = 0;
			for (int pixel = 0; pixel < pixelCount; pixel++) {
				int colorIndex = dataStream.readUnsignedByte();
				short color = 0;
				if (colorIndex < 0) {
					colorIndex += 256;
				}
				if (colorIndex != 0) {
					color = paletteData[palette][colorIndex];
				}
				// Pixels are ARGB 4444. Any colour whose top four bits are not all set marks the
				// image for the transparent 4444 draw instead of opaque 444. This includes the
				// zero given by index 0.
				if ((color & 0xf000) != 61440) {
					hasAlpha = 1;
				}
				imageData[image][pixel] = color;
			}
			// width, height and the alpha flag are kept after the pixels
			imageData[image][pixelCount] = width;
			imageData[image][pixelCount + 1] = height;
			imageData[image][pixelCount + 2] = (short) hasAlpha;
			// One trailing byte follows each image. It is discarded so the stream sits at the next
			// image's header.
			dataStream.readUnsignedByte();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Example: a 10 by 4 image takes 43 shorts. Pixels are at 0 to 39, width at 40, height at 41
	 * and the alpha flag at 42.
	 */
	private static int imageHeight(int image) {
		int dataEnd = imageData[image].length - 3;
		return imageData[image][dataEnd + 1];
	}

	private static int imageWidth(int image) {
		int dataEnd = imageData[image].length - 3;
		return imageData[image][dataEnd];
	}

	private static void drawImage(int image, int x, int y, int anchor, int transform) {
		// The transform picks a DirectGraphics manipulation from indexTable. Its bit 2 marks a
		// quarter turn.
		short manipulation = indexTable[transform + 573];
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		int dataEnd = imageData[image].length - 3;
		int width = imageWidth(image);
		int height = imageHeight(image);
		boolean transparent = false;
		// a 90 or 270 degree rotation swaps width and height on screen
		int left = x - anchorOffsetX(anchor, (manipulation & 2) == 0 ? width : height);
		int top = y - anchorOffsetY(anchor, (manipulation & 2) == 0 ? height : width);
		int format = 444;
		if (imageData[image][dataEnd + 2] != 0) {
			transparent = true;
			format = 4444;
		}
		directGraphics.drawPixels(imageData[image], transparent, 0, width, left, top, width, height, manipulation, format);
	}

	/**
	 * Nothing plays when option byte 0 is off or the sound's play mode is 0. Only mode 2 starts a
	 * Sound, but any other nonzero mode still stops current sounds and restarts the timing.
	 */
	private static void playSound(int sound, int arg1, int arg2) {
		byte playMode = dataBlock[sound + 1550];
		if (optionBytes[0] != 0 && playMode != 0) {
			// While soundStatus is above 1, a new sound is dropped until soundRepeats * soundDuration ms have passed
			// since the last one started. A soundRepeats of zero or less drops it outright.
			if (1 < soundStatus && (soundRepeats <= 0 || currentTime < soundStartTick + soundRepeats * soundDuration)) {
				return;
			}
			stopAllSounds();
			soundStartTick = currentTime;
			soundStatus = 1;
			soundDuration = offsetTable[sound + 18];
			soundRepeats = 1;
			short soundSlot = indexTable[sound + 583];
			if (playMode == 2) {
				if (soundId != -1) {
					stopSound(soundId);
				}
				try {
					// Sound.play(1) plays once. A playback error is ignored, and soundId is still
					// set.
					sounds[soundSlot].play(1);
				} catch (Exception ex) {}
				soundId = sound;
			}
			return;
		}
	}

	private static void stopSound(int sound) {
		short soundSlot = indexTable[sound + 583];
		// Only the mode 2 sound that is currently playing resets the timing and is stopped; any
		// other id is ignored.
		if (dataBlock[sound + 1550] == 2 && sound == soundId) {
			soundStartTick = 0;
			soundStatus = 0;
			soundDuration = 0;
			soundId = -1;
			try {
				sounds[soundSlot].stop();
				return;
			} catch (Exception ex) {
				return;
			}
		}
	}

	private static void stopSounds(int bank) {
		if (soundsRead[0]) {
			short first = indexTable[582];
			short count = indexTable[581];
			// Sound ids run from indexTable[582] for indexTable[581] entries.
			for (int sound = first; sound < first + count; sound++) {
				stopSound(sound);
			}
			return;
		}
	}

	private static void stopAllSounds() {
		if (soundsCreated) {
			for (int bank = 0; bank < 1; bank++) {
				stopSounds(0);
			}
			return;
		}
	}

	/**
	 * Anchor bits follow Graphics. HCENTER (1) subtracts half the width and RIGHT (8) all of it;
	 * anything else leaves x as the left edge. A 30 pixel width centred gives 15.
	 */
	private static int anchorOffsetX(int anchor, int width) {
		if ((anchor & 1) != 0) {
			return width >> 1;
		}
		if ((anchor & 8) != 0) {
			return width;
		}
		return 0;
	}

	/**
	 * VCENTER (2) and BOTTOM (0x20) work the same way on the height.
	 */
	private static int anchorOffsetY(int anchor, int height) {
		if ((anchor & 2) != 0) {
			return height >> 1;
		}
		if ((anchor & 0x20) != 0) {
			return height;
		}
		return 0;
	}

	private static void drawText(int font, String text, int x, int y, int anchor) {
		// fonts 3 and up are bitmap fonts and are anchored here
		if ((font & 0x7f) >= 3) {
			x -= anchorOffsetX(anchor, textWidth(font, text));
			y -= anchorOffsetY(anchor, fontHeight(font));
		}
		int fontId = font & 0x7f;
		Graphics fontGraphics = graphics;
		// setFont is skipped only when the same Graphics, frame and font id repeat. A new frame
		// always sets it again because frameCounter changes.
		if (lastFontGraphics != fontGraphics || lastFontFrame != frameCounter || lastFontId != fontId) {
			lastFontGraphics = fontGraphics;
			lastFontFrame = frameCounter;
			lastFontId = fontId;
			fontGraphics.setFont(fontFor(fontId));
		}
		int color = graphics.getColor();
		graphics.setColor(0);
		// flag 0x400 draws a black outline first
		if ((font & 0x400) != 0) {
			if ((font & 0x7f) >= 3) {
				drawText(font & 0x7f, text, x - 1, y);
			} else {
				graphics.drawString(text, x - 1, y, anchor);
			}
			if ((font & 0x7f) >= 3) {
				drawText(font & 0x7f, text, x, y - 1);
			} else {
				graphics.drawString(text, x, y - 1, anchor);
			}
			if ((font & 0x7f) >= 3) {
				drawText(font & 0x7f, text, x + 1, y);
			} else {
				graphics.drawString(text, x + 1, y, anchor);
			}
			if ((font & 0x7f) >= 3) {
				drawText(font & 0x7f, text, x, y + 1);
			} else {
				graphics.drawString(text, x, y + 1, anchor);
			}
		}
		// The caller's colour is restored so the main text lands on top of the black outline.
		graphics.setColor(color);
		if ((font & 0x7f) >= 3) {
			drawText(font & 0x7f, text, x, y);
			return;
		}
		// For system fonts, Graphics.drawString applies the anchor itself.
		graphics.drawString(text, x, y, anchor);
	}

	private static int textWidth(int font, String text) {
		if ((font & 0x7f) >= 3) {
			int bitmapFont = font & 0x7f;
			int width = 0;
			for (int index = 0; index < text.length(); index++) {
				int glyph = indexOfChar(bitmapFont, text.charAt(index));
				// Glyph widths are single bytes in dataBlock, starting at a per-font offset of
				// indexTable[33 + font - 3]. An empty string is 0 wide.
				width += dataBlock[indexTable[33 + (bitmapFont - 3)] + glyph];
			}
			return width;
		}
		return fontFor(font).stringWidth(text);
	}

	private static Font fontFor(int font) {
		switch (font & 0x7f) {
			case 0:
				return fontSmallBold;
			case 1:
				return fontMediumBold;
			case 2:
				return fontLarge;
			case 16:
				return fontSystem;
			default:
				// Bitmap fonts draw through images; setFont(null) means the default font, which the
				// emulator only accepts when passed as such.
				return Font.getDefaultFont();
		}
	}

	private static int fontHeight(int font) {
		int fontId;
		if ((fontId = font & 0x7f) >= 3) {
			return dataBlock[1548 + (fontId - 3)];
		}
		switch (fontId) {
			case 0:
				return fontSmallBold.getHeight();
			case 1:
				return fontMediumBold.getHeight();
			case 2:
				return fontLarge.getHeight();
			case 16:
				return fontSystem.getHeight();
			default:
				// An unknown system font id gives -1.
				return -1;
		}
	}

	private static void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	private static void resetTimer() {
		frameCounter = 0;
		frameSampleCount = 0;
		frameDelta = 0;
		accumulatedTime = 0;
		// All game times are int milliseconds taken from currentTimeMillis minus clockBase. Int
		// subtraction keeps differences correct when the truncated value wraps.
		currentTime = (int) System.currentTimeMillis() - clockBase;
		for (int slot = 0; slot < 4; slot++) {
			frameTimes[slot] = 0;
		}
		lastBacklightTime = 0L;
		blinkState = true;
		blinkTimer = 0;
	}

	private static void updateTimer() {
		frameCounter++;
		previousTime = currentTime;
		int step = (clockNow = (int) System.currentTimeMillis() - clockBase) - previousTime;
		for (int slot = 0; slot < 3; slot++) {
			frameTimes[slot] = frameTimes[slot + 1];
		}
		frameTimes[3] = clockNow;
		if (frameSampleCount < 4) {
			frameSampleCount++;
		}
		if (frameSampleCount > 1) {
			// This averages the gaps between up to four stored stamps. For 100, 140, 180 and 220
			// it gives (220 - 100) / 3 = 40. With a single sample there is no gap, so the average
			// is 0.
			averageFrameTime = (clockNow - frameTimes[4 - frameSampleCount]) / (frameSampleCount - 1);
		} else {
			averageFrameTime = 0;
		}
		frameDelta = currentTime;
		// advance by the average frame time, then pull a quarter of the way towards the real clock
		frameDelta = (currentTime = (currentTime += averageFrameTime) + (clockNow - currentTime >> 2)) - frameDelta;
		// A real clock jump of more than two seconds either way, such as after a suspension, is
		// replaced by a fixed 10 ms step.
		if (step < -2000 || step > 2000) {
			frameDelta = 10;
		}
		// frameDelta is never negative, even when the correction pulls the smoothed clock back.
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (inGame) {
			accumulatedTime += frameDelta;
		}
		if (currentTime - blinkTimer > 300) {
			blinkState = !blinkState;
			blinkTimer = currentTime;
		}
	}

	private static void saveOptions() {
		saveRecord("ropt", optionBytes);
	}

	private static void tick() {
		// Loaders call this for each stream and image. Outside the loading screen it does nothing.
		if (!loadingScreen) {
			return;
		}
		updateTimer();
		// After a timer reset, the stamp can lie in the future. Moving it 1000 ms back forces a
		// redraw on this tick.
		if (lastTickTime > currentTime) {
			lastTickTime = currentTime - 1000;
		}
		if (currentTime - lastTickTime > 500) {
			if (shortLoadingCycle) {
				// The loading animation has 4 frames in the short cycle and 6 otherwise. It
				// advances at most once every 500 ms.
				if (++loadingFrame > 3) {
					loadingFrame = 0;
				}
			} else if (++loadingFrame > 5) {
				loadingFrame = 0;
			}
			waitForFrame();
			lastTickTime = currentTime;
		}
		repaintAll = true;
	}

	public final void hideNotify() {
		if (inIntro && !confirmShowing) {
			// While inIntro is set and confirmShowing is not, a key code from indexTable[18] is
			// sent to keyPressed. showNotify does the same.
			instance.keyPressed(indexTable[18] - 20);
		}
		repaintAll = true;
		stopAllSounds();
		if (inGame) {
			showMenu();
		}
	}

	public final void showNotify() {
		clearKeyQueue();
		repaintAll = true;
		frameRequested = true;
		if (inIntro && !confirmShowing) {
			instance.keyPressed(indexTable[18] - 20);
		}
	}

	private static byte[] loadRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			// Only record 1 is used. A missing store makes the open throw, so null is returned.
			// The store is closed in every case.
			data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
		} catch (Exception ex) {}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {}
		return data;
	}

	private static boolean saveRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean saved = true;
		try {
			store = RecordStore.openRecordStore(name, true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			// The first save adds record 1, and later saves overwrite it. Any failure, including
			// null data, returns false.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			saved = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {}
		return saved;
	}

	private static void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception ex) {}
			dataStream = null;
		}
	}

	private static void openStream(String resourcePath, long skip) {
		try {
			tick();
			// Only one resource stream is open at a time. Opening one closes the previous, so
			// loaders must not nest.
			closeStream();
			DataInputStream stream = new DataInputStream(instance.getClass()
					.getResourceAsStream(new StringBuffer("/").append(resourcePath).toString()));
			// InputStream.skip may skip fewer bytes than asked, so it repeats until the offset is
			// reached.
			for (; skip > 0L; skip -= stream.skip(skip)) {}
			dataStream = stream;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void readFully(int offset, int length, byte[] buffer) throws IOException {
		int read;
		// read may return fewer bytes than requested, so this loops until length bytes are in.
		for (; length > 0; length -= read) {
			read = dataStream.read(buffer, offset, length);
			offset += read;
		}
	}

	private static byte[] loadBytes(int resource, int offset, int length, byte[] buffer) {
		// A caller's buffer is reused when it is large enough, so the result may be longer than
		// length. After a read failure it holds only the bytes read so far.
		if (buffer == null || buffer.length < length) {
			buffer = new byte[length];
		}
		try {
			openStream(new StringBuffer("b").append(resource).toString(), offset);
			readFully(0, length, buffer);
			closeStream();
		} catch (IOException ex) {}
		return buffer;
	}

	private static int[] loadInts(int resource, int offset, int length, int[] buffer) {
		// length is in bytes and readInt is big-endian. A length of 10 reads two ints and ignores
		// the last two bytes. Slots not read stay 0 on failure.
		int[] values = new int[length >> 2];
		try {
			openStream(new StringBuffer("b").append(resource).toString(), offset);
			for (int index = 0; index < length >> 2; index++) {
				values[index] = dataStream.readInt();
			}
			closeStream();
			return values;
		} catch (IOException ex) {}
		return values;
	}

	private static void updateBacklight() {
		int enabled = 0;
		if (backlightAllowed && optionBytes[1] != 0) {
			enabled = 1;
		}
		try {
			// Light 0 is the display backlight. It is fully on only when backlightAllowed and
			// option byte 1 are both set. Errors are ignored.
			DeviceControl.setLights(0, enabled != 0 ? 100 : 0);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	private static void freeStrings(int group) {
		for (int index = indexTable[group + 561]; index < indexTable[561 + (group + 1)]; index++) {
			strings[index] = null;
		}
	}

	private static void loadStrings(int group) {
		// Only the group's first string is checked, since a group is read and freed as a whole.
		if (strings[indexTable[group + 561]] != null) {
			return;
		}
		try {
			// Each group's strings start at offsetTable[group] in resource "l". They fill indexes
			// from indexTable[561 + group] up to the next group's entry.
			openStream("l", offsetTable[group]);
			for (int index = indexTable[group + 561]; index < indexTable[561 + (group + 1)]; index++) {
				strings[index] = dataStream.readUTF();
			}
			closeStream();
			return;
		} catch (Exception ex) {
			return;
		}
	}

	// replaces the first "%n" placeholder in text with value
	private static String replaceParam(String text, String value, int index) {
		// Example: "%1 pts" with value "50" and index 1 gives "50 pts". Text without the
		// placeholder is returned unchanged.
		String placeholder = new StringBuffer("%").append(index).toString();
		int position;
		if ((position = text.indexOf(placeholder)) == -1) {
			return text;
		}
		return new StringBuffer().append(text.substring(0, position)).append(value)
				.append(text.substring(position + placeholder.length(), text.length())).toString();
	}

    /** Clears the event queue and all held-key flags. */
    private static void clearKeyQueue() {
        keyQueueLength = 0;
        for (int i = 0; i < 80; i++) {
            keyHeld[i] = false;
        }
    }

    // -------------------------------------------------------------------------
    // Key event dispatch — queues events for consumption in processKeyQueue()
    // -------------------------------------------------------------------------

    /**
     * Queues a key-press event.
     */
    public final void keyPressed(int keyCode) {
        int high = 0;
        // Only codes from -20 to 59 are accepted, so code + 20 always lands in 0..79 for
        // keyHeld. Everything else is dropped without touching the queue.
        if (keyCode + 20 >= 80) high = 1;
        int low = 0;
        if (keyCode < -20) low = 1;
        if ((high | low) != 0) return;
        keyEventSeen = true;
        // The queue never grows past 19 entries. When it is that full, the pending events and
        // every held-key flag are discarded before this one is stored.
        if (keyQueueLength >= 19) {
            clearKeyQueue();
        }
        // The stored value is the offset code used by every later lookup. For example, KEY_NUM0
        // (48) is stored as 68.
        keyCode += 20;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        keyQueueLength++;
    }

    /**
     * Queues a key-release event.
     */
    public final void keyReleased(int keyCode) {
        int high = 0;
        if (keyCode + 20 >= 80) high = 1;
        int low = 0;
        if (keyCode < -20) low = 1;
        if ((high | low) != 0) return;
        keyEventSeen = true;
        if (keyQueueLength >= 19) {
            clearKeyQueue();
        }
        keyCode += 20;
        keyQueue[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        keyQueueLength++;
    }

    /** Processes queued events: updates states, dispatches gameplay. */
    private static void processKeyQueue() {
        for (int queued = 0; queued < keyQueueLength; queued++) {
            int key = keyQueue[queued];
            boolean isPress = keyQueuePressed[queued];

            if (isPress) {
                keyHeld[key] = true;

                if (nameEntryActive) {
                    // Multi-tap text entry
                    {
                        if (keyMatches(key, 16)) {
                            lastDigit = -1;
                        } else {
                            // Digit keys: KEY_NUM0 (48) + 20 = 68
                            int offset = key - 68;
                            int letter = (offset >= 0 && offset <= 9) ? offset : -1;

                            if (letter != -1) {
                                // The same digit pressed again within 1000 ms replaces the last
                                // character with the next one in that digit's range. charRanges[d]
                                // and charRanges[d + 1] bound digit d, so the table needs 11
                                // entries. For a range of 4 characters the index runs 0, 1, 2, 3,
                                // 0.
                                if (lastDigit == letter && currentTime - lastKeyTime < 1000) {
                                    if (++charCycleIndex == charRanges[letter + 1] - charRanges[letter]) {
                                        charCycleIndex = 0;
                                    }
                                    if (entryText.length() > 0) {
                                        entryText = entryText.substring(0, entryText.length() - 1);
                                    }
                                    entryText = new StringBuffer().append(entryText).append((char) charTable[charRanges[letter] + charCycleIndex]).toString();
                                } else if (lastDigit != letter || currentTime - lastKeyTime >= 1000) {
                                    charCycleIndex = 0;
                                    // At the length limit a new letter overwrites the last one, so
                                    // the text never grows beyond entryMaxLength.
                                    if (entryText.length() == entryMaxLength) {
                                        entryText = entryText.substring(0, entryText.length() - 1);
                                    }
                                    entryText = new StringBuffer().append(entryText).append((char) charTable[charRanges[letter] + charCycleIndex]).toString();
                                }
                                // Both the time and the digit are recorded even when the character
                                // was replaced, so each press restarts the 1000 ms window.
                                lastKeyTime = currentTime;
                                lastDigit = letter;
                            } else if (keyMatches(key, 262162)) {
                                nameEntered = true;
                            } else if (keyMatches(key, 13)) {
                                // Delete the last character
                                if (entryText.length() > 0) {
                                    entryText = entryText.substring(0, entryText.length() - 1);
                                    charCycleIndex = 0;
                                    blinkState = true;
                                }
                                lastKeyTime = currentTime;
                                lastDigit = -1;
                            }
                        }
                    }
                } else {
                    if (textFocus != 0) {
                        {
                            boolean handled = false;
                            // For odd textFocus these two bindings move the cursor and consume
                            // the key. Any other key falls through to the normal dispatch.
                            if ((textFocus & 1) == 1) {
                                if (keyMatches(key, 131086)) {
                                    scrollText(4);
                                    handled = true;
                                } else if (keyMatches(key, 131088)) {
                                    scrollText(2);
                                    handled = true;
                                }
                            }
                            if (handled) {
                                continue; // skip standard dispatch
                            }
                        }
                    }

                    if (!inGame) {
                        handleMenuKey(key);
                    } else {
                        // State-dependent action dispatch
                        {
                            if (hasDialog) {
                                if (screenId == 22 || screenId == 27) {
                                    // When nothing is pending (no points, no flight, no award
                                    // banner), any key restarts the level. Otherwise only the
                                    // 262152 binding ends the round.
                                    if (pendingPoints == 0 && flyingIcon == -1 && awardBannerTime == 0) {
                                        closeDialog();
                                        changeState(26);
                                    } else if (keyMatches(key, 262152)) {
                                        cashOutBonus();
                                    }
                                } else if (screenId == 23 || (screenId >= 19 && screenId <= 22)) {
                                    if (keyMatches(key, 262152)) {
                                        cashOutBonus();
                                    }
                                } else {
                                    if (keyMatches(key, 262152)) {
                                        dialogState = -1;
                                        dialogAnimTime = 0;
                                        if (screenId == 12) {
                                            runOver = endlessGame;
                                        }
                                    }

                                    if (screenId == 12 && !endlessGame && keyMatches(key, 13)) {
                                        dialogState = -1;
                                        dialogAnimTime = 0;
                                        runOver = true;
                                    }
                                }
                            }

                            if (endStage >= 3) {
                                if (keyMatches(key, 262152)) {
                                    endStage = 4;
                                }
                            } else if (keyMatches(key, 13) && 12 != screenId) {
                                pauseKeyPressed = true;
                                // This is the same condition that hides the soft-key icons in
                                // paint(). While it holds, the key only sets pauseKeyPressed and
                                // does not restart.
                                if (levelNumber == 60 && ((screenId >= 18 && screenId <= 23) || screenId == 27 || levelEndStage > 0)) {
                                    continue;
                                }
                                showMenu();
                            } else if (!hasDialog && (screenId == 0 || 15 == screenId) && awardBannerTime == 0) {
                                if (11 != screenId) {
                                    if (15 == screenId && keyMatches(key, 14)) {
                                        selectNextState(15);
                                    } else if (!endlessGame && keyMatches(key, 14)) {
                                        changeState(10);
                                    } else if (!boardBusy && pieceCell > -1) {
                                        // These are separate ifs, so a key that appears in several
                                        // bindings triggers each matching action in this order.
                                        if (keyMatches(key, 131076)) {
                                            moveLeft();
                                        }
                                        if (keyMatches(key, 131078)) {
                                            moveRight();
                                        }
                                        if (keyMatches(key, 131074)) {
                                            fastDrop = true;
                                        }
                                        if (keyMatches(key, 131072)) {
                                            reverseDirection();
                                            lastInputTime = accumulatedTime;
                                        }
                                        if (keyMatches(key, 131084)) {
                                            swapLanes();
                                            lastInputTime = accumulatedTime;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (keyHeld[key]) {
                keyHeld[key] = false;
            }
        }
        // Every queued event has been handled, so the queue restarts from slot 0.
        keyQueueLength = 0;
    }

    // -------------------------------------------------------------------------
    // Key-matching helpers
    //
    // A key binding is a packed int descriptor.
    // If the descriptor >= 0x10000 it is an encoded multi-key spec:
    //   bits[31:16] = number of key codes that follow
    //   bits[15:0]  = index into indexTable
    // The actual key codes are at indexTable[index .. index+count-1].
    // -------------------------------------------------------------------------

    /**
     * Returns true if any key bound to {@code keyCode} is currently held
     * (or that key itself is held when keyCode < 0x10000).
     */
    private static boolean isKeyHeld(int keyCode) {
        // Descriptors from 65536 up are packed: the high 16 bits give a count and the low 16 bits
        // a start index into indexTable. For example, 262152 is 0x40008, so the codes are at
        // indexTable[8..11]. Codes of 80 or more are skipped so they never index past
        // keyHeld.
        if (keyCode >= 65536) {
            for (int i = 0; i < keyCode >> 16; i++) {
                short key;
                if ((key = indexTable[(keyCode & 0xFFFF) + i]) < 80 && keyHeld[key]) {
                    return true;
                }
            }
            return false;
        }
        if (keyCode < 80) {
            return keyHeld[keyCode];
        }
        return false;
    }

    /**
     * Returns true if {@code keyCode} matches any key bound to {@code mask}
     * (or is identical when mask < 0x10000).
     */
    private static boolean keyMatches(int keyCode, int mask) {
        if (mask < 65536) {
            boolean matched = false;
            if (keyCode == mask) matched = true;
            return matched;
        }
        // Same packing as isKeyHeld. 131086 (0x2000E) checks indexTable[14] and [15], and 262162
        // (0x40012) checks [18] to [21]. Below 65536 the mask is itself a single offset key code.
        for (int idx = 0; idx < mask >> 16; idx++) {
            if (indexTable[(mask & 0xFFFF) + idx] == keyCode) {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Frame synchronisation
    // -------------------------------------------------------------------------

    /** Sends one frame to the display and blocks until it is painted. */
    private void requestFrame() {
        // framePainted goes false before painting and paint() sets it true at the end, so callers can
        // tell when this frame has finished. paintRequested lets exactly one paint() call through.
        framePainted = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    // -------------------------------------------------------------------------
    // paint() — root rendering dispatcher, called by the OS on repaint()
    // -------------------------------------------------------------------------

    public final void paint(final Graphics graphics) {
        lastFontId = -1;
        // Repaints not started by requestFrame() leave the screen untouched and keep framePainted as
        // it was.
        if (!paintRequested) {
            return;
        }
        paintRequested = false;

        DirectUtils.getDirectGraphics(graphics);
        GameCanvas.graphics = graphics;

        // Dispatch to the appropriate view
        if (showingLoadingFrame) {
            if (layoutBusy) {
                String dots = strings[19];
                // One to three dots, cycling with loadingTick.
                for (int index = 0; index < 1 + (loadingTick % 3); index++) {
                    dots = new StringBuffer().append(dots).append('.').toString();
                }
                loadingTick++;
                // The box is sized from the three-dot string, so it stays the same width while the
                // dots change. boxWidth is width plus a quarter. For example, a width of 40 gives
                // 50.
                final int width = textWidth(0, new StringBuffer().append(strings[19]).append("...").toString());
                final int boxWidth = width + (width >> 2);
                final int height = fontSmallBold.getHeight();
                // The box is two text lines tall and centred near y = 64 on the 128-pixel screen.
                // With a height of 12, boxY is 46 and the box spans 46 to 70.
                final int boxY = 64 - (height >> 1) - height;
                // A black copy offset by -1, +2 is drawn first to act as a drop shadow.
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                GameCanvas.graphics.setColor(1010612);
                GameCanvas.graphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                GameCanvas.graphics.setColor(16757760);
                GameCanvas.graphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                // Anchor 36 is BOTTOM|LEFT. The x position comes from the full three-dot width, so
                // the dots grow to the right without the label moving.
                drawText(0, dots, 64 - (textWidth(0, new StringBuffer().append(strings[19]).append("...").toString()) >> 1), 64, 36);
                // The dot frame is shown only while layoutBusy is set. Later loading frames use
                // drawLoadingScreen().
                layoutBusy = false;
            } else {
                drawLoadingScreen();
            }
        } else if (nameEntryActive) {
            int spacing = 16;
            int blockHeight = 32 + fontHeight(3);
            // Shift binds after the subtraction, so this is (128 - h - block) / 2. With h = 12 the
            // block is 44 and top is 36.
            int top = 128 - fontHeight(3) - blockHeight >> 1;
            if (fontHeight(3) > 16 || 128 - fontHeight(3) < blockHeight) {
                // Tall fonts space the lines by the font height, and the block becomes three
                // lines. For example, h = 20 gives spacing 20, a block of 60 and top 24.
                int tallBlock = ((spacing = fontHeight(3)) << 1) + fontHeight(3);
                top = 128 - fontHeight(3) - tallBlock >> 1;
            }
            paintMenuBackground();
            drawText(3, strings[134], 64, top, 17);
            int secondLine = top + spacing;
            drawText(3, strings[135], 64, secondLine, 17);
            int inputLine = secondLine + spacing;
            drawText(3, entryText, 64, inputLine, 17);
            if (blinkState) {
                // The cursor sits just past the right edge of the centred text, which is drawn
                // with TOP|LEFT anchoring.
                drawText(3, "_", 64 + (textWidth(3, entryText) >> 1), inputLine, 20);
            }
            drawSoftkeys(entryLeftLabel, 101);
        } else if (!inGame) {
            drawMenu();
        } else {
            partialFrame = false;

            // On the first frame after the loading screen partialFrame stays false, so the whole
            // scene is repainted over the loading box.
            if (!repaintAll) {
                if (pieceCell != -1 && scorePopupCount == 0 && screenId == 0 && levelEndStage == 0 && fadeTime == 0 && noticeTime < 0 && !overlayRemoved) {
                    partialFrame = true;
                }
                if (pieceCell == -1) {
                    dirtyX = 51;
                    dirtyY = 10;
                }
                // When the whole-second value did not change this frame, the clipped dirty-only
                // path is turned off. For example, 5300 with a delta of 100 gives 5 on both sides.
                if (endlessGame && (endlessTime - frameDelta) / 1000 == endlessTime / 1000) {
                    partialFrame = false;
                }
            }

            if (partialFrame) {
                // Partial frames draw only inside the dirty rectangle. The clip is widened again
                // to 128x128 before the HUD is drawn.
                setClip(dirtyX, dirtyY, dirtyWidth, dirtyHeight);
            }

            if (fadeTime == 0) {
                applyPalette();
            }

            graphics.setColor(backgroundColor);
            // Only the 72-pixel column from x = 28 to 100 is cleared.
            graphics.fillRect(28, 0, 72, 128);

            if (!partialFrame) {
                drawBalls();
            }

            drawBorders();
            drawCellGrid();
            drawScorePopups();

            if (!partialFrame || endlessGame) {
                final boolean softKeysHidden = levelNumber == 60 && ((screenId >= 18 && screenId <= 23) || screenId == 27 || levelEndStage > 0);
                if (!softKeysHidden) {
                    if (!hasDialog && !endlessGame && 15 != screenId) {
                        drawImage(21, 2, 126, 36, 0);
                    }
                    if (15 != screenId && 12 != screenId) {
                        drawImage(22, 126, 126, 40, 0);
                    }
                }
            }
            drawPreview();
            // Clipping is reset here so the progress bar and header are never cut by the dirty
            // clip.
            setClip(0, 0, 128, 128);

            if (!endlessGame) {
                drawLevelBar();
            }
            drawHeader();

            if (dialogBelowText) {
                drawOverlay();
            }

            if (screenId == 19 || screenId == 20 || screenId == 21 || screenId == 22) {
                if (flyingIcon == 0 && screenId == 22) {
                    // flyingX and flyingY are fixed-point with 16 fraction bits, so >> 16 gives whole
                    // pixels.
                    drawText(4, bonusText, flyingX >> 16, flyingY >> 16, 20);
                }
                if (flyingIcon > 0) {
                    if (screenId == 20) {
                        drawImage(flyingIcon, flyingX >> 16, flyingY >> 16, 36, 0);
                        drawImage(44, (flyingX >> 16) - 4, (flyingY >> 16) - fontHeight(4) / 2 + 3, 36, 0);
                    } else {
                        drawImage(flyingIcon, flyingX >> 16, flyingY >> 16, 20, 0);
                    }
                }
            }

            drawPiece();
            setClip(0, 0, 128, 128);

            if (awardBannerTime > 0) {
                drawText(3, strings[25 + awardBannerIndex], 64, awardBannerY >> 11, 33);
                drawImage(awardBannerSprite, 64, awardBannerY >> 11, 17, 0);
            }

            // True only when levelNumber - 1 is a multiple of 10, for example 11 and 21 but not
            // 12. The text therefore appears on single frames.
            if (screenId == 2 && ((levelNumber - 1) / 10 % 3 + 1) % 3 != ((levelNumber - 2) / 10 % 3 + 1) % 3) {
                drawText(3, strings[131], 64, newWorldTextY >> 14, 33);
            }

            if (screenId == 25 && flyingIcon != -1) {
                drawItemIcon(flyingIcon, flyingX >> 16, flyingY >> 16);
            }

            if (endStage >= 3) {
                if (endStage != 4) {
                    drawTextPage(3, 0, creditsY >> 11, creditsLine);
                }
                // The black fill covers everything drawn so far. The soft keys and a late overlay
                // are still drawn on top of it.
                if (fadeOutStep > 3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                }
            }

            if (noticeTime > -1) {
                drawText(3, strings[147], 64, noticeY, 17);
            }

            drawSoftkeys(-1, -1);
            // The overlay is drawn exactly once, either below the text layers or, when dialogBelowText
            // is false, above everything.
            if (!dialogBelowText) {
                drawOverlay();
            }
            repaintAll = false;
        }

        framePainted = true;
    }

    // -------------------------------------------------------------------------
    // Main loop
    // -------------------------------------------------------------------------

    /**
     * Paints the loading screen, yields until {@code paint()} signals it is
     * done, then runs the garbage collector.
     */
    private static void waitForFrame() {
        // If the last requested frame has not finished painting, nothing is done.
        if (!framePainted) {
            return;
        }
        frameRequested = false;
        showingLoadingFrame = true;
        instance.requestFrame();
        // Yields until paint() sets framePainted. The loading flag is then cleared and the next frame
        // is marked as a full redraw.
        while (true) {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
            if (framePainted) {
                showingLoadingFrame = false;
                repaintAll = true;
                System.gc();
                return;
            }
        }
    }

    public final void run() {
        loadingScreen = false;
        scoreTab = -1;
        framePainted = true;
        textFocus = 0;
        try {
            // The reads must follow the file layout: 1564 bytes, then 1310 shorts, then 235 ints.
            // An IOException stops the rest, leaves the later arrays partly filled and skips
            // closeStream.
            openStream("i", 0L);
            dataBlock = new byte[1564];
            readFully(0, 1564, dataBlock);

            indexTable = new short[1310];
            for (int n = 0; n < 1310; n++) {
                indexTable[n] = dataStream.readShort();
            }

            offsetTable = new int[235];
            for (int n = 0; n < 235; n++) {
                offsetTable[n] = dataStream.readInt();
            }
            closeStream();
        } catch (IOException ioException) {}

        // loadingScreen was cleared just above, so this setup runs on every call of run().
        if (!loadingScreen) {
            clockBase = (int) System.currentTimeMillis();
            startMarker = 0;
            clockNow = 0;
            previousTime = 0;
            resetTimer();
            // stored options: fall back to defaults when missing or malformed
            if ((optionBytes = loadRecord("ropt")) == null || optionBytes.length != 37) {
                // A missing record, or one that is not exactly 37 bytes, is replaced by defaults.
                optionBytes = new byte[37];
                for (int n = 0; n < 37; n++) {
                    optionBytes[n] = 0;
                }
                optionBytes[0] = 1;
                optionBytes[1] = 1;
            }
            // Byte 0 is cleared on every start, whether it came from defaults or the stored
            // record.
            optionBytes[0] = 0;
            inIntro = true;
            menuAfterGame = -1;
            introStarted = false;
            menuSetUp = false;
            menuTitleId = -1;
            reopenMenu = -1;
            menuHighlightY = -1;
            confirmShowing = false;
            savedMarker = startMarker;
            totalScore = 0;
            worldPoints = 0;
            levelNumber = 0;
            pendingPoints = 0;
            screenId = 0;
            lastInputTime = 0;
            continueSaved = false;
            difficulty = 1;
            edgeDepth = 0;
            tallyPause = 0;
            bannerAward = -1;
            matchedThisDrop = false;
            hasDialog = false;
            inGame = false;
            frameRequested = true;
            loadStrings(0);
            loadingScreen = true;
            loadGraphicsGroup(0);
            shortLoadingCycle = true;
        }

        gameSetUp = false;
        inGame = false;
        showingLoadingFrame = false;
        frameRequested = false;
        repaintAll = true;
        nameEntryActive = false;
        layoutBusy = false;
        initMenu();
        clearKeyQueue();

        while (gameThread != null) {
            updateTimer();

            // The backlight is refreshed every 3000 ms of clock time.
            if (clockNow - lastBacklightTime >= 3000L) {
                updateBacklight();
                lastBacklightTime = clockNow;
            }

            processKeyQueue();

            // While nameEntryActive, nothing updates, but a frame is still drawn.
            if (nameEntryActive) {
                repaintAll = false;
                frameRequested = true;
            } else if (inGame) {
                boolean stayInGame;
                if (leaveGameRequested) {
                    stayInGame = false;
                } else {
                    if (pauseKeyPressed) {
                        jinglePlaying = true;
                        stopJingle();
                        pauseKeyPressed = false;
                    }

                    if (difficultyFlyTime > -1) {
                        // The fly animation takes 512 ms, moving x from difficultyIconX to 128 and y from
                        // 0 to difficultyIconY.
                        if ((difficultyFlyTime += frameDelta) > 512) {
                            difficultyFlyTime = -1;
                        } else {
                            difficultyFlyX = lerp(difficultyIconX, 128, difficultyFlyTime, 512);
                            difficultyFlyY = lerp(0, difficultyIconY, difficultyFlyTime, 512);
                        }
                    }

                    // pickupTable holds three slots of (type, x, y). Type -1 means free, above 0
                    // means waiting to start, and 0 counts as neither. Only the first waiting slot
                    // starts in a frame.
                    if (screenId != 28 && pickupCount > 0 && flyingIcon == -1 && levelEndStage == 0) {
                        for (int i = 0; i < 9; i += 3) {
                            if (pickupTable[i] > 0) {
                                flyingSlot = i / 3;
                                // Pickup types are 33..36, so the index here is 0..3.
                                pickupType = pickupTable[i] - 33;
                                int targetX = 60;
                                int targetY = 10;
                                // Each slot flies to its own target: slot 0 to (60,10), slot 1 to
                                // (56,17) and slot 2 to (64,17).
                                if (i / 3 == 1) {
                                    targetX -= 4;
                                    targetY += 7;
                                } else if (i / 3 == 2) {
                                    targetX += 4;
                                    targetY += 7;
                                }
                                screenId = 25;
                                startFlight(pickupTable[i + 1], pickupTable[i + 2], targetX, targetY, pickupTable[i]);
                                break;
                            }
                        }
                    }

                    // The banner shows the lowest pending achievement index and runs for 3000 ms.
                    if (awardBannerTime == 0 && awardsWaiting > 0) {
                        for (int i = 0; i < 19; i++) {
                            if (awardPending[i]) {
                                bannerAward = i;
                                awardPending[i] = false;
                                break;
                            }
                        }
                        awardsWaiting--;
                        startFade(3);
                        awardBannerTime = 3000;
                        awardBannerSprite = 23;
                        awardBannerIndex = bannerAward;
                        awardBannerY = 262144;
                        awardBannerTick = 0;
                    } else {
                        if (!hasDialog && endlessGame && awardBannerTime < 1 && !flooding) {
                            endlessTime += frameDelta;
                            unlockAward(30, endlessTime);
                            unlockAward(31, endlessTime);

                            // every 15 seconds: every fourth step adds a colour, the others speed up the fall
                            if ((levelBumps + 1) * 15000 < endlessTime) {
                                // One bump happens per 15000 ms of play, at most one per frame.
                                // Bumps 4, 8 and 12 add a colour, and every other bump adds 4 to
                                // the fall speed.
                                if (++levelBumps <= 12 && (levelBumps & 3) == 0) {
                                    colorsInPlay++;
                                    // colorPool holds 8 entries, and here colorsInPlay grows by at
                                    // most three.
                                    for (int i = 0; i < colorsInPlay; i++) {
                                        colorPool[i] = i + 1;
                                    }
                                } else {
                                    baseFallSpeed += 4;
                                }
                            }
                        }

                        if (flooding) {
                            int delta = frameDelta;
                            // The flood runs in 20 ms steps, and a frame of 50 ms runs three of
                            // them. Cells are walked from the bottom (239) up, and only one new
                            // cell starts falling per step.
                            while (delta > 0) {
                                delta -= 20;
                                for (int cell = 239; cell >= 0; cell--) {
                                    if (cellGrid[cell] != 0) {
                                        if (cellAges[cell] == 0) {
                                            cellAges[cell] = 8;
                                            cellSlide[cell] = 8;
                                            break;
                                        }
                                        // In this mode cellAges is a position in 1/4096 px and
                                        // cellSlide a speed growing by 160 per step. A cell is
                                        // removed once it falls past y 128.
                                        cellSlide[cell] += 160;
                                        cellAges[cell] += cellSlide[cell] * 20;
                                        if (cellOffsetY + (cell >> 4) * 7 + (cellAges[cell] >> 12) + boardY > 128) {
                                            cellGrid[cell] = 0;
                                            cellAges[cell] = 0;
                                        }
                                    }
                                }
                            }
                        }

                        if (fadeTime > 0) {
                            fadeTime -= frameDelta;
                            if (fadeMode != 2) {
                                // In every mode but 2 this is a triangle: fadeLevel is 256 at the
                                // start, 0 at the midpoint and 256 again at the end. The colour
                                // therefore reaches the fade colour halfway and comes back.
                                // fadeDuration must be at least 2, or the division by
                                // fadeDuration>>1 throws.
                                if (fadeTime < fadeDuration >> 1) {
                                    fadeLevel = -(256 * (fadeTime - (fadeDuration >> 1)) / (fadeDuration >> 1));
                                } else {
                                    fadeLevel = 256 * (fadeTime - (fadeDuration >> 1)) / (fadeDuration >> 1);
                                }
                            } else {
                                // Mode 2 is a one-way ramp: fadeLevel equals
                                // 256*fadeTime/fadeDuration, going from 256 to 0 and ending on
                                // the fade colour. fadeDuration must be nonzero.
                                fadeLevel = 256 - 256 * (fadeDuration - fadeTime) / fadeDuration;
                            }

                            // Each blend weight is w = strength*(256-fadeLevel)>>8, and the result
                            // is base*(256-w) + fade*w. Red and blue are masked together with
                            // 0xff00ff, so each product (at most 255*256) stays in its own 16-bit
                            // lane. Green is blended on its own. The masks keep the high byte of
                            // each lane, and >>8 moves it back into place. With fadeLevel 256 the
                            // weight is 0 and the base colour shows unchanged; with fadeLevel 0
                            // and strength 256 the fade colour shows fully.
                            int strength = 256;
                            // Mode 3 limits how far the colour moves, and the limit grows with
                            // difficulty: 60 at difficulty 1, up to 256 at difficulty 8.
                            if (fadeMode == 3) {
                                strength = 32 + difficulty * 28;
                            }

                            // blend the two colour pairs channel-wise (red/blue and green packed separately)
                            backgroundColor = ((baseColorA & 0xff00ff) * (256 - (strength * (256 - fadeLevel) >> 8))
                                    + (fadeColorA & 0xff00ff) * (strength * (256 - fadeLevel) >> 8) & ~0xff00ff | (baseColorA & 0xff00)
                                    * (256 - (strength * (256 - fadeLevel) >> 8)) + (fadeColorA & 0xff00) * (strength * (256 - fadeLevel) >> 8) & 0xff0000)
                                    >> 8;
                            backgroundColorB = ((baseColorB & 0xff00ff) * (256 - (strength * (256 - fadeLevel) >> 8))
                                    + (fadeColorB & 0xff00ff) * (strength * (256 - fadeLevel) >> 8) & ~0xff00ff | (baseColorB & 0xff00)
                                    * (256 - (strength * (256 - fadeLevel) >> 8)) + (fadeColorB & 0xff00) * (strength * (256 - fadeLevel) >> 8) & 0xff0000)
                                    >> 8;

                            if (fadeTime < 1) {
                                fadeTime = 0;
                                if (awardBannerTime > 0) {
                                    startFade(3);
                                }
                            }

                            if (fadeTime < 1) {
                                fadeTime = 0;
                                if (endStage > 0) {
                                    startFade(4);
                                }
                                if (screenId == 12) {
                                    startFade(5);
                                }
                            }
                        }

                        if (streakFade > 0) {
                            // The streak display shrinks linearly from fadingStreak to 0 over
                            // 1024 ms.
                            if ((shownPips = (streakFade -= frameDelta) * fadingStreak / 1024) < 1) {
                                shownPips = 0;
                            }
                            if (streakFade < 1) {
                                streakFade = 0;
                                shownPips = 0;
                            }
                        }

                        // The bonus lasts 768 ms, counted from the moment streakTime was reset.
                        if (streakActive && (streakTime += frameDelta) >= 768) {
                            endStreak(false);
                        }

                        if (chainFlashTime > 0 && (chainFlashTime -= frameDelta) < 1) {
                            chainFlashTime = 0;
                        }

                        boardUpdate: {
                            if (awardBannerTime < 1 && !hasDialog && (screenId == 0 || screenId == 25) && levelEndStage == 0) {
                                if (riseDelay != 0) {
                                    if ((riseDelay -= frameDelta) > 0) {
                                        break boardUpdate;
                                    }

                                    riseDelay = 0;

                                    for (int i = 0; i < 240; i++) {
                                        // After the rise delay, values 993..1000 become colours
                                        // 1..8 (997 becomes 5), and the board is settled again.
                                        if (cellGrid[i] > 992 && cellGrid[i] <= 1000) {
                                            cellGrid[i] -= 992;
                                        }
                                    }

                                    boardBusy = true;
                                }

                                // Input is read only while a piece is falling and not settling.
                                // Side moves wait until the previous slide has finished.
                                if (!boardBusy && pieceCell > -1) {
                                    if (slideLag == 0) {
                                        if (isKeyHeld(131076)) {
                                            moveLeft();
                                        } else if (isKeyHeld(131078)) {
                                            moveRight();
                                        }
                                    }

                                    if (isKeyHeld(131074)) {
                                        fastDrop = true;
                                    }

                                    // Both actions share one timestamp, so together they repeat at
                                    // most once every 150 ms.
                                    if (isKeyHeld(131072) && accumulatedTime > lastInputTime + 150) {
                                        reverseDirection();
                                        lastInputTime = accumulatedTime;
                                    }
                                    if (isKeyHeld(131084) && accumulatedTime > lastInputTime + 150) {
                                        swapLanes();
                                        lastInputTime = accumulatedTime;
                                    }
                                }

                                if (pieceCell != -1) {
                                    if (fastDrop) {
                                        fallSpeed += frameDelta << 1;
                                    }

                                    // Each of the six timers counts toward 0 from whichever side
                                    // it is on and stops at exactly 0.
                                    for (int i = 0; i < 6; i++) {
                                        if (pieceShift[i] < 0) {
                                            pieceShift[i] += frameDelta;
                                            if (pieceShift[i] >= 0) {
                                                pieceShift[i] = 0;
                                            }
                                        } else if (pieceShift[i] > 0) {
                                            pieceShift[i] -= frameDelta;
                                            if (pieceShift[i] <= 0) {
                                                pieceShift[i] = 0;
                                            }
                                        }
                                    }

                                    if (slideLag > 0) {
                                        // At 384 per ms the slide offset returns to 0 from either
                                        // side.
                                        if ((slideLag -= frameDelta * 384) < 0) {
                                            slideLag = 0;
                                        }
                                    } else if (slideLag < 0 && (slideLag += frameDelta * 384) > 0) {
                                        slideLag = 0;
                                    }

                                    int divisor;
                                    // The divisor only exceeds 1 for long frames: frameDelta*384
                                    // must reach 64000, so frameDelta must be at least 167 ms to
                                    // give 2. This halves the fall for that frame.
                                    if ((divisor = frameDelta * 384 / 32000) < 1) {
                                        divisor = 1;
                                    }

                                    // fallProgress uses 32000 per row. The while loop below can
                                    // move the piece several rows in one frame when
                                    // fallSpeed*frameDelta is large.
                                    fallProgress -= frameDelta * fallSpeed / divisor;

                                    while (fallProgress <= 0) {
                                        fallProgress += 32000;

                                        // pieceCell is moved down one row (16 cells) before the
                                        // test. If the move is blocked and no slide applies, it is
                                        // moved back up before the piece is written.
                                        if (isBlocked(pieceCell += 16)) {
                                            // landing: try sliding off to a free side first
                                            if (!fastDrop && !isBlocked(pieceCell - 1)) {
                                                // When a slide succeeds, pieceCell stays one row lower
                                                // and one column to the side. slideLag holds the
                                                // visual lag, and it decays by 384 per ms, so a full
                                                // 32000 is gone after about 84 ms.
                                                slideLag += 32000;
                                                pieceCell--;
                                                continue;
                                            }
                                            if (!fastDrop && !isBlocked(pieceCell + 1)) {
                                                slideLag -= 32000;
                                                pieceCell++;
                                                continue;
                                            }

                                            pieceCell -= 16;
                                            // The piece is three cells. With orientation 1 the two
                                            // side cells sit one row below, one column left (+15)
                                            // and one column right (+17). With orientation -1 they
                                            // sit one row above, at -15 (right) and -17 (left).
                                            // The colour swap below keeps pieceKinds[1] on the
                                            // left and pieceKinds[2] on the right either way.
                                            cellGrid[pieceCell] = pieceKinds[0];
                                            // The remaining slide is passed to each cell as a
                                            // value up to ±112, which the settle pass counts back
                                            // to 0 by frameDelta per frame.
                                            cellSlide[pieceCell] = slideLag * 112 / 32000;
                                            cellAges[pieceCell] = 0;
                                            cellSlide[pieceCell + pieceDirection * 15] = slideLag * 112 / 32000;
                                            cellAges[pieceCell + pieceDirection * 15] = 0;
                                            cellSlide[pieceCell + pieceDirection * 17] = slideLag * 112 / 32000;
                                            cellAges[pieceCell + pieceDirection * 17] = 0;

                                            if (pieceDirection == -1) {
                                                cellGrid[pieceCell + pieceDirection * 15] = pieceKinds[2];
                                                cellGrid[pieceCell + pieceDirection * 17] = pieceKinds[1];
                                            } else {
                                                cellGrid[pieceCell + pieceDirection * 15] = pieceKinds[1];
                                                cellGrid[pieceCell + pieceDirection * 17] = pieceKinds[2];
                                            }

                                            lastPieceCell = pieceCell;
                                            pieceCell = -1;
                                            boardBusy = true;
                                            break;
                                        }
                                    }
                                }

                                if (boardBusy) {
                                    boardBusy = false;

                                    int clearedCount = 0;
                                    int sumX = 0;
                                    int sumY = 0;
                                    int waiting = 0;

                                    // If any cell is still counting toward its pop, all aging,
                                    // sliding and falling below waits until every pop has
                                    // finished.
                                    for (int i = 239; i >= 0; i--) {
                                        if (cellAges[i] < 0) {
                                            waiting = 1;
                                            break;
                                        }
                                    }

                                    int poppedCount = 0;
                                    for (int i = 239; i >= 0; i--) {
                                        // This pass handles coloured values 1..24, any marked
                                        // (negative) cell and specials 33..39. Other values,
                                        // including 100, are never aged or moved here.
                                        if (cellGrid[i] > 0 && cellGrid[i] < 25 || cellGrid[i] < 0 || cellGrid[i] >= 33 && cellGrid[i] <= 39) {
                                            if (cellAges[i] > 0 && waiting == 0) {
                                                cellAges[i] -= frameDelta;
                                                boardBusy = true;
                                                if (cellAges[i] < 0) {
                                                    cellAges[i] = 0;
                                                }
                                            } else if (cellAges[i] < 0) {
                                                // This counts cells whose delay crosses -400 this
                                                // frame, meaning they start their final pop. The
                                                // count picks the sound below.
                                                if (cellAges[i] <= -400 && cellAges[i] + frameDelta > -400 && abs(cellGrid[i]) < 33) {
                                                    poppedCount++;
                                                }

                                                cellAges[i] += frameDelta;
                                                boardBusy = true;

                                                // Specials 34 and 35 go off 200 ms before their
                                                // delay ends, instead of at 0.
                                                if (cellAges[i] >= 0 || cellGrid[i] > 33 && cellGrid[i] < 37 && cellAges[i] >= -200) {
                                                    clearedCount++;
                                                    sumX += cellOffsetX + ((i & 0xf) << 2) + 4;
                                                    sumY += cellOffsetY + (i >> 4) * 7 + boardY + 4;

                                                    int clearCell = 1;
                                                    if (cellGrid[i] == 36) {
                                                        clearCell = 0;
                                                    }

                                                    if (cellGrid[i] >= 33 && cellGrid[i] < 37) {
                                                        int activeCell = cellGrid[i];
                                                        specialTriggered = true;
                                                        int hitCells = 0;
                                                        int keyCell = 0;

                                                        // In mode 2 the first 39 cell is remembered, and 39
                                                        // is written back there after the blast, so a blast
                                                        // cannot remove it.
                                                        if (levelType == 2) {
                                                            for (int c = 0; c < 240; c++) {
                                                                if (cellGrid[c] == 39) {
                                                                    keyCell = c;
                                                                    break;
                                                                }
                                                            }
                                                        }

                                                        switch (activeCell) {
                                                            case 34:
                                                                // blast: a diamond-shaped area around the cell
                                                                playSound(10, 1, 1);
                                                                // The diamond spans rows -2..2, with half-width
                                                                // 4-|dy|, so its rows hold 5, 7, 9, 7 and 5 cells
                                                                // (33 in all).
                                                                for (int dy = -2; dy < 3; dy++) {
                                                                    // The inner part (|dy|<2 and |dx|<3) pops at -400.
                                                                    // The outer ring pops 80 ms later, at -480.
                                                                    for (int dx = abs(dy) - 4; dx <= -(abs(dy) - 4); dx++) {
                                                                        int cell = i + dx + (dy << 4);
                                                                        // rowStart is used to keep each diamond row inside
                                                                        // its own board row, so dx never wraps into the
                                                                        // neighbouring row.
                                                                        int rowStart = (i + (dy << 4)) / 16 << 4;

                                                                        if (cell >= rowStart && cell < rowStart + 16 && cell < 240
                                                                                && isCheckerCell(cell) && cellGrid[cell] != 100
                                                                                && (cellGrid[cell] < 33 || cellGrid[cell] >= 37)) {
                                                                            int val = 1;
                                                                            if (abs(dy) < 2 && abs(dx) < 3) {
                                                                                val = 0;
                                                                            }
                                                                            if (cellGrid[cell] != 0) {
                                                                                hitCells++;
                                                                            }
                                                                            // An already-marked cell is zeroed first. Its new
                                                                            // mark is then plain -10000 rather than stacking on
                                                                            // the old negative value. Empty cells get marked too
                                                                            // but do not count as hits.
                                                                            if (cellGrid[cell] < 0) {
                                                                                cellGrid[cell] = 0;
                                                                            }
                                                                            // Blast marks are the negated value minus 10000. The
                                                                            // cell pops when its negative age counts up to 0.
                                                                            cellGrid[cell] = -abs(cellGrid[cell]) - 10000;
                                                                            cellAges[cell] = -400 - val * 80;
                                                                        }
                                                                    }
                                                                }
                                                                break;
                                                            case 35:
                                                                {
                                                                    // column blast: three columns wide, down and then up
                                                                    playSound(11, 1, 1);
                                                                    // The three columns are clipped at the board edges:
                                                                    // column 0 has no left neighbour and column 15 has
                                                                    // no right one.
                                                                    int fromCol = -1;
                                                                    if ((i & 0xf) - 1 < 0) {
                                                                        fromCol = 0;
                                                                    }
                                                                    int toCol = 1;
                                                                    if ((i & 0xf) + 1 > 15) {
                                                                        toCol = 0;
                                                                    }
                                                                    int depth = 0;
                                                                    // The downward pass starts at the blast row. Each
                                                                    // row further down pops 40 ms later, and specials
                                                                    // are skipped.
                                                                    for (int cell = i; cell < 240; cell += 16) {
                                                                        depth++;
                                                                        for (int dx = fromCol; dx <= toCol; dx++) {
                                                                            if (isCheckerCell(cell + dx) && cellGrid[cell + dx] != 100
                                                                                    && (cellGrid[cell + dx] < 33
                                                                                    || cellGrid[cell + dx] >= 37)) {
                                                                                if (cellGrid[cell + dx] != 0) {
                                                                                    hitCells++;
                                                                                }
                                                                                if (cellGrid[cell + dx] < 0) {
                                                                                    cellGrid[cell + dx] = 0;
                                                                                }
                                                                                cellGrid[cell + dx] = -abs(cellGrid[cell + dx]) - 10000;
                                                                                cellAges[cell + dx] = -400 - depth * 40;
                                                                            }
                                                                        }
                                                                    }
                                                                    int height = 0;
                                                                    // The upward pass also starts at the blast row, and
                                                                    // it does not skip specials, so the blast cell marks
                                                                    // itself. It stops once the index is 32 or less, so
                                                                    // the top two rows are never reached from here.
                                                                    for (int cell = i; cell > 32; cell -= 16) {
                                                                        height++;
                                                                        for (int dx = fromCol; dx <= toCol; dx++) {
                                                                            if (isCheckerCell(cell + dx) && cellGrid[cell + dx] != 100) {
                                                                                if (cellGrid[cell + dx] != 0) {
                                                                                    hitCells++;
                                                                                }
                                                                                if (cellGrid[cell + dx] < 0) {
                                                                                    cellGrid[cell + dx] = 0;
                                                                                }
                                                                                cellGrid[cell + dx] = -abs(cellGrid[cell + dx]) - 10000;
                                                                                cellAges[cell + dx] = -400 - height * 40;
                                                                            }
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                            case 36:
                                                                {
                                                                    // colour bomb: removes every cell of the queued colours
                                                                    playSound(13, 1, 1);
                                                                    // The bomb keeps its own cell (clearCell 0). It is
                                                                    // marked -20036 and pops after 1400 ms, together
                                                                    // with every cell it hits.
                                                                    int round = 0;
                                                                    cellGrid[i] = -20036;
                                                                    cellAges[i] = -1400;
                                                                    // Each round takes the oldest colour from the queue.
                                                                    // There are at most eight rounds, one per queue
                                                                    // slot, and the loop stops at the first empty (0)
                                                                    // slot.
                                                                    for (; round < 8 && (groupColor = bombColorQueue[0]) != 0; round++) {
                                                                        for (int q = 0; q < 7; q++) {
                                                                            bombColorQueue[q] = bombColorQueue[q + 1];
                                                                        }
                                                                        bombColorQueue[7] = 0;
                                                                        for (int cell = 0; cell < 240; cell++) {
                                                                            // The colour of a value below 33 is (v-1)%8+1, so
                                                                            // for example 3, 11 and 19 all match colour 3.
                                                                            if (abs(cellGrid[cell]) > 0 && abs(cellGrid[cell]) < 33
                                                                                    && (abs(cellGrid[cell]) - 1) % 8 == groupColor - 1) {
                                                                                hitCells++;
                                                                                cellGrid[cell] = -abs(cellGrid[cell]) - 20000;
                                                                                cellAges[cell] = -1400;
                                                                            }
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                            default:
                                                                break;
                                                        }

                                                        if (levelType == 2) {
                                                            cellGrid[keyCell] = 39;
                                                            cellAges[keyCell] = 0;
                                                        }

                                                        if (hitCells != 0) {
                                                            sumX *= hitCells;
                                                            sumY *= hitCells;
                                                            clearedCount += hitCells;
                                                        }
                                                    }

                                                    // Every cell marked by a blast (-10000 or -20000 and
                                                    // below) adds one to the count when its pop
                                                    // finishes. That cell has already been counted
                                                    // through hitCells, so it takes itself back out
                                                    // here, along with its position.
                                                    if (cellGrid[i] <= -10000) {
                                                        clearedCount--;
                                                        sumX -= cellOffsetX + ((i & 0xf) << 2) + 4;
                                                        sumY -= cellOffsetY + (i >> 4) * 7 + boardY + 4;
                                                    }

                                                    // The +1 makes barDrainStart nonzero even when
                                                    // accumulatedTime is 0, because 0 means "not
                                                    // scheduled".
                                                    if (!endlessGame && !barEmpty && barDrainStart == 0) {
                                                        barDrainStart = accumulatedTime + 1;
                                                    }

                                                    if (clearCell != 0) {
                                                        cellAges[i] = 0;
                                                        cellSlide[i] = 0;
                                                        cellGrid[i] = 0;
                                                    }
                                                }
                                            }

                                            if (cellSlide[i] > 0 && waiting == 0) {
                                                cellSlide[i] -= frameDelta;
                                                boardBusy = true;
                                                if (cellSlide[i] < 0) {
                                                    cellSlide[i] = 0;
                                                }
                                            } else if (cellSlide[i] < 0 && waiting == 0) {
                                                cellSlide[i] += frameDelta;
                                                boardBusy = true;
                                                if (cellSlide[i] > 0) {
                                                    cellSlide[i] = 0;
                                                }
                                            }

                                            // settled cell: let it fall straight, then diagonally
                                            if (cellAges[i] == 0 && cellSlide[i] == 0 && cellGrid[i] != 0 && waiting == 0) {
                                                int firstSide = -2;
                                                int secondSide = 2;
                                                if ((lastPieceCell & 0xf) == 2) {
                                                    secondSide = -2;
                                                    firstSide = 2;
                                                }
                                                int firstStep = -1;
                                                int secondStep = 1;
                                                if ((lastPieceCell & 0xf) == 2) {
                                                    secondStep = -1;
                                                    firstStep = 1;
                                                }
                                                // The settle order is: straight down, then the two
                                                // ±2 moves, then, only on cells whose row and column
                                                // have the same parity, the ±1 moves. When the last
                                                // piece landed in column 2, the side preference is
                                                // reversed.
                                                if (tryMoveCell(i, 0)) {
                                                    moveCell(i, 0);
                                                } else if (tryMoveCell(i, firstSide)) {
                                                    moveCell(i, firstSide);
                                                } else if (tryMoveCell(i, secondSide)) {
                                                    moveCell(i, secondSide);
                                                } else if ((i >> 4 & 1) == 0 && (i & 1) == 0
                                                        || (i >> 4 & 1) == 1 && (i & 1) == 1) {
                                                    if (tryMoveCell(i, firstStep)) {
                                                        moveCell(i, firstStep);
                                                    } else if (tryMoveCell(i, secondStep)) {
                                                        moveCell(i, secondStep);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // 4..5 cells starting their pop give one sound, 6..7 another,
                                    // and any other count a third.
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
                                        avgX = sumX / clearedCount;
                                        avgY = sumY / clearedCount;

                                        bonusCheck: {
                                            // A bonus needs five or more cleared cells, no special
                                            // in this drop and a free slot. The size maps to type
                                            // 0..3, with 8 or more giving 3.
                                            if (!specialTriggered && clearedCount >= 5 && pickupCount < 3) {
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

                                                // In endless mode, option byte 10 caps the type: 0
                                                // gives no bonus, and a value n allows types up to
                                                // n-1.
                                                if (endlessGame) {
                                                    if (optionBytes[10] == 0) {
                                                        break bonusCheck;
                                                    }
                                                    if (optionBytes[10] <= bonusType) {
                                                        bonusType = optionBytes[10] - 1;
                                                    }
                                                }

                                                for (int s = 0; s < 9; s += 3) {
                                                    if (pickupTable[s] == -1) {
                                                        pickupWaiting = true;
                                                        pickupTable[s] = bonusType + 33;
                                                        pickupTable[s + 1] = avgX;
                                                        pickupTable[s + 2] = avgY;
                                                        pickupCount++;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if ((levelBonus -= clearedCount) < 1) {
                                            levelBonus = 0;
                                        }
                                        barDrainPending += clearedCount;

                                        // For example, 4 cells at chain 1 and difficulty 2 give
                                        // 4*20*1*2 = 160 points.
                                        int points = clearedCount * 20 * chainCount * difficulty;
                                        pendingPoints += points;
                                        tallyCountdown += pendingPoints * 5;
                                        int popupX = sumX / clearedCount;
                                        int popupY = sumY / clearedCount;
                                        int popupValue = points;
                                        // Popups are stored field-major: slot p holds the timer at
                                        // p, x<<16 at p+20, y<<16 at p+40, the value at p+60, and
                                        // start x and start y at p+100 and p+120. When all 20
                                        // slots are full, the popup is dropped.
                                        if (scorePopupCount != 20) {
                                            if (barEmpty) {
                                                popupValue = 0;
                                            }
                                            scorePopupData[scorePopupCount] = 1500;
                                            scorePopupData[scorePopupCount + 20] = popupX << 16;
                                            scorePopupData[scorePopupCount + 40] = popupY << 16;
                                            scorePopupData[scorePopupCount + 60] = popupValue;
                                            scorePopupData[scorePopupCount + 80] = 0;
                                            scorePopupData[scorePopupCount + 100] = popupX << 16;
                                            scorePopupData[scorePopupCount + 120] = popupY << 16;
                                            scorePopupCount++;
                                        }

                                        // total cleared cells, kept big-endian in the options record
                                        int totalCleared = clearedCount + ((optionBytes[12] & 0xff) << 24 | (optionBytes[13] & 0xff) << 16
                                                | (optionBytes[14] & 0xff) << 8 | optionBytes[15] & 0xff);
                                        // Bytes 12..15 of the 37-byte options record hold the
                                        // total, most significant byte first.
                                        optionBytes[12] = (byte) (totalCleared >> 24);
                                        optionBytes[13] = (byte) (totalCleared >> 16);
                                        optionBytes[14] = (byte) (totalCleared >> 8);
                                        optionBytes[15] = (byte) totalCleared;
                                        unlockAward(32, totalCleared);
                                        unlockAward(33, totalCleared);
                                    }
                                } else if (pieceCell == -1) {
                                    int matched = 0;
                                    int specialFound = 0;
                                    int strongSpecial = 0;
                                    int groupCount = 0;
                                    // Colour cells are scanned in index order. A group of four or
                                    // more connected cells is scheduled to pop, and each further
                                    // group this pass pops 400 ms after the previous one.
                                    for (int i = 0; i < 240; i++) {
                                        if (cellGrid[i] > 0 && cellGrid[i] < 33) {
                                            groupColor = 0;
                                            if (countConnected(i, cellGrid[i]) >= 4) {
                                                for (int other = 0; other < 240; other++) {
                                                    // The negative cells with age 0 are the group just
                                                    // found. A group's delay is -400 - 400*groupCount,
                                                    // so the first group pops after 400 ms and the
                                                    // second after 800 ms.
                                                    if (cellGrid[other] < 0 && cellAges[other] >= 0) {
                                                        cellAges[other] = -400 - groupCount * 400;
                                                    }
                                                    // Specials found negated inside the group are made
                                                    // positive again and get the same delay. Any special
                                                    // other than 33 forces every pop in this pass onto
                                                    // one timing.
                                                    if (-cellGrid[other] < 37 && -cellGrid[other] >= 33) {
                                                        if (-cellGrid[other] != 33) {
                                                            strongSpecial = 1;
                                                        }
                                                        startFade(2);
                                                        specialTriggered = true;
                                                        cellGrid[other] = -cellGrid[other];
                                                        specialFound = 1;
                                                        cellAges[other] = -400 - groupCount * 400;
                                                    }
                                                }
                                                matched = 1;
                                                groupCount++;
                                                // The group's colour is queued for a later colour
                                                // bomb. If all eight slots are full, the colour is
                                                // dropped.
                                                if (groupColor != 0) {
                                                    for (int q = 0; q < 8; q++) {
                                                        if (bombColorQueue[q] == 0) {
                                                            bombColorQueue[q] = groupColor;
                                                            break;
                                                        }
                                                    }
                                                }
                                                chainFlashTime = 1024;
                                                if (!barEmpty) {
                                                    // streakCount counts matched groups across drops. The
                                                    // fourth starts the bonus, once while streakActive
                                                    // lasts, and raises difficulty up to 8. The fly
                                                    // animation starts only when difficulty actually
                                                    // rose.
                                                    if (++streakCount >= 4 && !streakActive) {
                                                        chainFlashTime = 0;
                                                        startFade(7);
                                                        streakTime = 0;
                                                        shownPips = 4;
                                                        streakActive = true;
                                                        if (++difficulty > 8) {
                                                            difficulty = 8;
                                                            continue;
                                                        }
                                                        difficultyFlyTime = 0;
                                                    }
                                                    continue;
                                                }
                                                streakCount = 0;
                                                continue;
                                            }
                                            // When a group has fewer than four cells, every cell
                                            // left negative with age 0, and every negated special,
                                            // is made positive again.
                                            for (int other = 0; other < 240; other++) {
                                                if (cellGrid[other] < 0 && cellAges[other] == 0 || -cellGrid[other] < 37 && -cellGrid[other] >= 33) {
                                                    cellGrid[other] = -cellGrid[other];
                                                }
                                            }
                                        }
                                    }

                                    // With a strong special, every pending delay is cut to -400 so
                                    // everything pops together. Otherwise specials wait for the
                                    // last group, so with three groups they get -1200.
                                    if (specialFound != 0) {
                                        for (int i = 0; i < 240; i++) {
                                            if (strongSpecial != 0) {
                                                if (cellAges[i] <= -400) {
                                                    cellAges[i] = -400;
                                                }
                                            } else if (cellGrid[i] < 37 && cellGrid[i] >= 33 && cellAges[i] <= -400) {
                                                cellAges[i] = -400 - 400 * (groupCount - 1);
                                            }
                                        }
                                    }

                                    // A match means another settle-and-match round follows.
                                    // chainCount rises once per round, and that multiplies the
                                    // points.
                                    if (matched != 0) {
                                        chainCount++;
                                        boardBusy = true;
                                        matchedThisDrop = true;
                                    } else {
                                        if (levelType != 0) {
                                            boardBusy = updateColorPool();
                                        }
                                        if (!boardBusy && screenId != 2) {
                                            int levelDone;
                                            goalCheck: {
                                                // Mode 0 never ends this way. Mode 2 ends when a 39
                                                // reaches the bottom row (cells 224..239). Other
                                                // modes end when no colour value 1..32 is left.
                                                if (levelType == 0) {
                                                    levelDone = 0;
                                                } else if (levelEndStage != 1) {
                                                    if (levelType == 2) {
                                                        for (int c = 0; c < 16; c++) {
                                                            if (cellGrid[240 - c - 1] == 39) {
                                                                levelDone = 1;
                                                                break goalCheck;
                                                            }
                                                        }
                                                        levelDone = 0;
                                                    } else {
                                                        for (int c = 239; c >= 0; c--) {
                                                            if (cellGrid[c] > 0 && cellGrid[c] < 33) {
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

                                            // levelEndStage 1 starts the clearing sequence, which
                                            // sets state 2 once the board is empty.
                                            if (levelDone != 0) {
                                                // Clearing the queued colours hides the next-piece
                                                // preview, and the pickups are dropped so none
                                                // starts during the end sequence.
                                                pieceKinds[3] = 0;
                                                pieceKinds[4] = 0;
                                                pieceKinds[5] = 0;
                                                levelEndStage = 1;
                                                flyingIcon = -1;
                                                for (int s = 0; s < 9; s += 3) {
                                                    pickupTable[s] = -1;
                                                }
                                                screenId = 0;
                                                pickupCount = 0;
                                            } else if (pieceCell == -1 && !boardBusy) {
                                                int rose;
                                                if (lockCountdownPending && !lockCountdownDone) {
                                                    lockCountdownDone = true;
                                                    lockCountdownPending = false;
                                                    int reached = 0;
                                                    for (int c = 0; c < 240; c++) {
                                                        // Values above 1000 count down by 8 on each spawn
                                                        // without a match. For example, 1013 becomes 1005 on
                                                        // one spawn and then 997, which starts the 700 ms
                                                        // rise.
                                                        if (cellGrid[c] > 1000) {
                                                            cellGrid[c] -= 8;
                                                            if (cellGrid[c] <= 1000) {
                                                                reached = 1;
                                                            } else {
                                                                lockCountdownPending = true;
                                                            }
                                                        }
                                                    }
                                                    rose = reached;
                                                } else {
                                                    rose = 0;
                                                }

                                                // While cells are still rising, no new piece spawns,
                                                // and the wait is repeated next frame.
                                                if (rose != 0) {
                                                    riseDelay = 700;
                                                } else if (!pickupWaiting) {
                                                    int c = 0;
                                                    while (true) {
                                                        if (c >= 48) {
                                                            // top rows free: spawn the next piece
                                                            for (int s = 0; s < 9; s += 3) {
                                                                pickupTable[s] = -1;
                                                            }
                                                            specialTriggered = false;
                                                            slideLag = 0;
                                                            pieceDirection = 1;
                                                            boardBusy = false;
                                                            lockCountdownDone = false;
                                                            for (int s = 0; s < 6; s++) {
                                                                pieceShift[s] = 0;
                                                            }
                                                            // Cell 24 is row 1, column 8. fallProgress starts at
                                                            // a full row.
                                                            pieceCell = 24;
                                                            fallProgress = 32000;
                                                            fallSpeed = baseFallSpeed;
                                                            fastDrop = false;
                                                            for (int s = 0; s < 3; s++) {
                                                                pieceKinds[s] = pieceKinds[s + 3];
                                                                // colorsInPlay must be at least 1 for the modulo. Only
                                                                // the first colorsInPlay pool entries are drawn.
                                                                pieceKinds[s + 3] = colorPool[randomInt() % colorsInPlay];
                                                            }
                                                            // If a drop makes no match, the streak is shown for
                                                            // 1024 ms and then reset. Only drops that match keep
                                                            // streakCount growing.
                                                            if (!matchedThisDrop) {
                                                                if (streakCount > 0) {
                                                                    streakFade = 1024;
                                                                    fadingStreak = shownPips = streakCount;
                                                                }
                                                                streakCount = 0;
                                                            }
                                                            continueSaved = false;
                                                            matchedThisDrop = false;
                                                            chainCount = 0;
                                                            break;
                                                        }
                                                        // Any cell in the top three rows (0..47) other than
                                                        // 0 or 100 blocks the next spawn and ends the game
                                                        // through flooding.
                                                        if (cellGrid[c] != 0 && cellGrid[c] != 100) {
                                                            levelNumber--;
                                                            flooding = true;
                                                            startFade(5);
                                                            changeState(12);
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

                        if (endStage != 0 && endStage >= 3) {
                            // creditsY uses 2048 units per px and moves up 12.8 units per ms.
                            // Each time a full line has passed, it wraps back and one more line is
                            // counted.
                            creditsY -= (frameDelta << 7) / 10;
                            if (endStage == 4) {
                                // In the last stage, fadeOutStep goes from 1 to 4 at one step per
                                // 256 ms, then the next state is chosen.
                                if ((fadeOutStep = (fadeOutTime += frameDelta) / 256 + 1) > 4) {
                                    fadeOutStep = 4;
                                    endStage = 0;
                                    selectNextState(15);
                                }
                            } else if (creditsY >> 11 < -fontHeight(3)) {
                                if (++creditsLine >= textLineCount) {
                                    endStage = 4;
                                }
                                creditsY += fontHeight(3) << 11;
                            }
                        }

                        stateUpdate: {
                            if (awardBannerTime == 0) {
                                if (endlessGame) {
                                    updateFlight();
                                } else {
                                    if (screenId == 2) {
                                        int step = 128 * frameDelta;
                                        // The scroll moves 128/1024 px per ms, which is 125 px per
                                        // second. It ends when the board offset passes 0, so with
                                        // edgeDepth 0 its starting distance of 140 px takes 1120 ms.
                                        boardY = ((boardScroll -= step) >> 10) + (128 + 14 * (edgeDepth + 1) - 2);
                                        if ((boardScroll >> 10) + (128 + 14 * (edgeDepth + 1) - 2) < 0) {
                                            selectNextState(2);
                                        }
                                        // This is true only when level-1 is a multiple of ten
                                        // (level 11, 21, 31 and so on). The arrow moves only in
                                        // the last quarter of the scroll.
                                        if (((levelNumber - 1) / 10 % 3 + 1) % 3 != ((levelNumber - 2) / 10 % 3 + 1) % 3
                                                && abs(boardScroll >> 10) > 6 * (128 + 14 * (edgeDepth + 1) - 2) / 8) {
                                            newWorldTextY -= step << 14 >> 10;
                                        }
                                    }
                                    if (screenId == 1) {
                                        selectNextState(1);
                                    }
                                    // drain health by the cleared count over half a second
                                    if (barDrainPending > 0 && accumulatedTime >= barDrainStart && barDrainStart != 0) {
                                        // barDrainProgress is in 1/1024 units and grows by
                                        // barDrainPending*1024/512 per millisecond, so it reaches
                                        // barDrainPending<<10 after about 512 ms whatever the
                                        // amount. For example, barDrainPending 6 at frameDelta 32
                                        // adds 384 per frame and finishes after 16 frames.
                                        if ((barDrainProgress += (barDrainPending * frameDelta << 10) / 512) >> 10 >= barDrainPending) {
                                            barWidth = (barValue -= barDrainPending) * 50 / barMax;
                                            barDrainProgress = 0;
                                            barDrainPending = 0;
                                            barDrainStart = 0;
                                            if (barValue < 1) {
                                                barValue = 0;
                                                barWidth = 0;
                                                noticeTime = 0;
                                                tallyPoints(true);
                                                barEmpty = true;
                                            }
                                        } else {
                                            // Width is computed in 1/1024 units before dividing.
                                            // For example, health 40 of 80 with 2 units already
                                            // drained gives a width of 23 of 50 px.
                                            int remaining = ((barValue << 10) - barDrainProgress) * 50;
                                            barWidth = (remaining >> 10) / barMax;
                                        }
                                    }
                                    if (screenId == 19) {
                                        if (tallyPause > 0) {
                                            if ((tallyPause -= frameDelta) <= 0) {
                                                tallyPause = 0;
                                                changeState(20);
                                                break stateUpdate;
                                            }
                                        } else {
                                            int previousDrain = tallyDrain;
                                            // tallyDrain is negative and in 1/1024 units. It
                                            // drains the whole health in about 1700 ms and pays 25
                                            // points per health unit.
                                            tallyDrain -= (barValue * frameDelta << 10) / 1700;
                                            if (barValue + (tallyDrain >> 10) > 0 && barValue > 0) {
                                                bonusPoints += (previousDrain - tallyDrain) * 25 >> 10;
                                                barWidth = (barValue + (tallyDrain >> 10)) * 50 / barMax;
                                            } else {
                                                // On the final frame the bonus is set to exactly
                                                // health*25, so the partial sums are not rounded
                                                // off.
                                                bonusPoints = barValue * 25;
                                                barValue = 0;
                                                barWidth = 0;
                                                tallyPause = 512;
                                            }
                                        }
                                    }
                                    if (screenId == 21) {
                                        if ((tallyPause -= frameDelta) < 0) {
                                            selectNextState(21);
                                        }
                                    } else {
                                        if (ballRevealTime > -1) {
                                            // One ball is revealed every 800/ballCount ms. The
                                            // count is multiplied by 3 because each ball takes
                                            // three ints in balls. ballCount must be
                                            // between 1 and 800, or the division fails.
                                            ballsRevealed = (ballRevealTime += frameDelta) / (800 / ballCount) * 3;
                                            for (int b = 0; b < ballCount * 3; b += 3) {
                                                if (ballsRevealed > b) {
                                                    balls[b] -= 128 * frameDelta;
                                                }
                                            }
                                            // The sequence ends when the last ball's first int
                                            // drops below 0. That value falls by 128 per ms once
                                            // its ball is revealed.
                                            if (balls[(ballCount - 1) * 3] < 0) {
                                                selectNextState(26);
                                                ballsRevealed = 0;
                                                ballRevealTime = -1;
                                            }
                                        }
                                        // A tally cut short by cashOutBonus has paid its bonus
                                        // already, so no flight is stepped to pay it again.
                                        if ((screenId == 25 || screenId == 20 || screenId == 22) && flyingIcon != -1) {
                                            updateFlight();
                                        }
                                        if (screenId == 22 && pendingPoints == 0 && flyingIcon == -1 && awardBannerTime == 0) {
                                            screenId = 27;
                                        }
                                    }
                                }
                            }
                        }

                        if (levelEndStage > 0 && levelEndStage == 1) {
                            // The level counts as clear only when nothing but 0, 100 and 39 cells
                            // is left.
                            int cleared = 1;
                            for (int c = 0; c < 240; c++) {
                                if (cellGrid[c] != 0 && cellGrid[c] != 100 && cellGrid[c] != 39) {
                                    cleared = 0;
                                    if (cellAges[c] == 0) {
                                        cellGrid[c] = -cellGrid[c];
                                        // Each remaining cell pops after its own delay, which is
                                        // 400 ms plus a random part, so the board clears unevenly.
                                        cellAges[c] = -400 - randomInt() % 600;
                                    } else {
                                        cellAges[c] += frameDelta;
                                        if (cellAges[c] >= 0) {
                                            cellAges[c] = 0;
                                            cellGrid[c] = 0;
                                        }
                                    }
                                }
                            }

                            if (cleared != 0) {
                                cleared = 1;
                                for (int c = 0; c < 240; c++) {
                                    if (cellGrid[c] == 39) {
                                        cleared = 0;
                                        cellAges[c] += frameDelta << 2;
                                        // The key rises four times faster than its age alone would
                                        // move it, and it is removed once it is more than 9 px
                                        // above the top. Only the first 39 cell is moved.
                                        int keyY = cellOffsetY + (c >> 4) * 7 + 4 - 7 * cellAges[c] / 150;
                                        if (keyY < -9) {
                                            cleared = 1;
                                            cellGrid[c] = 0;
                                            cellAges[c] = 0;
                                        }
                                        break;
                                    }
                                }
                            }

                            if (cleared != 0 && streakTime == 0 && chainFlashTime == 0 && scorePopupCount == 0) {
                                int newAwards = 0;
                                // Awards are checked every tenth level: level 10 uses 16 and 22,
                                // level 20 uses 17 and 23, and so on.
                                if (levelNumber % 10 == 0 || levelNumber == 60) {
                                    if (unlockAward(16 + ((levelNumber - 1) / 10 + 1) - 1, worldPoints)) {
                                        newAwards++;
                                    }
                                    if (unlockAward(22 + ((levelNumber - 1) / 10 + 1) - 1, worldPoints)) {
                                        newAwards++;
                                    }
                                    if (runStartLevel == 0 && levelNumber == 60 && unlockAward(34, 0)) {
                                        newAwards++;
                                    }
                                    worldPoints = 0;
                                }
                                // With no new award the level ends now. Otherwise it waits until
                                // the award banners have finished.
                                if (newAwards == 0) {
                                    changeState(23);
                                }
                                levelEndStage = 2;
                            }
                        }

                        if (awardBannerTime > 0) {
                            awardBannerTime -= frameDelta;
                            awardBannerTick += frameDelta;
                            // Over the first 800 ms the scale drops by 74*2048 in total, which
                            // lands exactly on the 110592 held in the middle. The last 800 ms take
                            // off a further 131072.
                            if (awardBannerTime > 2200) {
                                awardBannerY -= (74 * frameDelta << 11) / 800;
                            } else if (awardBannerTime < 800) {
                                awardBannerY -= (64 * frameDelta << 11) / 800;
                            } else {
                                awardBannerY = 110592;
                            }

                            if (awardBannerTick > 256) {
                                awardBannerTick = 0;
                            }

                            if (awardBannerTime < 1) {
                                awardBannerTime = 0;
                                if (levelEndStage == 2 && awardsWaiting < 1) {
                                    changeState(23);
                                }
                            }
                        }

                        overlayRemoved = false;
                        for (int p = 0; p < scorePopupCount; p++) {
                            scorePopupData[p] -= frameDelta;
                            if (scorePopupData[p] < 0) {
                                // expired: move the last popup into this slot
                                overlayRemoved = true;
                                scorePopupCount--;
                                for (int field = 0; field < 7; field++) {
                                    // The order of popups is not kept. The popup moved into slot p
                                    // skips its update for this frame.
                                    scorePopupData[p + field * 20] = scorePopupData[scorePopupCount + field * 20];
                                }
                            } else {
                                // The y field rises 2048/65536 px per ms, about 47 px over the
                                // popup's 1500 ms life.
                                scorePopupData[p + 40] += frameDelta * -2048;
                            }
                        }

                        if (noticeTime > -1) {
                            noticeTime += frameDelta;
                            // The message moves from y 128 to just above the top over 3000 ms.
                            noticeY = lerp(128, -fontHeight(3), noticeTime, 3000);
                            if (noticeTime >= 3000) {
                                noticeTime = -1;
                            }
                        }

                        tallyPoints(false);
                    }

                    if (hasDialog) {
                        if (dialogAnimTime > -1) {
                            dialogAnimTime += frameDelta;
                            if (dialogAnimMode == 1) {
                                // Opening steps through frames 0..3 at one frame per 64 ms.
                                // Closing goes back from 3 to 0 over 256 ms.
                                if ((dialogFrame = dialogAnimTime / 64) > 3) {
                                    dialogAnimTime = -1;
                                    dialogFrame = 3;
                                    dialogAnimMode = 0;
                                }
                            } else {
                                if ((dialogFrame = (256 - dialogAnimTime) / 64) > 3) {
                                    dialogFrame = 3;
                                }
                                if (dialogFrame < 1) {
                                    dialogAnimTime = -1;
                                    dialogFrame = 0;
                                    // An opening dialog is now fully open.
                                    if (dialogState == 1) {
                                        dialogState = 2;
                                    }
                                }
                            }
                        }

                        int dialogOffset = 0;
                        if (dialogState == -1) {
                            closeDialog();
                            if (screenId >= 3) {
                                selectNextState(screenId);
                            }
                        }

                        if (dialogState == 2 && screenId == 23) {
                            changeState(19);
                        }

                        // Multi-line text adds 9 px to the 7 px offset.
                        if (textPageCount > 1) {
                            dialogOffset += 9;
                        }
                        dialogOffset += 7;
                        moveTextTo(12, dialogTop + dialogOffset);
                    }

                    frameRequested = true;
                    stayInGame = true;
                }

                if (!stayInGame) {
                    // leaving the game: release its resources and return to the menu
                    indexTable[717] = 0;
                    indexTable[789] = 0;
                    levelData = null;
                    freeStrings(3);
                    freeGraphicsGroup(2);

                    if (soundsCreated) {
                        stopSound(0);
                        // Only sounds of type 2 are released. soundsRead[0] is cleared so the data is
                        // read again on the next entry.
                        if (soundsRead[0]) {
                            short first = indexTable[582];
                            short count = indexTable[581];
                            for (int s = first; s < first + count; s++) {
                                if (dataBlock[s + 1550] == 2) {
                                    short soundIndex = indexTable[s + 583];
                                    sounds[soundIndex] = null;
                                }
                            }
                            soundsRead[0] = false;
                        }
                    }

                    if (!endlessGame) {
                        freeGraphicsGroup(3);
                        freeGraphicsGroup(4);
                        freeGraphicsGroup(5);
                    } else {
                        freeGraphicsGroup(4);
                    }

                    balls = null;
                    scorePopupData = null;
                    leftEdge = null;
                    prevLeftEdge = null;
                    rightEdge = null;
                    prevRightEdge = null;
                    cellGrid = null;
                    cellAges = null;
                    cellSlide = null;
                    pieceKinds = null;
                    pieceShift = null;
                    colorPool = null;
                    cellGrid = null;
                    awardPending = null;
                    pickupTable = null;
                    bombColorQueue = null;
                    colorCounts = null;

                    resetTimer();
                    gameSetUp = false;
                    inGame = false;
                    repaintAll = true;
                    frameRequested = false;
                    initMenu();
                    clearKeyQueue();
                }
            } else {
                boolean menuIdle;
                if (inIntro) {
                    if (!introStarted && !confirmShowing) {
                        // When option byte 36 is 1, a key press is sent in place of resetting the
                        // scroll values.
                        if (optionBytes[36] == 1) {
                            instance.keyPressed(indexTable[18] - 20);
                        } else {
                            introPhase = 0;
                            logoSpeed = 0;
                            logoY = -1638400;
                            phaseTimer = 0;
                            frameAccum = 0;
                        }
                        introStarted = true;
                    }
                    frameRequested = true;
                    menuIdle = true;
                } else if (!leavingMenu) {
                    // This keeps curSlot inside the visible window of menuRows entries. For
                    // example, with 4 columns, curSlot 6 and scroll 0, the scroll becomes 3.
                    while (menuScroll > curSlot) {
                        menuScroll--;
                    }
                    while (menuScroll + menuRows <= curSlot) {
                        menuScroll++;
                    }
                    updateHighlight();
                    frameRequested = true;
                    menuIdle = true;
                } else {
                    menuIdle = false;
                }

                if (!menuIdle) {
                    frameRequested = false;
                    repaintAll = true;
                    inGame = true;

                    if (!gameSetUp) {
                        // entering the game: load sounds, graphics and reset the board
                        freeStrings(2);
                        pendingText = null;
                        resetTimer();
                        gameSetUp = true;
                        loadStrings(3);
                        loadGraphicsGroup(2);

                        // soundsCreated stays true after the first game, so the sound arrays are
                        // allocated only once.
                        if (!soundsCreated) {
                            soundsRead = new boolean[1];
                            sounds = new Sound[3];
                            soundId = -1;
                            for (int s = 0; s < 1; s++) {
                                soundsRead[0] = false;
                            }
                            soundsCreated = true;
                        }

                        // soundsRead[0] is set once the sound data has been read, and cleared when
                        // the game is left. So the read happens only when needed.
                        if (!soundsRead[0]) {
                            short first = indexTable[582];
                            short count = indexTable[581];
                            openStream("s", offsetTable[first + 4]);
                            // Entries are read in order from one stream. Entries of other types
                            // are still read so the stream moves on to the next entry.
                            for (int s = first; s < first + count; s++) {
                                tick();
                                byte type = dataBlock[s + 1550];
                                int size = offsetTable[s + 32];
                                short soundIndex = indexTable[s + 583];
                                // A read or decode failure leaves that sound null.
                                if (type != 2 || sounds[soundIndex] == null) {
                                    byte[] buf = new byte[size];
                                    try {
                                        readFully(0, size, buf);
                                        if (type == 2) {
                                            sounds[soundIndex] = new Sound(buf, 1);
                                        }
                                    } catch (Exception ex) {}
                                }
                            }
                            soundsRead[0] = true;
                        }

                        if (!endlessGame) {
                            loadGraphicsGroup(3);
                            loadGraphicsGroup(4);
                            loadGraphicsGroup(5);
                        } else {
                            loadGraphicsGroup(4);
                        }

                        leaveGameRequested = false;
                        repaintAll = true;
                        pauseKeyPressed = false;
                        stopAllSounds();

                        // The buffer holds 60 rows of 140 bytes (8400). Each row's three offsets
                        // start at offsetTable[55] and step by 3, and each load must return at
                        // least 140 bytes.
                        levelData = new byte[8400];
                        byte[] dst = new byte[140];
                        for (int s = 0; s < 60; s++) {
                            System.arraycopy(dst = loadBytes(offsetTable[46 + (s + 3) * 3], offsetTable[46 + ((s + 3) * 3 + 1)],
                                    offsetTable[46 + ((s + 3) * 3 + 2)], dst), 0, levelData, s * 140, 140);
                        }

                        // These two entries are set to 2 for play and back to 0 when the game is
                        // left.
                        indexTable[717] = 2;
                        indexTable[789] = 2;
                        jinglePlaying = true;
                        totalScore = 0;
                        levelNumber = 0;
                        pendingPoints = 0;
                        pieceKinds = new int[6];
                        pieceShift = new int[6];
                        for (int s = 0; s < 3; s++) {
                            pieceKinds[s] = 0;
                        }

                        scorePopupData = new int[140];
                        leftEdge = new int[8];
                        prevLeftEdge = new int[8];
                        prevRightEdge = new int[8];
                        rightEdge = new int[8];
                        awardPending = new boolean[19];

                        for (int s = 0; s < 140; s++) {
                            scorePopupData[s] = 0;
                        }
                        for (int s = 0; s < 19; s++) {
                            awardPending[s] = false;
                        }
                        for (int s = 0; s < 8; s++) {
                            leftEdge[s] = 0;
                            prevLeftEdge[s] = 0;
                            rightEdge[s] = 4;
                            prevRightEdge[s] = 1;
                        }

                        pickupTable = new int[9];
                        for (int s = 0; s < 9; s++) {
                            pickupTable[s] = 0;
                        }

                        cellSlide = new int[240];
                        cellAges = new int[240];
                        cellGrid = new int[240];
                        colorPool = new int[8];
                        fadeTime = 0;
                        bonusTextX = 64;
                        bonusTextY = 64;
                        scoreTextX = 0;
                        scoreTextY = 0;
                        // There is one ball for every sprite width across the 128 px screen plus
                        // one, with three ints each.
                        balls = new int[(128 / imageWidth(260) + 1) * 3];
                        cellOffsetX = 24;
                        cellOffsetY = 10;
                        difficultyIconX = 0;
                        difficultyIconY = 0;
                        boardScroll = 0;
                        boardY = 0;
                        shownPips = 0;
                        barValue = 0;
                        barWidth = 0;
                        minEdgeDepth = 1;
                        lastPieceCell = 0;
                        riseDelay = 0;
                        bombColorQueue = new byte[8];
                        for (int s = 0; s < 8; s++) {
                            bombColorQueue[s] = 0;
                        }
                        colorCounts = new int[8];
                        bannerAward = -1;

                        // A return through continueSaved always plays the normal mode. Only a fresh start
                        // takes the chosen start level.
                        if (continueSaved) {
                            endlessGame = false;
                        }
                        if (!endlessGame && !continueSaved) {
                            levelNumber = startLevel;
                            runStartLevel = startLevel;
                        }

                        worldPoints = 0;
                        initLevel();

                        if (endlessGame) {
                            screenId = 6;
                        } else {
                            // Modes 0, 1 and 2 open states 3, 4 and 5, and endless mode opens
                            // state 6.
                            screenId = levelType + 4 - 1;
                        }
                        changeState(screenId);
                        newScoreTable = -1;
                    } else if (savedText != null) {
                        layoutText(savedStyle, savedFont, savedText, savedWidth, savedHeight, false, savedCenterAlign);
                        areaX = savedAreaX;
                        areaY = savedAreaY;
                        areaWidth = savedAreaWidth;
                        areaHeight = savedAreaHeight;
                        anchorX = savedAnchorX;
                        anchorY = savedAnchorY;
                        textFocus = savedTextFocus;
                    }
                    clearKeyQueue();
                }
            }

            if (frameRequested) {
                // repaint and wait until the frame has been drawn
                instance.requestFrame();
                // keyEventSeen is cleared before each yield, so the wait repeats until
                // framePainted is set and a whole yield passes with no new key event.
                do {
                    keyEventSeen = false;
                    try {
                        Thread.yield();
                    } catch (Exception exception) {}
                } while (!framePainted || keyEventSeen);
                frameRequested = false;
                continue;
            }

            try {
                Thread.yield();
            } catch (Exception exception) {}
        }
    }

    public static void shutdown() {
        gameThread = null;
        stopAllSounds();
        // Options are persisted on the way out, after sounds stop.
        saveOptions();
    }

    private static void showMenu() {
        stopAllSounds();
        inGame = false;
        frameRequested = true;
        initMenu();
    }

    private static void initMenu() {
        if (inIntro) {
            loadGraphicsGroup(1);
            loadStrings(1);
            // Setting 0 starts cleared. Only accepting item 9 sets it back to 1.
            optionBytes[0] = 0;
            requestConfirm(9);
            return;
        }
        leavingMenu = false;
        curMenu = -1;
        if (gameSetUp) {
            // reopenMenu is a one-shot target for reopening during play. Otherwise menu 2 opens.
            if (reopenMenu != -1) {
                pushMenu(reopenMenu);
                reopenMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadStrings(2);
        // Session state and the gradient are set up only on the first menu opening.
        if (!menuSetUp) {
            menuShowTime = currentTime;
            highlightedItem = -1;
            resetSessionStats();
            highlightWidth = -1;
            highlightDelta = 0;
            if (currentStage < 1) {
                currentStage = 1;
            }
            detailIndex = 0;
            startLevel = 0;
            levelPage = 0;
            listCursor = 0;
            listTop = 0;
            levelPageCount = 1;
            unlockedOnPage = 0;
            detailHeaderHeight = 0;
            slideStartTime = 0;
            slideOffset = 0;
            slideState = 0;
            slideHoldUntil = 0;
            slideTarget = 0;
            returnToLevels = false;
            updateLevelPage();
            if (awardTargets == null) {
                awardTargets = loadInts(offsetTable[52], offsetTable[53], offsetTable[54], null);
            }
            // When setting 36 is 1, story mode starts and the menu closes at once.
            if (optionBytes[36] == 1) {
                continueSaved = true;
                leavingMenu = true;
            }
            menuSetUp = true;
        }
        // Menu 0 is always the stack root. menuAfterGame is stacked on top once, then cleared.
        pushMenu(0);
        if (menuAfterGame != -1) {
            pushMenu(menuAfterGame);
            menuAfterGame = -1;
        }
    }

    // Clears the totals of a session before the first menu is built.
    private static void resetSessionStats() {
        totalScore = 0;
        worldPoints = 0;
        levelTotal = 0;
        levelNumber = 0;
        screenId = 0;
        difficulty = 1;
        edgeDepth = 0;
        // No score table is waiting to be shown after a game.
        newScoreTable = -1;
    }

    // Opens a confirmation dialog for items that need one; returns true when the item may run now.
    private static boolean requestConfirm(int item) {
        // For action items, the value short doubles as the confirm flag. A 1 means the item asks
        // before running, and a second call while the dialog is open passes straight through.
        short needsConfirm = indexTable[687 + ((item << 2) + 1)];
        if (!confirmShowing && needsConfirm == 1) {
            confirmShowing = true;
            confirmItem = item;
            savedTextFocus = textFocus;
            highlightedItem = -1;
            // Items 1 and 25 have fixed prompts. Others insert the item's own label (its text id)
            // into string 4.
            if ((pendingText = item == 1 ? strings[98] : item == 25 ? strings[99] : null) == null) {
                pendingText = replaceParam(strings[4], strings[indexTable[687 + ((item << 2) + 3)]], 1);
            }
            layoutTextBox(3, new StringBuffer("\u0016").append(pendingText).toString(), 4, scrollArrowTop(), 120,
                    125 - fontHeight(3) - 1 - scrollArrowTop(), confirmShowing ? 8 : 0, confirmShowing ? 16 : 0, 15, false);
            setTextFocus(-1, false);
            confirmScroll = 0;
            // Returning false defers the action. It runs later via item 15, when the player
            // accepts the dialog.
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = indexTable[687 + (item << 2)];
        short value = indexTable[687 + ((item << 2) + 1)];
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // Settings are 0/1 bytes, flipped and saved at once. Flipping setting 0 stops any
            // playing sound, and setting 1 reapplies the backlight.
            optionBytes[value] = (byte) (1 - optionBytes[value]);
            saveOptions();
            if (value == 0) {
                stopAllSounds();
            }
            if (value == 1) {
                updateBacklight();
            }
        }
        if (type == 2 && action == 1 && requestConfirm(item)) {
            if (item == 12) {
                leavingMenu = true;
            }
            if (item == 5) {
                host.destroyApp(false);
            }
            if (item == 14) {
                popMenu();
            }
            if (item == 15) {
                activateItem(confirmItem, 1);
                // The nested call runs while confirmShowing is still true, so requestConfirm lets the
                // stored item through instead of reopening the dialog. Clearing the flag first
                // would show the same prompt again.
                confirmShowing = false;
                setTextFocus(savedTextFocus, false);
            }
            if (item == 16) {
                confirmShowing = false;
                setTextFocus(savedTextFocus, false);
            }
            if (item == 11) {
                // Deletes every record store listed for the suite, skipping any that fail, then
                // exits.
                String[] storeNames = RecordStore.listRecordStores();
                if (storeNames != null) {
                    for (int index = 0; index < storeNames.length; index++) {
                        try {
                            RecordStore.deleteRecordStore(storeNames[index]);
                        } catch (Exception ignored) {}
                    }
                }
                // destroyApp saves the options on the way out, so they become a new phone's
                // defaults first; otherwise progress, awards and the saved-game mark come back.
                optionBytes = new byte[37];
                optionBytes[0] = optionBytes[1] = 1;
                host.destroyApp(false);
            }
            if (item == 7) {
                resetScoreTables();
            }
            if (item == 9) {
                optionBytes[0] = 1;
            }
        }
        if (type == 3 && action == 1 && requestConfirm(item)) {
            returnToLevels = false;
            if (item == 1) {
                // One world is open from the start, plus one per ten in setting 3. A value of 23
                // opens 3 worlds.
                levelPageCount = optionBytes[3] / 10 + 1;
                pushMenu(9);
            }
            if (item == 0) {
                endlessGame = false;
                continueSaved = true;
                leavingMenu = true;
            }
            if (item == 20) {
                endlessGame = true;
                continueSaved = false;
                leavingMenu = true;
            }
            if (item == 13) {
                leavingMenu = true;
                finishGame();
            }
            if (item == 25) {
                // Clears settings 3 through 35 (33 bytes), resets the score tables, then persists
                // the options.
                for (int index = 0; index < 33; index++) {
                    optionBytes[index + 3] = 0;
                }
                resetScoreTables();
                currentStage = 1;
                clearSaveFlag();
                updateLevelPage();
                saveOptions();
                return;
            }
        }
    }

    private static void handleMenuKey(int key) {
        if (leavingMenu) {
            return;
        }
        if (confirmShowing) {
            if (keyMatches(key, 262162)) {
                activateItem(15, 1);
            }
            if (keyMatches(key, 13)) {
                activateItem(16, 1);
            }
            // The dialog scroll stays within 0 to confirmScrollLimit − 1.
            if (keyMatches(key, 131086) && --confirmScroll < 0) {
                confirmScroll = 0;
            }
            if (keyMatches(key, 131088) && ++confirmScroll >= confirmScrollLimit - 1) {
                confirmScroll = confirmScrollLimit - 1;
            }
            return;
        }
        if (inIntro) {
            if (introStarted && keyMatches(key, 327704)) {
                inIntro = false;
                freeGraphicsGroup(1);
                freeStrings(1);
                initMenu();
                clearKeyQueue();
            }
            return;
        }
        switch (menuKind) {
            case 0:
            case 5:
                {
                    int step = 0;
                    if (keyMatches(key, 131086)) {
                        step = -1;
                    }
                    if (keyMatches(key, 131088)) {
                        step = 1;
                    }
                    // Move the cursor, wrapping around and skipping disabled items.
                    while (step != 0) {
                        blinkState = true;
                        blinkTimer = currentTime;
                        if ((curSlot += step) < 0) {
                            curSlot = itemCount - 1;
                        }
                        if (curSlot >= itemCount) {
                            curSlot = 0;
                        }
                        short state = indexTable[687 + ((itemIndexes[curSlot] << 2) + 2)];
                        if (state == 0) {
                            step = 0;
                        }
                    }
                    int item = itemIndexes[curSlot];
                    // Only these three keys activate the item. activateItem acts only on action 1,
                    // so the other two currently have no effect.
                    if (!keyMatches(key, 262162) && !keyMatches(key, 131101) && !keyMatches(key, 131103)) {
                        break;
                    }
                    int action = 1;
                    if (!keyMatches(key, 262162)) {
                        if (keyMatches(key, 131101)) {
                            action = 2;
                        } else if (keyMatches(key, 131103)) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                    break;
                }
            case 2:
                {
                    int menuId = menuIds[curMenu];
                    switch (menuId) {
                        case 9:
                        case 10:
                            if (keyMatches(key, 262152)) {
                                if (menuId == 10 && isLevelLocked(listCursor)) {
                                    break;
                                }
                                if (menuId == 9) {
                                    // Worlds at or beyond levelPageCount ignore the select key.
                                    if (listCursor + listTop >= levelPageCount) {
                                        break;
                                    }
                                    levelPage = listCursor + listTop;
                                    pushMenu(10);
                                } else {
                                    endlessGame = false;
                                    continueSaved = false;
                                    // Ten levels per world: world 2, row 3 gives level 23.
                                    startLevel = levelPage * 10 + listCursor + listTop;
                                    leavingMenu = true;
                                }
                            }
                            if (keyMatches(key, 13)) {
                                if (menuId == 10) {
                                    returnToLevels = true;
                                } else {
                                    returnToLevels = false;
                                }
                                popMenu();
                            }
                            if (keyMatches(key, 131074)) {
                                int entryCount = 10;
                                if (menuId == 9) {
                                    entryCount = 6;
                                }
                                // Visible list rows are (102 − 3h) / h for line height h. For
                                // example, 5 rows when h = 12. The list scrolls once the cursor
                                // reaches the second-to-last row and entries remain below.
                                if (listTop + (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3)
                                        < entryCount && listCursor >= (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2)
                                        / fontHeight(3) - 2) {
                                    listTop++;
                                } else {
                                    listCursor++;
                                }
                            }
                            if (keyMatches(key, 131072)) {
                                // Near the top, the list scrolls back while the cursor sits in the
                                // first two rows.
                                if (listTop > 0 && listCursor <= 1) {
                                    listTop--;
                                    break;
                                }
                                listCursor--;
                            }
                            break;
                        case 11:
                        case 12:
                            if (keyMatches(key, 13)) {
                                popMenu();
                                setTextFocus(0, true);
                            }
                            if (keyMatches(key, 131078)) {
                                // Pressing again during a slide pushes its end 400 ms past now.
                                // Direction 1 is used for the next page, 3 for the previous.
                                if (slideState > 0) {
                                    slideHoldUntil = currentTime + 400;
                                }
                                slideTarget++;
                                slideState = 1;
                            }
                            if (keyMatches(key, 131076)) {
                                if (slideState > 0) {
                                    slideHoldUntil = currentTime + 400;
                                }
                                slideTarget--;
                                slideState = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    if (keyMatches(key, 131086) || keyMatches(key, 131088)) {
                        blinkState = true;
                        blinkTimer = currentTime;
                    }
                    return;
                }
            default:
                break;
        }
        // Back at the root leaves the running game (item 12) or exits (item 5). Deeper levels pop
        // via item 14. Each goes through the item's confirm rule.
        if (keyMatches(key, 13)) {
            if (curMenu == 0) {
                if (gameSetUp) {
                    activateItem(12, 1);
                    return;
                }
                activateItem(5, 1);
                return;
            }
            activateItem(14, 1);
        }
    }

    // Menu definitions: indexTable[671 + menu] points into the block at 597,
    // items are records of four shorts (type, value, state, text id) at 687.
    private static void buildMenu() {
        int menuId = menuIds[curMenu];
        short menuOffset = indexTable[menuId + 671];
        // A menu block is laid out as type, param, item count, then that many item ids. An id of
        // -1 leaves a slot empty.
        menuKind = indexTable[menuOffset + 597];
        menuTitleId = indexTable[597 + (menuOffset + 1)];
        itemCount = 0;
        menuScroll = 0;
        setTextFocus(0, false);
        int rowHeight = fontHeight(3);
        menuRows = (125 - fontHeight(3) - 1 - scrollArrowTop()) / rowHeight;
        while (menuScroll > curSlot) {
            menuScroll--;
        }
        // menuScroll was just reset to 0, so only this loop moves it, scrolling until the restored
        // cursor is visible.
        while (menuScroll + menuRows <= curSlot) {
            menuScroll++;
        }
        menuRows = (125 - fontHeight(3) - 1 - scrollArrowTop()) / fontHeight(3);
        if (menuKind == 0 || menuKind == 5) {
            int firstEnabled = -1;
            for (int slot = 3; slot < indexTable[597 + (menuOffset + 2)] + 3; slot++) {
                short entry;
                // State 2 hides an item entirely. State 1 is listed greyed and skipped by the
                // cursor, and state 0 is selectable.
                if ((entry = indexTable[597 + (menuOffset + slot)]) != -1 && indexTable[687 + ((entry << 2) + 2)] != 2) {
                    itemIndexes[itemCount] = entry;
                    if (firstEnabled == -1 && indexTable[687 + ((entry << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // A restored cursor that lands on an item not in state 0 moves to the first one that
            // is.
            if (indexTable[687 + ((itemIndexes[curSlot] << 2) + 2)] != 0 && firstEnabled > -1) {
                curSlot = firstEnabled;
            }
        } else if (menuKind == 1) {
            String text = "";
            short source = indexTable[597 + (menuOffset + 2)];
            short textId = indexTable[597 + (menuOffset + 3)];
            switch (source) {
                case 1:
                    text = strings[textId];
                    if (menuId == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(strings[54]).toString();
                    }
                    break;
                case 2:
                    // Info text is built only for ids below 256; others leave the page empty.
                    if (textId < 256) {
                        text = scoreTableText(textId);
                    }
                    break;
                default:
                    break;
            }
            layoutTextBox(3, text, 4, scrollArrowTop(), 120, 125 - fontHeight(3) - 1 - scrollArrowTop(), 0, 0, 15, false);
            setTextFocus(-1, false);
            itemCount++;
        } else if (menuKind == 2) {
            highlightedItem = -1;
            switch (menuId) {
                case 9:
                case 10:
                    {
                        int entryCount = 10;
                        // Setting 35 is read as 1-based. (v − 1) / 10 gives the world row and (v −
                        // 1) % 10 the level row, so 23 gives world 2, row 2.
                        byte lastLevel = optionBytes[35];
                        if (menuIds[curMenu] == 9) {
                            if (!returnToLevels) {
                                listCursor = (lastLevel - 1) / 10;
                            } else {
                                listCursor = (levelPage * 10 + listTop + listCursor) / 10;
                            }
                            entryCount = 6;
                        } else if (returnToLevels && (lastLevel - 1) / 10 != listCursor + listTop) {
                            listCursor = 0;
                            listTop = 0;
                        } else {
                            listCursor = (lastLevel - 1) % 10;
                        }
                        listTop = 0;
                        // Keeps the cursor no lower than the second-to-last visible row by
                        // scrolling instead. With 5 rows, 10 entries and a target of 9: first
                        // scroll becomes 6 and cursor 3. Since 3 + 6 reaches the end, the list is
                        // pinned to scroll 5 and cursor 4.
                        if (listCursor >= (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) - 1) {
                            listTop = listCursor - ((128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) - 2);
                            if ((listCursor = (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) - 2)
                                    + listTop >= entryCount - 1) {
                                listCursor = (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) - 1;
                                listTop = entryCount - (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3);
                            }
                        }
                        updateLevelPage();
                        break;
                    }
                case 11:
                    loadAchievementText();
                    break;
                case 12:
                    loadHighScoreText();
                    break;
                default:
                    break;
            }
        }
        updateHighlight();
    }

    /**
     * The previous level's cursor is saved so popMenu can put it back. curMenu is -1 for an
     * empty stack.
     */
    private static void pushMenu(int menuId) {
        if (curMenu >= 0) {
            menuCursors[curMenu] = curSlot;
        }
        curMenu++;
        menuIds[curMenu] = menuId;
        curSlot = 0;
        buildMenu();
    }

    /**
     * Restores the parent's cursor before rebuilding. The caller must be deeper than the root.
     */
    private static void popMenu() {
        curMenu--;
        curSlot = menuCursors[curMenu];
        buildMenu();
    }

    /**
     * Returns the item's slot within the menu definition, counting empty and hidden slots, or -1
     * if absent.
     */
    private static int indexInMenu(int menuId, int item) {
        short menuOffset = indexTable[menuId + 671];
        for (int slot = 0; slot < indexTable[597 + (menuOffset + 2)]; slot++) {
            if (indexTable[597 + (menuOffset + 3 + slot)] == item) {
                return slot;
            }
        }
        return -1;
    }

    private static int selectedItemWidth(int style) {
        int entry = itemIndexes[curSlot] << 2;
        short value = indexTable[687 + (entry + 1)];
        StringBuffer buffer = new StringBuffer();
        buffer.append(strings[indexTable[687 + (entry + 3)]]);
        // Toggle items are measured with their " : " suffix and state label appended, matching how
        // drawMenu draws them.
        if (indexTable[entry + 687] == 4) {
            buffer.append(" : ");
            buffer.append(optionBytes[value] != 0 ? strings[10] : strings[11]);
        }
        return textWidth(3, buffer.toString());
    }

    private static void updateHighlight() {
        if (menuKind != 0 && menuKind != 5) {
            menuHighlightY = -1;
        } else {
            int rowHeight = fontHeight(3);
            // The highlight follows the cursor's row within the scrolled window. It is hidden for
            // text and custom menus and while a dialog is open.
            menuHighlightY = scrollArrowTop() + (curSlot - menuScroll) * rowHeight;
        }
        if (confirmShowing) {
            menuHighlightY = -1;
        }
    }

    private static void showScrollArrows(boolean canScrollUp, boolean canScrollDown) {
        if (layoutBusy) {
            return;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
    }

    private static void drawSoftkeys(int leftLabel, int rightLabel) {
        if (layoutBusy) {
            return;
        }
        graphics.setColor(16241540);
        if (leftLabel != -1) {
            drawText(3, strings[leftLabel], 2, 128 - fontHeight(3), 20);
        }
        if (rightLabel != -1) {
            drawText(3, strings[rightLabel], 126, 128 - fontHeight(3), 24);
        }
    }

    private static void drawMenu() {
        setClip(0, 0, 128, 128);
        if (confirmShowing) {
            paintMenuScreen();
            graphics.setColor(16777215);
            drawTextPage(3, anchorX, anchorY, pageIndex);
            boolean canScrollUp = false;
            if (pageIndex > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (pageIndex < pageCount - 1) {
                canScrollDown = true;
            }
            showScrollArrows(canScrollUp, canScrollDown);
            drawSoftkeys(2, 3);
            return;
        }
        if (inIntro) {
            if (optionBytes[36] == 1) {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, 128, 128);
            } else {
                // Intro animation: positions are 16.16 fixed point.
                phaseTimer += frameDelta;
                frameAccum += frameDelta;
                if (introPhase == 1 && phaseTimer >= 1000) {
                    logoSpeed = 0;
                    phaseTimer = 0;
                    frameAccum = 0;
                    introPhase++;
                } else if (introPhase == 4 && phaseTimer >= 1000) {
                    logoSpeed = 0;
                    phaseTimer = 0;
                    introPhase++;
                } else if (introPhase == 5 && phaseTimer >= 500) {
                    phaseTimer = 0;
                    logoY = 2;
                    introPhase++;
                } else if (introPhase == 6 && phaseTimer >= 1000) {
                    // After phase 6 has shown for a second, a synthesized key press is fed to the
                    // canvas.
                    instance.keyPressed(indexTable[18] - 20);
                }
                if (introPhase <= 4) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 128, 128);
                    int sprite = introPhase <= 2 ? 259 : 0;
                    drawImage(sprite, 64, logoY >> 16, 3, 0);
                }
                if (introPhase == 0 || introPhase == 2 || introPhase == 3) {
                    // Physics runs in fixed 10 ms steps regardless of frame rate. Leftover time
                    // stays in frameAccum for the next frame.
                    while (frameAccum >= 10) {
                        logoY += logoSpeed;
                        logoSpeed += 3172;
                        if (introPhase != 0 && introPhase != 3) {
                            // Phase 2 falls with no floor until y passes 10027008 >> 16 = 153.
                            // Phase 3 then restarts from y = -2686976 >> 16 = -41 at rest.
                            if (introPhase == 2 && logoY > 10027008) {
                                introPhase++;
                                phaseTimer = 0;
                                logoY = -2686976;
                                logoSpeed = 0;
                            }
                        } else if (logoY >= 4194304) {
                            logoSpeed = -(logoSpeed >> 2);
                            logoY = 4194304;
                            if (logoSpeed >= -2048) {
                                introPhase++;
                                phaseTimer = 0;
                                frameAccum = 0;
                                drawSoftkeys(51, -1);
                                return;
                            }
                        }
                        frameAccum -= 10;
                    }
                }
                if (introPhase >= 5) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 128, 128);
                    if (introPhase == 5) {
                        // Phase 5 moves the sprite upward with speed growing by frameDelta << 6
                        // per frame. The check below stops it at y = 1441792 >> 16 = 22.
                        logoY -= logoSpeed * frameDelta;
                        logoSpeed += frameDelta << 6;
                    }
                    if (logoY < 1441792) {
                        logoY = 1441792;
                    }
                    drawImage(0, 64, logoY >> 16, 3, 0);
                }
            }
            drawSoftkeys(51, -1);
            return;
        }
        paintMenuScreen();
        int rowY = scrollArrowTop();
        int leftLabel = -1;
        int rowIndex = 0;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightLabel;
        // The right softkey reads as back in submenus, otherwise depending on whether a game is
        // running.
        if (curMenu > 0) {
            rightLabel = 6;
        } else if (gameSetUp) {
            rightLabel = 9;
        } else {
            rightLabel = 8;
        }
        switch (menuKind) {
            case 0:
                for (int row = menuScroll; row < itemCount && row - menuScroll < menuRows; row++) {
                    int entry = itemIndexes[row] << 2;
                    short type = indexTable[entry + 687];
                    short value = indexTable[687 + (entry + 1)];
                    short state = indexTable[687 + (entry + 2)];
                    short textId = indexTable[687 + (entry + 3)];
                    String label = strings[textId];
                    int color = 16777215;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        // String 10 shows a set toggle, string 11 a cleared one.
                        if (optionBytes[value] == 1) {
                            label = new StringBuffer().append(prefix).append(strings[10]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(strings[11]).toString();
                        }
                    }
                    // Disabled items are drawn grey and never supply a left softkey label.
                    if (state == 1) {
                        color = 5592405;
                    } else if (row == curSlot) {
                        color = 16777215;
                        if (type == 4) {
                            leftLabel = 7;
                        } else if (type == 5) {
                            int toggled = 0;
                            if (optionBytes[value] != 0) {
                                toggled = 1;
                            }
                            // Type 5 picks label 10 or 11 from its setting's state.
                            leftLabel = toggled + 10;
                        } else {
                            leftLabel = 5;
                        }
                    }
                    graphics.setColor(color);
                    drawText(3, label, 64, rowY, 17);
                    rowY += fontHeight(3);
                }
                if (menuScroll > 0) {
                    canScrollUp = true;
                }
                // Down arrow appears only while items remain below the visible rows.
                if (menuScroll < itemCount - menuRows) {
                    canScrollDown = true;
                }
                showScrollArrows(canScrollUp, canScrollDown);
                drawSoftkeys(leftLabel, rightLabel);
                return;
            case 1:
                {
                    graphics.setColor(16777215);
                    drawTextPage(3, 4, areaY, pageIndex);
                    boolean pageUp = false;
                    if (pageIndex > 0) {
                        pageUp = true;
                    }
                    boolean pageDown = false;
                    if (pageIndex < pageCount - 1) {
                        pageDown = true;
                    }
                    showScrollArrows(pageUp, pageDown);
                    drawSoftkeys(-1, rightLabel);
                    return;
                }
            case 2:
                paintListMenu(menuIds[curMenu]);
                break;
            case 5:
                for (int row = menuScroll; row < itemCount && row - menuScroll < menuRows; row++) {
                    int entry = itemIndexes[row] << 2;
                    short type = indexTable[entry + 687];
                    short state = indexTable[687 + (entry + 2)];
                    int color = 0;
                    if (state != 1 && row == curSlot) {
                        if (type != 4 && type != 5) {
                            leftLabel = 5;
                        } else {
                            leftLabel = 7;
                        }
                    }
                    int item = entry >> 2;
                    String label = strings[indexTable[687 + ((item << 2) + 3)]];
                    int elapsed = currentTime - menuShowTime;
                    // Slot position counts hidden entries too, so the stagger follows the menu
                    // definition order.
                    int position = indexInMenu(menuIds[curMenu], item);
                    int textX = 64;
                    // Items slide in from the right, one after another.
                    if (elapsed < 500 + position * 50) {
                        int startX = 128 + textWidth(3, label) / 2;
                        int duration = 500 + position * 50;
                        // Eased progress is (4t²/d − t) / 3. It rises from 0 at t = 0 to d at t =
                        // d, starting slowly. For example, with d = 600 and t = 300 it gives 100,
                        // one sixth of the way.
                        textX = lerp(startX, 64, ((elapsed << 2) * elapsed / duration - elapsed) / 3, duration);
                    }
                    drawText(3, label, textX, rowY, 17);
                    rowY += fontHeight(3);
                }
                if (menuScroll > 0) {
                    canScrollUp = true;
                }
                if (menuScroll < itemCount - menuRows) {
                    canScrollDown = true;
                }
                showScrollArrows(canScrollUp, canScrollDown);
                drawSoftkeys(leftLabel, rightLabel);
                return;
            default:
                break;
        }
    }
    
    /**
     * Returns the row a score would take, or -1 when it does not beat row 4; a score equal to an
     * entry goes below it. Example: 30000 against 50000,30000,20000,… gives row 2.
     */
    private static int getScoreRank(final int tab, final int score) {
        if (GameCanvas.scoreTab != tab || GameCanvas.scoreData == null) {
            loadScoreTable(tab);
        }
        for (int i = 0; i < 5; ++i) {
            if (score > GameCanvas.scoreData[i]) {
                return i;
            }
        }
        return -1;
    }
    
    private static int insertScore(final int tab, final String name, final int score, final int screen, final int quest, final String complete) {
        if (GameCanvas.scoreTab != tab || GameCanvas.scoreData == null) {
            loadScoreTable(tab);
        }
        int rank = -1;
        for (int i = 0; i < 5; ++i) {
            if (score > GameCanvas.scoreData[i]) {
                // Rows 3 down to i move down by one with all their blocks together, and row 4 is
                // dropped.
                for (int j = 3; j >= i; --j) {
                    for (int m = 0; m < 5; ++m) {
                        GameCanvas.scoreData[j + 1 + m * 5] = GameCanvas.scoreData[j + m * 5];
                    }
                    for (int m = 0; m < 2; ++m) {
                        GameCanvas.scoreNames[j + 1 + m * 5] = GameCanvas.scoreNames[j + m * 5];
                    }
                }
                GameCanvas.scoreData[i] = score;
                // This place is provisional; the loop below recomputes the places of all rows.
                GameCanvas.scoreData[i + 5] = i;
                GameCanvas.scoreData[i + 10] = 0;
                GameCanvas.scoreData[i + 15] = (int)(System.currentTimeMillis() / 1000L);
                GameCanvas.scoreData[i + 20] = 0;
                GameCanvas.scoreNames[i] = name;
                GameCanvas.scoreNames[i + 5] = "";
                rank = i;
                break;
            }
        }
        if (rank < 0) {
            return -1;
        }
        int lastRank = 1;
        int lastScore = -1;
        for (int i = 0; i < 5; ++i) {
            // A row whose tie flag (block 20) is nonzero and whose score equals the row above
            // takes that row's place. A flag of 0, which this method and the reset write, gives
            // each row its position. Example: two rows of 900 with flags set get places 1 and 1.
            if (GameCanvas.scoreData[i] != lastScore || GameCanvas.scoreData[i + 20] == 0) {
                lastRank = (GameCanvas.scoreData[i + 5] = i + 1);
                lastScore = GameCanvas.scoreData[i];
            }
            else {
                GameCanvas.scoreData[i + 5] = lastRank;
            }
        }
        // The table is written back on every insert; a score that does not place leaves the record
        // untouched.
        saveScoreTable();
        return rank;
    }
    
    private static boolean loadScoreTable(final int tab) {
        if (GameCanvas.scoreData == null) {
            GameCanvas.scoreData = new int[5 * 5];
            GameCanvas.scoreNames = new String[2 * 5];
        }
        GameCanvas.scoreTab = tab;
        // Each tab has its own record, named "420" plus the tab number, e.g. "4201" for tab 1.
        final byte[] data = loadRecord("420" + GameCanvas.scoreTab);
        if (data != null) {
            try {
                GameCanvas.saveBytesIn = new ByteArrayInputStream(data);
                GameCanvas.saveDataIn = new DataInputStream(GameCanvas.saveBytesIn);
                // The field order must match saveScoreTable: 25 ints, then 10 UTF strings. A
                // record written in another layout does not read back correctly.
                for (int i = 0; i < GameCanvas.scoreData.length; ++i) {
                    GameCanvas.scoreData[i] = GameCanvas.saveDataIn.readInt();
                }
                for (int i = 0; i < GameCanvas.scoreNames.length; ++i) {
                    GameCanvas.scoreNames[i] = GameCanvas.saveDataIn.readUTF();
                }
                GameCanvas.saveBytesIn = null;
                GameCanvas.saveDataIn = null;
                return true;
            }
            catch (Exception ex) {
                return true;
            }
        }
        // With no record yet, defaults are built and saved, and false tells the caller the table
        // is new.
        resetScoreTable(tab);
        return false;
    }
    
    private static boolean saveScoreTable() {
        // A negative tab means no table is selected, so nothing is written.
        if (GameCanvas.scoreTab < 0) {
            return false;
        }
        boolean saved = false;
        try {
            GameCanvas.saveBytesOut = new ByteArrayOutputStream();
            GameCanvas.saveDataOut = new DataOutputStream(GameCanvas.saveBytesOut);
            for (int i = 0; i < GameCanvas.scoreData.length; ++i) {
                GameCanvas.saveDataOut.writeInt(GameCanvas.scoreData[i]);
            }
            for (int i = 0; i < GameCanvas.scoreNames.length; ++i) {
                GameCanvas.saveDataOut.writeUTF(GameCanvas.scoreNames[i]);
            }
            final byte[] data = GameCanvas.saveBytesOut.toByteArray();
            GameCanvas.saveBytesOut = null;
            GameCanvas.saveDataOut = null;
            // Returns saveRecord's result. Any exception while encoding, such as writeUTF on a
            // null name, yields false.
            saved = saveRecord("420" + GameCanvas.scoreTab, data);
        }
        catch (Exception ex) {}
        return saved;
    }
    
    private static void resetScoreTables() {
        // Each reset selects and saves its own tab, so the previously selected tab is loaded again
        // afterwards.
        final int savedTabIndex = GameCanvas.scoreTab;
        for (int i = 0; i < 2; ++i) {
            resetScoreTable(i);
        }
        loadScoreTable(savedTabIndex);
    }
    
    private static void resetScoreTable(final int tab) {
        if (GameCanvas.scoreData == null) {
            GameCanvas.scoreData = new int[25];
            GameCanvas.scoreNames = new String[2 * 5];
        }
        GameCanvas.scoreTab = tab;
        for (int i = 0; i < 5; ++i) {
            GameCanvas.scoreData[i + 5] = i + 1;
            int defaultScore = 0;
            // Tab 0 defaults run from 50000 down to 5000 and tab 1 defaults from 600000 down to
            // 100000. The labelled break keeps tab 0 out of the tab 1 switch, and any other tab
            // gets 0 for every row.
            pickScore: {
                if (tab == 0) {
                    switch (i) {
                        case 0: {
                            defaultScore = 50000;
                            break pickScore;
                        }
                        case 1: {
                            defaultScore = 30000;
                            break pickScore;
                        }
                        case 2: {
                            defaultScore = 20000;
                            break pickScore;
                        }
                        case 3: {
                            defaultScore = 10000;
                            break pickScore;
                        }
                        case 4: {
                            defaultScore = 5000;
                            break pickScore;
                        }
                    }
                }
                if (tab == 1) {
                    switch (i) {
                        case 0: {
                            defaultScore = 600000;
                            break;
                        }
                        case 1: {
                            defaultScore = 500000;
                            break;
                        }
                        case 2: {
                            defaultScore = 325000;
                            break;
                        }
                        case 3: {
                            defaultScore = 200000;
                            break;
                        }
                        case 4: {
                            defaultScore = 100000;
                            break;
                        }
                    }
                }
            }
            GameCanvas.scoreData[i] = defaultScore;
            GameCanvas.scoreData[i + 10] = 0;
            // The default names come from strings[44..48], one per row.
            GameCanvas.scoreNames[i] = strings[44 + i];
            GameCanvas.scoreData[i + 20] = 0;
            GameCanvas.scoreData[i + 15] = (int)(System.currentTimeMillis() / 1000L);
            GameCanvas.scoreNames[i + 5] = "";
        }
        saveScoreTable();
    }
    
    private static String scoreTableText(final int tab) {
        if (GameCanvas.scoreTab != tab) {
            loadScoreTable(tab);
        }
        final StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < 5; ++i) {
            stringBuffer.append('\u0014');
            stringBuffer.append(GameCanvas.scoreData[i + 5]);
            stringBuffer.append(' ');
            stringBuffer.append(GameCanvas.scoreNames[i]);
            stringBuffer.append('\u0015');
            stringBuffer.append(GameCanvas.scoreData[i]);
        }
        return stringBuffer.toString();
    }
    
    private static void setTextFocus(final int mode, final boolean save) {
        // textFocus always follows mode; savedTextFocus only when save is true.
        if (save) {
            GameCanvas.savedTextFocus = mode;
        }
        GameCanvas.textFocus = mode;
    }
    
    // Lays the text out into words, pictures and lines for a box of the given width and page height.
    private static void layoutText(final int style, final int font, final String source, final int width, final int height, final boolean saveArgs, final boolean centerAlign) {
        // The arrays are fixed and unchecked, so the text must stay within 210 word entries, 210
        // line starts, 70 marked spans and 4 pictures. Positions and sizes are stored as shorts.
        GameCanvas.pageIndex = 0;
        GameCanvas.lineStartCount = 0;
        int lastYieldTime = (int)System.currentTimeMillis();
        GameCanvas.textLaidOut = false;
        if (saveArgs) {
            GameCanvas.savedStyle = style;
            GameCanvas.savedFont = font;
            GameCanvas.savedWidth = width;
            GameCanvas.savedHeight = height;
            GameCanvas.savedText = source;
            GameCanvas.savedCenterAlign = centerAlign;
        }
        GameCanvas.laidOutText = source;
        GameCanvas.textPageHeight = height;
        GameCanvas.wordEntryCount = 0;
        GameCanvas.pageCount = 0;
        GameCanvas.textMaxWidth = 0;
        int indexCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        final int lineHeight = fontHeight(font);
        final int spaceWidth = textWidth(font, " ");
        int lineMaxHeight = 0;
        // Alignment codes are 0 left, 1 right and 2 centre; centerAlign only sets the starting
        // alignment.
        int lineAlign = centerAlign ? 2 : 0;
        GameCanvas.lineStarts[0] = 0;
        int lineCount = 1;
        int curX = 0;
        int rightBound = width;
        int picCount = 0;
        int leftMargin = 0;
        int rightMargin = rightBound;
        int floatBottom = -1;
        int vAlignPicStart = 0;
        int hAlignPicStart = 0;
        int wordWidth = 0;
        int vAlignWordStart = 0;
        boolean alignChanged = false;
        int hAlignWordStart = 0;
        int segmentStartX = 0;
        int segmentEndX = 0;
        int nextAlign = lineAlign;
        final int textLength = source.length();
        GameCanvas.markedSpanCount = 0;
        boolean markOpen = false;
        short markLine = 0;
        short markY = 0;
        while (pos < textLength) {
            // long texts give the rest of the game a frame now and then
            if ((!GameCanvas.gameSetUp || !GameCanvas.inGame && GameCanvas.gameSetUp) && (int)(System.currentTimeMillis() - lastYieldTime) > 250) {
                // The yield runs unless a custom box is up with inGame set. layoutBusy
                // stays true from the first yield until layout ends.
                GameCanvas.layoutBusy = true;
                waitForFrame();
                lastYieldTime = (int)System.currentTimeMillis();
            }
            final char ch = source.charAt(pos);
            ++pos;
            boolean endLine = false;
            switch (ch) {
                case '\n': {
                    // A newline ends any float: lineY is pushed so the next line starts at the
                    // float's bottom. With floatBottom reset, the margins return to full width at
                    // this break.
                    if (lineY < floatBottom - lineMaxHeight) {
                        lineY = floatBottom - lineMaxHeight;
                    }
                    floatBottom = -1;
                    endLine = true;
                    break;
                }
                // alignment: left, right, centre
                case '\u0014':
                case '\u0015':
                case '\u0016': {
                    alignChanged = true;
                    nextAlign = ch - 20;
                    // A switch from right to left inside centred text, or away from centre, ends
                    // the line when the segment already holds items, so the two segments never
                    // share a line.
                    if (centerAlign && lineAlign == 1 && nextAlign == 0 && curX > segmentStartX) {
                        endLine = true;
                    }
                    if (lineAlign == 2 && nextAlign != 2 && curX > segmentStartX) {
                        endLine = true;
                    }
                    break;
                }
                // opens or closes a marked span
                case '\u0018': {
                    if (markOpen) {
                        GameCanvas.markedSpans[GameCanvas.markedSpanCount++] = markLine;
                        GameCanvas.markedSpans[GameCanvas.markedSpanCount++] = markY;
                        // The span height runs from the top of the opening line to the bottom of
                        // the current line, plus 2. Example: opened at y 20 and closed on a line
                        // at y 40 with height 12 gives 34.
                        GameCanvas.markedSpans[GameCanvas.markedSpanCount++] = (short)(lineY - markY + lineMaxHeight + 2);
                        markOpen = false;
                        break;
                    }
                    markLine = (short)(lineCount - 1);
                    markY = (short)lineY;
                    markOpen = true;
                    break;
                }
                // inline picture (0x19) or floating picture (0x1c), id given as digits up to ':'
                case '\u0019':
                case '\u001c': {
                    final int markerStart = pos - 1;
                    int pictureId = 0;
                    // The id must be decimal digits ended by ':'. Without the ':' the scan runs
                    // past the end of the string and throws.
                    for (; source.charAt(pos) != ':'; ++pos) {
                        pictureId = pictureId * 10 + (source.charAt(pos) - '0');
                    }
                    ++pos;
                    if (ch != '\u0019' && ch != '\u001c') {
                        break;
                    }
                    // Width sits in the high 16 bits and height in the low 16. In menu 6, 851976
                    // unpacks to 13×8 for id 1, and 983048 unpacks to 15×8 for any other id.
                    // Outside the listed cases only id 10 gets a size; any other picture is laid
                    // out as 0×0.
                    final int size = (GameCanvas.menuIds[GameCanvas.curMenu] == 6) ? ((pictureId == 1) ? 851976 : 983048)
                            : ((GameCanvas.screenId != 28 && GameCanvas.screenId != 17 && GameCanvas.menuIds[GameCanvas.curMenu] != 7 && (!GameCanvas.endlessGame || GameCanvas.screenId != 3))
                            ? ((pictureId == 10) ? (imageWidth(50) << 16 | imageHeight(50)) : 0)
                            : (imageWidth(50) << 16 | imageHeight(50)));
                    final int w = size >> 16 & 0xFFFF;
                    final int h = size & 0xFFFF;
                    if (ch == '\u0019') {
                        itemX = curX;
                        // An inline picture that overflows moves to the next line by re-reading
                        // its marker, and the pen goes back to where it began. A picture wider
                        // than the whole box stays where it is, since moving it would loop forever.
                        if ((curX += w) > rightBound && width >= w) {
                            curX = itemX;
                            pos = markerStart;
                            endLine = true;
                            break;
                        }
                        GameCanvas.pictureEntries[picCount++] = (short)pictureId;
                        GameCanvas.pictureEntries[picCount++] = (short)itemX;
                        GameCanvas.pictureEntries[picCount++] = (short)lineY;
                        GameCanvas.pictureEntries[picCount++] = (short)h;
                        if (lineMaxHeight < h) {
                            lineMaxHeight = h;
                        }
                        segmentEndX = curX;
                        if (pos == textLength) {
                            endLine = true;
                        }
                        break;
                    }
                    // A float is placed only at the start of a line; otherwise the line is ended
                    // and the marker is re-read.
                    if (curX == 0) {
                        switch (lineAlign) {
                            case 0: {
                                itemX = 0;
                                leftMargin = w;
                                curX = w;
                                break;
                            }
                            case 1: {
                                final int floatX = width - w;
                                itemX = floatX;
                                rightMargin = floatX;
                                rightBound = floatX;
                                break;
                            }
                            case 2: {
                                itemX = (width - w) / 2;
                                lineMaxHeight = h;
                                endLine = true;
                                // A centred float takes lines of its own, adding one line start
                                // for each lineHeight step the picture covers. Example: h 20 and
                                // lineHeight 8 add starts at +8 and +16.
                                for (int lineOffset = lineHeight; lineOffset < h; lineOffset += lineHeight) {
                                    GameCanvas.lineStarts[lineCount] = (short)(lineY + lineOffset);
                                    ++lineCount;
                                }
                                break;
                            }
                        }
                        segmentStartX = curX;
                        // The margins stay in force until a line break leaves lineY below this
                        // point, 2 pixels under the picture.
                        floatBottom = lineY + h + 2;
                        GameCanvas.pictureEntries[picCount++] = (short)pictureId;
                        GameCanvas.pictureEntries[picCount++] = (short)itemX;
                        GameCanvas.pictureEntries[picCount++] = (short)lineY;
                        GameCanvas.pictureEntries[picCount++] = (short)h;
                        // Both start indices move past the float, so neither segment alignment nor
                        // vertical centring ever shifts it.
                        vAlignPicStart = picCount;
                        hAlignPicStart = picCount;
                        break;
                    }
                    endLine = true;
                    pos = markerStart;
                    break;
                }
                case ' ': {
                    // A run of spaces counts as one space width, and none is added at the start of
                    // a segment.
                    if (curX > segmentStartX) {
                        curX += spaceWidth;
                    }
                    while (pos < textLength && source.charAt(pos) == ' ') {
                        ++pos;
                    }
                    break;
                }
                default: {
                    --pos;
                    final int wordStart = pos;
                    int lastFitIndex = -1;
                    final int roomLeft = rightBound - curX;
                    boolean overrun = false;
                    final int lineRoom = rightMargin - leftMargin;
                    for (; pos <= textLength; ++pos) {
                        int nextChar;
                        // The delimiters are space, newline, tab, control codes 19 to 28 and the
                        // end of the text. The scan carries on across spaces, so several words
                        // that fit are stored as one entry; it stops at the first delimiter that
                        // is not a space.
                        if ((nextChar = (pos == textLength) ? -1 : (int)source.charAt(pos)) == 32 || nextChar == 10 || nextChar == 9 || (nextChar >= 19 && nextChar <= 28) || nextChar == -1) {
                            int strWidth;
                            if ((strWidth = textWidth(font, source.substring(wordStart, pos))) > roomLeft) {
                                // Back off to the last space where the run still fitted.
                                if (lastFitIndex >= 0) {
                                    pos = lastFitIndex;
                                    // overrun ends the line after this run when the part that did
                                    // not fit is narrower than a full line.
                                    if (nextChar == 32 && strWidth - wordWidth < lineRoom) {
                                        overrun = true;
                                    }
                                    break;
                                }
                                // Even the first word does not fit in the room left but would fit
                                // on a full line, so the line ends and the word is re-read there.
                                if (roomLeft < lineRoom && strWidth < lineRoom) {
                                    pos = wordStart;
                                    endLine = true;
                                    break;
                                }
                                // the word does not fit on any line: cut it
                                pos = wordStart + 1;
                                int cutWidth;
                                wordWidth = cutWidth = textWidth(font, source.substring(wordStart, pos));
                                for (; cutWidth < roomLeft; cutWidth = textWidth(font, source.substring(wordStart, pos))) {
                                    ++pos;
                                    wordWidth = cutWidth;
                                }
                                // If not even one character fits, the line is ended when a new
                                // line has more room. At full line width one character is taken
                                // anyway, so layout always advances.
                                if (wordStart == --pos) {
                                    if (cutWidth < lineRoom) {
                                        endLine = true;
                                        break;
                                    }
                                    ++pos;
                                    wordWidth = textWidth(font, source.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFitIndex = pos;
                            wordWidth = strWidth;
                            if (nextChar != 32) {
                                // Trailing spaces before a non-space delimiter are dropped from
                                // the entry and its width.
                                while (source.charAt(pos - 1) == ' ') {
                                    --pos;
                                }
                                int trimmedWidth = 0;
                                if (pos > wordStart) {
                                    trimmedWidth = textWidth(font, source.substring(wordStart, pos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    if (!endLine) {
                        itemX = curX;
                        segmentEndX = curX += wordWidth;
                        GameCanvas.wordEntries[indexCount++] = (short)wordStart;
                        GameCanvas.wordEntries[indexCount++] = (short)(pos - wordStart);
                        GameCanvas.wordEntries[indexCount++] = (short)itemX;
                        GameCanvas.wordEntries[indexCount++] = (short)lineY;
                        GameCanvas.wordEntries[indexCount++] = (short)wordWidth;
                        GameCanvas.wordEntries[indexCount++] = (short)lineHeight;
                        if (overrun) {
                            endLine = true;
                        }
                        if (lineMaxHeight < lineHeight) {
                            lineMaxHeight = lineHeight;
                        }
                    }
                    break;
                }
            }
            // The end of the text always closes the last line.
            if (pos == textLength) {
                endLine = true;
            }
            // close the current segment and shift it for right or centre alignment
            if (alignChanged || endLine) {
                if (GameCanvas.textMaxWidth < curX) {
                    GameCanvas.textMaxWidth = curX;
                }
                if (lineAlign != 0) {
                    // Right alignment moves the segment by the free space up to rightBound; centre
                    // moves it by half of that, rounded up. Example: rightBound 100 and a segment
                    // ending at 61 give a shift of 39 for right, 20 for centre.
                    int shift = rightBound - segmentEndX;
                    if (lineAlign == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hAlignWordStart < indexCount) {
                        if (GameCanvas.wordEntries[hAlignWordStart] >= 0) {
                            GameCanvas.wordEntries[hAlignWordStart + 2] += shift;
                            hAlignWordStart += 6;
                            continue;
                        }
                        ++hAlignWordStart;
                    }
                    for (; hAlignPicStart < picCount; hAlignPicStart += 4) {
                        GameCanvas.pictureEntries[hAlignPicStart + 1] += shift;
                    }
                    if (lineAlign == 1) {
                        // After a right-aligned segment, rightBound becomes that segment's new
                        // left edge, so the next segment is laid out to its left.
                        GameCanvas.textMaxWidth = rightBound;
                        curX = segmentStartX;
                        rightBound = segmentStartX + shift;
                    }
                    else if (nextAlign == 1) {
                        curX = segmentEndX;
                    }
                    else {
                        curX = segmentStartX;
                        rightBound -= segmentEndX;
                    }
                }
                else {
                    // Left segments need no shift; the start indices just move past them.
                    hAlignWordStart = indexCount;
                    hAlignPicStart = picCount;
                }
                segmentStartX = curX;
                alignChanged = false;
                lineAlign = nextAlign;
            }
            // finish the line: centre its items vertically and start the next one
            if (endLine) {
                while (vAlignWordStart < indexCount) {
                    if (GameCanvas.wordEntries[vAlignWordStart] >= 0) {
                        // Items are centred within the line's tallest item. Example: lineMaxHeight
                        // 16 and a picture of height 8 move the picture down 4.
                        GameCanvas.wordEntries[vAlignWordStart + 3] += (lineMaxHeight - GameCanvas.wordEntries[vAlignWordStart + 5]) / 2;
                        vAlignWordStart += 6;
                        continue;
                    }
                    ++vAlignWordStart;
                }
                for (; vAlignPicStart < picCount; vAlignPicStart += 4) {
                    GameCanvas.pictureEntries[vAlignPicStart + 2] += (lineMaxHeight - GameCanvas.pictureEntries[vAlignPicStart + 3]) / 2;
                }
                lineY += lineMaxHeight;
                // Each new line starts at least one text line high, so an empty line still
                // advances.
                lineMaxHeight = lineHeight;
                if (lineY > floatBottom) {
                    curX = 0;
                    rightBound = width;
                    leftMargin = 0;
                    rightMargin = width;
                }
                else {
                    curX = leftMargin;
                    rightBound = rightMargin;
                }
                segmentStartX = curX;
                segmentEndX = curX;
                // lineStarts[n] is where line n starts; the entry after the last line holds the
                // end of the text.
                GameCanvas.lineStarts[lineCount] = (short)lineY;
                ++lineCount;
            }
        }
        // The extra lines keep a float from hanging below textHeight.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            GameCanvas.lineStarts[lineCount] = (short)lineY;
            ++lineCount;
        }
        GameCanvas.textHeight = lineY;
        GameCanvas.wordEntryCount = indexCount;
        GameCanvas.pictureEntryCount = picCount;
        GameCanvas.lineStartCount = lineCount;
        // find the first line of the last page
        while (lineCount > 1) {
            // Walks back while the lines from lineCount-1 to the end fit in height;
            // pageCount ends one past the first line of the last page. Example: line
            // starts 0,10,20,30, end 40 and height 25 give 3, so the last page starts at line 2.
            --lineCount;
            if (GameCanvas.lineStarts[GameCanvas.lineStartCount - 1] - GameCanvas.lineStarts[lineCount - 1] > height) {
                ++lineCount;
                break;
            }
        }
        GameCanvas.pageCount = lineCount;
        // Drawing is skipped while this is false, so a frame drawn from waitForFrame in the middle
        // of layout never reads half-built arrays.
        GameCanvas.textLaidOut = true;
        GameCanvas.layoutBusy = false;
    }
    
    private static void drawTextPage(final int style, final int textX, final int textY, final int pageStartIndex) {
        // Nothing is drawn until a layout has finished.
        if (!GameCanvas.textLaidOut) {
            return;
        }
        final int savedColor = graphics.getColor();
        // pageStartIndex is a line number, and items are placed relative to that line's start.
        final int pageTop = GameCanvas.lineStarts[pageStartIndex];
        for (int item = 0; item < GameCanvas.wordEntryCount; item += 6) {
            int itemTop;
            // A word is drawn only when it lies fully within the page. Entries run in line order,
            // so the first one below the page ends the loop.
            if ((itemTop = GameCanvas.wordEntries[item + 3] - pageTop) >= 0 && itemTop <= GameCanvas.textPageHeight - GameCanvas.wordEntries[item + 5]) {
                final int wordY = itemTop + textY;
                final int wordX = textX + GameCanvas.wordEntries[item + 2];
                final short wordStart = GameCanvas.wordEntries[item];
                drawText(style, GameCanvas.laidOutText.substring(wordStart, wordStart + GameCanvas.wordEntries[item + 1]), wordX, wordY, 20);
            }
            else if (itemTop >= 0) {
                break;
            }
        }
        for (int item = 0; item < GameCanvas.pictureEntryCount; item += 4) {
            int itemTop;
            // A picture is drawn while any part of it overlaps the page, so a picture starting
            // above the page still shows its lower part.
            if ((itemTop = GameCanvas.pictureEntries[item + 2] - pageTop) >= -GameCanvas.pictureEntries[item + 3] && itemTop < GameCanvas.textPageHeight) {
                final int pictureX = textX + GameCanvas.pictureEntries[item + 1];
                final short pictureId = GameCanvas.pictureEntries[item];
                final int pictureY = itemTop + textY;
                // Each picture is clipped to the text box, and the clip is set back to 0,0,128,128
                // afterwards.
                setClip(GameCanvas.areaX, GameCanvas.areaY, GameCanvas.areaWidth, GameCanvas.areaHeight);
                if (pictureId == 10) {
                    drawItemIcon(33 + GameCanvas.doorIndex - 1, pictureX, pictureY);
                }
                if (GameCanvas.menuIds[GameCanvas.curMenu] == 6) {
                    // In menu 6 the layout reserves 13×8 for id 1 and 15×8 for other ids, so
                    // those sizes must stay in step with sprites 21 and 22.
                    if (pictureId == 1) {
                        drawImage(21, pictureX, pictureY, 20, 0);
                    }
                    else {
                        drawImage(22, pictureX, pictureY, 20, 0);
                    }
                    setClip(0, 0, 128, 128);
                }
                else {
                    if (screenId == 28 || screenId == 17 || GameCanvas.menuIds[GameCanvas.curMenu] == 7 || (endlessGame && screenId == 3)) {
                        if (GameCanvas.textPageCount > 0 && ((endlessGame && screenId == 3) || screenId == 28)) {
                            // This clip leaves out 16 pixels at both the top and the bottom of the
                            // box.
                            setClip(GameCanvas.areaX, GameCanvas.areaY + 9 + 7, GameCanvas.areaWidth, GameCanvas.areaHeight - 18 - 14);
                        }
                        drawItemIcon(pictureId + 33, pictureX, pictureY);
                    }
                    setClip(0, 0, 128, 128);
                }
            }
            else if (itemTop >= 0) {
                break;
            }
        }
        // The colour in use on entry is restored.
        graphics.setColor(savedColor);
    }
    
    private static void layoutTextBox(final int style, final String text, final int boxLeft, final int boxTop, final int outerWidth, final int outerHeight, final int paddingX, final int paddingY, final int alignFlags, final boolean saveBox) {
        // Layout always uses font 3 and centre alignment, and the width loses both paddings plus
        // 2. Example: outerWidth 120 with paddingX 4 gives 110.
        layoutText(-1, 3, text, outerWidth - (paddingX << 1) - 2, outerHeight - (paddingY << 1), saveBox, true);
        GameCanvas.textLineCount = GameCanvas.lineStartCount;
        GameCanvas.textPageCount = 1;
        // A new page begins at line i-1 whenever line i starts a full page height below the
        // current page start. pageIndex serves as the page-start cursor here and is reset to 0
        // below.
        for (int i = 1; i < GameCanvas.lineStartCount; ++i) {
            if (GameCanvas.lineStarts[i] - GameCanvas.lineStarts[GameCanvas.pageIndex] >= GameCanvas.textPageHeight) {
                GameCanvas.pageIndex = i - 1;
                ++GameCanvas.textPageCount;
            }
        }
        // This is the highest line pageIndex may scroll to: the first line of the last page.
        GameCanvas.lastPageStart = GameCanvas.pageCount - 1;
        GameCanvas.areaX = boxLeft + paddingX;
        GameCanvas.areaY = boxTop + paddingY;
        GameCanvas.areaWidth = outerWidth - (paddingX << 1);
        GameCanvas.areaHeight = outerHeight - (paddingY << 1);
        GameCanvas.anchorX = GameCanvas.areaX;
        GameCanvas.anchorY = GameCanvas.areaY;
        int usedHeight;
        // Text shorter than the box is centred vertically in it.
        if ((usedHeight = GameCanvas.textHeight) < GameCanvas.areaHeight) {
            GameCanvas.anchorY += GameCanvas.areaHeight - usedHeight >> 1;
        }
        // flags 1/2 and 4/8 shrink the box horizontally and vertically to fit the text
        if (alignFlags != 0) {
            // Only single-page text can shrink the box vertically. With both 4 and 8 the box is
            // centred on the text; 4 alone keeps its bottom edge, 8 alone its top edge.
            if (GameCanvas.textPageCount == 1) {
                final int spareHeight = outerHeight - (paddingY << 1) - usedHeight;
                if ((alignFlags & 0x4) != 0 && (alignFlags & 0x8) != 0) {
                    GameCanvas.areaY += spareHeight >> 1;
                    GameCanvas.areaHeight -= spareHeight;
                }
                else if ((alignFlags & 0x4) != 0) {
                    GameCanvas.areaY = (GameCanvas.anchorY = GameCanvas.areaY + GameCanvas.areaHeight - usedHeight);
                    GameCanvas.areaHeight = usedHeight;
                }
                else if ((alignFlags & 0x8) != 0) {
                    GameCanvas.anchorY = GameCanvas.areaY;
                    GameCanvas.areaHeight = usedHeight;
                }
            }
            // With 1 and 2 together the box is centred on the widest line; 1 alone trims half the
            // spare width from the left, 2 alone half from the right. Example: outerWidth 120, padding 4
            // and a widest line of 60 give 52 spare; with both flags x moves 26 and the width
            // becomes 60, or 68 once padding is added back.
            final int spareWidth = outerWidth - (paddingX << 1) - GameCanvas.textMaxWidth;
            if ((alignFlags & 0x1) != 0 && (alignFlags & 0x2) != 0) {
                GameCanvas.areaX += spareWidth >> 1;
                GameCanvas.areaWidth -= spareWidth;
            }
            else if ((alignFlags & 0x1) != 0) {
                GameCanvas.areaX += spareWidth >> 1;
                GameCanvas.areaWidth -= spareWidth >> 1;
            }
            else if ((alignFlags & 0x2) != 0) {
                GameCanvas.areaWidth -= spareWidth >> 1;
            }
        }
        // Padding is added back so the box includes it, while anchorX and anchorY stay at
        // the text origin.
        GameCanvas.areaX -= paddingX;
        GameCanvas.areaY -= paddingY;
        GameCanvas.areaWidth += paddingX << 1;
        GameCanvas.areaHeight += paddingY << 1;
        GameCanvas.textFont = 3;
        GameCanvas.pageIndex = 0;
        if (saveBox) {
            GameCanvas.savedAreaX = GameCanvas.areaX;
            GameCanvas.savedAreaY = GameCanvas.areaY;
            GameCanvas.savedAreaWidth = GameCanvas.areaWidth;
            GameCanvas.savedAreaHeight = GameCanvas.areaHeight;
            GameCanvas.savedAnchorX = GameCanvas.anchorX;
            GameCanvas.savedAnchorY = GameCanvas.anchorY;
        }
    }
    
    private static boolean scrollText(final int direction) {
        // Key 2 scrolls forward one line and key 4 back one line. false means the limit was
        // already reached and the index stays clamped; any other key returns true.
        if (direction == 2) {
            ++GameCanvas.pageIndex;
            if (GameCanvas.pageIndex > GameCanvas.lastPageStart) {
                GameCanvas.pageIndex = GameCanvas.lastPageStart;
                return false;
            }
        }
        else if (direction == 4) {
            --GameCanvas.pageIndex;
            if (GameCanvas.pageIndex < 0) {
                GameCanvas.pageIndex = 0;
                return false;
            }
        }
        return true;
    }
    
    private static void moveTextTo(final int x, final int y) {
        // Moves the text origin and the box by the same offset; width and height are unchanged.
        final int dx = x - GameCanvas.anchorX;
        final int dy = y - GameCanvas.anchorY;
        GameCanvas.anchorX = x;
        GameCanvas.anchorY = y;
        GameCanvas.areaX += dx;
        GameCanvas.areaY += dy;
    }

	// Shows the name entry and blocks until it is closed; returns the name entered.
	private static String runNameEntry(String header, String text) {
		entryLeftLabel = 100;
		charTable = loadBytes(0, 0, 51, null);
		charRanges = loadBytes(0, 51, 11, null);
		entryMaxLength = 8;
		entryText = text;
		charCycleIndex = 0;
		nameEntryActive = true;
		nameEntered = false;
		lastDigit = -1;
		lastKeyTime = currentTime;
		// The caller's inGame setting is restored when the dialog closes.
		boolean savedFrameSkip = inGame;
		inGame = false;
		clearKeyQueue();
		frameRequested = true;
		repaintAll = true;
		// Runs until the dialog asks to exit or the main thread is cleared. Each pass does one
		// timer, input and frame step.
		while (!nameEntered && gameThread != null) {
			// updateBacklight runs at most once every 3000 ms of system time while the dialog is
			// open.
			if (clockNow - lastBacklightTime >= 3000L) {
				updateBacklight();
				lastBacklightTime = clockNow;
			}
			updateTimer();
			processKeyQueue();
			instance.requestFrame();
			// Yields until a repaint has happened with no key press in between. keyEventSeen is
			// cleared on each pass, so a key press during the wait keeps it going.
			do {
				keyEventSeen = false;
				try {
					Thread.yield();
				} catch (Exception e) {
				}
			} while (!framePainted || keyEventSeen);
			frameRequested = false;
		}
		// The dialog buffers are dropped so they are only held while a dialog runs.
		charTable = null;
		charRanges = null;
		nameEntryActive = false;
		inGame = savedFrameSkip;
		return entryText;
	}

	// Finds the glyph index of a character in the given font; 0 when it is not there.
	private static int indexOfChar(int font, char ch) {
		// indexTable[42 + font - 3] is where this font's character list starts, and the next font's
		// entry is where it ends. Font ids therefore start at 3. Characters not found map to glyph
		// 0.
		for (int index = 0; index < indexTable[42 + (font + 1 - 3)] - indexTable[42 + (font - 3)]; ++index) {
			if (indexTable[45 + (indexTable[42 + (font - 3)] + index)] == ch) {
				return index;
			}
		}
		return 0;
	}

	// Draws the given string.
	private static void drawText(int font, String text, int x, int y) {
		for (int index = 0; index < text.length(); ++index) {
			int glyph = indexOfChar(font, text.charAt(index));
			short sprite;
			// Sprite ids are stored plus one, so 0 means the glyph has no image. Its advance is
			// still applied below.
			if ((sprite = indexTable[794 + (indexTable[791 + (font - 3)] + glyph)]) > 0) {
				drawImage(sprite - 1, x + dataBlock[516 + (indexTable[36 + (font - 3)] + glyph)], y + dataBlock[1032 + (indexTable[39 + (font - 3)] + glyph)], 20, 0);
			}
			x += dataBlock[indexTable[33 + (font - 3)] + glyph];
		}
	}

	private static int abs(int value) {
		// Integer.MIN_VALUE negates to itself, so it comes back unchanged.
		if (value < 0) {
			return -value;
		}else{
			return value;
		}
	}

	// Returns a random number that is never negative (an absolute value).
	private static int randomInt() {
		if (random == null) {
			random = new Random();
		}
		return abs(random.nextInt());
	}

	/**
	**Draws a gradient rectangle (always the full screen width, 128)
	**x, width: not used
	**yOffset: the y where drawing starts
	**rectHeight: the rectangle's height
	**color1, color2: the start colour and the end colour
	**steps: the number of interpolation steps
	**/
	private static void fillGradient(int x, int yOffset, int width, int rectHeight, int color1, int color2, int steps) {
		if (yOffset >= 128 || yOffset + rectHeight < 0 || rectHeight < 0) {
			return;
		}
		int step;
		// The step is in 8.8 fixed point. For example, height 112 and 64 steps give step 448 (1.75
		// px) and a band height of 2, so bands overlap instead of leaving gaps. steps must be
		// nonzero or the division throws.
		int bandHeight = ((step = (rectHeight << 8) / steps) >> 8) + 1; //height of each band
		int startR = color1 >> 16 & 255; //start red
		int startG = color1 >> 8 & 255; //start green
		int startB = color1 & 255; //start blue
		int deltaR = ((color2 >> 16 & 255) - startR << 8) / steps; //the change per step, worked out once
		int deltaG = ((color2 >> 8 & 255) - startG << 8) / steps;
		int deltaB = ((color2 & 255) - startB << 8) / steps;
		int red = startR << 8; //the start colour in 8.8 fixed point
		int green = startG << 8;
		int blue = startB << 8;
		// + binds tighter than <<, so the end is (yOffset + rectHeight) << 8.
		for (int pos = yOffset << 8; pos < yOffset + rectHeight << 8; pos += step) { //the interpolation
			// Stops once a band would start below the 128-pixel screen.
			if (pos >> 8 >= 128) {
				return;
			}
			// red, green and blue are 8.8 fixed point; the masks take each integer part into its
			// byte of the 0xRRGGBB colour.
			graphics.setColor(red << 8 & 16711680 | green & 65280 | blue >> 8 & 255);
			graphics.fillRect(0, pos >> 8, 128, bandHeight);
			red += deltaR;
			green += deltaG;
			blue += deltaB;
		}

	}

	// Inserts a separator every three digits, from right to left.
	private static String insertAtOffset(String digits, String separator) {
		StringBuffer buffer = new StringBuffer();
		int length;
		// The leading group holds length % 3 digits. "1234567" gives "1", then ",234" and ",567".
		// When length is a multiple of 3, no separator goes in front.
		int pos = (length = digits.length()) % 3;
		buffer.append(digits.substring(0, pos));
		for (; pos < length; pos += 3) {
			if (pos > 0) {
				buffer.append(separator);
			}
			buffer.append(digits.substring(pos, pos + 3));
		}
		return buffer.toString();
	}

	private static String formatNumberSeparated(int value, String separator) {
		return insertAtOffset((new StringBuffer()).append(value).toString(), separator);
	}

	// Ends a game; with a new record it goes on to the high-score table.
	private static void finishGame() {
		// With optionBytes[36] set, the result screen opens, and records are saved first only
		// when there are unlocks or the mode is 19 to 23. Otherwise the main menu opens.
		if (optionBytes[36] != 0) {
			if (levelEndStage > 0 || screenId >= 19 && screenId <= 23) {
				cashOutBonus();
			}
			saveGame();
		} else {
			saveOptions();
		}
		clearKeyQueue();
		// -1 means no new record. Otherwise the score table menu 12 is queued, opening on that
		// table.
		if (newScoreTable > -1) {
			slideTarget = 1;
			if (endlessGame) {
				slideTarget = 0;
			}
			detailIndex = newScoreTable;
			menuAfterGame = 12;
		}
		leaveGameRequested = true;
	}

	// Draws the menu screen.
	private static void paintMenuScreen() {
		if (inIntro) {
			graphics.setColor(1010612);
			graphics.fillRect(0, 0, 128, 128);
			drawPanel(areaX, areaY, areaWidth, areaHeight);
		} else {
			paintMenuBackground();
			if (!confirmShowing) {
				if (menuIds[curMenu] == 0) {
					drawImage(0, 64, 2, 17, 0);
				} else if (menuTitleId != -1) {
					drawText(3, strings[menuTitleId], 64, 1, 17);
				}
				// The highlight appears only 500 ms after the menu is shown.
				if ((menuKind == 0 || menuKind == 5) && currentTime - menuShowTime >= 500) {
					int highlightY = menuHighlightY - 1;
					drawHighlight(highlightY);
				}
			}
		}
		drawBar(0);
	}

	// Draws the level list menus (9, 10) and the paged text menus (11, 12).
	private static void paintListMenu(int menuType) {
		int offsetX = 0;
		int offsetY = 0;
		int itemWidth = 0;
		int leftSoftKey = -1;
		int rightSoftKey = -1;
		switch (menuType) {
		case 9:
		case 10:
			{
				// This is the number of rows between the list top and the bottom bar, minus one.
				// With a 12-pixel font: (128 - 15 - 45 - 2) / 12 = 5 rows, so maxCursor is 4.
				int maxCursor = (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) - 1;
				// Menu 9 has only 6 entries, so the cursor is capped at 5 when 7 or more rows fit.
				if (menuIds[curMenu] == 9
						&& (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) - 1 >= 6) {
					maxCursor = 5;
				}
				if (listCursor > maxCursor) {
					listCursor = maxCursor;
				}
				// Menu 10 pages hold 10 levels.
				if (menuIds[curMenu] == 10 && listCursor >= 10) {
					listCursor = 9;
				}
				if (listCursor < 0 || levelPage >= levelPageCount) {
					listCursor = 0;
				}
				int listEnd = (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) + listTop;
				// In menu 10 the last selectable row is the last unlocked one on this page. In
				// menu 9 it is the last unlocked page.
				int lastSelectable = unlockedOnPage;
				if (menuType == 10) {
					if (listEnd >= 10) {
						listEnd = 10;
					}
					drawBar(1);
					drawText(3, strings[61 + levelPage], 64, 6 + fontHeight(3) + ((3 + fontHeight(3) >> 1) - (fontHeight(3) >> 1)), 17);
				} else {
					if (listEnd >= 6) {
						listEnd = 6;
					}
					lastSelectable = levelPageCount - 1;
				}
				int highlightY = 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1 + listCursor * fontHeight(3) - 1;
				drawHighlight(highlightY);
				for (int row = listTop; row < listEnd; row++) {
					String label;
					if (menuType == 10) {
						label = replaceParam(strings[83], new StringBuffer().append(row + 1).toString(), 1);
					} else {
						label = strings[row + 61];
					}
					drawText(3, label, 64, 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1 + (row - listTop) * fontHeight(3), 17);
				}
				boolean canScrollUp = false;
				boolean canScrollDown = false;
				if (listTop > 0) {
					canScrollUp = true;
				}
				if (menuType == 10) {
					if (listTop < 10 - (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3)) {
						canScrollDown = true;
					}
				} else if (listTop + (128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 2) / fontHeight(3) < 6) {
					canScrollDown = true;
				}
				showScrollArrows(canScrollUp, canScrollDown);
				// The select soft key only appears when the row under the cursor is unlocked.
				if (lastSelectable >= listTop + listCursor) {
					leftSoftKey = 5;
				}
				rightSoftKey = 6;
				break;
			}
		case 11:
		case 12:
			{
				if (menuType != 11) {
					int slide;
					moveTextTo((slide = updateSlide(slideState)) + 4, 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1);
					drawBar(1);
					drawText(3, strings[23 + detailIndex], 64, 6 + fontHeight(3) + ((3 + fontHeight(3) >> 1) - (fontHeight(3) >> 1)), 17);
					drawSideArrows(true, 6 + fontHeight(3) + ((3 + fontHeight(3) >> 1) - (fontHeight(3) >> 1)) + (fontHeight(3) >> 1) - 6, slide);
				}
				drawTextPage(textFont, anchorX, anchorY, pageIndex);
				boolean canScrollUp = false;
				if (pageIndex > 0) {
					canScrollUp = true;
				}
				boolean canScrollDown = false;
				if (pageIndex < pageCount - 1) {
					canScrollDown = true;
				}
				showScrollArrows(canScrollUp, canScrollDown);
				rightSoftKey = 6;
				break;
			}
		default:
			break;
		}
		drawSoftkeys(leftSoftKey, rightSoftKey);
	}

	// Works out the y of the scroll-up arrow.
	private static int scrollArrowTop() {
		// The popup check comes first, because it overrides every menu position.
		if (confirmShowing) {
			return 11;
		}
		if (menuIds[curMenu] == 0 && !confirmShowing) {
			return 45;
		}
		if (menuIds[curMenu] == 11) {
			return 3 + (fontHeight(3) + 2) + detailHeaderHeight + 2 + 9 + 1;
		}
		if (menuIds[curMenu] != 12 && menuIds[curMenu] != 10 && menuIds[curMenu] != 9) {
			return 1 + fontHeight(3) + 9 + 2;
		}
		return 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1;
	}

	private static void drawScrollArrows(boolean up, boolean down) {
		int topY = scrollArrowTop();
		// The down arrow is centred in the bottom bar, which is fontHeight(3) high; the arrow
		// sprite is 9 pixels.
		int bottomY = 128 - fontHeight(3) + (fontHeight(3) - 9) / 2;
		// Inside a dialog, both arrows sit within the panel edges.
		if (gameSetUp) {
			topY = areaY + 3 + 9;
			bottomY = areaY + areaHeight - 3 - 9;
		}
		if (up) {
			drawImage(2, 64, topY, 33, 0);
		}
		if (down) {
			drawImage(3, 64, bottomY, 17, 0);
		}
	}

	// Draws the highlight bar of the selected item; a locked level uses other tiles.
	private static void drawHighlight(int y) {
		// The highlight is keyed by menu item id, or by absolute row in the level lists 9 and 10.
		int changed = 0;
		if (menuIds[curMenu] != 10 && menuIds[curMenu] != 9) {
			if (itemIndexes[curSlot] != highlightedItem) {
				changed = 1;
			}
		} else if (listTop + listCursor != highlightedItem) {
			changed = 1;
		}
		if (changed != 0) {
			if (menuIds[curMenu] == 9) {
				highlightDelta = 128 - highlightWidth;
			} else {
				highlightDelta = selectedItemWidth(3) - highlightWidth;
			}
			if (highlightWidth == -1) {
				highlightDelta = 0;
			}
			if (menuIds[curMenu] == 9) {
				highlightWidth = textWidth(3, strings[61 + listTop + listCursor]);
			} else {
				highlightWidth = selectedItemWidth(3);
			}
			highlightDelta = 10;
			if (menuIds[curMenu] != 10 && menuIds[curMenu] != 9) {
				highlightedItem = itemIndexes[curSlot];
			} else {
				highlightedItem = listTop + listCursor;
			}
			highlightEnd = currentTime + 400;
		}
		int lockedRow = 0;
		int width = selectedItemWidth(3);
		if (menuIds[curMenu] == 9) {
			width = textWidth(3, strings[61 + listTop + listCursor]);
		}
		// In menu 9, rows at or beyond levelPageCount are shown as locked.
		if (menuIds[curMenu] == 9 && listTop + listCursor >= levelPageCount) {
			lockedRow = 1;
		}
		if (menuIds[curMenu] == 10) {
			width = textWidth(3, replaceParam(strings[83], new StringBuffer().append(listTop + listCursor + 1).toString(), 1));
			if (isLevelLocked(listCursor)) {
				lockedRow = 1;
			}
		}
		// Animates for the 400 ms before highlightEnd. With a delta of 10, the width offset goes -9
		// 399 ms before the end, +5 at 200 ms before, -5 at 100 ms before and 0 at the end.
		if (highlightEnd - currentTime < 400 && highlightEnd - currentTime >= 0) {
			if (currentTime < highlightEnd - 200) {
				width = width + (highlightDelta >> 1) - (highlightEnd - 200 - currentTime) * (highlightDelta + (highlightDelta >> 1)) / 200;
			} else if (currentTime < highlightEnd - 100) {
				width = width + (highlightDelta >> 1) + (highlightEnd - 200 - currentTime) * highlightDelta / 100;
			} else if (currentTime < highlightEnd) {
				width -= (highlightEnd - currentTime) * (highlightDelta >> 1) / 100;
			}
		}
		// The body is tiled every 2 pixels between the two ends, then caps are drawn at both
		// edges. Locked rows use tiles 9 to 11 instead of 6 to 8.
		for (int x = 64 - (width >> 1); x < 64 + (width >> 1); x += 2) {
			if (lockedRow == 0) {
				drawImage(8, x, y, 20, 0);
			} else {
				drawImage(11, x, y, 20, 0);
			}
		}
		if (lockedRow == 0) {
			drawImage(8, 64 + (width >> 1), y, 24, 0);
			drawImage(7, 64 + (width >> 1), y, 20, 0);
			drawImage(6, 64 - (width >> 1), y, 24, 0);
			return;
		}
		drawImage(11, 64 + (width >> 1), y, 24, 0);
		drawImage(10, 64 + (width >> 1), y, 20, 0);
		drawImage(9, 64 - (width >> 1), y, 24, 0);
	}

	// Draws the menu background.
	private static void paintMenuBackground() {
		// The gradient background is used only for menu styles other than 0 and 5, outside the
		// level lists, and with no popup. Everything else gets a flat fill.
		if (menuKind != 0 && menuKind != 5 && menuIds[curMenu] != 10 && menuIds[curMenu] != 9 && !confirmShowing) {
			fillGradient(0, 0, 128, 128 - fontHeight(3), 1416637, 18788, 64);
			if (menuIds[curMenu] == 11) {
				graphics.setColor(0);
				graphics.fillRect(0, fontHeight(3) + 2 - 1, 128, 1);
				for (int x = 0; x < 128; x += 3) {
					drawImage(1, x, fontHeight(3) + 2, 20, 0);
				}
				fillGradient(0, 3 + (fontHeight(3) + 2), 128, detailHeaderHeight, 15705381, 15498279, 32);
				graphics.setColor(0);
				graphics.fillRect(0, 3 + (fontHeight(3) + 2) + detailHeaderHeight, 128, 2);
				if (optionBytes[16 + detailIndex] > 0) {
					drawImage(23, 64, fontHeight(3) + 2 + 3, 17, 0);
				} else {
					drawImage(24, 64, fontHeight(3) + 2 + 3, 17, 0);
				}
				drawText(3, strings[25 + detailIndex], 64, fontHeight(3) + 2 + 3 + 20 + 2, 17);
				int slide;
				moveTextTo((slide = updateSlide(slideState)) + 4, 3 + (fontHeight(3) + 2) + detailHeaderHeight + 2 + 9 + 1);
				drawSideArrows(true, fontHeight(3) + 2 + 3 + 20, slide);
			}
		} else {
			graphics.setColor(7789778);
			graphics.fillRect(0, 0, 128, 128);
		}
		if (confirmShowing) {
			drawPanel(areaX, areaY, areaWidth, areaHeight);
		}
	}

	// Draws a bar across the screen: under the title when position is 1, else at the bottom.
	private static void drawBar(int position) {
		int barHeight = fontHeight(3);
		int barY = 128 - barHeight;
		if (position == 1) {
			barY = 6 + fontHeight(3) + 3;
		}
		fillGradient(0, barY, 128, barHeight, 15705381, 15498279, 16);
		for (int x = 0; x < 128; x += 3) {
			drawImage(1, x, barY, 36, 0);
		}
		if (position == 1) {
			graphics.setColor(0);
			graphics.fillRect(0, 6 + fontHeight(3) + (3 + fontHeight(3)), 128, 2);
		}
	}

	private static void updateLevelPage() {
		// For example, optionBytes[3] = 23 gives 3 pages. On page 2, unlockedOnPage is 3, so
		// rows 0 to 3 can be chosen. Earlier pages allow all 10.
		levelPageCount = optionBytes[3] / 10 + 1;
		int remaining = optionBytes[3] + 1 - levelPage * 10;
		if (levelPage < levelPageCount - 1) {
			unlockedOnPage = 10;
			return;
		}
		unlockedOnPage = remaining - 1;
	}

	// Builds the text that describes the current award.
	private static void loadAchievementText() {
		StringBuffer buffer = new StringBuffer();
		String text = "";
		// Achievement indices wrap within 0 to 18.
		if (detailIndex >= 19) {
			detailIndex = 0;
		} else if (detailIndex < 0) {
			detailIndex = 18;
		}
		byte unlockFlag = optionBytes[16 + detailIndex];
		int titleIndex;
		// Titles 25 to 30 use a level name. Titles 31 to 36 use a level name and a target. Titles
		// 37 to 42 use a target only. Title 43 uses fixed text. Targets are read at detailIndex -
		// 6, so awardTargets needs indices 0 to 12.
		if ((titleIndex = 25 + detailIndex) >= 25 && titleIndex <= 30) {
			if (unlockFlag == 0) {
				text = replaceParam(strings[86], new StringBuffer().append(strings[61 + detailIndex]).toString(), 1);
			} else {
				text = replaceParam(strings[92], new StringBuffer().append(strings[61 + detailIndex]).toString(), 1);
			}
		} else if (titleIndex >= 31 && titleIndex <= 36) {
			if (unlockFlag == 0) {
				text = replaceParam(replaceParam(strings[87], new StringBuffer().append(strings[61 + (detailIndex - 6)]).toString(), 1),
						new StringBuffer().append(formatNumberSeparated(awardTargets[detailIndex - 6], strings[22])).toString(), 2);
			} else {
				text = replaceParam(replaceParam(strings[93], new StringBuffer().append(formatNumberSeparated(awardTargets[detailIndex - 6], strings[22])).toString(), 1),
						new StringBuffer().append(strings[61 + (detailIndex - 6)]).toString(), 2);
			}
		} else if (titleIndex >= 37 && titleIndex <= 38) {
			if (unlockFlag == 0) {
				text = replaceParam(strings[88], new StringBuffer().append(awardTargets[detailIndex - 6]).toString(), 1);
			} else {
				text = replaceParam(strings[94], new StringBuffer().append(awardTargets[detailIndex - 6]).toString(), 1);
			}
		} else if (titleIndex >= 39 && titleIndex <= 40) {
			if (unlockFlag == 0) {
				text = replaceParam(strings[89], new StringBuffer().append(awardTargets[detailIndex - 6]).toString(), 1);
			} else {
				text = replaceParam(strings[95], new StringBuffer().append(awardTargets[detailIndex - 6]).toString(), 1);
			}
		} else if (titleIndex >= 41 && titleIndex <= 42) {
			if (unlockFlag == 0) {
				text = replaceParam(strings[90], new StringBuffer().append(formatNumberSeparated(awardTargets[detailIndex - 6], strings[22])).toString(), 1);
			} else {
				text = replaceParam(strings[96], new StringBuffer().append(formatNumberSeparated(awardTargets[detailIndex - 6], strings[22])).toString(), 1);
			}
		} else if (titleIndex == 43) {
			if (unlockFlag == 0) {
				text = strings[91];
			} else {
				text = strings[97];
			}
		}
		buffer.append(text);
		detailHeaderHeight = 2 + fontHeight(3) + 20 + 2;
		int textTop = 3 + detailHeaderHeight + 2 + 4 + fontHeight(3) + 2;
		layoutTextBox(3, buffer.toString(), 4, textTop + 1 + 9, 120, 128 - (3 + (fontHeight(3) + 2) + detailHeaderHeight + 2 + 9 + 1) - 3 - fontHeight(3) - 1, 0, 0, 0,
				true);
		moveTextTo(4, 3 + (fontHeight(3) + 2) + detailHeaderHeight + 2 + 9 + 1);
		setTextFocus(-1, true);
	}

	// Builds the text of the current high-score table.
	private static void loadHighScoreText() {
		StringBuffer buffer = new StringBuffer();
		// Two score tables, wrapping within 0 to 1.
		if (detailIndex >= 2) {
			detailIndex = 0;
		} else if (detailIndex < 0) {
			detailIndex = 1;
		}
		loadScoreTable(detailIndex);
		// Exactly five ranks are read, so both score arrays need at least five entries.
		for (int rank = 0; rank < 5; rank++) {
			buffer.append(replaceParam(replaceParam(replaceParam(strings[81], new StringBuffer().append(rank + 1).toString(), 1), scoreNames[rank], 2),
					new StringBuffer().append(formatNumberSeparated(scoreData[rank], strings[22])).toString(), 3));
		}
		layoutTextBox(3, buffer.toString(), 4, 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1, 120,
				128 - (3 + fontHeight(3)) - (6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1) - 1, 0, 0, 0, true);
		moveTextTo(4, 6 + fontHeight(3) + (3 + fontHeight(3)) + 2 + 9 + 1);
		setTextFocus(-1, true);
	}

	// Moves the left/right page slide on and returns its current horizontal offset.
	private static int updateSlide(int requestedState) {
		// State 0 returns no offset and leaves the slide state untouched.
		if (requestedState == 0) {
			return 0;
		}
		int lastIndex = 18;
		if (menuIds[curMenu] == 12) {
			lastIndex = 1;
		}
		// The target wraps: 0 to 18 for achievements, 0 to 1 for score tables.
		if (slideTarget < 0) {
			slideTarget = lastIndex;
		} else if (slideTarget > lastIndex) {
			slideTarget = 0;
		}
		// A start time of 0 means no slide is in progress.
		if (slideStartTime == 0) {
			slideState = requestedState;
			slideOffset = 0;
			slideStartTime = currentTime;
		}
		int distance = 128 * (currentTime - slideStartTime) / 200;
		// If the clock went back during the slide-in phase, the slide is cancelled and the offset
		// reset.
		if (currentTime < slideStartTime && (slideState == 2 || slideState == 4)) {
			slideState = 0;
			slideStartTime = 0;
			slideOffset = 0;
			distance = 0;
		}
		if (currentTime > slideHoldUntil) {
			slideHoldUntil = 0;
		}
		if (slideHoldUntil == 0) {
			if (slideState == 1) {
				// Distance grows 128 px per 200 ms, so 100 ms in gives 64. Once it passes 128, the
				// new page is loaded and slides in from the opposite side.
				if (-distance < -128) {
					detailIndex = slideTarget;
					if (menuIds[curMenu] == 12) {
						loadHighScoreText();
					} else {
						loadAchievementText();
					}
					slideState = 2;
					slideOffset = 128;
					distance = 0;
					slideStartTime = currentTime;
				}
			} else if (slideState == 2) {
				if (-distance < -128) {
					slideState = 0;
					slideStartTime = 0;
					slideOffset = 0;
					distance = 0;
				}
			} else if (slideState == 3) {
				if (distance > 128) {
					detailIndex = slideTarget;
					if (menuIds[curMenu] == 12) {
						loadHighScoreText();
					} else {
						loadAchievementText();
					}
					slideState = 4;
					slideOffset = -128;
					distance = 0;
					slideStartTime = currentTime;
				}
			} else if (slideState == 4 && distance > 128) {
				slideState = 0;
				slideStartTime = 0;
				slideOffset = 0;
				distance = 0;
			}
		}
		// While the hold is active, detailIndex follows the target without animating.
		if (slideHoldUntil > 0) {
			detailIndex = slideTarget;
		}
		// States 1 and 2 move left (offset minus distance); states 3 and 4 move right.
		if (slideState != 1 && slideState != 2) {
			return slideOffset + distance;
		}
		return slideOffset - distance;
	}

    private static void updateOptionFlags() {
        if (optionBytes[36] == 0) {
            indexTable[689] = 2;
            indexTable[692] = 0;
            return;
        }
        indexTable[689] = 0;
        indexTable[692] = 1;
    }

    private static boolean isLevelLocked(int listRow) {
        if (listRow + listTop > unlockedOnPage) {
            return true;
        }
        return false;
    }

    // Draws the two side markers at row y, pushed outwards by the current offset.
    private static void drawSideArrows(boolean firstOwner, int y, int slide) {
        int offset = abs(slide) / 7;
        drawImage(4, 4 - offset, y, 20, 0);
        drawImage(5, offset + 124, y, 24, 0);
    }

    /**
     * totalSteps must be non-zero. Step 0 gives currentValue and step == totalSteps gives
     * nextValue, e.g. lerp(10, 20, 1, 4) = 12 after integer division.
     */
    private static int lerp(int currentValue, int nextValue, int step, int totalSteps) {
        return (currentValue * (totalSteps - step) + nextValue * step) / totalSteps;
    }

    private static void stopJingle() {
        // Clearing jinglePlaying makes repeat calls no-ops, so sounds are stopped only once per bonus
        // stage.
        if (!jinglePlaying) {
            return;
        }
        stopAllSounds();
        jinglePlaying = false;
    }

    private static void initLevel() {
        barEmpty = false;
        // pickupTable holds three slots of three ints. A -1 in the first int marks an empty slot,
        // and updateFlight reads it as pickupTable[flyingSlot * 3].
        for (int i = 0; i < 9; i += 3) {
            pickupTable[i] = -1;
        }
        difficultyFlyTime = -1;
        flyingIcon = -1;
        pickupCount = 0;
        awardsWaiting = 0;
        noticeY = 128;
        noticeTime = -1;
        endStage = 0;
        ballsRevealed = 0;
        ballRevealTime = -1;
        closeDialog();

        pickupWaiting = false;
        awardBannerTime = 0;
        flyingSlot = 0;
        runOver = false;
        scorePopupCount = 0;
        streakFade = 0;
        flooding = false;

        endStreak(true);
        levelEndStage = 0;

        chainFlashTime = 0;

        // e.g. levelNumber 0 gives 104 and 9 gives 140.
        barMax = (100) + ((levelNumber + 1) << 2);

        // The previous pattern is kept in previousBorderSeed before a new one is drawn.
        previousBorderSeed = borderSeed;
        borderSeed = Integer.MAX_VALUE - randomInt() % 65535;
        levelBonus = barMax;
        barValue = barMax;
        barWidth = 50;

        barDrainProgress = 0;
        bonusPoints = 0;
        barDrainPending = 0;
        levelTotal = 0;
        for (int b = 0; b < 8; b++) {
            prevLeftEdge[b] = leftEdge[b];
            prevRightEdge[b] = rightEdge[b];
        }
        // After loadGame, continueSaved stays set only if some cell holds 1..99. In that case levelNumber
        // is stepped back so the increment at the end replays the same level, and barWidth is
        // rescaled to the saved barValue, e.g. 60 * 50 / 120 = 25.
        if (continueSaved && !endlessGame) {
            loadGame();
            continueSaved = false;
            for (int i = 0; i < 240; i++)
                if (cellGrid[i] > 0 && cellGrid[i] < 100) {
                    continueSaved = true;
                    break;
                }
            if (continueSaved)
                levelNumber--;
            barMax = (100) + ((levelNumber + 1) << 2);
            if (continueSaved) {
                barWidth = barValue * 50 / barMax;
                levelBonus = barValue;
            } else {
                levelBonus = barMax;
                barValue = barMax;
                barWidth = 50;
            }
        }

        if (!endlessGame) {
            // Level records repeat every 60 levels, so levelData must hold 60 * 140 = 8400
            // bytes.
            int levelIndex = levelNumber % 60 + 1;
            int c = 0;

            for (int p = 0; p < 240; p++) {
                if (!continueSaved) cellGrid[p] = 0;
                cellSlide[p] = 0;
                cellAges[p] = 0;
            }
            for (int color = 0; color < 8; color++) colorPool[color] = color + 1;
            // each level takes 140 bytes: header, board cells, then the two edge rows
            levelType = levelData[(levelIndex - 1) * 140];
            colorsInPlay = levelData[(levelIndex - 1) * 140 + 1];
            baseFallSpeed = levelData[(levelIndex - 1) * 140 + 2];

            int cellByte = 1;
            if (!continueSaved)
                for (c = 0; c < 240; c++) {
                    int row = c >> 4;
                    int col = c & 15;
                    // A cell is playable when exactly one of row and column is odd. The 15x16 grid
                    // has 120 such cells, read from record bytes 4..123 because cellByte starts
                    // at 1, so byte 3 is never read.
                    if (((row & 1) != 0 || (col & 1) != 0) && ((row & 1) != 1 || (col & 1) != 1)) {
                        cellGrid[c] = levelData[(levelIndex - 1) * 140 + 3 + cellByte];
                        // A negative byte becomes 1000 minus it, e.g. -5 gives 1005. Values 9..16
                        // and 17..24 fold down to 0..7.
                        if (cellGrid[c] < 0)
                            cellGrid[c] = 1000 - cellGrid[c];
                        if (cellGrid[c] < 17 && cellGrid[c] >= 9)
                            cellGrid[c] -= 9;
                        if (cellGrid[c] < 25 && cellGrid[c] >= 17)
                            cellGrid[c] -= 17;
                        cellByte++;
                    }
                }
            // Edge-row codes come from bytes 124..131 and 132..139, right after the board bytes.
            int edgeByte = 121;
            for (int b = 0; b < 8; b++) {
                leftEdge[b] = levelData[(levelIndex - 1) * 140 + 3 + edgeByte];
                rightEdge[b] = levelData[(levelIndex - 1) * 140 + 3 + edgeByte + 8];
                edgeByte++;
            }
            int leftDepth = 0;
            int rightDepth = 0;
            // This pass must run on the raw codes 1..6, before the variant offsets below are
            // added. Codes 2 and 5 open a step and raise the depth, and 3 and 6 close one. b << 1
            // << 4 is the first cell of row 2b, and subtracting 16 reaches the row above; for b =
            // 0 that index is negative and markRowEdge ignores it.
            for (int b = 0; b < 8; b++) {
                if (leftEdge[b] == 1 && leftDepth != 0) {
                    markRowEdge((b << 1 << 4) - 16 + (leftDepth << 1) - 1, -1);
                    markRowEdge((b << 1 << 4) + (leftDepth << 1) - 1, -1);
                }
                if (leftEdge[b] == 2) {
                    markRowEdge((b << 1 << 4) - 16 + (leftDepth << 1), -1);
                    markRowEdge((b << 1 << 4) + (leftDepth << 1) + 1, -1);
                    leftDepth++;
                }
                if (leftEdge[b] == 3) {
                    leftDepth--;
                    if (leftDepth != 0) {
                        markRowEdge((b << 1 << 4) - 16 + (leftDepth << 1), -1);
                        markRowEdge((b << 1 << 4) + (leftDepth << 1) - 1, -1);
                    }
                }
                if (rightEdge[b] == 4 && rightDepth != 0) {
                    markRowEdge((b << 1 << 4) - 16 + (rightDepth << 1) - 1, 1);
                    markRowEdge((b << 1 << 4) + (rightDepth << 1) - 1, 1);
                }
                if (rightEdge[b] == 5) {
                    markRowEdge((b << 1 << 4) - 16 + (rightDepth << 1), 1);
                    markRowEdge((b << 1 << 4) + (rightDepth << 1) + 1, 1);
                    rightDepth++;
                }
                if (rightEdge[b] == 6) {
                    rightDepth--;
                    if (rightDepth != 0) {
                        markRowEdge((b << 1 << 4) - 16 + (rightDepth << 1), 1);
                        markRowEdge((b << 1 << 4) + (rightDepth << 1) - 1, 1);
                    }
                }
            }
            int previousVariant = 0;
            int nextVariant = 0;
            // previousVariant holds the previous variant and nextVariant starts equal to it, so every entry draws at
            // least once and neighbouring entries never share a variant; the first one is never 0.
            // Code 1 or 4 picks from three variants, the others from two, and the variant adds nextVariant *
            // 6, e.g. 1 becomes 7 or 13.
            for (int b = 0; b < 8; b++) {
                if (leftEdge[b] == 1) {
                    while (previousVariant == nextVariant) nextVariant = randomInt() % 3;
                } else {
                    while (previousVariant == nextVariant) nextVariant = randomInt() % 2;
                }
                leftEdge[b] += nextVariant * 6;
                previousVariant = nextVariant;
            }
            previousVariant = 0;
            nextVariant = 0;
            for (int b = 0; b < 8; b++) {
                if (rightEdge[b] == 4) {
                    while (previousVariant == nextVariant) nextVariant = randomInt() % 3;
                } else {
                    while (previousVariant == nextVariant) nextVariant = randomInt() % 2;
                }
                rightEdge[b] += nextVariant * 6;
                previousVariant = nextVariant;
            }

            // Odd rows get 100 in column 0. The scan below extends the rightmost 100 among columns
            // 0..8 one cell further right if that cell is playable.
            if (!continueSaved)
                for (int p = 16; p < 240; p += 32)
                    cellGrid[p] = 100;

            if (!continueSaved)
                for (int k = 16; k < 240; k += 32)
                    for (int p = 8; p >= 0; p--) {
                        if (cellGrid[k + p] == 100) {
                            if (isCheckerCell(k + p + 1))
                                cellGrid[k + p + 1] = 100;
                            break;
                        }
                    }
            updateColorPool();

            if (levelIndex % 10 == 4 || levelIndex % 10 == 5 || levelIndex % 10 == 6) {
                if (!continueSaved)
                    if (levelType != 2)
                        cellGrid[40] = 39;
                levelType = 2;
            }
            int newColor = 0;
            for (c = 0; c < 240; c++) {
                if (cellGrid[c] < 40 || cellGrid[c] > 43)
                    continue;
                // Colours are compared modulo 8 after subtracting 1, so a +24 colour matches its
                // base, e.g. 27 and 3 both give 2. The neighbours checked are two columns left and
                // the two diagonal cells in the row above, which needs c >= 17. A pool of at least
                // 4 distinct colours can't be ruled out by three neighbours, so the loop ends;
                // smaller bags skip the check.
                if (colorsInPlay >= 4) {
                    // re-roll while the colour repeats one of the neighbours above and to the left
                    int clashes = 4;
                    while (clashes > 0) {
                        newColor = colorPool[randomInt() % colorsInPlay];
                        clashes = 0;
                        if ((cellGrid[c - 2] - 1) % 8 == (newColor - 1) % 8)
                            clashes++;
                        if ((cellGrid[c - 1 - 16] - 1) % 8 == (newColor - 1) % 8)
                            clashes++;
                        if ((cellGrid[c + 1 - 16] - 1) % 8 == (newColor - 1) % 8)
                            clashes++;
                    }
                } else
                    newColor = colorPool[randomInt() % colorsInPlay];
                if (cellGrid[c] == 43) newColor += 24;
                cellGrid[c] = newColor;
            }
        } else {
            previousBorderSeed = borderSeed;
            borderSeed = Integer.MAX_VALUE - randomInt() % 65535;
            endlessTime = 0;
            levelBumps = 0;
            for (int p = 0; p < 240; p++) {
                cellGrid[p] = 0;
                cellSlide[p] = 0;
                cellAges[p] = 0;
            }
            levelType = 0;
            colorsInPlay = 5;
            baseFallSpeed = 64;
            for (int color = 0; color < 8; color++) colorPool[color] = 0;
            for (int color = 0; color < colorsInPlay; color++) colorPool[color] = color + 1;
            int newColor = 0;
            int c = 0;
            for (c = 176; c < 240; c++) {
                int row = c >> 4;
                int col = c & 15;
                if (!(((row & 1) != 0 || (col & 1) != 0) && ((row & 1) != 1 || (col & 1) != 1)))
                    continue;
                // Exact equality here. colorsInPlay is 5, so three neighbours always leave a free
                // colour and the loop ends.
                int clashes = 4;
                while (clashes > 0) {
                    newColor = colorPool[randomInt() % colorsInPlay];
                    clashes = 0;
                    if (cellGrid[c - 2] == newColor)
                        clashes++;
                    if (cellGrid[c - 1 - 16] == newColor)
                        clashes++;
                    if (cellGrid[c + 1 - 16] == newColor)
                        clashes++;
                }
                cellGrid[c] = newColor;
            }
            for (int b = 0; b < 8; b++) {
                leftEdge[b] = 1;
                rightEdge[b] = 4;
            }
            for (c = 16; c < 240; c += 32)
                cellGrid[c] = 100;
        }
        if (prevLeftEdge != null) {
            int leftDepth = 0;
            int rightDepth = 0;
            for (int b = 0; b < 8; b++) {
                if (prevLeftEdge[b] == 2)
                    leftDepth++;
                else if (prevLeftEdge[b] == 3)
                    leftDepth--;
                if (prevRightEdge[b] == 5)
                    rightDepth++;
                else if (prevRightEdge[b] == 6)
                    rightDepth--;
            }
            if (rightDepth > leftDepth)
                edgeDepth = rightDepth;
            else
                edgeDepth = leftDepth;
            minEdgeDepth = 1;
            if (minEdgeDepth > edgeDepth)
                edgeDepth = minEdgeDepth;
            // The level group (levelNumber / 10 % 3 + 1) % 3 changes every 10 levels, and entering
            // a new group adds 12, e.g. going from 9 to 10. For levelNumber 0 the previous value
            // -1 / 10 truncates to 0, so there is no bump. startFade case 6 uses the same group
            // to pick colours.
            if (((levelNumber / 10 % 3) + 1) % 3 != (((levelNumber - 1) / 10 % 3) + 1) % 3)
                edgeDepth += 12;
            leftDepth = 0;
            rightDepth = 0;
            for (int b = 0; b < 8; b++) {
                if (leftEdge[b] == 2)
                    leftDepth++;
                if (leftEdge[b] == 3)
                    leftDepth--;
                if (rightEdge[b] == 5)
                    rightDepth++;
                else if (rightEdge[b] == 6)
                    rightDepth--;
            }
            ballShiftX = (leftDepth) * 10;
            ballShiftY = (-rightDepth) * 10;
            int ballWidth = imageWidth(260);
            int ballX = ballShiftX + 28 - ballWidth - ballWidth / 2;
            int lastBallX = ballShiftY + 28 + 72 - ballWidth / 2;
            ballCount = 0;
            // Each ball takes three ints: x as fixed point shifted left 9, y, and sprite id. With
            // a step of 3, i & 1 alternates, so sprites go 260, 263, 260 and so on. Placement
            // stops after the first ball past lastBallX, or when the array is full.
            for (int i = 0; i < balls.length; i += 3) {
                balls[i] = ballX << 9;
                balls[i + 1] = 117;

                ballCount++;
                if ((i & 1) == 0)
                    balls[i + 2] = 260;
                else
                    balls[i + 2] = 263;
                if (ballX > lastBallX) break;
                ballX += ballWidth;
            }
        }

        // Records the highest level index reached before the increment; the byte cast wraps past
        // 127.
        byte highestLevel = optionBytes[3];
        if (levelNumber > highestLevel)
            optionBytes[3] = (byte) levelNumber;
        levelNumber++;
        // An empty bag would make randomInt() % colorsInPlay divide by zero, so the preview slots are
        // zeroed instead.
        if (colorsInPlay < 1) {
            pieceKinds[3] = 0;
            pieceKinds[4] = 0;
            pieceKinds[5] = 0;
            continueSaved = false;
        } else {
            pieceKinds[3] = colorPool[randomInt() % colorsInPlay];
            pieceKinds[4] = colorPool[randomInt() % colorsInPlay];
            pieceKinds[5] = colorPool[randomInt() % colorsInPlay];
        }
        streakCount = 0;
        pieceCell = -1;
        difficulty = 1;
        matchedThisDrop = false;
        lockCountdownPending = true;

        // The save happens after levelNumber has moved on, so a reload starts from the next level
        // unless continueSaved steps it back.
        boardBusy = true;
        saveGame();
    }

    /**
     * Fills with 100 as many cells as index lies columns from the left edge. Edge -1 runs from
     * index down to column 1, and edge 1 runs from column 15 leftward, e.g. index 35 fills 35, 34,
     * 33 or 47, 46, 45. Column 0 is never written, and negative indices or other edge values do
     * nothing.
     */
    private static void markRowEdge(int index, int edge) {
        if (index < 0) return;
        if (edge == -1) { // left
            for (int col = index; (col & 0xf) > 0; col--) {
                cellGrid[col] = 100;
            }
        } else if (edge == 1) { // right
            int off = 0;
            for (int col = index; (col & 0xf) > 0; col--) {
                cellGrid[((index / 16) << 4) + 15 - off] = 100;
                off++;
            }
        }
    }

    /**
     * Kind 1 only sets fadeMode and keeps the current colours, timer and anchor. Kind 2 sets no
     * duration, so it reuses the previous fadeDuration.
     */
    private static void startFade(int kind) {
        fadeMode = 1;
        switch (kind) {
            case 1:
                return;
            case 2:
                fadeColorA = 2738688;
                fadeColorB = 14221124;
                break;
            case 3:
                fadeColorA = 2555903;
                fadeColorB = 10959;
                fadeDuration = 1016;
                break;
            case 4:
                fadeColorA = 2555903;
                fadeColorB = 10959;
                fadeDuration = 1016;
                break;
            case 5:
                fadeColorA = 16739793;
                fadeColorB = 16385032;
                fadeDuration = 1200;
                break;
            case 6:
                switch ((levelNumber / 10 % 3 + 1) % 3) {
                    case 0:
                        fadeColorA = 13106765;
                        fadeColorB = 5151751;
                        break;
                    case 1:
                        fadeColorA = 16775563;
                        fadeColorB = 15949824;
                        break;
                    case 2:
                        fadeColorA = 16634706;
                        fadeColorB = 16760491;
                        break;
                    default:
                        break;
                }
                fadeMode = 2;
                fadeDuration = 3000;
                break;
            case 7:
                fadeColorA = 16776960;
                fadeColorB = 16580515;
                fadeDuration = 300;
                fadeMode = 3;
                break;
            default:
                break;
        }
        fadeTime = fadeDuration;
        applyPalette();
        baseColorA = backgroundColor;
        baseColorB = backgroundColorB;
        fadeLevel = 0;
    }

    private static void endStreak(boolean reset) {
        streakActive = false;
        shownPips = 0;
        streakTime = 0;
        if (!reset) {
            // The reset path leaves streakCount alone. Otherwise it drops by 4 with a floor of 0,
            // and at most one milestone event fires per call, milestones[6] first.
            if ((streakCount -= 4) < 0) {
                streakCount = 0;
            }
            if (difficulty == awardTargets[6]) {
                unlockAward(28, difficulty);
                return;
            }
            if (difficulty == awardTargets[7]) {
                unlockAward(29, difficulty);
            }
        }
    }

    private static void drawScorePopups() {
        if (!barEmpty) {
            for (int i = 0; i < scorePopupCount; i++) {
                // x, y and value sit 20 entries apart, with x and y in 16.16 fixed point, so
                // scorePopupCount must not exceed 20.
                drawText(4, formatNumberSeparated(scorePopupData[i + 60], strings[22]), scorePopupData[i + 20] >> 16,
                        (scorePopupData[i + 40] >> 16) + (boardY >> 10), 17);
            }
            return;
        }
    }

    private static void startFlight(int startX, int startY, int endX, int endY, int flyer) {
        flyingIcon = flyer;
        flyingX = startX << 16;
        flyingY = startY << 16;
        flightStartX = startX;
        flightStartY = startY;
        flightEndX = endX;
        flightEndY = endY;
        // Both control points are the same random point.
        ctrl2X = ctrl1X = randomInt() % 128;
        ctrl2Y = ctrl1Y = randomInt() % 128;
        flightStartTime = accumulatedTime;
    }

    private static void updateFlight() {
        long elapsed = accumulatedTime - flightStartTime;
        if (elapsed < 1024L) {
            // cubic Bezier over 1024 time units through two random control points
            long elapsedSq = elapsed * elapsed;
            long elapsedCube = elapsedSq * elapsed;
            long remaining = 1024L - elapsed;
            long remainingSq = remaining * remaining;
            long remainingCube = remainingSq * remaining;
            flyingX = (int) ((remainingCube * flightStartX >> 8) + (3 * elapsed * remainingSq * ctrl1X >> 8)
                    + (3 * elapsedSq * remaining * ctrl2X >> 8) + (elapsedCube * flightEndX >> 8) >> 6);
            flyingY = (int) ((remainingCube * flightStartY >> 8) + (3 * elapsed * remainingSq * ctrl1Y >> 8)
                    + (3 * elapsedSq * remaining * ctrl2Y >> 8) + (elapsedCube * flightEndY >> 8) >> 6);
            return;
        }
        // Clearing flyingIcon ends the flight; what follows depends on the state that launched it.
        flyingIcon = -1;
        if (screenId == 20) {
            bonusPoints *= difficulty;
            changeState(21);
            return;
        }
        if (screenId == 22) {
            pendingPoints += bonusPoints;
            tallyPoints(true);
            return;
        }
        if (screenId == 25) {
            if (pickupCount == 0) {
                return;
            }
            screenId = 0;
            pickupCount--;
            pieceKinds[flyingSlot + 3] = pickupTable[flyingSlot * 3];
            pickupTable[flyingSlot * 3] = 0;
            if (pickupCount < 1) {
                pickupWaiting = false;
            }
            screenId = 0;
            playSound(6, 1, 1);
            // optionBytes[11] is a bitmask of collected types. Adding the bit only when it is
            // clear acts as an OR, and state 28 is entered only the first time a type is
            // collected.
            int bit = 1 << (pickupType + 1);
            if ((optionBytes[11] & bit) != bit) {
                optionBytes[11] += bit;
                changeState(28);
            }
        }
    }

    private static void cashOutBonus() {
        screenId = 22;
        flyingIcon = -1;
        tallyPause = 0;
        // score and bonusPoints are set before tallyPoints runs and cleared only after it, so the
        // order of these lines matters.
        pendingPoints += levelBonus;
        bonusPoints = levelBonus;
        tallyPoints(true);
        levelBonus = 0;
        pendingPoints = 0;
        barWidth = 0;
        barDrainPending = 0;
    }
	// Switches to the given screen state and runs its entry actions.
	private static void changeState(final int screen)
	{
		screenId = screen;
switch(screen){
case 21:
tallyPause = 512;
				break;
case 22:
{
bonusText = formatNumberSeparated(bonusPoints, strings[22]);
startFlight(bonusTextX, bonusTextY, scoreTextX - textWidth(3, bonusPoints + ""), scoreTextY - fontHeight(3)/2, 0);
break;
}
case 13:
{
if(endlessGame)break;
tallyPoints(true);
if(levelNumber == 60)
{
changeState(15);
break;
}
// Every tenth level opens door 1 to 4, and level 60 ends the run. A door only raises
// optionBytes[10] and shows its dialog the first time it is reached.
if(levelNumber % 10 == 0)
{
final int door = ((10 == levelNumber) ? (1) : ((20 == levelNumber) ? (2) : ((30 == levelNumber) ? (3) : ((40 == levelNumber) ? (4) : (0)))));
if(door != 0)
{
doorIndex = door;
if(door > optionBytes[10])
{
optionBytes[10] = (byte)doorIndex;
changeState(17);
setHeaderText(strings[146]);
openDialog(replaceParam(strings[124], strings[125 + (doorIndex - 1)], 1));
break;
}
}
selectNextState(17);
break;
}
selectNextState(13);
break;
}
case 14:
changeState(3);
break;
case 1:
boardY = 0;
break;
case 19:
tallyPause = 0;
tallyDrain = 0;
break;
case 11:
{
tallyPoints(true);
final int score = totalScore;
int table = 0;
// Games started from a save go to score table 0 and new games go to table 1.
if(!endlessGame)table = 1;
if(getScoreRank(table, score) != -1)
{
newScoreTable = table;
insertScore(table, runNameEntry(strings[56], ""), score, 0, 0, null);
}
if(!runOver)
{
totalScore = 0;
initLevel();
screenId = 0;
stopJingle();
break;
}
if(!endlessGame)clearSaveFlag();
finishGame();
break;
}
case 23:
{
tallyPoints(true);
// The score scales with difficulty, so difficulty 2 multiplies it by 50.
levelBonus = levelBonus * 25 * difficulty;
if(levelNumber % 10 == 0)
{
stopAllSounds();
jinglePlaying = true;
playSound(7, 1, 1);
setHeaderText(strings[131]);
}else{
playSound(4, 1, 1);
setHeaderText(strings[129]);
}
openDialog("");
dialogBelowText = true;
if(levelNumber == 60)
{
endStage = 1;
startFade(4);
}
break;
}
case 10:
{
setHeaderText(strings[114]);
openDialog(strings[136 + levelType - 1]);
break;
}
case 20:
{
startFlight(difficultyIconX, difficultyIconY, bonusTextX + (textWidth(3, bonusPoints + "") >> 1), bonusTextY + 15, 36 + (difficulty - 1));
if(levelNumber == 60)
{
endStage = 2;
break;
}
break;
}
case 3:
if(!endlessGame)
{
setHeaderText(replaceParam(replaceParam(strings[115], ((levelNumber - 1) % 10 + 1) + "", 1), ((levelNumber - 1) / 10 + 1) + "", 2));
openDialog(replaceParam(strings[136 + levelType - 1], levelNumber + "", 2));
break;
}
String text = strings[138];
if(optionBytes[10] > 0){
// Each unlocked door fills slot 1 with its name and slot 2 with a separator for the next entry.
// The last slot is closed with an empty string.
for(int i = 0; i < 4; i++){
if(optionBytes[10] < i + 1){
text = replaceParam(text, "", 2);
break;
}else{
text = replaceParam(
replaceParam(text, strings[143], 2), 
strings[i + 108], 1);
}
if(i == 3){
text = replaceParam(text, "", 2);
}
}
}else{
text = replaceParam(text, strings[144], 2);
}
setHeaderText(strings[146]);
openDialog(text);
break;
case 2:
// The theme changes when the level crosses a tens boundary. At level 10, (9 / 10) % 3 is 0 and (10
// / 10) % 3 is 1.
if((levelNumber - 1) / 10 % 3 + 1 != (levelNumber / 10 % 3 + 1))startFade(6);
boardScroll -= 128 * frameDelta;
boardY = 128 + 14 * (edgeDepth + 1) - 2 + (boardScroll >> 10);
initLevel();
break;
case 18:
break;
case 4:
case 5:
case 6:
int introSeen = 0;
// Screens 4 to 6 show their dialog only once, because the flag at the screen's own index records
// it. On later visits they go straight to the next state.
if(optionBytes[screen] == 1)introSeen = 1;else optionBytes[screen] = 1;
if(introSeen != 0){
selectNextState(screen);
break;
}
setHeaderText(strings[139]);
text = strings[140 + (screen - 4)];
openDialog(text);
break;
case 12:
if(endlessGame){
runOver = true;
openDialog(strings[133]);
startFade(5);
break;
}
runOver = false;
openDialog(strings[132]);
break;
case 28:
{
text = strings[119 + pickupType];
// For example, pickupType 0 matches a stored value of 2.
if(optionBytes[11] == 1 << (pickupType + 1)){
text = replaceParam(strings[118], text, 1);
}
setHeaderText(strings[139]);
openDialog(text);
break;
}
case 26:
{
randomInt();
ballsRevealed = 0;
ballRevealTime = 0;
break;
}
case 15:
runOver = true;
startCredits(false);
break;
}
}
// Picks the state that follows the given one when it finishes.
private static void selectNextState(final int id)
{
if(id == 0)
{
return;
}
switch(id)
{
case 13:
{
if(levelType == 1)
{
changeState(2);
}else{
changeState(1);
}
break;
}
case 14:
changeState(screenId = levelType + 4 - 1);
break;
case 3:
screenId = 0;
stopJingle();
break;
case 18:
changeState(13);
break;
case 24:
changeState(18);
break;
case 21:
tallyPause = 0;
changeState(22);
break;
case 1:
changeState(2);
break;
case 28:
screenId = 0;
break;
case 15:
changeState(11);
break;
case 23:
break;
case 12:
changeState(11);
break;
case 2:
boardScroll = 0;
boardY = 0;
// The first level of each set of ten passes through state 14, which opens the level header (state
// 3) at once; the other levels go through their type's first-time intro (state levelType + 3).
if((levelNumber - 1) % 10 + 1 == 1)
{
changeState(14);
}else{
changeState(screenId = levelType + 4 - 1);
}
break;
case 26:
changeState(13);
break;
case 10:
screenId = 0;
break;
case 17:
selectNextState(13);
break;
case 4:
case 5:
case 6:
changeState(3);
break;
default:
break;
}
}
private static void moveLeft()
{
if(!isBlocked(pieceCell - 1))
{
pieceCell--;
// Each step left or right shifts slideLag by 32000 in the opposite sense.
slideLag += 32000;
}
}
private static void moveRight()
{
if(!isBlocked(pieceCell + 1))
{
pieceCell++;
slideLag -= 32000;
}
}
private static void swapLanes()
{
int tmp;
tmp = pieceKinds[1];
pieceKinds[1] = pieceKinds[2];
pieceKinds[2] = tmp;
pieceShift[1] = 300;
pieceShift[2] = -300;
}
private static void reverseDirection()
{
int tmp;
// The direction flips and the position moves one row. If the new spot is blocked, both are undone
// and the queue stays as it was.
pieceDirection = -pieceDirection;
if(pieceDirection == -1)
{
pieceCell += 16;
}else{
pieceCell -= 16;
}
if(isBlocked(pieceCell))
{
pieceDirection = -pieceDirection;
if(pieceDirection == -1)
{
pieceCell += 16;
}else{
pieceCell -= 16;
}
}else{
tmp = pieceKinds[0];
if(pieceDirection == -1)
{
pieceKinds[0] = pieceKinds[2];
pieceKinds[2] = tmp;
pieceShift[0] = 150;
pieceShift[4] = 150;
pieceShift[2] = -150;
}else{
pieceKinds[0] = pieceKinds[1];
pieceKinds[1] = tmp;
pieceShift[0] = -150;
pieceShift[5] = -150;
pieceShift[1] = 150;
}
}
}
private static boolean unlockAward(final int index, int value)
{
if(optionBytes[index] == 0)
{
if(index == 30 || index == 31)
{
// Indices 30 and 31 arrive in milliseconds and are tested in minutes, so 120000 becomes 2.
value = value / 1000 / 60;
}
boolean ok = true;
// From index 22 on, except 34, the value must reach awardTargets[index - 22]. A flag that is
// already set makes this return false, so each bonus is granted once.
if(index > 21 && index != 34 && awardTargets[index - 22] > value)ok = false;
if(ok || index == 34)
{
awardPending[index - 16] = true;
optionBytes[index] = 1;
saveOptions();
awardsWaiting++;
return true;
}
}
return false;
}
// Moves pending points into the counters step by step, or all at once when instant.
private static void tallyPoints(final boolean instant)
{
int step;
// While blinking is on, pending points are dropped without being counted.
if(barEmpty)pendingPoints = 0;
if(pendingPoints > 0)
{
tallyCountdown -= frameDelta;
// The points move out over a countdown of 5 units per point. For example, 10 points with 40 units
// left gives a step of (50 - 40) / 5 = 2.
step = (pendingPoints * 5 - tallyCountdown) / 5;
// A finished countdown, a countdown longer than the points need, or an instant tally moves
// everything at once and resets the countdown.
if(pendingPoints < step || pendingPoints * 5 < tallyCountdown || instant)
{
step = pendingPoints;
tallyCountdown = 0;
}
pendingPoints -= step;
totalScore += step;
worldPoints += step;
levelTotal += step;
}
}
private static boolean updateColorPool()
{
int i;
int j;
int k;
int color;
boolean popped;
for(i = 0; i < 8; i++)
{
colorCounts[i] = 0;
}
for(i = 0; i < 240; i++)
{
if(cellGrid[i] > 0 && cellGrid[i] < 33)
{
colorCounts[(cellGrid[i] - 1) % 8]++;
}else{
if(cellGrid[i] > 1000)
{
colorCounts[(cellGrid[i] - 1 - 1000) % 8]++;
}
}
}
colorsInPlay = 8;
for(i = 0; i < 8; i++)
{
if(colorPool[i] == 0)
{
colorsInPlay = i;
break;
}
}
popped = false;
for(i = 0; i < 8; i++)
{
for(j = 0; j < 8; j++)
{
if(colorPool[j] == i + 1 && colorCounts[i] == 0)
{
colorsInPlay--;
color = colorPool[j];
colorPool[j] = colorPool[colorsInPlay];
colorPool[colorsInPlay] = 0;
if(colorsInPlay > 0)
{
for(k = 3; k < 6; k++)
{
if(pieceKinds[k] < 33)
{
if((pieceKinds[k] - 1) % 8 == color - 1)
{
pieceKinds[k] = 0;
}
}
}
// Stepping i back makes the outer loop test the same colour again, so every pool slot holding it
// is removed. The emptied slot takes the last live entry, and colorsInPlay shrinks by one.
i--;
j = 8;
}else{
break;
}
}
}
}
if(colorsInPlay > 0)
{
for(i = 3; i < 6; i++)
if(pieceKinds[i] == 0)
{
pieceKinds[i] = colorPool[randomInt() % colorsInPlay];
}
}else{
for(i = 3; i < 6; i++)
{
pieceKinds[i] = 0;
}
}
// With two colours or fewer left, cells 25 to 32 are negated and given age -400. A true return
// reports that this happened.
if(colorsInPlay <= 2)
{
for(i = 0; i < 240; i++)
{
if(cellGrid[i] >= 25 && cellGrid[i] < 33)
{
cellGrid[i] = -cellGrid[i];
cellAges[i] = -400;
popped = true;
}
}
}
return popped;
}
// True when the cell is outside the play area or its neighbourhood is occupied;
// the wall markers along the grid edges are rebuilt around the test.
private static boolean isBlocked(final int cell)
{
int j;
int i;
if((cell & 0xF) > 14)return true;
if((cell & 0xF) < 2)return true;
for(i = 0; i < 240; i += 16)
{
cellGrid[i] = 0;
if((cell & 0xF) < 8 && i + 16 + 1 < 240 && cellGrid[i + 16 + 1] == 100)
{
cellGrid[i] = 100;
}
if((cell & 0xF) == 14 && i + 16 + 1 < 240 && cellGrid[i + 16 - 1] == 100)
{
cellGrid[i] = 100;
}
}
for(i = 16; i < 240; i += 32)
{
for(j = 8; j >= 0; j--)
{
if(cellGrid[i + j] == 100)
{
if(isCheckerCell(i + j))
{
cellGrid[i + j] = 0;
}
if(i + j + 16 + 1 < 240 && cellGrid[i + j + 16 + 1] == 100)
{
cellGrid[i + j] = 100;
}
break;
}
}
}
boolean blocked = false;
// pieceDirection is ±1 and picks whether the row below or the row above is tested next to the cell
// itself.
if(cell + 16 + 1 >= 240
		|| cellGrid[cell] != 0
		|| cellGrid[(cell + 1)] != 0
		|| cellGrid[(cell - 1)] != 0
		|| cellGrid[(cell + pieceDirection * 15)] != 0
		|| cellGrid[(cell + pieceDirection * 17)] != 0
		|| cellGrid[(cell + (pieceDirection << 4))] != 0
		|| cellGrid[(cell + pieceDirection * 14)] != 0
		|| (cell + pieceDirection * 18 < 240 && cellGrid[(cell + pieceDirection * 18)] != 0))
{
blocked = true;
}
for(i = 16; i < 240; i += 32)
{
cellGrid[i] = 100;
}
for(i = 16; i < 240; i += 32)
{
for(j = 8; j >= 0; j--)
{
if(cellGrid[i + j] == 100)
{
if(isCheckerCell(i + j + 1))
{
cellGrid[i + j + 1] = 100;
}
break;
}
}
}
return blocked;
}
// Counts the group of matching cells linked to this one, marking visited cells by negating them.
private static int countConnected(final int cell, final int colour)
{
int groupSize = 1;
cellGrid[cell] = -cellGrid[cell];
final int mod = colour % 8;
if(abs(cellGrid[cell]) == 36 && (groupColor = (byte)mod) == 0)
{
groupColor = 8;
}
int n;
if((cell & 0xF) > 1 && ((((n = cellGrid[(cell - 2)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
groupSize += countConnected(cell - 2, mod);
}
if((cell & 0xF) < 14 && ((((n = cellGrid[(cell + 2)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
groupSize += countConnected(cell + 2, mod);
}
if((cell & 0xF) > 0 && cell > 17 && ((((n = cellGrid[(cell - 1 - 16)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
groupSize += countConnected(cell - 1 - 16, mod);
}
if((cell & 0xF) < 15 && cell > 15 && ((((n = cellGrid[(cell + 1 - 16)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
groupSize += countConnected(cell + 1 - 16, mod);
}
if((cell & 0xF) > 0 && cell < 225 && ((((n = cellGrid[(cell - 1 + 16)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
groupSize += countConnected(cell - 1 + 16, mod);
}
if((cell & 0xF) < 15 && cell < 223 && ((((n = cellGrid[(cell + 1 + 16)]) % 8 == mod) && n > 0 && n < 33) || (n >= 33 && n < 37)))
{
groupSize += countConnected(cell + 1 + 16, mod);
}
return groupSize;
}
// Checks whether the cell may move one step in the given direction onto a free spot.
private static boolean tryMoveCell(final int cell, final int direction)
{
int target = 0;
switch(direction)
{
case 0:
target = cell + 16;
break;
case 1:
if((cell & 0xF) == 15)return false;
target = cell + 1;
break;
case -1:
if((cell & 0xF) == 0)return false;
target = cell - 1;
break;
case 2:
if((cell & 0xF) == 15)return false;
target = cell + 1 + 16;
break;
case -2:
if((cell & 0xF) == 0)return false;
target = cell - 1 + 16;
break;
default:
}
if(target >= 240)return false;
if(cellGrid[target] != 0)return false;
// The source cell is cleared for a moment so it does not count as a neighbour of its own target,
// then put back.
final int saved = cellGrid[cell];
cellGrid[cell] = 0;
boolean free = true;
if((target & 0xF) > 0 && cellGrid[target - 1] != 0)
{
free = false;
}
if((target & 0xF) < 15 && cellGrid[target + 1] != 0)
{
free = false;
}
cellGrid[cell] = saved;
return free;
}
private static void moveCell(final int cell, final int direction)
{
int dx;
int dy;
int to;
boardBusy = true;
to = 0;
dy = 0;
dx = 0;
switch(direction)
{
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
// The moved cell keeps the offset of one step (150 down, 112 sideways) so it is drawn from its old
// place.
cellGrid[to] = cellGrid[cell];
cellAges[to] = cellAges[cell] + dy * 150;
cellSlide[to] = cellSlide[cell] + dx * 112;
cellGrid[cell] = 0;
cellAges[cell] = 0;
cellSlide[cell] = 0;
}
private static boolean isCheckerCell(final int cell)
{
return !((((cell >> 4) & 1) == 0 && (cell & 1) == 0) || (((cell >> 4) & 1) == 1 && (cell & 1) == 1));
}
private static void applyPalette()
{
// The palette cycles every ten levels: levels 1 to 10 give case 1, levels 11 to 20 give case 2,
// and levels 21 to 30 give case 0.
switch(((levelNumber - 1) / 10 % 3 + 1) % 3)
{
case 1:
backgroundColor = 0xFFF98B;
backgroundColorB = 0xF36000;
break;
case 2:
backgroundColor = 0xFDD352;
backgroundColorB = 0xFFBEAB;
break;
case 0:
backgroundColor = 0xC7FE4D;
backgroundColorB = 0x4E9C07;
break;
default:
}
}
private static boolean isBlinkOn()
{
boolean on = false;
if(isFlickerOn())if(barEmpty)on = true;
return on;
}
private static void drawLevelBar()
{
if(15 == screenId)return;
if(barWidth >= 50)
{
if(isAlarmOn())
{
drawImage(28, 10 + 45, 6, 24, 0);
}else{
drawImage(27, 10 + 45, 6, 24, 0);
}
}else if(isBlinkOn())
{
drawImage(29, 10 + 45, 6, 24, 0);
}else{
drawImage(26, 10 + 45, 6, 24, 0);
}
for(int i = 0; i < 10; i++)
{
if(isBlinkOn())
{
drawImage(33, i * 5, 6, 20, 0);
}else{
drawImage(30, i * 5, 6, 20, 0);
}
}
if(isBlinkOn())
{
drawImage(33, 50, 6, 24, 0);
}else{
drawImage(30, 50, 6, 24, 0);
}
// One segment is drawn per 5 units, then a cap at the exact value. For example, 23 draws 4
// segments with the cap at x = 23.
for(int i = 0; i < barWidth / 5; i++)
{
if(isAlarmOn())
{
drawImage(32, i * 5, 6, 20, 0);
}else{
drawImage(31, i * 5, 6, 20, 0);
}
}
if(isAlarmOn())
{
drawImage(32, barWidth, 6, 24, 0);
}else{
drawImage(31, barWidth, 6, 24, 0);
}
}
private static void drawBalls()
{
final int phaseIndex = ((levelNumber - 1) / 10 % 3 + 1) % 3;
int offsetY = 0;
if(screenId == 2)
{
offsetY = 128 + 14 * (edgeDepth + 1) - 2;
}
for(int i = 0; i < ballCount * 3; i += 3)
{
drawImage(balls[i + 2] + phaseIndex, balls[i] >> 9, balls[i + 1] + offsetY, 20, 0);
}
}
private static boolean isAlarmOn()
{
if(barDrainPending > 0 && accumulatedTime >= barDrainStart && barDrainStart != 0)
{
boolean on = false;
// The alarm is on for the second half of each 200-unit period.
if(accumulatedTime % 200 > 100)on = true;
return on;
}
return false;
}
private static boolean isFlickerOn()
{
// A pending score display takes priority over the flash timer. The timer is on for 127 of every
// 256 ticks.
if(chainFlashTime > 0)
{
boolean on = false;
if(chainFlashTime % 200 > 100)on = true;
return on;
}
if(streakTime > 0)
{
boolean on = false;
if((streakTime & 0xFF) > 128)on = true;
return on;
}
return false;
}

    /** Draws the top bar: score, level bar and time played. */
    private static void drawHeader() {
        if (15 == screenId) {
            return;
        }
        if (endlessGame) {
            drawImage(45, 55, 28, 40, 0);
        } else {
            drawImage(34, 55, 28, 40, 0);
        }
        drawImage(45, 73, 28, 36, 4);
        int scoreX = 50;
        if (!endlessGame) {
            scoreX = 51;
        }
        int seconds = 0;

        int i;
        int slot;
        // Eleven tiles run leftward from scoreX and eleven run rightward from 78, 5 pixels apart.
        for(i = 0; i < 11; ++i) {
            if (!endlessGame) {
                drawImage(35, scoreX - i * 5, 28, 40, 0);
            } else {
                drawImage(46, scoreX - i * 5, 28, 40, 0);
            }

            drawImage(46, 78 + i * 5, 28, 36, 0);
        }

        scoreTextX = scoreX;
        scoreTextY = 20;
        // The score blinks only when flicker is on and barEmpty is set.
        if (!isFlickerOn() || !barEmpty) {
            if (pendingPoints > 0) {
                // The smaller font is shifted so its centre matches where the font-4 text would
                // sit.
                drawText(3, formatNumberSeparated(totalScore, strings[22]), scoreTextX, scoreTextY - fontHeight(3) / 2 - (fontHeight(3) - fontHeight(4)) / 2, 24);
            } else {
                drawText(4, formatNumberSeparated(totalScore, strings[22]), scoreTextX, scoreTextY - fontHeight(4) / 2, 24);
            }
        }

        // Four pips 6 pixels apart start at x 78. Difficulty 8 fills them all, and a positive
        // shownPips overrides streakCount.
        int filled = streakCount >= 4 ? 4 : streakCount;

        for(slot = 0; slot < 4; ++slot) {
            if (difficulty == 8) {
                drawImage(48, 78 + slot * 5 + slot, scoreTextY, 6, 0);
            } else if (shownPips > 0) {
                if (shownPips > slot) {
                    if (streakTime > 0 && isFlickerOn()) {
                        drawImage(49, 78 + slot * 5 + slot, scoreTextY, 6, 0);
                    } else {
                        drawImage(48, 78 + slot * 5 + slot, scoreTextY, 6, 0);
                    }
                } else {
                    drawImage(47, 78 + slot * 5 + slot, scoreTextY, 6, 0);
                }
            } else if (filled > slot) {
                if (isFlickerOn() && chainFlashTime > 0 && (slot == filled - 1 || filled == 4)) {
                    drawImage(49, 78 + slot * 5 + slot, scoreTextY, 6, 0);
                } else {
                    drawImage(48, 78 + slot * 5 + slot, scoreTextY, 6, 0);
                }
            } else {
                drawImage(47, 78 + slot * 5 + slot, scoreTextY, 6, 0);
            }
        }

        // slot is 4 after the loop, so gaugeEnd is 102 and difficultyIconX becomes 106.
        int gaugeEnd = 78 + slot * 5 + slot;
        drawImage(44, gaugeEnd, scoreTextY + 3, 36, 0);
        gaugeEnd -= 3;
        difficultyIconX = gaugeEnd + 7;
        difficultyIconY = scoreTextY + fontHeight(4) / 2;
        if (difficultyFlyTime > -1) {
            drawImage(36 + difficulty - 2, difficultyFlyX, difficultyIconY, 36, 0);
            drawImage(36 + difficulty - 1, difficultyIconX, difficultyFlyY, 36, 0);
        } else {
            drawImage(36 + difficulty - 1, difficultyIconX, difficultyIconY, 36, 0);
        }

        if (endlessGame) {
            // endlessTime is in milliseconds. 125000 shows minutes "2" and seconds "05".
            seconds = endlessTime / 1000 % 60;
            String timeText = strings[145];
            timeText = replaceParam(timeText, new StringBuffer().append(endlessTime / 1000 / 60).toString(), 1);
            timeText = replaceParam(timeText, seconds < 10 ? (new StringBuffer("0")).append(seconds).toString() : (new StringBuffer()).append(seconds).toString(), 2);
            drawText(4, timeText, 1, 127, 36);
        }

    }

    /** Draws the icons of pieceKinds[3..5]. */
    private static void drawPreview() {
        int x = 60, y = 10;
        for (int i = 0; i < 3; i++) {
            if (pieceKinds[i + 3] != 0) {
                // The offsets apply only when that slot is filled. With slot 1 empty, slot 2 draws
                // at (69,10) instead of (64,17).
                if (i == 1) {
                    x -= 5; y += 7;
                } else if (i == 2) {
                    x += 9;
                }
                drawItemIcon(pieceKinds[i + 3], x, y);
            }
        }
    }

    /** Draws the row end of the given kind and fills the rest out to the screen edge with its repeating pattern; y is where it is drawn. */
    private static void drawBorderRow(int kind, int left, int y) {
        // Every 10 steps of levelNumber picks one of three sprite sets, 10 indices apart.
        // levelNumber 1..10 gives set 1, 11..20 gives set 2, and 21..30 gives set 0.
        int tileSet = ((levelNumber - 1) / 10) % 3 + 1;
        tileSet %= 3;
        int previousTileSet = ((levelNumber - 2) / 10 % 3 + 1) % 3;
        // On screen 2 a set change takes effect only below the start of the second pass. Rows at
        // or above that boundary keep the previous set for one more step.
        if (tileSet != previousTileSet && 2 == screenId && y <= (boardScroll >> 10) + (128 + 14 * (edgeDepth + 1) - 2)) {
            tileSet = previousTileSet;
        }

        int rowBase = tileSet * 10;
        int step = 9;
        int anchor = 20;
        int transform = 0;
        int variant = 0;
        int shape = kind;
        // Kinds 1..6 use variant 0, 7..12 variant 1 and 13 and up variant 2. All share shape
        // (kind-1)%6+1.
        if (kind > 12) {
            shape = (kind - 1) % 6 + 1;
            variant = 2;
        } else if (kind > 6) {
            shape = (kind - 1) % 6 + 1;
            variant = 1;
        }

        // Shapes 4..6 draw shapes 1..3 mirrored, anchored on the other side, and fill towards the
        // right instead of the left.
        if (shape > 3) {
            shape -= 3;
            anchor = 24;
            step = -9;
            transform = 4;
        }
        int frame;
        switch(shape) {
            case 1:
                drawImage(rowBase + 293 + variant, left, y, anchor, transform);
                break;
            case 2:
                drawImage(rowBase + 299 + variant, left, y, anchor, transform);
                break;
            case 3:
                drawImage(rowBase + 301 + variant, left, y, anchor, transform);
                break;
            default:
                return;
        }

        if (partialFrame) {
            return;
        }

        int x;
        // The fill runs from the end piece outward in 9-pixel steps until it passes the screen
        // edge. A left piece at 20 fills at 11, 2 and -7.
        for(x = left - step; x >= -step && x <= 128 - step; x -= step) {
            // borderPattern is shared state, so the tile sequence depends on call order.
            // drawBorders reloads it before and after each pass so every frame repeats the same
            // border.
            frame = borderPattern % 3;
            borderPattern >>= 1;
            if (0 == borderPattern) {
                if (2 == screenId && previousBorder) {
                    borderPattern = previousBorderSeed;
                } else {
                    borderPattern = borderSeed;
                }
            }

            drawImage(rowBase + 296 + frame, x, y, anchor, transform);
        }

    }

    /** Draws the left and right border rows at the scroll position. */
    private static void drawBorders() {
        int rowCount = 0;
        borderPattern = borderSeed;
        int passes = 1;
        if (2 == screenId || runOver && !endlessGame) {
            passes = 2;
        }

        for(int pass = 0; pass < passes; ++pass) {
            // On screen 2 the first pass uses the alternate pattern and tables, and the second
            // pass uses the normal ones.
            if (0 == pass && 2 == screenId) {
                borderPattern = previousBorderSeed;
                previousBorder = true;
            }

            int topY = 3;
            while (topY + 10 > 0) {
                topY -= 14;
                // Pass 1 is drawn one pass height lower: 128+14*(edgeDepth+1)-2, which is 140 when
                // edgeDepth is 0. The loop adds exactly one cap row at y -11 above the first row.
                drawBorderRow(1, 20, topY + (boardScroll >> 10) + (128 + 14 * (edgeDepth + 1) - 2) * pass);
                drawBorderRow(4, 108, topY + (boardScroll >> 10) + (128 + 14 * (edgeDepth + 1) - 2) * pass);
                ++rowCount;
            }

            int leftX = 20;
            int rightX = 108;
            int rowY = 3;

            int row;
            int kind;
            for(row = 0; row < 8; ++row) {
                if (2 == screenId && 0 == pass) {
                    kind = prevLeftEdge[row];
                } else {
                    kind = leftEdge[row];
                }

                // A shape-3 piece steps the left edge 9 pixels outward before it is drawn, while a
                // shape-2 piece steps it back after drawing. The right edge mirrors this with
                // shapes 6 and 5.
                if ((kind - 1) % 6 + 1 == 3) {
                    leftX -= 9;
                }

                drawBorderRow(kind, leftX, rowY + (boardScroll >> 10) + (128 + 14 * (edgeDepth + 1) - 2) * pass);
                if ((kind - 1) % 6 + 1 == 2) {
                    leftX += 9;
                }

                if (2 == screenId && 0 == pass) {
                    kind = prevRightEdge[row];
                } else {
                    kind = rightEdge[row];
                }

                if ((kind - 1) % 6 + 1 == 6) {
                    rightX += 9;
                }

                drawBorderRow(kind, rightX, rowY + (boardScroll >> 10) + (128 + 14 * (edgeDepth + 1) - 2) * pass);
                if ((kind - 1) % 6 + 1 == 5) {
                    rightX -= 9;
                }

                rowY += 14;
                ++rowCount;
            }

            int passOffset = (128 + 14 * (edgeDepth + 1) - 2) * pass;

            int tail;
            // The tail rows walk both edges back to 20 and 108 so the next pass starts aligned.
            for(tail = 0; tail < edgeDepth + 1; ++tail) {
                if (20 == leftX) {
                    drawBorderRow(1, leftX, rowY + (boardScroll >> 10) + passOffset);
                } else if (20 < leftX) {
                    leftX -= 9;
                    drawBorderRow(3, leftX, rowY + (boardScroll >> 10) + passOffset);
                }

                if (108 == rightX) {
                    drawBorderRow(4, rightX, rowY + (boardScroll >> 10) + passOffset);
                } else if (108 > rightX) {
                    rightX += 9;
                    drawBorderRow(6, rightX, rowY + (boardScroll >> 10) + passOffset);
                }

                rowY += 14;
                ++rowCount;
            }

            borderPattern = borderSeed;
            previousBorder = false;
        }

        // boardScroll is kept in 1/1024-pixel units and only drops by 1000 when runOver is set
        // outside a load, because the decrement sits inside the short-circuited condition.
        // rowCount counts the rows of both passes, so rowCount*7 equals one pass height. With
        // edgeDepth 0 that is 20*7 = 140 = 128+14-2, so the wrap jumps exactly one pass and the loop
        // is seamless.
        if (runOver && !endlessGame && (-(boardScroll -= 1000) >= rowCount * 7 << 10)) {
            boardScroll += rowCount * 7 << 10;
        }

    }

    /** Draws an item icon; a negative kind draws its absolute value. */
    private static void drawItemIcon(int kind, int x, int y) {
        if (kind == 0) {
            return;
        }
        if (kind < 0) {
            kind = -kind;
        }
        if (kind < 9) {
            drawImage(kind + 265, x, y, 20, 0);
            return;
        }
        if (kind == 39) {
            drawImage(275, x, y, 20, 0);
            return;
        }
        if (kind < 33) {
            // Kinds 9..32 map to sprite kind+241 (kind 9 gives 250), with sprite 274 laid over it
            // 2 pixels in.
            drawImage(kind + 266 - 25, x, y, 20, 0);
            drawImage(274, x + 2, y + 2, 20, 0);
            return;
        }
        if (kind < 37) {
            switch (kind) {
                case 33: drawImage(50, x, y, 20, 0); return;
                case 34: drawImage(51, x, y, 20, 0); return;
                case 35: drawImage(52, x, y, 20, 0); return;
                case 36: drawImage(53, x, y, 20, 0); return;
                default: return;
            }
        }
        // Kinds above 992 pack a base icon and a level. Kind 993 gives sprite 266 at level 0, and
        // kind 1001 gives sprite 266 with level badge 277. The level-0 badge blinks with bit 8 of
        // accumulatedTime; higher levels always show it. Kinds 37, 38 and 40..992 draw nothing.
        if (kind > 992) {
            int level = (kind - 1000 - 1 + 8) / 8;
            int sub = kind - 1000 - 1 + 8;
            drawImage(sub % 8 + 266, x, y, 20, 0);
            if ((accumulatedTime >> 8 & 1) == 0 || level != 0) {
                drawImage(level + 276, x + 4, y + 4, 3, 0);
            }
        }
    }

    /** Draws every cell of cellGrid (16 cells a row). */
    private static void drawCellGrid() {
        for(int cell = 0; cell < 240; ++cell) {
            if (cellGrid[cell] != 0 && cellGrid[cell] != 100) {
                int kind = cellGrid[cell];
                int overlay = -1;
                boolean visible = true;
                int liftY = 0;
                int shiftX = 0;
                int savedAge = 0;
                // Values at or below -20000 carry a marker. While the age is still in -400..-1 the
                // kind is moved back into the -10000 band. An older age is reduced mod 400 only
                // for this draw, and savedAge is put back after the draw.
                if (kind <= -20000) {
                    kind += 20000;
                    savedAge = cellAges[cell];
                    if (cellAges[cell] >= -400) {
                        kind -= 10000;
                    } else {
                        cellAges[cell] = cellAges[cell] % 400;
                    }
                }

                if (cellAges[cell] < 0) {
                    // The assignment inside the test sets overlay for every age in -400..-1 as
                    // (6*(-age-1))/400 subtracted from 5. Age -1 gives 5, age -200 gives 3 and age
                    // -400 gives 0. Only ages down to -200 (overlay 3..5) enter this block.
                    if (cellAges[cell] >= -400 && (overlay = 5 - 6 * (-cellAges[cell] - 1) / 400) > 2) {
                        if (kind > -10000) {
                            // Kinds outside the -10000 band count the overlay the other way, 0..2
                            // instead of 5..3.
                            overlay = 5 - overlay;
                        }

                        if (cellGrid[cell] > -20000) {
                            visible = false;
                        } else if (savedAge >= -400 && 0 != savedAge) {
                            visible = false;
                        }
                    }

                    if (kind < 0) {
                        if (kind <= -10000) {
                            kind += 10000;
                            if (0 == kind) {
                                visible = false;
                            }
                        }

                        kind = -kind;
                    }
                } else if (kind > 0) {
                    liftY = cellAges[cell];
                    shiftX = cellSlide[cell];
                    if (cell < 96 && 39 != kind) {
                        // Jitter applies only to the first six rows, and never to kind 39. The
                        // divisors grow with the row: 56 and 36 on row 0, 91 and 81 on row 5.
                        // Lower rows therefore shake less.
                        liftY += (randomInt() % 7 - 7) * 150 / (7 * (8 + cell / 16));
                        shiftX += (randomInt() % 9 - 9) * 150 / (9 * (4 + cell / 16));
                    }
                }

                int y;
                int x;
                if (flooding) {
                    y = cellOffsetY + (cell >> 4) * 7 + (liftY >> 12) + boardY;
                    x = cellOffsetX + (cell & 15) * 9 / 2;
                } else {
                    // The column step is 9 half-pixels. A shiftX of 112 moves one whole column,
                    // and a liftY of 150 lifts one whole 7-pixel row. For example, column 3 with
                    // no shift lands 13 pixels right of cellOffsetX.
                    x = cellOffsetX + ((cell & 15) * 9 + shiftX * 9 / 112 >> 1);
                    y = cellOffsetY + (cell >> 4) * 7 - liftY * 7 / 150 + boardY;
                }

                if (visible) {
                    drawItemIcon(kind, x, y);
                }

                if (-1 != overlay) {
                    drawImage(overlay + 286, x + 4, y + 4, 3, 0);
                }

                if (cellAges[cell] < -400 && kind < 37 && kind >= 33 && !isFlickerOn()) {
                    drawImage(288, x + 4, y + 4, 3, 0);
                }

                if (cellGrid[cell] <= -20000) {
                    cellAges[cell] = savedAge;
                }
            }
        }

    }

    /** Draws the pieceKinds[0..2] icons at pieceCell and records the area to draw again. */
    private static void drawPiece() {
        if (dialogBelowText) return;
        if (-1 == pieceCell) return;

        if (partialFrame) {
            setClip(0, 0, 128, 128);
        }

        int rowStep = 0;
        // x is in half-pixels: (slideLag*9/32000 + 2*cellOffsetX + column*9) >> 1. cellOffsetX
        // 10, column 2 and slideLag 0 give 19.
        int offsetX = 9 * slideLag / 32000;
        int x = offsetX + (cellOffsetX << 1) + (pieceCell & 15) * 9 >> 1;

        for(int i = 0; i < 3; ++i) {
            if (pieceKinds[i] != 0) {
                // rowStep is kept from the last drawn slot. With slot 1 empty, slot 2 still uses
                // 17, and its x ends 9 right of the base, not 4.
                if (1 == i) {
                    rowStep = 15;
                    x -= 5;
                } else if (2 == i) {
                    rowStep = 17;
                    x += 9;
                }

                drawItemIcon(pieceKinds[i], x + 9 * pieceShift[i] / 150 / 2, 7 * pieceShift[i + 3] / 150 + cellOffsetY + (pieceCell + pieceDirection * rowStep >> 4) * 7 - 7 * fallProgress / 32000 + boardY);
            }
        }

        if (partialFrame) {
            // The clip is set to the previous dirty rectangle before it is overwritten with this
            // frame's rectangle.
            setClip(dirtyX, dirtyY, dirtyWidth, dirtyHeight);
            dirtyX = x - 9;
            if (pieceDirection == -1) {
                dirtyY = 7 * pieceShift[3] / 150 + cellOffsetY + (pieceCell + pieceDirection * rowStep >> 4) * 7 - 7 * fallProgress / 32000 + boardY;
            } else {
                dirtyY = 7 * pieceShift[3] / 150 + cellOffsetY + (pieceCell >> 4) * 7 - 7 * fallProgress / 32000 + boardY;
            }

            dirtyWidth = 18;
            dirtyHeight = 16;
        }

    }

    /** Lays out the credits (strings[123] with the total score) and empties pieceKinds. */
    private static void startCredits(boolean isLevelDialog) {
        hasDialog = false;
        String withScore = replaceParam(strings[123], formatNumberSeparated(totalScore, strings[22]), 1);
        String text = replaceParam(withScore, strings[112], 2);
        creditsLine = 0;
        endStage = 3;
        creditsY = 262144;

        for(int i = 0; i < 3; ++i) {
            pieceKinds[i] = 0;
            pieceKinds[i + 3] = 0;
        }

        fadeOutStep = 0;
        fadeOutTime = 0;
        layoutTextBox(3, text, 0, 0, 128, 128 + (fontHeight(3) << 1), 0, 0, 15, true);
    }

    private static void setHeaderText(String text) {
        hasHeaderText = true;
        headerText = text;
    }

    /** Opens a dialog: for screenId 23 a box of two numbers with their labels, else a paged box of text. */
    private static void openDialog(String text) {
        dialogAnimMode = 1;
        dialogFrame = 0;
        tallyDialog = false;
        compact = false;
        dialogBelowText = false;
        if (screenId == 23) {
            int valueWidth = textWidth(0, formatNumberSeparated(levelTotal, strings[22]));
            int otherValueWidth = textWidth(0, formatNumberSeparated(levelBonus, strings[22]));
            if (valueWidth < otherValueWidth) {
                valueWidth = otherValueWidth;
            }

            int labelWidth = textWidth(0, strings[116]);
            int otherLabelWidth = textWidth(0, strings[117]);
            if (labelWidth < otherLabelWidth) {
                labelWidth = otherLabelWidth;
            }

            if (labelWidth < valueWidth) {
                labelWidth = valueWidth;
            }

            tallyBoxWidth = labelWidth + 14;
            int fullHeight = 14 + (fontHeight(3) << 2);
            // The usable height is the band between y 30 and one font line plus 2 above the
            // bottom. compact is set when four lines do not fit there.
            if (128 - fontHeight(3) - 2 - 30 < fullHeight) {
                compact = true;
            }

            tallyBoxWidth = labelWidth + 14;
            tallyBoxWidth += 16;
            // Extra margin is added only while the box stays 10 pixels narrower than the screen. A
            // label 60 wide gives 90, and then 104.
            if (tallyBoxWidth + 10 < 128) {
                tallyBoxWidth += 14;
            }

            tallyBoxX = (128 - tallyBoxWidth) / 2;
            if (hasHeaderText && 128 - fontHeight(3) - 2 - 30 > 14 + fontHeight(3) * 5) {
                tallyBoxHeight = 14 + fontHeight(3) * 5;
            } else if (!compact) {
                tallyBoxHeight = 14 + (fontHeight(3) << 2);
            } else {
                tallyBoxHeight = 14 + (fontHeight(3) << 1);
            }

            tallyBoxY = 30 + (128 - fontHeight(3) - 2 - 30 >> 1) - tallyBoxHeight / 2;
            tallyTextGap = 7;
            bonusTextY = 54;
            if (!compact) {
                bonusTextX = tallyBoxY + fontHeight(3) * 3 + fontHeight(3) / 2;
            } else {
                bonusTextX = tallyBoxY + fontHeight(3) + fontHeight(3) / 2;
            }

            dialogTop = tallyBoxY;
            dialogAnimMode = 2;
            shownLevelTotal = levelTotal;
            tallyDialog = true;
        }

        if (!tallyDialog) {
            if (hasHeaderText) {
                text = new StringBuffer().append(headerText).append("\n\n").append(text).toString();
            }

            int boxHeight = 128 - fontHeight(3) - 2 - 30;
            int minHeight = (fontHeight(3) << 1) + 14 + 18 + 8;
            // The page box never drops below two text lines plus 40 pixels of frame.
            if (boxHeight < minHeight) {
                boxHeight = minHeight;
            }

            layoutTextBox(3, text, 4, 30, 120, boxHeight, 8, 16, 11, true);
            setTextFocus(-1, true);
            dialogTop = 30 + (128 - fontHeight(3) - 2 - 30 >> 1) - areaHeight / 2;
            dialogAnimMode = 2;
            moveTextTo(12, dialogTop);
        }

        hasDialog = true;
        pendingPopup = true;
        dialogAnimTime = 0;
        dialogState = 1;
    }

    private static void closeDialog() {
        hasDialog = false;
        dialogBelowText = false;
        hasHeaderText = false;
        dialogAnimTime = -1;
        dialogFrame = 0;
        setTextFocus(0, true);
        overlayRemoved = true;
    }

    /** Draws a dialog frame: corners 12 top left, 13 top right, 14 bottom right, 15 bottom left; edges 16/18 top/bottom, 17/19 left/right; 20 the background tile. */
    private static void drawPanel(int x, int y, int width, int height) {
        // Page boxes with at most one extra line shrink by 9 pixels at top and bottom.
        if (!tallyDialog && textPageCount <= 1) {
            y += 9;
            height -= 18;
        }

        drawImage(12, x, y, 20, 0);
        drawImage(13, x + width, y, 24, 0);
        drawImage(14, x + width, y + height, 40, 0);
        drawImage(15, x, y + height, 36, 0);
        // The edge runs are clipped between the corners so the 7-pixel tiles do not draw over
        // them.
        setClip(x + 7, y, width - 14, height);

        int pos;
        for(pos = x + 7; pos < x + width - 7; pos += 7) {
            drawImage(16, pos, y, 20, 0);
            drawImage(18, pos, y + height, 36, 0);
        }

        setClip(0, y, 128, height);
        setClip(x, y + 7, width, height - 14);

        for(pos = y + 7; pos < y + height - 7; pos += 7) {
            drawImage(17, x, pos, 20, 0);
            drawImage(19, x + width, pos, 24, 0);
        }

        setClip(x + 7, y + 7, width - 14, height - 14);

        for(pos = x; pos < x + width; pos += 7) {
            for(int tileY = y; tileY < y + height; tileY += 7) {
                drawImage(20, pos, tileY, 20, 0);
            }
        }
        setClip(0, 0, 128, 128);
        if (!tallyDialog) {
            boolean hasPrev = false;
            if (pageIndex > 0) {
                hasPrev = true;
            }

            boolean hasNext = false;
            if (pageIndex < pageCount - 1) {
                hasNext = true;
            }

            drawScrollArrows(hasPrev, hasNext);
        }

    }

    /** Draws the open dialog's frame and contents, and the soft keys. */
    private static void drawOverlay() {
        if (!hasDialog) {
            return;
        }

        int rightKey = -1;
        if (tallyDialog) {
            drawPanel(tallyBoxX, dialogTop, tallyBoxWidth, tallyBoxHeight);
        } else if (pendingPopup) {
            drawPanel(areaX, areaY, areaWidth, areaHeight);
        }

        newWorldTextY = 1048576;
        if (tallyDialog) {
            int textY = dialogTop + tallyTextGap;
            if (!compact) {
                int line = 0;
                if (hasHeaderText && 128 - fontHeight(3) - 2 - 30 > 14 + fontHeight(3) * 5) {
                    String title = strings[130];
                    drawText(3, title, 64, textY + 0 * fontHeight(3), 17);
                    ++line;
                }

                drawText(3, strings[116], 64, textY + line++ * fontHeight(3), 17);
                drawText(3, formatNumberSeparated(shownLevelTotal, strings[22]), 64, textY + line++ * fontHeight(3), 17);
                drawText(3, strings[117], 64, textY + line++ * fontHeight(3), 17);
                drawText(3, formatNumberSeparated(bonusPoints, strings[22]), 64, textY + line * fontHeight(3), 17);
            } else {
                drawText(3, strings[117], 64, textY, 17);
                drawText(3, formatNumberSeparated(bonusPoints, strings[22]), 64, textY + fontHeight(3), 17);
            }
        } else {
            drawTextPage(textFont, anchorX, anchorY, pageIndex);
        }

        int leftKey;
        if (12 == screenId && !endlessGame) {
            leftKey = 102;
            rightKey = 103;
        } else if (screenId >= 19 && screenId <= 22) {
            leftKey = 113;
        } else {
            leftKey = 49;
        }

        drawSoftkeys(leftKey, rightKey);
    }

    private static void saveGame() {
        // A save is skipped while endlessGame is set.
        if (endlessGame) return;
        try {
            saveBytesOut = new ByteArrayOutputStream();
            saveDataOut = new DataOutputStream(saveBytesOut);
            // Record layout is eight ints followed by 240 cell ints, 32 + 960 = 992 bytes;
            // loadGame reads the same fields in the same order, so both must change together.
            saveDataOut.writeInt(totalScore);
            saveDataOut.writeInt(levelNumber);
            saveDataOut.writeInt(difficulty);
            saveDataOut.writeInt(worldPoints);
            saveDataOut.writeInt(levelTotal);
            saveDataOut.writeInt(streakCount);
            saveDataOut.writeInt(runStartLevel);
            saveDataOut.writeInt(barValue);
            // negative cells are stored as empty
            for (int i = 0; i < 240; i++) {
                if (cellGrid[i] < 0) saveDataOut.writeInt(0);
                else saveDataOut.writeInt(cellGrid[i]);
            }
        } catch (Exception e) {
            // A record that could not be written whole is not stored, and the last save stays.
            return;
        }
        byte[] data = saveBytesOut.toByteArray();
        saveBytesOut = null;
        saveDataOut = null;
        saveRecord("savegame", data);
        // Flag 36 marks that a saved game exists; clearSaveFlag resets it.
        optionBytes[36] = 1;
        // Only the low 8 bits of levelNumber fit in this flag byte.
        optionBytes[35] = (byte) levelNumber;
        saveOptions();
        updateOptionFlags();
    }

    private static boolean loadGame() {
        byte[] data = loadRecord("savegame");
        // False when no record exists or it does not read back whole.
        if (data == null) return false;
        try {
            saveBytesIn = new ByteArrayInputStream(data);
            saveDataIn = new DataInputStream(saveBytesIn);
            // Must mirror the write order in saveGame.
            totalScore = saveDataIn.readInt();
            levelNumber = saveDataIn.readInt();
            difficulty = saveDataIn.readInt();
            worldPoints = saveDataIn.readInt();
            levelTotal = saveDataIn.readInt();
            streakCount = saveDataIn.readInt();
            runStartLevel = saveDataIn.readInt();
            barValue = saveDataIn.readInt();
            for (int i = 0; i < 240; i++) cellGrid[i] = saveDataIn.readInt();
            saveBytesIn = null;
            saveDataIn = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void clearSaveFlag() {
        optionBytes[36] = 0;
        updateOptionFlags();
    }

    private static void drawLoadingScreen() {
        if (shortLoadingCycle) {
            // loadingFrame values 0 to 2 give one to three dots; any other value draws none.
            String dots = "";
            switch (loadingFrame) {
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
            graphics.setColor(0x0F6BB4);
            graphics.fillRect(0, 0, 128, 128);
            // Half the width of the label with all three dots, so the label stays put while the
            // dots grow.
            int w = textWidth(3, strings[19] + "...") >> 1;
            drawText(3, strings[19], 64 - w, 64, 36);
            drawText(3, dots, 64 - w + textWidth(3, strings[19]), 64, 36);
        } else {
            graphics.setColor(0x0F6BB4);
            graphics.fillRect(0, 0, 128, 128);
            // row of five squares, the current one and its neighbours highlighted
            for (int i = 0; i < 5; i++) {
                if (i == loadingFrame) {
                    graphics.setColor(0xF7D384);
                } else {
                    if (i - 1 == loadingFrame || i + 1 == loadingFrame) {
                        graphics.setColor(0xF1A855);
                    } else {
                        graphics.setColor(0xEC7E26);
                    }
                }
                // Eight-pixel squares on a 12-pixel pitch centred on x = 64: i = 0 starts at 36, i
                // = 4 at 84.
                graphics.fillRect(64 + (i - 2) * 12 - 4, 60, 8, 8);
            }
        }
    }

    public GameCanvas() {
    }

    public GameCanvas(MainMidlet hostMidlet) {
        host = hostMidlet;
        instance = this;
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}

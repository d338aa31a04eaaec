import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class GameCanvas
extends FullCanvas
implements Runnable {
    private static short[][] tileRows;
    private static short[][] spriteRows = new short[323][];
    private static int mode = 0;
    private static int phase = 0;
    private static int frameStep = 1;
    private static boolean[] keyDown;
    private static Sound[] sounds;
    private static int soundId;
    private static boolean paused = false;
    private static Font font = Font.getFont(64, 0, 16);
    private static int cachedFontKey = -1;
    private static int cachedFontVersion = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int startMarker;
    private static int accumulatedTime;
    private static int frameDelta;
    private static int blinkTimer;
    private static int clockMillis;
    private static int cursorY;
    private static int startTime;
    private static byte[] achievementFlags;
    private static byte[] dataBlock;
    private static short[] indexTable;
    private static int[] dataOffsets;
    private static boolean soundOn;
    private static boolean alternateMode;
    private static boolean fireHeld;
    private static DataInputStream dataStream;
    private static boolean firstRun = true;
    private static long lastFrameTime = 0L;
    private static int[] intSlots = new int[20];
    private static boolean[] unlockedFlags = new boolean[80];
    private static boolean[] choiceValid = new boolean[20];
    private static boolean keyEventsPending;
    private static boolean dirtyFlag;
    private static boolean hasCustomBox;
    private static boolean frameSkip;
    private static boolean gameOver;
    private static boolean firstFrame;
    private static boolean justResumed;
    public static Thread gameThread;
    private static GameCanvas instance;
    private static boolean loading;
    private static boolean hasBackKey;
    private static boolean backKeyHandled;
    private static boolean keyDone;
    private static boolean exitRequested;
    private static String pendingText;
    private static int[] itemIndexes = new int[20];
    private static int curSlot;
    private static int cursorX;
    private static int cursorBank;
    private static int cellSize;
    private static int dialogScroll;
    private static int dragMode;
    private static int selectedIndex;
    private static int columnCount;
    private static int comboCount;
    private static int listOffset;
    private static int hitCount;
    private static int focusIndex;
    private static int hudX;
    private static short[] backBuffer = new short[210];
    private static int rowCount;
    private static int textX;
    private static int maxStage;
    private static int lineCount;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static String levelName;
    private static boolean messageCenter;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxAnchorX;
    private static int boxAnchorY;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int anchorX;
    private static int anchorY;
    private static boolean active;
    private static boolean introDone;
    private static int activeSlot2;
    private static boolean confirmPending2;
    private static int startLevel;
    private static int activeSlot;
    private static int activeIndex;
    private static boolean bonusSpawned;
    private static int[] pickupTable;
    private static int slotCount;
    private static int revealCount;
    private static int revealTimer;
    private static int fadeLevel;
    private static int fadeDuration;
    private static int fadeColorA;
    private static int fadeColorB;
    private static int baseColorA;
    private static int baseColorB;
    private static int fadeMode;
    private static int bannerTimer;
    private static int bannerBlink;
    private static int bannerSprite;
    private static int bannerItem;
    private static int bannerScale;
    private static int[] scorePopups;
    private static int popupCount;
    private static int bonusIndex;
    private static int flashTimer;
    private static boolean bonusActive;
    private static boolean flooding;
    private static int maxHealth;
    private static int pendingDamage;
    private static int timeBonus;
    private static int remainingTarget;
    private static int scoreTotal;
    private static int levelPoints;
    private static int score;
    private static int level;
    private static int[] cellGrid;
    private static int[] cellAges;
    private static int[] cellFlags;
    private static boolean[] achievementUnlocked;
    private static int[] nextPieces;
    private static int[] despawnTable;
    private static int[] colorPool;
    private static int pendingAchievements;
    private static int colorCount;
    private static int difficulty;
    private static int gridPos;
    private static int fallCounter;
    private static int slideOffset;
    private static int pieceOrientation;
    private static int gameMode;
    private static int screenId;
    private static int fallSpeed;
    private static int baseFallSpeed;
    private static boolean pauseRequested;
    private static boolean endlessMode;
    private static int playTime;
    private static int levelBumps;
    private static int[] pieceTypesA;
    private static int[] rotationsB;
    private static int[] bottomRowTiles;
    private static int[] bottomRowAlt;
    private static int cameraX;
    private static int firstLevel;
    private static int bannerAchievement;
    private static boolean goBack;
    private static int lastInputTime;
    private static int hitCounter;
    private static int damageProgress;
    private static int drainAmount;
    private static int tallyDelay;
    private static boolean healthDepleted;
    private static byte[] frameBuffer;
    private static int damageStartTime;
    private static boolean fullRedraw;
    private static int arrowY;
    private static boolean locked;
    private static boolean matchedThisDrop;
    private static int chainCount;
    private static int scoreAccumulator;
    private static int chainFlashTimer;
    private static boolean extraSpawnPending;
    private static boolean extraSpawnDone;
    private static int riseDelay;
    private static byte levelEndState;
    private static int[] hits;
    private static byte[] clearedColors;
    private static byte matchedColor;
    private static boolean specialTriggered;
    private static int lastPieceCell;
    private static int avgX;
    private static int avgY;
    private static int fadeTimer;
    private static int fadeColorTop;
    private static int fadeColorBottom;
    private static int cellOffsetX;
    private static int cellOffsetY;
    private static int scrollPosition;
    private static int boardOffsetY;
    private static int channelIndex;
    private static int chainDisplay;
    private static int chainDisplayMax;
    private static int health;
    private static int healthBarWidth;
    private static int centerX;
    private static int centerY;
    private static int flyFromX;
    private static int flyFromY;
    private static int panelOffsetX;
    private static int panelOffsetY;
    private static int chainFadeTimer;
    private static int alertLevel;
    private static int alertOffset;
    private static int alertStep;
    private static int alertAcc;
    private static int[] ballPositions;
    private static int ballsLeft;
    private static int messageY;
    private static int messageTimer;
    private static int flyX;
    private static int flyY;
    private static int flyTimer;
    private static boolean popupRemoved;
    private static int scrolledLines;
    private static boolean hasDialog;

    public final void run() {
        soundOn = false;
        hitCount = -1;
        dirtyFlag = true;
        focusIndex = 0;
        try {
            // The reads must follow the file layout: 1564 bytes, then 1310 shorts, then 235 ints.
            // An IOException stops the rest, leaves the later arrays partly filled and skips
            // closeStream.
            openResource("i", 0L);
            dataBlock = new byte[1564];
            readFully(0, 1564, dataBlock);

            indexTable = new short[1310];
            for (int n = 0; n < 1310; n++) {
                indexTable[n] = dataStream.readShort();
            }

            dataOffsets = new int[235];
            for (int n = 0; n < 235; n++) {
                dataOffsets[n] = dataStream.readInt();
            }
            closeStream();
        } catch (IOException ioException) {}

        // soundOn was cleared just above, so this setup runs on every call of run().
        if (!soundOn) {
            startTime = (int) System.currentTimeMillis();
            startMarker = 0;
            clockMillis = 0;
            cursorY = 0;
            resetTimer();
            // stored options: fall back to defaults when missing or malformed
            if ((achievementFlags = loadRecord("ropt")) == null || achievementFlags.length != 37) {
                // A missing record, or one that is not exactly 37 bytes, is replaced by defaults.
                achievementFlags = new byte[37];
                for (int n = 0; n < 37; n++) {
                    achievementFlags[n] = 0;
                }
                achievementFlags[0] = 1;
                achievementFlags[1] = 1;
            }
            // Byte 0 is cleared on every start, whether it came from defaults or the stored
            // record.
            achievementFlags[0] = 0;
            hasBackKey = true;
            dragMode = -1;
            keyDone = false;
            exitRequested = false;
            cellSize = -1;
            selectedIndex = -1;
            comboCount = -1;
            backKeyHandled = false;
            savedMarker = startMarker;
            scoreTotal = 0;
            levelPoints = 0;
            level = 0;
            score = 0;
            screenId = 0;
            lastInputTime = 0;
            goBack = false;
            difficulty = 1;
            cameraX = 0;
            tallyDelay = 0;
            bannerAchievement = -1;
            matchedThisDrop = false;
            hasDialog = false;
            menuConfirm = false;
            menuVisible = true;
            loadStrings(0);
            soundOn = true;
            loadSpriteGroup(0);
            alternateMode = true;
        }

        hasCustomBox = false;
        frameSkip = false;
        gameOver = false;
        firstFrame = false;
        justResumed = true;
        active = false;
        fireHeld = false;
        enterMenu();
        clearKeyQueue();

        while (gameThread != null) {
            updateTimer();

            // The backlight is refreshed every 3000 ms of clock time.
            if (clockMillis - lastFrameTime >= 3000L) {
                updateBacklight();
                lastFrameTime = clockMillis;
            }

            processKeyQueue();

            // While active, nothing updates, but a frame is still drawn.
            if (active) {
                justResumed = false;
                firstFrame = true;
            } else if (frameSkip) {
                boolean stayInGame;
                if (introDone) {
                    stayInGame = false;
                } else {
                    if (confirmPending2) {
                        fullRedraw = true;
                        commitPending();
                        confirmPending2 = false;
                    }

                    if (flyTimer > -1) {
                        // The fly animation takes 512 ms, moving x from flyFromX to 128 and y from
                        // 0 to flyFromY.
                        if ((flyTimer += frameDelta) > 512) {
                            flyTimer = -1;
                        } else {
                            flyX = lerp(flyFromX, 128, flyTimer, 512);
                            flyY = lerp(0, flyFromY, flyTimer, 512);
                        }
                    }

                    // pickupTable holds three slots of (type, x, y). Type -1 means free, above 0
                    // means waiting to start, and 0 counts as neither. Only the first waiting slot
                    // starts in a frame.
                    if (screenId != 28 && slotCount > 0 && bonusIndex == -1 && levelEndState == 0) {
                        for (int i = 0; i < 9; i += 3) {
                            if (pickupTable[i] > 0) {
                                activeSlot = i / 3;
                                // Pickup types are 33..36, so the index here is 0..3.
                                activeIndex = pickupTable[i] - 33;
                                int off2 = 60;
                                int off3 = 10;
                                // Each slot flies to its own target: slot 0 to (60,10), slot 1 to
                                // (56,17) and slot 2 to (64,17).
                                if (i / 3 == 1) {
                                    off2 -= 4;
                                    off3 += 7;
                                } else if (i / 3 == 2) {
                                    off2 += 4;
                                    off3 += 7;
                                }
                                screenId = 25;
                                initMotion(pickupTable[i + 1], pickupTable[i + 2], off2, off3, pickupTable[i]);
                                break;
                            }
                        }
                    }

                    // The banner shows the lowest pending achievement index and runs for 3000 ms.
                    if (bannerTimer == 0 && pendingAchievements > 0) {
                        for (int i = 0; i < 19; i++) {
                            if (achievementUnlocked[i]) {
                                bannerAchievement = i;
                                achievementUnlocked[i] = false;
                                break;
                            }
                        }
                        pendingAchievements--;
                        triggerEffect(3);
                        bannerTimer = 3000;
                        bannerSprite = 23;
                        bannerItem = bannerAchievement;
                        bannerScale = 262144;
                        bannerBlink = 0;
                    } else {
                        if (!hasDialog && endlessMode && bannerTimer < 1 && !flooding) {
                            playTime += frameDelta;
                            unlockBonus(30, playTime);
                            unlockBonus(31, playTime);

                            // every 15 seconds: every fourth step adds a colour, the others speed up the fall
                            if ((levelBumps + 1) * 15000 < playTime) {
                                // One bump happens per 15000 ms of play, at most one per frame.
                                // Bumps 4, 8 and 12 add a colour, and every other bump adds 4 to
                                // the fall speed.
                                if (++levelBumps <= 12 && (levelBumps & 3) == 0) {
                                    colorCount++;
                                    // colorPool holds 8 entries, and here colorCount grows by at
                                    // most three.
                                    for (int i = 0; i < colorCount; i++) {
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
                                            cellFlags[cell] = 8;
                                            break;
                                        }
                                        // In this mode cellAges is a position in 1/4096 px and
                                        // cellFlags a speed growing by 160 per step. A cell is
                                        // removed once it falls past y 128.
                                        cellFlags[cell] += 160;
                                        cellAges[cell] += cellFlags[cell] * 20;
                                        if (cellOffsetY + (cell >> 4) * 7 + (cellAges[cell] >> 12) + boardOffsetY > 128) {
                                            cellGrid[cell] = 0;
                                            cellAges[cell] = 0;
                                        }
                                    }
                                }
                            }
                        }

                        if (fadeTimer > 0) {
                            fadeTimer -= frameDelta;
                            if (fadeMode != 2) {
                                // In every mode but 2 this is a triangle: fadeLevel is 256 at the
                                // start, 0 at the midpoint and 256 again at the end. The colour
                                // therefore reaches the fade colour halfway and comes back.
                                // fadeDuration must be at least 2, or the division by
                                // fadeDuration>>1 throws.
                                if (fadeTimer < fadeDuration >> 1) {
                                    fadeLevel = -(256 * (fadeTimer - (fadeDuration >> 1)) / (fadeDuration >> 1));
                                } else {
                                    fadeLevel = 256 * (fadeTimer - (fadeDuration >> 1)) / (fadeDuration >> 1);
                                }
                            } else {
                                // Mode 2 is a one-way ramp: fadeLevel equals
                                // 256*fadeTimer/fadeDuration, going from 256 to 0 and ending on
                                // the fade colour. fadeDuration must be nonzero.
                                fadeLevel = 256 - 256 * (fadeDuration - fadeTimer) / fadeDuration;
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
                            fadeColorTop = ((baseColorA & 0xff00ff) * (256 - (strength * (256 - fadeLevel) >> 8))
                                    + (fadeColorA & 0xff00ff) * (strength * (256 - fadeLevel) >> 8) & ~0xff00ff | (baseColorA & 0xff00)
                                    * (256 - (strength * (256 - fadeLevel) >> 8)) + (fadeColorA & 0xff00) * (strength * (256 - fadeLevel) >> 8) & 0xff0000)
                                    >> 8;
                            fadeColorBottom = ((baseColorB & 0xff00ff) * (256 - (strength * (256 - fadeLevel) >> 8))
                                    + (fadeColorB & 0xff00ff) * (strength * (256 - fadeLevel) >> 8) & ~0xff00ff | (baseColorB & 0xff00)
                                    * (256 - (strength * (256 - fadeLevel) >> 8)) + (fadeColorB & 0xff00) * (strength * (256 - fadeLevel) >> 8) & 0xff0000)
                                    >> 8;

                            if (fadeTimer < 1) {
                                fadeTimer = 0;
                                if (bannerTimer > 0) {
                                    triggerEffect(3);
                                }
                            }

                            if (fadeTimer < 1) {
                                fadeTimer = 0;
                                if (alertLevel > 0) {
                                    triggerEffect(4);
                                }
                                if (screenId == 12) {
                                    triggerEffect(5);
                                }
                            }
                        }

                        if (chainFadeTimer > 0) {
                            // The chain display shrinks linearly from chainDisplayMax to 0 over
                            // 1024 ms.
                            if ((chainDisplay = (chainFadeTimer -= frameDelta) * chainDisplayMax / 1024) < 1) {
                                chainDisplay = 0;
                            }
                            if (chainFadeTimer < 1) {
                                chainFadeTimer = 0;
                                chainDisplay = 0;
                            }
                        }

                        // The bonus lasts 768 ms, counted from the moment flashTimer was reset.
                        if (bonusActive && (flashTimer += frameDelta) >= 768) {
                            updateCooldowns(false);
                        }

                        if (chainFlashTimer > 0 && (chainFlashTimer -= frameDelta) < 1) {
                            chainFlashTimer = 0;
                        }

                        boardUpdate: {
                            if (bannerTimer < 1 && !hasDialog && (screenId == 0 || screenId == 25) && levelEndState == 0) {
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

                                    locked = true;
                                }

                                // Input is read only while a piece is falling and not settling.
                                // Side moves wait until the previous slide has finished.
                                if (!locked && gridPos > -1) {
                                    if (slideOffset == 0) {
                                        if (isKeyHeld(131076)) {
                                            moveLeft();
                                        } else if (isKeyHeld(131078)) {
                                            moveRight();
                                        }
                                    }

                                    if (isKeyHeld(131074)) {
                                        pauseRequested = true;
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

                                if (gridPos != -1) {
                                    if (pauseRequested) {
                                        fallSpeed += frameDelta << 1;
                                    }

                                    // Each of the six timers counts toward 0 from whichever side
                                    // it is on and stops at exactly 0.
                                    for (int i = 0; i < 6; i++) {
                                        if (despawnTable[i] < 0) {
                                            despawnTable[i] += frameDelta;
                                            if (despawnTable[i] >= 0) {
                                                despawnTable[i] = 0;
                                            }
                                        } else if (despawnTable[i] > 0) {
                                            despawnTable[i] -= frameDelta;
                                            if (despawnTable[i] <= 0) {
                                                despawnTable[i] = 0;
                                            }
                                        }
                                    }

                                    if (slideOffset > 0) {
                                        // At 384 per ms the slide offset returns to 0 from either
                                        // side.
                                        if ((slideOffset -= frameDelta * 384) < 0) {
                                            slideOffset = 0;
                                        }
                                    } else if (slideOffset < 0 && (slideOffset += frameDelta * 384) > 0) {
                                        slideOffset = 0;
                                    }

                                    int divisor;
                                    // The divisor only exceeds 1 for long frames: frameDelta*384
                                    // must reach 64000, so frameDelta must be at least 167 ms to
                                    // give 2. This halves the fall for that frame.
                                    if ((divisor = frameDelta * 384 / 32000) < 1) {
                                        divisor = 1;
                                    }

                                    // fallCounter uses 32000 per row. The while loop below can
                                    // move the piece several rows in one frame when
                                    // fallSpeed*frameDelta is large.
                                    fallCounter -= frameDelta * fallSpeed / divisor;

                                    while (fallCounter <= 0) {
                                        fallCounter += 32000;

                                        // gridPos is moved down one row (16 cells) before the
                                        // test. If the move is blocked and no slide applies, it is
                                        // moved back up before the piece is written.
                                        if (isBlocked(gridPos += 16)) {
                                            // landing: try sliding off to a free side first
                                            if (!pauseRequested && !isBlocked(gridPos - 1)) {
                                                // When a slide succeeds, gridPos stays one row lower
                                                // and one column to the side. slideOffset holds the
                                                // visual lag, and it decays by 384 per ms, so a full
                                                // 32000 is gone after about 84 ms.
                                                slideOffset += 32000;
                                                gridPos--;
                                                continue;
                                            }
                                            if (!pauseRequested && !isBlocked(gridPos + 1)) {
                                                slideOffset -= 32000;
                                                gridPos++;
                                                continue;
                                            }

                                            gridPos -= 16;
                                            // The piece is three cells. With orientation 1 the two
                                            // side cells sit one row below, one column left (+15)
                                            // and one column right (+17). With orientation -1 they
                                            // sit one row above, at -15 (right) and -17 (left).
                                            // The colour swap below keeps nextPieces[1] on the
                                            // left and nextPieces[2] on the right either way.
                                            cellGrid[gridPos] = nextPieces[0];
                                            // The remaining slide is passed to each cell as a
                                            // value up to ±112, which the settle pass counts back
                                            // to 0 by frameDelta per frame.
                                            cellFlags[gridPos] = slideOffset * 112 / 32000;
                                            cellAges[gridPos] = 0;
                                            cellFlags[gridPos + pieceOrientation * 15] = slideOffset * 112 / 32000;
                                            cellAges[gridPos + pieceOrientation * 15] = 0;
                                            cellFlags[gridPos + pieceOrientation * 17] = slideOffset * 112 / 32000;
                                            cellAges[gridPos + pieceOrientation * 17] = 0;

                                            if (pieceOrientation == -1) {
                                                cellGrid[gridPos + pieceOrientation * 15] = nextPieces[2];
                                                cellGrid[gridPos + pieceOrientation * 17] = nextPieces[1];
                                            } else {
                                                cellGrid[gridPos + pieceOrientation * 15] = nextPieces[1];
                                                cellGrid[gridPos + pieceOrientation * 17] = nextPieces[2];
                                            }

                                            lastPieceCell = gridPos;
                                            gridPos = -1;
                                            locked = true;
                                            break;
                                        }
                                    }
                                }

                                if (locked) {
                                    locked = false;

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
                                                locked = true;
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
                                                locked = true;

                                                // Specials 34 and 35 go off 200 ms before their
                                                // delay ends, instead of at 0.
                                                if (cellAges[i] >= 0 || cellGrid[i] > 33 && cellGrid[i] < 37 && cellAges[i] >= -200) {
                                                    clearedCount++;
                                                    sumX += cellOffsetX + ((i & 0xf) << 2) + 4;
                                                    sumY += cellOffsetY + (i >> 4) * 7 + boardOffsetY + 4;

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
                                                        if (gameMode == 2) {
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
                                                                    for (; round < 8 && (matchedColor = clearedColors[0]) != 0; round++) {
                                                                        for (int q = 0; q < 7; q++) {
                                                                            clearedColors[q] = clearedColors[q + 1];
                                                                        }
                                                                        for (int cell = 0; cell < 240; cell++) {
                                                                            // The colour of a value below 33 is (v-1)%8+1, so
                                                                            // for example 3, 11 and 19 all match colour 3.
                                                                            if (abs(cellGrid[cell]) > 0 && abs(cellGrid[cell]) < 33
                                                                                    && (abs(cellGrid[cell]) - 1) % 8 == matchedColor - 1) {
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

                                                        if (gameMode == 2) {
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
                                                        sumY -= cellOffsetY + (i >> 4) * 7 + boardOffsetY + 4;
                                                    }

                                                    // The +1 makes damageStartTime nonzero even when
                                                    // accumulatedTime is 0, because 0 means "not
                                                    // scheduled".
                                                    if (!endlessMode && !healthDepleted && damageStartTime == 0) {
                                                        damageStartTime = accumulatedTime + 1;
                                                    }

                                                    if (clearCell != 0) {
                                                        cellAges[i] = 0;
                                                        cellFlags[i] = 0;
                                                        cellGrid[i] = 0;
                                                    }
                                                }
                                            }

                                            if (cellFlags[i] > 0 && waiting == 0) {
                                                cellFlags[i] -= frameDelta;
                                                locked = true;
                                                if (cellFlags[i] < 0) {
                                                    cellFlags[i] = 0;
                                                }
                                            } else if (cellFlags[i] < 0 && waiting == 0) {
                                                cellFlags[i] += frameDelta;
                                                locked = true;
                                                if (cellFlags[i] > 0) {
                                                    cellFlags[i] = 0;
                                                }
                                            }

                                            // settled cell: let it fall straight, then diagonally
                                            if (cellAges[i] == 0 && cellFlags[i] == 0 && cellGrid[i] != 0 && waiting == 0) {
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
                                            if (!specialTriggered && clearedCount >= 5 && slotCount < 3) {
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
                                                if (endlessMode) {
                                                    if (achievementFlags[10] == 0) {
                                                        break bonusCheck;
                                                    }
                                                    if (achievementFlags[10] <= bonusType) {
                                                        bonusType = achievementFlags[10] - 1;
                                                    }
                                                }

                                                for (int s = 0; s < 9; s += 3) {
                                                    if (pickupTable[s] == -1) {
                                                        bonusSpawned = true;
                                                        pickupTable[s] = bonusType + 33;
                                                        pickupTable[s + 1] = avgX;
                                                        pickupTable[s + 2] = avgY;
                                                        slotCount++;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        if ((remainingTarget -= clearedCount) < 1) {
                                            remainingTarget = 0;
                                        }
                                        pendingDamage += clearedCount;

                                        // For example, 4 cells at chain 1 and difficulty 2 give
                                        // 4*20*1*2 = 160 points.
                                        int points = clearedCount * 20 * chainCount * difficulty;
                                        score += points;
                                        scoreAccumulator += score * 5;
                                        int popupX = sumX / clearedCount;
                                        int popupY = sumY / clearedCount;
                                        int popupValue = points;
                                        // Popups are stored field-major: slot p holds the timer at
                                        // p, x<<16 at p+20, y<<16 at p+40, the value at p+60, and
                                        // start x and start y at p+100 and p+120. When all 20
                                        // slots are full, the popup is dropped.
                                        if (popupCount != 20) {
                                            if (healthDepleted) {
                                                popupValue = 0;
                                            }
                                            scorePopups[popupCount] = 1500;
                                            scorePopups[popupCount + 20] = popupX << 16;
                                            scorePopups[popupCount + 40] = popupY << 16;
                                            scorePopups[popupCount + 60] = popupValue;
                                            scorePopups[popupCount + 80] = 0;
                                            scorePopups[popupCount + 100] = popupX << 16;
                                            scorePopups[popupCount + 120] = popupY << 16;
                                            popupCount++;
                                        }

                                        // total cleared cells, kept big-endian in the options record
                                        int totalCleared = clearedCount + ((achievementFlags[12] & 0xff) << 24 | (achievementFlags[13] & 0xff) << 16
                                                | (achievementFlags[14] & 0xff) << 8 | achievementFlags[15] & 0xff);
                                        // Bytes 12..15 of the 37-byte options record hold the
                                        // total, most significant byte first.
                                        achievementFlags[12] = (byte) (totalCleared >> 24);
                                        achievementFlags[13] = (byte) (totalCleared >> 16);
                                        achievementFlags[14] = (byte) (totalCleared >> 8);
                                        achievementFlags[15] = (byte) totalCleared;
                                        unlockBonus(32, totalCleared);
                                        unlockBonus(33, totalCleared);
                                    }
                                } else if (gridPos == -1) {
                                    int matched = 0;
                                    int specialFound = 0;
                                    int strongSpecial = 0;
                                    int groupCount = 0;
                                    // Colour cells are scanned in index order. A group of four or
                                    // more connected cells is scheduled to pop, and each further
                                    // group this pass pops 400 ms after the previous one.
                                    for (int i = 0; i < 240; i++) {
                                        if (cellGrid[i] > 0 && cellGrid[i] < 33) {
                                            matchedColor = 0;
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
                                                        triggerEffect(2);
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
                                                if (matchedColor != 0) {
                                                    for (int q = 0; q < 8; q++) {
                                                        if (clearedColors[q] == 0) {
                                                            clearedColors[q] = matchedColor;
                                                            break;
                                                        }
                                                    }
                                                }
                                                chainFlashTimer = 1024;
                                                if (!healthDepleted) {
                                                    // hitCounter counts matched groups across drops. The
                                                    // fourth starts the bonus, once while bonusActive
                                                    // lasts, and raises difficulty up to 8. The fly
                                                    // animation starts only when difficulty actually
                                                    // rose.
                                                    if (++hitCounter >= 4 && !bonusActive) {
                                                        chainFlashTimer = 0;
                                                        triggerEffect(7);
                                                        flashTimer = 0;
                                                        chainDisplay = 4;
                                                        bonusActive = true;
                                                        if (++difficulty > 8) {
                                                            difficulty = 8;
                                                            continue;
                                                        }
                                                        flyTimer = 0;
                                                    }
                                                    continue;
                                                }
                                                hitCounter = 0;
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
                                        locked = true;
                                        matchedThisDrop = true;
                                    } else {
                                        if (gameMode != 0) {
                                            locked = collapseGroups();
                                        }
                                        if (!locked && screenId != 2) {
                                            int levelDone;
                                            goalCheck: {
                                                // Mode 0 never ends this way. Mode 2 ends when a 39
                                                // reaches the bottom row (cells 224..239). Other
                                                // modes end when no colour value 1..32 is left.
                                                if (gameMode == 0) {
                                                    levelDone = 0;
                                                } else if (levelEndState != 1) {
                                                    if (gameMode == 2) {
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

                                            // levelEndState 1 starts the clearing sequence, which
                                            // sets state 2 once the board is empty.
                                            if (levelDone != 0) {
                                                // Clearing the queued colours hides the next-piece
                                                // preview, and the pickups are dropped so none
                                                // starts during the end sequence.
                                                nextPieces[3] = 0;
                                                nextPieces[4] = 0;
                                                nextPieces[5] = 0;
                                                levelEndState = 1;
                                                bonusIndex = -1;
                                                for (int s = 0; s < 9; s += 3) {
                                                    pickupTable[s] = -1;
                                                }
                                                screenId = 0;
                                                slotCount = 0;
                                            } else if (gridPos == -1 && !locked) {
                                                int rose;
                                                if (extraSpawnPending && !extraSpawnDone) {
                                                    extraSpawnDone = true;
                                                    extraSpawnPending = false;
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
                                                                extraSpawnPending = true;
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
                                                } else if (!bonusSpawned) {
                                                    int c = 0;
                                                    while (true) {
                                                        if (c >= 48) {
                                                            // top rows free: spawn the next piece
                                                            for (int s = 0; s < 9; s += 3) {
                                                                pickupTable[s] = -1;
                                                            }
                                                            specialTriggered = false;
                                                            slideOffset = 0;
                                                            pieceOrientation = 1;
                                                            locked = false;
                                                            extraSpawnDone = false;
                                                            for (int s = 0; s < 6; s++) {
                                                                despawnTable[s] = 0;
                                                            }
                                                            // Cell 24 is row 1, column 8. fallCounter starts at
                                                            // a full row.
                                                            gridPos = 24;
                                                            fallCounter = 32000;
                                                            fallSpeed = baseFallSpeed;
                                                            pauseRequested = false;
                                                            for (int s = 0; s < 3; s++) {
                                                                nextPieces[s] = nextPieces[s + 3];
                                                                // colorCount must be at least 1 for the modulo. Only
                                                                // the first colorCount pool entries are drawn.
                                                                nextPieces[s + 3] = colorPool[randomInt() % colorCount];
                                                            }
                                                            // If a drop makes no match, the streak is shown for
                                                            // 1024 ms and then reset. Only drops that match keep
                                                            // hitCounter growing.
                                                            if (!matchedThisDrop) {
                                                                if (hitCounter > 0) {
                                                                    chainFadeTimer = 1024;
                                                                    chainDisplayMax = chainDisplay = hitCounter;
                                                                }
                                                                hitCounter = 0;
                                                            }
                                                            goBack = false;
                                                            matchedThisDrop = false;
                                                            chainCount = 0;
                                                            break;
                                                        }
                                                        // Any cell in the top three rows (0..47) other than
                                                        // 0 or 100 blocks the next spawn and ends the game
                                                        // through flooding.
                                                        if (cellGrid[c] != 0 && cellGrid[c] != 100) {
                                                            level--;
                                                            flooding = true;
                                                            triggerEffect(5);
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

                        if (alertLevel != 0 && alertLevel >= 3) {
                            // alertOffset uses 2048 units per px and moves up 12.8 units per ms.
                            // Each time a full line has passed, it wraps back and one more line is
                            // counted.
                            alertOffset -= (frameDelta << 7) / 10;
                            if (alertLevel == 4) {
                                // In the last stage, alertStep goes from 1 to 4 at one step per
                                // 256 ms, then the next state is chosen.
                                if ((alertStep = (alertAcc += frameDelta) / 256 + 1) > 4) {
                                    alertStep = 4;
                                    alertLevel = 0;
                                    selectNextState(15);
                                }
                            } else if (alertOffset >> 11 < -getFontHeight(3)) {
                                if (++scrolledLines >= maxStage) {
                                    alertLevel = 4;
                                }
                                alertOffset += getFontHeight(3) << 11;
                            }
                        }

                        stateUpdate: {
                            if (bannerTimer == 0) {
                                if (endlessMode) {
                                    updateMotion();
                                } else {
                                    if (screenId == 2) {
                                        int step = 128 * frameDelta;
                                        // The scroll moves 128/1024 px per ms, which is 125 px per
                                        // second. It ends when the board offset passes 0, so with
                                        // cameraX 0 its starting distance of 140 px takes 1120 ms.
                                        boardOffsetY = ((scrollPosition -= step) >> 10) + (128 + 14 * (cameraX + 1) - 2);
                                        if ((scrollPosition >> 10) + (128 + 14 * (cameraX + 1) - 2) < 0) {
                                            selectNextState(2);
                                        }
                                        // This is true only when level-1 is a multiple of ten
                                        // (level 11, 21, 31 and so on). The arrow moves only in
                                        // the last quarter of the scroll.
                                        if (((level - 1) / 10 % 3 + 1) % 3 != ((level - 2) / 10 % 3 + 1) % 3
                                                && abs(scrollPosition >> 10) > 6 * (128 + 14 * (cameraX + 1) - 2) / 8) {
                                            arrowY -= step << 14 >> 10;
                                        }
                                    }
                                    if (screenId == 1) {
                                        selectNextState(1);
                                    }
                                    // drain health by the cleared count over half a second
                                    if (pendingDamage > 0 && accumulatedTime >= damageStartTime && damageStartTime != 0) {
                                        // damageProgress is in 1/1024 units and grows by
                                        // pendingDamage*1024/512 per millisecond, so it reaches
                                        // pendingDamage<<10 after about 512 ms whatever the
                                        // amount. For example, pendingDamage 6 at frameDelta 32
                                        // adds 384 per frame and finishes after 16 frames.
                                        if ((damageProgress += (pendingDamage * frameDelta << 10) / 512) >> 10 >= pendingDamage) {
                                            healthBarWidth = (health -= pendingDamage) * 50 / maxHealth;
                                            damageProgress = 0;
                                            pendingDamage = 0;
                                            damageStartTime = 0;
                                            if (health < 1) {
                                                health = 0;
                                                healthBarWidth = 0;
                                                messageTimer = 0;
                                                tallyPoints(true);
                                                healthDepleted = true;
                                            }
                                        } else {
                                            // Width is computed in 1/1024 units before dividing.
                                            // For example, health 40 of 80 with 2 units already
                                            // drained gives a width of 23 of 50 px.
                                            int remaining = ((health << 10) - damageProgress) * 50;
                                            healthBarWidth = (remaining >> 10) / maxHealth;
                                        }
                                    }
                                    if (screenId == 19) {
                                        if (tallyDelay > 0) {
                                            if ((tallyDelay -= frameDelta) <= 0) {
                                                tallyDelay = 0;
                                                changeState(20);
                                                break stateUpdate;
                                            }
                                        } else {
                                            int previousDrain = drainAmount;
                                            // drainAmount is negative and in 1/1024 units. It
                                            // drains the whole health in about 1700 ms and pays 25
                                            // points per health unit.
                                            drainAmount -= (health * frameDelta << 10) / 1700;
                                            if (health + (drainAmount >> 10) > 0 && health > 0) {
                                                timeBonus += (previousDrain - drainAmount) * 25 >> 10;
                                                healthBarWidth = (health + (drainAmount >> 10)) * 50 / maxHealth;
                                            } else {
                                                // On the final frame the bonus is set to exactly
                                                // health*25, so the partial sums are not rounded
                                                // off.
                                                timeBonus = health * 25;
                                                health = 0;
                                                healthBarWidth = 0;
                                                tallyDelay = 512;
                                            }
                                        }
                                    }
                                    if (screenId == 21) {
                                        if ((tallyDelay -= frameDelta) < 0) {
                                            selectNextState(21);
                                        }
                                    } else {
                                        if (revealTimer > -1) {
                                            // One ball is revealed every 800/ballsLeft ms. The
                                            // count is multiplied by 3 because each ball takes
                                            // three ints in ballPositions. ballsLeft must be
                                            // between 1 and 800, or the division fails.
                                            revealCount = (revealTimer += frameDelta) / (800 / ballsLeft) * 3;
                                            for (int b = 0; b < ballsLeft * 3; b += 3) {
                                                if (revealCount > b) {
                                                    ballPositions[b] -= 128 * frameDelta;
                                                }
                                            }
                                            // The sequence ends when the last ball's first int
                                            // drops below 0. That value falls by 128 per ms once
                                            // its ball is revealed.
                                            if (ballPositions[(ballsLeft - 1) * 3] < 0) {
                                                selectNextState(26);
                                                revealCount = 0;
                                                revealTimer = -1;
                                            }
                                        }
                                        if (screenId == 25 || screenId == 20 || screenId == 22) {
                                            updateMotion();
                                        }
                                        if (screenId == 22 && score == 0 && bonusIndex == -1 && bannerTimer == 0) {
                                            screenId = 27;
                                        }
                                    }
                                }
                            }
                        }

                        if (levelEndState > 0 && levelEndState == 1) {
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

                            if (cleared != 0 && flashTimer == 0 && chainFlashTimer == 0 && popupCount == 0) {
                                int newAwards = 0;
                                // Awards are checked every tenth level: level 10 uses 16 and 22,
                                // level 20 uses 17 and 23, and so on.
                                if (level % 10 == 0 || level == 60) {
                                    if (unlockBonus(16 + ((level - 1) / 10 + 1) - 1, levelPoints)) {
                                        newAwards++;
                                    }
                                    if (unlockBonus(22 + ((level - 1) / 10 + 1) - 1, levelPoints)) {
                                        newAwards++;
                                    }
                                    if (firstLevel == 0 && level == 60 && unlockBonus(34, 0)) {
                                        newAwards++;
                                    }
                                    levelPoints = 0;
                                }
                                // With no new award the level ends now. Otherwise it waits until
                                // the award banners have finished.
                                if (newAwards == 0) {
                                    changeState(23);
                                }
                                levelEndState = 2;
                            }
                        }

                        if (bannerTimer > 0) {
                            bannerTimer -= frameDelta;
                            bannerBlink += frameDelta;
                            // Over the first 800 ms the scale drops by 74*2048 in total, which
                            // lands exactly on the 110592 held in the middle. The last 800 ms take
                            // off a further 131072.
                            if (bannerTimer > 2200) {
                                bannerScale -= (74 * frameDelta << 11) / 800;
                            } else if (bannerTimer < 800) {
                                bannerScale -= (64 * frameDelta << 11) / 800;
                            } else {
                                bannerScale = 110592;
                            }

                            if (bannerBlink > 256) {
                                bannerBlink = 0;
                            }

                            if (bannerTimer < 1) {
                                bannerTimer = 0;
                                if (levelEndState == 2 && pendingAchievements < 1) {
                                    changeState(23);
                                }
                            }
                        }

                        popupRemoved = false;
                        for (int p = 0; p < popupCount; p++) {
                            scorePopups[p] -= frameDelta;
                            if (scorePopups[p] < 0) {
                                // expired: move the last popup into this slot
                                popupRemoved = true;
                                popupCount--;
                                for (int field = 0; field < 7; field++) {
                                    // The order of popups is not kept. The popup moved into slot p
                                    // skips its update for this frame.
                                    scorePopups[p + field * 20] = scorePopups[popupCount + field * 20];
                                }
                            } else {
                                // The y field rises 2048/65536 px per ms, about 47 px over the
                                // popup's 1500 ms life.
                                scorePopups[p + 40] += frameDelta * -2048;
                            }
                        }

                        if (messageTimer > -1) {
                            messageTimer += frameDelta;
                            // The message moves from y 128 to just above the top over 3000 ms.
                            messageY = lerp(128, -getFontHeight(3), messageTimer, 3000);
                            if (messageTimer >= 3000) {
                                messageTimer = -1;
                            }
                        }

                        tallyPoints(false);
                    }

                    if (hasDialog) {
                        if (dialogAnimTimer > -1) {
                            dialogAnimTimer += frameDelta;
                            if (dialogOpening == 1) {
                                // Opening steps through frames 0..3 at one frame per 64 ms.
                                // Closing goes back from 3 to 0 over 256 ms.
                                if ((dialogFrame = dialogAnimTimer / 64) > 3) {
                                    dialogAnimTimer = -1;
                                    dialogFrame = 3;
                                    dialogOpening = 0;
                                }
                            } else {
                                if ((dialogFrame = (256 - dialogAnimTimer) / 64) > 3) {
                                    dialogFrame = 3;
                                }
                                if (dialogFrame < 1) {
                                    dialogAnimTimer = -1;
                                    dialogFrame = 0;
                                }
                            }
                        }

                        int dialogOffset = 0;
                        if (dialogState == -1) {
                            advanceRow();
                            if (screenId >= 3) {
                                selectNextState(screenId);
                            }
                        }

                        if (dialogState == 2 && screenId == 23) {
                            changeState(19);
                        }

                        // Multi-line text adds 9 px to the 7 px offset.
                        if (lineCount > 1) {
                            dialogOffset += 9;
                        }
                        dialogOffset += 7;
                        moveArea(12, dialogBaseY + dialogOffset);
                    }

                    firstFrame = true;
                    stayInGame = true;
                }

                if (!stayInGame) {
                    // leaving the game: release its resources and return to the menu
                    indexTable[717] = 0;
                    indexTable[789] = 0;
                    frameBuffer = null;
                    unloadStrings(3);
                    unloadSpriteGroup(2);

                    if (paused) {
                        stopSound(0);
                        // Only sounds of type 2 are released. keyDown[0] is cleared so the data is
                        // read again on the next entry.
                        if (keyDown[0]) {
                            short first = indexTable[582];
                            short count = indexTable[581];
                            for (int s = first; s < first + count; s++) {
                                if (dataBlock[s + 1550] == 2) {
                                    short soundIndex = indexTable[s + 583];
                                    sounds[soundIndex] = null;
                                }
                            }
                            keyDown[0] = false;
                        }
                    }

                    if (!endlessMode) {
                        unloadSpriteGroup(3);
                        unloadSpriteGroup(4);
                        unloadSpriteGroup(5);
                    } else {
                        unloadSpriteGroup(4);
                    }

                    ballPositions = null;
                    scorePopups = null;
                    pieceTypesA = null;
                    rotationsB = null;
                    bottomRowTiles = null;
                    bottomRowAlt = null;
                    cellGrid = null;
                    cellAges = null;
                    cellFlags = null;
                    nextPieces = null;
                    despawnTable = null;
                    colorPool = null;
                    cellGrid = null;
                    achievementUnlocked = null;
                    pickupTable = null;
                    clearedColors = null;
                    hits = null;

                    resetTimer();
                    hasCustomBox = false;
                    frameSkip = false;
                    justResumed = true;
                    firstFrame = false;
                    enterMenu();
                    clearKeyQueue();
                }
            } else {
                boolean menuIdle;
                if (hasBackKey) {
                    if (!keyDone && !backKeyHandled) {
                        // When option byte 36 is 1, a key press is sent in place of resetting the
                        // scroll values.
                        if (achievementFlags[36] == 1) {
                            instance.keyPressed(indexTable[18] - 20);
                        } else {
                            scrollStart = 0;
                            scrollVel = 0;
                            scrollPos = -1638400;
                            scrollAccel = 0;
                            frameAccum = 0;
                        }
                        keyDone = true;
                    }
                    firstFrame = true;
                    menuIdle = true;
                } else if (!loading) {
                    // This keeps curSlot inside the visible window of columnCount entries. For
                    // example, with 4 columns, curSlot 6 and scroll 0, the scroll becomes 3.
                    while (dialogScroll > curSlot) {
                        dialogScroll--;
                    }
                    while (dialogScroll + columnCount <= curSlot) {
                        dialogScroll++;
                    }
                    updateCursorPos();
                    firstFrame = true;
                    menuIdle = true;
                } else {
                    menuIdle = false;
                }

                if (!menuIdle) {
                    firstFrame = false;
                    justResumed = true;
                    frameSkip = true;

                    if (!hasCustomBox) {
                        // entering the game: load sounds, graphics and reset the board
                        unloadStrings(2);
                        pendingText = null;
                        resetTimer();
                        hasCustomBox = true;
                        loadStrings(3);
                        loadSpriteGroup(2);

                        // paused stays true after the first game, so the sound arrays are
                        // allocated only once.
                        if (!paused) {
                            keyDown = new boolean[1];
                            sounds = new Sound[3];
                            soundId = -1;
                            for (int s = 0; s < 1; s++) {
                                keyDown[0] = false;
                            }
                            paused = true;
                        }

                        // keyDown[0] is set once the sound data has been read, and cleared when
                        // the game is left. So the read happens only when needed.
                        if (!keyDown[0]) {
                            short first = indexTable[582];
                            short count = indexTable[581];
                            openResource("s", dataOffsets[first + 4]);
                            // Entries are read in order from one stream. Entries of other types
                            // are still read so the stream moves on to the next entry.
                            for (int s = first; s < first + count; s++) {
                                tick();
                                byte type = dataBlock[s + 1550];
                                int size = dataOffsets[s + 32];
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
                            keyDown[0] = true;
                        }

                        if (!endlessMode) {
                            loadSpriteGroup(3);
                            loadSpriteGroup(4);
                            loadSpriteGroup(5);
                        } else {
                            loadSpriteGroup(4);
                        }

                        introDone = false;
                        justResumed = true;
                        confirmPending2 = false;
                        stopAllSounds();

                        // The buffer holds 60 rows of 140 bytes (8400). Each row's three offsets
                        // start at dataOffsets[55] and step by 3, and each load must return at
                        // least 140 bytes.
                        frameBuffer = new byte[8400];
                        byte[] dst = new byte[140];
                        for (int s = 0; s < 60; s++) {
                            System.arraycopy(dst = loadBytes(dataOffsets[46 + (s + 3) * 3], dataOffsets[46 + ((s + 3) * 3 + 1)],
                                    dataOffsets[46 + ((s + 3) * 3 + 2)], dst), 0, frameBuffer, s * 140, 140);
                        }

                        // These two entries are set to 2 for play and back to 0 when the game is
                        // left.
                        indexTable[717] = 2;
                        indexTable[789] = 2;
                        fullRedraw = true;
                        scoreTotal = 0;
                        level = 0;
                        score = 0;
                        nextPieces = new int[6];
                        despawnTable = new int[6];
                        for (int s = 0; s < 3; s++) {
                            nextPieces[s] = 0;
                        }

                        scorePopups = new int[140];
                        pieceTypesA = new int[8];
                        rotationsB = new int[8];
                        bottomRowAlt = new int[8];
                        bottomRowTiles = new int[8];
                        achievementUnlocked = new boolean[19];

                        for (int s = 0; s < 140; s++) {
                            scorePopups[s] = 0;
                        }
                        for (int s = 0; s < 19; s++) {
                            achievementUnlocked[s] = false;
                        }
                        for (int s = 0; s < 8; s++) {
                            pieceTypesA[s] = 0;
                            rotationsB[s] = 0;
                            bottomRowTiles[s] = 4;
                            bottomRowAlt[s] = 1;
                        }

                        pickupTable = new int[9];
                        for (int s = 0; s < 9; s++) {
                            pickupTable[s] = 0;
                        }

                        cellFlags = new int[240];
                        cellAges = new int[240];
                        cellGrid = new int[240];
                        colorPool = new int[8];
                        fadeTimer = 0;
                        centerX = 64;
                        centerY = 64;
                        panelOffsetX = 0;
                        panelOffsetY = 0;
                        // There is one ball for every sprite width across the 128 px screen plus
                        // one, with three ints each.
                        ballPositions = new int[(128 / getSpriteWidth(260) + 1) * 3];
                        cellOffsetX = 24;
                        cellOffsetY = 10;
                        flyFromX = 0;
                        flyFromY = 0;
                        scrollPosition = 0;
                        boardOffsetY = 0;
                        chainDisplay = 0;
                        health = 0;
                        healthBarWidth = 0;
                        channelIndex = 1;
                        lastPieceCell = 0;
                        riseDelay = 0;
                        clearedColors = new byte[8];
                        for (int s = 0; s < 8; s++) {
                            clearedColors[s] = 0;
                        }
                        hits = new int[8];
                        bannerAchievement = -1;

                        // A return through goBack always plays the normal mode. Only a fresh start
                        // takes the chosen start level.
                        if (goBack) {
                            endlessMode = false;
                        }
                        if (!endlessMode && !goBack) {
                            level = startLevel;
                            firstLevel = startLevel;
                        }

                        levelPoints = 0;
                        resetLevel();

                        if (endlessMode) {
                            screenId = 6;
                        } else {
                            // Modes 0, 1 and 2 open states 3, 4 and 5, and endless mode opens
                            // state 6.
                            screenId = gameMode + 4 - 1;
                        }
                        changeState(screenId);
                        activeSlot2 = -1;
                    } else if (levelName != null) {
                        layoutText(textX, textY, levelName, textWidth, textHeight, false, messageCenter);
                        areaX = boxX;
                        areaY = boxY;
                        areaWidth = boxWidth;
                        areaHeight = boxHeight;
                        anchorX = boxAnchorX;
                        anchorY = boxAnchorY;
                        focusIndex = hudX;
                    }
                    clearKeyQueue();
                }
            }

            if (firstFrame) {
                // repaint and wait until the frame has been drawn
                instance.requestFrame();
                // keyEventsPending is cleared before each yield, so the wait repeats until
                // dirtyFlag is set and a whole yield passes with no new key event.
                do {
                    keyEventsPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception exception) {}
                } while (!dirtyFlag || keyEventsPending);
                firstFrame = false;
                continue;
            }

            try {
                Thread.yield();
            } catch (Exception exception) {}
        }
    }
}

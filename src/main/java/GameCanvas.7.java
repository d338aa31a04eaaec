import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static short[][] animData;
    private static short[][] spriteData = new short[323][];
    private static int resourceCount = 0;
    private static int gameTime;
    private static int lastFrameTime;
    private static byte[] achievementFlags;
    private static short[] indexTable;
    private static int[] eventCounts;
    private static boolean initialized;
    private static DataInputStream dataStream;
    private static boolean firstRun = true;
    private static String[] texts = new String[148];
    private static boolean[] unlocked = new boolean[80];
    private static int[] slotValues = new int[5];
    private static int[] slotLimits = new int[5];
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int centerX;
    private static int centerY;
    private static int stateTimer;
    private static int roundCounter;
    private static int tickCount;
    private static int[] milestones;
    private static int firstVisibleRow;
    private static int hintState;
    private static int activeSlot;
    private static int collectedType;
    private static boolean bonusSpawned;
    private static int[] pickupTable;
    private static int slotCount;
    private static int flightStartTime;
    private static int ctrl1X;
    private static int ctrl2X;
    private static int ctrl1Y;
    private static int ctrl2Y;
    private static int comboBonus;
    private static int lastMatch;
    private static int flashTick;
    private static int flashDuration;
    private static int flashColor;
    private static int flashColorAlt;
    private static int flashX;
    private static int flashY;
    private static int flashMode;
    private static int dialogTimer;
    private static int[] popupData;
    private static int nextIdleFrame;
    private static int bonusIndex;
    private static int flightX;
    private static int flightY;
    private static int flightStartX;
    private static int flightStartY;
    private static int flightEndX;
    private static int flightEndY;
    private static int cooldownStep;
    private static boolean cooldownActive;
    private static boolean flooding;
    private static int baseHeight;
    private static int alarmTimer;
    private static int bonusPoints;
    private static int jumpPower;
    private static int bonusAccum;
    private static int score;
    private static int bounceIndex;
    private static int[] cellGrid;
    private static int[] cellAges;
    private static int[] cellFlags;
    private static int[] nextPieces;
    private static int[] colorPool;
    private static int bombs;
    private static int bagSize;
    private static int bonusMultiplier;
    private static int selectedPiece;
    private static int bossCount;
    private static int gameState;
    private static boolean hasSecondRow;
    private static int baseFallSpeed;
    private static boolean fromLoad;
    private static int timerValue;
    private static int spawnCounter;
    private static int[] pieceTypesA;
    private static int[] bottomRowTiles;
    private static int[] bottomRowAlt;
    private static int[] rotationsB;
    private static int cameraX;
    private static boolean goBack;
    private static int hitCounter;
    private static int comboMultiplier;
    private static int bonusTimer;
    private static boolean popupsHidden;
    private static byte[] frameBuffer;
    private static boolean bonusStage;
    private static boolean locked;
    private static boolean isTransitioning;
    private static int bannerTimer;
    private static boolean extraSpawnPending;
    private static byte bannerState;
    private static byte[] saveData;
    private static int flashTimer;
    private static int anchorX;
    private static int anchorY;
    private static int scrollOffset;
    private static int ballCountX;
    private static int ballOffsetY;
    private static int channelIndex;
    private static int cooldownTimer;
    private static int channelPan;
    private static int channelTimer;
    private static int comboFade;
    private static int levelBumps;
    private static int[] ballPositions;
    private static int ballsLeft;
    private static int idleAnimVar;
    private static int targetIdleAnimVar;
    private static int beatResetPattern;
    private static int beatAltPattern;
    private static int hintIndex;

    private static void updateOptionFlags() {
        if (achievementFlags[36] == 0) {
            indexTable[689] = 2;
            indexTable[692] = 0;
            return;
        }
        indexTable[689] = 0;
        indexTable[692] = 1;
    }

    private static boolean isPastLimit(int nextHitCount) {
        if (nextHitCount + firstVisibleRow > hintState) {
            return true;
        }
        return false;
    }

    // Draws the two side markers at row y, pushed outwards by the current offset.
    private static void drawProgress(boolean firstOwner, int y, int length) {
        int offset = oscillate(length) / 7;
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

    private static void animateVictoryState() {
        // Clearing bonusStage makes repeat calls no-ops, so sounds are stopped only once per bonus
        // stage.
        if (!bonusStage) {
            return;
        }
        stopAllSounds();
        bonusStage = false;
    }

    private static void initializeGameEngine() {
        popupsHidden = false;
        // pickupTable holds three slots of three ints. A -1 in the first int marks an empty slot,
        // and updateFlight reads it as pickupTable[activeSlot * 3].
        for (int i = 0; i < 9; i += 3) {
            pickupTable[i] = -1;
        }
        hintIndex = -1;
        bonusIndex = -1;
        slotCount = 0;
        bombs = 0;
        idleAnimVar = 128;
        targetIdleAnimVar = -1;
        levelBumps = 0;
        comboBonus = 0;
        lastMatch = -1;
        resetRows();

        bonusSpawned = false;
        dialogTimer = 0;
        activeSlot = 0;
        hasSecondRow = false;
        nextIdleFrame = 0;
        comboFade = 0;
        flooding = false;

        updateCooldowns(true);
        bannerState = 0;

        bannerTimer = 0;

        // e.g. bounceIndex 0 gives 104 and 9 gives 140.
        baseHeight = (100) + ((bounceIndex + 1) << 2);

        // The previous pattern is kept in beatAltPattern before a new one is drawn.
        beatAltPattern = beatResetPattern;
        beatResetPattern = Integer.MAX_VALUE - randomInt() % 65535;
        jumpPower = baseHeight;
        channelPan = baseHeight;
        channelTimer = 50;

        comboMultiplier = 0;
        bonusPoints = 0;
        alarmTimer = 0;
        bonusAccum = 0;
        for (int b = 0; b < 8; b++) {
            rotationsB[b] = pieceTypesA[b];
            bottomRowAlt[b] = bottomRowTiles[b];
        }
        // After loadGame, goBack stays set only if some cell holds 1..99. In that case bounceIndex
        // is stepped back so the increment at the end replays the same level, and channelTimer is
        // rescaled to the saved channelPan, e.g. 60 * 50 / 120 = 25.
        if (goBack && !fromLoad) {
            loadGame();
            goBack = false;
            for (int i = 0; i < 240; i++)
                if (cellGrid[i] > 0 && cellGrid[i] < 100) {
                    goBack = true;
                    break;
                }
            if (goBack)
                bounceIndex--;
            baseHeight = (100) + ((bounceIndex + 1) << 2);
            if (goBack) {
                channelTimer = channelPan * 50 / baseHeight;
                jumpPower = channelPan;
            } else {
                jumpPower = baseHeight;
                channelPan = baseHeight;
                channelTimer = 50;
            }
        }

        if (!fromLoad) {
            // Level records repeat every 60 levels, so frameBuffer must hold 60 * 140 = 8400
            // bytes.
            int levelCursor = bounceIndex % 60 + 1;
            int c = 0;

            for (int p = 0; p < 240; p++) {
                if (!goBack) cellGrid[p] = 0;
                cellFlags[p] = 0;
                cellAges[p] = 0;
            }
            for (int blob = 0; blob < 8; blob++) colorPool[blob] = blob + 1;
            // each level takes 140 bytes: header, board cells, then the two edge rows
            bossCount = frameBuffer[(levelCursor - 1) * 140];
            bagSize = frameBuffer[(levelCursor - 1) * 140 + 1];
            baseFallSpeed = frameBuffer[(levelCursor - 1) * 140 + 2];

            int siblingII = 1;
            if (!goBack)
                for (c = 0; c < 240; c++) {
                    int x = c >> 4;
                    int y = c & ((1 << 4) - 1);
                    // A cell is playable when exactly one of row and column is odd. The 15x16 grid
                    // has 120 such cells, read from record bytes 4..123 because siblingII starts
                    // at 1, so byte 3 is never read.
                    if (((x & 1) != 0 || (y & 1) != 0) && ((x & 1) != 1 || (y & 1) != 1)) {
                        cellGrid[c] = frameBuffer[(levelCursor - 1) * 140 + 3 + siblingII];
                        // A negative byte becomes 1000 minus it, e.g. -5 gives 1005. Values 9..16
                        // and 17..24 fold down to 0..7.
                        if (cellGrid[c] < 0)
                            cellGrid[c] = 1000 - cellGrid[c];
                        if (cellGrid[c] < 17 && cellGrid[c] >= 9)
                            cellGrid[c] -= 9;
                        if (cellGrid[c] < 25 && cellGrid[c] >= 17)
                            cellGrid[c] -= 17;
                        siblingII++;
                    }
                }
            // Edge-row codes come from bytes 124..131 and 132..139, right after the board bytes.
            int ccII = 121;
            for (int b = 0; b < 8; b++) {
                pieceTypesA[b] = frameBuffer[(levelCursor - 1) * 140 + 3 + ccII];
                bottomRowTiles[b] = frameBuffer[(levelCursor - 1) * 140 + 3 + ccII + 8];
                ccII++;
            }
            int aa = 0;
            int ac = 0;
            // This pass must run on the raw codes 1..6, before the variant offsets below are
            // added. Codes 2 and 5 open a step and raise the depth, and 3 and 6 close one. b << 1
            // << 4 is the first cell of row 2b, and subtracting 16 reaches the row above; for b =
            // 0 that index is negative and markRowEdge ignores it.
            for (int b = 0; b < 8; b++) {
                if (pieceTypesA[b] == 1 && aa != 0) {
                    markRowEdge((b << 1 << 4) - 16 + (aa << 1) - 1, -1);
                    markRowEdge((b << 1 << 4) + (aa << 1) - 1, -1);
                }
                if (pieceTypesA[b] == 2) {
                    markRowEdge((b << 1 << 4) - 16 + (aa << 1), -1);
                    markRowEdge((b << 1 << 4) + (aa << 1) + 1, -1);
                    aa++;
                }
                if (pieceTypesA[b] == 3) {
                    aa--;
                    if (aa != 0) {
                        markRowEdge((b << 1 << 4) - 16 + (aa << 1), -1);
                        markRowEdge((b << 1 << 4) + (aa << 1) - 1, -1);
                    }
                }
                if (bottomRowTiles[b] == 4 && ac != 0) {
                    markRowEdge((b << 1 << 4) - 16 + (ac << 1) - 1, 1);
                    markRowEdge((b << 1 << 4) + (ac << 1) - 1, 1);
                }
                if (bottomRowTiles[b] == 5) {
                    markRowEdge((b << 1 << 4) - 16 + (ac << 1), 1);
                    markRowEdge((b << 1 << 4) + (ac << 1) + 1, 1);
                    ac++;
                }
                if (bottomRowTiles[b] == 6) {
                    ac--;
                    if (ac != 0) {
                        markRowEdge((b << 1 << 4) - 16 + (ac << 1), 1);
                        markRowEdge((b << 1 << 4) + (ac << 1) - 1, 1);
                    }
                }
            }
            int ae = 0;
            int z = 0;
            // ae holds the previous variant and z starts equal to it, so every entry draws at
            // least once and neighbouring entries never share a variant; the first one is never 0.
            // Code 1 or 4 picks from three variants, the others from two, and the variant adds z *
            // 6, e.g. 1 becomes 7 or 13.
            for (int b = 0; b < 8; b++) {
                if (pieceTypesA[b] == 1) {
                    while (ae == z) z = randomInt() % 3;
                } else {
                    while (ae == z) z = randomInt() % 2;
                }
                pieceTypesA[b] += z * 6;
                ae = z;
            }
            ae = 0;
            z = 0;
            for (int b = 0; b < 8; b++) {
                if (bottomRowTiles[b] == 4) {
                    while (ae == z) z = randomInt() % 3;
                } else {
                    while (ae == z) z = randomInt() % 2;
                }
                bottomRowTiles[b] += z * 6;
                ae = z;
            }

            // Odd rows get 100 in column 0. The scan below extends the rightmost 100 among columns
            // 0..8 one cell further right if that cell is playable.
            if (!goBack)
                for (int p = 16; p < 240; p += 32)
                    cellGrid[p] = 100;

            if (!goBack)
                for (int k = 16; k < 240; k += 32)
                    for (int p = 8; p >= 0; p--) {
                        if (cellGrid[k + p] == 100) {
                            if (isCheckerCell(k + p + 1))
                                cellGrid[k + p + 1] = 100;
                            break;
                        }
                    }
            collapseGroups();

            if (levelCursor % 10 == 4 || levelCursor % 10 == 5 || levelCursor % 10 == 6) {
                if (!goBack)
                    if (bossCount != 2)
                        cellGrid[40] = 39;
                bossCount = 2;
            }
            int q = 0;
            for (c = 0; c < 240; c++) {
                if (cellGrid[c] < 40 || cellGrid[c] > 43)
                    continue;
                // Colours are compared modulo 8 after subtracting 1, so a +24 colour matches its
                // base, e.g. 27 and 3 both give 2. The neighbours checked are two columns left and
                // the two diagonal cells in the row above, which needs c >= 17. A pool of at least
                // 4 distinct colours can't be ruled out by three neighbours, so the loop ends;
                // smaller bags skip the check.
                if (bagSize >= 4) {
                    // re-roll while the colour repeats one of the neighbours above and to the left
                    int bad = 4;
                    while (bad > 0) {
                        q = colorPool[randomInt() % bagSize];
                        bad = 0;
                        if ((cellGrid[c - 2] - 1) % 8 == (q - 1) % 8)
                            bad++;
                        if ((cellGrid[c - 1 - 16] - 1) % 8 == (q - 1) % 8)
                            bad++;
                        if ((cellGrid[c + 1 - 16] - 1) % 8 == (q - 1) % 8)
                            bad++;
                    }
                } else
                    q = colorPool[randomInt() % bagSize];
                if (cellGrid[c] == 43) q += 24;
                cellGrid[c] = q;
            }
        } else {
            beatAltPattern = beatResetPattern;
            beatResetPattern = Integer.MAX_VALUE - randomInt() % 65535;
            timerValue = 0;
            spawnCounter = 0;
            for (int p = 0; p < 240; p++) {
                cellGrid[p] = 0;
                cellFlags[p] = 0;
                cellAges[p] = 0;
            }
            bossCount = 0;
            bagSize = 5;
            baseFallSpeed = 64;
            for (int blob = 0; blob < 8; blob++) colorPool[blob] = 0;
            for (int blob = 0; blob < bagSize; blob++) colorPool[blob] = blob + 1;
            int q = 0;
            int c = 0;
            for (c = 176; c < 240; c++) {
                int x = c >> 4;
                int y = c & ((1 << 4) - 1);
                if (!(((x & 1) != 0 || (y & 1) != 0) && ((x & 1) != 1 || (y & 1) != 1)))
                    continue;
                // Exact equality here. bagSize is 5, so three neighbours always leave a free
                // colour and the loop ends.
                int bad = 4;
                while (bad > 0) {
                    q = colorPool[randomInt() % bagSize];
                    bad = 0;
                    if (cellGrid[c - 2] == q)
                        bad++;
                    if (cellGrid[c - 1 - 16] == q)
                        bad++;
                    if (cellGrid[c + 1 - 16] == q)
                        bad++;
                }
                cellGrid[c] = q;
            }
            for (int b = 0; b < 8; b++) {
                pieceTypesA[b] = 1;
                bottomRowTiles[b] = 4;
            }
            for (c = 16; c < 240; c += 32)
                cellGrid[c] = 100;
        }
        if (rotationsB != null) {
            int ab = 0;
            int aa = 0;
            for (int b = 0; b < 8; b++) {
                if (rotationsB[b] == 2)
                    ab++;
                else if (rotationsB[b] == 3)
                    ab--;
                if (bottomRowAlt[b] == 5)
                    aa++;
                else if (bottomRowAlt[b] == 6)
                    aa--;
            }
            if (aa > ab)
                cameraX = aa;
            else
                cameraX = ab;
            channelIndex = 1;
            if (channelIndex > cameraX)
                cameraX = channelIndex;
            // The level group (bounceIndex / 10 % 3 + 1) % 3 changes every 10 levels, and entering
            // a new group adds 12, e.g. going from 9 to 10. For bounceIndex 0 the previous value
            // -1 / 10 truncates to 0, so there is no bump. startFlash case 6 uses the same group
            // to pick colours.
            if (((bounceIndex / (2 * 5) % 3) + 1) % 3 != (((bounceIndex - 1) / (2 * 5) % 3) + 1) % 3)
                cameraX += (3 * 4);
            ab = 0;
            aa = 0;
            for (int b = 0; b < 8; b++) {
                if (pieceTypesA[b] == 2)
                    ab++;
                if (pieceTypesA[b] == 3)
                    ab--;
                if (bottomRowTiles[b] == 5)
                    aa++;
                else if (bottomRowTiles[b] == 6)
                    aa--;
            }
            ballCountX = (ab) * 10;
            ballOffsetY = (-aa) * 10;
            int ballWidth = getSpriteWidth(260);
            int bx = ballCountX + 28 - ballWidth - ballWidth / 2;
            int by = ballOffsetY + 28 + 72 - ballWidth / 2;
            ballsLeft = 0;
            // Each ball takes three ints: x as fixed point shifted left 9, y, and sprite id. With
            // a step of 3, i & 1 alternates, so sprites go 260, 263, 260 and so on. Placement
            // stops after the first ball past by, or when the array is full.
            for (int i = 0; i < ballPositions.length; i += 3) {
                ballPositions[i] = bx << 9;
                ballPositions[i + 1] = 117;

                ballsLeft++;
                if ((i & 1) == 0)
                    ballPositions[i + 2] = 260;
                else
                    ballPositions[i + 2] = 263;
                if (bx > by) break;
                bx += ballWidth;
            }
        }

        // Records the highest level index reached before the increment; the byte cast wraps past
        // 127.
        byte bx = achievementFlags[3];
        if (bounceIndex > bx)
            achievementFlags[3] = (byte) bounceIndex;
        bounceIndex++;
        // An empty bag would make randomInt() % bagSize divide by zero, so the preview slots are
        // zeroed instead.
        if (bagSize < 1) {
            nextPieces[3] = 0;
            nextPieces[4] = 0;
            nextPieces[5] = 0;
            goBack = false;
        } else {
            nextPieces[3] = colorPool[randomInt() % bagSize];
            nextPieces[4] = colorPool[randomInt() % bagSize];
            nextPieces[5] = colorPool[randomInt() % bagSize];
        }
        hitCounter = 0;
        selectedPiece = -1;
        bonusMultiplier = 1;
        isTransitioning = false;
        extraSpawnPending = true;

        // The save happens after bounceIndex has moved on, so a reload starts from the next level
        // unless goBack steps it back.
        locked = true;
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
     * Kind 1 only sets flashMode and keeps the current colours, timer and anchor. Kind 2 sets no
     * duration, so it reuses the previous flashDuration.
     */
    private static void startFlash(int kind) {
        flashMode = 1;
        switch (kind) {
            case 1:
                return;
            case 2:
                flashColor = 2738688;
                flashColorAlt = 14221124;
                break;
            case 3:
                flashColor = 2555903;
                flashColorAlt = 10959;
                flashDuration = 1016;
                break;
            case 4:
                flashColor = 2555903;
                flashColorAlt = 10959;
                flashDuration = 1016;
                break;
            case 5:
                flashColor = 16739793;
                flashColorAlt = 16385032;
                flashDuration = 1200;
                break;
            case 6:
                switch ((bounceIndex / 10 % 3 + 1) % 3) {
                    case 0:
                        flashColor = 13106765;
                        flashColorAlt = 5151751;
                        break;
                    case 1:
                        flashColor = 16775563;
                        flashColorAlt = 15949824;
                        break;
                    case 2:
                        flashColor = 16634706;
                        flashColorAlt = 16760491;
                        break;
                    default:
                        break;
                }
                flashMode = 2;
                flashDuration = 3000;
                break;
            case 7:
                flashColor = 16776960;
                flashColorAlt = 16580515;
                flashDuration = 300;
                flashMode = 3;
                break;
            default:
                break;
        }
        flashTimer = flashDuration;
        refreshAnchor();
        flashX = anchorX;
        flashY = anchorY;
        flashTick = 0;
    }

    private static void updateCooldowns(boolean reset) {
        cooldownActive = false;
        cooldownTimer = 0;
        cooldownStep = 0;
        if (!reset) {
            // The reset path leaves hitCounter alone. Otherwise it drops by 4 with a floor of 0,
            // and at most one milestone event fires per call, milestones[6] first.
            if ((hitCounter -= 4) < 0) {
                hitCounter = 0;
            }
            if (bonusMultiplier == milestones[6]) {
                awardEvent(28, bonusMultiplier);
                return;
            }
            if (bonusMultiplier == milestones[7]) {
                awardEvent(29, bonusMultiplier);
            }
        }
    }

    private static void drawScorePopups() {
        if (!popupsHidden) {
            for (int i = 0; i < nextIdleFrame; i++) {
                // x, y and value sit 20 entries apart, with x and y in 16.16 fixed point, so
                // nextIdleFrame must not exceed 20.
                drawString(4, formatValue(popupData[i + 60], texts[22]), popupData[i + 20] >> 16,
                        (popupData[i + 40] >> 16) + (scrollOffset >> 10), 17);
            }
            return;
        }
    }

    private static void startFlight(int startX, int startY, int endX, int endY, int flyer) {
        bonusIndex = flyer;
        flightX = startX << 16;
        flightY = startY << 16;
        flightStartX = startX;
        flightStartY = startY;
        flightEndX = endX;
        flightEndY = endY;
        // Both control points are the same random point.
        ctrl2X = ctrl1X = randomInt() % 128;
        ctrl2Y = ctrl1Y = randomInt() % 128;
        flightStartTime = gameTime;
    }

    private static void updateFlight() {
        long elapsed = gameTime - flightStartTime;
        if (elapsed < 1024L) {
            // cubic Bezier over 1024 time units through two random control points
            long elapsedSq = elapsed * elapsed;
            long elapsedCube = elapsedSq * elapsed;
            long remaining = 1024L - elapsed;
            long remainingSq = remaining * remaining;
            long remainingCube = remainingSq * remaining;
            flightX = (int) ((remainingCube * flightStartX >> 8) + (3 * elapsed * remainingSq * ctrl1X >> 8)
                    + (3 * elapsedSq * remaining * ctrl2X >> 8) + (elapsedCube * flightEndX >> 8) >> 6);
            flightY = (int) ((remainingCube * flightStartY >> 8) + (3 * elapsed * remainingSq * ctrl1Y >> 8)
                    + (3 * elapsedSq * remaining * ctrl2Y >> 8) + (elapsedCube * flightEndY >> 8) >> 6);
            return;
        }
        // Clearing bonusIndex ends the flight; what follows depends on the state that launched it.
        bonusIndex = -1;
        if (gameState == 20) {
            bonusPoints *= bonusMultiplier;
            setState(21);
            return;
        }
        if (gameState == 22) {
            score += bonusPoints;
            applyScore(true);
            return;
        }
        if (gameState == 25) {
            if (slotCount == 0) {
                return;
            }
            gameState = 0;
            slotCount--;
            nextPieces[activeSlot + 3] = pickupTable[activeSlot * 3];
            pickupTable[activeSlot * 3] = 0;
            if (slotCount < 1) {
                bonusSpawned = false;
            }
            gameState = 0;
            triggerEffect(6, 1, 1);
            // achievementFlags[11] is a bitmask of collected types. Adding the bit only when it is
            // clear acts as an OR, and state 28 is entered only the first time a type is
            // collected.
            int bit = 1 << (collectedType + 1);
            if ((achievementFlags[11] & bit) != bit) {
                achievementFlags[11] += (byte) bit;
                setState(28);
            }
        }
    }

    private static void cashOutBonus() {
        gameState = 22;
        bonusIndex = -1;
        bonusTimer = 0;
        // score and bonusPoints are set before applyScore runs and cleared only after it, so the
        // order of these lines matters.
        score += jumpPower;
        bonusPoints = jumpPower;
        applyScore(true);
        jumpPower = 0;
        score = 0;
        channelTimer = 0;
        alarmTimer = 0;
    }
}

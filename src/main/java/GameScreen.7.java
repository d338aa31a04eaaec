import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * 15 rows of 16 cells; index & 15 is the column and index >> 4 the row.
     */
    private static final int GRID_CELLS = 240;

    private static int[] pixelBuffer;
    private static int gameState;
    private static int subState;
    private static byte[] auxBuffer = new byte[12017];
    private static int tickCount;
    private static Player musicPlayer;
    private static Sound[] sfxClips;
    private static Font fontBoldSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static int menuIndex;
    private static int selectedIndex = -1;
    private static boolean stateFlag;
    private static int screenOffsetX;
    private static int screenOffsetY;
    private static int pixelOffset;
    private static int scrollPos;
    private static int[] bonusSlots = new int[4];
    private static byte[] saveData;
    private static short[] controlFlags;
    private static int[] columns = new int[20];
    private static Graphics graphics;
    private static int[] bonusCounts = new int[5];
    private static int dialogAnimStart;
    private static int scrollOffset;
    private static int pageStart;
    private static int pageEnd;
    // sprite pool: 9 fields of 400 slots each (x, y, speedX, speedY, ..., size, maxSize, type)
    private static int[] particles;
    /**
     * Live sprites fill slots 0..particleCount-1 of every field, at most 400.
     */
    private static int particleCount;
    private static int activeSlot;
    private static boolean rewardPending;
    private static int[] hudSlots;
    private static int comboCount2;
    private static int moveCount2;
    private static int holdTime;
    private static int hintCounter;
    private static int effectCount;
    private static int direction;
    private static boolean isGameOver;
    private static int baseTimeLimit;
    private static int combo3;
    private static int bonusAmount;
    private static int comboDecay;
    private static int bonusTotal;
    private static int levelNumber2;
    private static int[] blocks;
    private static int[] blockOffsets;
    private static int[] blockSpeeds;
    private static int[] nextPieces;
    private static int[] laneColors;
    private static int pairsLeft;
    private static int colorCount;
    private static int difficulty;
    private static int cursorRow;
    private static int gameMode2;
    private static boolean dialogOpen;
    private static int baseFallSpeed;
    private static int lastBonusX;
    private static boolean compact;
    private static int phase;
    private static int bonusColumn;
    private static int[] leftColumnIcons;
    private static int[] bottomRowTypes;
    private static int[] leftColumnIconsAlt;
    private static int[] prevTopTypes;
    private static int boardWidth2;
    private static boolean hasCascade;
    private static int animFrame;
    private static int cascadeIndex;
    private static boolean gameOverFlag;
    private static byte[] imageBytes;
    private static boolean isBonusRound;
    private static boolean blocksChanged;
    private static boolean isAnimating;
    private static int flashTimer;
    private static boolean isPlaying;
    private static byte gameMode;
    private static int offsetX;
    private static int offsetY;
    private static int minChain;
    private static int initialTimeLimit;
    private static int progress;
    private static int streakCount;
    private static int endingMode;
    private static int[] chainBuffer;
    private static int chainLength;
    private static int cursorPos;
    private static int hintIndex;
    private static int blinkPeriod;
    private static int previousBlinkPeriod;
    private static int iconIndex;


    /**
     * Linear blend: ratio 0 gives a, ratio equal to scale gives b, e.g. (0, 100, 1, 4) gives 25;
     * division truncates toward zero.
     */
    private static int interpolate(int a, int b, int ratio, int scale) {
        return (a * (scale - ratio) + b * ratio) / scale;
    }

    private static void spawnBurst(int centerX, int centerY, int moveX, int moveY, int delay, int colorMode, int lifetime) {
        // Jitter -3..3 for a non-negative randomInt.
        addSprite(centerX + randomInt() % 7 - 3, centerY + randomInt() % 7 - 3, moveX, moveY, 0, colorMode, lifetime, lifetime, 8);
    }

    // === Sprite / effects ===

    private static void drawIndicator(boolean isActive, boolean isSelected, int y, int frame, int lifetime) {
        // Sprites 4 and 5 move apart symmetrically from x 4 and 124, e.g. lifetime ±21 places them
        // at 1 and 127.
        int bobble = abs(lifetime) / 7;
        drawSprite(4, -bobble + 4, y, 20, 0);
        drawSprite(5, bobble + 124, y, 24, 0);
    }

    private static void updateHintFlags() {
        if (saveData[37] == 0) {
            controlFlags[1517] = 2;
            controlFlags[1520] = 0;
        } else {
            controlFlags[1517] = 0;
            controlFlags[1520] = 1;
        }
    }

    private static boolean isPastPageEnd(int offset) {
        return offset + pageStart > pageEnd;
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
    private static void removeSprite(int index) {
        particleCount--;
        for (int i = 0; i < 9; i++) {
            particles[index + i * 400] = particles[particleCount + i * 400];
        }
    }

    private static void removeSpritesOfType(int type) {
        for (int i = 0; i < particleCount; i++) {
            if (particles[i + 3200] == type) {
                removeSprite(i);
                // the last sprite was moved into this slot; check it too
                i--;
            }
        }
    }

    /**
     * Types 0..3, 5 and unlisted values draw nothing; types 4 and 9 use field 2400 as the sprite
     * id.
     */
    private static void drawSprites() {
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
                    int anchor = 0;
                    // Anchor 5 only while the vertical speed is positive.
                    if (particles[i + 1200] > 0) {
                        anchor = 5;
                    }
                    drawSprite(particles[i + 2400], particles[i] >> 16, particles[i + 400] >> 16, 3, anchor);
                    break;
                }
            }
        }
    }

    /**
     * Positions are kept as 16.16 fixed point and drawn with >> 16, so they must fit a signed
     * 16-bit range. A full pool of 400 drops the sprite and returns false.
     */
    private static boolean addSprite(int x, int y, int speedX, int speedY, int unused1, int unused2, int size, int maxSize, int type) {
        if (particleCount == 400) {
            return false;
        }
        particles[particleCount + 0] = x << 16;
        particles[particleCount + 400] = y << 16;
        particles[particleCount + 800] = speedX;
        particles[particleCount + 1200] = speedY;
        particles[particleCount + 1600] = unused1;
        particles[particleCount + 2000] = unused2;
        particles[particleCount + 2400] = size;
        particles[particleCount + 2800] = maxSize;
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
        int size = ratio;
        // Angle in -12000..11999 for a non-negative randomInt; speedX is offset by angle * ratio
        // >> 9, e.g. 1024 with 655 gives 1310.
        int angle = randomInt() % 24000 - 12000;
        int speedX = (x2 - x1) * 100 - ((angle * ratio) >> 9);
        addSprite(x1, y1, speedX, (y2 - y1) * 100, angle, 0, size, size, 6);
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
        int size = ratio;
        addSprite(x1, y1, (x2 - x1) * 44, (y2 - y1) * 44, 0, 0, 533, size, 9);
        return size;
    }

    private static void spawnExplosion(int x1, int y1, int x2, int y2, int unused1, int unused2, int size) {
        addSprite(x1, y1, x2, y2, 0, unused2, size, size, 7);
    }

    private static void spawnFlash(int centerX, int centerY, int side) {
        // Jitter -6..5 for a non-negative randomInt.
        addSprite(centerX + randomInt() % 12 - 6, centerY + randomInt() % 12 - 6, 0, 0, 0, 1024, side, side, 8);
    }

    private static void spawnSmallBurst(int centerX, int centerY, int speedX, int speedY, int lifetime) {
        // Jitter -3..2 for a non-negative randomInt.
        addSprite(centerX + randomInt() % 6 - 3, centerY + randomInt() % 6 - 3, speedX, speedY, 0, 1024, lifetime, lifetime, 8);
    }

    /**
     * The flag is cleared after stopMusic, so repeat calls do nothing.
     */
    private static void flushPendingUpdate() {
        if (!isBonusRound) {
            return;
        }
        stopMusic();
        isBonusRound = false;
    }

    /**
     * Sets cells to 100 within the tile's row: for dir -1 from its column down to column 1, for
     * dir 1 the same count from column 15 leftward. E.g. tile 37 (row 2, column 5) marks 37..33 or
     * 47..43. Negative tiles, column 0 and other dir values mark nothing.
     */
    private static void markTileEdge(int tile, int dir) {
        if (tile < 0) {
            return;
        }
        if (dir == -1) {
            for (int index = tile; (index & 15) > 0; index--) {
                blocks[index] = 100;
            }
        } else if (dir == 1) {
            int count = 0;
            for (int index = tile; (index & 15) > 0; index--) {
                blocks[((tile / 16) << 4) + 15 - count] = 100;
                count++;
            }
        }
    }

    private static void resetLevel() {
        gameOverFlag = false;
        // Clears every third HUD entry: 0, 3 and 6.
        for (int i = 0; i < 9; i += 3) {
            hudSlots[i] = -1;
        }
        iconIndex = -1;
        direction = -1;
        comboCount2 = 0;
        pairsLeft = 0;
        cursorPos = 128;
        hintIndex = -1;
        endingMode = 0;
        moveCount2 = 0;
        holdTime = -1;
        lastBonusX = 0;
        closeDialog();
        rewardPending = false;
        hintCounter = 0;
        activeSlot = 0;
        dialogOpen = false;
        effectCount = 0;
        streakCount = 0;
        isGameOver = false;
        updateCooldown(true);
        gameMode = 0;
        flashTimer = 0;
        // Four more per level, e.g. level 4 gives 120.
        baseTimeLimit = 100 + (((levelNumber2 + 1) << 2));
        previousBlinkPeriod = blinkPeriod;
        // (char) -1 is 65535, so for a non-negative randomInt the period lands within 65535 below
        // Integer.MAX_VALUE.
        blinkPeriod = Integer.MAX_VALUE - randomInt() % (char) -1;
        comboDecay = baseTimeLimit;
        initialTimeLimit = baseTimeLimit;
        progress = 50;
        cascadeIndex = 0;
        bonusAmount = 0;
        combo3 = 0;
        bonusTotal = 0;
        for (int col = 0; col < 8; col++) {
            // Copies the outgoing level's edge entries before the level record overwrites
            // leftColumnIcons and bottomRowTypes; boardWidth2 below is computed from these copies.
            prevTopTypes[col] = leftColumnIcons[col];
            leftColumnIconsAlt[col] = bottomRowTypes[col];
        }
        if (hasCascade && !compact) {
            loadGame();
            hasCascade = false;
            for (int treeSpecies = 0; treeSpecies < 240; treeSpecies++) {
                if (blocks[treeSpecies] > 0 && blocks[treeSpecies] < 100) {
                    hasCascade = true;
                    break;
                }
            }
            if (hasCascade) {
                // A resumed board still holds cells in 1..99, so the level number is stepped back
                // here; it is stepped forward again near the end, so the resumed level keeps its
                // number.
                levelNumber2--;
            }
            baseTimeLimit = 100 + (((levelNumber2 + 1) << 2));
            if (hasCascade) {
                // Scales initialTimeLimit against the new base onto a 0..50 range, e.g. 60 against
                // a base of 120 gives progress 25.
                progress = (initialTimeLimit * 50) / baseTimeLimit;
                comboDecay = initialTimeLimit;
            } else {
                comboDecay = baseTimeLimit;
                initialTimeLimit = baseTimeLimit;
                progress = 50;
            }
        }
        if (!compact) {
            int levelX = (levelNumber2 % 60) + 1;
            for (int i = 0; i < 240; i++) {
                if (!hasCascade) {
                    blocks[i] = 0;
                }
                blockSpeeds[i] = 0;
                blockOffsets[i] = 0;
            }
            for (int i = 0; i < 8; i++) {
                laneColors[i] = i + 1;
            }

            // Each of the 60 level records is 140 bytes: byte 0 mode, 1 colour count, 2 fall
            // speed, 4..123 the board cells, 124..131 the left edge entries and 132..139 the
            // bottom entries. levelX runs 1..60 for a non-negative level number.
            gameMode2 = imageBytes[(levelX - 1) * 140];
            colorCount = imageBytes[((levelX - 1) * 140) + 1];
            baseFallSpeed = imageBytes[((levelX - 1) * 140) + 2];
            int mirrorIndex = 0;
            int value = 1;
            int row1 = 0;
            if (!hasCascade) {
                for (mirrorIndex = 0; mirrorIndex < 240; mirrorIndex++) {
                    // Only cells whose row and column parity differ are read, 120 of the 240 in a
                    // checkerboard; value starts at 1, so they take record bytes 4..123 in order.
                    if ((mirrorIndex >> 4 & 1) == 0 && (mirrorIndex & 1) == 0 || (mirrorIndex >> 4 & 1) == 1 && (mirrorIndex & 1) == 1) {
                        continue;
                    }
                    blocks[mirrorIndex] = imageBytes[((levelX - 1) * 140) + 3 + value];
                    if (blocks[mirrorIndex] < 0) {
                        // A negative record byte b becomes 1000 - b, e.g. -1 gives 1001.
                        blocks[mirrorIndex] = 1000 - blocks[mirrorIndex];
                    }
                    // Values 9..16 and 17..24 both fold onto 0..7, e.g. 12 and 20 each become 3;
                    // the second test never fires after the first, since the first leaves 0..7.
                    if (blocks[mirrorIndex] < 17 && blocks[mirrorIndex] >= 9) {
                        blocks[mirrorIndex] -= 9;
                    }
                    if (blocks[mirrorIndex] < 25 && blocks[mirrorIndex] >= 17) {
                        blocks[mirrorIndex] -= 17;
                    }
                    value++;
                }
            }
            row1 = 121;
            for (int treeSpecies = 0; treeSpecies < 8; treeSpecies++) {
                leftColumnIcons[treeSpecies] = imageBytes[((levelX - 1) * 140) + 3 + row1];
                bottomRowTypes[treeSpecies] = imageBytes[((levelX - 1) * 140) + 3 + row1 + 8];
                row1++;
            }
            int leftDepth = 0;
            int rightDepth = 0;

            // Entry t covers rows 2t - 1 and 2t (t * 32 - 16 and t * 32). Types 2 and 5 mark and
            // then open one level of depth, 3 and 6 close one before marking, and 1 and 4 mark
            // only at a non-zero depth. For t = 0 the upper tile index is below zero and
            // markTileEdge ignores it.
            for (int treeSpecies = 0; treeSpecies < 8; treeSpecies++) {
                if (leftColumnIcons[treeSpecies] == 1 && leftDepth != 0) {
                    markTileEdge((((treeSpecies << 1) << 4)) - 16 + (leftDepth << 1) - 1, -1);
                    markTileEdge((((treeSpecies << 1) << 4)) + (leftDepth << 1) - 1, -1);
                }
                if (leftColumnIcons[treeSpecies] == 2) {
                    markTileEdge((((treeSpecies << 1) << 4)) - 16 + (leftDepth << 1), -1);
                    markTileEdge((((treeSpecies << 1) << 4)) + (leftDepth << 1) + 1, -1);
                    leftDepth++;
                }
                if (leftColumnIcons[treeSpecies] == 3 && --leftDepth != 0) {
                    markTileEdge((((treeSpecies << 1) << 4)) - 16 + (leftDepth << 1), -1);
                    markTileEdge((((treeSpecies << 1) << 4)) + (leftDepth << 1) - 1, -1);
                }
                if (bottomRowTypes[treeSpecies] == 4 && rightDepth != 0) {
                    markTileEdge((((treeSpecies << 1) << 4)) - 16 + (rightDepth << 1) - 1, 1);
                    markTileEdge((((treeSpecies << 1) << 4)) + (rightDepth << 1) - 1, 1);
                }
                if (bottomRowTypes[treeSpecies] == 5) {
                    markTileEdge((((treeSpecies << 1) << 4)) - 16 + (rightDepth << 1), 1);
                    markTileEdge((((treeSpecies << 1) << 4)) + (rightDepth << 1) + 1, 1);
                    rightDepth++;
                }
                if (bottomRowTypes[treeSpecies] == 6 && --rightDepth != 0) {
                    markTileEdge((((treeSpecies << 1) << 4)) - 16 + (rightDepth << 1), 1);
                    markTileEdge((((treeSpecies << 1) << 4)) + (rightDepth << 1) - 1, 1);
                }
            }
            mirrorIndex = 0;
            value = 0;
            // Each entry gets a variant added in steps of 6: 0..2 for type 1, 0..1 otherwise,
            // always different from the previous entry's variant. The previous variant starts at
            // 0, so the first entry never gets variant 0. Each loop ends only when randomInt
            // yields a differing value.
            for (int treeSpecies = 0; treeSpecies < 8; treeSpecies++) {
                if (leftColumnIcons[treeSpecies] == 1) {
                    while (mirrorIndex == value) {
                        value = randomInt() % 3;
                    }
                } else {
                    while (mirrorIndex == value) {
                        value = randomInt() % 2;
                    }
                }
                leftColumnIcons[treeSpecies] += value * 6;
                mirrorIndex = value;
            }
            mirrorIndex = 0;
            value = 0;
            // Same variant rule as the left edge, with type 4 taking three variants.
            for (int treeSpecies = 0; treeSpecies < 8; treeSpecies++) {
                if (bottomRowTypes[treeSpecies] == 4) {
                    while (mirrorIndex == value) {
                        value = randomInt() % 3;
                    }
                } else {
                    while (mirrorIndex == value) {
                        value = randomInt() % 2;
                    }
                }
                bottomRowTypes[treeSpecies] += value * 6;
                mirrorIndex = value;
            }
            if (!hasCascade) {
                // Column 0 of every odd row (16, 48, ... 208) is set to 100.
                for (mirrorIndex = 16; mirrorIndex < 240; mirrorIndex += 32) {
                    blocks[mirrorIndex] = 100;
                }
                for (mirrorIndex = 16; mirrorIndex < 240; mirrorIndex += 32) {
                    // Scans columns 8 down to 0 for the rightmost 100; column 0 was just set, so
                    // the scan always stops before value goes below 0.
                    for (value = 8; value >= 0; value--) {
                        if (blocks[mirrorIndex + value] == 100) {
                            if (isAlternateCell(mirrorIndex + value + 1)) {
                                blocks[mirrorIndex + value + 1] = 100;
                            }
                            break;
                        }
                    }
                }
            }
            assignLaneTypes();
            // Levels whose levelX ends in 4, 5 or 6 always run in mode 2; cell 40 becomes 39 only
            // on a fresh board whose record gave another mode.
            if (levelX % 10 == 4 || levelX % 10 == 5 || levelX % 10 == 6) {
                if (!hasCascade) {
                    if (gameMode2 != 2) {
                        blocks[40] = 39;
                    }
                }
                gameMode2 = 2;
            }
            mirrorIndex = 0;
            value = 0;
            for (int treeSpecies = 0; treeSpecies < 240; treeSpecies++) {
                // Cells holding 40..43 are replaced with a random lane colour, and 43 keeps its
                // distinction as colour + 24.
                if (blocks[treeSpecies] < 40 || blocks[treeSpecies] > 43) {
                    continue;
                }
                // Retrying only with four or more colours matters: three neighbours can hold three
                // different colours, so with three or fewer colours a pick that matches none of
                // them may not exist and the loop would never end.
                if (colorCount >= 4) {
                    // retry until no neighbour to the left or above shares the colour
                    for (mirrorIndex = 4; mirrorIndex > 0; ) {
                        mirrorIndex = 0;
                        value = laneColors[randomInt() % colorCount];
                        // Colours are compared as (value - 1) % 8, so values that differ by a
                        // multiple of 8, such as 3, 11 and 27, count as the same colour, and a +24
                        // already added to a neighbour does not hide a match.
                        if ((blocks[(treeSpecies - 2)] - 1) % 8 == ((value - 1) % 8)) {
                            mirrorIndex++;
                        }
                        if ((blocks[(treeSpecies - 1) - 16] - 1) % 8 == ((value - 1) % 8)) {
                            mirrorIndex++;
                        }
                        if ((blocks[(treeSpecies + 1) - 16] - 1) % 8 == ((value - 1) % 8)) {
                            mirrorIndex++;
                        }
                    }
                } else {
                    value = laneColors[randomInt() % colorCount];
                }
                if (blocks[treeSpecies] == 43) {
                    value += 24;
                }
                blocks[treeSpecies] = value;
            }
        } else {
            previousBlinkPeriod = blinkPeriod;
            blinkPeriod = Integer.MAX_VALUE - randomInt() % (char) -1;

            phase = 0;
            bonusColumn = 0;
            for (int treeSpecies = 0; treeSpecies < GRID_CELLS; treeSpecies++) {
                blocks[treeSpecies] = 0;
                blockSpeeds[treeSpecies] = 0;
                blockOffsets[treeSpecies] = 0;
            }
            gameMode2 = 0;
            colorCount = 5;
            baseFallSpeed = 64;
            for (int i = 0; i < 8; i++) {
                laneColors[i] = 0;
            }
            for (int treeSpecies = 0; treeSpecies < colorCount; treeSpecies++) {
                laneColors[treeSpecies] = treeSpecies + 1;
            }
            int mirrorIndex = 0;
            int value = 0;
            // The compact board fills only rows 11..14 (cells 176..239) in the same checkerboard;
            // with five colours and three neighbours a non-matching colour always exists.
            for (mirrorIndex = 176; mirrorIndex < GRID_CELLS; mirrorIndex++) {
                if ((mirrorIndex >> 4 & 1) == 0 && (mirrorIndex & 1) == 0 || (mirrorIndex >> 4 & 1) == 1 && (mirrorIndex & 1) == 1) {
                    continue;
                }
                int matches = 4;
                while (matches > 0) {
                    matches = 0;
                    value = laneColors[randomInt() % colorCount];
                    // Rows above 11 were just cleared to 0 and lane colours start at 1, so those
                    // neighbours never match.
                    if (blocks[(mirrorIndex - 2)] == value) {
                        matches++;
                    }
                    if (blocks[(mirrorIndex - 1) - 16] == value) {
                        matches++;
                    }
                    if (blocks[(mirrorIndex + 1) - 16] == value) {
                        matches++;
                    }
                }
                blocks[mirrorIndex] = value;
            }
            for (int treeSpecies = 0; treeSpecies < 8; treeSpecies++) {
                leftColumnIcons[treeSpecies] = 1;
                bottomRowTypes[treeSpecies] = 4;
            }
            for (mirrorIndex = 16; mirrorIndex < GRID_CELLS; mirrorIndex += 32) {
                blocks[mirrorIndex] = 100;
            }
        }
        if (prevTopTypes != null) {
            // Net depth of the previous level's edges; the larger side, raised to at least 1,
            // becomes boardWidth2.
            int leftCount = 0;
            int rightCount = 0;
            for (int treeSpecies = 0; treeSpecies < 8; treeSpecies++) {
                if (prevTopTypes[treeSpecies] == 2) {
                    leftCount++;
                } else if (prevTopTypes[treeSpecies] == 3) {
                    leftCount--;
                }
                if (leftColumnIconsAlt[treeSpecies] == 5) {
                    rightCount++;
                } else if (leftColumnIconsAlt[treeSpecies] == 6) {
                    rightCount--;
                }
            }
            if (rightCount > leftCount) {
                boardWidth2 = rightCount;
            } else {
                boardWidth2 = leftCount;
            }
            minChain = 1;
            if (minChain > boardWidth2) {
                boardWidth2 = minChain;
            }
            // Adds 12 when the level starts a new group of ten, e.g. 10 gives 2 against 1 for 9;
            // level 0 gets nothing because (-1) / 10 is 0 in Java.
            if ((((levelNumber2 / 10) % 3) + 1) % 3 != ((((levelNumber2 - 1) / 10) % 3) + 1) % 3) {
                boardWidth2 += 12;
            }
            leftCount = 0;
            rightCount = 0;
            for (int treeSpecies = 0; treeSpecies < 8; treeSpecies++) {
                if (leftColumnIcons[treeSpecies] == 2) {
                    leftCount++;
                }
                if (leftColumnIcons[treeSpecies] == 3) {
                    leftCount--;
                }
                if (bottomRowTypes[treeSpecies] == 5) {
                    rightCount++;
                } else if (bottomRowTypes[treeSpecies] == 6) {
                    rightCount--;
                }
            }
            // Each net level of left depth moves the strip start 10 pixels right, each level of
            // right depth moves its end 10 pixels left.
            offsetX = leftCount * 10;
            offsetY = -rightCount * 10;
            int tileWidth = spriteWidth(496);
            int x = 28 + offsetX - tileWidth - tileWidth / 2;
            int endX = 28 + 72 + offsetY - tileWidth / 2;
            chainLength = 0;
            // Triples of (x << 9, y 117, sprite); i steps by 3 and so flips parity, alternating
            // 496 and 499. The first tile past endX is still written before the stop, e.g. width 8
            // with zero offsets gives x 16..104, 12 tiles.
            for (int i = 0; i < chainBuffer.length; i += 3) {
                chainBuffer[i] = x << 9;
                chainBuffer[i + 1] = (117);
                chainLength++;
                if ((i & 1) == 0) {
                    chainBuffer[i + 2] = 496;
                } else {
                    chainBuffer[i + 2] = 499;
                }
                if (x > endX) {
                    break;
                }
                x += tileWidth;
            }
        }
        byte bestLevel = saveData[4];
        if (levelNumber2 > bestLevel) {
            saveData[4] = (byte) levelNumber2;
        }
        // The best level is recorded before this step forward.
        levelNumber2++;
        // Keeps randomInt() % colorCount from dividing by zero, which throws ArithmeticException.
        if (colorCount < 1) {
            nextPieces[3] = 0;
            nextPieces[4] = 0;
            nextPieces[5] = 0;
            hasCascade = false;
        } else {
            nextPieces[3] = laneColors[randomInt() % colorCount];
            nextPieces[4] = laneColors[randomInt() % colorCount];
            nextPieces[5] = laneColors[randomInt() % colorCount];
        }
        animFrame = 0;
        cursorRow = -1;
        difficulty = 1;
        isAnimating = false;
        isPlaying = true;
        blocksChanged = true;
        // Called last, after every field above is set.
        saveGame();
    }
}

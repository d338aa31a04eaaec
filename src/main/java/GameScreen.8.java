import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    // ============================================================
    // 图像处理相关（PNG 数据块标识）
    // ============================================================
    
    private static int[] pixelBuffer;
    private static int frameTick;
    private static int bufferLimit;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] chunkTypeIdat = "IDAT".getBytes();
    private static int cellSize;
    private static int dataOffset;
    
    // ============================================================
    // 音频处理
    // ============================================================
    
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    
    private static boolean audioInitialized = false;
    
    private static int lastFontStyle = -1;
    private static int lastFontVersion = -1;
    private static Graphics lastGraphics = null;
    private static int clipX2;
    private static int clipY2;
    private static int frameTick2;
    
    private static int elapsedAccum;
    
    private static int frameDelta;
    
    private static boolean isPaused;
    
    private static int averageDelta;
    
    private static int rowIndex;
    private static int[] bonusSlots = new int[4];
    
    private static byte[] saveData;
    
    private static int comboCount;
    
    private static String[] stringTable = new String[148];
    
    private static int bonusTimer = 0;
    
    private static DataInputStream saveReader;
    
    private static int lastKeyTime;
    private static int dialogId;
    private static int targetX;
    private static int targetY;
    private static int carryOver;
    private static int bestScore;
    private static int bestScore2;
    private static int lastSelected;
    private static int[] levels;
    
    private static int particleCount;
    
    private static int activeSlot;
    
    private static int achievementTier;
    
    private static boolean hasPending;
    
    private static int[] hudSlots;
    private static int comboCount2;
    private static int startTime;
    private static int curveX0;
    private static int curveX1;
    private static int curveY0;
    private static int curveY1;
    private static int moveCount2;
    
    private static int holdTime;
    
    private static boolean flipFlag;
    private static int fadeLevel;
    private static int fadeDuration;
    private static int colorPrimary;
    private static int colorSecondary;
    
    private static int centerX;
    
    private static int centerY;
    private static int fadeMode;
    private static int[] enemyStates;
    private static int[] effectData;
    private static int effectCount;
    private static int bonusTier;
    private static String pendingText;
    private static int direction;
    private static int cursorPosX;
    private static int cursorPosY;
    
    /** 曲线动画的起点与终点 */
    private static int curveA;
    
    private static int curveB;
    private static int curveC;
    private static int curveD;
    
    private static int blinkTimer;
    
    private static boolean blinking;
    private static int combo3;
    private static int bonusAmount;
    
    private static int comboDecay;
    
    private static int levelNumber;
    
    private static int bonusTotal;
    
    private static int livesLeft;
    private static int bonusLevel;
    private static int levelNumber2;
    
    private static int[] blocks;
    
    private static int[] blockOffsets;
    
    private static boolean[] slotFlags;
    
    private static int[] nextPieces;
    
    private static int[] laneSpeeds;
    
    private static int[] laneColors;
    
    private static int pairsLeft;
    
    private static int colorCount;
    
    private static int difficulty;
    
    private static int cursorRow;
    private static int fallDistance;
    private static int boardWidth;
    private static int gameMode2;
    private static int mode;
    private static boolean dialogOpen;
    private static boolean compact;
    private static int boardWidth2;
    private static int animFrame;
    private static int animFrame2;
    
    private static int cooldown2;
    private static boolean gameOverFlag;
    private static boolean isBonusRound;
    private static int scoreDrift;
    private static int[] colorUsage;
    private static int bgStyle;
    private static int bgShade;
    private static int bgTop;
    private static int cameraOffset;
    private static int lookAhead;
    private static int bonusCount;
    
    private static int progress;
    
    private static int labelX;
    private static int labelY;
    private static int startLaneX;
    private static int startLaneY;
    private static int endX;
    private static int endY;
    private static int endingMode;
    private static boolean overlayVisible;
    
    /**
     * 根据主题编号设置渐变颜色与持续时间
     * @param theme 主题编号
     */
    private static void applyTheme(int theme) {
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
                // This is the pattern of levelNumber2 + 1, so the palette follows the group of the
                // next level. For example, level 10 uses the palette of group 11–20.
                switch ((levelNumber2 / 10 % 3 + 1) % 3) {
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
        bgStyle = fadeDuration;
        updateColors();
        // These are read after updateColors, so they take whatever it leaves in bgShade and bgTop.
        centerX = bgShade;
        centerY = bgTop;
        fadeLevel = 0;
    }
    
    /**
     * 重置闪烁状态；非即时模式下减少动画帧并检查难度成就
     * @param instant 是否跳过动画帧与成就检查
     */
    private static void updateCooldown(boolean instant) {
        blinking = false;
        bonusCount = 0;
        blinkTimer = 0;
        if (!instant) {
            // animFrame drops by 4 per call and never goes below 0.
            if ((animFrame -= 4) < 0) {
                animFrame = 0;
            }
            // The return means a single call can award only one of achievements 29 and 30.
            if (difficulty == levels[6]) {
                unlockAchievement(29, difficulty);
                return;
            }
            if (difficulty == levels[7]) {
                unlockAchievement(30, difficulty);
            }
        }
    }
    
    /**
     * 绘制浮动的分数标签
     */
    private static void drawLabels() {
        if (!gameOverFlag) {
            for (int i = 0; i < effectCount; i++) {
                // Effect positions are 16.16 fixed point at offsets 20 and 40, and the value is at
                // 60, so effectCount must stay at 20 or below. The y position follows the camera.
                // Anchor 17 is HCENTER | TOP.
                drawText(5, joinDigits(effectData[i + 60], stringTable[22]), effectData[i + 20] >> 16, (effectData[i + 40] >> 16) + (cameraOffset >> 10), 17);
            }
            return;
        }
    }
    
    /**
     * 为空槽（force 时为全部槽）随机选择物件并确定位置
     * @param force 为真时重排所有槽并沿横向依次排开
     */
    private static void spawnObstacles(boolean force) {
        // Pattern cycles per group of ten levels: 1–10 give 1, 11–20 give 2, 21–30 give 0, 31–40
        // give 1 again.
        int pattern = ((levelNumber2 - 1) / 10 % 3 + 1) % 3;
        if (mode == 2) {
            // Span is 128 + 14·(boardWidth2+1) − 2; with boardWidth2 7 that is 238. Up to 4/8 of
            // it (119) objects still use the previous level's pattern, between 4/8 and 6/8 (178)
            // nothing spawns, and beyond that the current pattern applies.
            if (abs(cameraOffset >> 10) <= 4 * (128 + 14 * (boardWidth2 + 1) - 2) / 8) {
                pattern = ((levelNumber2 - 2) / 10 % 3 + 1) % 3;
            } else if (abs(cameraOffset >> 10) <= 6 * (128 + 14 * (boardWidth2 + 1) - 2) / 8) {
                return;
            }
        }
        int runStart = 0;
        int nextX = 0;
        for (int base = 0; base < 18; base += 3) {
            if (enemyStates[base] == 0 || force) {
                // Variant is 0 or 1, so the only types are 538/539, 550/551 and 562/563.
                int variant = 0;
                if ((randomInt() & 1) == 0) {
                    variant = 1;
                }
                switch (pattern) {
                    case 0:
                        enemyStates[base] = variant + 538;
                        break;
                    case 1:
                        enemyStates[base] = variant + 550;
                        break;
                    case 2:
                        enemyStates[base] = variant + 562;
                        break;
                    default:
                        break;
                }
                if (!force) {
                    enemyStates[base + 1] = randomInt() % 72 + 28;
                    // Non-forced spawns start at x = 128 in 14-bit fixed point. Each slot is three
                    // ints: type, y, x << 14.
                    enemyStates[base + 2] = 2097152;
                    // 与同类物件重叠时放弃本槽
                    for (int other = 0; other < 18; other += 3) {
                        // The shift binds after the subtraction: the bound is (128 − 2·width) <<
                        // 14. A duplicate drops the new slot only when an object of the same type
                        // is still near the right edge and vertically overlaps it.
                        if (other != base && enemyStates[other] != 0 && enemyStates[other] == enemyStates[base] && enemyStates[other + 2] > 128 - 2 * blockWidth(enemyStates[base]) << 14
                                && enemyStates[other + 1] > enemyStates[base + 1] - blockHeight(enemyStates[base]) && enemyStates[other + 1] < enemyStates[base + 1] + blockHeight(enemyStates[base])) {
                            enemyStates[base] = 0;
                        }
                    }
                    flipFlag = !flipFlag;
                    continue;
                }
                int width = blockWidth(enemyStates[base]);
                // Forced layout places each slot up to half its width past the previous one's
                // midpoint, so objects spread left to right without gaps.
                int slotX = nextX + randomInt() % (width >> 1);
                enemyStates[base + 1] = randomInt() % 72 + 28;
                enemyStates[base + 2] = slotX << 14;
                nextX = slotX + (width >> 1);
            }
        }
    }
    
    /**
     * 初始化三次贝塞尔曲线动画，控制点随机生成
     */
    private static void startArc(int ctrlAx, int ctrlAy, int ctrlBx, int ctrlBy, int dir) {
        direction = dir;
        cursorPosX = ctrlAx << 16;
        cursorPosY = ctrlAy << 16;
        curveA = ctrlAx;
        curveB = ctrlAy;
        curveC = ctrlBx;
        curveD = ctrlBy;
        // Both inner control points get the same random value (0..127 for a non-negative
        // randomInt), so the two middle Bezier points coincide.
        curveX1 = curveX0 = randomInt() % 128;
        curveY1 = curveY0 = randomInt() % 128;
        startTime = elapsedAccum;
    }
    
    /**
     * 沿三次贝塞尔曲线推进动画；结束后按当前状态收尾
     */
    private static void stepMotion() {
        long elapsed;
        if ((elapsed = elapsedAccum - startTime) < 1024L) {
            long elapsedSq;
            long elapsedCube = (elapsedSq = elapsed * elapsed) * elapsed;
            long remaining;
            long remainingSq;
            long remainingCube;
            // The curve parameter runs from 0 to 1024, so each cube term carries a factor of 2^30,
            // and the arithmetic has to be in long to avoid overflow. The shifts total 14 bits,
            // which leaves a 16.16 result to match startArc. For example, at elapsed 0 the first
            // term is curveA·2^30 >> 14 = curveA << 16. At 512 the four weights are 1/8, 3/8, 3/8
            // and 1/8.
            cursorPosX = (int) (((remainingCube = (remainingSq = (remaining = 1024L - elapsed) * remaining) * remaining) * curveA >> 8) + (3 * elapsed * remainingSq * curveX0 >> 8)
                    + (3 * elapsedSq * remaining * curveX1 >> 8) + (elapsedCube * curveC >> 8) >> 6);
            cursorPosY = (int) ((remainingCube * curveB >> 8) + (3 * elapsed * remainingSq * curveY0 >> 8) + (3 * elapsedSq * remaining * curveY1 >> 8) + (elapsedCube * curveD >> 8) >> 6);
            return;
        }
        direction = -1;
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
            bonusLevel += bonusAmount;
            tallyBonus(true);
            return;
        }
        if (mode == 25) {
            // With nothing left, the routine returns with direction already −1 and the mode
            // unchanged.
            if (comboCount2 == 0) {
                return;
            }
            mode = 0;
            comboCount2--;
            nextPieces[activeSlot + 3] = hudSlots[activeSlot * 3];
            hudSlots[activeSlot * 3] = 0;
            if (comboCount2 < 1) {
                hasPending = false;
            }
            mode = 0;
            playSound(6, 1, 1);
            // Adding the bit only when it is clear has the same effect as setting it, so each tier
            // is recorded once.
            int bit = 1 << achievementTier + 1;
            if ((saveData[12] & bit) != bit) {
                saveData[12] += (byte) bit;
                enterState(28);
            }
        }
    }
    
    /**
     * 结束本轮：结算奖励并清零相关计数
     */
    private static void finishRound() {
        mode = 22;
        direction = -1;
        cooldown2 = 0;
        // The combo value is paid in full immediately. bonusAmount keeps it for display, so it
        // must be copied before comboDecay is cleared.
        bonusLevel += comboDecay;
        bonusAmount = comboDecay;
        tallyBonus(true);
        comboDecay = 0;
        bonusLevel = 0;
        particleCount = 0;
        progress = 0;
        combo3 = 0;
    }
    
    /**
     * 进入指定状态并执行该状态的初始化
     * @param state 目标状态码
     */
    private static void enterState(int state) {
        // mode is set before the switch, so nested enterState or advanceState calls can overwrite
        // it.
        mode = state;
        Object none = null;
        switch (state) {
            case 1:
                lookAhead = 0;
                return;
            case 2:
                // The two groups differ only when levelNumber2 is a multiple of ten. At 10, 9/10 =
                // 0 but 10/10 = 1, so the palette switches before the next group starts.
                if (((levelNumber2 - 1) / 10 % 3 + 1) % 3 != (levelNumber2 / 10 % 3 + 1) % 3) {
                    applyTheme(6);
                }
                // cameraOffset carries 10 fractional bits; lookAhead is the camera position in
                // whole units plus the span used in spawnObstacles.
                lookAhead = ((cameraOffset -= 128 * frameDelta) >> 10) + (128 + 14 * (boardWidth2 + 1) - 2);
                resetLevel();
                return;
            case 3:
                {
                    if (compact) {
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
                                String part;
                                text = replacePlaceholder(part = replacePlaceholder(text, stringTable[143], 2), stringTable[i + 108], 1);
                                if (i == 3) {
                                    text = replacePlaceholder(text, "", 2);
                                }
                            }
                        } else {
                            text = replacePlaceholder(text, stringTable[144], 2);
                        }
                        setMessage(stringTable[146]);
                        openDialog(text);
                        return;
                    }
                    String text;
                    String part;
                    // Placeholder 1 is the stage within the group and 2 is the group. For example,
                    // level 17 gives 7 and 2.
                    setMessage(part = replacePlaceholder(text = replacePlaceholder(stringTable[115], new StringBuffer().append((levelNumber2 - 1) % 10 + 1).toString(), 1),
                            new StringBuffer().append((levelNumber2 - 1) / 10 + 1).toString(), 2));
                    String label;
                    // gameMode2 is 1-based here: mode 1 uses entry 136.
                    openDialog(replacePlaceholder(label = stringTable[136 + gameMode2 - 1], new StringBuffer().append(levelNumber2).toString(), 2));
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
                    setMessage(stringTable[139]);
                    String text;
                    openDialog(text = stringTable[140 + (state - 4)]);
                    return;
                }
            case 10:
                {
                    setMessage(stringTable[114]);
                    int idx = 136 + gameMode2 - 1;
                    openDialog(stringTable[idx]);
                    return;
                }
            case 11:
                {
                    tallyBonus(true);
                    int bonus = levelNumber;
                    int kind = 0;
                    if (!compact) {
                        kind = 1;
                    }
                    // A rank of −1 means the score is not entered.
                    if (findRank(kind, bonus) != -1) {
                        lastSelected = kind;
                        addScore(kind, showModal(stringTable[56], "", 100, 8), bonus, 0, 0, null);
                    }
                    if (!dialogOpen) {
                        levelNumber = 0;
                        resetLevel();
                        mode = 0;
                        resetAnimation();
                        return;
                    }
                    if (!compact) {
                        clearSaveFlag();
                    }
                    prepareFrame();
                    return;
                }
            case 12:
                if (compact) {
                    dialogOpen = true;
                    openDialog(stringTable[133]);
                    applyTheme(5);
                    return;
                }
                dialogOpen = false;
                openDialog(stringTable[132]);
                return;
            case 13:
                if (!compact) {
                    tallyBonus(true);
                    // Level 60 ends the run; levels 10..40 map to tiers 1..4, and level 50 gets no
                    // tier.
                    if (levelNumber2 == 60) {
                        enterState(15);
                        return;
                    }
                    if (levelNumber2 % 10 == 0) {
                        int level = levelNumber2;
                        int tier = 0;
                        if (10 == level) {
                            tier = 1;
                        } else if (20 == level) {
                            tier = 2;
                        } else if (30 == level) {
                            tier = 3;
                        } else if (40 == level) {
                            tier = 4;
                        }
                        if (tier != 0) {
                            bonusTier = tier;
                            if (tier > saveData[11]) {
                                saveData[11] = (byte) bonusTier;
                                // State 17 is entered first so mode is 17 while the dialog shows;
                                // leaving 17 then continues as leaving 13.
                                enterState(17);
                                setMessage(stringTable[146]);
                                openDialog(replacePlaceholder(stringTable[124], stringTable[125 + (bonusTier - 1)], 1));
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
                dialogOpen = true;
                showTitleScreen(false);
                return;
            case 18:
                return;
            case 19:
                cooldown2 = 0;
                animFrame2 = 0;
                return;
            case 20:
                // The arc ends horizontally centered on the bonus text, 15 below the label top.
                startArc(startLaneX, startLaneY, labelX + (measureText(3, new StringBuffer().append(bonusAmount).toString()) >> 1), labelY + 15, 53 + (difficulty - 1));
                if (levelNumber2 == 60) {
                    endingMode = 2;
                }
                return;
            case 21:
                cooldown2 = 512;
                return;
            case 22:
                {
                    int lx = labelX;
                    int ly = labelY;
                    // The text's right edge lands on endX and its vertical center on endY.
                    int xEnd = endX - measureText(3, new StringBuffer().append(bonusAmount).toString());
                    int yEnd = endY - getFontHeight(3) / 2;
                    String text = joinDigits(bonusAmount, stringTable[22]);
                    int yOut = yEnd;
                    int xOut = xEnd;
                    int yStart = ly;
                    int xStart = lx;
                    pendingText = text;
                    startArc(xStart, yStart, xOut, yOut, 0);
                    return;
                }
            case 23:
                tallyBonus(true);
                // For example, 4 combos at difficulty 2 give 4·25·2 = 200.
                comboDecay = comboDecay * 25 * difficulty;
                // Every tenth level stops music and plays the bonus-round sound instead.
                if (levelNumber2 % 10 == 0) {
                    stopMusic();
                    isBonusRound = true;
                    playSound(7, 1, 1);
                    setMessage(stringTable[131]);
                } else {
                    playSound(4, 1, 1);
                    setMessage(stringTable[129]);
                }
                openDialog("");
                overlayVisible = true;
                if (levelNumber2 == 60) {
                    endingMode = 1;
                    applyTheme(4);
                }
                return;
            case 26:
                {
                    // The result is discarded; the call only advances the random sequence.
                    randomInt();
                    moveCount2 = 0;
                    holdTime = 0;
                    return;
                }
            case 28:
                {
                    String text;
                    // If the bit just set is the only one, the first-time template wraps the tier
                    // text.
                    if (saveData[12] == 1 << achievementTier + 1) {
                        text = replacePlaceholder(stringTable[118], stringTable[119 + achievementTier], 1);
                    } else {
                        text = stringTable[119 + achievementTier];
                    }
                    setMessage(stringTable[139]);
                    openDialog(text);
                    return;
                }
            default:
                return;
        }
    }
    
    /**
     * 状态结束后跳转到后续状态
     * @param state 刚结束的状态码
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
                lookAhead = 0;
                removeSpritesOfType(1);
                removeSpritesOfType(0);
                // The first level of each group of ten goes through state 14 (then 3); others go
                // straight to the mode intro state 4..6.
                if ((levelNumber2 - 1) % 10 + 1 == 1) {
                    enterState(14);
                    return;
                }
                enterState(mode = gameMode2 + 4 - 1);
                return;
            case 3:
                mode = 0;
                resetAnimation();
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
                if (gameMode2 == 1) {
                    enterState(2);
                    return;
                }
                enterState(1);
                return;
            case 14:
                enterState(mode = gameMode2 + 4 - 1);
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
                cooldown2 = 0;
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
        if (!isCellStuck(cursorRow - 1)) {
            cursorRow--;
            // fallDistance moves by 32000 opposite to the row change.
            fallDistance += 32000;
        }
    }
    
    private static void moveRight() {
        if (!isCellStuck(cursorRow + 1)) {
            cursorRow++;
            fallDistance -= 32000;
        }
    }
    
    private static void swapLanes() {
        int tmp = nextPieces[1];
        nextPieces[1] = nextPieces[2];
        nextPieces[2] = tmp;
        // The two swapped lanes get equal and opposite speeds.
        laneSpeeds[1] = 300;
        laneSpeeds[2] = -300;
    }
    
    private static void flipDirection() {
        // boardWidth holds ±1. Turning to −1 moves cursorRow +16, and turning back moves it −16.
        if ((boardWidth = -boardWidth) == -1) {
            cursorRow += 16;
        } else {
            cursorRow -= 16;
        }
        // 翻转后位置被占用则恢复原方向
        if (isCellStuck(cursorRow)) {
            if ((boardWidth = -boardWidth) == -1) {
                cursorRow += 16;
                return;
            }
            cursorRow -= 16;
            return;
        }
        int tmp = nextPieces[0];
        if (boardWidth == -1) {
            nextPieces[0] = nextPieces[2];
            nextPieces[2] = tmp;
            laneSpeeds[0] = 150;
            laneSpeeds[4] = 150;
            laneSpeeds[2] = -150;
            return;
        }
        nextPieces[0] = nextPieces[1];
        nextPieces[1] = tmp;
        laneSpeeds[0] = -150;
        laneSpeeds[5] = -150;
        laneSpeeds[1] = 150;
    }
    
    /**
     * 满足条件时解锁成就并保存
     * @return 本次是否解锁
     */
    private static boolean unlockAchievement(int id, int value) {
        // Each achievement unlocks at most once, since the flag in saveData is checked first.
        if (saveData[id] == 0) {
            // 毫秒换算为分钟
            if (id == 31 || id == 32) {
                // For example, 185000 ms becomes 3 minutes. Integer division truncates.
                value = value / 1000 / 60;
            }
            int ok = 1;
            // Ids up to 22 unlock unconditionally. Higher ids need levels[id−23] ≤ value, and id
            // 35 always passes. The slotFlags index id−17 requires an id of at least 17.
            if (id > 22 && id != 35 && levels[id - 23] > value) {
                ok = 0;
            }
            if (ok != 0 || id == 35) {
                slotFlags[id - 17] = true;
                saveData[id] = 1;
                loadOptions();
                pairsLeft++;
                return true;
            }
        }
        return false;
    }
    
    /**
     * 将待结算奖励逐步计入分数
     * @param all 为真时一次性全部结算
     */
    private static void tallyBonus(boolean all) {
        // On game over the pending bonus is discarded, not paid.
        if (gameOverFlag) {
            bonusLevel = 0;
        }
        if (bonusLevel > 0) {
            scoreDrift -= frameDelta;
            // The gain is clamped so it never exceeds the pending amount; on a clamp or when all
            // is set, the drift resets. For example, 100 pending, drift 0 and frameDelta 50 give a
            // gain of (500+50)/5 = 110, clamped to 100.
            int gain = (bonusLevel * 5 - scoreDrift) / 5;
            if (bonusLevel < gain || bonusLevel * 5 < scoreDrift || all) {
                gain = bonusLevel;
                scoreDrift = 0;
            }
            bonusLevel -= gain;
            // The same gain is added to all three totals, so they advance together.
            levelNumber += gain;
            livesLeft += gain;
            bonusTotal += gain;
        }
    }
    
    /**
     * 统计场上各颜色数量，移除已消失的颜色并补充候选块
     * @return 剩余颜色不多于两种且有方块被标记时为真
     */
    private static boolean assignLaneTypes() {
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
        // colorCount is the length of the leading run of non-zero lane colors; a zero ends the
        // list.
        for (int i = 0; i < 8; i++) {
            if (laneColors[i] == 0) {
                colorCount = i;
                break;
            }
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (laneColors[j] == i + 1 && colorUsage[i] == 0) {
                    colorCount--;
                    int type = laneColors[j];
                    laneColors[j] = laneColors[colorCount];
                    laneColors[colorCount] = 0;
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
                    nextPieces[i] = laneColors[randomInt() % colorCount];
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
    
}

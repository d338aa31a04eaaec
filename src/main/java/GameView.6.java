import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every instance shares one copy and the drawing methods read and write it
 * directly.
 */
public final class GameView extends GameCanvas implements Runnable {
    
    private static short[][] levelData;
    
    private static boolean paused = false;
    
    private static int[] pixelBuffer2;
    
    private static int frameCounter = 0;
    
    private static boolean dirty = false;
    
    private static Font font = Font.getFont(0, 0, 8);
    
    private static int drawCount;
    
    private static Graphics graphics = null;
    
    private static int currentTime;
    
    private static int elapsedTotal;
    
    private static int averageFrameTime;
    
    private static short[] config;
    
    private static boolean dialogFlagH;
    
    private static String[] stringTable = new String[146];
    
    private static boolean dialogFlagI;
    
    private static boolean fastMode = false;
    
    private static boolean blinkFlag;
    
    private static int scrollPixels;
    
    private static int panelX;
    
    private static int panelY;
    
    private static int lastState;
    
    private static int dialogReturnIndex;
    
    private static int barX;
    
    private static int barY;
    
    private static int barW;
    
    private static int barH;
    
    private static int colCount;
    
    private static int cursorX;
    
    private static int barY2;
    
    private static int cursorWidth;
    
    private static int cursorHeight;
    
    private static int anchorX;
    
    private static int anchorY;
    
    private static int infoKind;
    
    private static int pageIndex;
    
    private static short[] levelData2;
    
    private static int comboCount;
    
    private static boolean compactMode;
    
    private static int bonusValue;
    
    private static int baseBonus;
    
    private static int menuWidth;
    
    private static int levelTimer2;
    
    private static int bonusCount2;
    
    private static int levelNo;
    
    private static int[] boardCells;
    
    private static int[] cellOffsetY;
    
    private static int[] cellOffsetX;
    
    private static int[] directions;
    
    private static int[] skillTable;
    
    private static int coins;
    
    private static int columnPos;
    
    private static int inventoryMax;
    
    private static int goldBonus;
    
    private static int expGain;
    
    private static int animationState;
    
    private static boolean hasExtra;
    
    private static boolean battleActive;
    
    private static int buyCount;
    
    private static int[] rowA;
    
    private static int[] bottomRowTypes;
    
    private static int[] rowC;
    
    private static int[] bottomRowBonus;
    
    private static int maxRowCount;
    
    private static int cooldown2;
    
    private static boolean hideHint;
    
    private static int bannerY;
    
    private static int flashTimer;
    
    private static byte cooldown;
    
    private static int alignX;
    
    private static int alignY;
    
    private static int scrollOffset;
    
    private static int clipY;
    
    private static int hitCount2;
    
    private static int labelX;
    
    private static int labelY;
    
    private static int iconX;
    
    private static int iconY;
    
    private static int centerX;
    
    private static int centerX2;
    
    private static int bgKind;
    
    private static int bgColor;
    
    private static int fadeStep2;
    
    private static int originY;
    
    private static int gradientIndex;
    
    private static int blurRadius;
    
    private static int lastSeed;
    
    private static boolean altSpin;
    
    private static int glowRadius;
    
    private static int glowColor;
    
    private static int glowAlpha;
    
    private static int drawIndex;
    
    private static boolean dialogOpen;
    
    private static int dialogWidthCalc;
    
    private static int dialogHeight;
    
    private static int dialogLeft;
    
    private static int dialogRank;
    
    private static int dialogLabelY;
    
    private static int dialogGap;
    
    private static int dialogScroll;
    
    private static boolean emitterActive;
    
    private static boolean inMenu;
    
    private static int dialogTop;
    
    private static int valueLine;
    
    private static int dialogStep;
    
    private static int dialogCount;
    
    private static boolean dialogReady;
    
    private static boolean messageSet;
    
    private static boolean bonusFlag;
    
    private static String message;
    
    private static int pulse;
    
    private static int pendingAction;
    
    private static int nextStep;
    
    private static int idleTicks;
    
    private static void drawInfoPanel() {
        // State 15 draws none of the panel.
        if (15 == animationState) return;
        if (battleActive) drawFrame(66, 145, 63, 40, 0);
        else  drawFrame(52, 145, 63, 40, 0);
        drawFrame(66, 145 + 62, 63, 36, 4);
        int unused = 0;
        // Twelve strips 12 pixels apart grow upward from y 133 and downward from y 219.
        for(int row = 0;row < 12;row++) {
            if (!battleActive) drawFrame(53, 133 - row * 12, 63, 40, 0);
            else  drawFrame(67, 133 - row * 12, 63, 40, 0);
            drawFrame(67, 133 + 86 + row * 12, 63, 36, 0);
        }
        centerX = 133;
        centerX2 = 42;
        if (!isBlinking() || !hideHint) {
            // Font 3 text is raised by half the height difference between fonts 3 and 6, so it
            // stays level with where font 6 text would sit.
            if (bonusCount2 > 0) drawStyledString(3, formatGrouped(menuWidth, stringTable[20]), centerX, centerX2 - getFontHeight(3) / 2 - (getFontHeight(3) - getFontHeight(6)) / 2, 24);
            else  drawStyledString(6, formatGrouped(menuWidth, stringTable[20]), centerX, centerX2 - getFontHeight(6) / 2, 24);
        }
        int filled;
        // At most four slots can show as filled, whatever cooldown2 holds.
        if ((filled = cooldown2) >= 4) filled = 4;
        int slot;
        // Slot x is 219 + 15 * slot, so slots sit at 219, 234, 249 and 264; the highlighted frame
        // 70 is drawn one pixel further left.
        for(slot = 0;slot < 4;slot++) if (coins == 8) drawFrame(69, 133 + 86 + slot * 14 + slot, centerX2, 6, 0);
        else if (hitCount2 > 0) {
            if (hitCount2 > slot) {
                if (comboCount > 0 && isBlinking()) drawFrame(70, 133 + 86 + slot * 14 + slot - 1, centerX2, 6, 0);
                else  drawFrame(69, 133 + 86 + slot * 14 + slot, centerX2, 6, 0);
            }
            else  drawFrame(68, 133 + 86 + slot * 14 + slot, centerX2, 6, 0);
        }
        else if (filled > slot) {
            if (isBlinking() && flashTimer > 0 && (slot == filled - 1 || filled == 4)) drawFrame(70, 133 + 86 + slot * 14 + slot - 1, centerX2, 6, 0);
            else  drawFrame(69, 133 + 86 + slot * 14 + slot, centerX2, 6, 0);
        }
        else  drawFrame(68, 133 + 86 + slot * 14 + slot, centerX2, 6, 0);
        // The loop leaves slot at 4, so this lands at 279, just past the last slot.
        int slotEnd = 133 + 86 + slot * 14 + slot;
        drawFrame(62, slotEnd, centerX2 + 8, 36, 0);
        slotEnd = slotEnd - 3;
        iconX = slotEnd + 19;
        iconY = centerX2 + getFontHeight(6) / 2;
        if (glowAlpha > -1) {
            drawFrame(54 + coins - 2, glowRadius, iconY, 36, 0);
            drawFrame(54 + coins - 1, iconX, glowColor, 36, 0);
        }
        else  drawFrame(54 + coins - 1, iconX, iconY, 36, 0);
        if (battleActive) {
            // buyCount is split into minutes and zero-padded seconds; 65000 gives "1" and "05".
            int seconds = buyCount / 1000 % 60;
            String clock = replacePlaceholder(replacePlaceholder(stringTable[143], new StringBuffer().append(buyCount / 1000 / 60).toString(), 1), seconds < 10 ? new StringBuffer("0").append(seconds).toString() : new StringBuffer().append(seconds).toString(), 2);
            getFontHeight(6);
            drawStyledString(6, clock, 1, 415, 36);
        }
    }
    
    private static void drawItemSlots() {
        int x = 161;
        int y = 1;
        for(int index = 0;index < 3;index++) {
            // The layout offsets build on each other, but only for entries that are non-zero.
            if (directions[index + 3] != 0) {
                if (index == 1) {
                    x = x - 16;
                    y = y + 26;
                }
                else if (index == 2) x = x + 31;
                drawSprite(directions[index + 3], x, y);
            }
        }
    }
    
    private static void drawSpinner(int frame, int x, int y) {
        int variant;
        // The variant cycles 1, 2, 0 every ten levels; level 11 gives 2 while level 9 gives 1. In
        // state 2, rows at or above the second layer's start keep the previous level's variant
        // while the levels differ.
        if ((variant = ((levelNo - 1) / 10 % 3 + 1) % 3) != ((levelNo - 2) / 10 % 3 + 1) % 3 && animationState == 2 && y <= (scrollOffset >> 10) + (416 + 52 * (maxRowCount + 1))) variant = ((levelNo - 2) / 10 % 3 + 1) % 3;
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
            int offset = gradientIndex % 3;
            // This consumes the seed one bit at a time and reseeds once it reaches zero, so the
            // tile pattern repeats. A zero seed gives offset 0 on every tile.
            if ((gradientIndex = gradientIndex >> 1) == 0) {
                if (animationState == 2 && altSpin) gradientIndex = lastSeed;
                else  gradientIndex = blurRadius;
            }
            drawFrame(base + 749 + offset, px, y, size, flip);
        }
    }
    
    private static void drawTileGrid() {
        int spareA = 0;
        int spareB = 0;
        int spareC = 0;
        int tileCount = 0;
        gradientIndex = blurRadius;
        int layers = 1;
        // The second layer is drawn one full strip height lower, 416 + 52 * (maxRowCount + 1);
        // maxRowCount 3 gives 624 pixels.
        if (animationState == 2 || hasExtra && !battleActive) layers = 2;
        for(int layer = 0;layer < layers;layer++) {
            // Layer 0 in state 2 uses the alternate rows and seed. Line 393 resets both, so layer
            // 1 always starts from blurRadius.
            if (layer == 0 && animationState == 2) {
                gradientIndex = lastSeed;
                altSpin = true;
            }
            int col = 22;
            int rightX = 330;
            int rowY = -25;
            for(int slot = 0;slot < 8;slot++) {
                int type;
                if (animationState == 2 && layer == 0) type = bottomRowBonus[slot];
                else  type = rowA[slot];
                // (type - 1) % 6 + 1 folds 1 to 18 onto 1 to 6, so type 9 counts as 3. Type 3
                // steps left before drawing and type 2 after; the right edge mirrors this with 6
                // and 5.
                if ((type - 1) % 6 + 1 == 3) col = col - 31;
                drawSpinner(type, col, rowY + (scrollOffset >> 10) + (416 + 52 * (maxRowCount + 1)) * layer);
                if ((type - 1) % 6 + 1 == 2) col = col + 31;
                int typeRight;
                if (animationState == 2 && layer == 0) typeRight = rowC[slot];
                else  typeRight = bottomRowTypes[slot];
                if ((typeRight - 1) % 6 + 1 == 6) rightX = rightX + 31;
                drawSpinner(typeRight, rightX, rowY + (scrollOffset >> 10) + (416 + 52 * (maxRowCount + 1)) * layer);
                if ((typeRight - 1) % 6 + 1 == 5) rightX = rightX - 31;
                rowY = rowY + 52;
                tileCount++;
            }
            int layerOffset = (416 + 52 * (maxRowCount + 1)) * layer;
            // The filler rows walk col back toward 22 and rightX back toward 330, one 31-pixel
            // step per row.
            for(int k = 0;k < maxRowCount + 1;k++) {
                if (22 == col) drawSpinner(1, col, rowY + (scrollOffset >> 10) + layerOffset);
                else if (22 < col) {
                    col = col - 31;
                    drawSpinner(3, col, rowY + (scrollOffset >> 10) + layerOffset);
                }
                if (330 == rightX) drawSpinner(4, rightX, rowY + (scrollOffset >> 10) + layerOffset);
                else if (330 > rightX) {
                    rightX = rightX + 31;
                    drawSpinner(6, rightX, rowY + (scrollOffset >> 10) + layerOffset);
                }
                rowY = rowY + 52;
                tileCount++;
            }
            gradientIndex = blurRadius;
            altSpin = false;
        }
        // scroll the background upwards and wrap once a full pass has gone by
        if (hasExtra && !battleActive && -(scrollOffset = scrollOffset - 1000) >= tileCount * 26 << 10) scrollOffset += tileCount * 26 << 10;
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
            // frame 3. cooldown 1 replaces this with a fast 200-unit cycle.
            if (currentTime % 1200 >= 600) frame = 6 * (currentTime % 1200 - 600) / 600;
            if (cooldown == 1) frame = 6 * (currentTime % 200) / 200;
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
    
    private static void drawCells() {
        int unused = 0;
        int unused2 = 0;
        int unused3 = 0;
        int unused4 = 0;
        int unused5 = 0;
        int unused6 = 0;
        int unused7 = 0;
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
                if (compactMode) {
                    // Columns are 15.5 pixels apart at half scale, while rows are a full 26 pixels
                    // apart.
                    py = alignY + (cell >> 4) * 26 + (dx >> 12) + clipY;
                    px = alignX + (cell & 15) * 31 / 2;
                }
                else {
                    // A dx of 150 raises the sprite by one row, and a dy of 112 shifts it by 31
                    // pixels before the halving.
                    px = alignX + ((cell & 15) * 31 + dy * 31 / 112 >> 1);
                    py = alignY + (cell >> 4) * 26 - dx * 26 / 150 + clipY;
                }
                if (show != 0) drawSprite(type, px, py);
                if (mark != -1) drawFrame(mark + 733, px + 15, py + 15, 3, 0);
                if (cellOffsetY[cell] < -400 && type < 37 && type >= 33 && !isBlinking()) drawFrame(735, px + 15, py + 15, 3, 0);
                if (boardCells[cell] <= -20000) cellOffsetY[cell] = saved;
            }
        }
    }
    
    private static void drawStatusBar() {
        if (bonusFlag) return;
        if (columnPos == -1) return;
        int extraX = 0;
        int goldStep;
        // The + operations bind before >>, so everything is halved together; a goldBonus of 16000
        // adds 15 before halving.
        int startX = (goldStep = 31 * goldBonus / 32000) + (alignX << 1) + (columnPos & 15) * 31 >> 1;
        for(int k = 0;k < 3;k++) if (directions[k] != 0) {
            if (k == 1) {
                extraX = 15;
                startX = startX - 16;
            }
            else if (k == 2) {
                extraX = 17;
                startX = startX + 31;
            }
            // Adding 15 or 17 before >> 4 reaches the next row down, one column to the left or
            // right.
            drawSprite(directions[k], startX + 31 * skillTable[k] / 150 / 2, 26 * skillTable[k + 3] / 150 + alignY + (columnPos + expGain * extraX >> 4) * 26 - 26 * inventoryMax / 32000 + clipY);
        }
    }
    
    private static void initScreen(boolean reset) {
        inMenu = false;
        String text = replacePlaceholder(replacePlaceholder(stringTable[121], formatGrouped(menuWidth, stringTable[20]), 1), stringTable[110], 2);
        drawIndex = 0;
        bgKind = 3;
        bgColor = 851968;
        for(int index = 0;index < 3;index++) {
            directions[index] = 0;
            directions[index + 3] = 0;
        }
        fadeStep2 = 0;
        originY = 0;
        layoutBox(3, text, 0, 0, 352, 416 + (getFontHeight(3) << 1), 0, 0, 15, true);
    }
    
    private static int cellX(int cell) {
        // Cell 17 gives alignX + 31 and, from cellY, alignY + 41.
        return alignX + ((cell & 15) * 31 + 31 >> 1);
    }
    
    private static int cellY(int cell) {
        return alignY + (cell >> 4) * 26 + 15;
    }
    
    private static void setMessage(String text) {
        messageSet = true;
        message = text;
    }
    
    private static void showDialog(String title) {
        idleTicks = 0;
        dialogCount = 0;
        dialogStep = 1;
        pulse = 0;
        dialogScroll = 0;
        dialogOpen = false;
        emitterActive = false;
        bonusFlag = false;
        if (animationState == 23) {
            int unused = 0;
            int widthA = measureString(0, formatGrouped(levelTimer2, stringTable[20]));
            int widthB = measureString(0, formatGrouped(baseBonus, stringTable[20]));
            int maxWidth = widthA < widthB ? widthB : widthA;
            int widthC = measureString(0, stringTable[114]);
            int widthD = measureString(0, stringTable[115]);
            int textW;
            int contentW = (textW = widthC < widthD ? widthD : widthC) < maxWidth ? maxWidth : textW;
            contentW = contentW + 38;
            int minH = 38 + (getFontHeight(3) << 2);
            // When four lines plus padding don't fit the space left under the header, only the
            // bonus lines are shown (see drawDialogs).
            if (416 - getFontHeight(3) - 6 - 69 - getFontHeight(5) < minH) emitterActive = true;
            dialogWidthCalc = contentW;
            // 46 pixels of padding are always added, and 38 more when at least 28 pixels of screen
            // width remain.
            if ((dialogWidthCalc = dialogWidthCalc + 46) + 28 < 352) dialogWidthCalc = dialogWidthCalc + 38;
            dialogLeft = (352 - dialogWidthCalc) / 2;
            if (!emitterActive) dialogHeight = 38 + (getFontHeight(3) << 2);
            else  dialogHeight = 38 + (getFontHeight(3) << 1);
            dialogLabelY = 69 + (416 - getFontHeight(3) - 6 - 69 - getFontHeight(5) >> 1) + getFontHeight(5) - dialogHeight / 2 - getFontHeight(5) / 2;
            dialogGap = 19;
            labelX = 147;
            if (!emitterActive) labelY = dialogLabelY + getFontHeight(3) * 3 + getFontHeight(3) / 2;
            else  labelY = dialogLabelY + getFontHeight(3) + getFontHeight(3) / 2;
            valueLine = dialogLabelY;
            valueLine = dialogLabelY + getFontHeight(5) / 2;
            // The dialog starts fully above the top edge.
            dialogTop = -dialogHeight;
            dialogRank = levelTimer2;
            dialogOpen = true;
        }
        if (!dialogOpen) {
            int boxW = 416 - getFontHeight(3) - 6 - 69 - getFontHeight(5);
            int minBoxW = (getFontHeight(3) << 1) + 38 + 50 + 24;
            if (boxW < minBoxW) boxW = minBoxW;
            layoutBox(3, title, 11, 69, 330, boxW, 23, 44, 15, true);
            setPendingPage(-1, true);
            valueLine = 69 + (416 - getFontHeight(3) - 6 - 69 - getFontHeight(5) >> 1) + getFontHeight(5) - cursorHeight / 2;
            dialogTop = -cursorHeight;
            moveTo(34, dialogTop);
        }
        inMenu = true;
        dialogReady = true;
        pendingAction = 0;
        nextStep = 1;
    }
    
    private static void hideDialog() {
        inMenu = false;
        bonusFlag = false;
        messageSet = false;
        pendingAction = -1;
        pulse = 0;
        setPendingPage(0, true);
    }
    
    private static void drawBackground(int tile) {
        // pulse 0 or 1 passes a tile value of 0 or less, which draws nothing.
        if (blinkFlag && tile > 0) for(int x = 0;x < 352;x = x + 110) for(int y = 0;y < 416;y = y + 110) drawFrame(tile + 699, x, y, 20, 0);
        else ;
    }
    
    private static void drawPanel(int x, int y, int w, int h) {
        // A compact panel shrinks by 25 pixels at both top and bottom; the message position is
        // shifted by the same 25 in drawDialogs.
        if (!dialogOpen && colCount <= 1) {
            y = y + 25;
            h = h - 50;
        }
        drawBackground(pulse - 1);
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
        if (!dialogOpen) {
            boolean hasPrev = false;
            if (pageIndex > 0 || scrollPixels > 0) hasPrev = true;
            boolean hasNext = false;
            if (pageIndex < barH - 1) hasNext = true;
            drawPageArrows(hasPrev, hasNext);
        }
    }
    
    private static void drawDialogs() {
        if (!inMenu) return;
        int unused = 0;
        int labelOffset = -1;
        if (dialogOpen) drawPanel(dialogLeft, dialogTop + dialogScroll, dialogWidthCalc, dialogHeight);
        else if (dialogReady) drawPanel(cursorX, barY2, cursorWidth, cursorHeight);
        if (messageSet) {
            int textX = cursorX + cursorWidth / 2;
            int textY = barY2 + 35 - 27 - 1;
            if (dialogOpen) {
                textY = dialogTop + 35 - 27 - 1 + dialogScroll;
                textX = dialogLeft + dialogWidthCalc / 2;
            }
            if (!dialogOpen && colCount <= 1) textY = textY + 25;
            drawStyledString(5, message, textX, textY, 33);
            // bannerY keeps the text row with 14 fractional bits, and only on every tenth level in
            // state 23.
            if (23 == animationState && levelNo % 10 == 0) bannerY = textY << 14;
        }
        if (dialogOpen) {
            int row;
            int rowY = (row = dialogTop + dialogScroll) + dialogGap;
            if (!emitterActive) {
                drawStyledString(3, stringTable[114], 176, rowY + 0 * getFontHeight(3), 17);
                drawStyledString(4, formatGrouped(dialogRank, stringTable[20]), 176, rowY + 1 * getFontHeight(3), 17);
                drawStyledString(3, stringTable[115], 176, rowY + 2 * getFontHeight(3), 17);
                drawStyledString(4, formatGrouped(bonusValue, stringTable[20]), 176, rowY + 3 * getFontHeight(3), 17);
            }
            else {
                drawStyledString(3, stringTable[115], 176, rowY, 17);
                drawStyledString(4, formatGrouped(bonusValue, stringTable[20]), 176, rowY + getFontHeight(3), 17);
            }
        }
        else  drawText(infoKind, anchorX, anchorY, scrollPixels >> 10);
        int labelIndex;
        if (animationState == 12 && !battleActive) {
            labelIndex = 100;
            labelOffset = 101;
        }
        else if (animationState >= 19 && animationState <= 22) labelIndex = 111;
        else  labelIndex = 47;
        drawLabels(labelIndex, labelOffset);
    }
    
    private static int sizeFor(int kind) {
        if (kind == 2) return 4;
        return 3;
    }
}

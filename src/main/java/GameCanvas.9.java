import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;

/**
 * 게임 화면을 그리는 캔버스.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static short[][] spriteData;
    private static short[][] frameData = new short[323][];
    private static int phase = 0;

    /**
     * Proportional bold medium font.
     */
    private static Font boldFont = Font.getFont(64, 1, 0);
    /**
     * Proportional plain large font.
     */
    private static Font font = Font.getFont(64, 0, 16);


    private static int accumulatedTime;

    private static byte[] achievementFlags;

    private static short[] indexTable;

    private static long lastFrameTime = 0;

    private static String[] strings = new String[148];
    private static int[] intSlots = new int[20];
    private static int hudX;
    private static int hudY;
    private static int cellCount;
    private static int pageCount;
    private static int hudY2;
    private static int statusRow;
    private static int boardHeight;
    private static int extraCount;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int anchorX;
    private static int anchorY;
    private static int align;
    private static int pageIndex;
    private static String doorName;
    private static int flashTimer;
    private static boolean isMirrored;
    private static int bonusPoints;
    private static int jumpPower;
    private static int comboTimer2;
    private static int bonusAccum;
    private static int actionCount;
    private static int bounceIndex;
    private static int[] cellGrid;
    private static int[] cellAges;
    private static int[] cellFlags;
    private static int[] nextPieces;
    private static int[] despawnTable;
    private static int difficulty;
    private static int gridPos;
    private static int bossY;
    private static int bossSpeed;
    private static int bossRange;
    private static int screenId;
    private static boolean hasSecondRow;
    private static boolean fromLoad;
    private static int elapsedBonus;
    private static int[] pieceTypesA;
    private static int[] bottomRowTiles;
    private static int[] bottomRowAlt;
    private static int[] rotationsB;
    private static int cameraX;
    private static int hitCounter;
    private static boolean blinkEnabled;
    private static int arrowY;
    private static int lastShownScore;
    private static int cellOffsetX;
    private static int cellOffsetY;
    private static int scrollX;
    private static int noteOffset;
    private static int bonusScale;
    private static int channelState;
    private static int brightness;
    private static int anchorX2;
    private static int anchorY2;
    private static int cursorBlink;
    private static int bottomEdge;
    private static boolean needsRedraw;
    private static int alertLevel;
    private static int alertOffset;
    private static int alertStep;
    private static int alertAcc;
    private static int beatPattern;
    private static int beatResetPattern;
    private static int beatAltPattern;
    private static boolean altBeat;
    private static int bgScrollA;
    private static int bgScrollB;
    private static int hintIndex;
    private static int bannerX2;
    private static int bannerY2;
    private static int bannerW;
    private static int bannerH;
    private static boolean bannerDismissed;
    private static int flashY;
    private static boolean isDialogMode;
    private static int dialogW;
    private static int dialogH;
    private static int dialogX0;
    private static int dialogTarget;
    private static int dialogLeft;
    private static int dialogTitleGap;
    private static boolean compact;
    private static boolean hasDialog;
    private static int cursorAnim;
    private static int cursorRow;
    private static boolean pendingPopup;
    private static boolean hasHeaderText;
    private static boolean hudVisible;
    private static String headerText;
    private static int closeTimer;
    private static int cursorCol;
    private static int focusStep;

    /** 상단 HUD(점수·게이지·경과 시간)를 그린다. */
    private static void drawHeader() {
        if (15 == screenId) {
            return;
        }
        if (fromLoad) {
            drawSprite(45, 55, 28, 40, 0);
        } else {
            drawSprite(34, 55, 28, 40, 0);
        }
        drawSprite(45, 73, 28, 36, 4);
        int scoreX = 50;
        if (!fromLoad) {
            scoreX = 51;
        }
        int seconds = 0;

        int i;
        int slot;
        // Eleven tiles run leftward from scoreX and eleven run rightward from 78, 5 pixels apart.
        for(i = 0; i < 11; ++i) {
            if (!fromLoad) {
                drawSprite(35, scoreX - i * 5, 28, 40, 0);
            } else {
                drawSprite(46, scoreX - i * 5, 28, 40, 0);
            }

            drawSprite(46, 78 + i * 5, 28, 36, 0);
        }

        cursorBlink = scoreX;
        bottomEdge = 20;
        // The score blinks only when flicker is on and blinkEnabled is set.
        if (!isFlickerOn() || !blinkEnabled) {
            if (actionCount > 0) {
                // The smaller font is shifted so its centre matches where the font-4 text would
                // sit.
                drawText(3, formatNumberSeparated(comboTimer2, strings[22]), cursorBlink, bottomEdge - getFontHeight(3) / 2 - (getFontHeight(3) - getFontHeight(4)) / 2, 24);
            } else {
                drawText(4, formatNumberSeparated(comboTimer2, strings[22]), cursorBlink, bottomEdge - getFontHeight(4) / 2, 24);
            }
        }

        // Four pips 6 pixels apart start at x 78. Difficulty 8 fills them all, and a positive
        // bonusScale overrides hitCounter.
        int filled = hitCounter >= 4 ? 4 : hitCounter;

        for(slot = 0; slot < 4; ++slot) {
            if (difficulty == 8) {
                drawSprite(48, 78 + slot * 5 + slot, bottomEdge, 6, 0);
            } else if (bonusScale > 0) {
                if (bonusScale > slot) {
                    if (flashTimer > 0 && isFlickerOn()) {
                        drawSprite(49, 78 + slot * 5 + slot, bottomEdge, 6, 0);
                    } else {
                        drawSprite(48, 78 + slot * 5 + slot, bottomEdge, 6, 0);
                    }
                } else {
                    drawSprite(47, 78 + slot * 5 + slot, bottomEdge, 6, 0);
                }
            } else if (filled > slot) {
                if (isFlickerOn() && lastShownScore > 0 && (slot == filled - 1 || filled == 4)) {
                    drawSprite(49, 78 + slot * 5 + slot, bottomEdge, 6, 0);
                } else {
                    drawSprite(48, 78 + slot * 5 + slot, bottomEdge, 6, 0);
                }
            } else {
                drawSprite(47, 78 + slot * 5 + slot, bottomEdge, 6, 0);
            }
        }

        // slot is 4 after the loop, so gaugeEnd is 102 and anchorX2 becomes 106.
        int gaugeEnd = 78 + slot * 5 + slot;
        drawSprite(44, gaugeEnd, bottomEdge + 3, 36, 0);
        gaugeEnd -= 3;
        anchorX2 = gaugeEnd + 7;
        anchorY2 = bottomEdge + getFontHeight(4) / 2;
        if (hintIndex > -1) {
            drawSprite(36 + difficulty - 2, bgScrollA, anchorY2, 36, 0);
            drawSprite(36 + difficulty - 1, anchorX2, bgScrollB, 36, 0);
        } else {
            drawSprite(36 + difficulty - 1, anchorX2, anchorY2, 36, 0);
        }

        if (fromLoad) {
            // elapsedBonus is in milliseconds. 125000 shows minutes "2" and seconds "05".
            seconds = elapsedBonus / 1000 % 60;
            String timeText = strings[145];
            timeText = replacePlaceholder(timeText, new StringBuffer().append(elapsedBonus / 1000 / 60).toString(), 1);
            Object unused = null;
            timeText = replacePlaceholder(timeText, seconds < 10 ? (new StringBuffer("0")).append(seconds).toString() : (new StringBuffer()).append(seconds).toString(), 2);
            getFontHeight(4);
            drawText(4, timeText, 1, 127, 36);
        }

    }

    /** nextPieces[3..5] 의 아이콘을 그린다. */
    private static void drawBonusIcons() {
        int x = 60, y = 10;
        for (int i = 0; i < 3; i++) {
            if (nextPieces[i + 3] != 0) {
                // The offsets apply only when that slot is filled. With slot 1 empty, slot 2 draws
                // at (69,10) instead of (64,17).
                if (i == 1) {
                    x -= 5; y += 7;
                } else if (i == 2) {
                    x += 9;
                }
                drawItemIcon(nextPieces[i + 3], x, y);
            }
        }
    }

    /** kind 종류의 줄 끝 조각을 그리고, 그 바깥쪽을 반복 무늬로 화면 끝까지 채운다. windupMilli 는 그릴 y 위치. */
    private static void drawBeatRow(int kind, int left, int windupMilli) {
        // Every 10 steps of bounceIndex picks one of three sprite sets, 10 indices apart.
        // bounceIndex 1..10 gives set 1, 11..20 gives set 2, and 21..30 gives set 0.
        int phase = ((bounceIndex - 1) / 10) % 3 + 1;
        phase %= 3;
        int prevPhase = ((bounceIndex - 2) / 10 % 3 + 1) % 3;
        // On screen 2 a set change takes effect only below the start of the second pass. Rows at
        // or above that boundary keep the previous set for one more step.
        if (phase != prevPhase && 2 == screenId && windupMilli <= (scrollX >> 10) + (128 + 14 * (cameraX + 1) - 2)) {
            phase = prevPhase;
        }

        int rowBase = phase * 10;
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
                drawSprite(rowBase + 293 + variant, left, windupMilli, anchor, transform);
                break;
            case 2:
                drawSprite(rowBase + 299 + variant, left, windupMilli, anchor, transform);
                break;
            case 3:
                drawSprite(rowBase + 301 + variant, left, windupMilli, anchor, transform);
                break;
            default:
                return;
        }

        if (needsRedraw) {
            return;
        }

        int x;
        // The fill runs from the end piece outward in 9-pixel steps until it passes the screen
        // edge. A left piece at 20 fills at 11, 2 and -7.
        for(x = left - step; x >= -step && x <= 128 - step; x -= step) {
            // beatPattern is shared state, so the tile sequence depends on call order.
            // drawBeatGrid reloads it before and after each pass so every frame repeats the same
            // border.
            frame = beatPattern % 3;
            beatPattern >>= 1;
            if (0 == beatPattern) {
                if (2 == screenId && altBeat) {
                    beatPattern = beatAltPattern;
                } else {
                    beatPattern = beatResetPattern;
                }
            }

            drawSprite(rowBase + 296 + frame, x, windupMilli, anchor, transform);
        }

    }

    /** 좌우 테두리 줄을 스크롤 위치에 맞춰 그린다. */
    private static void drawBeatGrid() {
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int rowCount = 0;
        beatPattern = beatResetPattern;
        int passes = 1;
        if (2 == screenId || hasSecondRow && !fromLoad) {
            passes = 2;
        }

        for(int pass = 0; pass < passes; ++pass) {
            // On screen 2 the first pass uses the alternate pattern and tables, and the second
            // pass uses the normal ones.
            if (0 == pass && 2 == screenId) {
                beatPattern = beatAltPattern;
                altBeat = true;
            }

            int topY = 3;
            while (topY + 10 > 0) {
                topY -= 14;
                // Pass 1 is drawn one pass height lower: 128+14*(cameraX+1)-2, which is 140 when
                // cameraX is 0. The loop adds exactly one cap row at y -11 above the first row.
                drawBeatRow(1, 20, topY + (scrollX >> 10) + (128 + 14 * (cameraX + 1) - 2) * pass);
                drawBeatRow(4, 108, topY + (scrollX >> 10) + (128 + 14 * (cameraX + 1) - 2) * pass);
                ++rowCount;
            }

            int leftX = 20;
            int rightX = 108;
            int rowY = 3;

            int row;
            int kind;
            for(row = 0; row < 8; ++row) {
                if (2 == screenId && 0 == pass) {
                    kind = rotationsB[row];
                } else {
                    kind = pieceTypesA[row];
                }

                // A shape-3 piece steps the left edge 9 pixels outward before it is drawn, while a
                // shape-2 piece steps it back after drawing. The right edge mirrors this with
                // shapes 6 and 5.
                if ((kind - 1) % 6 + 1 == 3) {
                    leftX -= 9;
                }

                drawBeatRow(kind, leftX, rowY + (scrollX >> 10) + (128 + 14 * (cameraX + 1) - 2) * pass);
                if ((kind - 1) % 6 + 1 == 2) {
                    leftX += 9;
                }

                if (2 == screenId && 0 == pass) {
                    kind = bottomRowAlt[row];
                } else {
                    kind = bottomRowTiles[row];
                }

                if ((kind - 1) % 6 + 1 == 6) {
                    rightX += 9;
                }

                drawBeatRow(kind, rightX, rowY + (scrollX >> 10) + (128 + 14 * (cameraX + 1) - 2) * pass);
                if ((kind - 1) % 6 + 1 == 5) {
                    rightX -= 9;
                }

                rowY += 14;
                ++rowCount;
            }

            int passOffset = (128 + 14 * (cameraX + 1) - 2) * pass;

            int tail;
            // The tail rows walk both edges back to 20 and 108 so the next pass starts aligned.
            for(tail = 0; tail < cameraX + 1; ++tail) {
                if (20 == leftX) {
                    drawBeatRow(1, leftX, rowY + (scrollX >> 10) + passOffset);
                } else if (20 < leftX) {
                    leftX -= 9;
                    drawBeatRow(3, leftX, rowY + (scrollX >> 10) + passOffset);
                }

                if (108 == rightX) {
                    drawBeatRow(4, rightX, rowY + (scrollX >> 10) + passOffset);
                } else if (108 > rightX) {
                    rightX += 9;
                    drawBeatRow(6, rightX, rowY + (scrollX >> 10) + passOffset);
                }

                rowY += 14;
                ++rowCount;
            }

            beatPattern = beatResetPattern;
            altBeat = false;
        }

        // scrollX is kept in 1/1024-pixel units and only drops by 1000 when hasSecondRow is set
        // outside a load, because the decrement sits inside the short-circuited condition.
        // rowCount counts the rows of both passes, so rowCount*7 equals one pass height. With
        // cameraX 0 that is 20*7 = 140 = 128+14-2, so the wrap jumps exactly one pass and the loop
        // is seamless.
        if (hasSecondRow && !fromLoad && (-(scrollX -= 1000) >= rowCount * 7 << 10)) {
            scrollX += rowCount * 7 << 10;
        }

    }

    /** 아이템 아이콘을 그린다. kind 가 음수이면 절댓값을 쓴다. */
    private static void drawItemIcon(int kind, int x, int y) {
        if (kind == 0) {
            return;
        }
        if (kind < 0) {
            kind = -kind;
        }
        if (kind < 9) {
            drawSprite(kind + 265, x, y, 20, 0);
            return;
        }
        if (kind == 39) {
            drawSprite(275, x, y, 20, 0);
            return;
        }
        if (kind < 33) {
            // Kinds 9..32 map to sprite kind+241 (kind 9 gives 250), with sprite 274 laid over it
            // 2 pixels in.
            drawSprite(kind + 266 - 25, x, y, 20, 0);
            drawSprite(274, x + 2, y + 2, 20, 0);
            return;
        }
        if (kind < 37) {
            switch (kind) {
                case 33: drawSprite(50, x, y, 20, 0); return;
                case 34: drawSprite(51, x, y, 20, 0); return;
                case 35: drawSprite(52, x, y, 20, 0); return;
                case 36: drawSprite(53, x, y, 20, 0); return;
                default: return;
            }
        }
        // Kinds above 992 pack a base icon and a level. Kind 993 gives sprite 266 at level 0, and
        // kind 1001 gives sprite 266 with level badge 277. The level-0 badge blinks with bit 8 of
        // accumulatedTime; higher levels always show it. Kinds 37, 38 and 40..992 draw nothing.
        if (kind > 992) {
            int level = (kind - 1000 - 1 + 8) / 8;
            int sub = kind - 1000 - 1 + 8;
            drawSprite(sub % 8 + 266, x, y, 20, 0);
            if ((accumulatedTime >> 8 & 1) == 0 || level != 0) {
                drawSprite(level + 276, x + 4, y + 4, 3, 0);
            }
        }
    }

    /** cellGrid 의 각 칸(한 줄 16칸)을 화면에 그린다. */
    private static void drawCellGrid() {
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;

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
                // for this draw, and line 512 puts savedAge back afterwards.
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
                    shiftX = cellFlags[cell];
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
                if (isMirrored) {
                    y = cellOffsetY + (cell >> 4) * 7 + (liftY >> 12) + noteOffset;
                    x = cellOffsetX + (cell & 15) * 9 / 2;
                } else {
                    // The column step is 9 half-pixels. A shiftX of 112 moves one whole column,
                    // and a liftY of 150 lifts one whole 7-pixel row. For example, column 3 with
                    // no shift lands 13 pixels right of cellOffsetX.
                    x = cellOffsetX + ((cell & 15) * 9 + shiftX * 9 / 112 >> 1);
                    y = cellOffsetY + (cell >> 4) * 7 - liftY * 7 / 150 + noteOffset;
                }

                if (visible) {
                    drawItemIcon(kind, x, y);
                }

                if (-1 != overlay) {
                    drawSprite(overlay + 286, x + 4, y + 4, 3, 0);
                }

                if (cellAges[cell] < -400 && kind < 37 && kind >= 33 && !isFlickerOn()) {
                    drawSprite(288, x + 4, y + 4, 3, 0);
                }

                if (cellGrid[cell] <= -20000) {
                    cellAges[cell] = savedAge;
                }
            }
        }

    }

    /** gridPos 위치에 nextPieces[0..2] 아이콘을 그리고, 다시 그릴 영역을 기록한다. */
    private static void drawPlayerMarkers() {
        if (hudVisible) return;
        if (-1 == gridPos) return;

        if (needsRedraw) {
            setClipRect(0, 0, 128, 128);
        }

        int rowStep = 0;
        // x is in half-pixels: (bossSpeed*9/32000 + 2*cellOffsetX + column*9) >> 1. cellOffsetX
        // 10, column 2 and bossSpeed 0 give 19.
        int offsetX = 9 * bossSpeed / 32000;
        int spare = 0;
        int x = offsetX + (cellOffsetX << 1) + (gridPos & 15) * 9 >> 1;

        for(int i = 0; i < 3; ++i) {
            if (nextPieces[i] != 0) {
                // rowStep is kept from the last drawn slot. With slot 1 empty, slot 2 still uses
                // 17, and its x ends 9 right of the base, not 4.
                if (1 == i) {
                    rowStep = 15;
                    x -= 5;
                } else if (2 == i) {
                    rowStep = 17;
                    x += 9;
                }

                drawItemIcon(nextPieces[i], x + 9 * despawnTable[i] / 150 / 2, 7 * despawnTable[i + 3] / 150 + cellOffsetY + (gridPos + bossRange * rowStep >> 4) * 7 - 7 * bossY / 32000 + noteOffset);
            }
        }

        if (needsRedraw) {
            // The clip is set to the previous banner rectangle before it is overwritten with this
            // frame's rectangle.
            setClipRect(bannerX2, bannerY2, bannerW, bannerH);
            bannerX2 = x - 9;
            if (bossRange == -1) {
                bannerY2 = 7 * despawnTable[3] / 150 + cellOffsetY + (gridPos + bossRange * rowStep >> 4) * 7 - 7 * bossY / 32000 + noteOffset;
            } else {
                bannerY2 = 7 * despawnTable[3] / 150 + cellOffsetY + (gridPos >> 4) * 7 - 7 * bossY / 32000 + noteOffset;
            }

            bannerW = 18;
            bannerH = 16;
        }

    }

    /** strings[123] 안내 문구를 배치하고 경고 상태와 nextPieces 를 초기화한다. */
    private static void startLevelDialog(boolean isLevelDialog) {
        hasDialog = false;
        String withScore = replacePlaceholder(strings[123], formatNumberSeparated(comboTimer2, strings[22]), 1);
        Object unused = null;
        String text = replacePlaceholder(withScore, strings[112], 2);
        flashY = 0;
        alertLevel = 3;
        alertOffset = 262144;

        for(int i = 0; i < 3; ++i) {
            nextPieces[i] = 0;
            nextPieces[i + 3] = 0;
        }

        alertStep = 0;
        alertAcc = 0;
        layoutBox(3, text, 0, 0, 128, 128 + (getFontHeight(3) << 1), 0, 0, 15, true);
    }

    private static void setHeaderText(String text) {
        hasHeaderText = true;
        headerText = text;
    }

    /** 다이얼로그를 연다. screenId 23 이면 숫자 두 개와 라벨을 보여 주는 창을, 아니면 text 로 된 페이지 창을 배치한다. */
    private static void openDialog(String text) {
        focusStep = 1;
        closeTimer = 0;
        isDialogMode = false;
        compact = false;
        hudVisible = false;
        if (screenId == 23) {
            int valueWidth = textWidth(0, formatNumberSeparated(bonusAccum, strings[22]));
            int otherValueWidth = textWidth(0, formatNumberSeparated(jumpPower, strings[22]));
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

            dialogW = labelWidth + 14;
            int fullHeight = 14 + (getFontHeight(3) << 2);
            // The usable height is the band between y 30 and one font line plus 2 above the
            // bottom. compact is set when four lines do not fit there.
            if (128 - getFontHeight(3) - 2 - 30 < fullHeight) {
                compact = true;
            }

            dialogW = labelWidth + 14;
            dialogW += 16;
            // Extra margin is added only while the box stays 10 pixels narrower than the screen. A
            // label 60 wide gives 90, and then 104.
            if (dialogW + 10 < 128) {
                dialogW += 14;
            }

            dialogX0 = (128 - dialogW) / 2;
            if (hasHeaderText && 128 - getFontHeight(3) - 2 - 30 > 14 + getFontHeight(3) * 5) {
                dialogH = 14 + getFontHeight(3) * 5;
            } else if (!compact) {
                dialogH = 14 + (getFontHeight(3) << 2);
            } else {
                dialogH = 14 + (getFontHeight(3) << 1);
            }

            dialogLeft = 30 + (128 - getFontHeight(3) - 2 - 30 >> 1) - dialogH / 2;
            dialogTitleGap = 7;
            brightness = 54;
            if (!compact) {
                channelState = dialogLeft + getFontHeight(3) * 3 + getFontHeight(3) / 2;
            } else {
                channelState = dialogLeft + getFontHeight(3) + getFontHeight(3) / 2;
            }

            cursorAnim = dialogLeft;
            focusStep = 2;
            dialogTarget = bonusAccum;
            isDialogMode = true;
        }

        if (!isDialogMode) {
            if (hasHeaderText) {
                text = new StringBuffer().append(headerText).append("\n\n").append(text).toString();
            }

            int boxHeight = 128 - getFontHeight(3) - 2 - 30;
            int minHeight = (getFontHeight(3) << 1) + 14 + 18 + 8;
            // The page box never drops below two text lines plus 40 pixels of frame.
            if (boxHeight < minHeight) {
                boxHeight = minHeight;
            }

            layoutBox(3, text, 4, 30, 120, boxHeight, 8, 16, 11, true);
            setCurrentLine(-1, true);
            cursorAnim = 30 + (128 - getFontHeight(3) - 2 - 30 >> 1) - areaHeight / 2;
            focusStep = 2;
            moveArea(12, cursorAnim);
        }

        hasDialog = true;
        pendingPopup = true;
        cursorCol = 0;
        cursorRow = 1;
    }

    private static void closeDialog() {
        hasDialog = false;
        hudVisible = false;
        hasHeaderText = false;
        cursorCol = -1;
        closeTimer = 0;
        setCurrentLine(0, true);
        bannerDismissed = true;
    }

    /** 다이얼로그 박스 프레임을 그린다. 12 좌상·13 우상·14 우하·15 좌하 모서리, 16/18 상/하 테두리, 17/19 좌/우 테두리, 20 배경 타일. */
    private static void drawPanel(int nAreaX, int nAreaY, int nWidth, int nHeight) {
        // Page boxes with at most one extra line shrink by 9 pixels at top and bottom.
        if (!isDialogMode && extraCount <= 1) {
            nAreaY += 9;
            nHeight -= 18;
        }

        drawSprite(12, nAreaX, nAreaY, 20, 0);
        drawSprite(13, nAreaX + nWidth, nAreaY, 24, 0);
        drawSprite(14, nAreaX + nWidth, nAreaY + nHeight, 40, 0);
        drawSprite(15, nAreaX, nAreaY + nHeight, 36, 0);
        // The edge runs are clipped between the corners so the 7-pixel tiles do not draw over
        // them.
        setClipRect(nAreaX + 7, nAreaY, nWidth - 14, nHeight);

        int pos;
        for(pos = nAreaX + 7; pos < nAreaX + nWidth - 7; pos += 7) {
            drawSprite(16, pos, nAreaY, 20, 0);
            drawSprite(18, pos, nAreaY + nHeight, 36, 0);
        }

        setClipRect(0, nAreaY, 128, nHeight);
        setClipRect(nAreaX, nAreaY + 7, nWidth, nHeight - 14);

        for(pos = nAreaY + 7; pos < nAreaY + nHeight - 7; pos += 7) {
            drawSprite(17, nAreaX, pos, 20, 0);
            drawSprite(19, nAreaX + nWidth, pos, 24, 0);
        }

        setClipRect(nAreaX + 7, nAreaY + 7, nWidth - 14, nHeight - 14);

        for(pos = nAreaX; pos < nAreaX + nWidth; pos += 7) {
            for(int tileY = nAreaY; tileY < nAreaY + nHeight; tileY += 7) {
                drawSprite(20, pos, tileY, 20, 0);
            }
        }
        setClipRect(0, 0, 128, 128);
        if (!isDialogMode) {
            boolean hasPrev = false;
            if (pageIndex > 0) {
                hasPrev = true;
            }

            boolean hasNext = false;
            if (pageIndex < pageCount - 1) {
                hasNext = true;
            }

            drawNavArrows(hasPrev, hasNext);
        }

    }

    /** 열린 다이얼로그의 프레임과 내용을 그리고 소프트키를 표시한다. */
    private static void drawOverlay() {
        if (!hasDialog) {
            return;
        }

        int spare = 0;
        int rightKey = -1;
        if (isDialogMode) {
            drawPanel(dialogX0, cursorAnim, dialogW, dialogH);
        } else if (pendingPopup) {
            drawPanel(areaX, areaY, areaWidth, areaHeight);
        }

        arrowY = 1048576;
        if (isDialogMode) {
            int textY = cursorAnim + dialogTitleGap;
            if (!compact) {
                int line = 0;
                if (hasHeaderText && 128 - getFontHeight(3) - 2 - 30 > 14 + getFontHeight(3) * 5) {
                    String title = strings[130];
                    drawText(3, title, 64, textY + 0 * getFontHeight(3), 17);
                    ++line;
                }

                drawText(3, strings[116], 64, textY + line++ * getFontHeight(3), 17);
                drawText(3, formatNumberSeparated(dialogTarget, strings[22]), 64, textY + line++ * getFontHeight(3), 17);
                drawText(3, strings[117], 64, textY + line++ * getFontHeight(3), 17);
                drawText(3, formatNumberSeparated(bonusPoints, strings[22]), 64, textY + line * getFontHeight(3), 17);
            } else {
                drawText(3, strings[117], 64, textY, 17);
                drawText(3, formatNumberSeparated(bonusPoints, strings[22]), 64, textY + getFontHeight(3), 17);
            }
        } else {
            drawLines(align, anchorX, anchorY, pageIndex);
        }

        int leftKey;
        if (12 == screenId && !fromLoad) {
            leftKey = 102;
            rightKey = 103;
        } else if (screenId >= 19 && screenId <= 22) {
            leftKey = 113;
        } else {
            leftKey = 49;
        }

        drawSoftKeys(leftKey, rightKey);
    }
}

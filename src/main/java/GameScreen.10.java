import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[12017];
    private static boolean soundOn;
    private static int currentTrack;
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static Graphics lastGraphics = null;
    private static int lastFrameTime;
    private static int currentTime;
    private static int elapsedAccum;
    private static int frameCount;
    private static byte[] settings;
    private static byte[] recordData;
    private static boolean showLoadingText;
    private static boolean active = true;
    private static String[] stringTable = new String[148];
    private static Graphics graphics;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveWriter;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream saveReader;
    private static boolean backdropEnabled;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int[] bonusCounts = new int[5];
    private static int textFont;
    private static int textLeft;
    private static int textTop;
    private static int scrollOffset;
    private static int textWidth;
    private static int textHeight;
    private static int textPadX;
    private static int textPadY;
    private static int pageCount;
    private static int dialogLines;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int textX;
    private static int textY;
    private static int textStyle;
    private static int pageIndex;
    private static short[] glyphWidths;
    private static boolean isGameOver;
    private static int totalScore;
    private static int topScore;
    private static int levelNumber;
    private static int levelScore;
    private static int bonusTotal;
    private static int progress;
    private static int[] blocks;
    private static int[] blockOffsets;
    private static int[] blockSpeeds;
    private static int[] queueGlyphs;
    private static int[] queueOffsets;
    private static int difficulty;
    private static int cursorRow;
    private static int trailRisk;
    private static int fallDistance;
    private static int queueDirection;
    private static int gameState;
    private static boolean demoMode;
    private static int timer;
    private static int moveCount;
    private static int drawLimit;
    private static byte gameMode;
    private static int originX;
    private static int originY;
    private static int lookAhead;
    private static int comboCount;
    private static int summaryCursorX;
    private static int summaryCursorY;
    private static int summaryCountdown;
    private static int summarySpeed;
    private static int summaryTimer;
    private static int summaryValue;
    private static int summaryPhase;
    private static boolean scorePanel;
    private static int panelWidth;
    private static int panelHeight;
    private static int panelX;
    private static int panelScore;
    private static int panelTop;
    private static int panelPadding;
    private static int panelSlide;
    private static boolean compactPanel;
    private static boolean dialogOpen;
    private static int dialogY;
    private static int dialogTargetY;
    private static int dialogSpeed;
    private static int dialogTimer;
    private static boolean boxVisible;
    private static boolean hasHeader;
    private static boolean overlayVisible;
    private static String headerText;
    private static int backdropFrame;
    private static int dialogResult;
    private static int dialogCursor;
    private static int dialogTick;
    private static int loadingStep;

    private static void drawGlyph(int glyph, int x, int y) {
        // Glyph 0 is empty and a negative glyph draws the same as its positive value.
        if (glyph == 0) {
            return;
        }
        if (glyph < 0) {
            glyph = -glyph;
        }
        int phase = 0;

        if (glyph < 9) {
            drawSprite(glyph + 501, x, y, Graphics.TOP | Graphics.LEFT, 0);
            return;
        }
        // Glyph 39 rests on its first frame for 600 of every 1200 ms, then plays six frames; mode
        // 1 loops all six every 200 ms.
        if (glyph == 39) {
            if (currentTime % 1200 >= 600) {
                phase = 6 * (currentTime % 1200 - 600) / 600;
            }
            if (gameMode == 1) {
                phase = 6 * (currentTime % 200) / 200;
            }
            drawSprite(phase + 511, x, y, Graphics.TOP | Graphics.LEFT, 0);
            if (phase == 0) {
                int unusedPhase = 0;
                int b_phase;

                // While at rest, a small overlay rises over 0..2 for 300 ms and falls back for 300
                // ms, with a second sprite drawn only in the falling half.
                if (currentTime % 600 < 300) {
                    b_phase = 3 * (currentTime % 300) / 300;
                } else {
                    b_phase = 2 - 3 * (currentTime % 300) / 300;
                    drawSprite(64 - b_phase, x + 2, y + 4, Graphics.VCENTER | Graphics.HCENTER, 0);
                }

                drawSprite(b_phase + 62, x + 4, y + 2, Graphics.VCENTER | Graphics.HCENTER, 0);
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
                    phase = 5 * (currentTime % 1100 - 500) / 600;
                }
                drawSprite(phase + 81, x, y, Graphics.TOP | Graphics.LEFT, 0);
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
            // A countdown of 0 blinks with bit 8 of elapsedAccum; higher counts stay lit.
            if ((elapsedAccum >> 8 & 1) == 0 || countdown != 0) {
                drawSprite(countdown + 517, x + 4, y + 4, Graphics.VCENTER | Graphics.HCENTER, 0);
            }
        }
    }

    private static void drawBoard() {
        int animTime = 0;
        int freeze = 0;
        int flash = 0;
        int shake = 0;
        int echo = 0;
        int stone = 0;
        int drift = 0;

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
                cy = originY + (i >> 4) * 7 + (dx >> 12) + lookAhead;
                cx = originX + (i & 0xf) * 9 / 2;
            } else {
                // Columns are 4.5 px apart and rows 7 px; dy moves one column per 112 units and dx
                // one row per 150 units.
                cx = originX + ((i & 0xf) * 9 + dy * 9 / 112 >> 1);
                cy = originY + (i >> 4) * 7 - dx * 7 / 150 + lookAhead;
            }
            if (glyphVisible) {
                drawGlyph(glyph, cx, cy);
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

    private static void drawQueue() {
        if (overlayVisible) {
            return;
        }
        if (cursorRow == -1) {
            return;
        }

        int rowStep = 0;
        // fallDistance moves the queue one column per 32000 units and trailRisk one row per 32000
        // units.
        int leftBase = 9 * fallDistance / 32000;
        int left = leftBase + (originX << 1) + (cursorRow & 0xf) * 9 >> 1;
        // Entry 0 sits on the cursor; entries 1 and 2 sit in the cell 15 further along
        // queueDirection, i.e. one row over and one column back, 5 px left and then 4 px right of
        // entry 0.
        for (int i = 0; i < 3; i++) {
            if (queueGlyphs[i] != 0) {
                if (i == 1) {
                    rowStep = 15;
                    left -= 5;
                } else if (i == 2) {
                    rowStep = 17;
                    left += 9;
                }
                // queueOffsets keeps horizontal offsets in 0..2 and vertical ones in 3..5, each
                // 150 units per cell.
                drawGlyph(queueGlyphs[i], left + 9 * queueOffsets[i] / 150 / 2,
                        7 * queueOffsets[i + 3] / 150 + originY + (cursorRow + queueDirection * rowStep >> 4) * 7
                                - 7 * trailRisk / 32000 + lookAhead);
            }
        }
    }

    private static void prepareSummary(boolean replay) {
        dialogOpen = false;
        String levelText = replacePlaceholder(stringTable[123], joinDigits(levelNumber, stringTable[22]), 1);
        String message = replacePlaceholder(levelText, stringTable[112], 2);
        summaryPhase = 0;
        summaryCountdown = 3;
        summarySpeed = 262144;
        for (int i = 0; i < 3; i++) {
            queueGlyphs[i] = 0;
            queueGlyphs[i + 3] = 0;
        }
        summaryTimer = 0;
        summaryValue = 0;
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
        dialogSpeed = 1;
        backdropFrame = 0;
        panelSlide = 0;
        scorePanel = false;
        compactPanel = false;
        overlayVisible = false;
        // State 23 shows the score panel instead of a text box.
        if (gameState == 23) {
            int unusedWidth = 0;
            int scoreWidthA = measureText(0, joinDigits(levelScore, stringTable[22]));
            int scoreWidthB = measureText(0, joinDigits(topScore, stringTable[22]));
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
            panelWidth = width;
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
            summaryCursorX = 54;
            if (!compactPanel) {
                summaryCursorY = panelTop + getFontHeight(3) * 3 + getFontHeight(3) / 2;
            } else {
                summaryCursorY = panelTop + getFontHeight(3) + getFontHeight(3) / 2;
            }
            dialogTargetY = panelTop;
            dialogTargetY = panelTop;
            // The panel starts just above the screen, and its final top is dialogTargetY.
            dialogY = -panelHeight;
            panelScore = levelScore;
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
            dialogTargetY = 30 + (128 - getFontHeight(3) - 2 - 30 >> 1) - boxH / 2;
            // The text box likewise starts off screen above its target.
            dialogY = -boxH;
            setTextPosition(12, dialogY);
        }
        dialogOpen = true;
        boxVisible = true;
        dialogResult = 0;
        dialogCursor = 1;
    }

    private static void closeDialog() {
        dialogOpen = false;
        overlayVisible = false;
        hasHeader = false;
        dialogResult = -1;
        backdropFrame = 0;
        setSelection(0, true);
    }

    private static void drawBackdrop(int frame) {
        if (backdropEnabled && frame > 0) {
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
        if (!scorePanel && dialogLines <= 1) {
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
            if (pageIndex > 0 || scrollOffset > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (pageIndex < pageCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
        }
    }

    private static void drawDialog() {
        if (!dialogOpen) {
            return;
        }
        int unused = 0;
        int rightLabel = -1;
        if (scorePanel) {
            drawFrame(panelX, dialogY + panelSlide, panelWidth, panelHeight);
        } else if (boxVisible) {
            drawFrame(boxX, boxY, boxW, boxH);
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
                drawText(4, joinDigits(panelScore, stringTable[22]), 64, top + line++ * getFontHeight(3),
                        Graphics.TOP | Graphics.HCENTER);
                drawText(3, stringTable[117], 64, top + line++ * getFontHeight(3), Graphics.TOP | Graphics.HCENTER);
                drawText(4, joinDigits(totalScore, stringTable[22]), 64, top + line * getFontHeight(3),
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                drawText(3, stringTable[117], 64, top, Graphics.TOP | Graphics.HCENTER);
                drawText(4, joinDigits(totalScore, stringTable[22]), 64, top + getFontHeight(3),
                        Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // scrollOffset is passed with its low 10 bits dropped.
            paintText(textStyle, textX, textY, scrollOffset >> 10);
        }
        int leftLabel;
        // Right label -1 stays unset outside state 12 outside demo mode.
        if (gameState == 12 && !demoMode) {
            leftLabel = 102;
            rightLabel = 103;
        } else if (gameState >= 19 && gameState <= 22) {
            leftLabel = 113;
        } else {
            leftLabel = 49;
        }
        drawLabels(leftLabel, rightLabel);
    }

    /**
     * Kind 2 uses font 4; every other kind uses font 3.
     */
    private static int fontFor(int kind) {
        if (kind == 2) {
            return 4;
        }
        return 3;
    }

    private static void saveGame() {
        if (demoMode) {
            return;
        }
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            saveWriter.writeInt(levelNumber);
            saveWriter.writeInt(progress);
            saveWriter.writeInt(difficulty);
            saveWriter.writeInt(bonusTotal);
            saveWriter.writeInt(levelScore);
            saveWriter.writeInt(moveCount);
            saveWriter.writeInt(timer);
            saveWriter.writeInt(comboCount);
            // cells still animating are stored empty
            for (int i = 0; i < 240; i++) {
                if (blocks[i] < 0) {
                    saveWriter.writeInt(0);
                } else {
                    saveWriter.writeInt(blocks[i]);
                }
            }
        } catch (Exception e) {}
        byte[] data = saveBuffer.toByteArray();
        saveBuffer = null;
        saveWriter = null;
        writeRecord("savegame", data);
        settings[37] = 1;
        // Only the low eight bits of progress fit in this setting.
        settings[36] = (byte) progress;
        refreshMenu();
        saveSettings();
    }

    private static boolean loadGame() {
        byte[] data;
        if ((data = readRecord("savegame")) == null) {
            return false;
        }
        try {
            loadBuffer = new ByteArrayInputStream(data);
            saveReader = new DataInputStream(loadBuffer);
            levelNumber = saveReader.readInt();
            progress = saveReader.readInt();
            difficulty = saveReader.readInt();
            bonusTotal = saveReader.readInt();
            levelScore = saveReader.readInt();
            moveCount = saveReader.readInt();
            timer = saveReader.readInt();
            comboCount = saveReader.readInt();
            for (int i = 0; i < 240; i++) {
                blocks[i] = saveReader.readInt();
            }
            loadBuffer = null;
            saveReader = null;
            return true;
        } catch (Exception e) {}
        return true;
    }

    private static void clearSave() {
        // The record itself is left in place; only the flag in setting 37 is cleared.
        settings[37] = 0;
        saveSettings();
    }

    private static void drawLoading() {
        if (showLoadingText) {
            String dots = "";
            // Steps 3 and 4 show no dots here.
            switch (loadingStep) {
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
            if (i == loadingStep) {
                graphics.setColor(16241540);
            } else if (i - 1 != loadingStep && i + 1 != loadingStep) {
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
}

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelData;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[12017];
    private static boolean finished;
    private static int readPosition;
    private static int chunkLength;
    private static int chunkStart;
    private static int chunkEnd;
    private static int soundLevel = 1;
    private static int soundState;
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static int currentTrack;
    private static Font bodyFont = Font.getFont(64, 0, 16);
    private static int lastFrameTime;
    private static int currentTime;
    private static int frameDelta;
    private static int frameCount;
    private static int keyState;
    private static int pressedKey;
    private static byte[] saveData;
    private static String[] stringTable = new String[148];
    private static int[] counters = new int[20];
    private static boolean[] flags = new boolean[80];
    private static Graphics graphics;
    private static boolean dialogOpen;
    private static int menuTimer;
    private static boolean fireOnHide;
    private static boolean autoFireDisabled;
    private static int[] fontStyles = new int[5];
    private static int[] selectedItems = new int[20];
    private static int targetX;
    private static int menuDepth;
    private static int bestScore;
    private static int lives;
    private static int lastMenuIndex;
    private static int ammo;
    private static int[] scoreTable;
    private static String[] nameTable;
    private static int scrollPos;
    private static int scrollLimit;
    private static int pageCount;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int cursorState;
    private static int pageIndex;
    private static Random random;
    private static boolean frameReady;
    private static int lastSelected;
    private static int[] levels;
    private static int selectedEntry;
    private static int pageNumber;
    private static int visibleStart;
    private static int scrollOffset;
    private static int totalPages;
    private static int pageEnd;
    private static int rowHeight;
    private static int slideStart;
    private static int slideBase;
    private static int slideDirection;
    private static int slideLock;
    private static int slideTarget;
    private static int highlightedIndex;
    private static int highlightEndTime;
    private static int highlightWidth;
    private static int highlightGrow;
    private static int baseTime;
    private static int mode;
    private static boolean compact;
    private static byte gameMode;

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
        String result = stringBuffer.toString();
        return result;
    }

    private static String formatNumber(int value, String separator) {
        return groupDigits(new StringBuffer().append(value).toString(), separator);
    }

    private static void prepareFrame() {
        // A non-zero saveData[37] selects the game screens over the menu screens.
        if (saveData[37] != 0) {
            if (gameMode > 0 || mode >= 19 && mode <= 23) {
                prepareGameView();
            }
            prepareGameScreen();
        } else {
            prepareMenuScreen();
        }
        refreshLayout();
        // A value of -1 means there is no remembered entry. Otherwise the entry is reselected, and
        // compact mode resets the slide target to 0.
        if (lastSelected > -1) {
            slideTarget = 1;
            if (compact) {
                slideTarget = 0;
            }
            selectedEntry = lastSelected;
            lastMenuIndex = 12;
        }
        frameReady = true;
    }

    private static void renderFrame2() {
        if (fireOnHide) {
            graphics.setColor(1010612);
            graphics.fillRect(0, 0, 128, 128);
            drawPanel(clipX, clipY, clipW, clipH);
        } else {
            drawBackground();
            if (!autoFireDisabled) {
                // Style 0 shows a sprite header. Otherwise lives indexes the title string, with -1
                // meaning no title.
                if (fontStyles[targetX] == 0) {
                    drawSprite(0, 64, 2, 17, 0);
                } else if (lives != -1) {
                    drawText(4, stringTable[lives], 64, 1, 17);
                }
                // For bestScore 0 or 5, the selection bar appears only 500 ms after baseTime.
                if ((bestScore == 0 || bestScore == 5) && currentTime - baseTime >= 500) {
                    int barY = ammo - 1;
                    lineHeight(3);
                    scrollBarAt(barY);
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
                // With lineHeight(3)=10 and lineHeight(4)=12: (128-13-43-2)/10 = 7 rows, so
                // lastRow is 6.
                int lastRow = (128 - (3 + lineHeight(3)) - (6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3) - 1;
                // Style 9 lists only 6 entries, so the cursor row is capped at index 5.
                if (fontStyles[targetX] == 9
                        && (128 - (3 + lineHeight(3)) - (6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3) - 1 >= 6) {
                    lastRow = 5;
                }
                if (visibleStart > lastRow) {
                    visibleStart = lastRow;
                }
                // Style 10 lists at most 10 entries per page.
                if (fontStyles[targetX] == 10 && visibleStart >= 10) {
                    visibleStart = 9;
                }
                // An out-of-range page also resets the cursor to the first row.
                if (visibleStart < 0 || pageNumber >= totalPages) {
                    visibleStart = 0;
                }
                int endIndex = (128 - (3 + lineHeight(3)) - (6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3) + scrollOffset;
                int lastEnabled = pageEnd;
                // Style 10 shows one page of numbered entries under a title band. Style 9 shows
                // the 6 page names.
                if (n == 10) {
                    if (endIndex >= 10) {
                        endIndex = 10;
                    }
                    drawBand(1);
                    drawText(3, stringTable[61 + pageNumber], 64, 6 + lineHeight(4) + ((3 + lineHeight(3) >> 1) - (lineHeight(3) >> 1)), 17);
                } else {
                    if (endIndex >= 6) {
                        endIndex = 6;
                    }
                    // On the page list, pages past the unlocked count are drawn disabled.
                    lastEnabled = totalPages - 1;
                }
                int barY = 6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1 + visibleStart * lineHeight(3) - 1;
                lineHeight(3);
                scrollBarAt(barY);
                for (int index = scrollOffset; index < endIndex; index++) {
                    String label;
                    if (n == 10) {
                        label = replacePlaceholder(stringTable[83], new StringBuffer().append(index + 1).toString(), 1);
                    } else {
                        label = stringTable[index + 61];
                    }
                    // Rows past lastEnabled use text style 4, the same style that distinguishes
                    // disabled entries elsewhere.
                    if (index > lastEnabled) {
                        drawText(4, label, 64, 6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1 + (index - scrollOffset) * lineHeight(3), 17);
                    } else {
                        drawText(3, label, 64, 6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1 + (index - scrollOffset) * lineHeight(3), 17);
                    }
                }
                boolean canScrollUp = false;
                boolean canScrollDown = false;
                if (scrollOffset > 0) {
                    canScrollUp = true;
                }
                if (n == 10) {
                    // Scrolling down is possible while the window's first row is above 10 minus
                    // the visible row count.
                    if (scrollOffset < 10 - (128 - (3 + lineHeight(3)) - (6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3)) {
                        canScrollDown = true;
                    }
                } else if (scrollOffset + (128 - (3 + lineHeight(3)) - (6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3) < 6) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                // The left soft key is offered only when the cursor row is enabled.
                if (lastEnabled >= scrollOffset + visibleStart) {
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
                    moveCursor(offset + 4, 6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1);
                    drawBand(1);
                    drawText(3, stringTable[23 + selectedEntry], 64, 6 + lineHeight(4) + ((3 + lineHeight(3) >> 1) - (lineHeight(3) >> 1)), 17);
                    drawSideArrows(true, true, 6 + lineHeight(4) + ((3 + lineHeight(3) >> 1) - (lineHeight(3) >> 1)) + (lineHeight(3) >> 1) - 6, 4, offset);
                }
                drawTextView(cursorState, cursorTargetX, cursorTargetY, scrollPos >> 10);
                boolean canScrollUp = false;
                if (pageIndex > 0 || scrollPos > 0) {
                    canScrollUp = true;
                }
                boolean canScrollDown = false;
                if (pageIndex < pageCount - 1) {
                    canScrollDown = true;
                }
                drawScrollArrows(canScrollUp, canScrollDown);
                rightKey = 6;
                break;
            }
            default:
                break;
        }
        drawSoftKeys(leftKey, rightKey);
    }

    // Y position where the scrollable content of the current screen starts.
    private static int contentTop() {
        if (autoFireDisabled) {
            return 11;
        }
        // Each return value matches the y that the matching screen passes to moveCursor, so the up
        // arrow sits directly above the content.
        if (fontStyles[targetX] == 0 && !autoFireDisabled) {
            return 45;
        }
        if (fontStyles[targetX] == 11) {
            // Depends on rowHeight, which buildInfoText sets.
            return 3 + (lineHeight(4) + 2) + rowHeight + 2 + 9 + 1;
        }
        if (fontStyles[targetX] != 12 && fontStyles[targetX] != 10 && fontStyles[targetX] != 9) {
            return 1 + lineHeight(4) + 9 + 2;
        }
        return 6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1;
    }

    private static void drawScrollIndicators(boolean up, boolean down) {
        int upY = contentTop();
        // Centres a 9-pixel arrow inside the bottom band. With lineHeight(3)=13 this gives 115 + 2
        // = 117.
        int downY = 128 - lineHeight(3) + (lineHeight(3) - 9) / 2;
        if (dialogOpen) {
            // Inside a dialog, the arrows sit within the panel with 3 px padding plus the 9 px
            // arrow height.
            upY = clipY + 3 + 9;
            downY = clipY + clipH - 3 - 9;
        }
        if (up) {
            drawSprite(2, 64, upY, 33, 0);
        }
        if (down) {
            drawSprite(3, 64, downY, 17, 0);
        }
    }

    // Draws the selection bar, animating its width when the selected entry changes.
    private static void scrollBarAt(int y) {
        boolean changed = false;
        // Changes are detected on selectedItems for ordinary menus and on the absolute row for the
        // list styles 9 and 10.
        if (fontStyles[targetX] != 10 && fontStyles[targetX] != 9) {
            if (selectedItems[menuDepth] != highlightedIndex) {
                changed = true;
            }
        } else if (scrollOffset + visibleStart != highlightedIndex) {
            changed = true;
        }
        if (changed) {
            if (fontStyles[targetX] == 9) {
                highlightGrow = 128 - highlightWidth;
            } else {
                highlightGrow = itemWidth(3) - highlightWidth;
            }
            if (highlightWidth == -1) {
                highlightGrow = 0;
            }
            if (fontStyles[targetX] == 9) {
                highlightWidth = textWidth(3, stringTable[61 + scrollOffset + visibleStart]);
            } else {
                highlightWidth = itemWidth(3);
            }
            // The grow amount used by the animation is always 10 px, set after the values above.
            highlightGrow = 10;
            if (fontStyles[targetX] != 10 && fontStyles[targetX] != 9) {
                highlightedIndex = selectedItems[menuDepth];
            } else {
                highlightedIndex = scrollOffset + visibleStart;
            }
            highlightEndTime = currentTime + 400;
        }
        boolean disabled = false;
        int width = itemWidth(3);
        if (fontStyles[targetX] == 9) {
            width = textWidth(3, stringTable[61 + scrollOffset + visibleStart]);
        }
        // On the page list, a row past the unlocked pages draws the bar in the disabled sprite
        // set.
        if (fontStyles[targetX] == 9 && scrollOffset + visibleStart >= totalPages) {
            disabled = true;
        }
        if (fontStyles[targetX] == 10) {
            width = textWidth(3, replacePlaceholder(stringTable[83], new StringBuffer().append(scrollOffset + visibleStart + 1).toString(), 1));
            if (isEntryDisabled(visibleStart)) {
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
        if (bestScore != 0 && bestScore != 5 && fontStyles[targetX] != 10 && fontStyles[targetX] != 9 && !autoFireDisabled) {
            fillGradient(0, 0, 128, 128 - lineHeight(3), 1416637, 18788, 64);
            if (fontStyles[targetX] == 11) {
                graphics.setColor(0);
                graphics.fillRect(0, lineHeight(4) + 2 - 1, 128, 1);
                for (int tileX = 0; tileX < 128; tileX += 3) {
                    drawSprite(1, tileX, lineHeight(4) + 2, 20, 0);
                }
                fillGradient(0, 3 + (lineHeight(4) + 2), 128, rowHeight, 15705381, 15498279, 32);
                graphics.setColor(0);
                graphics.fillRect(0, 3 + (lineHeight(4) + 2) + rowHeight, 128, 2);
                // saveData[17..35] hold one state per entry. Zero shows the locked sprite 23; a
                // state s shows sprite 24 + entry + s - 1.
                if (saveData[17 + selectedEntry] > 0) {
                    drawSprite(24 + selectedEntry + saveData[17 + selectedEntry] - 1, 64, lineHeight(4) + 2 + 3, 17, 0);
                } else {
                    drawSprite(23, 64, lineHeight(4) + 2 + 3, 17, 0);
                }
                drawText(3, stringTable[25 + selectedEntry], 64, lineHeight(4) + 2 + 3 + 20 + 2, 17);
                int offset = updateSlide(slideDirection);
                moveCursor(offset + 4, 3 + (lineHeight(4) + 2) + rowHeight + 2 + 9 + 1);
                drawSideArrows(true, true, lineHeight(4) + 2 + 3 + 20, 4, offset);
            }
        } else {
            graphics.setColor(7789778);
            graphics.fillRect(0, 0, 128, 128);
        }
        if (autoFireDisabled) {
            drawPanel(clipX, clipY, clipW, clipH);
        }
    }

    // Draws the gradient band at the bottom of the screen, or below the title when position is 1.
    private static void drawBand(int position) {
        int height = lineHeight(3);
        int bandY = 128 - height;
        if (position == 1) {
            // Position 1 puts the band under the title. The 2-pixel rule below it is the "+ 2"
            // used in every list-top formula.
            bandY = 6 + lineHeight(4) + 3;
        }
        fillGradient(0, bandY, 128, height, 15705381, 15498279, 16);
        for (int tileX = 0; tileX < 128; tileX += 3) {
            drawSprite(1, tileX, bandY, 36, 0);
        }
        if (position == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 6 + lineHeight(4) + (3 + lineHeight(3)), 128, 2);
        }
    }

    private static void computePageCount() {
        // With saveData[4]=23, totalPages is 3. Pages 0 and 1 get pageEnd 10, so every row is
        // enabled. Page 2 gets (24 - 20) - 1 = 3 as its last enabled index.
        totalPages = saveData[4] / 10 + 1;
        int remaining = saveData[4] + 1 - pageNumber * 10;
        if (pageNumber < totalPages - 1) {
            pageEnd = 10;
            return;
        }
        pageEnd = remaining - 1;
    }

    private static void buildInfoText() {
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
                        new StringBuffer().append(formatNumber(levels[selectedEntry - 6], stringTable[22])).toString(), 2);
            } else {
                string = replacePlaceholder(replacePlaceholder(stringTable[93], new StringBuffer().append(formatNumber(levels[selectedEntry - 6], stringTable[22])).toString(), 1),
                        new StringBuffer().append(stringTable[61 + (selectedEntry - 6)]).toString(), 2);
            }
        } else if (entry >= 37 && entry <= 38) {
            if (state == 0) {
                string = replacePlaceholder(stringTable[88], new StringBuffer().append(levels[selectedEntry - 6]).toString(), 1);
            } else {
                string = replacePlaceholder(stringTable[94], new StringBuffer().append(levels[selectedEntry - 6]).toString(), 1);
            }
        } else if (entry >= 39 && entry <= 40) {
            if (state == 0) {
                string = replacePlaceholder(stringTable[89], new StringBuffer().append(levels[selectedEntry - 6]).toString(), 1);
            } else {
                string = replacePlaceholder(stringTable[95], new StringBuffer().append(levels[selectedEntry - 6]).toString(), 1);
            }
        } else if (entry >= 41 && entry <= 42) {
            if (state == 0) {
                string = replacePlaceholder(stringTable[90], new StringBuffer().append(formatNumber(levels[selectedEntry - 6], stringTable[22])).toString(), 1);
            } else {
                string = replacePlaceholder(stringTable[96], new StringBuffer().append(formatNumber(levels[selectedEntry - 6], stringTable[22])).toString(), 1);
            }
        } else if (entry == 43) {
            if (state == 0) {
                string = stringTable[91];
            } else {
                string = stringTable[97];
            }
        }
        stringBuffer.append(string);
        // rowHeight is set here and read by contentTop and drawBackground, so this must run before
        // the info screen is drawn.
        rowHeight = 2 + lineHeight(3) + 20 + 2;
        int textY = 3 + rowHeight + 2 + 4 + lineHeight(3) + 2;
        layoutText(3, stringBuffer.toString(), 4, textY + 1 + 9, 120, 128 - (3 + (lineHeight(4) + 2) + rowHeight + 2 + 9 + 1) - 3 - lineHeight(3) - 1, 0, 0, 0,
                true);
        moveCursor(4, 3 + (lineHeight(4) + 2) + rowHeight + 2 + 9 + 1);
        resetTextView(-1, true);
    }

    private static void buildListText() {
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
        layoutText(3, stringBuffer.toString(), 4, 6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1, 120,
                128 - (3 + lineHeight(3)) - (6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1) - 1, 0, 0, 0, true);
        moveCursor(4, 6 + lineHeight(4) + (3 + lineHeight(3)) + 2 + 9 + 1);
        resetTextView(-1, true);
    }

    // Horizontal slide animation between entries; returns the current x offset of the content.
    private static int updateSlide(int direction) {
        // A direction of 0 means no slide is running and the content sits at rest.
        if (direction == 0) {
            return 0;
        }
        int lastEntry = 18;
        if (fontStyles[targetX] == 12) {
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
            slideDirection = direction;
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
                    if (fontStyles[targetX] == 12) {
                        buildListText();
                    } else {
                        buildInfoText();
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
                    if (fontStyles[targetX] == 12) {
                        buildListText();
                    } else {
                        buildInfoText();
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
}

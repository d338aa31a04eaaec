import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas that handles the game loop, rendering and input.
 */
public final class GameView extends GameCanvas implements Runnable {

    private static short[][] levelData;

    private static boolean paused = false;

    private static int frameCounter = 0;

    private static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);

    private static int currentPhase;

    private static int selectedIndex = -1;

    private static Graphics graphics = null;

    /** Current clip rectangle */
    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    private static int dialogueID;

    private static int currentTime;

    private static int[] frameHistory = new int[4];

    private static byte[] gameData;

    /** Bitmap font metrics: widths and glyph offsets */
    private static byte[] charWidths;

    /** Bitmap font tables */
    private static short[] config;

    private static int[] configValues;

    private static boolean needsRedraw;

    /** Set while a long text layout is running */
    private static boolean layoutBusy;

    private static int dotPhase;

    private static boolean[] channelActive = new boolean[20];

    private static boolean redrawRequested;

    /** Graphics context used for drawing */
    private static Graphics graphics2;

    private static boolean isPaused = false;

    private static boolean inputReady;

    private static boolean blinkFlag;

    private static boolean inGame;

    public static boolean busy2;

    private static boolean active;

    public static Thread gameThread;

    private static GameView instance;

    private static int[] menuStack = new int[5];

    private static int activeIndex;

    private static int gold;

    private static int itemCount;

    /** Scroll position of the text box, in 1/1024 pixels */
    private static int scrollPixels;

    /** Text of the current layout */
    private static String dialogText2;

    /** Word runs (6 entries each) and style codes (negative) from layoutText */
    private static short[] animTable = new short[1260];

    /** Top of each laid-out line */
    private static short[] actionTable = new short[210];

    /** Icons (4 entries each) from layoutText */
    private static short[] colorTable = new short[16];

    /** Highlighted areas (3 entries each) from layoutText */
    private static short[] animationTable = new short[210];

    private static int barY;

    private static int barW;

    private static int barH;

    private static int npcIndex;

    private static int lineCount;

    private static int hitCount;

    private static int textHeight;

    private static int baseWidth;

    private static int boxWidth;

    private static int pageSize;

    private static int pageTotal;

    private static int colCount;

    private static int maxPage;

    private static int endTime;

    private static int areaWidth;

    private static int lastStep;

    private static String dialogText3;

    private static boolean centered;

    private static int cardCount;

    private static int deckIndex;

    private static int handSize;

    private static int discardCount;

    private static int targetX;

    private static int phase2;

    private static int cursorX;

    private static int cursorY;

    private static int cursorWidth;

    private static int cursorHeight;

    private static int anchorX;

    private static int anchorY;

    /** Widest laid-out line */
    private static int textWidth;

    private static int infoKind;

    private static int pageIndex;

    /** Set once layoutText has finished */
    private static boolean endingShown;

    private static String inputText;

    private static int scrollY;

    private static boolean confirmPending;

    private static int margin;

    private static int lastCharKey;

    private static int lastCharMillis;

    private static int charCycleIndex;

    private static byte[] charOffsets;

    private static byte[] charTable;

    private static boolean closing;

    private static Random random;

    private static boolean soundMuted;

    private static int activeMenu;

    private static int fadeAlpha;

    private static int bonusCount;

    private static int cameraHeight;

    private static int animationState;

    private static boolean battleActive;

    private static byte cooldown;

    /**
     * Lays out text into word runs, icons and line positions for a box
     * of the given width and height.
     */
    private static void layoutText(int layoutId, int fontId, String text, int maxWidth, int maxHeight,
                                   boolean remember, boolean center) {
        pageIndex = 0;
        lineCount = 0;
        clearKeys();
        scrollPixels = 0;
        beginTimedPhase(0, 0);
        int startTime = (int) System.currentTimeMillis();
        endingShown = false;
        // With remember set, the call arguments are kept in separate fields in addition to the
        // working ones below.
        if (remember) {
            boxWidth = layoutId;
            endTime = fontId;
            areaWidth = maxWidth;
            lastStep = maxHeight;
            dialogText3 = text;
            centered = center;
        }
        baseWidth = layoutId;
        dialogText2 = null;
        dialogText2 = text;
        hitCount = maxHeight;
        barY = 0;
        barH = 0;
        textWidth = 0;
        int runPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(fontId);
        int spaceWidth = measureString(fontId, " ");
        int lineHeight = 0;
        int align = center ? 2 : 0;
        actionTable[0] = 0;
        int lineNo = 1;
        int penX = 0;
        int rightEdge = maxWidth;
        int iconPos = 0;
        int wrapLeft = 0;
        int wrapRight = rightEdge;
        int floatBottom = -1;
        int iconVFrom = 0;
        int iconHFrom = 0;
        int wordWidth = 0;
        int runVFrom = 0;
        boolean alignChanged = false;
        int runHFrom = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        int length = text.length();
        npcIndex = 0;
        boolean highlightOpen = false;
        short highlightLine = 0;
        short highlightY = 0;
        while (pos < length) {
            // After 250 ms of layout, the method waits for a frame so the screen keeps updating.
            // This is skipped only when both blinkFlag and inGame are set.
            if ((!blinkFlag || !inGame && blinkFlag) && (int) (System.currentTimeMillis() - startTime) > 250) {
                layoutBusy = true;
                waitForFrame();
                startTime = (int) System.currentTimeMillis();
            }
            char c = text.charAt(pos);
            pos++;
            boolean lineBreak = false;
            switch (c) {
                case '\n':
                    // A newline moves lineY so that, once the break adds lineHeight, the next line
                    // starts exactly at floatBottom. Clearing floatBottom then restores the full
                    // width.
                    if (lineY < floatBottom - lineHeight) {
                        lineY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    lineBreak = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    int tagStart = pos - 1;
                    int tagValue = 0;
                    // Every tag character must be followed by decimal digits and a ':'. A tag with
                    // no ':' runs past the end of the text and throws, and the digits are not
                    // checked. For example, "12:" gives 1*10+2 = 12.
                    for (; text.charAt(pos) != ':'; pos++) {
                        tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if (c != '\u0019' && c != '\u001c') {
                        if (c == '\u001b') {
                            // color change
                            animTable[runPos++] = (short) -(tagValue + 1 + 16383);
                            break;
                        }
                        // font change
                        animTable[runPos++] = (short) -(tagValue + 1);
                        fontId = sizeFor(tagValue);
                        spaceWidth = measureString(fontId, " ");
                        fontHeight = getFontHeight(fontId);
                        // A font change at the start of a segment sets the line height from the
                        // new font instead of the old one.
                        if (penX == segmentStart) {
                            lineHeight = fontHeight;
                        }
                        break;
                    }
                    // icon size packed as width << 16 | height
                    int size = menuStack[activeIndex] == 6 ? (tagValue == 1 ? 2228246 : 2621462)
                            : (animationState != 28 && animationState != 17 && menuStack[activeIndex] != 7
                            && (!battleActive || animationState != 3))
                            ? (tagValue == 10 ? spriteWidth(71) << 16 | spriteHeight(71) : 0)
                            : spriteWidth(71) << 16 | spriteHeight(71);
                    int iconWidth = size >> 16 & 0xffff;
                    int iconHeight = size & 0xffff;
                    if (c == '\u0019') {
                        // icon inside the line
                        itemX = penX;
                        // If the icon overflows the line, pos returns to the tag and the line
                        // breaks, so the icon is retried on the next line. An icon wider than the
                        // whole box is placed anyway, otherwise it would be retried forever.
                        if ((penX += iconWidth) > rightEdge && maxWidth >= iconWidth) {
                            pos = tagStart;
                            lineBreak = true;
                            break;
                        }
                        colorTable[iconPos++] = (short) tagValue;
                        colorTable[iconPos++] = (short) itemX;
                        colorTable[iconPos++] = (short) lineY;
                        colorTable[iconPos++] = (short) iconHeight;
                        if (lineHeight < iconHeight) {
                            lineHeight = iconHeight;
                        }
                        segmentEnd = penX;
                        if (pos == length) {
                            lineBreak = true;
                        }
                        break;
                    }
                    // floating icon, placed only at the start of a line
                    if (penX == 0) {
                        switch (align) {
                            case 0:
                                itemX = 0;
                                wrapLeft = iconWidth;
                                penX = iconWidth;
                                break;
                            case 1: {
                                int left = maxWidth - iconWidth;
                                itemX = left;
                                wrapRight = left;
                                rightEdge = left;
                                break;
                            }
                            case 2:
                                itemX = (maxWidth - iconWidth) / 2;
                                lineHeight = iconHeight;
                                lineBreak = true;
                                // A centred float gets its own rows. One extra line top is added
                                // for each font height it covers: with fontHeight 10 and
                                // iconHeight 25, the tops are lineY+10 and lineY+20, and the break
                                // then adds lineY+25.
                                for (int offset = fontHeight; offset < iconHeight; offset += fontHeight) {
                                    actionTable[lineNo] = (short) (lineY + offset);
                                    lineNo++;
                                }
                                break;
                            default:
                                break;
                        }
                        segmentStart = penX;
                        // Lines stay narrowed by wrapLeft and wrapRight until lineY passes this
                        // bottom, which leaves a 2 pixel gap below the icon.
                        floatBottom = lineY + iconHeight + 2;
                        colorTable[iconPos++] = (short) tagValue;
                        colorTable[iconPos++] = (short) itemX;
                        colorTable[iconPos++] = (short) lineY;
                        colorTable[iconPos++] = (short) iconHeight;
                        // The float is excluded from the later alignment and vertical-centring
                        // passes, so it keeps the x and y it was given here.
                        iconVFrom = iconPos;
                        iconHFrom = iconPos;
                        break;
                    }
                    lineBreak = true;
                    pos = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // alignment change
                    alignChanged = true;
                    nextAlign = c - 20;
                    // Leaving centred alignment, or going from right to left in a centred layout,
                    // while the segment already holds text ends the line so the segments do not
                    // overlap.
                    if (center && align == 1 && nextAlign == 0 && penX > segmentStart) {
                        lineBreak = true;
                    }
                    if (align == 2 && nextAlign != 2 && penX > segmentStart) {
                        lineBreak = true;
                    }
                    break;
                case '\u0018':
                    // start or end of a highlighted area
                    if (highlightOpen) {
                        animationTable[npcIndex++] = highlightLine;
                        animationTable[npcIndex++] = highlightY;
                        // The highlight height runs from its start to the bottom of the current
                        // line, plus 2. Starting at y 20 and closing on a line at y 40 that is 12
                        // high gives 40-20+12+2 = 34.
                        animationTable[npcIndex++] = (short) (lineY - highlightY + lineHeight + 2);
                        highlightOpen = false;
                        break;
                    }
                    highlightLine = (short) (lineNo - 1);
                    highlightY = (short) lineY;
                    highlightOpen = true;
                    break;
                case ' ':
                    // A space widens the line only after content in the segment, so leading spaces
                    // are dropped. A run of spaces collapses into one.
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
                    int fullRoom = wrapRight - wrapLeft;
                    // The run grows word by word across spaces and is measured as one string,
                    // which keeps kerning consistent. It stops at a newline, tab, any tag code
                    // from 19 to 28, or the end of the text.
                    for (; pos <= length; pos++) {
                        int ch = pos == length ? -1 : (int) text.charAt(pos);
                        if (ch == 32 || ch == 10 || ch == 9 || ch >= 19 && ch <= 28 || ch == -1) {
                            int w = measureString(fontId, text.substring(wordStart, pos));
                            if (w > room) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // The run falls back to the last word that fit. The line is
                                    // forced to break afterwards when the overflowing part is
                                    // narrower than a full line.
                                    if (ch == 32 && w - wordWidth < fullRoom) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // The first word does not fit in the remaining room but would fit
                                // on an empty line, so the line breaks and the word is read again.
                                if (room < fullRoom && w < fullRoom) {
                                    pos = wordStart;
                                    lineBreak = true;
                                    break;
                                }
                                // word wider than the line: split it
                                pos = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = measureString(fontId, text.substring(wordStart, pos));
                                for (; partWidth < room; partWidth = measureString(fontId, text.substring(wordStart, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                // If not even one character fits, the line breaks when that
                                // character would fit on a full line. Otherwise one character is
                                // taken anyway so the loop always makes progress.
                                if (wordStart == --pos) {
                                    if (partWidth < fullRoom) {
                                        lineBreak = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = measureString(fontId, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = w;
                            // A run that ends at a non-space delimiter leaves its trailing spaces
                            // out of both the length and the width. Those spaces are then handled
                            // by the ' ' case.
                            if (ch != 32) {
                                for (; text.charAt(pos - 1) == ' '; pos--) {
                                }
                                int trimmedWidth = 0;
                                if (pos > wordStart) {
                                    trimmedWidth = measureString(fontId, text.substring(wordStart, pos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    if (!lineBreak) {
                        itemX = penX;
                        segmentEnd = penX += wordWidth;
                        // Each word run takes 6 entries: text start, length, x, y, width and
                        // height. The tables have fixed sizes: 210 runs including style codes, 210
                        // line tops, 4 icons and 70 highlights. Going past any of them throws.
                        // Every value is cast to short, so text indexes and coordinates must stay
                        // within 32767.
                        animTable[runPos++] = (short) wordStart;
                        animTable[runPos++] = (short) (pos - wordStart);
                        animTable[runPos++] = (short) itemX;
                        animTable[runPos++] = (short) lineY;
                        animTable[runPos++] = (short) wordWidth;
                        animTable[runPos++] = (short) fontHeight;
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
                // shift the finished segment horizontally for its alignment
                if (textWidth < penX) {
                    textWidth = penX;
                }
                if (align != 0) {
                    // The offset for right alignment is the free room. Centring takes half of it,
                    // rounded up: rightEdge 100 and segmentEnd 61 give 39, and centring gives
                    // (39+1)/2 = 20.
                    int shift = rightEdge - segmentEnd;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    // Style codes take one entry and runs take six. runHFrom only moves forward,
                    // so each entry is shifted once.
                    while (runHFrom < runPos) {
                        if (animTable[runHFrom] >= 0) {
                            animTable[runHFrom + 2] += shift;
                            runHFrom += 6;
                            continue;
                        }
                        runHFrom++;
                    }
                    for (; iconHFrom < iconPos; iconHFrom += 4) {
                        colorTable[iconHFrom + 1] += shift;
                    }
                    if (align == 1) {
                        textWidth = rightEdge;
                        penX = segmentStart;
                        rightEdge = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        penX = segmentEnd;
                    } else {
                        penX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                } else {
                    // Left-aligned segments are not shifted, so the markers just skip ahead to the
                    // current ends.
                    runHFrom = runPos;
                    iconHFrom = iconPos;
                }
                segmentStart = penX;
                alignChanged = false;
                align = nextAlign;
            }
            if (lineBreak) {
                // center the line's items vertically and start a new line
                while (runVFrom < runPos) {
                    if (animTable[runVFrom] >= 0) {
                        // Each item is centred in its line by integer halving. lineHeight 13 and
                        // height 10 move the item down by 1.
                        animTable[runVFrom + 3] += (lineHeight - animTable[runVFrom + 5]) / 2;
                        runVFrom += 6;
                        continue;
                    }
                    runVFrom++;
                }
                for (; iconVFrom < iconPos; iconVFrom += 4) {
                    colorTable[iconVFrom + 2] += (lineHeight - colorTable[iconVFrom + 3]) / 2;
                }
                lineY += lineHeight;
                lineHeight = fontHeight;
                // Once the line is below any float, the full width returns. Otherwise the next
                // line starts inside the float's margins.
                if (lineY > floatBottom) {
                    penX = 0;
                    rightEdge = maxWidth;
                    wrapLeft = 0;
                    wrapRight = maxWidth;
                } else {
                    penX = wrapLeft;
                    rightEdge = wrapRight;
                }
                segmentStart = penX;
                segmentEnd = penX;
                actionTable[lineNo] = (short) lineY;
                lineNo++;
            }
        }
        // The line tops continue below a float at the end of the text, so textHeight covers the
        // whole icon.
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            actionTable[lineNo] = (short) lineY;
            lineNo++;
        }
        textHeight = lineY;
        barY = runPos;
        barW = iconPos;
        lineCount = lineNo;
        // This scans back from the last line top to find the highest line from which the rest of
        // the text still fits in maxHeight. barH - 1 is the last useful scroll line, and it is 1
        // when all the text fits.
        while (lineNo > 1) {
            lineNo--;
            if (actionTable[lineCount - 1] - actionTable[lineNo - 1] > maxHeight) {
                lineNo++;
                break;
            }
        }
        barH = lineNo;
        // drawText draws nothing until this flag is set. A repaint during the waitForFrame above
        // therefore never draws half-built tables.
        endingShown = true;
        layoutBusy = false;
    }

    /**
     * Draws the laid-out text, clipped to the text box
     */
    private static void drawText(int fontId, int x, int y, int scroll) {
        if (!endingShown) {
            return;
        }
        int color = graphics2.getColor();
        int baseFont = fontId;
        int runIdx = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        int clipRight = oldClipX + oldClipWidth;
        int clipBottom = oldClipY + oldClipHeight;
        int top = y - 1;
        // The clip covers the box height minus the vertical inset of anchorY on both sides. With y
        // 50, cursorHeight 100 and anchorY-cursorY 10, this gives 49 to 49+100-20+2 = 131. It is
        // intersected with the current clip and with x 0 to 352.
        int bottom = top + cursorHeight - ((anchorY - cursorY) << 1) + 2;
        int newLeft = 0 > oldClipX ? 0 : oldClipX;
        int newTop = top > oldClipY ? top : oldClipY;
        setClipRect(newLeft, newTop, (352 < clipRight ? 352 : clipRight) - newLeft,
                (bottom < clipBottom ? bottom : clipBottom) - newTop);
        while (runIdx < barY) {
            if (animTable[runIdx] >= 0) {
                int rowY;
                // A run is drawn while any part of it is inside 0..hitCount after scrolling. Runs
                // are stored top to bottom, so the first run below the box ends the loop.
                if ((rowY = animTable[runIdx + 3] - scroll) > -animTable[runIdx + 5] && rowY <= hitCount) {
                    int drawY = rowY + y;
                    int drawX = x + animTable[runIdx + 2];
                    short start = animTable[runIdx];
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawStyledString(fontId, dialogText2.substring(start, start + animTable[runIdx + 1]), drawX, drawY, 20);
                } else if (rowY >= 0) {
                    break;
                }
                runIdx += 6;
                continue;
            }
            int code;
            if ((code = -animTable[runIdx] - 1) < 16383) {
                fontId = code == 0 ? baseFont : sizeFor(code);
            } else {
                code -= 16383;
                // Code 0 brings back the colour that was set when drawText was entered.
                graphics2.setColor(code == 0 ? color : code == 2 ? 5499391 : 16777215);
            }
            runIdx++;
        }
        for (int idx = 0; idx < barW; idx += 4) {
            int rowY;
            if ((rowY = colorTable[idx + 2] - scroll) >= -colorTable[idx + 3] && rowY < hitCount) {
                int drawX = x + colorTable[idx + 1];
                short iconId = colorTable[idx];
                int drawY = rowY + y;
                if (iconId == 10) {
                    drawSprite(33 + cameraHeight - 1, drawX, drawY);
                }
                if (menuStack[activeIndex] == 6) {
                    if (iconId == 1) {
                        drawFrame(22, drawX, drawY, 20, 0);
                    } else {
                        drawFrame(23, drawX, drawY, 20, 0);
                    }
                } else if (animationState == 28 || animationState == 17 || menuStack[activeIndex] == 7
                        || battleActive && animationState == 3) {
                    drawSprite(iconId + 33, drawX, drawY);
                }
            } else if (rowY >= 0) {
                break;
            }
        }
        // The clip and colour are restored, including after an early stop that skipped later style
        // codes.
        setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics2.setColor(color);
    }

    /**
     * Lays out text inside a box and positions the box
     */
    private static void layoutBox(int boxStyle, String label, int rx, int ry, int width, int height,
                                  int item_id, int property_id, int mode, boolean show_counter) {
        boolean forward = show_counter;
        // item_id and property_id are inset twice, once per side, to get the inner size. The text
        // is laid out 2 pixels narrower than that.
        int font_height = height - (property_id << 1);
        int font_width = width - (item_id << 1);
        String content = label;
        int fontId = 3;
        layoutText(-1, fontId, content, font_width - 2, font_height, forward, true);
        if ((pageSize = font_height / getFontHeight(fontId)) < 1) {
            pageSize = 1;
        }
        pageTotal = lineCount;
        colCount = 1;
        // This counts pages. A new page starts one line before the first line whose top is
        // hitCount or more below the current page start. pageIndex is only scratch here and is
        // reset below.
        for (int i = 1; i < lineCount; i++) {
            if (actionTable[i] - actionTable[pageIndex] >= hitCount) {
                pageIndex = i - 1;
                colCount++;
            }
        }
        maxPage = barH - 1;
        cursorX = rx + item_id;
        cursorY = ry + property_id;
        cursorWidth = width - (item_id << 1);
        cursorHeight = height - (property_id << 1);
        anchorX = cursorX;
        anchorY = cursorY;
        int contentHeight;
        if ((contentHeight = textHeight) < cursorHeight) {
            anchorY += (cursorHeight - contentHeight) >> 1;
        }
        // Mode bits 4 and 8 shrink the box vertically to the text, and only when the text fits one
        // page. Bits 1 and 2 shrink it horizontally. Both bits of a pair centre the box, for
        // example width 100, item_id 5 and textWidth 60 give extra 30, x+15 and an inner width of
        // 60.
        if (mode != 0) {
            if (colCount == 1) {
                int extra_height = height - (property_id << 1) - contentHeight;
                if ((mode & 4) != 0 && (mode & 8) != 0) {
                    cursorY += extra_height >> 1;
                    cursorHeight -= extra_height;
                } else if ((mode & 4) != 0) {
                    cursorY = anchorY = cursorY + cursorHeight - contentHeight;
                    cursorHeight = contentHeight;
                } else if ((mode & 8) != 0) {
                    anchorY = cursorY;
                    cursorHeight = contentHeight;
                }
            }
            int extra_width = width - (item_id << 1) - textWidth;
            if ((mode & 1) != 0 && (mode & 2) != 0) {
                cursorX += extra_width >> 1;
                cursorWidth -= extra_width;
            } else if ((mode & 1) != 0) {
                cursorX += extra_width >> 1;
                cursorWidth -= extra_width >> 1;
            } else if ((mode & 2) != 0) {
                cursorWidth -= extra_width >> 1;
            }
        }
        // The insets are added back so cursor* describes the outer box again.
        cursorX -= item_id;
        cursorY -= property_id;
        cursorWidth += item_id << 1;
        cursorHeight += property_id << 1;
        infoKind = 3;
        pageIndex = 0;
        // The final box geometry is also copied into the card and deck fields. This is the same
        // flag that made layoutText keep its arguments.
        if (show_counter) {
            cardCount = cursorX;
            deckIndex = cursorY;
            handSize = cursorWidth;
            discardCount = cursorHeight;
            targetX = anchorX;
            phase2 = anchorY;
        }
    }

    /**
     * Scrolls the text by one line
     *
     * @param direction 2 for down, 4 for up
     */
    private static boolean navigate(int direction) {
        // scrollPixels is in 1/1024 pixels, so a nonzero low 10 bits means it sits between line
        // tops. Moving up mid-phase aims at the current pageIndex line top instead of stepping a
        // line.
        if (direction == 4 && (scrollPixels & 1023) != 0 && isDurationOver() == false) {
            beginTimedPhase(250, -(scrollPixels - (actionTable[pageIndex] << 10)));
            return true;
        }
        if (direction == 2) {
            pageIndex++;
            // Both ends are clamped and return false with no scroll. Any direction other than 2 or
            // 4 re-targets the current line.
            if (pageIndex > maxPage) {
                pageIndex = maxPage;
                return false;
            }
        } else if (direction == 4) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = 0;
                return false;
            }
        }
        beginTimedPhase(250, (actionTable[pageIndex] << 10) - scrollPixels);
        return true;
    }

    /**
     * Move window to the position
     *
     * @param x abs position
     * @param y abs position
     */
    private static void moveTo(int x, int y) {
        int dx = x - anchorX;
        int dy = y - anchorY;
        // The cursor moves by the same offset as the anchor, so the box keeps its inset around the
        // text.
        anchorX = x;
        anchorY = y;
        cursorX += dx;
        cursorY += dy;
    }

    /**
     * Runs the text input dialog until it closes and returns the entered text
     */
    private static String runDialog(String title, String t, int lengthLimit, int mode) {
        scrollY = 98;
        charTable = loadChunk(0, 0, 51, null);
        charOffsets = loadChunk(0, 51, 11, null);
        margin = 8;
        inputText = t;
        charCycleIndex = 0;
        confirmPending = true;
        closing = false;
        lastCharKey = -1;
        lastCharMillis = currentTime;
        // inGame is cleared for the dialog and restored on exit. layoutText reads it to decide
        // whether to yield.
        boolean savedInGame = inGame;
        inGame = false;
        clearKeys();
        active = true;
        while (!closing && gameThread != null) {
            // While busy2 is set, the loop waits in 100 ms steps and still exits if gameThread is
            // cleared.
            while (busy2) {
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }
                if (gameThread == null) {
                    break;
                }
            }
            updateTimer();
            processKeys();
            if (gameThread == null) {
                break;
            }
            instance.repaintAndWait();
            // After the repaint, the thread yields until inputReady is set and no new redraw was
            // requested in the meantime.
            do {
                redrawRequested = false;
                try {
                    Thread.yield();
                } catch (Exception exception1) {
                }
            } while (!inputReady || redrawRequested);
            active = false;
        }
        // The character tables loaded on entry are held only while the dialog runs.
        charTable = null;
        charOffsets = null;
        confirmPending = false;
        inGame = savedInGame;
        return inputText;
    }

    /**
     * Returns the glyph index of a character in a bitmap font, or 0 if it is missing
     */
    private static int glyphIndex(int f, char ch) {
        int min = 0;
        // Font ids start at 3, and f-3 indexes the per-font tables. The glyph count is the next
        // font's start minus this one's, so config[50+f-2] must exist.
        int max = config[50 + (f + 1 - 3)] - config[50 + (f - 3)];
        int cur = 0;
        for (int i = min; i < max; i++) {
            cur = config[55 + (config[50 + (f - 3)] + i)];
            if (cur == ch) {
                return i;
            }
        }

        // A character that is not found uses glyph 0, so an unknown character still draws and
        // advances.
        return 0;
    }

    /**
     * Draws a string with a bitmap font
     */
    private static void drawString(int f, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int j = glyphIndex(f, s.charAt(i));
            short frame = config[2261 + (config[2256 + (f - 3)] + j)];
            // Frames are stored plus one, so 0 means the glyph has no image. Its width is still
            // added below.
            if (frame > 0) {
                drawFrame(frame - 1, x + charWidths[1191 + (config[40 + (f - 3)] + j)],
                        y + charWidths[2382 + (config[45 + (f - 3)] + j)], 20, 0);
            }
            x += charWidths[config[35 + (f - 3)] + j];
        }

    }

    /**
     * Absolute integer
     */
    private static int abs(int i) {
        // -Integer.MIN_VALUE overflows back to itself, so that one input stays negative.
        if (i < 0) {
            return -i;
        }
        return i;
    }

    /**
     * Random integer generator
     */
    private static int nextRandom() {
        // The generator is created on first use.
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    /**
     * Fills a vertical gradient from color d to color u in i steps
     */
    private static void fillGradient(int x1, int y1, int x2, int y2, int d, int u, int i) {
        // Nothing is drawn when the rectangle lies wholly outside 352x416 or has a negative size.
        // An i of 0 divides by zero.
        if (x1 < 352 && x1 + x2 >= 0 && y1 < 416 && y1 + y2 >= 0 && x2 >= 0 && y2 >= 0) {
            // Band height and colour steps are in 8.8 fixed point. For y2 100 and i 4 the step is
            // 6400, which is 25 pixels, and each band is filled 26 high, so rounding leaves no
            // gaps.
            int fp_step = (y2 << 8) / i;
            int fp_ystep = (fp_step >> 8) + 1;
            int r1 = d >> 16 & 0xff;
            int g1 = d >> 8 & 0xff;
            int b1 = d & 0xff;
            int r2 = u >> 16 & 0xff;
            int g2 = u >> 8 & 0xff;
            int b2 = u & 0xff;
            int fp_rstep = ((r2 - r1) << 8) / i;
            int fp_gstep = ((g2 - g1) << 8) / i;
            int fp_bstep = ((b2 - b1) << 8) / i;
            int ry1 = r1 << 8;
            int gy1 = g1 << 8;
            int by1 = b1 << 8;
            for (int j = y1 << 8; j < (y1 + y2) << 8; j += fp_step) {
                int line = j >> 8;
                if (line >= 416) {
                    break;
                }
                // This takes the integer part of each channel. From red 0 towards 255 in 4 steps,
                // the bands are 0, 63, 127 and 191, so u itself is never reached.
                graphics2.setColor((ry1 << 8 & 0xff0000) | (gy1 & 0xff00) | ((by1 >> 8) & 0xff));
                graphics2.fillRect(x1, j >> 8, x2, fp_ystep);
                ry1 += fp_rstep;
                gy1 += fp_gstep;
                by1 += fp_bstep;
            }
        }
    }

    /**
     * Splits a digit string into groups of three joined by a separator
     */
    private static String joinGroups(String s, String pred) {
        StringBuffer buffer = new StringBuffer();
        int i = s.length();
        // The short leading group goes first, so "1234567" with "," gives "1,234,567". A length
        // that is a multiple of 3 starts with an empty group and no separator.
        int i0 = i % 3;
        buffer.append(s.substring(0, i0));
        for (int i1 = i0; i1 < i; i1 += 3) {
            if (i1 > 0) {
                buffer.append(pred);
            }
            buffer.append(s.substring(i1, i1 + 3));
        }

        return buffer.toString();
    }

    /**
     * Formats a number with grouped digits
     */
    private static String formatGrouped(int l, String s) {
        return joinGroups(l + "", s);
    }

    /**
     * Saves or reloads state, stops sounds and resets the active menu
     */
    private static void refresh() {
        if (gameData[36] != 0) {
            // This runs before saving when cooldown is positive or animationState is 19 to 23.
            if (cooldown > 0 || animationState >= 19 && animationState <= 23) {
                startRound();
            }
            saveGame();
        } else {
            loadOptions();
        }
        stopAllSounds();
        // -1 means no active menu. Otherwise bonusCount depends on battleActive, and fadeAlpha
        // takes the menu value.
        if (activeMenu > -1) {
            if (battleActive) {
                bonusCount = 0;
            } else {
                bonusCount = 1;
            }
            fadeAlpha = activeMenu;
            gold = 12;
        }
        soundMuted = true;
    }

}

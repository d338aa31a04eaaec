import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable
{
    private static short[][] shortTables;
    private static boolean ready = false;
    private static int[] intTable;
    private static int tick = 0;
    private static boolean repaintPending = false;
    /**
     * Font.getFont(64, 1, 16) is FACE_PROPORTIONAL, STYLE_BOLD, SIZE_LARGE; the next line is
     * FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM.
     */
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int frameIndex;
    private static Graphics bufferGraphics = null;
    private static int elapsed;
    private static int currentTime;
    private static int lastTime;
    private static int deltaTime;
    private static int frameCount;
    private static boolean optionFlag;
    private static byte[] saveData;
    private static short[] config;
    private static boolean stateFlag;
    private static boolean modeFlag;
    private static byte stateByte;
    private static DataInputStream dataStream;
    private static String[] texts = new String[146];
    private static int loadStep = 0;
    private static Graphics graphics;
    private static DataInputStream resourceStream;
    private static boolean inDialog;
    private static int pendingAction;
    private static boolean fullScreenDialog;
    private static boolean inMenu2;
    private static int menuResult;
    private static int[] menuStack = new int[5];
    private static int[] menuEntries = new int[20];
    private static int activeIndex;
    private static int menuCursor;
    private static int menuOffset;
    private static int screenState;
    private static int titleTextIndex;
    private static int selectionY;
    private static int[] scores;
    private static String[] scoreNames;
    private static int scrollPixels;
    private static short[] shortBuffer = new short[210];
    private static int textPageCount;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int anchorX;
    private static int anchorY;
    private static int infoKind;
    private static int pageIndex;
    private static int[] itemValues;
    private static int detailIndex;
    private static int listPage;
    private static int listRow;
    private static int listTop;
    private static int listPageCount;
    private static int listLastUnlocked;
    private static int detailHeaderHeight;
    private static int slideStartTime;
    private static int slideBase;
    private static int slideState;
    private static int slideHoldUntil;
    private static int slideTarget;
    private static int cachedCount;
    private static int animEnd;
    private static int cachedWidth;
    private static int animSpeed;
    private static int lastInputTime;
    // Particle table: nine fields of 400 slots each (x, y, vx, vy, ax, ay, param, timer, type)
    private static int[] particles;
    /**
     * Number of live particles. Slots 0 to particleCount - 1 of each 400-slot field block are in
     * use, and addParticle keeps it at or below 400.
     */
    private static int particleCount;

    /**
     * All layout assumes a fixed 352 x 416 screen. A full-screen dialog replaces everything except
     * the bottom bar, which drawTitleBar(0) draws last in every case.
     */
    private static void drawScreen() {
        if (fullScreenDialog) {
            graphics.setColor(1010612);
            graphics.fillRect(0, 0, 352, 416);
            drawPanel(dialogX, dialogY, dialogWidth, dialogHeight);
        }
        else {
            drawHeader();
            if (!inMenu2) {
                if (menuStack[activeIndex] == 0) {
                    drawFrame(0, 176, 2, 17, 0);
                }
                else if (titleTextIndex != -1) {
                    drawString(5, texts[titleTextIndex], 176, 3, 17);
                }
                // On screen states 0 and 5 the selection bar appears only after input has been
                // idle for 500 ms.
                if ((screenState == 0 || screenState == 5) && currentTime - lastInputTime >= 500) {
                    int barY = selectionY - 1;
                    getFontHeight(3);
                    drawScrollBar(barY);
                }
            }
        }
        drawTitleBar(0);
    }

    private static void drawListPage(int menu) {
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        int offset = 0;
        int leftLabel = -1;
        int rightLabel = -1;
        Object tag = null;
        switch (menu) {
            case 9:
            case 10: {
                // Visible rows = (416 - bottom bar (8 + font 3 height) - list header - 2) / row
                // height (font 3 height + 3). maxRow is the index of the last visible row.
                int maxRow = (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2) / (getFontHeight(3) + 3) - 1;
                // Menu 9 shows at most six entries, so its cursor is capped at row 5.
                if (menuStack[activeIndex] == 9 && (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2)
                        / (getFontHeight(3) + 3) - 1 >= 6) {
                    maxRow = 5;
                }
                if (listRow > maxRow) {
                    listRow = maxRow;
                }
                // Menu 10 pages hold ten entries, rows 0 to 9.
                if (menuStack[activeIndex] == 10 && listRow >= 10) {
                    listRow = 9;
                }
                if (listRow < 0 || listPage >= listPageCount) {
                    listRow = 0;
                }
                // listEnd is one past the last drawn entry. It is capped at 10 for menu 10 and at
                // 6 for menu 9.
                int listEnd = (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2) / (getFontHeight(3) + 3) + listTop;
                int lastUnlocked = listLastUnlocked;
                if (menu == 10) {
                    if (listEnd >= 10) {
                        listEnd = 10;
                    }
                    drawTitleBar(1);
                    drawString(3, texts[59 + listPage], 176, 16 + getFontHeight(5) + ((8 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)), 17);
                }
                else {
                    if (listEnd >= 6) {
                        listEnd = 6;
                    }
                    // In menu 9 an entry counts as unlocked only while its index is below
                    // listPageCount.
                    lastUnlocked = listPageCount - 1;
                }
                int barY = 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1 + listRow * (getFontHeight(3) + 3) - 1 - 1;
                getFontHeight(3);
                drawScrollBar(barY);
                for (int row = listTop; row < listEnd; row++) {
                    String line;
                    if (menu == 10) {
                        line = replacePlaceholder(texts[81], new StringBuffer().append(row + 1).toString(), 1);
                    }
                    else {
                        line = texts[row + 59];
                    }
                    // Entries past the last unlocked one are drawn in font 4 instead of font 3.
                    if (row > lastUnlocked) {
                        drawString(4, line, 176, 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1 + (row - listTop) * (getFontHeight(3) + 3), 17);
                    }
                    else {
                        drawString(3, line, 176, 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1 + (row - listTop) * (getFontHeight(3) + 3), 17);
                    }
                }
                boolean b = false;
                boolean b2 = false;
                if (listTop > 0) {
                    b = true;
                }
                if (menu == 10) {
                    if (listTop < 10 - (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2) / (getFontHeight(3) + 3)) {
                        b2 = true;
                    }
                }
                else if (listTop + (416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 2) / (getFontHeight(3) + 3) < 6) {
                    b2 = true;
                }
                showScrollArrows(b, b2);
                // The left label appears only when the highlighted entry is unlocked.
                if (lastUnlocked >= listTop + listRow) {
                    leftLabel = 4;
                }
                rightLabel = 5;
                break;
            }
            case 11:
            case 12: {
                if (menu != 11) {
                    int scrollOffset = getScrollOffset(slideState);
                    setTextOrigin(scrollOffset + 11, 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1);
                    drawTitleBar(1);
                    drawString(3, texts[21 + detailIndex], 176, 16 + getFontHeight(5) + ((8 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)), 17);
                    drawTriangles(true, true, 16 + getFontHeight(5) + ((8 + getFontHeight(3) >> 1) - (getFontHeight(3) >> 1)) + (getFontHeight(3) >> 1) - 16, 11, scrollOffset);
                }
                // scrollPixels is kept in 1/1024 pixel units, so 3072 is drawn as a 3-pixel
                // scroll.
                drawText(infoKind, anchorX, anchorY, scrollPixels >> 10);
                boolean b = false;
                if (pageIndex > 0 || scrollPixels > 0) {
                    b = true;
                }
                boolean b2 = false;
                if (pageIndex < textPageCount - 1) {
                    b2 = true;
                }
                showScrollArrows(b, b2);
                rightLabel = 5;
                break;
            }
            default:
                break;
        }
        drawLabels(leftLabel, rightLabel);
    }

    /**
     * Returns the y where each menu's content starts. The upper scroll arrow is placed there.
     */
    private static int getItemHeight() {
        if (inMenu2) {
            return 27;
        }
        if (menuStack[activeIndex] == 0 && !inMenu2) {
            return 127;
        }
        if (menuStack[activeIndex] == 11) {
            return 8 + (getFontHeight(5) + 6) + detailHeaderHeight + 2 + 25 + 1;
        }
        if (menuStack[activeIndex] != 12 && menuStack[activeIndex] != 10 && menuStack[activeIndex] != 9) {
            return 3 + getFontHeight(5) + 25 + 2;
        }
        return 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1;
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        int upY = getItemHeight();
        int downY = 416 - getFontHeight(3) + (getFontHeight(3) - 25) / 2;
        // Inside a dialog the arrows sit 9 + 25 pixels in from the dialog's top and bottom edges.
        if (inDialog) {
            upY = dialogY + 9 + 25;
            downY = dialogY + dialogHeight - 9 - 25;
        }
        if (up) {
            drawFrame(3, 176, upY, 33, 0);
        }
        if (down) {
            drawFrame(4, 176, downY, 17, 0);
        }
    }

    private static void drawScrollBar(int y) {
        int changed = 0;
        if (menuStack[activeIndex] != 10 && menuStack[activeIndex] != 9) {
            // cachedCount holds the last selection. A different value restarts the 400 ms bounce
            // of the bar width.
            if (menuEntries[menuCursor] != cachedCount) {
                changed = 1;
            }
        }
        else if (listTop + listRow != cachedCount) {
            changed = 1;
        }
        if (changed != 0) {
            if (menuStack[activeIndex] == 9) {
                animSpeed = 352 - cachedWidth;
            }
            else {
                animSpeed = getBarWidth(3) - cachedWidth;
            }
            if (cachedWidth == -1) {
                animSpeed = 0;
            }
            if (menuStack[activeIndex] == 9) {
                cachedWidth = stringWidth(3, texts[59 + listTop + listRow]);
            }
            else {
                cachedWidth = getBarWidth(3);
            }
            animSpeed = 10;
            if (menuStack[activeIndex] != 10 && menuStack[activeIndex] != 9) {
                cachedCount = menuEntries[menuCursor];
            }
            else {
                cachedCount = listTop + listRow;
            }
            animEnd = currentTime + 400;
        }
        int locked = 0;
        int barWidth = getBarWidth(3);
        if (menuStack[activeIndex] == 9) {
            barWidth = stringWidth(3, texts[59 + listTop + listRow]);
        }
        // For menu 9, entries at or past listPageCount are drawn as locked.
        if (menuStack[activeIndex] == 9 && listTop + listRow >= listPageCount) {
            locked = 1;
        }
        if (menuStack[activeIndex] == 10) {
            barWidth = stringWidth(3, replacePlaceholder(texts[81], new StringBuffer().append(listTop + listRow + 1).toString(), 1));
            if (isPastPageEnd(listRow)) {
                locked = 1;
            }
        }
        // Bounce the bar width during the 400 ms after the selection changed
        if (animEnd - currentTime < 400 && animEnd - currentTime >= 0) {
            // With animSpeed 10 and a base width w, the first 200 ms grow the bar from w - 10 to w
            // + 5. The next 100 ms shrink it to w - 5, and the last 100 ms bring it back to w.
            if (currentTime < animEnd - 200) {
                barWidth = barWidth + (animSpeed >> 1) - (animEnd - 200 - currentTime) * (animSpeed + (animSpeed >> 1)) / 200;
            }
            else if (currentTime < animEnd - 200 + 100) {
                barWidth = barWidth + (animSpeed >> 1) + (animEnd - 200 - currentTime) * animSpeed / 100;
            }
            else if (currentTime < animEnd) {
                barWidth -= (animEnd - currentTime) * (animSpeed >> 1) / 100;
            }
        }
        // The bar body is tiled from frames every 5 pixels, centred on x = 176, then capped at
        // both ends. Locked selections use frames 10 to 12 in place of 7 to 9.
        for (int x = 176 - (barWidth >> 1); x < 176 + (barWidth >> 1); x += 5) {
            if (locked == 0) {
                drawFrame(9, x, y, 20, 0);
            }
            else {
                drawFrame(12, x, y, 20, 0);
            }
        }
        if (locked == 0) {
            drawFrame(9, 176 + (barWidth >> 1), y, 24, 0);
            drawFrame(8, 176 + (barWidth >> 1), y, 20, 0);
            drawFrame(7, 176 - (barWidth >> 1), y, 24, 0);
            return;
        }
        drawFrame(12, 176 + (barWidth >> 1), y, 24, 0);
        drawFrame(11, 176 + (barWidth >> 1), y, 20, 0);
        drawFrame(10, 176 - (barWidth >> 1), y, 24, 0);
    }

    private static void drawHeader() {
        // The gradient background is skipped on screen states 0 and 5, on list menus 9 and 10, and
        // inside menu2. Those get the frame 2 header instead.
        if (screenState != 0 && screenState != 5 && menuStack[activeIndex] != 10 && menuStack[activeIndex] != 9 && !inMenu2) {
            fillGradient(0, 0, 352, 416 - getFontHeight(3), 1416637, 18788, 64);
            if (menuStack[activeIndex] == 11) {
                graphics.setColor(0);
                graphics.fillRect(0, getFontHeight(5) + 6 - 1, 352, 1);
                for (int x = 0; x < 352; x += 8) {
                    drawFrame(1, x, getFontHeight(5) + 6, 20, 0);
                }
                fillGradient(0, 8 + (getFontHeight(5) + 6), 352, detailHeaderHeight, 15705381, 15498279, 32);
                graphics.setColor(0);
                graphics.fillRect(0, 8 + (getFontHeight(5) + 6) + detailHeaderHeight, 352, 2);
                // A positive value in saveData[16 + detailIndex] selects a picture frame offset by
                // that value. Zero shows frame 24.
                if (saveData[16 + detailIndex] > 0) {
                    drawFrame(25 + detailIndex + saveData[16 + detailIndex] - 1, 176, getFontHeight(5) + 6 + 8, 17, 0);
                }
                else {
                    drawFrame(24, 176, getFontHeight(5) + 6 + 8, 17, 0);
                }
                drawString(3, texts[23 + detailIndex], 176, getFontHeight(5) + 6 + 8 + 56 + 6, 17);
                int scrollOffset = getScrollOffset(slideState);
                setTextOrigin(scrollOffset + 11, 8 + (getFontHeight(5) + 6) + detailHeaderHeight + 2 + 25 + 1);
                drawTriangles(true, true, getFontHeight(5) + 6 + 8 + 56, 11, scrollOffset);
            }
        }
        else {
            drawFrame(2, 176, 0, 17, 0);
        }
        if (inMenu2) {
            drawPanel(dialogX, dialogY, dialogWidth, dialogHeight);
        }
    }

    private static void drawTitleBar(int position) {
        int fontHeight = getFontHeight(3);
        int y = 416 - fontHeight;
        if (position == 1) {
            // Position 1 puts the bar just under the list header and draws a 2-pixel black rule
            // below it. Position 0 puts it at the bottom edge.
            y = 16 + getFontHeight(5) + 8;
        }
        fillGradient(0, y, 352, fontHeight, 15705381, 15498279, 16);
        for (int x = 0; x < 352; x += 8) {
            drawFrame(1, x, y, 36, 0);
        }
        if (position == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 16 + getFontHeight(5) + (8 + getFontHeight(3)), 352, 2);
        }
    }

    private static void computePageCount() {
        // Entries come in pages of ten, with saveData[3] treated as the index of the last unlocked
        // entry. With saveData[3] = 23 there are 3 pages. On page 2, remaining is 24 - 20 = 4, so
        // rows 0 to 3 are unlocked. Earlier pages report 10, which no row index reaches.
        listPageCount = saveData[3] / 10 + 1;
        int remaining = saveData[3] + 1 - listPage * 10;
        if (listPage < listPageCount - 1) {
            listLastUnlocked = 10;
            return;
        }
        listLastUnlocked = remaining - 1;
    }

    private static void buildItemText() {
        StringBuffer buffer = new StringBuffer();
        String text = "";
        // Detail entries wrap between 0 and 18, giving 19 entries.
        if (detailIndex >= 19) {
            detailIndex = 0;
        }
        else if (detailIndex < 0) {
            detailIndex = 18;
        }
        byte unlocked = saveData[16 + detailIndex];
        // Each text id range uses a pair of templates: one for locked (saveData value 0) and one
        // six ids later for unlocked. Entries 6 to 17 read itemValues[detailIndex - 6], indices 0
        // to 11.
        int textId = 23 + detailIndex;
        if (textId >= 23 && textId <= 28) {
            if (unlocked == 0) {
                text = replacePlaceholder(texts[84], new StringBuffer().append(texts[59 + detailIndex]).toString(), 1);
            }
            else {
                text = replacePlaceholder(texts[90], new StringBuffer().append(texts[59 + detailIndex]).toString(), 1);
            }
        }
        else if (textId >= 29 && textId <= 34) {
            // For ids 29 to 34, the locked and unlocked templates take the name and the formatted
            // value in opposite placeholder slots.
            if (unlocked == 0) {
                String firstPart = replacePlaceholder(texts[85], new StringBuffer().append(texts[59 + (detailIndex - 6)]).toString(), 1);
                text = replacePlaceholder(firstPart,
                        new StringBuffer().append(formatNumber(itemValues[detailIndex - 6], texts[20])).toString(), 2);
            }
            else {
                String firstPart = replacePlaceholder(texts[91], new StringBuffer().append(formatNumber(itemValues[detailIndex - 6], texts[20])).toString(), 1);
                text = replacePlaceholder(firstPart,
                        new StringBuffer().append(texts[59 + (detailIndex - 6)]).toString(), 2);
            }
        }
        else if (textId >= 35 && textId <= 36) {
            if (unlocked == 0) {
                text = replacePlaceholder(texts[86], new StringBuffer().append(itemValues[detailIndex - 6]).toString(), 1);
            }
            else {
                text = replacePlaceholder(texts[92], new StringBuffer().append(itemValues[detailIndex - 6]).toString(), 1);
            }
        }
        else if (textId >= 37 && textId <= 38) {
            if (unlocked == 0) {
                text = replacePlaceholder(texts[87], new StringBuffer().append(itemValues[detailIndex - 6]).toString(), 1);
            }
            else {
                text = replacePlaceholder(texts[93], new StringBuffer().append(itemValues[detailIndex - 6]).toString(), 1);
            }
        }
        else if (textId >= 39 && textId <= 40) {
            if (unlocked == 0) {
                text = replacePlaceholder(texts[88], new StringBuffer().append(formatNumber(itemValues[detailIndex - 6], texts[20])).toString(), 1);
            }
            else {
                text = replacePlaceholder(texts[94], new StringBuffer().append(formatNumber(itemValues[detailIndex - 6], texts[20])).toString(), 1);
            }
        }
        else if (textId == 41) {
            if (unlocked == 0) {
                text = texts[89];
            }
            else {
                text = texts[95];
            }
        }
        buffer.append(text);
        // detailHeaderHeight must be set before layoutBox and setTextOrigin below, since both
        // positions depend on it.
        detailHeaderHeight = 6 + getFontHeight(3) + 56 + 6;
        int textTop = 8 + detailHeaderHeight + 2 + 12 + getFontHeight(3) + 2;
        layoutBox(3, buffer.toString(), 11, textTop + 1 + 25, 330, 416 - (8 + (getFontHeight(5) + 6) + detailHeaderHeight + 2 + 25 + 1) - 8 - getFontHeight(3) - 1, 0, 0,
                0, true);
        setTextOrigin(11, 8 + (getFontHeight(5) + 6) + detailHeaderHeight + 2 + 25 + 1);
        refreshTextBox(-1, true);
    }

    private static void buildListText() {
        StringBuffer buffer = new StringBuffer();
        // The score view has two tables, so detailIndex wraps between 0 and 1.
        if (detailIndex >= 2) {
            detailIndex = 0;
        }
        else if (detailIndex < 0) {
            detailIndex = 1;
        }
        loadScores(detailIndex);
        // Template 79 takes rank, name and formatted score in placeholders 1, 2 and 3. The loop
        // reads five entries of scores and scoreNames after loadScores.
        for (int i = 0; i < 5; i++) {
            buffer.append(replacePlaceholder(replacePlaceholder(replacePlaceholder(texts[79], new StringBuffer().append(i + 1).toString(), 1), scoreNames[i], 2),
                    new StringBuffer().append(formatNumber(scores[i], texts[20])).toString(), 3));
        }
        layoutBox(3, buffer.toString(), 11, 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1, 330,
                416 - (8 + getFontHeight(3)) - (16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1) - 1, 0, 0, 0, true);
        setTextOrigin(11, 16 + getFontHeight(5) + (8 + getFontHeight(3)) + 2 + 25 + 1);
        refreshTextBox(-1, true);
    }

    // Slide states: 1 and 3 move the old page out, 2 and 4 bring the new page in
    private static int getScrollOffset(int direction) {
        // Direction 0 returns offset 0 without touching any slide state.
        if (direction == 0) {
            return 0;
        }
        // slideTarget wraps at both ends: 0 to 18 for detail items, and 0 to 1 for menu 12's score
        // tables.
        int lastItem = 18;
        if (menuStack[activeIndex] == 12) {
            lastItem = 1;
        }
        if (slideTarget < 0) {
            slideTarget = lastItem;
        }
        else if (slideTarget > lastItem) {
            slideTarget = 0;
        }
        // A slideStartTime of 0 means no slide is running, so this call starts one in the
        // requested direction.
        if (slideStartTime == 0) {
            slideState = direction;
            slideBase = 0;
            slideStartTime = currentTime;
        }
        // A slide covers the full 352-pixel width in 200 ms; after 100 ms the offset is 176.
        int offset = 352 * (currentTime - slideStartTime) / 200;
        // If the clock reads earlier than the slide start during an incoming phase, the slide ends
        // at once.
        if (currentTime < slideStartTime && (slideState == 2 || slideState == 4)) {
            slideState = 0;
            slideStartTime = 0;
            slideBase = 0;
            offset = 0;
        }
        if (currentTime > slideHoldUntil) {
            slideHoldUntil = 0;
        }
        // While slideHoldUntil lies in the future, phases do not advance and detailIndex stays
        // pinned to slideTarget.
        if (slideHoldUntil == 0) {
            if (slideState == 1) {
                // Past 352 pixels the old page is fully out. The new content is built, and phase 2
                // starts from 352 so that 352 - offset runs down to 0.
                if (-offset < -352) {
                    detailIndex = slideTarget;
                    if (menuStack[activeIndex] == 12) {
                        buildListText();
                    }
                    else {
                        buildItemText();
                    }
                    slideState = 2;
                    slideBase = 352;
                    offset = 0;
                    slideStartTime = currentTime;
                }
            }
            else if (slideState == 2) {
                if (-offset < -352) {
                    slideState = 0;
                    slideStartTime = 0;
                    slideBase = 0;
                    offset = 0;
                }
            }
            else if (slideState == 3) {
                // This mirrors phase 1: phase 4 starts at -352 and returns -352 + offset.
                if (offset > 352) {
                    detailIndex = slideTarget;
                    if (menuStack[activeIndex] == 12) {
                        buildListText();
                    }
                    else {
                        buildItemText();
                    }
                    slideState = 4;
                    slideBase = -352;
                    offset = 0;
                    slideStartTime = currentTime;
                }
            }
            else if (slideState == 4 && offset > 352) {
                slideState = 0;
                slideStartTime = 0;
                slideBase = 0;
                offset = 0;
            }
        }
        if (slideHoldUntil > 0) {
            detailIndex = slideTarget;
        }
        // Phases 1 and 2 move left (base minus offset), while phases 3 and 4 move right.
        if (slideState != 1 && slideState != 2) {
            return slideBase + offset;
        }
        return slideBase - offset;
    }

    private static void updateToggles() {
        // saveData[36] chooses between two value pairs for config entries 2158 and 2161.
        if (saveData[36] == 0) {
            config[2158] = 2;
            config[2161] = 0;
            return;
        }
        config[2158] = 0;
        config[2161] = 1;
    }

    private static boolean isPastPageEnd(int row) {
        if (row + listTop > listLastUnlocked) {
            return true;
        }
        return false;
    }

    private static void drawTriangles(boolean b, boolean b2, int y, int x, int scrollOffset) {
        // The side arrows spread outward by one pixel per 7 pixels of slide, so an offset of 70
        // moves each arrow 10 pixels.
        int shift = absValue(scrollOffset) / 7;
        drawFrame(5, 11 - shift, y, 20, 0);
        drawFrame(6, shift + 341, y, 24, 0);
    }

    private static int lerp(int from, int to, int step, int steps) {
        // steps must not be 0. Step 0 yields from, and step == steps yields to.
        return (from * (steps - step) + to * step) / steps;
    }

    private static int easeLerp(int from, int to, int step, int steps) {
        // This remaps step onto a curve that starts slowly. With steps 10, step 5 becomes (10 - 5)
        // / 3 = 1 and step 10 stays 10. Integer division truncates the small negative values near
        // the start to 0.
        return lerp(from, to, (step * 4 * step / steps - step) / 3, steps);
    }

    private static void removeParticle(int index) {
        // The last live particle is moved into the freed slot in all nine fields. Order is not
        // kept, and index must be below particleCount.
        particleCount--;
        for (int field = 0; field < 9; field++) {
            particles[index + field * 400] = particles[particleCount + field * 400];
        }
    }

    private static void removeParticlesOfType(int type) {
        for (int i = 0; i < particleCount; i++) {
            // Field block 3200 holds the particle type.
            if (particles[i + 3200] == type) {
                removeParticle(i);
            }
        }
    }

    private static void drawParticles() {
        int drawn = 0;
        for (int i = 0; i < particleCount; i++) {
            switch (particles[i + 3200]) {
                case 4:
                    // Positions are 16.16 fixed point, so >> 16 gives whole pixels. For type 4,
                    // param is the frame to draw.
                    drawFrame(particles[i + 2400], particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                    break;
                case 6:
                    // Type 6 steps up from frame 740 while timer is above half of param. With
                    // param 654 and timer 490, 4 * 163 / 327 = 1 gives frame 741. param must be at
                    // least 2 or the halving divides by zero.
                    if (particles[i + 2800] > particles[i + 2400] >> 1) {
                        drawFrame(740 + 4 * (particles[i + 2800] - (particles[i + 2400] >> 1)) / (particles[i + 2400] >> 1), particles[i] >> 16,
                                particles[i + 400] >> 16, 3, 0);
                        break;
                    }
                    drawFrame(740, particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                    break;
                case 7:
                    if (particles[i + 2800] >= particles[i + 2400] >> 1) {
                        drawFrame(740, particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                        break;
                    }
                    // Type 7 covers the lower half: timer 0 draws frame 743, and timer near half
                    // draws 740.
                    drawFrame(743 - 4 * particles[i + 2800] / (particles[i + 2400] >> 1), particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                    break;
                case 8:
                    if (particles[i + 2800] > particles[i + 2400] >> 1) {
                        drawFrame(65, particles[i] >> 16, particles[i + 400] >> 16, 3, 0);
                        break;
                    }
                    drawFrame(65 + 3 * (particles[i + 2800] - (particles[i + 2400] >> 1)) / (particles[i + 2400] >> 1), particles[i] >> 16,
                            particles[i + 400] >> 16, 3, 0);
                    break;
                case 9: {
                    int mirror = 0;
                    // Type 9 passes transform 5 when the vertical velocity field is positive.
                    if (particles[i + 1200] > 0) {
                        mirror = 5;
                    }
                    drawFrame(particles[i + 2400], particles[i] >> 16, particles[i + 400] >> 16, 3, mirror);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static boolean addParticle(int x, int y, int velocityX, int velocityY, int accelX, int accelY, int param, int timer, int type) {
        // Once all 400 slots are in use, returns false and stores nothing.
        if (particleCount == 400) {
            return false;
        }
        // Positions are stored shifted into 16.16 fixed point. Velocities and accelerations are
        // stored as given.
        particles[particleCount] = x << 16;
        particles[particleCount + 400] = y << 16;
        particles[particleCount + 800] = velocityX;
        particles[particleCount + 1200] = velocityY;
        particles[particleCount + 1600] = accelX;
        particles[particleCount + 2000] = accelY;
        particles[particleCount + 2400] = param;
        particles[particleCount + 2800] = timer;
        particles[particleCount + 3200] = type;
        particleCount++;
        return true;
    }

    private static int launchParticle(int fromX, int fromY, int toX, int toY, int extra) {
        int spare = 0;
        int duration;
        // The duration is (distance << 16) / (distance * 100), which is 655 for any nonzero
        // distance whose shift does not overflow. X is used unless its distance is zero. When both
        // distances are zero, 0 is returned and no particle is added.
        if ((toX - fromX) * 100 != 0) {
            duration = -((fromX << 16) - (toX << 16)) / ((toX - fromX) * 100);
        }
        else {
            if ((toY - fromY) * 100 == 0) {
                return 0;
            }
            duration = -((fromY << 16) - (toY << 16)) / ((toY - fromY) * 100);
        }
        // The particle gets a random sideways acceleration, and its starting X velocity is shifted
        // against it in proportion to the duration.
        int spread = nextRandom() % 24000 - 12000;
        int timer = duration;
        int accelY = 0;
        int accelX = spread;
        int velocityY = (toY - fromY) * 100;
        int velocityX = (toX - fromX) * 100 - (spread * duration >> 9);
        int startY = fromY;
        int startX = fromX;
        // param and timer both start at the duration, which type 6 uses to pick its frames.
        addParticle(fromX, startY, velocityX, velocityY, accelX, 0, timer, timer, 6);
        return duration;
    }
}

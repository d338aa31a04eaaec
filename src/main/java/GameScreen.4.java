import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    // Fields
    private static int[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean hasTransparency;
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static boolean pngDecoded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] workBuffer = new byte[12017];
    private static int dataOffset;
    private static boolean dataFlag;
    private static int dataLength;
    private static int dataIndex;
    private static byte[] backBuffer = new byte[12017];
    private static int[] lookupTable = new int[606];
    private static int loadIndex = 0;
    private static boolean[] loadedFlags;
    private static int currentSound;
    private static PlayerListener playerListener = new SoundListener();
    private static int soundState;
    private static int drawOffset;
    private static int currentTrack = -1;
    private static int queuedTrack = -1;
    private static int frameCount;
    private static int tickCount;
    private static int lastTick;
    private static int currentTime;
    private static int lastFrameTime;
    private static boolean isPaused;
    private static int lastBlinkTime;
    private static int animFrame;
    private static int animTimer;
    private static byte[] saveData;
    private static short[] controlFlags;
    private static int[] resourceTable;
    private static byte defaultCode;
    private static boolean bannerHidden;
    private static String[] stringTable = new String[148];
    private static int[] scoreTable = new int[20];
    private static boolean[] keyStates = new boolean[80];
    private static Graphics graphics;
    private static boolean hasBonus;
    private static boolean gameActive;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static boolean screenChanged;
    private static boolean fireOnHide;
    private static boolean autoFireDisabled;
    private static boolean dialogReady;
    private static boolean menuInitialized;
    private static int dialogId;
    private static String dialogText;
    private static int[] fontStyles = new int[5];
    private static int[] savedSelections = new int[5];
    private static int[] menuItems = new int[20];
    private static int menuId;
    private static int selectionIndex;
    private static int carryOver;
    private static int animPhase;
    private static int visibleRows;
    private static int scrollY;
    private static int targetY;
    private static int combo;
    private static int rowsPerPage;
    private static int cursorPosition;
    private static int cooldown;
    private static int layoutValue;
    private static int currentCursor;
    private static int lastCursor;
    private static int dialogLineCount;
    private static int[] levels;
    private static int selectedEntry;
    private static int savedBest;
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
    private static int bestScore;
    private static int highlightIndex;
    private static int highlightTimer;
    private static int startTime;
    private static boolean confirmed;
    private static int levelNumber;
    private static boolean compact;
    private static boolean hasCascade;

    public static void stop2() {
        gameThread = null;
        stopMusic();
        loadOptions();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void restart() {
        stopMusic();
        gameActive = false;
        resetState();
    }

    private static void resetState() {
        // While fireOnHide is set, panel 1 and dialog 9 are shown instead of a menu.
        if (fireOnHide) {
            showPanel(1);
            loadStrings(1);
            // Clears saveData[0] before opening dialog 9; confirming item 9 sets it back to 1.
            saveData[0] = 0;
            openDialog(9);
            return;
        }
        screenChanged = false;
        menuId = -1;
        // With hasBonus set, the pending combo menu opens once, or menu 2 opens, instead of the
        // root menu.
        if (hasBonus) {
            if (combo != -1) {
                pushMenu(combo);
                combo = -1;
            } else {
                pushMenu(2);
            }
            stopMusic();
            return;
        }
        loadStrings(2);
        // On first entry only, the page and slide state are reset, and the level data is read once
        // and cached in levels.
        if (!menuInitialized) {
            startTime = currentTime;
            bestScore = -1;
            resetRound();
            highlightIndex = -1;
            highlightTimer = 0;
            if (levelNumber < 1) {
                levelNumber = 1;
            }
            selectedEntry = 0;
            savedBest = 0;
            pageNumber = 0;
            visibleStart = 0;
            scrollOffset = 0;
            totalPages = 1;
            pageEnd = 0;
            rowHeight = 0;
            slideStart = 0;
            slideBase = 0;
            slideDirection = 0;
            slideLock = 0;
            slideTarget = 0;
            confirmed = false;
            computePageCount();
            if (levels == null) {
                int resourceId = resourceTable[52];
                int offset = resourceTable[53];
                int length = resourceTable[54];
                // length must be a multiple of 4. Every four bytes form one big-endian int, e.g.
                // 00 00 01 2C gives 300.
                int[] values = new int[length >> 2];
                byte[] bytes = readResource(resourceId, offset, length, null);
                // Pack each group of four big-endian bytes into one int
                for (int pos = 0; pos < length; pos += 4) {
                    values[pos >> 2] = ((bytes[pos] & 0xff) << 24) + ((bytes[pos + 1] & 0xff) << 16)
                            + ((bytes[pos + 2] & 0xff) << 8) + (bytes[pos + 3] & 0xff);
                }
                levels = values;
            }
            if (saveData[37] == 1) {
                hasCascade = true;
                screenChanged = true;
            }
            menuInitialized = true;
        }
        // The root menu is pushed first, so a pending targetY menu sits above it and back returns
        // to the root.
        pushMenu(0);
        if (targetY != -1) {
            pushMenu(targetY);
            targetY = -1;
        }
    }

    // Opens a confirmation dialog when the item needs one; returns true when the action may run at once
    private static boolean openDialog(int i) {
        // Item records are four shorts starting at 1515: type, parameter, state and label string
        // index. A parameter of 1 marks an item that needs confirmation.
        short s = controlFlags[1515 + ((i << 2) + 1)];
        if (!autoFireDisabled && s == 1) {
            autoFireDisabled = true;
            dialogId = i;
            lastCursor = currentCursor;
            int k = i;
            bestScore = -1;
            // Items 1 and 25 have their own prompts. Every other item fills placeholder 1 of
            // template 4 with its own label.
            if ((dialogText = k == 1 ? stringTable[98] : k == 25 ? stringTable[99] : null) == null) {
                dialogText = replacePlaceholder(stringTable[4], stringTable[controlFlags[1515 + ((i << 2) + 3)]], 1);
            }
            layoutBox(3, new StringBuffer("\u0016").append(dialogText).toString(), 4, computeRowY(), 120, 125 - getFontHeight(3) - 1 - computeRowY(), autoFireDisabled ? 8 : 0, autoFireDisabled ? 16 : 0, 15, false);
            // The selection cursor is hidden and the dialog text starts at its first line.
            setSelection(-1, false);
            cooldown = 0;
            return false;
        } else {
            return true;
        }
    }

    private static void runAction(int i, int j) {
        short s = controlFlags[1515 + (i << 2)];
        short s1 = controlFlags[1515 + ((i << 2) + 1)];
        if (s == 1 && j == 1) {
            pushMenu(s1);
        }
        if (s == 4 && j == 1) {
            // Flips between 0 and 1, so the entry is expected to hold 0 or 1.
            saveData[s1] = (byte) (1 - saveData[s1]);
            loadOptions();
            if (s1 == 0) {
                stopMusic();
            }
            if (s1 == 1) {
                updateLights();
            }
        }
        if (s == 5) {
            // Key modes map to adjustVolume arguments: mode 1 passes 100, mode 2 passes 1 and mode
            // 3 passes -1.
            if (j == 1) {
                adjustVolume(s1, 100);
            }
            if (j == 2) {
                adjustVolume(s1, 1);
            }
            if (j == 3) {
                adjustVolume(s1, -1);
            }
            // Music stops once the first setting reaches 0.
            if (s1 == 0 && saveData[s1] == 0) {
                stopMusic();
            }
            loadOptions();
        }
        if (s == 2 && j == 1 && openDialog(i)) {
            int l = i;
            if (i == 12) {
                screenChanged = true;
            }
            if (l == 5) {
                destroyMidlet();
            }
            if (l == 14) {
                popMenu();
            }
            if (l == 15) {
                // Item 15 re-runs the pending item while autoFireDisabled is still true, so
                // openDialog returns true and the confirmed action runs. Clearing the flag first
                // would reopen the same dialog.
                runAction(dialogId, 1);
                autoFireDisabled = false;
                setSelection(lastCursor, false);
            }
            if (l == 16) {
                autoFireDisabled = false;
                setSelection(lastCursor, false);
            }
            if (l == 11) {
                deleteAllRecords();
            }
            if (l == 7) {
                resetAllScores();
            }
            if (l == 9) {
                saveData[2] = defaultCode;
                // A zero default code falls back to 48.
                if (saveData[2] == 0) {
                    saveData[2] = 48;
                }
                saveData[0] = 1;
                setVolume(saveData[2]);
            }
        }
        if (s == 3 && j == 1 && openDialog(i)) {
            int i1 = i;
            confirmed = false;
            if (i1 == 1) {
                // Gives one more page than whole tens: 23 in saveData[4] gives 3 pages.
                totalPages = saveData[4] / 10 + 1;
                pushMenu(9);
            }
            if (i1 == 0) {
                compact = false;
                hasCascade = true;
                screenChanged = true;
            }
            if (i1 == 20) {
                compact = true;
                hasCascade = false;
                screenChanged = true;
            }
            if (i1 == 13) {
                screenChanged = true;
                nextState();
            }
            if (i1 == 25) {
                // Clears saveData[4] through saveData[36], including the saved level read by the
                // level lists.
                for (int j1 = 0; j1 < 33; j1++) {
                    saveData[j1 + 4] = 0;
                }
                resetAllScores();
                levelNumber = 1;
                clearSaveFlag();
                computePageCount();
                loadOptions();
                return;
            }
        }
    }

    private static void handleKey2(int j) {
        // All input is ignored while screenChanged is set.
        if (screenChanged) {
            return;
        }
        if (autoFireDisabled) {
            if (keyMatches(j, 262162)) {
                runAction(15, 1);
            }
            if (keyMatches(j, 13)) {
                runAction(16, 1);
            }
            // While a dialog is open, the scroll keys move through its lines, clamped to
            // 0..dialogLineCount-1.
            if (keyMatches(j, 131086) && --cooldown < 0) {
                cooldown = 0;
            }
            if (keyMatches(j, 131088) && ++cooldown >= dialogLineCount - 1) {
                cooldown = dialogLineCount - 1;
            }
            return;
        }
        if (fireOnHide) {
            // The panel closes only after dialogReady is set. resetState then runs with fireOnHide
            // cleared and builds the normal menu.
            if (dialogReady && keyMatches(j, 0x50018)) {
                fireOnHide = false;
                hidePanel(1);
                unloadStrings(1);
                resetState();
                resetKeys();
            }
            return;
        }
        switch (animPhase) {
            case 0:
            case 5:
                int k = 0;
                if (keyMatches(j, 131086)) {
                    k = -1;
                }
                if (keyMatches(j, 131088)) {
                    k = 1;
                }
                // Move the selection, skipping disabled items
                while (k != 0) {
                    isPaused = true;
                    lastBlinkTime = currentTime;
                    if ((selectionIndex += k) < 0) {
                        selectionIndex = carryOver - 1;
                    }
                    if (selectionIndex >= carryOver) {
                        selectionIndex = 0;
                    }
                    short flagVal;
                    if ((flagVal = controlFlags[1515 + ((menuItems[selectionIndex] << 2) + 2)]) == 0) {
                        k = 0;
                    }
                }
                int i1 = menuItems[selectionIndex];
                if (keyMatches(j, 262162) || keyMatches(j, 131101) || keyMatches(j, 131103)) {
                    int j1 = 1;
                    if (!keyMatches(j, 262162)) {
                        if (keyMatches(j, 131101)) {
                            j1 = 2;
                        } else if (keyMatches(j, 131103)) {
                            j1 = 3;
                        }
                    }
                    runAction(i1, j1);
                }
                break;
            case 2:
                int l1 = fontStyles[menuId];
                int k1 = j;
                switch (l1) {
                    case 9:
                    case 10:
                        if (keyMatches(k1, 0x40008)) {
                            if (l1 == 10 && isBeyondView(visibleStart)) {
                                break;
                            }
                            if (l1 == 9) {
                                if (visibleStart + scrollOffset >= totalPages) {
                                    break;
                                }
                                pageNumber = visibleStart + scrollOffset;
                                pushMenu(10);
                            } else {
                                compact = false;
                                hasCascade = false;
                                // Each page holds ten levels, so page 2, row 3 with scrollOffset 1
                                // selects level index 24.
                                savedBest = pageNumber * 10 + visibleStart + scrollOffset;
                                screenChanged = true;
                            }
                        }
                        if (keyMatches(k1, 0x000d)) {
                            confirmed = l1 == 10;
                            popMenu();
                        }
                        if (keyMatches(k1, 0x00020002)) {
                            int i2 = 10;
                            if (l1 == 9) {
                                i2 = 6;
                            }
                            // This is the number of rows that fit the list area: with font heights
                            // 12 and 14, (128 - 15 - 47 - 2) / 12 = 5. Down scrolls the list only
                            // while entries remain below and the cursor is within two rows of the
                            // bottom; otherwise the cursor moves.
                            if (scrollOffset + (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) < i2 && visibleStart >= (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 2) {
                                scrollOffset++;
                            } else {
                                visibleStart++;
                            }
                        }
                        if (keyMatches(k1, 0x20000)) {
                            // Up scrolls while rows are hidden above and the cursor is on row 0 or
                            // 1; otherwise the cursor itself moves.
                            if (scrollOffset > 0 && visibleStart <= 1) {
                                scrollOffset--;
                                break;
                            }
                            visibleStart--;
                        }
                        break;
                    case 11:
                    case 12:
                        if (keyMatches(k1, 0x000d)) {
                            popMenu();
                            setSelection(0, true);
                        }
                        if (keyMatches(k1, 0x20006)) {
                            // A repeated press while already sliding sets slideLock 400 ahead of
                            // currentTime.
                            if (slideDirection > 0) {
                                slideLock = currentTime + 400;
                            }
                            slideTarget++;
                            slideDirection = 1;
                        }
                        if (keyMatches(k1, 0x20004)) {
                            if (slideDirection > 0) {
                                slideLock = currentTime + 400;
                            }
                            slideTarget--;
                            slideDirection = 3;
                        }
                        break;
                }
                if (keyMatches(j, 131086) || keyMatches(j, 131088)) {
                    isPaused = true;
                    lastBlinkTime = currentTime;
                }
                return;
        }
        // This is the back key for list and text phases. At the root it runs item 5, or item 12
        // when hasBonus is set; deeper menus run item 14, which pops one level.
        if (keyMatches(j, 0x000d)) {
            if (menuId == 0) {
                if (!hasBonus) {
                    runAction(5, 1);
                } else {
                    runAction(12, 1);
                }
            } else {
                runAction(14, 1);
            }
        }
    }

    private static void layoutMenu() {
        int menu = fontStyles[menuId];
        // A menu record starts at the offset stored at 1499 + menu id, inside the table at 1425.
        // It holds phase, visible rows, entry count, then the entry ids.
        short s = controlFlags[menu + 1499];
        animPhase = controlFlags[s + 1425];
        visibleRows = controlFlags[1425 + (s + 1)];
        carryOver = 0;
        scrollY = 0;
        setSelection(0, false);
        int rowSpan = getFontHeight(3);
        if (animPhase == 5) {
            rowSpan = getFontHeight(3);
        }
        // Counts the rows between the top row and the bottom label line. scrollY then moves just
        // enough to keep selectionIndex on screen.
        rowsPerPage = (125 - getFontHeight(3) - 1 - computeRowY()) / rowSpan;
        while (scrollY > selectionIndex) {
            scrollY--;
        }
        while (scrollY + rowsPerPage <= selectionIndex) {
            scrollY++;
        }
        rowsPerPage = (125 - getFontHeight(3) - 1 - computeRowY()) / getFontHeight(3);
        if (animPhase == 0 || animPhase == 5) {
            int i2 = -1;
            for (int i = 3; i < controlFlags[1425 + (s + 2)] + 3; i++) {
                short s3;
                // Entries of -1 and items with state 2 are left out. The first item with state 0
                // is remembered as the fallback selection.
                if ((s3 = controlFlags[1425 + (s + i)]) != -1 && controlFlags[1515 + ((s3 << 2) + 2)] != 2) {
                    menuItems[carryOver] = s3;
                    if (i2 == -1 && controlFlags[1515 + ((s3 << 2) + 2)] == 0) {
                        i2 = carryOver;
                    }
                    carryOver++;
                }
            }
            // If the restored selection lands on a non-selectable item, the first selectable one
            // is used.
            if (controlFlags[1515 + ((menuItems[selectionIndex] << 2) + 2)] != 0 && i2 > -1) {
                selectionIndex = i2;
            }
        } else if (animPhase == 1) {
            String s1 = "";
            short s4 = controlFlags[1425 + (s + 2)];
            short s5 = controlFlags[1425 + (s + 3)];
            switch (s4) {
                case 1:
                    s1 = stringTable[s5];
                    if (menu == 3) {
                        s1 = new StringBuffer().append(s1).append("\n\n").append(stringTable[54]).toString();
                    }
                    break;
                case 2:
                    if (s5 < 256) {
                        s1 = serializeScores(s5);
                    }
                    break;
            }
            layoutBox(3, s1, 4, computeRowY(), 120, 125 - getFontHeight(3) - 1 - computeRowY(), 0, 0, 15, false);
            setSelection(-1, false);
            carryOver++;
        } else if (animPhase == 2) {
            int j1 = menu;
            bestScore = -1;

            switch (j1) {
                case 9:
                case 10:
                    int kk = 10;
                    byte byte2 = saveData[36];
                    if (fontStyles[menuId] == 9) {
                        if (!confirmed) {
                            // The list opens on the page holding the saved level in saveData[36],
                            // which counts from 1: level 23 gives page 2. When returning from a
                            // level page, it opens on the page of the last viewed level instead.
                            visibleStart = (byte2 - 1) / 10;
                        } else {
                            visibleStart = (pageNumber * 10 + scrollOffset + visibleStart) / 10;
                        }
                        kk = 6;

                    } else {
                        // Here visibleStart + scrollOffset still holds the page chosen in the page
                        // list. The saved level's row is reused only when it lies on that page;
                        // otherwise the list starts at its top.
                        if (confirmed && (byte2 - 1) / 10 != visibleStart + scrollOffset) {
                            visibleStart = 0;
                            scrollOffset = 0;
                        } else {
                            visibleStart = (byte2 - 1) % 10;
                        }
                    }

                    scrollOffset = 0;
                    // Keeps the cursor two rows above the bottom of the visible list and moves the
                    // rest into scrollOffset. With 5 visible rows and entry 9 of 10, this gives
                    // visibleStart 3 and scrollOffset 6. The end check then pins it to
                    // visibleStart 4 and scrollOffset 5.
                    if (visibleStart >= (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 1) {
                        scrollOffset = visibleStart - ((128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 2);
                        visibleStart = (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 2;
                        if (visibleStart + scrollOffset >= kk - 1) {
                            visibleStart = (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3) - 1;
                            scrollOffset = kk - (128 - (3 + getFontHeight(3)) - (6 + getFontHeight(4) + (3 + getFontHeight(3)) + 2 + 9 + 1) - 2) / getFontHeight(3);
                        }
                    }
                    computePageCount();
                    break;

                case 11:
                    buildInfoText();
                    break;

                case 12:
                    buildListText();
                    break;
            }
        }
        updateCursorY();
    }

    private static void pushMenu(int i) {
        // fontStyles is a stack of at most five menu ids, indexed by menuId. Each level's
        // selection is saved before descending and restored by popMenu.
        if (menuId >= 0) {
            savedSelections[menuId] = selectionIndex;
        }
        menuId++;
        fontStyles[menuId] = i;
        selectionIndex = 0;
        layoutMenu();
    }

    private static void popMenu() {
        // Expects menuId to be at least 1.
        menuId--;
        selectionIndex = savedSelections[menuId];
        layoutMenu();
    }

    private static int indexOfItem(int j, int i) {
        short s = controlFlags[j + 1499];
        for (int k = 0; k < controlFlags[1425 + (s + 2)]; k++) {
            if (controlFlags[1425 + (s + 3 + k)] == i) {
                return k;
            }
        }

        return -1;
    }

    private static int measureItem(int j) {
        int i = 0;
        int k = menuItems[selectionIndex] << 2;
        short s = controlFlags[1515 + (k + 1)];
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append(stringTable[controlFlags[1515 + (k + 3)]]);
        // Toggle items show the on or off label chosen by saveData at the item's parameter.
        if (controlFlags[k + 1515] == 4) {
            stringbuffer.append(" : ");
            stringbuffer.append(saveData[s] != 0 ? stringTable[10] : stringTable[11]);
        } else if (controlFlags[k + 1515] == 5) {
            stringbuffer.append(" : ");

            // A slider item's width is its label text plus 36 pixels plus two half-font-height
            // spans.
            int w = measureText(3, stringbuffer.toString()) + 32 + 2 + 2;
            int h;
            // The half font height is forced odd: height 12 gives 7, adding 14 to the width.
            if (((h = getFontHeight(3) >> 1) & 1) == 0) {
                h++;
            }
            return w + h * 2;
        }
        return measureText(3, stringbuffer.toString());
    }

    private static void updateCursorY() {
        if (animPhase != 0 && animPhase != 5) {
            cursorPosition = -1;
        } else {
            int rowSpan = getFontHeight(3);
            if (animPhase == 5) {
                rowSpan = getFontHeight(3);
            }
            // E.g. a top row at 20, selection 4, scrollY 2 and font height 12 put the cursor at
            // 44. A value of -1 hides the cursor outside list phases and while a dialog is open.
            cursorPosition = computeRowY() + (selectionIndex - scrollY) * rowSpan;
        }
        if (autoFireDisabled) {
            cursorPosition = -1;
        }
    }

    private static void paintFrame(boolean first, boolean second) {
        if (bannerHidden) {
            return;
        }
        drawScrollArrows(first, second);
    }

    private static void drawLabels(int left, int right) {
        if (bannerHidden) {
            return;
        }
        drawOffset = 0;

        graphics.setColor(16241540);
        if (left != -1) {
            // Anchors 20 and 24 are Graphics.TOP|LEFT and TOP|RIGHT, so the labels sit on the
            // bottom line at both edges. Passing -1 leaves that side empty.
            drawText(3, stringTable[left], 2, 128 - getFontHeight(3), 20);
        }
        if (right != -1) {
            drawText(3, stringTable[right], 126, 128 - getFontHeight(3), 24);
        }
    }
}

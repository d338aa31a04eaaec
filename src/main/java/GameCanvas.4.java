import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static short[][] imageTables;
    private static short[][] frameTables = new short[323][];
    private static int loadedCount = 0;
    private static Sound[] sounds;
    private static int soundState;
    private static boolean soundPlaying = false;
    private static Font fontLargeBold = Font.getFont(64, 1, 8);
    private static Font fontBold = Font.getFont(64, 1, 0);
    private static Font fontSmall = Font.getFont(64, 0, 16);
    private static Font fontSystem = Font.getFont(0, 0, 8);
    private static int soundId = -1;
    private static int queuedSoundId = -1;
    private static int keyState;
    private static int heldKey;
    private static int lastKey;
    private static int currentTime;
    private static int startTime;
    private static int frameDelta;
    private static boolean cursorMoved;
    private static int cursorMoveTime;
    private static int frameCount;
    private static int lastFrameTime;
    private static int idleTime;
    private static int tickCount;
    private static int lastTick;
    private static int[] tempRect = new int[4];
    private static byte[] settings;
    private static byte[] saveData;
    private static short[] resTable;
    private static int[] resInts;
    private static boolean renderDisabled;
    private static DataInputStream resStream;
    private static String[] strings = new String[148];
    private static int stringCount = 0;
    private static Graphics graphics;
    private static boolean gameRunning;
    private static boolean menuPending;
    private static boolean menuActive;
    private static MainMidlet host;
    public static Thread gameThread;
    private static GameCanvas instance;
    private static boolean menuClosed;
    private static boolean showingIntro;
    private static boolean confirmOpen;
    private static boolean introFinished;
    private static boolean gameInitialized;
    private static int confirmItem;
    private static String confirmText;
    /**
     * Navigation stack of menu ids with their saved cursors; the arrays hold five levels.
     */
    private static int[] menuStack = new int[5];
    private static int[] cursorStack = new int[5];
    /**
     * Item ids of the current menu after hidden entries are dropped; holds up to 20.
     */
    private static int[] visibleItems = new int[20];
    private static int menuDepth;
    private static int cursor;
    private static int itemCount;
    private static int menuType;
    private static int menuParam;
    private static int scrollTop;
    private static int startMenu;
    private static int resumeMenu;
    private static int visibleRows;
    private static int highlightY;
    private static int confirmScroll;
    private static int textLayout;
    private static int savedTextLayout;
    private static int pageCount;
    private static int menuTimer;
    private static int confirmScrollLimit;
    private static int textTop;
    private static int dialogX;
    private static int dialogY;
    private static int currentPage;
    private static int[] gradient;
    private static int levelScore;
    private static int selectedLevel;
    private static int selectedWorld;
    private static int listCursor;
    private static int listScroll;
    private static int unlockedWorlds;
    private static int recordIndex;
    private static int recordOffset;
    private static int recordCount;
    private static int recordTimer;
    private static int slideDirection;
    private static int slideEndTime;
    private static int pageNumber;
    private static int selectedEntry;
    private static int animEntry;
    private static int animFrame;
    private static int menuOpenTime;
    private static boolean returnToLevels;
    private static int currentStage;
    private static boolean endlessMode;
    private static boolean storyMode;
    private static int introPhase;
    private static int introTimer;
    private static int scrollPos;
    private static int scrollVel;
    private static int introTick;

    public static void shutdown() {
        gameThread = null;
        stopAllSounds();
        // Options are persisted on the way out, after sounds stop.
        saveOptions();
    }

    private static void showMenu() {
        stopAllSounds();
        menuPending = false;
        menuActive = true;
        initMenu();
    }

    private static void initMenu() {
        if (showingIntro) {
            loadSpriteGroup(1);
            loadStrings(1);
            // Setting 0 starts cleared. Only accepting item 9 sets it back to 1.
            settings[0] = 0;
            requestConfirm(9);
            return;
        }
        menuClosed = false;
        menuDepth = -1;
        if (gameRunning) {
            // resumeMenu is a one-shot target for reopening during play. Otherwise menu 2 opens.
            if (resumeMenu != -1) {
                pushMenu(resumeMenu);
                resumeMenu = -1;
            } else {
                pushMenu(2);
            }
            stopAllSounds();
            return;
        }
        loadStrings(2);
        // Session state and the gradient are set up only on the first menu opening.
        if (!gameInitialized && !gameInitialized) {
            menuOpenTime = currentTime;
            selectedEntry = -1;
            resetSessionStats();
            animEntry = -1;
            animFrame = 0;
            if (currentStage < 1) {
                currentStage = 1;
            }
            levelScore = 0;
            selectedLevel = 0;
            selectedWorld = 0;
            listCursor = 0;
            listScroll = 0;
            unlockedWorlds = 1;
            recordIndex = 0;
            recordOffset = 0;
            recordCount = 0;
            recordTimer = 0;
            slideDirection = 0;
            slideEndTime = 0;
            pageNumber = 0;
            returnToLevels = false;
            refreshLevels();
            if (gradient == null) {
                gradient = createGradient(resInts[52], resInts[53], resInts[54], (int[]) null);
            }
            // When setting 36 is 1, story mode starts and the menu closes at once.
            if (settings[36] == 1) {
                storyMode = true;
                menuClosed = true;
            }
            gameInitialized = true;
        }
        // Menu 0 is always the stack root. startMenu is stacked on top once, then cleared.
        pushMenu(0);
        if (startMenu != -1) {
            pushMenu(startMenu);
            startMenu = -1;
        }
    }

    // Opens a confirmation dialog for items that need one; returns true when the item may run now.
    private static boolean requestConfirm(int item) {
        // For action items, the value short doubles as the confirm flag. A 1 means the item asks
        // before running, and a second call while the dialog is open passes straight through.
        short needsConfirm = resTable[687 + ((item << 2) + 1)];
        if (!confirmOpen && needsConfirm == 1) {
            confirmOpen = true;
            confirmItem = item;
            savedTextLayout = textLayout;
            selectedEntry = -1;
            // Items 1 and 25 have fixed prompts. Others insert the item's own label (its text id)
            // into string 4.
            if ((confirmText = item == 1 ? strings[98] : item == 25 ? strings[99] : null) == null) {
                confirmText = formatString(strings[4], strings[resTable[687 + ((item << 2) + 3)]], 1);
            }
            layoutText(3, new StringBuffer("\u0016").append(confirmText).toString(), 4, headerHeight(), 120,
                    125 - lineHeight(3) - 1 - headerHeight(), confirmOpen ? 8 : 0, confirmOpen ? 16 : 0, 15, false);
            selectTextLayout(-1, false);
            confirmScroll = 0;
            // Returning false defers the action. It runs later via item 15, when the player
            // accepts the dialog.
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = resTable[687 + (item << 2)];
        short value = resTable[687 + ((item << 2) + 1)];
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // Settings are 0/1 bytes, flipped and saved at once. Flipping setting 0 stops any
            // playing sound, and setting 1 reapplies the backlight.
            settings[value] = (byte) (1 - settings[value]);
            saveOptions();
            if (value == 0) {
                stopAllSounds();
            }
            if (value == 1) {
                updateBacklight();
            }
        }
        if (type == 2 && action == 1 && requestConfirm(item)) {
            if (item == 12) {
                menuClosed = true;
            }
            if (item == 5) {
                host.destroyApp(false);
            }
            if (item == 14) {
                popMenu();
            }
            if (item == 15) {
                activateItem(confirmItem, 1);
                // The nested call runs while confirmOpen is still true, so requestConfirm lets the
                // stored item through instead of reopening the dialog. Clearing the flag first
                // would show the same prompt again.
                confirmOpen = false;
                selectTextLayout(savedTextLayout, false);
            }
            if (item == 16) {
                confirmOpen = false;
                selectTextLayout(savedTextLayout, false);
            }
            if (item == 11) {
                // Deletes every record store listed for the suite, skipping any that fail, then
                // exits.
                String[] storeNames = RecordStore.listRecordStores();
                if (storeNames != null) {
                    for (int index = 0; index < storeNames.length; index++) {
                        try {
                            RecordStore.deleteRecordStore(storeNames[index]);
                        } catch (Exception ignored) {}
                    }
                }
                host.destroyApp(false);
            }
            if (item == 7) {
                saveGame();
            }
            if (item == 9) {
                settings[0] = 1;
            }
        }
        if (type == 3 && action == 1 && requestConfirm(item)) {
            returnToLevels = false;
            if (item == 1) {
                // One world is open from the start, plus one per ten in setting 3. A value of 23
                // opens 3 worlds.
                unlockedWorlds = settings[3] / 10 + 1;
                pushMenu(9);
            }
            if (item == 0) {
                endlessMode = false;
                storyMode = true;
                menuClosed = true;
            }
            if (item == 20) {
                endlessMode = true;
                storyMode = false;
                menuClosed = true;
            }
            if (item == 13) {
                menuClosed = true;
                resetLevelState();
            }
            if (item == 25) {
                // Clears settings 3 through 35 (33 bytes), then persists both the game save and
                // the options.
                for (int index = 0; index < 33; index++) {
                    settings[index + 3] = 0;
                }
                saveGame();
                currentStage = 1;
                resetUnlocks();
                refreshLevels();
                saveOptions();
                return;
            }
        }
    }

    private static void handleMenuKey(int key) {
        if (menuClosed) {
            return;
        }
        if (confirmOpen) {
            if (isKey(key, 262162)) {
                activateItem(15, 1);
            }
            if (isKey(key, 13)) {
                activateItem(16, 1);
            }
            // The dialog scroll stays within 0 to confirmScrollLimit − 1.
            if (isKey(key, 131086) && --confirmScroll < 0) {
                confirmScroll = 0;
            }
            if (isKey(key, 131088) && ++confirmScroll >= confirmScrollLimit - 1) {
                confirmScroll = confirmScrollLimit - 1;
            }
            return;
        }
        if (showingIntro) {
            if (introFinished && isKey(key, 327704)) {
                showingIntro = false;
                unloadSpriteGroup(1);
                clearStrings(1);
                initMenu();
                resetKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
            case 5:
                {
                    int step = 0;
                    if (isKey(key, 131086)) {
                        step = -1;
                    }
                    if (isKey(key, 131088)) {
                        step = 1;
                    }
                    // Move the cursor, wrapping around and skipping disabled items.
                    while (step != 0) {
                        cursorMoved = true;
                        cursorMoveTime = currentTime;
                        if ((cursor += step) < 0) {
                            cursor = itemCount - 1;
                        }
                        if (cursor >= itemCount) {
                            cursor = 0;
                        }
                        short state = resTable[687 + ((visibleItems[cursor] << 2) + 2)];
                        int skipped = 0;
                        if (state == 0) {
                            step = 0;
                        }
                    }
                    int item = visibleItems[cursor];
                    // Only these three keys activate the item. activateItem acts only on action 1,
                    // so the other two currently have no effect.
                    if (!isKey(key, 262162) && !isKey(key, 131101) && !isKey(key, 131103)) {
                        break;
                    }
                    int action = 1;
                    if (!isKey(key, 262162)) {
                        if (isKey(key, 131101)) {
                            action = 2;
                        } else if (isKey(key, 131103)) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                    break;
                }
            case 2:
                {
                    int menuId = menuStack[menuDepth];
                    switch (menuId) {
                        case 9:
                        case 10:
                            if (isKey(key, 262152)) {
                                if (menuId == 10 && isLevelLocked(listCursor)) {
                                    break;
                                }
                                if (menuId == 9) {
                                    // Worlds at or beyond unlockedWorlds ignore the select key.
                                    if (listCursor + listScroll >= unlockedWorlds) {
                                        break;
                                    }
                                    selectedWorld = listCursor + listScroll;
                                    pushMenu(10);
                                } else {
                                    endlessMode = false;
                                    storyMode = false;
                                    // Ten levels per world: world 2, row 3 gives level 23.
                                    selectedLevel = selectedWorld * 10 + listCursor + listScroll;
                                    menuClosed = true;
                                }
                            }
                            if (isKey(key, 13)) {
                                if (menuId == 10) {
                                    returnToLevels = true;
                                } else {
                                    returnToLevels = false;
                                }
                                popMenu();
                            }
                            if (isKey(key, 131074)) {
                                int entryCount = 10;
                                if (menuId == 9) {
                                    entryCount = 6;
                                }
                                // Visible list rows are (102 − 3h) / h for line height h. For
                                // example, 5 rows when h = 12. The list scrolls once the cursor
                                // reaches the second-to-last row and entries remain below.
                                if (listScroll + (128 - (3 + lineHeight(3)) - (6 + lineHeight(3) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3)
                                        < entryCount && listCursor >= (128 - (3 + lineHeight(3)) - (6 + lineHeight(3) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2)
                                        / lineHeight(3) - 2) {
                                    listScroll++;
                                } else {
                                    listCursor++;
                                }
                            }
                            if (isKey(key, 131072)) {
                                // Near the top, the list scrolls back while the cursor sits in the
                                // first two rows.
                                if (listScroll > 0 && listCursor <= 1) {
                                    listScroll--;
                                    break;
                                }
                                listCursor--;
                            }
                            break;
                        case 11:
                        case 12:
                            if (isKey(key, 13)) {
                                popMenu();
                                selectTextLayout(0, true);
                            }
                            if (isKey(key, 131078)) {
                                // Pressing again during a slide pushes its end 400 ms past now.
                                // Direction 1 is used for the next page, 3 for the previous.
                                if (slideDirection > 0) {
                                    slideEndTime = currentTime + 400;
                                }
                                pageNumber++;
                                slideDirection = 1;
                            }
                            if (isKey(key, 131076)) {
                                if (slideDirection > 0) {
                                    slideEndTime = currentTime + 400;
                                }
                                pageNumber--;
                                slideDirection = 3;
                            }
                            break;
                        default:
                            break;
                    }
                    if (isKey(key, 131086) || isKey(key, 131088)) {
                        cursorMoved = true;
                        cursorMoveTime = currentTime;
                    }
                    return;
                }
            default:
                break;
        }
        // Back at the root leaves the running game (item 12) or exits (item 5). Deeper levels pop
        // via item 14. Each goes through the item's confirm rule.
        if (isKey(key, 13)) {
            if (menuDepth == 0) {
                if (gameRunning) {
                    activateItem(12, 1);
                    return;
                }
                activateItem(5, 1);
                return;
            }
            activateItem(14, 1);
        }
    }

    // Menu definitions: resTable[671 + menu] points into the block at 597,
    // items are records of four shorts (type, value, state, text id) at 687.
    private static void buildMenu() {
        int menuId = menuStack[menuDepth];
        short menuOffset = resTable[menuId + 671];
        // A menu block is laid out as type, param, item count, then that many item ids. An id of
        // -1 leaves a slot empty.
        menuType = resTable[menuOffset + 597];
        menuParam = resTable[597 + (menuOffset + 1)];
        itemCount = 0;
        scrollTop = 0;
        selectTextLayout(0, false);
        int rowHeight = lineHeight(3);
        if (menuType == 5) {
            rowHeight = lineHeight(3);
        }
        visibleRows = (125 - lineHeight(3) - 1 - headerHeight()) / rowHeight;
        while (scrollTop > cursor) {
            scrollTop--;
        }
        // scrollTop was just reset to 0, so only this loop moves it, scrolling until the restored
        // cursor is visible.
        while (scrollTop + visibleRows <= cursor) {
            scrollTop++;
        }
        visibleRows = (125 - lineHeight(3) - 1 - headerHeight()) / lineHeight(3);
        if (menuType == 0 || menuType == 5) {
            int firstEnabled = -1;
            for (int slot = 3; slot < resTable[597 + (menuOffset + 2)] + 3; slot++) {
                short entry;
                // State 2 hides an item entirely. State 1 is listed greyed and skipped by the
                // cursor, and state 0 is selectable.
                if ((entry = resTable[597 + (menuOffset + slot)]) != -1 && resTable[687 + ((entry << 2) + 2)] != 2) {
                    visibleItems[itemCount] = entry;
                    if (firstEnabled == -1 && resTable[687 + ((entry << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // A restored cursor that lands on an item not in state 0 moves to the first one that
            // is.
            if (resTable[687 + ((visibleItems[cursor] << 2) + 2)] != 0 && firstEnabled > -1) {
                cursor = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short source = resTable[597 + (menuOffset + 2)];
            short textId = resTable[597 + (menuOffset + 3)];
            switch (source) {
                case 1:
                    text = strings[textId];
                    if (menuId == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(strings[54]).toString();
                    }
                    break;
                case 2:
                    // Info text is built only for ids below 256; others leave the page empty.
                    if (textId < 256) {
                        text = buildInfoText(textId);
                    }
                    break;
                default:
                    break;
            }
            layoutText(3, text, 4, headerHeight(), 120, 125 - lineHeight(3) - 1 - headerHeight(), 0, 0, 15, false);
            selectTextLayout(-1, false);
            itemCount++;
        } else if (menuType == 2) {
            selectedEntry = -1;
            switch (menuId) {
                case 9:
                case 10:
                    {
                        int entryCount = 10;
                        // Setting 35 is read as 1-based. (v − 1) / 10 gives the world row and (v −
                        // 1) % 10 the level row, so 23 gives world 2, row 2.
                        byte lastLevel = settings[35];
                        if (menuStack[menuDepth] == 9) {
                            if (!returnToLevels) {
                                listCursor = (lastLevel - 1) / 10;
                            } else {
                                listCursor = (selectedWorld * 10 + listScroll + listCursor) / 10;
                            }
                            entryCount = 6;
                        } else if (returnToLevels && (lastLevel - 1) / 10 != listCursor + listScroll) {
                            listCursor = 0;
                            listScroll = 0;
                        } else {
                            listCursor = (lastLevel - 1) % 10;
                        }
                        listScroll = 0;
                        // Keeps the cursor no lower than the second-to-last visible row by
                        // scrolling instead. With 5 rows, 10 entries and a target of 9: first
                        // scroll becomes 6 and cursor 3. Since 3 + 6 reaches the end, the list is
                        // pinned to scroll 5 and cursor 4.
                        if (listCursor >= (128 - (3 + lineHeight(3)) - (6 + lineHeight(3) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3) - 1) {
                            listScroll = listCursor - ((128 - (3 + lineHeight(3)) - (6 + lineHeight(3) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3) - 2);
                            if ((listCursor = (128 - (3 + lineHeight(3)) - (6 + lineHeight(3) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3) - 2)
                                    + listScroll >= entryCount - 1) {
                                listCursor = (128 - (3 + lineHeight(3)) - (6 + lineHeight(3) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3) - 1;
                                listScroll = entryCount - (128 - (3 + lineHeight(3)) - (6 + lineHeight(3) + (3 + lineHeight(3)) + 2 + 9 + 1) - 2) / lineHeight(3);
                            }
                        }
                        refreshLevels();
                        break;
                    }
                case 11:
                    prepareRecordsScreen();
                    break;
                case 12:
                    prepareAwardsScreen();
                    break;
                default:
                    break;
            }
        }
        updateHighlight();
    }

    /**
     * The previous level's cursor is saved so popMenu can put it back. menuDepth is -1 for an
     * empty stack.
     */
    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = cursor;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        cursor = 0;
        buildMenu();
    }

    /**
     * Restores the parent's cursor before rebuilding. The caller must be deeper than the root.
     */
    private static void popMenu() {
        menuDepth--;
        cursor = cursorStack[menuDepth];
        buildMenu();
    }

    /**
     * Returns the item's slot within the menu definition, counting empty and hidden slots, or -1
     * if absent.
     */
    private static int indexInMenu(int menuId, int item) {
        short menuOffset = resTable[menuId + 671];
        for (int slot = 0; slot < resTable[597 + (menuOffset + 2)]; slot++) {
            if (resTable[597 + (menuOffset + 3 + slot)] == item) {
                return slot;
            }
        }
        return -1;
    }

    private static int selectedItemWidth(int style) {
        int entry = visibleItems[cursor] << 2;
        short value = resTable[687 + (entry + 1)];
        StringBuffer buffer = new StringBuffer();
        buffer.append(strings[resTable[687 + (entry + 3)]]);
        // Toggle items are measured with their " : " suffix and state label appended, matching how
        // drawMenu draws them.
        if (resTable[entry + 687] == 4) {
            buffer.append(" : ");
            buffer.append(settings[value] != 0 ? strings[10] : strings[11]);
        }
        return textWidth(3, buffer.toString());
    }

    private static void updateHighlight() {
        if (menuType != 0 && menuType != 5) {
            highlightY = -1;
        } else {
            int rowHeight = lineHeight(3);
            if (menuType == 5) {
                rowHeight = lineHeight(3);
            }
            // The highlight follows the cursor's row within the scrolled window. It is hidden for
            // text and custom menus and while a dialog is open.
            highlightY = headerHeight() + (cursor - scrollTop) * rowHeight;
        }
        if (confirmOpen) {
            highlightY = -1;
        }
    }

    private static void showScrollArrows(boolean canScrollUp, boolean canScrollDown) {
        if (renderDisabled) {
            return;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
    }

    private static void drawSoftkeys(int leftLabel, int rightLabel) {
        if (renderDisabled) {
            return;
        }
        graphics.setColor(16241540);
        if (leftLabel != -1) {
            drawText(3, strings[leftLabel], 2, 128 - lineHeight(3), 20);
        }
        if (rightLabel != -1) {
            drawText(3, strings[rightLabel], 126, 128 - lineHeight(3), 24);
        }
    }

    private static void drawMenu() {
        setClipArea(0, 0, 128, 128);
        if (confirmOpen) {
            drawBackground();
            int top = dialogY;
            graphics.setColor(16777215);
            drawTextPage(3, dialogX, top, currentPage);
            boolean canScrollUp = false;
            if (currentPage > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (currentPage < pageCount - 1) {
                canScrollDown = true;
            }
            showScrollArrows(canScrollUp, canScrollDown);
            drawSoftkeys(2, 3);
            return;
        }
        if (showingIntro) {
            if (settings[36] == 1) {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, 128, 128);
            } else {
                // Intro animation: positions are 16.16 fixed point.
                introTimer += frameDelta;
                introTick += frameDelta;
                if (introPhase == 1 && introTimer >= 1000) {
                    scrollVel = 0;
                    introTimer = 0;
                    introTick = 0;
                    introPhase++;
                } else if (introPhase == 4 && introTimer >= 1000) {
                    scrollVel = 0;
                    introTimer = 0;
                    introPhase++;
                } else if (introPhase == 5 && introTimer >= 500) {
                    introTimer = 0;
                    scrollPos = 2;
                    introPhase++;
                } else if (introPhase == 6 && introTimer >= 1000) {
                    // After phase 6 has shown for a second, a synthesized key press is fed to the
                    // canvas.
                    instance.keyPressed(resTable[18] - 20);
                }
                if (introPhase <= 4) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 128, 128);
                    int sprite = introPhase <= 2 ? 259 : 0;
                    int spriteFlags = 0;
                    drawSprite(sprite, 64, scrollPos >> 16, 3, 0);
                }
                if (introPhase == 0 || introPhase == 2 || introPhase == 3) {
                    // Physics runs in fixed 10 ms steps regardless of frame rate. Leftover time
                    // stays in introTick for the next frame.
                    while (introTick >= 10) {
                        scrollPos += scrollVel;
                        scrollVel += 3172;
                        if (introPhase != 0 && introPhase != 3) {
                            // Phase 2 falls with no floor until y passes 10027008 >> 16 = 153.
                            // Phase 3 then restarts from y = -2686976 >> 16 = -41 at rest.
                            if (introPhase == 2 && scrollPos > 10027008) {
                                introPhase++;
                                introTimer = 0;
                                scrollPos = -2686976;
                                scrollVel = 0;
                            }
                        } else if (scrollPos >= 4194304) {
                            scrollVel = -(scrollVel >> 2);
                            scrollPos = 4194304;
                            if (scrollVel >= -2048) {
                                introPhase++;
                                introTimer = 0;
                                introTick = 0;
                                drawSoftkeys(51, -1);
                                return;
                            }
                        }
                        introTick -= 10;
                    }
                }
                if (introPhase >= 5) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 128, 128);
                    if (introPhase == 5) {
                        // Phase 5 moves the sprite upward with speed growing by frameDelta << 6
                        // per frame. Line 720 stops it at y = 1441792 >> 16 = 22.
                        scrollPos -= scrollVel * frameDelta;
                        scrollVel += frameDelta << 6;
                    }
                    if (scrollPos < 1441792) {
                        scrollPos = 1441792;
                    }
                    drawSprite(0, 64, scrollPos >> 16, 3, 0);
                }
            }
            drawSoftkeys(51, -1);
            return;
        }
        drawBackground();
        int rowY = headerHeight();
        int leftLabel = -1;
        int rowIndex = 0;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightLabel;
        // The right softkey reads as back in submenus, otherwise depending on whether a game is
        // running.
        if (menuDepth > 0) {
            rightLabel = 6;
        } else if (gameRunning) {
            rightLabel = 9;
        } else {
            rightLabel = 8;
        }
        switch (menuType) {
            case 0:
                for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                    int entry = visibleItems[row] << 2;
                    short type = resTable[entry + 687];
                    short value = resTable[687 + (entry + 1)];
                    short state = resTable[687 + (entry + 2)];
                    short textId = resTable[687 + (entry + 3)];
                    String label = strings[textId];
                    int color = 16777215;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        // String 10 shows a set toggle, string 11 a cleared one.
                        if (settings[value] == 1) {
                            label = new StringBuffer().append(prefix).append(strings[10]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(strings[11]).toString();
                        }
                    }
                    // Disabled items are drawn grey and never supply a left softkey label.
                    if (state == 1) {
                        color = 5592405;
                    } else if (row == cursor) {
                        color = 16777215;
                        if (type == 4) {
                            leftLabel = 7;
                        } else if (type == 5) {
                            int toggled = 0;
                            if (settings[value] != 0) {
                                toggled = 1;
                            }
                            // Type 5 picks label 10 or 11 from its setting's state.
                            leftLabel = toggled + 10;
                        } else {
                            leftLabel = 5;
                        }
                    }
                    graphics.setColor(color);
                    drawText(3, label, 64, rowY, 17);
                    rowY += lineHeight(3);
                }
                if (scrollTop > 0) {
                    canScrollUp = true;
                }
                // Down arrow appears only while items remain below the visible rows.
                if (scrollTop < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                showScrollArrows(canScrollUp, canScrollDown);
                drawSoftkeys(leftLabel, rightLabel);
                return;
            case 1:
                {
                    graphics.setColor(16777215);
                    drawTextPage(3, 4, textTop, currentPage);
                    boolean pageUp = false;
                    if (currentPage > 0) {
                        pageUp = true;
                    }
                    boolean pageDown = false;
                    if (currentPage < pageCount - 1) {
                        pageDown = true;
                    }
                    showScrollArrows(pageUp, pageDown);
                    drawSoftkeys(-1, rightLabel);
                    return;
                }
            case 2:
                drawCustomMenu(menuStack[menuDepth]);
                break;
            case 5:
                for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                    int entry = visibleItems[row] << 2;
                    short type = resTable[entry + 687];
                    short state = resTable[687 + (entry + 2)];
                    int color = 0;
                    if (state != 1 && row == cursor) {
                        if (type != 4 && type != 5) {
                            leftLabel = 5;
                        } else {
                            leftLabel = 7;
                        }
                    }
                    int item = entry >> 2;
                    int textY = rowY;
                    String label = strings[resTable[687 + ((item << 2) + 3)]];
                    int elapsed = currentTime - menuOpenTime;
                    // Slot position counts hidden entries too, so the stagger follows the menu
                    // definition order.
                    int position = indexInMenu(menuStack[menuDepth], item);
                    int textX = 64;
                    // Items slide in from the right, one after another.
                    if (elapsed < 500 + position * 50) {
                        int startX = 128 + textWidth(3, label) / 2;
                        int duration = 500 + position * 50;
                        int time = elapsed;
                        // Eased progress is (4t²/d − t) / 3. It rises from 0 at t = 0 to d at t =
                        // d, starting slowly. For example, with d = 600 and t = 300 it gives 100,
                        // one sixth of the way.
                        textX = interpolate(startX, 64, ((time << 2) * time / duration - time) / 3, duration);
                    }
                    drawText(3, label, textX, textY, 17);
                    rowY += lineHeight(3);
                }
                if (scrollTop > 0) {
                    canScrollUp = true;
                }
                if (scrollTop < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                showScrollArrows(canScrollUp, canScrollDown);
                drawSoftkeys(leftLabel, rightLabel);
                return;
            default:
                break;
        }
    }
}

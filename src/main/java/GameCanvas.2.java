import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static short[][] spriteData;
    private static short[][] frameData = new short[323][];
    private static int phase = 0;
    private static boolean[] keyDown;
    private static Sound[] sounds;
    private static Font fontBoldSmall = Font.getFont(64, 1, 8);
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font font = Font.getFont(64, 0, 16);
    private static int cachedFontKey = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCounter;
    private static int currentTime;
    private static int accumulatedTime;
    private static int frameDelta;
    private static boolean blinkState;
    private static int blinkTimer;
    private static int cursorY;

    private static short[] indexTable;
    private static boolean soundOn;
    private static boolean fireHeld;
    private static int loadingTick;

    private static String[] strings = new String[148];
    // Queued key events: key code (offset by 20) and whether it was a press
    private static int[] intSlots = new int[20];
    // Currently held keys, indexed by key code offset by 20
    private static boolean[] unlockedFlags = new boolean[80];
    private static boolean[] choiceValid = new boolean[20];
    private static int animFrame = 0;
    private static boolean keyEventsPending;
    private static Graphics graphics;
    private static boolean drawingActive = false;
    private static boolean dirtyFlag;
    private static boolean locked;
    private static boolean showLoading;
    private static boolean frameSkip;
    private static boolean justResumed;

    private static GameCanvas instance;
    private static int cellSize;
    private static int dragMode;
    private static int columnCount;
    private static int gridRow;
    private static int comboCount;
    private static int dialogScroll;
    private static int hitCount;
    private static int focusIndex;
    private static int dialogReturn;
    private static int hudX;
    private static int hudY;
    private static int cellCount;
    private static int pageCount;
    private static int hudY2;
    private static int bannerPosition;
    private static int boardHeight;
    private static int maxStage;
    private static String dialogText;
    private static int dialogIndex;
    private static boolean active;

    private static int lineSpacing;
    private static int lastChoice;
    private static int lastKeyTime;
    private static int charCycleIndex;

    // Multi-tap text entry: per-digit ranges into the character table
    private static byte[] charRanges;
    private static byte[] charTable;
    private static boolean exitRequested2;
    private static boolean confirmPending2;
    private static int dialogTimer;
    private static int flashSound;
    private static int ammo;
    private static int flashIntensity;
    private static int effectCount;
    private static String doorName;
    private static int bonusIndex;
    private static int posX;
    private static int exitX;
    private static int actionCount;
    private static int bounceIndex;
    private static int gridPos;

    private static int screenId;
    private static boolean hasSecondRow;
    private static boolean pauseRequested;
    private static boolean fromLoad;
    private static int elapsedBonus;
    private static int lastInputTime;
    private static int arrowY;
    private static boolean lockedFlag;
    private static byte bannerState;
    private static int fadeSpeed;
    private static int backgroundColor;
    private static boolean needsRedraw;
    private static int alertLevel;
    private static int alertOffset;
    private static int alertStep;
    private static int aimAngle;
    private static int aimTarget;
    private static int bannerX2;
    private static int bannerY2;
    private static int bannerW;
    private static int bannerH;
    private static boolean bannerDismissed;
    private static int flashY;

    private static boolean hasDialog;

    private static int cursorRow;
    private static boolean hudVisible;
    private static int cursorCol;

    /** Clears the event queue and all held-key flags. */
    private static void clearKeyQueue() {
        animFrame = 0;
        for (int i = 0; i < 80; i++) {
            unlockedFlags[i] = false;
        }
    }

    // -------------------------------------------------------------------------
    // Key event dispatch — queues events for consumption in processKeyQueue()
    // -------------------------------------------------------------------------

    /**
     * Queues a key-press event.
     */
    public final void keyPressed(int keyCode) {
        int high = 0;
        // Only codes from -20 to 59 are accepted, so code + 20 always lands in 0..79 for
        // unlockedFlags. Everything else is dropped without touching the queue.
        if (keyCode + 20 >= 80) high = 1;
        int low = 0;
        if (keyCode < -20) low = 1;
        if ((high | low) != 0) return;
        keyEventsPending = true;
        // The queue never grows past 19 entries. When it is that full, the pending events and
        // every held-key flag are discarded before this one is stored.
        if (animFrame >= 19) {
            clearKeyQueue();
        }
        // The stored value is the offset code used by every later lookup. For example, KEY_NUM0
        // (48) is stored as 68.
        keyCode += 20;
        intSlots[animFrame] = keyCode;
        choiceValid[animFrame] = true;
        animFrame++;
    }

    /**
     * Queues a key-release event.
     */
    public final void keyReleased(int keyCode) {
        int high = 0;
        if (keyCode + 20 >= 80) high = 1;
        int low = 0;
        if (keyCode < -20) low = 1;
        if ((high | low) != 0) return;
        keyEventsPending = true;
        if (animFrame >= 19) {
            clearKeyQueue();
        }
        keyCode += 20;
        intSlots[animFrame] = keyCode;
        choiceValid[animFrame] = false;
        animFrame++;
    }

    /** Processes queued events: updates states, dispatches gameplay. */
    private static void processKeyQueue() {
        for (int queued = 0; queued < animFrame; queued++) {
            int key = intSlots[queued];
            boolean isPress = choiceValid[queued];

            if (isPress) {
                unlockedFlags[key] = true;

                if (active) {
                    // Multi-tap text entry
                    {
                        int keyCopy = key;
                        if (keyMatches(key, 16)) {
                            lastChoice = -1;
                        } else {
                            // Digit keys: KEY_NUM0 (48) + 20 = 68
                            int offset = keyCopy - 68;
                            int letter = (offset >= 0 && offset <= 9) ? offset : -1;

                            if (letter != -1) {
                                // The same digit pressed again within 1000 ms replaces the last
                                // character with the next one in that digit's range. charRanges[d]
                                // and charRanges[d + 1] bound digit d, so the table needs 11
                                // entries. For a range of 4 characters the index runs 0, 1, 2, 3,
                                // 0.
                                if (lastChoice == letter && currentTime - lastKeyTime < 1000) {
                                    if (++charCycleIndex == charRanges[letter + 1] - charRanges[letter]) {
                                        charCycleIndex = 0;
                                    }
                                    if (dialogText.length() > 0) {
                                        dialogText = dialogText.substring(0, dialogText.length() - 1);
                                    }
                                    String text = dialogText;
                                    dialogText = new StringBuffer().append(text).append((char) charTable[charRanges[letter] + charCycleIndex]).toString();
                                } else if (lastChoice != letter || currentTime - lastKeyTime >= 1000) {
                                    charCycleIndex = 0;
                                    // At the length limit a new letter overwrites the last one, so
                                    // the text never grows beyond lineSpacing.
                                    if (dialogText.length() == lineSpacing) {
                                        dialogText = dialogText.substring(0, dialogText.length() - 1);
                                    }
                                    String text = dialogText;
                                    dialogText = new StringBuffer().append(text).append((char) charTable[charRanges[letter] + charCycleIndex]).toString();
                                }
                                // Both the time and the digit are recorded even when the character
                                // was replaced, so each press restarts the 1000 ms window.
                                lastKeyTime = currentTime;
                                lastChoice = letter;
                            } else if (keyMatches(keyCopy, 262162)) {
                                exitRequested2 = true;
                            } else if (keyMatches(keyCopy, 13)) {
                                // Delete the last character
                                if (dialogText.length() > 0) {
                                    dialogText = dialogText.substring(0, dialogText.length() - 1);
                                    charCycleIndex = 0;
                                    blinkState = true;
                                }
                                lastKeyTime = currentTime;
                                lastChoice = -1;
                            }
                        }
                    }
                } else {
                    if (focusIndex != 0) {
                        if (focusIndex == 0) {
                            continue;
                        }
                        int keyCopy = key;
                        {
                            boolean handled = false;
                            // For odd focusIndex these two bindings move the cursor and consume
                            // the key. Any other key falls through to the normal dispatch.
                            if ((focusIndex & 1) == 1) {
                                if (keyMatches(keyCopy, 131086)) {
                                    moveCursor(4);
                                    handled = true;
                                } else if (keyMatches(keyCopy, 131088)) {
                                    moveCursor(2);
                                    handled = true;
                                }
                            }
                            if (handled) {
                                continue; // skip standard dispatch
                            }
                        }
                    }

                    if (!locked) {
                        handleKey(key);
                    } else {
                        int keyCopy = key;
                        // State-dependent action dispatch
                        {
                            int keyCopy2 = key;

                            if (hasDialog) {
                                if (screenId == 22 || screenId == 27) {
                                    // When nothing is pending (no actions, no bonus, no dialog
                                    // timer), any key restarts the level. Otherwise only the
                                    // 262152 binding ends the round.
                                    if (actionCount == 0 && bonusIndex == -1 && dialogTimer == 0) {
                                        resetLevel();
                                        changeState(26);
                                    } else if (keyMatches(keyCopy2, 262152)) {
                                        finishRound();
                                    }
                                } else if (screenId == 23 || (screenId >= 19 && screenId <= 22)) {
                                    if (keyMatches(keyCopy2, 262152)) {
                                        finishRound();
                                    }
                                } else {
                                    if (keyMatches(keyCopy2, 262152)) {
                                        cursorRow = -1;
                                        cursorCol = 0;
                                        if (screenId == 12) {
                                            hasSecondRow = fromLoad;
                                        }
                                    }

                                    if (screenId == 12 && !fromLoad && keyMatches(keyCopy2, 13)) {
                                        cursorRow = -1;
                                        cursorCol = 0;
                                        hasSecondRow = true;
                                    }
                                }
                            }

                            if (alertLevel >= 3) {
                                if (keyMatches(keyCopy, 262152)) {
                                    alertLevel = 4;
                                }
                            } else if (keyMatches(keyCopy, 13) && 12 != screenId) {
                                confirmPending2 = true;
                                // This is the same condition that hides the soft-key icons in
                                // paint(). While it holds, the key only sets confirmPending2 and
                                // does not restart.
                                if (bounceIndex == 60 && ((screenId >= 18 && screenId <= 23) || screenId == 27 || bannerState > 0)) {
                                    continue;
                                }
                                restartGame();
                            } else if (!hasDialog && (screenId == 0 || 15 == screenId) && dialogTimer == 0) {
                                int keyCopy3 = keyCopy;
                                if (11 != screenId) {
                                    if (15 == screenId && keyMatches(keyCopy3, 14)) {
                                        selectNextState(15);
                                    } else if (!fromLoad && keyMatches(keyCopy3, 14)) {
                                        changeState(10);
                                    } else if (!lockedFlag && gridPos > -1) {
                                        // These are separate ifs, so a key that appears in several
                                        // bindings triggers each matching action in this order.
                                        if (keyMatches(keyCopy3, 131076)) {
                                            moveLeft();
                                        }
                                        if (keyMatches(keyCopy3, 131078)) {
                                            moveRight();
                                        }
                                        if (keyMatches(keyCopy3, 131074)) {
                                            pauseRequested = true;
                                        }
                                        if (keyMatches(keyCopy3, 131072)) {
                                            reverseDirection();
                                            lastInputTime = accumulatedTime;
                                        }
                                        if (keyMatches(keyCopy3, 131084)) {
                                            swapLanes();
                                            lastInputTime = accumulatedTime;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (unlockedFlags[key]) {
                unlockedFlags[key] = false;
            }
        }
        // Every queued event has been handled, so the queue restarts from slot 0.
        animFrame = 0;
    }

    // -------------------------------------------------------------------------
    // Key-matching helpers
    //
    // A key binding is a packed int descriptor.
    // If the descriptor >= 0x10000 it is an encoded multi-key spec:
    //   bits[31:16] = number of key codes that follow
    //   bits[15:0]  = index into indexTable
    // The actual key codes are at indexTable[index .. index+count-1].
    // -------------------------------------------------------------------------

    /**
     * Returns true if any key bound to {@code keyCode} is currently held
     * (or that key itself is held when keyCode < 0x10000).
     */
    private static boolean isKeyHeld(int keyCode) {
        // Descriptors from 65536 up are packed: the high 16 bits give a count and the low 16 bits
        // a start index into indexTable. For example, 262152 is 0x40008, so the codes are at
        // indexTable[8..11]. Codes of 80 or more are skipped so they never index past
        // unlockedFlags.
        if (keyCode >= 65536) {
            for (int i = 0; i < keyCode >> 16; i++) {
                short key;
                if ((key = indexTable[(keyCode & (char) -1) + i]) < 80 && unlockedFlags[key]) {
                    return true;
                }
            }
            return false;
        }
        if (keyCode < 80) {
            return unlockedFlags[keyCode];
        }
        return false;
    }

    /**
     * Returns true if {@code keyCode} matches any key bound to {@code mask}
     * (or is identical when mask < 0x10000).
     */
    private static boolean keyMatches(int keyCode, int mask) {
        if (mask < 65536) {
            boolean matched = false;
            if (keyCode == mask) matched = true;
            return matched;
        }
        // Same packing as isKeyHeld. 131086 (0x2000E) checks indexTable[14] and [15], and 262162
        // (0x40012) checks [18] to [21]. Below 65536 the mask is itself a single offset key code.
        for (int idx = 0; idx < mask >> 16; idx++) {
            if (indexTable[(mask & (char) -1) + idx] == keyCode) {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Frame synchronisation
    // -------------------------------------------------------------------------

    /** Sends one frame to the display and blocks until it is painted. */
    private void requestFrame() {
        // dirtyFlag goes false before painting and paint() sets it true at the end, so callers can
        // tell when this frame has finished. drawingActive lets exactly one paint() call through.
        dirtyFlag = false;
        drawingActive = true;
        repaint();
        serviceRepaints();
    }

    // -------------------------------------------------------------------------
    // paint() — root rendering dispatcher, called by the OS on repaint()
    // -------------------------------------------------------------------------

    public final void paint(final Graphics graphics) {
        cachedFontKey = -1;
        // Repaints not started by requestFrame() leave the screen untouched and keep dirtyFlag as
        // it was.
        if (!drawingActive) {
            return;
        }
        drawingActive = false;

        DirectUtils.getDirectGraphics(graphics);
        GameCanvas.graphics = graphics;

        // Dispatch to the appropriate view
        if (showLoading) {
            if (fireHeld) {
                String dots = strings[19];
                // One to three dots, cycling with loadingTick.
                for (int index = 0; index < 1 + (loadingTick % 3); index++) {
                    dots = new StringBuffer().append(dots).append('.').toString();
                }
                loadingTick++;
                // The box is sized from the three-dot string, so it stays the same width while the
                // dots change. boxWidth is width plus a quarter. For example, a width of 40 gives
                // 50.
                final int width = textWidth(0, new StringBuffer().append(strings[19]).append("...").toString());
                final int boxWidth = width + (width >> 2);
                final int height = fontBoldSmall.getHeight();
                // The box is two text lines tall and centred near y = 64 on the 128-pixel screen.
                // With a height of 12, boxY is 46 and the box spans 46 to 70.
                final int boxY = 64 - (height >> 1) - height;
                // A black copy offset by -1, +2 is drawn first to act as a drop shadow.
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                GameCanvas.graphics.setColor(1010612);
                GameCanvas.graphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                GameCanvas.graphics.setColor(16757760);
                GameCanvas.graphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                // Anchor 36 is BOTTOM|LEFT. The x position comes from the full three-dot width, so
                // the dots grow to the right without the label moving.
                drawText(0, dots, 64 - (textWidth(0, new StringBuffer().append(strings[19]).append("...").toString()) >> 1), 64, 36);
                // The dot frame is shown only while fireHeld is set. Later loading frames use
                // drawProgress().
                fireHeld = false;
            } else {
                drawProgress();
            }
        } else if (active) {
            int spacing = 16;
            int blockHeight = 32 + getFontHeight(3);
            // Shift binds after the subtraction, so this is (128 - h - block) / 2. With h = 12 the
            // block is 44 and top is 36.
            int top = 128 - getFontHeight(3) - blockHeight >> 1;
            if (getFontHeight(3) > 16 || 128 - getFontHeight(3) < blockHeight) {
                // Tall fonts space the lines by the font height, and the block becomes three
                // lines. For example, h = 20 gives spacing 20, a block of 60 and top 24.
                int tallBlock = ((spacing = getFontHeight(3)) << 1) + getFontHeight(3);
                top = 128 - getFontHeight(3) - tallBlock >> 1;
            }
            drawBackground();
            drawText(3, strings[134], 64, top, 17);
            int secondLine = top + spacing;
            drawText(3, strings[135], 64, secondLine, 17);
            int inputLine = secondLine + spacing;
            drawText(3, dialogText, 64, inputLine, 17);
            if (blinkState) {
                // The cursor sits just past the right edge of the centred text, which is drawn
                // with TOP|LEFT anchoring.
                drawText(3, "_", 64 + (textWidth(3, dialogText) >> 1), inputLine, 20);
            }
            drawSoftKeys(dialogIndex, 101);
        } else if (!locked) {
            paintScene();
        } else {
            needsRedraw = false;

            // On the first frame after the loading screen needsRedraw stays false, so the whole
            // scene is repainted over the loading box.
            if (!justResumed) {
                if (gridPos != -1 && effectCount == 0 && screenId == 0 && bannerState == 0 && fadeSpeed == 0 && aimTarget < 0 && !bannerDismissed) {
                    needsRedraw = true;
                }
                if (gridPos == -1) {
                    bannerX2 = 51;
                    bannerY2 = 10;
                }
                // When the whole-second value did not change this frame, the clipped banner-only
                // path is turned off. For example, 5300 with a delta of 100 gives 5 on both sides.
                if (fromLoad && (elapsedBonus - frameDelta) / 1000 == elapsedBonus / 1000) {
                    needsRedraw = false;
                }
            }

            if (needsRedraw) {
                // Partial frames draw only inside the banner rectangle. The clip is widened again
                // to 128x128 before the HUD is drawn.
                setClipRect(bannerX2, bannerY2, bannerW, bannerH);
            }

            if (fadeSpeed == 0) {
                applyPalette();
            }

            graphics.setColor(backgroundColor);
            // Only the 72-pixel column from x = 28 to 100 is cleared.
            graphics.fillRect(28, 0, 72, 128);

            if (!needsRedraw) {
                drawSprites2();
            }

            drawBeatGrid();
            drawCellGrid();
            drawSprites();

            if (!needsRedraw || fromLoad) {
                final boolean b = bounceIndex == 60 && ((screenId >= 18 && screenId <= 23) || screenId == 27 || bannerState > 0);
                if (!b) {
                    if (!hasDialog && !fromLoad && 15 != screenId) {
                        drawSprite(21, 2, 126, 36, 0);
                    }
                    if (15 != screenId && 12 != screenId) {
                        drawSprite(22, 126, 126, 40, 0);
                    }
                }
            }
            drawBonusIcons();
            // Clipping is reset here so the progress bar and header are never cut by the banner
            // clip.
            setClipRect(0, 0, 128, 128);

            if (!fromLoad) {
                drawProgressBar();
            }
            drawHeader();

            if (hudVisible) {
                drawOverlay();
            }

            if (screenId == 19 || screenId == 20 || screenId == 21 || screenId == 22) {
                if (bonusIndex == 0 && screenId == 22) {
                    // posX and exitX are fixed-point with 16 fraction bits, so >> 16 gives whole
                    // pixels.
                    drawText(4, doorName, posX >> 16, exitX >> 16, 20);
                }
                if (bonusIndex > 0) {
                    if (screenId == 20) {
                        drawSprite(bonusIndex, posX >> 16, exitX >> 16, 36, 0);
                        drawSprite(44, (posX >> 16) - 7 - -3, (exitX >> 16) - getFontHeight(4) / 2 + 3, 36, 0);
                    } else {
                        drawSprite(bonusIndex, posX >> 16, exitX >> 16, 20, 0);
                    }
                }
            }

            drawPlayerMarkers();
            setClipRect(0, 0, 128, 128);

            if (dialogTimer > 0 && dialogTimer > 0) {
                drawText(3, strings[25 + ammo], 64, flashIntensity >> 11, 33);
                drawSprite(flashSound, 64, flashIntensity >> 11, 17, 0);
            }

            // True only when bounceIndex - 1 is a multiple of 10, for example 11 and 21 but not
            // 12. The text therefore appears on single frames.
            if (screenId == 2 && ((bounceIndex - 1) / 10 % 3 + 1) % 3 != ((bounceIndex - 2) / 10 % 3 + 1) % 3) {
                drawText(3, strings[131], 64, arrowY >> 14, 33);
            }

            if (screenId == 25 && bonusIndex != -1) {
                drawItemIcon(bonusIndex, posX >> 16, exitX >> 16);
            }

            if (alertLevel >= 3) {
                if (alertLevel != 4) {
                    drawLines(3, 0, alertOffset >> 11, flashY);
                }
                // The black fill covers everything drawn so far. The soft keys and a late overlay
                // are still drawn on top of it.
                if (alertStep > 3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                }
            }

            if (aimTarget > -1) {
                drawText(3, strings[147], 64, aimAngle, 17);
            }

            drawSoftKeys(-1, -1);
            // The overlay is drawn exactly once, either below the text layers or, when hudVisible
            // is false, above everything.
            if (!hudVisible) {
                drawOverlay();
            }
            justResumed = false;
        }

        dirtyFlag = true;
    }

    // -------------------------------------------------------------------------
    // Main loop
    // -------------------------------------------------------------------------

    /**
     * Paints the loading screen, yields until {@code paint()} signals it is
     * done, then runs the garbage collector.
     */
    private static void waitForFrame() {
        // If the last requested frame has not finished painting, nothing is done.
        if (!dirtyFlag) {
            return;
        }
        frameSkip = false;
        showLoading = true;
        instance.requestFrame();
        // Yields until paint() sets dirtyFlag. The loading flag is then cleared and the next frame
        // is marked as a full redraw.
        while (true) {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
            if (dirtyFlag) {
                showLoading = false;
                justResumed = true;
                System.gc();
                return;
            }
        }
    }

}

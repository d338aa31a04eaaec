import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static byte[] iendChunk = "IEND".getBytes();
    private static Image[] frameImages = new Image[606];
    private static short[] checkpoints = new short[210];
    private static String[] stringTable = new String[148];
    private static int[] columns = new int[20];
    private static boolean[] flags = new boolean[80];
    private static boolean[] keyEventState = new boolean[20];
    private static byte[] auxBuffer = new byte[12017];
    private static Font fontBoldSmall = Font.getFont(64, 1, 8);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static GameScreen instance;
    private static int[] pixelBuffer;
    private static int cellSize;
    private static int counter;
    private static byte gameMode;
    private static int mode;
    private static int frameTick = 0;
    private static int frameIndex = 0;
    private static int level = 1;
    private static boolean[] stateFlags;
    private static int checkpointIndex;
    private static int hintIndex;
    private static int bestScore;
    private static int levelLimit;
    private static int currentTime;
    private static int gameClock;
    private static int maxScore;
    private static int keyEventCount = 0;
    private static int endingMode;
    private static int bgStyle;
    private static int bgShade;
    private static int bgTop;
    private static int scrollLimit;
    private static boolean soundOn;
    private static boolean isPaused;
    private static int direction;
    private static int targetX;
    private static int targetY;
    private static int combo;
    private static int scrollPos;
    private static int accessCount;
    private static int lives;
    private static int lastKey2;
    private static int animPhase;
    private static int dialogTimer;
    private static int combo2;
    private static int cooldown;
    private static int carryOver;
    private static int clipWidth;
    private static int dialogId;
    private static int clipX2;
    private static int clipY2;
    private static int lastKeyTime;
    private static Graphics graphics;
    private static boolean repaintRequested = false;
    private static boolean accumulating;
    private static int alpha;
    private static int scrollStep;
    private static short[] controlFlags;
    private static boolean bannerHidden;
    private static boolean loadingScreen;
    private static boolean frameReady2;
    private static boolean animating;
    private static int inputFlags;
    private static int cursorPos;
    private static int noticeY;
    private static String pendingText;
    private static int cursorPosX;
    private static int cursorPosY;
    private static int dialogStep;
    private static boolean helpOpen;
    private static int comboCount3;
    private static int doneCount;
    private static boolean overlayVisible;
    private static boolean busy;
    private static String nameInput;
    private static int comboCount;
    private static int cursorRow;
    private static int menuScroll;
    private static int lineSpacing;
    private static int lastLetterTime;
    private static int lastKey;
    private static int letterCycle;
    private static byte[] letterOffsets;
    private static byte[] fontCache;
    private static boolean backPressed;
    private static boolean confirmed;
    private static int messageIcon;
    private static int messageIndex;
    private static int messageY;
    private static int hintCounter;
    private static int bonusLevel;
    private static int levelNumber2;
    private static boolean dialogOpen;
    private static boolean fastDrop;
    private static boolean compact;
    private static int levelBannerY;
    private static boolean blocksChanged;
    private static int lastFontStyle = -1;
    private static int lastTouchX;

    private static void processKeys() {
        for (int k = 0; k < keyEventCount; k++) {
            int b = columns[k];
            if (keyEventState[k]) {
                flags[b] = true;
                if (busy) {
                    if (keyMatches(b, 16)) {
                        lastKey = -1;
                    } else {
                        // Number keys cycle through their letters when pressed again within a second
                        int ti;
                        // Only codes 68 to 77 are letter keys. For example, 70 gives key index 2;
                        // anything else gives -1.
                        if ((ti = -68 + b) < 0 || ti > 9) {
                            ti = -1;
                        }
                        if (ti != -1) {
                            if (lastKey == ti && currentTime - lastLetterTime < 1000) {
                                // The cycle wraps at the number of letters on that key, so
                                // letterOffsets needs an entry past the last key. With offsets 3
                                // and 6, presses give letters 0, 1, 2, 0.
                                if (++letterCycle == letterOffsets[ti + 1] - letterOffsets[ti]) {
                                    letterCycle = 0;
                                }

                                // A repeat press within the window replaces the last character
                                // instead of appending one.
                                if (nameInput.length() > 0) {
                                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                                }

                                nameInput = new StringBuffer().append(nameInput).append((char) fontCache[letterOffsets[ti] + letterCycle]).toString();
                            } else {
                                letterCycle = 0;
                                // lineSpacing is the maximum name length. At the limit, a new
                                // letter overwrites the last character.
                                if (nameInput.length() == lineSpacing) {
                                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                                }

                                nameInput = new StringBuffer().append(nameInput).append((char) fontCache[letterOffsets[ti] + letterCycle]).toString();
                            }

                            lastLetterTime = currentTime;
                            lastKey = ti;
                        } else if (keyMatches(b, 262162)) {
                            confirmed = true;
                        } else if (keyMatches(b, 13)) {
                            if (nameInput.length() > 0) {
                                nameInput = nameInput.substring(0, nameInput.length() - 1);
                                letterCycle = 0;
                                // This turns on the underscore cursor drawn after the name on the
                                // entry screen.
                                isPaused = true;
                            }

                            lastLetterTime = currentTime;
                            // Resetting lastKey makes the next digit press start a new letter,
                            // even on the same key.
                            lastKey = -1;
                        }
                    }

                    // While the name is being entered, no other key handling runs for this event.
                    continue;
                }

                if (inputFlags != 0) {
                    if (inputFlags == 0) {
                        continue;
                    }

                    boolean bl;
                    bl = false;
                    if ((inputFlags & 1) == 1) {
                        if (keyMatches(b, 131086)) {
                            // Bit 1 of inputFlags enables these two mappings. A consumed key skips
                            // all further handling for this event.
                            handleKey(4);
                            bl = true;
                        } else if (keyMatches(b, 131088)) {
                            handleKey(2);
                            bl = true;
                        }
                    }

                    if (bl) {
                        continue;
                    }
                }

                if (!accumulating) {
                    handleKey2(b);
                } else {
                    if (helpOpen) {
                        if (mode != 22 && mode != 27) {
                            if (mode == 23 || mode >= 19 && mode <= 22) {
                                if (keyMatches(b, 262152)) {
                                    finishRound();
                                }
                            } else if (keyMatches(b, 262152)) {
                                dialogStep = -1;
                                comboCount3 = 0;
                                if (mode == 12) {
                                    dialogOpen = compact;
                                }
                            }

                            if (mode == 12 && !compact && keyMatches(b, 13)) {
                                dialogStep = -1;
                                comboCount3 = 0;
                                dialogOpen = true;
                            }
                        } else if (bonusLevel == 0 && direction == -1 && hintCounter == 0) {
                            closeDialog();
                            enterState(26);
                        } else if (keyMatches(b, 262152)) {
                            finishRound();
                        }
                    }

                    if (endingMode >= 3) {
                        if (keyMatches(b, 262152)) {
                            endingMode = 4;
                        }
                    } else if (keyMatches(b, 13) && 12 != mode) {
                        backPressed = true;
                        // This is the same condition paint uses to draw the soft-key icons, so
                        // Back restarts only while those icons are visible. Change both together.
                        if (levelNumber2 != 60 || (mode < 18 || mode > 23) && mode != 27 && gameMode <= 0) {
                            restart();
                        }
                    } else if (!helpOpen && (mode == 0 || 15 == mode) && hintCounter == 0) {
                        if (11 != mode) {
                            if (15 == mode && keyMatches(b, 14)) {
                                advanceState(15);
                            } else if (!compact && keyMatches(b, 14)) {
                                enterState(10);
                            } else if (!blocksChanged && cursorRow > -1) {
                                if (keyMatches(b, 131076)) {
                                    moveLeft();
                                }

                                if (keyMatches(b, 131078)) {
                                    moveRight();
                                }

                                if (keyMatches(b, 131074)) {
                                    fastDrop = true;
                                }

                                if (keyMatches(b, 131072)) {
                                    flipDirection();
                                    // Rotating or swapping records the game clock time of the
                                    // move.
                                    lastTouchX = gameClock;
                                }

                                if (keyMatches(b, 131084)) {
                                    swapLanes();
                                    lastTouchX = gameClock;
                                }
                            }
                        }
                    }
                }
            } else if (flags[b]) {
                // A release clears the held state that anyKeyHeld reads.
                flags[b] = false;
            }
        }

        // The queue is emptied once. Every entry up to keyEventCount must be valid, and b must
        // stay below 80 to index flags.
        keyEventCount = 0;
    }

    // Values of 65536 and above encode (count << 16) | offset into controlFlags
    private static boolean anyKeyHeld(int i1) {
        boolean bl2;
        bl2 = false;
        int i;
        // For example, 0x20005 checks controlFlags[5] and controlFlags[6]. Entries of 80 or more
        // are treated as not held because flags has only 80 slots.
        if (i1 >= 65536) {
            for (i = 0; i < i1 >> 16; ++i) {
                int i2;
                if ((i2 = controlFlags[(i1 & '\uffff') + i]) < 80 && flags[i2]) {
                    bl2 = true;
                    break;
                }
            }
        } else {
            if (i1 < 80) {
                bl2 = flags[i1];
            } else {
                bl2 = false;
            }
        }

        return bl2;
    }

    // Values of 65536 and above encode (count << 16) | offset into controlFlags
    private static boolean keyMatches(int k, int m) {
        if (m < 65536) {
            boolean bl = false;
            if (k == m) {
                bl = true;
            }

            return bl;
        } else {
            // For example, 131086 is (2 << 16) | 14, so it matches controlFlags[14] or
            // controlFlags[15].
            for (int i = 0; i < m >> 16; ++i) {
                if (controlFlags[(m & '\uffff') + i] == k) {
                    return true;
                }
            }

            return false;
        }
    }

    private void renderFrame() {
        // Cleared before the repaint so that waiters see it turn true only when this frame is
        // done.
        frameReady2 = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }
    public final void paint(Graphics g) {
        // Reset on every paint so no font choice carries over from a previous Graphics.
        lastFontStyle = -1;
        // Only paints requested through renderFrame draw anything. System-triggered paints leave
        // the screen as it is.
        if (repaintRequested) {
            repaintRequested = false;
            DirectUtils.getDirectGraphics(g);
            graphics = g;
            if (loadingScreen) {
                if (bannerHidden) {
                    String s = stringTable[19];

                    // The dots cycle with each banner paint: comboCount 0, 1, 2 gives 1, 2, 3
                    // dots.
                    for (int dot = 0; dot < 1 + comboCount % 3; ++dot) {
                        s = new StringBuffer().append(s).append('.').toString();
                    }
                    comboCount++;
                    int i;
                    // The width is measured with all three dots so the box does not resize as the
                    // dots animate. A quarter is added as padding: a 40 px text gives a 50 px box.
                    int i1 = (i = measureText(0, new StringBuffer().append(stringTable[19]).append("...").toString())) + (i >> 2);
                    int i2 = fontBoldSmall.getHeight();
                    // The box is twice the font height and is placed around the centre of the 128
                    // px screen. With height 10, it spans y 49 to 69.
                    i = 64 - (i2 >> 1) - i2;
                    // A black copy shifted 1 px left and 2 px down is drawn first as a shadow,
                    // then the fill, then the border.
                    graphics.setColor(0);
                    graphics.fillRect(64 - (i1 >> 1) - 1, i + 2, i1, i2 << 1);
                    graphics.setColor(1010612);
                    graphics.fillRect(64 - (i1 >> 1), i, i1, i2 << 1);
                    graphics.setColor(16757760);
                    graphics.drawRect(64 - (i1 >> 1), i, i1, i2 << 1);
                    drawText(0, s, 64 - (measureText(0, new StringBuffer().append(stringTable[19]).append("...").toString()) >> 1), 64, 36);
                    // The banner is drawn only once. Later loading paints draw the loading frame
                    // instead.
                    bannerHidden = false;
                } else {
                    drawLoadingFrame();
                }
            } else if (busy) {
                int u = 16;
                int dummy;

                int i1;
                i1 = 32 + getFontHeight(3);
                // Shift binds looser than subtraction, so this is (128 - h - i1) / 2. With h = 12,
                // i1 = 44 and the three lines sit at y 36, 52 and 68.
                dummy = 128 - getFontHeight(3) - i1 >> 1;

                // If the font is taller than the default 16 px step, or the block doesn't fit, the
                // line step becomes the font height.
                if (getFontHeight(3) > 16 || 128 - getFontHeight(3) < i1) {
                    u = getFontHeight(3);
                    i1 = u * 2;
                    i1 += getFontHeight(3);
                    dummy = 128 - getFontHeight(3) - i1 >> 1;
                }

                drawBackground();
                drawText(3, stringTable[134], 64, dummy, 17);
                dummy += u;
                drawText(3, stringTable[135], 64, dummy, 17);
                dummy += u;
                drawText(3, nameInput, 64, dummy, 17);
                if (isPaused) {
                    // The cursor sits just past the right edge of the centred name.
                    drawText(3, "_", 64 + (measureText(3, nameInput) >> 1), dummy, 20);
                }

                drawSoftKeys(menuScroll, 101);
            } else if (!accumulating) {
                paintScreen();
            } else if (accumulating) {
                if (bgStyle == 0) {
                    updateColors();
                }

                fillGradient(28, 0, 72, 128, bgShade, bgTop, alpha);
                drawSprites2();
                drawSideIcons();
                drawBorderTiles();
                drawBoard();
                drawLabels();
                if (levelNumber2 != 60 || (mode < 18 || mode > 23) && mode != 27 && gameMode <= 0) {
                    if (!helpOpen && !compact && 15 != mode) {
                        drawSprite(21, 2, 126, 36, 0);
                    }

                    if (15 != mode && 12 != mode) {
                        drawSprite(22, 126, 126, 40, 0);
                    }
                }

                updateCursorY();
                if (!compact) {
                    drawScoreBar();
                }

                drawHud();
                if (overlayVisible) {
                    drawHud2();
                }

                if (mode == 19 || mode == 20 || mode == 21 || mode == 22) {
                    if (direction == 0 && mode == 22) {
                        // cursorPosX and cursorPosY are 16.16 fixed point. For example, 0x00400000
                        // is pixel 64.
                        drawText(5, pendingText, cursorPosX >> 16, cursorPosY >> 16, 20);
                    }

                    if (direction > 0) {
                        if (mode == 20) {
                            drawSprite(direction, cursorPosX >> 16, cursorPosY >> 16, 36, 0);
                            drawSprite(61, (cursorPosX >> 16) - 7 - -3, (cursorPosY >> 16) - getFontHeight(5) / 2 + 3, 36, 0);
                        } else {
                            drawSprite(direction, cursorPosX >> 16, cursorPosY >> 16, 20, 0);
                        }
                    }
                }

                drawQueue();
                drawSprites();
                if (hintCounter > 0 && hintCounter > 0) {
                    // messageY carries 11 fractional bits, so 0x20000 draws at y 64.
                    drawText(3, stringTable[25 + messageIndex], 64, messageY >> 11, 33);
                    drawSprite(messageIcon, 64, messageY >> 11, 17, 0);
                }

                // The level-change banner shows only when the level crosses into a new group of
                // ten. For 11, (10/10%3+1)%3 = 2 and (9/10%3+1)%3 = 1, so it shows; for 12 both
                // give 2, so it doesn't.
                if (mode == 2 && ((levelNumber2 - 1) / 10 % 3 + 1) % 3 != ((levelNumber2 - 2) / 10 % 3 + 1) % 3) {
                    // levelBannerY carries 14 fractional bits.
                    drawText(4, stringTable[131], 64, levelBannerY >> 14, 33);
                }

                if (mode == 25 && direction != -1) {
                    drawGlyph(direction, cursorPosX >> 16, cursorPosY >> 16);
                }

                if (endingMode >= 3) {
                    if (endingMode != 4) {
                        paintText(3, 0, scrollLimit >> 11, checkpoints[doneCount]);
                    }

                    // After step 3 the whole 128 by 128 screen is blacked out; before that,
                    // overlay frame scrollStep - 1 is drawn.
                    if (scrollStep > 3) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                    } else {
                        drawOverlay(scrollStep - 1);
                    }
                }

                if (cursorPos > -1) {
                    drawText(3, stringTable[147], 64, noticeY, 17);
                }

                drawSoftKeys(-1, -1);
                // drawHud2 is drawn either early, under the queue and sprites, or last, on top of
                // everything, depending on overlayVisible.
                if (!overlayVisible) {
                    drawHud2();
                }
            }

            // Set only after a requested paint has finished drawing. waitForFrame polls this flag.
            frameReady2 = true;
        }
    }

    // Shows the loading banner and waits until it has been painted
    private static void waitForFrame() {
        // The banner is shown only if the previous frame finished. Otherwise it is skipped without
        // waiting.
        if (frameReady2) {
            animating = false;
            loadingScreen = true;
            instance.renderFrame();

            while (true) {
                try {
                    Thread.yield();
                } catch (Exception ignored) {
                }

                if (frameReady2) {
                    // The banner is cleared at once, so the next paint draws normally. Collection
                    // runs only after the banner is on screen.
                    loadingScreen = false;
                    System.gc();
                    break;
                }
            }
        }
    }
}

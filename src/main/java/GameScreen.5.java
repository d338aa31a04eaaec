import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int bufOff;
    private static int bufferLimit;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] chunkTypeIdat = "IDAT".getBytes();
    private static byte[] buffer = new byte[4096];
    private static int chunkStart;
    private static boolean soundOn;
    private static int chunkType;
    private static int colorType;
    private static int frameIndex = 0;
    private static int frameTick = 0;
    private static int level = 1;
    private static byte[][] chunkData;
    private static PlayerListener playerListener = new SoundListener();
    private static boolean audioInitialized = false;
    private static Font largeFont = Font.getFont(64, 1, 0);
    private static Font bodyFont = Font.getFont(64, 0, 16);
    private static int drawOffset;
    private static int clipX;
    private static int clipWidth;
    private static int currentFrame;
    private static int currentTime;
    private static int frameDelta;
    private static byte[] saveData;
    private static short[] controlFlags;
    private static boolean arrowsHidden;
    private static String[] stringTable = new String[148];
    private static boolean[] flags = new boolean[80];
    private static Graphics graphics;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream saveWriter;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream saveReader;
    private static boolean hasBonus;
    private static GameScreen instance;
    private static boolean introDone;
    private static boolean fireOnHide;
    private static boolean autoFireDisabled;
    private static int[] fontStyles = new int[5];
    private static int[] menuItems = new int[20];
    private static int targetX;
    private static int targetY;
    private static int carryOver;
    private static int bestScore;
    private static int animPhase;
    private static int visibleRows;
    private static int maxScore;
    // Per slot (5 each): scores, ranks, reserved, timestamps, tie flags
    private static int[] scoreTable;
    private static String[] nameTable;
    private static int scrollOffset;
    private static int combo2;
    private static int moveCount;
    private static int bestScore2;
    private static int levelLimit;
    private static int scrollSpeed;
    private static int cursorPosition;
    private static int pendingInput;
    private static short[] checkpoints = new short[210];
    private static int pageCount;
    private static int clipY;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int pageIndex;
    private static int baseTime;
    private static int introPhase;
    private static int phaseTime;
    private static int introPosition;
    private static int introVelocity;
    private static int introAccumulator;

    // <editor-fold defaultstate="collapsed" desc="Rendering">
    private static void paintScreen() {
        setClip(0, 0, 128, 128);
        if (autoFireDisabled) {
            drawBackground();
            int textY = cursorTargetY;
            drawOffset = 0;
            graphics.setColor(16777215);
            // Shifting by 10 turns the fine scroll offset into whole steps for paintText.
            paintText(3, cursorTargetX, textY, scrollOffset >> 10);
            boolean canScrollUp = false;
            if (pageIndex > 0 || scrollOffset > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (pageIndex < pageCount - 1) {
                canScrollDown = true;
            }
            paintFrame(canScrollUp, canScrollDown);
            drawLabels(2, 3);
            return;
        }
        if (fireOnHide) {
            // When this save flag is 1 the intro animation is skipped and only the background is
            // filled.
            if (saveData[37] == 1) {
                graphics.setColor(1010612);
                graphics.fillRect(0, 0, 128, 128);
            } else {
                phaseTime += frameDelta;
                introAccumulator += frameDelta;
                if (introPhase == 1 && phaseTime >= 1000) {
                    introVelocity = 0;
                    phaseTime = 0;
                    introAccumulator = 0;
                    introPhase++;
                } else if (introPhase == 4 && phaseTime >= 1000) {
                    introVelocity = 0;
                    phaseTime = 0;
                    introPhase++;
                } else if (introPhase == 5 && phaseTime >= 500) {
                    phaseTime = 0;
                    introPosition = 2;
                    introPhase++;
                } else if (introPhase == 6 && phaseTime >= 1000) {
                    // After 1000 ms in phase 6 the intro ends by feeding a key press to the
                    // screen.
                    instance.keyPressed(controlFlags[18] - 20);
                }
                if (introPhase <= 4) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 128, 128);
                    drawSprite(introPhase <= 2 ? 488 : 0, 64, introPosition >> 16, 3, 0);
                }
                if (introPhase == 0 || introPhase == 2 || introPhase == 3) {
                    // Position and velocity are 16.16 fixed point, stepped every 10 ms
                    while (introAccumulator >= 10) {
                        // Gravity adds 3172 per 10 ms step; 4194304 is y = 64, where the sprite
                        // lands.
                        introPosition += introVelocity;
                        introVelocity += 3172;
                        if (introPhase == 0 || introPhase == 3) {
                            if (introPosition >= 4194304) {
                                // Each bounce reverses the speed and keeps a quarter of it; once
                                // the rebound is no faster than 2048 the bounce ends and the next
                                // phase starts.
                                introVelocity = -(introVelocity >> 2);
                                introPosition = 4194304;
                                if (introVelocity >= -2048) {
                                    introPhase++;
                                    phaseTime = 0;
                                    introAccumulator = 0;
                                    drawLabels(51, -1);
                                    return;
                                }
                            }
                        } else if (introPhase == 2 && introPosition > 10027008) {
                            introPhase++;
                            phaseTime = 0;
                            introPosition = -2686976;
                            introVelocity = 0;
                        }
                        introAccumulator -= 10;
                    }
                }
                if (introPhase >= 5) {
                    graphics.setColor(1010612);
                    graphics.fillRect(0, 0, 128, 128);
                    if (introPhase == 5) {
                        // Velocity grows by 64 per ms, so the sprite rises faster and faster until
                        // it is held at y = 22.
                        introPosition -= introVelocity * frameDelta;
                        introVelocity += frameDelta << 6;
                        // Steps 0..3 over the 500 ms of phase 5, picking tiles 489 to 492.
                        int tileFrame = (phaseTime << 2) / 500;
                        for (int tileY = 0; tileY < 128; tileY += 32) {
                            for (int tileX = 0; tileX < 128; tileX += 32) {
                                drawSprite(tileFrame + 489, tileX, tileY, 20, 0);
                            }
                        }
                    }
                    if (introPosition < 1441792) {
                        introPosition = 1441792;
                    }
                    drawSprite(0, 64, introPosition >> 16, 3, 0);
                }
            }
            drawLabels(51, -1);
            return;
        }
        introDone = true;
        drawBackground();
        int rowY = computeRowY();
        int leftLabel = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightLabel;
        // The right soft label depends on depth first, then on whether the bonus is present.
        if (targetX > 0) {
            rightLabel = 6;
        } else if (hasBonus) {
            rightLabel = 9;
        } else {
            rightLabel = 8;
        }
        switch (bestScore) {
            case 0:
                for (int item = animPhase; item < carryOver && item - animPhase < visibleRows; item++) {
                    // Each menu entry is four shorts: type, parameter, state, text id
                    int entryBase = menuItems[item] << 2;
                    short type = controlFlags[entryBase + 1515];
                    short param = controlFlags[1515 + (entryBase + 1)];
                    short state = controlFlags[1515 + (entryBase + 2)];
                    short textId = controlFlags[1515 + (entryBase + 3)];
                    String label = stringTable[textId];
                    int color = 16777215;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        // Toggle rows show string 10 when the flag is 1 and string 11 otherwise.
                        if (saveData[param] == 1) {
                            label = new StringBuffer().append(prefix).append(stringTable[10]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(stringTable[11]).toString();
                        }
                    }
                    int textX = 64;
                    if (type == 5) {
                        label = new StringBuffer().append(label).append(" : ").toString();
                        int labelWidth = measureText(3, label);
                        // The label and the 32 px bar are centred together: label width 40 gives
                        // barX 68 and textX 48, so the label spans 28..68 and the bar 68..100.
                        int barX = (64 - ((labelWidth + 32) >> 1)) + labelWidth;
                        textX = barX - (labelWidth >> 1);
                        // Parameter 0 means the main volume stored in saveData[2]; other values
                        // index saveData directly.
                        if (param == 0) {
                            drawVolumeBar(barX, rowY, 32, getFontHeight(3), saveData[2]);
                        } else {
                            drawVolumeBar(barX, rowY, 32, getFontHeight(3), saveData[param]);
                        }
                    }
                    // Disabled entries are grey and never set the left soft label, even when
                    // selected.
                    if (state == 1) {
                        color = 5592405;
                    } else if (item == targetY) {
                        color = 16777215;
                        if (type == 4) {
                            leftLabel = 7;
                        } else if (type == 5) {
                            leftLabel = 10;
                            if (param == 0) {
                                // The left label reads 11 instead of 10 once the volume is above
                                // zero.
                                if (saveData[2] != 0) {
                                    leftLabel = 11;
                                }
                            } else if (saveData[param] != 0) {
                                leftLabel = 11;
                            }
                        } else {
                            leftLabel = 5;
                        }
                    }
                    drawOffset = 0;
                    graphics.setColor(color);
                    drawText(3, label, textX, rowY, 17);
                    if ((type == 5 || type == 6) && item == targetY) {
                        int arrowY = rowY;
                        boolean showRight = true;
                        boolean showLeft = true;
                        if (!arrowsHidden) {
                            int lineWidth = getLineWidth(3);
                            if (showLeft) {
                                // Arrows sit half a line width either side of the screen centre,
                                // one pixel above the row.
                                drawSprite(4, 64 - lineWidth / 2, arrowY - 1, 17, 0);
                            }
                            if (showRight) {
                                drawSprite(5, 64 + lineWidth / 2, arrowY - 1, 17, 0);
                            }
                        }
                    }
                    rowY += getFontHeight(3);
                }
                if (animPhase > 0) {
                    canScrollUp = true;
                }
                // Down is offered only while entries remain below the visible window.
                if (animPhase < carryOver - visibleRows) {
                    canScrollDown = true;
                }
                paintFrame(canScrollUp, canScrollDown);
                drawLabels(leftLabel, rightLabel);
                return;
            case 1: {
                drawOffset = 0;
                graphics.setColor(16777215);
                paintText(3, 4, clipY, scrollOffset >> 10);
                boolean pageUp = false;
                if (pageIndex > 0 || scrollOffset > 0) {
                    pageUp = true;
                }
                boolean pageDown = false;
                if (pageIndex < pageCount - 1) {
                    pageDown = true;
                }
                paintFrame(pageUp, pageDown);
                drawLabels(-1, rightLabel);
                return;
            }
            case 2:
                drawMenuItems(fontStyles[targetX]);
                break;
            case 5:
                for (int item = animPhase; item < carryOver && item - animPhase < visibleRows; item++) {
                    int entryBase = menuItems[item] << 2;
                    short type = controlFlags[entryBase + 1515];
                    if (controlFlags[1515 + (entryBase + 2)] != 1 && item == targetY) {
                        if (type != 4 && type != 5) {
                            leftLabel = 5;
                        } else {
                            leftLabel = 7;
                        }
                    }
                    int entry = entryBase >> 2;
                    int textY = rowY;
                    String label = stringTable[controlFlags[1515 + ((entry << 2) + 3)]];
                    int elapsed = currentTime - baseTime;
                    int order = indexOfItem(fontStyles[targetX], entry);
                    int textX = 64;
                    // Entries slide in from the right, each one 50 ms after the previous
                    if (elapsed < 500 + order * 50) {
                        // Each entry eases from just past the right edge, by half its width, to
                        // the centre at 64.
                        textX = easeValue(128 + measureText(3, label) / 2, 64, elapsed, 500 + order * 50);
                    }
                    drawText(3, label, textX, textY, 17);
                    rowY += getFontHeight(3);
                }
                if (animPhase > 0) {
                    canScrollUp = true;
                }
                if (animPhase < carryOver - visibleRows) {
                    canScrollDown = true;
                }
                paintFrame(canScrollUp, canScrollDown);
                drawLabels(leftLabel, rightLabel);
                return;
            default:
                break;
        }
    }

    private static void drawVolumeBar(int x, int y, int width, int height, int volume) {
        // Segment width in 24.8 fixed point
        int segmentWidth = (width << 8) / 8;
        for (int segment = 0; segment < 8; segment++) {
            if (((volume << 3) >> 6) > segment) {
                // Each segment is lit while volume / 8 exceeds its index, so 64 lights all 8 and
                // 24 lights 3; -1 is white and the other colour dark grey.
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + (segment * (segmentWidth >> 8)), y + 1, (segmentWidth >> 8) - 1, height - 2);
        }
    }

    private static void clampScroll() {
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > (checkpoints[pageCount - 1] << 10)) {
            scrollOffset = checkpoints[pageCount - 1] << 10;
        }
    }

    private static void setSelection(int selection, boolean makePending) {
        // Only a pending selection is stored as input; the cursor moves either way.
        if (makePending) {
            pendingInput = selection;
        }
        cursorPosition = selection;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Sound">
    private static void adjustVolume(int channel, int step) {
        // Only channel 0 is handled; other channels change nothing.
        if (channel == 0) {
            // Step 100 toggles between mute and full volume 64.
            if (step == 100) {
                if (saveData[2] > 0) {
                    saveData[2] = 0;
                } else {
                    saveData[2] = 64;
                }
            } else if (step > 0) {
                saveData[2] = (byte) (saveData[2] + 8);
                // Raising past 64 wraps to 0, and lowering below 0 wraps to 64, so the value stays
                // a multiple of 8 within 0..64.
                if (saveData[2] > 64) {
                    saveData[2] = 0;
                }
            } else {
                saveData[2] = (byte) (saveData[2] - 8);
                if (saveData[2] < 0) {
                    saveData[2] = 64;
                }
            }
            // Flag 0 follows the volume: 1 while any volume is set, 0 when muted.
            if (saveData[2] == 0) {
                saveData[0] = 0;
            } else {
                saveData[0] = 1;
            }
            setVolume(saveData[2]);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="High Score Table">
    private static int findRank(int table, int score) {
        if (maxScore != table || scoreTable == null) {
            loadScores(table);
        }
        // Same strict rule as addScore, so the returned slot is where addScore would insert.
        for (int slot = 0; slot < 5; slot++) {
            if (score > scoreTable[slot]) {
                return slot;
            }
        }
        return -1;
    }

    private static int addScore(int table, String name, int score, int extraValue, int extraFlags, String extraText) {
        if (maxScore != table || scoreTable == null) {
            loadScores(table);
        }
        int insertedAt = -1;
        for (int slot = 0; slot < 5; slot++) {
            // Strict comparison: a score equal to an existing entry goes below it, and one not
            // above slot 4 returns -1 without saving.
            if (score > scoreTable[slot]) {
                // Moves slots 3 down to the insert slot one row down in every column; slot 4 falls
                // off the table.
                for (int from = 3; from >= slot; from--) {
                    for (int column = 0; column < 5; column++) {
                        scoreTable[(from + 1) + (column * 5)] = scoreTable[from + (column * 5)];
                    }
                    for (int column = 0; column < 2; column++) {
                        nameTable[(from + 1) + (column * 5)] = nameTable[from + (column * 5)];
                    }
                }
                scoreTable[slot] = score;
                scoreTable[slot + 5] = slot;
                scoreTable[slot + 10] = 0;
                scoreTable[slot + 15] = (int) (System.currentTimeMillis() / 1000);
                scoreTable[slot + 20] = 0;
                nameTable[slot] = name;
                nameTable[slot + 5] = "";
                insertedAt = slot;
                break;
            }
        }
        if (insertedAt < 0) {
            return -1;
        }
        int rank = 1;
        int previousScore = -1;
        for (int slot = 0; slot < 5; slot++) {
            // An entry gets its own position as rank unless it equals the score above it and its
            // tie flag is set; with the flag 0, equal scores still get ranks 1 to 5 in order.
            if (scoreTable[slot] != previousScore || scoreTable[slot + 20] == 0) {
                scoreTable[slot + 5] = slot + 1;
                rank = slot + 1;
                previousScore = scoreTable[slot];
            } else {
                scoreTable[slot + 5] = rank;
            }
        }
        saveScores();
        return insertedAt;
    }

    private static boolean loadScores(int table) {
        if (scoreTable == null) {
            scoreTable = new int[25];
            nameTable = new String[2 * 5];
        }
        maxScore = table;
        // Record name is "420" followed by the table number, e.g. "4201" for table 1.
        StringBuffer recordName = new StringBuffer("420");
        byte[] record = readRecord(recordName.append(maxScore).toString());
        if (record != null) {
            try {
                loadBuffer = new ByteArrayInputStream(record);
                saveReader = new DataInputStream(loadBuffer);
                for (int index = 0; index < scoreTable.length; index++) {
                    scoreTable[index] = saveReader.readInt();
                }
                for (int index = 0; index < nameTable.length; index++) {
                    nameTable[index] = saveReader.readUTF();
                }
                loadBuffer = null;
                saveReader = null;
                return true;
            } catch (Exception e) {
                return true;
            }
        } else {
            // No stored record: the defaults are written and stored, and false tells the caller
            // this table is new.
            resetScores(table);
            return false;
        }
    }

    private static boolean saveScores() {
        // A negative table number is never written to storage.
        if (maxScore < 0) {
            return false;
        }
        boolean saved = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            saveWriter = new DataOutputStream(saveBuffer);
            for (int index = 0; index < scoreTable.length; index++) {
                saveWriter.writeInt(scoreTable[index]);
            }
            for (int index = 0; index < nameTable.length; index++) {
                saveWriter.writeUTF(nameTable[index]);
            }
            byte[] bytes = saveBuffer.toByteArray();
            saveBuffer = null;
            saveWriter = null;
            StringBuffer recordName = new StringBuffer("420");
            saved = writeRecord(recordName.append(maxScore).toString(), bytes);
        } catch (Exception e) {
        }
        return saved;
    }

    private static void resetAllScores() {
        int previousTable = maxScore;
        for (int table = 0; table < 2; table++) {
            resetScores(table);
        }
        // resetScores changes maxScore to each table in turn, so the previous value is put back
        // afterwards.
        maxScore = previousTable;
    }

    private static void resetScores(int table) {
        if (scoreTable == null) {
            scoreTable = new int[25];
            nameTable = new String[2 * 5];
        }
        maxScore = table;
        for (int slot = 0; slot < 5; slot++) {
            scoreTable[slot + 5] = slot + 1;
            // Tables 0 and 1 have fixed default scores; any other table gets zeros.
            scoreTable[slot] = table == 0
                    ? (slot == 0 ? 50000 : slot == 1 ? 30000 : slot == 2 ? 20000 : slot == 3 ? 10000 : slot == 4 ? 5000 : 0)
                    : table == 1
                    ? (slot == 0 ? 600000 : slot == 1 ? 500000 : slot == 2 ? 325000 : slot == 3 ? 200000 : slot == 4 ? 100000 : 0)
                    : 0;
            scoreTable[slot + 10] = 0;
            // Default names come from string entries 44 to 48, one per slot.
            nameTable[slot] = stringTable[44 + slot];
            scoreTable[slot + 20] = 0;
            scoreTable[slot + 15] = (int) (System.currentTimeMillis() / 1000);
            nameTable[slot + 5] = "";
        }
        saveScores();
    }

    private static String serializeScores(int table) {
        if (maxScore != table) {
            loadScores(table);
        }
        StringBuffer text = new StringBuffer();
        for (int slot = 0; slot < 5; slot++) {
            // Characters 20 and 21 separate the rank and name from the score in each of the five
            // rows.
            text.append((char) 20);
            text.append(scoreTable[slot + 5]);
            text.append(' ');
            text.append(nameTable[slot]);
            text.append((char) 21);
            text.append(scoreTable[slot]);
        }
        return text.toString();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Timer & Scroll Helpers">
    private static boolean isTimerExpired() {
        boolean running = false;
        // Returns true while currentTime is still before start time plus duration.
        if (bestScore2 + moveCount > currentTime) {
            running = true;
        }
        return running;
    }

    private static void startTimer(int duration, int speed) {
        // The current scroll offset is kept as the starting point for this timed move.
        combo2 = scrollOffset;
        bestScore2 = currentTime;
        levelLimit = speed;
        moveCount = duration;
        scrollSpeed = 0;
    }

    private static void addToTimer(int amount) {
        scrollSpeed += amount;
        levelLimit = 0;
    }
    // </editor-fold>
}
